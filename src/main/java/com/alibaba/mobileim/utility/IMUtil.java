/*
 * Static helpers for an instant-messaging client. They turn message timestamps into Chinese
 * display strings measured against a server time, build list-preview text for a message from its
 * subtype, and read device state such as storage space, screen, keyguard, foreground task, process
 * and thread. They also mark item URLs as self or other. Both time formatters rely on a private
 * day-start calculation that uses a fixed UTC+8 offset rather than the device time zone. The URL
 * helpers remove any existing marker before adding a new one, so a URL carries at most one marker
 * after getSpecialItemUrl.
 */
package com.alibaba.mobileim.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;

import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.model.message.ProfileCardMessage;
import com.alibaba.mobileim.lib.model.message.ShareMessage;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;
import com.alibaba.mobileim.lib.presenter.account.IIMConfig;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUtil {
    public static final String TAG = IMUtil.class.getSimpleName();
    private static final String SDF_FORMAT = "yyyyMMdd";
    /**
     * 28,800,000 ms; adding it moves epoch time into UTC+8, so the day boundaries found by
     * getDayBeginTime fall at midnight in that zone.
     */
    private static final long EIGHT_HOUR_IN_MILLIS = 1000 * 60 * 60 * 8L;
    private static final String HOUR_FORMAT = "HH:mm";
    private static final String DATE_FORMAT = "MM月dd日";
    private static final String YEAR_FORMAT = "yyyy年MM月dd日";

    private static String ttid;
    /**
     * Markers appended to item URLs: getSpecialItemUrl adds one, getRawItemUrl strips both, and
     * isSelfItemUrl looks only for the self marker.
     */
    private static final String ITEM_URL_PREFIX_SELF = "&!@#wxSelfFlag_SELF";
    private static final String ITEM_URL_PREFIX_OTHER = "&!@#wxSelfFlag_OTHER";

    /**
     * 格式化时间显示格式
     *
     * @param currentTimeMillis 收到时间
     * @return 显示的时间字符串
     */
    public static String getFormatTime(long currentTimeMillis, long serviceTimeMillis) {
        String currentTimeString = "";
        SimpleDateFormat timeFormat = new SimpleDateFormat(HOUR_FORMAT, Locale.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        SimpleDateFormat yearFormat = new SimpleDateFormat(YEAR_FORMAT, Locale.getDefault());
        if (currentTimeMillis > 0) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Date date = new Date(currentTimeMillis);
            // Start of the server's day minus the message time, so a positive value means the
            // message is older than today; a message at 22:00 the evening before gives 2 hours and
            // shows as "昨天22:00".
            long time = getDayBeginTime(serviceTimeMillis) - currentTimeMillis;
            // Accepts up to 48 hours before today's start (yesterday or the day before) or up to
            // 24 hours after it (today, shown as bare HH:mm); anything else falls through to a
            // date format.
            if (time > 0 && time <= 172800000L || time > -86400000L && time <= 0L) {
                String showTime = timeFormat.format(date);
                currentTimeString = showTime;
                if (time > 0) {
                    if (time <= 86400000L)
                        currentTimeString = "昨天" + currentTimeString;
                    else if (time <= 172800000L)
                        currentTimeString = "前天" + currentTimeString;
                }
            } else {
                if (cal != null) {
                    // The GMT calendar holds the current instant; with the default lenient
                    // calendar, day 0 of January rolls back to 31 December of the previous year at
                    // the current time of day, so the check below separates this year's messages
                    // (month and day) from older ones (full date with year).
                    cal.set(Calendar.DATE, 0);
                    cal.set(Calendar.MONTH, 0);
                    serviceTimeMillis = cal.getTimeInMillis();
                }

                if (serviceTimeMillis - currentTimeMillis < 0)
                    currentTimeString = formatter.format(date);
                else
                    currentTimeString = yearFormat.format(date);
            }
        }
        // Drops one leading zero, e.g. "05:30" becomes "5:30" and "03月04日" becomes "3月04日"; zero
        // or negative message times leave the string empty.
        if (currentTimeString.startsWith("0")){
            currentTimeString = currentTimeString.substring(1);
        }
        return currentTimeString;
    }

    /**
     * 带今天/昨天/前天前缀的时间格式化
     */
    public static String getFormatTimeNew(long currentTimeMillis, long serviceTimeMillis) {
        String currentTimeString = "";
        SimpleDateFormat timeFormat = new SimpleDateFormat(HOUR_FORMAT, Locale.getDefault());
        if (currentTimeMillis > 0) {
            Date date = new Date(currentTimeMillis);
            long time = getDayBeginTime(serviceTimeMillis) - currentTimeMillis;
            // Same windows as getFormatTime, but today's messages get a "今天" prefix, and older
            // ones use "MM-dd HH:mm" with no year.
            if (time > 0 && time <= 172800000L || time > -86400000L && time <= 0L) {
                currentTimeString = timeFormat.format(date);
                if (time > 0) {
                    if (time <= 86400000L)
                        currentTimeString = "昨天" + currentTimeString;
                    else if (time <= 172800000L)
                        currentTimeString = "前天" + currentTimeString;
                } else {
                    currentTimeString = "今天" + currentTimeString;
                }
            } else {
                currentTimeString = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(currentTimeMillis));
            }
        }
        return currentTimeString;
    }

    /**
     * Formats as yyyyMMdd using the device's default time zone, not the UTC+8 offset used above.
     */
    private static String getShortTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat(SDF_FORMAT, Locale.getDefault());
        return formatter.format(date);
    }

    public static long getWWOnlineInterval(boolean isInForeground, IIMConfig config) {
        // Integer.MAX_VALUE is returned when there is no network, which makes the status poll
        // interval effectively unbounded.
        long interval = Integer.MAX_VALUE;
        if (!YWChannel.getInstance().getNetWorkState().isNetWorkNull()) {
            if (isInForeground)
                //单位：秒 转换为毫秒
                interval = config.getCommonIntPrefs(IMChannel.getApplication(), "StatusInChattingDlgInterval") * 1000;
            else
                interval = config.getCommonIntPrefs(IMChannel.getApplication(), "StatusInMsgListInterval") * 1000;
        }
        return interval;
    }


    /**
     * Shifts into UTC+8, then subtracts whole hours, minutes and seconds of the day; sub-second
     * milliseconds are kept, so 14:25:36.789 becomes 00:00:00.789 of that day before the shift is
     * undone.
     */
    private static long getDayBeginTime(long date) {
        long time = date + EIGHT_HOUR_IN_MILLIS;
        time -= time % (24 * 60 * 60 * 1000) / (60 * 60 * 1000) * 60 * 60 * 1000;
        time -= time % (60 * 60 * 1000) / (60 * 1000) * 60 * 1000;
        time -= time % (60 * 1000) / 1000 * 1000;
        return time - EIGHT_HOUR_IN_MILLIS;
    }

    /**
     * Keeps only the last size elements in iteration order (the oldest are dropped first for a
     * LinkedHashSet), e.g. five elements with size 3 loses the first two; null or already small
     * sets are left as they are.
     */
    public static void removeLinkedHashSet(Set linkedHashSet, int size) {
        if (linkedHashSet == null || linkedHashSet.size() <= size)
            return;
        int count = linkedHashSet.size() - size;
        // Victims are collected first and removed in a second loop, because removing from the set
        // while iterating it would throw ConcurrentModificationException.
        Object[] arr = new Object[count];
        int i = 0;
        for (Object it : linkedHashSet) {
            if (i >= count)
                break;
            arr[i] = it;
            i++;
        }
        for (Object it : arr) {
            linkedHashSet.remove(it);
        }
    }

    public static String getContent(YWMessage msg, String selfUnitedId, YWConversationType conversationType) {
        String content = "";
        if (msg == null)
            return content;
        int subType = msg.getSubType();
        // Text-like subtypes use the body's own summary; the other known subtypes map to fixed
        // bracketed labels.
        if (subType == 0 || subType == -1 || subType == 66 || subType == 17)
            content = msg.getMessageBody().getSummary();
        else if (subType == 1 || subType == 6 || subType == 4) {
            content = "[图片]";
        } else if (subType == 2) {
            content = "[语音]";
        } else if (subType == 8) {
            content = "[位置]";
        }
        else if (subType == 9) {
            content = "[宝贝信息]";
        }
        else if (subType == 56) {
            content = "[订单信息]";
        }
        else if (subType == 20) {
            content = "[贺卡]";
        }
        else if (subType == 65) {
            // A template message with an empty summary falls back to its title; a message of this
            // subtype that is not a TemplateMessage yields "".
            if (msg instanceof TemplateMessage) {
                TemplateMessage templateMessage = (TemplateMessage) msg;
                content = templateMessage.getSummary();
                if (TextUtils.isEmpty(content)) {
                    String subject = templateMessage.getTitle();
                    if (!TextUtils.isEmpty(subject)) {
                        content = subject;
                    }
                }
            }
        }
        else if (subType == 52) {
            ProfileCardMessage message;

            // A message that is not already a ProfileCardMessage is rebuilt by unpacking its raw
            // body content into a new one.
            if (msg instanceof ProfileCardMessage)
                message = (ProfileCardMessage) msg;
            else {
                message = new ProfileCardMessage();
                message.setContent(msg.getMessageBody().getContent());
                new ProfileCardMessagePacker(message).unpackData(msg.getMessageBody().getContent());
            }

            String recommendMessage;
            // Profile type 1 shows the card's display name; other types show the shortened card
            // user id.
            if (message.getProfileType() == 1) {
                recommendMessage = message.getProfileCardShowName();
            } else {
                recommendMessage = AccountUtils.getShortUserID(message.getProfileCardUserId());
            }
            // These branches return directly, skipping the shared return at the end; a card sent
            // by self to a tribe names the card's short id, not recommendMessage.
            if (TextUtils.equals(msg.getAuthorUserId(), selfUnitedId)) {
                if (conversationType == YWConversationType.Tribe) {
                    String format = "你向该群推荐了%1$s";
                    String cardUserId = message.getProfileCardUserId();
                    String shortUserID = AccountUtils.getShortUserID(cardUserId);
                    return String.format(format, shortUserID);
                } else {
                    String format = "你向%1$s推荐了%2$s";
                    String shortUserID = AccountUtils.getShortUserID(msg.getConversationId());
                    return String.format(format, shortUserID, recommendMessage);
                }
            } else {
                String format = "%1$s向你推荐了%2$s";
                String authorUserName = msg.getAuthorUserName();
                // With no author name, the reader's own id fills the "someone" slot.
                if (TextUtils.isEmpty(authorUserName)) {
                    authorUserName = selfUnitedId;
                }

                return String.format(format, authorUserName, recommendMessage);
            }
        }
        else if (subType == 55) {
            ShareMessage shareMessage;
            if (msg instanceof ShareMessage)
                shareMessage = (ShareMessage) msg;
            else {
                shareMessage = new ShareMessage();
                shareMessage.setContent(msg.getMessageBody().getContent());
                new ShareMsgPacker(shareMessage).unpackData(msg.getMessageBody().getContent());
            }
            long snsId = shareMessage.getSnsId();
            long feedId = shareMessage.getFeedId();
            // The "[微淘]" prefix is added only when both ids are nonzero; otherwise the appended
            // text starts from "".
            if (snsId != 0 && feedId != 0)
                content ="[微淘]";
            int messageSubType = shareMessage.getShareMsgSubtype();
            if (messageSubType == 9) {
                content += shareMessage.getText();
            } else if (messageSubType == 10) {
                content += shareMessage.getTitle();

            } else if (messageSubType == 11) {
                content += shareMessage.getTitle();
            } else {
                // Unknown share subtypes replace any prefix with the upgrade notice instead of
                // appending to it.
                content = "您的软件版本较老，不支持对方发送的消息，请升级后查看该消息。";
            }
        }
        else if (subType == -4) {
            String couponInfo = msg.getMessageBody().getContent();
            StringBuilder couponBuilder = new StringBuilder();
            // Example: drawed_num 2 with has_drawable_ticket true gives "已领2张优惠券,有新优惠券可领!"; bad
            // JSON or a missing key leaves the builder empty, so the summary is "".
            try {
                JSONObject couponJsonObject = new JSONObject(couponInfo);

                Integer num = couponJsonObject.getInt("drawed_num");
                boolean hasDrawable = couponJsonObject.getBoolean("has_drawable_ticket");

                if (num > 0 && hasDrawable) {
                    couponBuilder.append(String.format("已领%d张优惠券", num));
                    couponBuilder.append(",");
                    couponBuilder.append("有新优惠券可领");
                    couponBuilder.append("!");

                } else if (num <= 0 && hasDrawable) {
                    couponBuilder.append("有新优惠券可领");
                } else if (num > 0 && !hasDrawable) {
                    couponBuilder.append(String.format("已领%d张优惠券", num));
                } else {
                    couponBuilder.append("当前无优惠券信息");
                }

            } catch (JSONException e) {
            }
            content = couponBuilder.toString();
        } else {
            // Any subtype without a branch above gets the upgrade-required notice.
            content = "您的软件版本较老，不支持对方发送的消息，请升级后查看该消息。";
        }

        return content;
    }


    // 获取手机当前可以使用的空间大小
    public static long getDataAvailable(Context context) {
        // Reports free bytes on the data partition as available blocks times block size; the
        // context argument is not read.
        StatFs statfs = new StatFs(Environment.getDataDirectory()
                .getPath());

        // 获取每个block的size
        long blocSize = statfs.getBlockSize();

        // 获取可供程序使用的Block的数量
        long blocAvailable = statfs.getAvailableBlocks();

        // 计算当前剩余的可用空间大小
        long availableSpare = blocAvailable * blocSize;
        return availableSpare;
    }

    /**
     * 调试模式下检查当前进程，在非主进程调用时抛出异常
     */
    public static void checkProcess() {
        // Does nothing outside debug builds; the check runs on a pool thread, so its exception
        // surfaces there rather than in the caller.
        if (!IMChannel.DEBUG)
            return;
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
            @Override
            public void run() {
                int currentPid = android.os.Process.myPid();
                String currentProcName = null;
                Context context = IMChannel.getApplication();
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == currentPid) {
                        currentProcName = processInfo.processName;
                    }
                }
                // On Android, a process name containing ":" marks a secondary process of the app;
                // no match for the pid leaves the name null and passes.
                if (currentProcName != null && currentProcName.indexOf(":") != -1) {
                    throw new RuntimeException("不能在其他进程调用:" + currentProcName);
                }
            }

        });
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static long getSDFreeSize() {
        String status = Environment.getExternalStorageState();
        // 取得sdcard文件路径
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());
            // 获取SDCard上每个block的SIZE
            long nBlocSize = statfs.getBlockSize();
            // 获取可供程序使用的Block的数量
            long nAvailaBlock = statfs.getAvailableBlocks();
            // Free space on mounted external storage in whole megabytes, truncated; unmounted
            // storage gives 0.
            return nAvailaBlock * nBlocSize / 1024 / 1024;
        }

        return 0L;
    }


    public static String getMobileNumFromString(String msTxt) {
        String num = null;
        // Matches an 11-digit number starting 13, 15 or 18, with an optional 86 prefix, that is
        // not touching other digits; only the first match is returned, or null if there is none.
        String rule = "(?<!\\d)(?:(?:1[358]\\d{9})|(?:861[358]\\d{9}))(?!\\d)";
        Pattern p = Pattern.compile(rule);
        Matcher m = p.matcher(msTxt);
        if (m.find()) {
            num = m.group();
        }
        return num;
    }


    public static String getPageName(int tabIndex) {
        // Returns the same page name for every tabIndex.
        return "WangXin_Chat";
    }


    /**
     * Captures the full printed stack trace as text; null is returned if printing it throws.
     */
    public static String getErrorInfoFromException(Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        } catch (Throwable e2) {
            return null;
        }
    }


    /**
     * Example: "u?id=1" plus the other marker, with isSelfUrl true, becomes "u?id=1" plus the self
     * marker; empty input gives "" with no marker.
     */
    public static String getSpecialItemUrl(String itemUrl, boolean isSelfUrl) {
        if (TextUtils.isEmpty(itemUrl)) {
            return "";
        }
        String rawItemUrl = getRawItemUrl(itemUrl);
        if (isSelfUrl) {
            return rawItemUrl + ITEM_URL_PREFIX_SELF;
        } else {
            return rawItemUrl + ITEM_URL_PREFIX_OTHER;
        }
    }

    private static String getRawItemUrl(String itemUrl) {
        if (TextUtils.isEmpty(itemUrl)) {
            return "";
        }
        String temp = itemUrl.replace(ITEM_URL_PREFIX_SELF, "");
        temp = temp.replace(ITEM_URL_PREFIX_OTHER, "");
        return temp;
    }

    public static boolean isSelfItemUrl(String itemUrl) {
        if (TextUtils.isEmpty(itemUrl)) {
            return false;
        }

        // Only the self marker counts; a URL with the other marker or with no marker gives false.
        int inde = itemUrl.indexOf(ITEM_URL_PREFIX_SELF);
        if (inde != -1) {
            return true;
        }
        return false;
    }

    public static String getPrefixFromServer(String appKey) {
        // Request URL is the OpenIM prefix domain plus "getprefix?appkey=" followed by the app key
        // as given.
        String retryDomain = HttpChannel.getOpenImPrefixDomain() + "getprefix?";
        retryDomain += "appkey=" + appKey;
        WxLog.i(TAG, "start getPrefix appkey=" + appKey + " url=" + retryDomain);
        byte[] result = HttpChannel.getInstance().syncGetRequest(retryDomain, null);
        try {
            if (result == null) {
                WxLog.e(TAG, "get prefix http fail " + retryDomain);
                // The finally block still logs the end of the call on this early return.
                return "";
            }
            String content = new String(result, "utf-8");
            JSONObject json = new JSONObject(content);
            // A missing "prefix" key throws JSONException and ends in the empty-string return
            // below.
            String prefix = json.getString("prefix");
            return prefix;
        } catch (UnsupportedEncodingException e) {
            WxLog.w(TAG, e);
        } catch (JSONException e) {
            WxLog.w(TAG, e);
        } finally {
            WxLog.i(TAG, " end getPrefix appKey=" + appKey);
        }

        WxLog.w(TAG, "prefix is emptry :" + retryDomain);
        return "";
    }

    public static boolean isForegroud(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks only the top task: true when its top activity belongs to this app's package.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ComponentName cn = taskList.get(0).topActivity;
            WxLog.d("imdebug", "topactivity:" + cn.getPackageName() + " packagename:" + context.getPackageName());
            if (cn.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isScreenOn() {
        boolean ret = false;
        if (IMChannel.getApplication() == null)
            return ret;
        try {
            // isScreenOn is called through reflection; any failure, like a missing application,
            // gives false.
            ret = (Boolean) PowerManager.class.getMethod("isScreenOn")
                    .invoke((PowerManager) IMChannel.getApplication().getSystemService(Context.POWER_SERVICE));
        } catch (Exception e) {
            WxLog.d(TAG, "API < 7," + e);
        }
        return ret;
    }

    public static final boolean isScreenLocked() {
        // With no application context, the screen is treated as locked.
        if (IMChannel.getApplication() == null)
            return true;
        return ((KeyguardManager) IMChannel.getApplication().getSystemService(
                Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /** Converts dp to pixels with the context's display density, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds, e.g. 3dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * A byte count for display: in K below one megabyte, in M from there, with the given numbers
     * of decimals (e.g. 1536 with 1 decimal gives "1.5K").
     */
    public static String bytes2KOrM(long bytes, int kDecimals, int mDecimals) {
        if (bytes >= 1024 * 1024) {
            // Locale.US keeps "." as the decimal separator, e.g. 1,048,576 bytes with 2 decimals
            // gives "1.00M"; 512 bytes with 1 decimal gives "0.5K".
            return String.format(Locale.US, "%." + mDecimals + "fM", bytes / (1024f * 1024f));
        }
        return String.format(Locale.US, "%." + kDecimals + "fK", bytes / 1024f);
    }

    /** The name an activity's page is reported under in statistics: its class name. */
    public static String getActivityPageName(Activity activity) {
        return activity == null ? "" : activity.getClass().getSimpleName();
    }
}
