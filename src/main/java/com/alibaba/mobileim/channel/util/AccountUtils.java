/*
 * Classifies and rewrites IM account ids, which are an 8-letter site prefix plus a short id,
 * sometimes with a "main:child" suffix. The is... checks each test one fixed prefix literally.
 * hasSitePrefix accepts any 8 letters, so getShortUserID also strips prefixes that have no
 * constant here. The cntaobao/cnhhupan conversions only swap the first 8 characters, and
 * equalAccount relies on this by mapping both ids to the cnhhupan form. The message-id getters
 * chain getShortUserID into getTrailingDigits. The class holds no state.
 */
package com.alibaba.mobileim.channel.util;

import java.util.regex.Pattern;

/**
 * Account id rules. A long id is an 8-letter site prefix followed by the short id, e.g.
 * "cntaobao" + "tom". A child account is written "main:child". The same user has a "cntaobao"
 * form and a "cnhhupan" form; the two convert into each other and compare equal.
 */
public class AccountUtils {

    /**
     * Every prefix constant below has exactly this many characters, so the conversions can cut
     * with substring(PREFIX_LENGTH) without checking which prefix was found.
     */
    private static final int PREFIX_LENGTH = 8;

    private static final String PREFIX_TAOBAO = "cntaobao";
    private static final String PREFIX_HUPAN = "cnhhupan";
    private static final String PREFIX_ALICHN = "cnalichn";
    private static final String PREFIX_ALIINT = "enaliint";
    private static final String PREFIX_PUBLIC = "cnpublic";
    private static final String PREFIX_ALIGROUP = "cnaligrp";
    private static final String PREFIX_TRIBE = "chntribe";

    private static final char CHILD_SEPARATOR = ':';

    /**
     * Used with matches(), so the whole id must fit: "13800000000" passes, while "+8613800000000"
     * and a 10-digit number do not.
     */
    private static final Pattern TEL = Pattern.compile("1\\d{10}");
    private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private AccountUtils() {
    }

    /**
     * This is a plain case-sensitive startsWith with no length rule, so the bare "cntaobao" counts
     * as a match and "CNTAOBAOtom" does not.
     */
    private static boolean hasPrefix(String id, String prefix) {
        return id != null && id.startsWith(prefix);
    }

