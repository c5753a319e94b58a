/*
 * Recognises item links in chat text and extracts an item id from them, using rules read from a
 * raw XML resource. init must run first: it fills the rule list once, and until then every lookup
 * returns null or false because the list is empty. The lookups walk the rules in file order on a
 * lower-cased URL, and a rule applies when its prefix occurs and its regular expression finds a
 * match. matchItemUrl and getItemIDFromUrl then cut the id out between the rule's start and end
 * markers, and matchItemUrl wraps it into a request URL. getAllTaobaoItemUrl filters the link
 * spans of a TextView through isTaobaoItemUrl.
 */
package com.alibaba.mobileim.ui.chat.task;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Xml;
import android.widget.TextView;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.utility.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 需要根据匹配条件来抓取url中的宝贝id
 */
public class TaobaoItemUrlMatch {
	
	private static final String TAG = TaobaoItemUrlMatch.class.getSimpleName();
	
    /**
     * Prefixes ending in a query parameter, so a caller appends an item or order id directly.
     */
    public static final String DUMY_ITEM_URL = "http://detail.taobao.com/item.htm?id=";
    public static final String ORDER_DETAIL_URL_TAOBAO = "taobao://tm.m.taobao.com/order/order_detail.htm?payOrderId=";
    public static final String ORDER_DETAIL_URL = "http://tm.m.taobao.com/order/order_detail.htm?payOrderId=";
    
    
    /**
     * One matching rule, filled in init from the child tags of an items element. Every string is
     * compared against the lower-cased URL, so rule text has to be lower case to match.
     */
    public class Rule {
        /**
         * query类型
         */
        private String queryType;

        /**
         * 匹配前缀
         */
        private String prefix;

        /**
         * id开始标志
         */
        private String start;

        /**
         * id截止标志
         */
        private String end;

        /**
         * id参数名
         */
        private String idArgument;

        /**
         * 正则表达式
         */
        private String regular;

        public String getQueryType() {
            return queryType;
        }

        public void setQueryType(String queryType) {
            this.queryType = queryType;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public String getIdArgument() {
            return idArgument;
        }

        public void setIdArgument(String idArgument) {
            this.idArgument = idArgument;
        }

        public String getRegular() {
            return regular;
        }

        public void setRegular(String regular) {
            this.regular = regular;
        }
    }

    /**
     * Rules in the order their items elements appear in the resource; the first rule that fits a
     * URL wins.
     */
    private ArrayList<Rule> mRules = new ArrayList<Rule>();
    private Context mContext;

    /**
     * web url地址
     */
    private String httpRequestUrl;

    /**
     * Takes the application context from YWChannel, which init needs to open the resource; the
     * rules stay empty until init is called.
     */
    public TaobaoItemUrlMatch() {
        mContext = YWChannel.getApplication();

        httpRequestUrl = "http://web.wangwang.taobao.com/tbskip/commodityInfo.do?realm=mobile&unick=";
    }

