/*
 * Holds the endpoint strings the client uses to reach its servers, one set per deployment
 * environment: unsuffixed values for the live service, then _DAILY, _TEST, _PRE and _SANDBOX
 * variants, followed by relative path fragments and a few complete page addresses. A caller picks
 * a base for its environment and appends a path or query text to it, so the last character of each
 * base decides what may follow it: '/' takes a relative path, '?' or '&' take query parameters,
 * and '=' takes a single value. Socket entries are bare host or host:port strings with no scheme.
 * Every field sits in an interface, so each is implicitly public static final, and as a
 * compile-time constant its value is copied into callers when they are compiled.
 */
package com.alibaba.mobileim.channel.constant;

/**
 * Declares no methods and acts only as a namespace of String constants, read as Domains.NAME or
 * unqualified by any class that implements it.
 */
public interface Domains {

    /**
     * Live socket hosts have no scheme, and unlike DOMAIN_SOCKET_OPENIM and DOMAIN_SOCKET_REALLOT
     * this one has no port either, so the port is not part of the value.
     */
    public static final String DOMAIN_SOCKET = "allot.wangxin.taobao.com";
    public static final String DOMAIN_SOCKET_OPENIM = "10.125.55.30:8084";
    public static final String DOMAIN_SOCKET_REALLOT = "10.232.129.213:8082";
    
    /**
     * Only the live group has an SDK socket entry; the daily, test and pre groups have no
     * counterpart.
     */
    public static final String DOMAIN_SDK_SOCKET = "sdkallot.wangxin.taobao.com";

    /**
     * Base for the IMCLOUD_* paths further down. It ends in '/' and those paths have no leading
     * slash, so plain concatenation with IMCLOUD_CONTACT_RECENT_BINARY_PATH puts exactly one slash
     * before 'imcloud/contact/recent'.
     */
    public static final String DOMAIN_IMCLOUD_BASE = "http://imcloud.taobao.org/";

    public static final String DOMAIN_PLUGIN_MOBILEIM = "http://plugin.im.hupan.com/";
    public static final String DOMAIN_WXOPS = "http://wxops.taobao.com/";
    public static final String DOMAIN_WXAPI = "http://wxapi.taobao.com/";
    public static final String DOMAIN_WXADDRBOOK = "http://addrbook.wangxin.taobao.com/";
    public static final String DOMAIN_FTS = "http://ftsproxy.wangxin.taobao.com/";
    public static final String DOMAIN_IMAGE = "http://interface.im.taobao.com/";

    /**
     * Names a complete file rather than a base ending in '/' or '?'.
     */
    public static final String DOMAIN_CDN_CARD = "http://download.taobaocdn.com/wxfiles/cardlist.txt";

    public static final String DOMAIN_TARGET_VERSION = "http://op.wangxin.taobao.com/";
    /**
     * Already carries the 'patch?' query start. HOTPATCH_PATH holds the separate relative form
     * 'upgrade/patch?'.
     */
    public static final String DOMAIN_HOTPATCH = "http://hotpatch.wangxin.taobao.com/patch?";

    /**
     * Ends with the script name and has no trailing '?' or '/', unlike most bases here, so any
     * query must begin with a '?' added by the caller.
     */
    public static final String DOMAIN_MTOP = "http://api.m.taobao.com/rest/api3.do";
    public static final String DOMAIN_USER_STATUS = "http://amos.alicdn.com/";
    public static final String DOMAIN_MY_TAOBAO = "http://my.m.taobao.com/myTaobao.htm?";
    /**
     * Already complete with its own query string.
     */
    public static final String DOMAIN_SELLER_CENTER = "http://www.taobao.com/go/act/wangxin/gotoandroidqianniu.php?scm=1215.qn.7.wxa";

    public static final String DOMAIN_OMEO = "http://pin.aliyun.com";
    /**
     * Ends with 'shop_nick=', so the nickname is appended directly; per URL rules, a nickname with
     * reserved or non-ASCII characters has to be percent-encoded first.
     */
    public static final String DOMAIN_SHOP = "http://shop.m.taobao.com/shop/shop_index.htm?shop_nick=";
    public static final String DOMAIN_ORDER_DETAIL = "http://a.m.taobao.com/i";