    /**
     * Whether id starts with a site prefix: longer than 8 characters, the first 8 being letters.
     */
    private static boolean hasSitePrefix(String id) {
        // At least one character must follow the prefix: "cntaobao" (8 characters) gives false and
        // "cntaobaot" gives true.
        if (id == null || id.length() <= PREFIX_LENGTH) {
            return false;
        }
        // Only ASCII letters count, so an id such as "13800000000", whose first 8 characters are
        // digits, is treated as unprefixed.
        for (int i = 0; i < PREFIX_LENGTH; i++) {
            char c = id.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCnTaobaoUserId(String id) {
        return hasPrefix(id, PREFIX_TAOBAO);
    }

    public static boolean isCnhHupanUserId(String id) {
        return hasPrefix(id, PREFIX_HUPAN);
    }

    public static boolean isCnAliChnUserId(String id) {
        return hasPrefix(id, PREFIX_ALICHN);
    }

    public static boolean isEnAliIntUserId(String id) {
        return hasPrefix(id, PREFIX_ALIINT);
    }

    public static boolean isCnPublicUserId(String id) {
        return hasPrefix(id, PREFIX_PUBLIC);
    }

    public static boolean isAliGroupAccount(String id) {
        return hasPrefix(id, PREFIX_ALIGROUP);
    }

    /**
     * Whether id is a prefixed person account that P2P messages can be sent to; tribe and public
     * account ids are not.
     */
    public static boolean isSupportP2PImAccount(String id) {
        // Example: "cntaobaotom" is true. "chntribe123" and "cnpublicnews" are false. "tom" is
        // false because it is too short to carry a prefix.
        return hasSitePrefix(id) && !hasPrefix(id, PREFIX_TRIBE) && !hasPrefix(id, PREFIX_PUBLIC);
    }

    /**
     * A mobile number (11 digits starting with 1) or a mail address.
     */
    public static boolean isTelOrMailAccount(String id) {
        return id != null && (TEL.matcher(id).matches() || MAIL.matcher(id).matches());
    }

    /**
     * "cntaobaotom" gives "cnhhupantom"; any other id is returned unchanged.
     */
    public static String tbIdToHupanId(String id) {
        if (isCnTaobaoUserId(id)) {
            // Everything after the first 8 characters is kept, child part included:
            // "cntaobaoshop:tom" gives "cnhhupanshop:tom".
            return PREFIX_HUPAN + id.substring(PREFIX_LENGTH);
        }
        return id;
    }

    /**
     * "cnhhupantom" gives "cntaobaotom"; any other id is returned unchanged.
     */
    public static String hupanIdToTbId(String id) {
        if (isCnhHupanUserId(id)) {
            return PREFIX_TAOBAO + id.substring(PREFIX_LENGTH);
        }
        return id;
    }

    /**
     * "tom" and "cnhhupantom" give "cntaobaotom"; empty ids are returned unchanged.
     */
    public static String addCnTaobaoPrefix(String id) {
        // This is checked before any prefix is added, so a null or "" id never turns into the bare
        // "cntaobao".
        if (id == null || id.length() == 0 || isCnTaobaoUserId(id)) {
            return id;
        }
        if (isCnhHupanUserId(id)) {
            return hupanIdToTbId(id);
        }
        // Any other id gets the prefix put in front as it is, e.g. "tom" gives "cntaobaotom".
        return PREFIX_TAOBAO + id;
    }

    /**
     * "tom" and "cntaobaotom" give "cnhhupantom"; empty ids are returned unchanged.
     */
    public static String addCnhHupanPrefix(String id) {
        if (id == null || id.length() == 0 || isCnhHupanUserId(id)) {
            return id;
        }
        if (isCnTaobaoUserId(id)) {
            return tbIdToHupanId(id);
        }
        return PREFIX_HUPAN + id;
    }

    /**
     * Same account, ignoring case and the cntaobao/cnhhupan form; false if either is null.
     */
    public static boolean equalAccount(String account1, String account2) {
        if (account1 == null || account2 == null) {
            return false;
        }
        // Only cntaobao ids are rewritten. So "cntaobaoTom" and "cnhhupantom" both end up as
        // cnhhupan ids and then match regardless of case.
        return tbIdToHupanId(account1).equalsIgnoreCase(tbIdToHupanId(account2));
    }

    /**
     * The id without its site prefix: "cnhhupantom" gives "tom". Ids without a prefix are
     * returned unchanged.
     */
    public static String getShortUserID(String id) {
        // This uses hasSitePrefix, not the known constants, so any 8 leading letters are cut:
        // "abcdefghxyz" gives "xyz".
        if (hasSitePrefix(id)) {
            return id.substring(PREFIX_LENGTH);
        }
        return id;
    }

    /**
     * The form of id that the app uses: app 2 keeps cnhhupan ids, apps 3 and 8 keep cntaobao ids,
     * the others take the id as it is.
     */
    public static String getLAccountOrId(String id, int appId) {
        if (id == null || id.length() == 0) {
            return id;
        }
        // App 2 gets the cnhhupan form and apps 3 and 8 the cntaobao form. An id in neither form
        // passes through either conversion untouched.
        if (appId == 2) {
            return tbIdToHupanId(id);
        }
        if (appId == 3 || appId == 8) {
            return hupanIdToTbId(id);
        }
        return id;
    }

    /**
     * Site prefix of the accounts of an app: cnhhupan for app 2, enaliint for the international
     * sites 31 and 33, cnalichn for the Chinese site 32, cntaobao for any other.
     */
    public static String getPrefixFromAppid(int appId) {
        switch (appId) {
        case 2:
            return PREFIX_HUPAN;
        case 31:
        case 33:
            return PREFIX_ALIINT;
        case 32:
            return PREFIX_ALICHN;
        default:
            return PREFIX_TAOBAO;
        }
    }

    /**
     * Main account of a child account: "cntaobaoshop:tom" gives "cntaobaoshop". Other ids are
     * returned unchanged.
     */
    public static String getMainAccouintId(String id) {
        if (id == null) {
            return null;
        }
        // indexOf finds the first ':', so "a:b:c" gives the main account "a".
        int separator = id.indexOf(CHILD_SEPARATOR);
        if (separator == -1) {
            return id;
        }
        return id.substring(0, separator);
    }

    /**
     * Name shown for an account: the child part of a child account ("cntaobaoshop:tom" gives
     * "tom"), else the short id.
     */
    public static String getChildAccountId(String id) {
        // The site prefix is removed before looking for ':'. So "cntaobaoshop:tom" and
        // "cntaobaotom" both give "tom", and a null id stays null.
        String shortId = getShortUserID(id);
        if (shortId == null) {
            return null;
        }
        int separator = shortId.indexOf(CHILD_SEPARATOR);
        if (separator == -1) {
            return shortId;
        }
        // Everything after the first ':' is kept, so "shop:a:b" gives "a:b".
        return shortId.substring(separator + 1);
    }

    /**
     * Plugin name of a plugin sender: its short id, e.g. "cnhhupanwxdese" gives "wxdese".
     */
    public static String getPluginMsgID(String sendId) {
        return getShortUserID(sendId);
    }

    /**
     * Server id of a subscription sender: the digits that end its short id, e.g.
     * "cnhhupansubmsg12" gives "12"; "" if there are none.
     */
    public static String getSubMsgID(String sendId) {
        return getTrailingDigits(getShortUserID(sendId));
    }

    /**
     * Server id of a template message sender, read like getSubMsgID.
     */
    public static String getTemplateMsgID(String sendId) {
        return getTrailingDigits(getShortUserID(sendId));
    }

    private static String getTrailingDigits(String str) {
        if (str == null) {
            return "";
        }
        // Walks back from the end while the character is an ASCII digit. For "submsg12", start
        // begins at 8 and stops at 6, giving "12". "12ab" gives "", and so does "".
        int start = str.length();
        while (start > 0 && str.charAt(start - 1) >= '0' && str.charAt(start - 1) <= '9') {
            start--;
        }
        return str.substring(start);
    }
}