    /**
     * Keeps init from parsing the resource more than once per instance; init is synchronized, so a
     * concurrent caller waits instead of parsing a second time.
     */
    private volatile boolean isInited;
    public synchronized void init() {
        if (isInited) {
            return;
        }
        try {
            InputStream inStream = mContext.getResources().openRawResource(ResourceLoader.getIdByName(mContext, "raw", "aliwx_itemmatch"));
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inStream, "utf-8");
            int eventType = xmlPullParser.getEventType();
            String tagNameString = "";
            Rule rule = null;
            // Each items start tag begins a new Rule, each known child tag stores its text into it
            // through nextText, and the items end tag adds it to mRules. Child tags met before the
            // first items element are dropped because rule is still null.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagNameString = xmlPullParser.getName();
                    if (TextUtils.equals(tagNameString, "items")) {
                        rule = new Rule();
                    } else if (TextUtils.equals(tagNameString, "querytype")) {
                        if (rule != null)
                            rule.setQueryType(xmlPullParser.nextText());
                    } else if (TextUtils.equals(tagNameString, "prefix")) {
                        if (rule != null)
                            rule.setPrefix(xmlPullParser.nextText());
                    } else if (TextUtils.equals(tagNameString, "start")) {
                        if (rule != null)
                            rule.setStart(xmlPullParser.nextText());
                    } else if (TextUtils.equals(tagNameString, "end")) {
                        if (rule != null)
                            rule.setEnd(xmlPullParser.nextText());
                    } else if (TextUtils.equals(tagNameString, "idargument")) {
                        if (rule != null)
                            rule.setIdArgument(xmlPullParser.nextText());
                    } else if (TextUtils.equals(tagNameString, "regular")) {
                        if (rule != null)
                            rule.setRegular(xmlPullParser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagNameString = xmlPullParser.getName();
                    if (TextUtils.equals(tagNameString, "items")) {
                        if (rule != null)
                            mRules.add(rule);
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (IOException e) {
            WxLog.w(TAG, e);
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            WxLog.w(TAG, e);
            e.printStackTrace();
        }
        // Set even after an IO or parse error, so init never retries; rules completed before the
        // error stay in the list.
        isInited = true;
    }

    /**
     * 根据匹配规则匹配url中的宝贝信息
     * 
     * @param url
     * @return 返回url string
     */
    public synchronized String matchItemUrl(String url) {
        if (TextUtils.isEmpty(url) || mRules.size() == 0)
            return null;

        StringBuilder resultUrl = new StringBuilder();

        // Lower-casing makes matching case-insensitive, but the id that is cut out is lower-cased
        // too.
        url = url.toLowerCase(Locale.getDefault());

        int size = mRules.size();
        for (int i = 0; i < size; i++) {
            Rule rule = mRules.get(i);
            int iPrefix = url.indexOf(rule.getPrefix());
            if (iPrefix != -1
                    && Pattern.compile(rule.getRegular()).matcher(url).find()) {
                // The start marker is searched only after the prefix; if it is absent, this rule
                // is skipped and the next one is tried.
                int iStart = url.indexOf(rule.getStart(),
                        iPrefix + rule.getPrefix().length());
                if (iStart != -1) {
                    // Example with prefix item.htm, start id= and end &: in
                    // shop/item.htm?id=123&x=1 the tail after id= is 123&x=1, the first & sits at
                    // index 3, so the id is 123. With no & in the tail, the whole tail is kept.
                    String strId = url.substring(iStart
                            + rule.getStart().length());
                    int iEnd = strId.indexOf(rule.getEnd());
                    if (iEnd != -1)
                        strId = strId.substring(0, iEnd);

                    String userId = "";
                    try {
                        // The login user id is URL-encoded as GBK; if the lookup or the encoding
                        // throws, an empty user id is sent instead.
                        userId = URLEncoder.encode(WXAPI.getInstance()
                                .getLoginUserId(), "GBK");
                    } catch (Exception e) {
                    }
                    // Result is the request URL, the encoded user id, then &, the rule's id
                    // argument name, = and the id. For example, an id argument itemid and id 123
                    // end the URL in &itemid=123.
                    resultUrl.append(httpRequestUrl).append(userId).append("&")
                            .append(rule.getIdArgument()).append("=")
                            .append(strId);

                    return resultUrl.toString();
                }
            }
        }
        return null;
    }

    /**
     * 是否是淘宝的宝贝链接
     * 
     */
    public boolean isTaobaoItemUrl(String url) {
        // Same test as the first step of matchItemUrl: true as soon as any rule's prefix occurs
        // and its pattern finds a match, without requiring the start marker to be present.
        if (TextUtils.isEmpty(url) || mRules.size() == 0)
            return false;

        url = url.toLowerCase(Locale.getDefault());
        int size = mRules.size();
        for (int i = 0; i < size; i++) {
            Rule rule = mRules.get(i);
            int iPrefix = url.indexOf(rule.getPrefix());
            if (iPrefix != -1
                    && Pattern.compile(rule.getRegular()).matcher(url).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 从url中取出宝贝ID
     * @param url
     * @return
     */
    public String getItemIDFromUrl(String url){
        if (TextUtils.isEmpty(url) || mRules.size() == 0)
            return null;

        url = url.toLowerCase(Locale.getDefault());

        int size = mRules.size();
        for (int i = 0; i < size; i++) {
            Rule rule = mRules.get(i);
            int iPrefix = url.indexOf(rule.getPrefix());
            if (iPrefix != -1
                    && Pattern.compile(rule.getRegular()).matcher(url).find()) {
                // Same cut as matchItemUrl, but returns the bare lower-cased id; a rule whose
                // start marker is absent falls through to the next rule.
                int iStart = url.indexOf(rule.getStart(),
                        iPrefix + rule.getPrefix().length());
                if (iStart != -1) {
                    String strId = url.substring(iStart
                            + rule.getStart().length());
                    int iEnd = strId.indexOf(rule.getEnd());
                    if (iEnd != -1)
                        return  strId.substring(0, iEnd);
                    else {
                        return  strId;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取文字消息中所有的宝贝url
     * 
     * @param tv
     * @return
     */
    public String getAllTaobaoItemUrl(TextView tv) {
        CharSequence cs = tv.getText();

        // Only spannable text carries URLSpan links; plain text yields null.
        if (cs instanceof Spannable) {
            int end = cs.length();
            SpannableStringBuilder spanStr = new SpannableStringBuilder(
                    tv.getText());

            URLSpan[] urls = spanStr.getSpans(0, end, URLSpan.class);
            if (urls.length == 0) {
                return null;
            } else {
                StringBuilder ret = new StringBuilder();
                for (URLSpan url : urls) {
                    String itemUrl = url.getURL();
                    // Only URLs containing http: are checked, so a link that carries only https:
                    // is skipped.
                    if (itemUrl.contains("http:")) {
                        if (isTaobaoItemUrl(itemUrl))
                            ret.append(itemUrl).append(" ");
                    }
                }
                // Matching URLs are joined by single spaces; when spans exist but none match, the
                // result is an empty string rather than null.
                return ret.toString().trim();

            }
        }

        return null;
    }
}