    public static final String DOMAIN_CONFIG = "http://download.taobaocdn.com/wxfiles/wxconfig.json";
    public static final String DOMAIN_PUBLIC_SEARCH = "http://s.m.taobao.com/search.htm?";
    public static final String DOMAIN_PUBLIC_DETAIL = "http://h5.m.taobao.com/we/index.htm?";
    public static final String DOMAIN_TAOBAO_LOGIN = "http://login.m.taobao.com/";
    /**
     * The realm parameter is fixed, and the value for 'unick=' is appended at the end in the same
     * way as the shop nickname above.
     */
    public static final String DOMAIN_GET_GOOD_INFO = "http://web.wangwang.taobao.com/tbskip/commodityInfo.do?realm=mobile&unick=";
    public static final String DOMAIN_LOGISTICS_STATUS = "http://logistics.wangxin.taobao.com/batchOrderStatus.json";
    public static final String DOMAIN_SUB_MSG = "http://msgcenter.wangxin.taobao.com/";

    /**
     * This login-query base has the same value in the live, daily, test and pre groups.
     */
    public static final String DOMAIN_OPEN_IM_ENABLE = "http://10.125.200.77/openim/loginquery?";
    public static final String DOMAIN_OPEN_IM_PREFIX = "http://tcms-openim.wangxin.taobao.com/";

    //--------------------daily环境----------------
    public static final String DOMAIN_SOCKET_DAILY = "allot.wangxin.daily.taobao.net:8081";
    /**
     * Unlike the live DOMAIN_SOCKET, DOMAIN_SOCKET_DAILY above includes a port.
     * DOMAIN_SOCKET_OPENIM holds one identical value in all four groups.
     */
    public static final String DOMAIN_SOCKET_OPENIM_DAILY = "10.125.55.30:8084";
    /**
     * Only the live and daily groups have a REALLOT entry; test and pre have none.
     */
    public static final String DOMAIN_SOCKET_DAILY_REALLOT = "10.232.136.85:8082";
    public static final String DOMAIN_IMCLOUD_BASE_DAILY = "http://imcloud.daily.taobao.net:8080/";

    public static final String DOMAIN_PLUGIN_MOBILEIM_DAILY = "http://10.189.232.45/";
    public static final String DOMAIN_WXOPS_DAILY = "http://wxops.daily.taobao.net/";
    public static final String DOMAIN_WXAPI_DAILY = "http://wxapi.daily.taobao.net/";
    public static final String DOMAIN_WXADDRBOOK_DAILY = "http://wxaddrbook.daily.taobao.net/";
    public static final String DOMAIN_FTS_DAILY = "http://ftsproxy.wangxin.daily.taobao.net/";
    public static final String DOMAIN_IMAGE_DAILY = "http://interface.im.daily.taobao.net/";

    public static final String DOMAIN_CDN_CARD_DAILY = "http://10.232.129.217/cardList.txt";

    /**
     * The target-version and hotpatch bases share a host in this group and in the test group, and
     * differ only by port and path.
     */
    public static final String DOMAIN_TARGET_VERSION_DAILY = "http://10.125.200.77/";
    public static final String DOMAIN_HOTPATCH_DAILY = "http://10.125.200.77:8090/patch?";
    public static final String DOMAIN_MTOP_DAILY = "http://api.waptest.taobao.com/rest/api3.do";
    public static final String DOMAIN_USER_STATUS_DAILY = "http://amos.alicdn.daily.taobao.net/";
    public static final String DOMAIN_MY_TAOBAO_DAILY = "http://my.waptest.taobao.com/myTaobao.htm?";

    public static final String DOMAIN_SHOP_DAILY = "http://shop.waptest.taobao.com/shop/shop_index.htm?shop_nick=";
    public static final String DOMAIN_ORDER_DETAIL_DAILY = "http://a.waptest.taobao.com/i";

    /**
     * The daily, test and pre config files are the same value.
     */
    public static final String DOMAIN_CONFIG_DAILY = "http://10.125.55.30:8081/wxconfig.json";
    public static final String DOMAIN_PUBLIC_SEARCH_DAILY = "http://s.waptest.taobao.com/search.htm?";
    public static final String DOMAIN_PUBLIC_DETAIL_DAILY = "http://h5.waptest.taobao.com/we/index.htm?";
    public static final String DOMAIN_TAOBAO_LOGIN_DAILY = "http://login.waptest.taobao.com/";
    public static final String DOMAIN_GET_GOOD_INFO_DAILY = "http://web.wangwang.daily.taobao.net/tbskip/commodityInfo.do?realm=mobile&unick=";
    public static final String DOMAIN_LOGISTICS_STATUS_DAILY = "http://10.125.195.73/batchOrderStatus.json";
    public static final String DOMAIN_SUB_MSG_DAILY = "http://10.125.197.109/";

