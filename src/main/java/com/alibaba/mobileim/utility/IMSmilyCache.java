/*
 * Serves as a process-wide singleton that holds the smiley data and two bounded caches. prepare
 * must run before smileys appear: until then the arrays are empty, shortCutPattern is null and
 * getSmilySpan returns the text without pictures. load builds a single regular expression from the
 * shortcuts, and getSmilySpan maps each match back through indexOfShortCut to the picture at the
 * same index of smileResArray. GIF smiley URLs come from IGifMessage's tables by index, and
 * getGifFrame relies on gifResArray having the same order. gifCache and spanCache are each guarded
 * by synchronizing on the map itself.
 */
package com.alibaba.mobileim.utility;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.fundamental.graphic.GifFrame;
import com.alibaba.mobileim.fundamental.model.TaoGifSmiley;
import com.alibaba.mobileim.fundamental.model.YWIMSmiley;
import com.alibaba.mobileim.lib.model.message.IGifMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The smileys of the kit and the GIFs decoded for the chat.
 * Smileys come from the kit's resources, read once by prepare: the shortcut smileys (string-array
 * aliwx_smily_shortcuts with their meanings in aliwx_smily_meanings, pictures in the array
 * aliwx_smily_res) and the built-in GIF smileys (pictures in the array aliwx_gif_smily_res, in the
 * order of IGifMessage's table, which gives their URLs). getSmilySpan shows the shortcuts of a text
 * as pictures.
 * Decoded GIF frames are kept by URL, the most recently used first, up to the max GIF count.
 */
public class IMSmilyCache {

    /**
     * These are passed to YWIMSmiley and TaoGifSmiley as their horizontal and vertical counts: 7
     * by 3 for shortcut smileys, 4 by 2 for GIF smileys.
     */
    private static final int SMILY_HORIZONTAL_COUNT = 7;
    private static final int SMILY_VERTICAL_COUNT = 3;
    private static final int GIF_HORIZONTAL_COUNT = 4;
    private static final int GIF_VERTICAL_COUNT = 2;
    private static final int DEFAULT_MAX_GIF_COUNT = 10;
    /**
     * Bounds spanCache, so at most 100 text and size pairs are kept before the least recently used
     * is dropped.
     */
    private static final int MAX_SPAN_COUNT = 100;
    // the URL of a GIF smiley, as MsgPacker builds it for received GIF smileys
    private static final String GIF_DOMAIN = "http://download.cdn.example/tbsc/client/taotoy/";
    /**
     * Goes between the table path and the file id in getGifSmilyUrl.
     */
    private static final String GIF_URL_QUERY = "?type=1&suffix=gif&width=80&height=80&fileId=";

    private static final IMSmilyCache sInstance = new IMSmilyCache();

    /**
     * Both arrays stay empty until load; index i of smileResArray is the picture of shortCuts[i],
     * and index i of gifResArray is the picture of the GIF at table index i.
     */
    public int[] smileResArray = new int[0];
    public int[] gifResArray = new int[0];
    private String[] shortCuts = new String[0];
    private String[] meanings = new String[0];
    private final List<YWIMSmiley> smileyList = new ArrayList<YWIMSmiley>();
    private Pattern shortCutPattern;
    private int emojiSmileySize;
    private int imageSmileySize;
    /**
     * volatile, so a thread calling isHasPrepared outside the lock sees true only after load has
     * written every field.
     */
    private volatile boolean hasPrepared;

    private int maxGifCount = DEFAULT_MAX_GIF_COUNT;
    /**
     * The base limit is Integer.MAX_VALUE so it never triggers; this override reads maxGifCount
     * instead, which lets setMaxGifCount change the bound later.
     */
    private final Map<String, List<GifFrame>> gifCache = new IMLRUMap<String, List<GifFrame>>(Integer.MAX_VALUE) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<GifFrame>> eldest) {
            return size() > maxGifCount;
        }
    };
    /**
     * Keys have the form size:text, so the same text shown at two sizes is stored twice.
     */
    private final Map<String, CharSequence> spanCache = new IMLRUMap<String, CharSequence>(MAX_SPAN_COUNT);

    public static IMSmilyCache getInstance() {
        return sInstance;
    }

    public static void prepare(Application application) {
        sInstance.load(application);
    }

    public boolean isHasPrepared() {
        return hasPrepared;
    }

    /**
     * The lock and the hasPrepared check make repeated or concurrent prepare calls load only once.
     * A null app returns early and leaves hasPrepared false, so a later call can still load.
     */
    private synchronized void load(Application app) {
        if (hasPrepared || app == null) {
            return;
        }
        shortCuts = getStringArray(app, "aliwx_smily_shortcuts");
        meanings = getStringArray(app, "aliwx_smily_meanings");
        smileResArray = getResourceArray(app, "aliwx_smily_res");
        gifResArray = getResourceArray(app, "aliwx_gif_smily_res");
        emojiSmileySize = getInteger(app, "aliwx_emoji_smiley_size");
        imageSmileySize = getInteger(app, "aliwx_image_smiley_size");

        smileyList.clear();
        // Only pairs present in both arrays are used; for example, 30 shortcuts and 28 pictures
        // give 28 smileys.
        int count = Math.min(shortCuts.length, smileResArray.length);
        if (count > 0) {
            smileyList.add(new YWIMSmiley(YWIMSmiley.TYPE_SHORTCUT, smileResArray, shortCuts,
                    SMILY_HORIZONTAL_COUNT, SMILY_VERTICAL_COUNT));
            List<String> sorted = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                // Empty shortcuts are left out because an empty alternative would match at every
                // position of every text.
                if (!TextUtils.isEmpty(shortCuts[i])) {
                    sorted.add(shortCuts[i]);
                }
            }
            // longer shortcuts first, so that one that begins with another is matched whole
            Collections.sort(sorted, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Orders by descending length; lengths 2 and 5 compare to 3, which is greater
                    // than 0, so the 5-character shortcut goes first.
                    return rhs.length() - lhs.length();
                }
            });
            StringBuilder regex = new StringBuilder();
            for (String shortCut : sorted) {
                if (regex.length() > 0) {
                    regex.append('|');
                }
                // Pattern.quote makes characters such as ( or * in a shortcut match literally
                // instead of acting as regex syntax.
                regex.append(Pattern.quote(shortCut));
            }
            // The pattern stays null when every shortcut is empty; getSmilySpan then returns the
            // plain text.
            shortCutPattern = regex.length() > 0 ? Pattern.compile(regex.toString()) : null;
        }
        // Added after the shortcut set, so the shortcut smileys are always first in smileyList.
        if (gifResArray.length > 0) {
            smileyList.add(new TaoGifSmiley(gifResArray, GIF_HORIZONTAL_COUNT, GIF_VERTICAL_COUNT));
        }
        // Set last so that no reader sees hasPrepared true while fields are still unfilled.
        hasPrepared = true;
    }

    private static String[] getStringArray(Context context, String name) {
        int id = ResourceLoader.getIdByName(context, "array", name);
        // A missing resource gives id 0 and so an empty array rather than a failing lookup.
        return id == 0 ? new String[0] : context.getResources().getStringArray(id);
    }

    private static int[] getResourceArray(Context context, String name) {
        int id = ResourceLoader.getIdByName(context, "array", name);
        if (id == 0) {
            return new int[0];
        }
        // A TypedArray is needed because the entries are resource references; a missing reference
        // reads as 0, and recycle returns the TypedArray to the system.
        TypedArray array = context.getResources().obtainTypedArray(id);
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return result;
    }

    private static int getInteger(Context context, String name) {
        int id = ResourceLoader.getIdByName(context, "integer", name);
        return id == 0 ? 0 : context.getResources().getInteger(id);
    }

    public List<YWIMSmiley> getSmileyList() {
        return smileyList;
    }

    public String[] getShortCuts() {
        return shortCuts;
    }

    public String[] getMeanings() {
        return meanings;
    }

    /** Size of the shortcut smileys in the panel, in dp; 0 keeps the layout's size. */
    public int getEmojiSmileySize() {
        return emojiSmileySize;
    }

    /** Size of the picture smileys in the panel, in dp; 0 keeps the layout's size. */
    public int getImageSmileySize() {
        return imageSmileySize;
    }

    public CharSequence getSmilySpan(Context context, String text, int size) {
        return getSmilySpan(context, text, size, false);
    }

    /**
     * The text with each smiley shortcut shown as its picture, size pixels high; null for a null
     * text. With cache the result is kept for the next call with the same text and size (for the
     * messages of the chat, which are shown again and again).
     */
    public CharSequence getSmilySpan(Context context, String text, int size, boolean cache) {
        if (text == null) {
            return null;
        }
        // For example, size 40 and text hi give the key 40:hi.
        String key = size + ":" + text;
        if (cache) {
            // The lock covers only cache access, so two threads may build the same span at once;
            // the later put simply replaces the earlier result.
            synchronized (spanCache) {
                CharSequence cached = spanCache.get(key);
                if (cached != null) {
                    return cached;
                }
            }
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Read into a local once, so the check and the matching use the same pattern.
        Pattern pattern = shortCutPattern;
        if (pattern != null && context != null) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                // The match is mapped back to its index to find the picture; a match outside the
                // first count shortcuts is skipped.
                int index = indexOfShortCut(matcher.group());
                if (index < 0) {
                    continue;
                }
                Drawable drawable = context.getResources().getDrawable(smileResArray[index]);
                if (drawable == null) {
                    continue;
                }
                // A square of size by size pixels, whatever the drawable's own size.
                drawable.setBounds(0, 0, size, size);
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the shortcut out of
                // the picture span.
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (cache) {
            synchronized (spanCache) {
                // The builder itself is stored, so later callers with the same key get this very
                // object and share any change made to it.
                spanCache.put(key, builder);
            }
        }
        return builder;
    }

    private int indexOfShortCut(String shortCut) {
        // Uses the same bound as load, so an index found here is always valid for smileResArray.
        int count = Math.min(shortCuts.length, smileResArray.length);
        for (int i = 0; i < count; i++) {
            if (shortCut.equals(shortCuts[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The URL a GIF smiley is sent by, or null for an index out of the table. */
    public String getGifSmilyUrl(int index) {
        String[] paths = IGifMessage.NEW_GIF_PATHS;
        // The daily environment uses its own table of file ids; the paths table is shared.
        String[] fileIds = IMChannel.getEnvType() == WXType.WXEnvType.daily
                ? IGifMessage.GIF_SHORT_CUTS_DAILY : IGifMessage.GIF_SHORT_CUTS;
        // The index must fit both tables, since the URL needs a path and a file id.
        if (index < 0 || index >= paths.length || index >= fileIds.length) {
            return null;
        }
        // The URL is GIF_DOMAIN, then the path, then GIF_URL_QUERY, then the file id.
        return GIF_DOMAIN + paths[index] + GIF_URL_QUERY + fileIds[index];
    }

    /** The picture resource of the GIF smiley with this URL, 0 when the URL is no GIF smiley. */
    public int getGifFrame(String url) {
        if (url == null) {
            return 0;
        }
        // Rebuilds each URL and compares it, so the result depends on gifResArray following the
        // order of IGifMessage's tables.
        for (int i = 0; i < gifResArray.length; i++) {
            if (url.equals(getGifSmilyUrl(i))) {
                return gifResArray[i];
            }
        }
        return 0;
    }

    public boolean containsGif(String url) {
        synchronized (gifCache) {
            // containsKey does not count as a use in an access-ordered map, so checking does not
            // protect a GIF from eviction; getGif does.
            return url != null && gifCache.containsKey(url);
        }
    }

    public List<GifFrame> getGif(String url) {
        synchronized (gifCache) {
            return url == null ? null : gifCache.get(url);
        }
    }

    public void saveGif(String url, List<GifFrame> frames) {
        if (url == null || frames == null) {
            return;
        }
        synchronized (gifCache) {
            // Re-saving a URL replaces its frames and makes it the newest; when the size then
            // exceeds maxGifCount, the eldest entry is dropped.
            gifCache.put(url, frames);
        }
    }

    /** How many decoded GIFs are kept; the least recently used go first. */
    public void setMaxGifCount(int count) {
        synchronized (gifCache) {
            // Counts below 1 become 1, so at least one GIF is always kept.
            maxGifCount = Math.max(1, count);
            // Keys are copied first, so removal does not disturb iteration, and they run from
            // eldest to newest; for example, with 10 kept and a count of 4, the first 6 are
            // removed.
            List<String> keys = new ArrayList<String>(gifCache.keySet());
            for (int i = 0; i < keys.size() - maxGifCount; i++) {
                gifCache.remove(keys.get(i));
            }
        }
    }

    /** Drops the decoded GIFs and the kept texts; the smileys stay. */
    public void recycle() {
        // Each cache is cleared under the same lock its other accessors use.
        synchronized (gifCache) {
            gifCache.clear();
        }
        synchronized (spanCache) {
            spanCache.clear();
        }
    }
}