    public static final String DOMAIN_OPEN_IM_ENABLE_DAILY = "http://10.125.200.77/openim/loginquery?";
    public static final String DOMAIN_OMEO_DAILY = "http://10.125.10.213:8099";
    public static final String DOMAIN_OPEN_IM_PREFIX_DAILY = "http://10.125.198.31:7011/";
    public static final String DOMAIN_SW_DAILY = "ww.daily.taobao.net/sw?";
    public static final String DOMAIN_SW2_DAILY = "http://ww.daily.taobao.net/sw?";

    //--------------------test环境-----------------------
    public static final String DOMAIN_SOCKET_TEST = "10.125.5.127:8081";
    public static final String DOMAIN_SOCKET_OPENIM_TEST = "10.125.55.30:8084";
    /**
     * The test group reuses several daily values, such as this imcloud base and the address-book
     * and FTS bases below.
     */
    public static final String DOMAIN_IMCLOUD_BASE_TEST = "http://imcloud.daily.taobao.net:8080/";

    public static final String DOMAIN_PLUGIN_MOBILEIM_TEST = "http://10.189.232.45/";
    public static final String DOMAIN_WXOPS_TEST = "http://10.125.200.79:8080/";
    public static final String DOMAIN_WXAPI_TEST = "http://wxapi.test.taobao.net:8080/";
    public static final String DOMAIN_WXADDRBOOK_TEST = "http://wxaddrbook.daily.taobao.net/";
    public static final String DOMAIN_FTS_TEST = "http://ftsproxy.wangxin.daily.taobao.net/";
    public static final String DOMAIN_IMAGE_TEST = "http://10.232.17.139:8080/";

    public static final String DOMAIN_CDN_CARD_TEST = "http://10.232.129.217/cardList.txt";

    public static final String DOMAIN_TARGET_VERSION_TEST = "http://10.125.200.77/";
    public static final String DOMAIN_HOTPATCH_TEST = "http://10.125.200.77:8090/patch?";
    public static final String DOMAIN_MTOP_TEST = "http://api.waptest.taobao.com/rest/api3.do";
    public static final String DOMAIN_USER_STATUS_TEST = "http://amos.alicdn.daily.taobao.net/";
    public static final String DOMAIN_MY_TAOBAO_TEST = "http://my.waptest.taobao.com/myTaobao.htm?";

    public static final String DOMAIN_SHOP_TEST = "http://shop.waptest.taobao.com/shop/shop_index.htm?shop_nick=";
    public static final String DOMAIN_ORDER_DETAIL_TEST = "http://a.waptest.taobao.com/i";

    public static final String DOMAIN_CONFIG_TEST = "http://10.125.55.30:8081/wxconfig.json";
    public static final String DOMAIN_PUBLIC_SEARCH_TEST = "http://s.waptest.taobao.com/search.htm?";
    public static final String DOMAIN_PUBLIC_DETAIL_TEST = "http://h5.waptest.taobao.com/we/index.htm?";
    public static final String DOMAIN_TAOBAO_LOGIN_TEST = "http://login.waptest.taobao.com/";

    public static final String DOMAIN_OPEN_IM_ENABLE_TEST = "http://10.125.200.77/openim/loginquery?";
    public static final String DOMAIN_OPEN_IM_PREFIX_TEST = "http://10.125.58.107:7011/";
    /**
     * The entries from here to the game URL exist only in the test group.
     * DOMAIN_CARD_CONFIG_FILE_TEST equals DOMAIN_CDN_CARD_TEST, and WANGXIN_GAME_URL_TEST equals
     * WANGXIN_DAILY_GAME_URL.
     */
    public static final String DOMAIN_BAR_SCAN_TEST = "http://interface.im.daily.taobao.net/";
    /**
     * A bare IP with no scheme or port, unlike the URLs around it.
     */
    public static final String DOMAIN_SIP_WXACOUNT_SRV_IN_TEST = "10.202.66.88";
    public static final String DOMAIN_CARD_CONFIG_FILE_TEST = "http://10.232.129.217/cardList.txt";
    public static final String DOMAIN_MY_QRCODE_TEST = "http://10.235.175.39/gen?";
    public static final String WANGXIN_GAME_URL_TEST = "http://wapp.waptest.taobao.com/wx/tjb.html";
    public static final String DOMAIN_LOGISTICS_STATUS_TEST = "http://10.125.195.73/batchOrderStatus.json";

    public static final String DOMAIN_SUB_MSG_TEST = "http://10.125.197.109/";

    //--------------------预发环境-----------------------
    public static final String DOMAIN_SOCKET_PRE = "allot.pre.wangxin.taobao.com";
    public static final String DOMAIN_SOCKET_OPENIM_PRE = "10.125.55.30:8084";
    /**
     * Equals the live DOMAIN_IMCLOUD_BASE. Likewise the pre FTS, target-version, hotpatch and
     * user-status entries below hold their live values.
     */
    public static final String DOMAIN_IMCLOUD_BASE_PRE = "http://imcloud.taobao.org/";

    public static final String DOMAIN_PLUGIN_MOBILEIM_PRE = "http://203.0.113.1/";
    public static final String DOMAIN_WXOPS_PRE = "http://pre.wxops.taobao.com/";
    public static final String DOMAIN_WXAPI_PRE = "http://pre.wxapi.taobao.com/";
    public static final String DOMAIN_WXADDRBOOK_PRE = "http://203.0.113.2/";
    public static final String DOMAIN_FTS_PRE = "http://ftsproxy.wangxin.taobao.com/";
    public static final String DOMAIN_IMAGE_PRE = "http://interface.im.pre.taobao.com/";

    public static final String DOMAIN_CDN_CARD_PRE = "http://10.232.129.217/cardList.txt";

    public static final String DOMAIN_TARGET_VERSION_PRE = "http://op.wangxin.taobao.com/";
    public static final String DOMAIN_HOTPATCH_PRE = "http://hotpatch.wangxin.taobao.com/patch?";
    public static final String DOMAIN_MTOP_PRE = "http://api.wapa.taobao.com/rest/api3.do";
    public static final String DOMAIN_USER_STATUS_PRE = "http://amos.alicdn.com/";
    public static final String DOMAIN_MY_TAOBAO_PRE = "http://my.wapa.taobao.com/myTaobao.htm?";

    public static final String DOMAIN_SHOP_PRE = "http://shop.wapa.taobao.com/shop/shop_index.htm?shop_nick=";
    public static final String DOMAIN_ORDER_DETAIL_PRE = "http://a.wapa.taobao.com/i";

    public static final String DOMAIN_CONFIG_PRE = "http://10.125.55.30:8081/wxconfig.json";
    public static final String DOMAIN_PUBLIC_SEARCH_PRE = "http://s.wapa.taobao.com/search.htm?";
    public static final String DOMAIN_PUBLIC_DETAIL_PRE = "http://h5.wapa.taobao.com/we/index.htm?";
    public static final String DOMAIN_TAOBAO_LOGIN_PRE = "http://login.wapa.taobao.com/";
    public static final String DOMAIN_GET_GOOD_INFO_PRE = "http://203.0.113.3/tbskip/commodityInfo.do?realm=mobile&unick=";
    public static final String DOMAIN_LOGISTICS_STATUS_PRE = "http://logistics.pre.wangxin.taobao.com/batchOrderStatus.json";
    public static final String DOMAIN_SUB_MSG_PRE = "http://172.21.91.52/";

    public static final String DOMAIN_OPEN_IM_ENABLE_PRE = "http://10.125.200.77/openim/loginquery?";
    public static final String DOMAIN_OPEN_IM_PREFIX_PRE = "http://203.0.113.4/";

    /**
     * Only daily and live versions exist. Each is the matching DOMAIN_TARGET_VERSION base followed
     * by 'userconfig/get?', so query parameters follow directly.
     */
    public static final String DOMAIN_BUSINESS_URL_DAILY = "http://10.125.200.77/userconfig/get?";
    public static final String DOMAIN_BUSINESS_URL = "http://op.wangxin.taobao.com/userconfig/get?";


    /**
     * This group names its live entry with an _ONLINE suffix rather than leaving it unsuffixed.
     * All four bases end in '/'.
     */
    public static final String DOMAIN_DESE_LOGIC_DAILY = "http://dese.wx.daily.taobao.net/";
    public static final String DOMAIN_DESE_LOGIC_TEST = "http://dese.wx.test.taobao.net:7001/";
    public static final String DOMAIN_DESE_LOGIC_PRE = "http://203.0.113.5/";
    public static final String DOMAIN_DESE_LOGIC_ONLINE = "http://dese.wangxin.taobao.com/";


    /**
     * The IMCLOUD_* paths are relative, with no leading slash and no '?', and are meant to follow
     * a DOMAIN_IMCLOUD_BASE* value.
     */
    public static final String IMCLOUD_AUTH_CHAT_GETQSTAT_PATH = "imcloud/auth/chat/getQStat";
    public static final String IMCLOUD_AUTH_CHAT_SETQSTAT_PATH = "imcloud/auth/chat/setQStat";
    public static final String IMCLOUD_AUTH_CHAT_AUTHQPWD_PATH = "imcloud/auth/chat/authQPwd";

    public static final String IMCLOUD_CONTACT_RECENT_BINARY_PATH = "imcloud/contact/recent";
    public static final String IMCLOUD_CONTACT_RECENT_MSG_BINARY_PATH = "imcloud/chat/log/rcntlog";
    public static final String IMCLOUD_CONTACT_DELRCNT_PATH = "imcloud/contact/delrcnt";
    public static final String IMCLOUD_CONTACT_DELRCNT_SHOP_PATH = "imcloud/contact/delshoprcnt";

    /**
     * The p2p, group and tribe logs each have a '/fast' path alongside a plain one. These are
     * distinct routes, so swapping one for the other changes the endpoint reached.
     */
    public static final String IMCLOUD_CHAT_P2P_FAST_PATH = "imcloud/chat/log/binary/fast";
    public static final String IMCLOUD_CHAT_P2P_PATH = "imcloud/chat/log/binaryex";
    public static final String IMCLOUD_CHAT_GROUP_FAST_PATH = "imcloud/chat/log/group/fast";
    public static final String IMCLOUD_CHAT_GROUP_PATH = "imcloud/chat/log/group";
    public static final String IMCLOUD_CHAT_LOG_BATCH_PATH = "imcloud/chat/log/batchex";

    public static final String IMCLOUD_CHAT_TRIBE_FAST_PATH = "imcloud/tribe/log/fast";
    public static final String IMCLOUD_CHAT_TRIBE_PATH = "imcloud/tribe/log";

    /**
     * These end with '?', so parameters are appended straight after them.
     */
    public static final String TARGET_FEEDBACK_PATH = "upgrade/feedback?";
    public static final String TARGET_UPDATE_PATH = "upgrade/getversion?";
    public static final String HOTPATCH_PATH = "upgrade/patch?";

    public static final String MUTIUSER_STATUS_PATH = "mullidstatus.aw?";

    /**
     * Has neither a trailing '/' nor a '?'. The tribe file paths after it are bare words, and only
     * the fetch and forward ones end with '?'.
     */
    public static final String UPLOAD_FILE_PATH = "mobileimweb/fileupload/uploadPriFile/cnhhupan";
    public static final String UPLOAD_TRIBE_FILE_PATH = "upload";
    public static final String UPLOAD_TRIBE_GIF_PATH = "uploadDoll";
    public static final String DOWNLOAD_TRIBE_FILE_PATH = "fetch?";
    public static final String FORMARD_TRIBE_IMAGE_PATH = "forward?";
    /**
     * Relative to the DOMAIN_SUB_MSG* bases, which all end in '/'. These end in '.json' with no
     * '?'.
     */
    public static final String SUB_MSG_CONFIG_TYPE_LIST_PATH = "typelist.json";
    public static final String SUB_MSG_CONFIG_SUBSCRIBE_PATH = "subscribe.json";
    public static final String SUB_MSG_CONFIG_UN_SUBSCRIBE_PATH = "unsubscribe.json";

    /**
     * Most api paths end with '?'. GET_USER_PATH, GET_BONUS_PATH, APPLY_BONUS_PATH and PHRASE_PATH
     * do not, so a caller adding parameters to those must add the '?' itself.
     */
    public static final String UPDATE_AVATAR_PATH = "api/profile/uploadAvatar.json?";
    public static final String UPDATE_SELF_PROFILE_PATH = "api/profile/updateProfile.json?";

    public static final String BIND_PHONE_PATH = "api/v2/users/phone_no.json?";
    public static final String UPDATE_SETTING = "api/user/updateSetting.json?";
    public static final String FLIP_ADV_PATH = "api/promo/flipAdv.json?";
    public static final String GET_USERINFO_PATH = "api/profile/getUserInfo.json?";
    public static final String GET_USER_PATH = "api/user/getUser.json";
    public static final String GET_USERLIST_PATH = "api/profile/getUserList.json?";
    public static final String NEW_UPDATE_SETTING = "api/profile/updateSetting.json?";
    public static final String GET_SETTING = "api/profile/getSetting.json?";
    public static final String CLEAR_TOKEN = "api/v2/account/device_token.json?";
    public static final String GET_BONUS_PATH = "api/bonus/getBonus.json";
    public static final String APPLY_BONUS_PATH = "api/bonus/applyBonus.json";
    public static final String PHRASE_PATH = "common/shortcutPhraseV2.htm";

    /**
     * The pre value equals the live one and the test value equals the daily one. The sandbox value
     * ends in '/', while the other four end in 'ul' with no slash.
     */
    public static final String CHUNK_UPLOAD_DOMAIN_ONLINE = "http://slice.wangxin.taobao.com/ul";
    public static final String CHUNK_UPLOAD_DOMAIN_PRE = "http://slice.wangxin.taobao.com/ul";
    public static final String CHUNK_UPLOAD_DOMAIN_DAILY = "http://sclice.wangxin.test.taobao.net/ul";
    public static final String CHUNK_UPLOAD_DOMAIN_TEST = "http://sclice.wangxin.test.taobao.net/ul";
    public static final String CHUNK_UPLOAD_DOMAIN_SANDBOX = "http://203.0.113.6/";

    /**
     * Complete page addresses, not bases; the app-center entry already carries a fixed query.
     */
    public static final String WANGXIN_DAILY_GAME_URL = "http://wapp.waptest.taobao.com/wx/tjb.html";
    public static final String WANGXIN_ONLINE_GAME_URL = "http://h5.m.taobao.com/wx/tjb.html";
    public static final String WANGXIN_PRE_GAME_URL = "http://wapp.wapa.taobao.com/wx/tjb.html";
    public static final String APP_CENTER_DOWNLOAD_URL = "http://rj.m.taobao.com/wap/appmark/outSideDownLoad.htm?key=wangxin";
    public static final String CLOTHING_GET_SIZE = "api/user/getSize.json?";
    public static final String CLOTHING_UPDATE_SIZE = "api/user/updateSize.json?";

    //---------------仿真环境-------------------
    public static String DOMAIN_OPEN_IM_PREFIX_SANDBOX = "http://203.0.113.7/";

    /**
     * Ends with '?' and follows a DOMAIN_OPEN_IM_PREFIX* base, each of which ends in '/'.
     * DOMAIN_OPEN_IM_PREFIX_SANDBOX above is declared without final, but as an interface field it
     * is still implicitly final and cannot be reassigned.
     */
    public static final String OPENIM_PREFIX_PATH = "getprefix?";

    //--------------网络中心----------------
    public static final String DOMAIN_NETWORK_SPLIT_DAILY = "http://amos.alicdn.com/getRealCid.aw?charset=utf-8&";
    public static final String DOMAIN_NETWORK_SPLIT_TEST = "http://amos.alicdn.daily.taobao.net/getRealCid.aw?charset=utf-8&";
    public static final String DOMAIN_NETWORK_SPLIT_PRE = "http://203.0.113.8/getRealCid.aw?charset=utf-8&";
    /**
     * Each network-split base already holds a charset parameter and ends with '&', so the next
     * parameter is appended as 'name=value' with no separator. DOMAIN_NETWORK_SPLIT_DAILY, this
     * live value and the sandbox value are identical.
     */
    public static final String DOMAIN_NETWORK_SPLIT = "http://amos.alicdn.com/getRealCid.aw?charset=utf-8&";
    public static final String DOMAIN_NETWORK_SPLIT_SANDBOX = "http://amos.alicdn.com/getRealCid.aw?charset=utf-8&";



}
