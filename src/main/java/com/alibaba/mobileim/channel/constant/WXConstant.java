/*
 * Groups the numeric and string constants of the messaging channel into nested holder classes by
 * topic: server notify kinds, message sub-types, login and logoff result codes, offline storage
 * kinds, app ids, device types, degrade flags and protocol types. Two methods do any work.
 * LOGONTYPE.getErrorDescription and APPID.getName each turn a numeric code into a fixed Chinese
 * label through a switch, with a fallback for codes they do not list. A few public statics are
 * left non-final, so any caller can reassign them, and getName reads APPID_OPENIM at call time.
 */
package com.alibaba.mobileim.channel.constant;

/**
 * 定义一些基本常量
 * 
 * 
 */
public class WXConstant {
	public static final String appKey = "YOUR_APP_KEY";

	public static final String appKeyDaily = "YOUR_APP_KEY_DAILY";

	private WXConstant() {
		// Protect the utility class
	}

	/**
	 * A charset name that the standard Java charset APIs accept; the string must be spelled
	 * exactly as given.
	 */
	public static final String DEFAULT_ENCODE = "UTF-8";

	/**
	 * Neither this field nor TCMS_NETSTATUS is final, so any code can reassign it, and readers
	 * always see the latest value rather than a value inlined when they were compiled.
	 */
	public static String TCMS_NETWORK_ACTION = "com.alibaba.mobileim.TCMSNETWORKACTION";
	public static String TCMS_NETSTATUS = "tcms_netstatus";

	/**
	 * 超时时间
	 */
	public static final int TIMEOUT = 10;
	/**
	 * Evaluates to 120, twelve times TIMEOUT in the same unit; it is written as a literal product,
	 * so changing TIMEOUT does not change this value.
	 */
	public static final int P2PTIMEOUT = 10 * 12;

	/**
	 * 服务端通知类型
	 */
	public static class IM_SERVER_NOTIFY_TYPE {
		/**
		 * The five kinds are numbered 0 to 4 with no gaps.
		 */
		public static final int IM_NOTIFY_OFFMSG = 0;
		public static final int IM_NOTIFY_CONTACT = 1;
		public static final int IM_NOTIFY_PLUGIN = 2;
		public static final int IM_NOTIFY_FRIEND_RECOMMEND = 3;
		public static final int IM_NOTIFY_GROUP = 4;
	}

	/**
	 * P2P消息类型
	 */
	public static class P2P_MSG_TYPE {
		/**
		 * Numbered 0 to 2; the rich text, input status and ack kinds of a point-to-point message.
		 */
		public static final int MSG_RICHTEXT = 0;
		public static final int MSG_INPUTSTATUS = 1;
		public static final int MSG_ACK = 2;
	}

	/**
	 * The values are not listed in numeric order and not all are distinct. Negative values mark
	 * system, tip and error entries, while the rest run from 0 up to 66 with gaps (5, 10, 12 and
	 * others are unused).
	 */
	public static class SUB_MSG_TYPE {
		public static final int IM_SYSTEM = -1;
		public static final int IM_SYSTEM_TIP = -3;
		public static final int IM_TICKET_TIP = -4;
		public static final int IM_TEXT = 0;
		public static final int IM_IMAGE = 1;
		public static final int IM_AUDIO = 2;
		public static final int IM_VIDEO = 3;
		public static final int IM_GIF = 4;
		public static final int IM_MD5 = 6;
		public static final int IM_WW_IMAGE = 7;
		public static final int IM_GEO = 8;
		public static final int IM_P2P_CUS = 66;// 点对点自定义消息
		public static final int IM_TRIBE_CUS = 17;// 群自定义消息
		public static final int IM_GOODS_TRADEFOCUS = 9;
		public static final int IM_INPUT_STATUS = 11;// 输入状态消息类型
		public static final int IM_PUBPLAT = 13;// 公共平台聊天消息类型文字消息
		public static final int IM_PUBPLAT_FEED = 14;// 公共平台feed消息
		public static final int IM_CARD = 20;// 名片消息
		public static final int IM_PROFILE_CARD = 52;// 服务端自定义类型，旺信个人名片消息
		public static final int IM_SHARE = 55;// 分享消息
		public static final int IM_ORDER_TRADEFOCUS = 56;
		public static final int IM_ORDER_CHANGED = 57;
		/**
		 * 0x40 is 64 and IM_TEMPLATE 0x41 is 65, which places both just below IM_P2P_CUS (66).
		 */
		public static final int IM_ATM = 0x40;// at消息
		public static final int IM_TEMPLATE = 0x41;//模板消息
		/**
		 * Shares the value -3 with IM_SYSTEM_TIP, so a comparison against either name matches
		 * both.
		 */
		public static final int IM_SELLER_WELCOME = -3;// 卖家欢迎语
		/**
		 * Shares the value 9 with IM_GOODS_TRADEFOCUS, so a switch cannot have case labels for
		 * both, and an equality test against one also matches the other.
		 */
		public static final int IM_SHARE_SEND_TRIBE_TRANSPARENT = 9;// 群聊中的透传消息
		
		public static final int IM_ERROR_NOT_FANS = -2;
	}

	/**
	 * 联系人操作消息类型
	 */
	public static class CONTACT_OPERATE_MSG_TYPE {
		/**
		 * Codes 1 to 3 are the request actions, 4 to 7 the notifications, and 10 to 12 the
		 * replies; 8 and 9 are unused.
		 */
		public static final int VERIFY_ADD_REQUEST = 1;// 验证加好友
		public static final int ACCEPT_VERIFY_REQUEST = 2;// 接受加好友
		public static final int DENY_VERIFY_REQUEST = 3;// 拒绝加好友

		public static final int NOTIFY_ADD_OK = 4;// 通知接受请求帐号
		public static final int NOTIFY_SERVER_ADD = 5;// 通知服务器请求添加的帐号
		public static final int NOTIFY_SUGGEST_ADD = 6;// 通知推荐添加帐号
		public static final int NOTIFY_CONTACT_NEED_SYNC = 7;// 通知联系人需要同步

		public static final int NOTIFY_ACCEPT_OK = 10;// 通知对方接受请求
		public static final int NOTIFY_ACCEPT_DENY = 11;// 通知拒绝对方的帐号
		public static final int NOTIFY_SYNC_ADD_OK = 12;// 好友添加成功 提示
	}

	/**
	 * 登录消息
	 */
	public static class LOGONTYPE {

		/**
		 * 登录超时
		 */
		public static final int LOGIN_FAIL_TIME_OUT = -2;

		/**
		 * ssotoken 参数有误
		 */
		public static final int LOGIN_FAIL_INVALIDSSO = -3;

		/**
		 * 未绑定到service登陆失败
		 */
		public static final int LOGIN_FAIL_UNBIND = -4;

		/**
		 * 被其它应用登出
		 */
		public static final int LOGOUT_BY_OTHER = -5;

		/**
		 * 登陆参数有误
		 */
		public static final int LOGON_FAIL_INVALIDPARAM = -6;

		/**
		 * 登陆成功
		 */
		public final static int LOGON_OK = 0;

		/**
		 * 用户不存在
		 */
		public final static int LOGON_FAIL_INVALIDUSER = 1;

		/**
		 * 密码错误
		 */
		public final static int LOGON_FAIL_INVALIDPWD = 2;

		/**
		 * 被系统禁止登录
		 */
		@Deprecated
		public final static int LOGON_FAIL_SYSBLOCK = 3;

		/**
		 * 没有权限
		 */
		public final static int LOGON_FAIL_NOAUTHORITY = 4;

		/**
		 * 旺号申请过多
		 */
		public final static int LOGON_FAIL_TOOMANYID = 5;

		/**
		 * 无效的登录服务器
		 */
		public final static int LOGON_FAIL_INVALIDSERVER = 6;

		/**
		 * 旺号被禁止
		 */
		public final static int LOGON_FAIL_WANGHAO_PROHIBITED = 7;

		/**
		 * 长ID被禁止
		 */
		public final static int LOGON_FAIL_LONGID_PROHIBITED = 8;

		/**
		 * 找不到旺号
		 */
		public final static int LOGON_FAIL_INVALID_WANGHAO = 9;

		/**
		 * 该网站不支持
		 */
		public final static int LOGON_FAIL_NOT_SUPPORT = 10;

		/**
		 * 长ID未绑定
		 */
		public final static int LOGON_FAIL_LONGID_NOTBIND = 11;

		/**
		 * 手机号已绑定到其他账号
		 */
		public final static int LOGON_FAIL_OTHER_BINDED = 12;

		/**
		 * 该手机号被其他账号添加为通讯录
		 */
		public final static int LOGON_FAIL_OTHER_ADDEDLIST = 13;

		/**
		 * 手机号码未激活，需要激活账号
		 */
		public final static int LOGON_FAIL_MOBILE_NOTACTIVE = 14;

		/**
		 * 该手机号未绑定
		 */
		public final static int LOGON_FAIL_MOBILE_NOTBIND = 15;

		/**
		 * 该用户已经被管理员停用
		 */
		public final static int LOGON_FAIL_ENUID_DISABLED = 16;

		/**
		 * trustToken过期
		 */
		public final static int LOGON_FAIL_TRUSTTOKEN_EXPIRED = 18;

		/**
		 * 子账户过期
		 */
		public final static int LOGON_FAIL_CHILD_ACCOUNT_EXPIRED = 21;

		/**
		 * 子账户终止
		 */
		public final static int LOGON_FAIL_CHILD_ACCOUNT_STOPED = 22;

		/**
		 * 子账户暂停
		 */
		public final static int LOGON_FAIL_CHILD_ACCOUNT_PAUSED = 23;

		/**
		 * 账号在同一rid下已经有多个实例登录，限制其登出
		 */
		public final static int LOGIN_FAIL_RID = 24;
		/**
		 * 该渠道旺号被禁用
		 */
		public final static int LOGON_FAIL_CTU_PROHIBITED = 31;

		/**
		 * 需要账号验证
		 */
		public final static int LOGON_FAIL_NEEDAUTHCHECK = 0x20;// 32

		/**
		 * 需要二次验证
		 */
		public final static int LOGON_FAIL_NEED2NDAUTH = 0x21;// 33

		/**
		 * 版本或者版本过老
		 */
		public final static int LOGON_FAIL_OLD_VERSION = 0x22;// 34

		/**
		 * 没有绑定过淘宝手机号
		 */
		public final static int LOGON_FAIL_NO_TB_PHONE = 0x23;// 35
		/**
		 * 淘宝手机号被绑定过
		 */
		public final static int LOGON_FAIL_TB_PHONE_USED = 0x24;// 36
		/**
		 * 登陆错误的服务器
		 */
		public final static int LOGON_FAIL_NOT_FIT_SERVER = 0x25;// 37

		/**
		 * 0x26 is 38, filling the gap between LOGON_FAIL_NOT_FIT_SERVER (37) and
		 * LOGIN_FAIL_WRONG_AUTH (39).
		 */
		public final static int LOGIN_FAIL_NEED_AUTH = 0x26;

		public final static int LOGIN_FAIL_WRONG_AUTH = 0x27;// 39

		/**
		 * 密码错并需要验证码
		 */
		public final static int LOGON_FAIL_INVALIDPWD_NEEDAUTHCHECK = 0x28;

		/**
		 * 密码为空
		 */
		public final static int LOGON_FAIL_EMPTY_PWD = 0x29;

		/**
		 * 账号为null或为空
		 */
		public final static int LOGON_FAIL_EMPTY_ACCOUNT = 0x2A;

		/**
		 * ssoToken登录，服务器解析extraData有错误
		 */
		public final static int LOGON_FAIL_SSOTOKEN_INVALID_PARAMETER = 0x80;

		/**
		 * A decimal literal that lies between the server codes 0x80 (128) and LOGOFF_OK (250).
		 */
		public final static int LOGIN_FAIL_MULTIPLE_ACCOUNT = 244;

		/**
		 * Logoff results reuse this class and use the range 250 to 255, with success at 250 and
		 * the generic failure at 255.
		 */
		public final static int LOGOFF_OK = 250;
		/**
		 * 登陆错误,包含子账号过期，二次验证，验证码逻辑等一系列不应该在云旺sdk中出现的错误
		 */
		public final static int LOGON_FAIL_UNKNOWN = 254;

		public final static int LOGOFF_FAIL_UNKNOWN = 255;

		// sdk定义的错误码，从258开始
		/**
		 * 网络为空
		 */
		public final static int LOGIN_FAIL_NET_NULL = 258;
		/**
		 * 259 is the next SDK-side code after LOGIN_FAIL_NET_NULL (258); 260 is not used.
		 */
		public final static int LOGIN_FAIL_WAP_NOT_SUPPORT = 259;
		/**
		 * 其他设备已经登录
		 */
		public final static int LOGIN_FAIL_OTHER_ALREADY_LOGIN = 261;
		
		
		
		/**
		 * Looks the code up in a switch over the compile-time constants above and returns its
		 * Chinese label. Only 19 codes are listed, the deprecated LOGON_FAIL_SYSBLOCK among them.
		 * Any other code returns an empty string, including LOGON_OK (0), LOGON_FAIL_TOOMANYID (5)
		 * and the SDK codes from 258 up. For example, 2 returns "密码错误" and 32 returns an empty
		 * string.
		 */
		public static String getErrorDescription(int errorCode){
			switch (errorCode){
			case LOGON_FAIL_INVALIDUSER:
				return "用户不存在";
			case LOGON_FAIL_INVALIDPWD:
				return "密码错误";
			case LOGON_FAIL_INVALIDSERVER:
				return "无效的登录服务器";
			case LOGON_FAIL_WANGHAO_PROHIBITED:
				return "旺号被禁止";
			case LOGON_FAIL_LONGID_PROHIBITED:
				return "长ID被禁止";
			case LOGON_FAIL_INVALID_WANGHAO:
				return "找不到旺号";
			case LOGON_FAIL_TRUSTTOKEN_EXPIRED:
				return "trustToken 过期";
			case LOGON_FAIL_OLD_VERSION:
				return "未识别的版本或者版本过老";
			case LOGON_FAIL_NOT_FIT_SERVER:
				return "登错服务器，当前app不支持子账号登陆";
			case LOGON_FAIL_SSOTOKEN_INVALID_PARAMETER:
				return "ssoToken登录，服务器解析extraData有错误";
			case LOGON_FAIL_UNKNOWN:
				return "未知登陆错误,包含子账号过期，二次验证，验证码逻辑等一系列不应该在云旺sdk中出现的错误";
			// The negative client-side codes (-2 to -6) are mixed in with the server codes; a
			// switch does not depend on the order of its case labels.
			case LOGOUT_BY_OTHER:
				return "被其它应用登出";
			case LOGON_FAIL_INVALIDPARAM:
				return "登陆参数有误";
			case LOGIN_FAIL_UNBIND:
				return "未绑定到service登陆失败";
			case LOGIN_FAIL_INVALIDSSO:
				return "ssotoken 参数有误";
			case LOGIN_FAIL_TIME_OUT:
				return "登录超时";
			case LOGON_FAIL_NOT_SUPPORT:
				return "该网站不支持";
			case LOGON_FAIL_SYSBLOCK:
				return "被系统禁止登录";
			default:
				return "";
			}
		}
	}

	/**
	 * OFFMSG_DB数据库存储消息类型
	 */
	public static class OFFMSG_DB_TYPE {
		/**
		 * Codes 8, 16, 17 and 21 here have the same values as ServerMessageOperationNotifyMsgBak,
		 * ServerMessageTypeNormalMyself, SyncContactMessage and SubscribeMsg in SERVERMESSAGETYPE.
		 * No code here maps one set onto the other.
		 */
		public static final int OFFMSG_P2P = 0;
		public static final int OFFMSG_CONTACT = 1;
		public static final int OFFMSG_MPC = 2;
		@Deprecated
		public static final int OFFMSG_SERVER_NOTIFY = 3;
		public static final int OFFMSG_PLUGIN = 4;
		public static final int OFFMSG_FRIEND_RECOMMEND = 5;
		public static final int OFFMSG_TRIBE = 6;
		public static final int OFFMSG_OPERATION = 8;
		public static final int OFFMSG_SINGLE_SELF = 16;
		public static final int OFFMSG_SYNC_CONTACT = 17;
		public static final int OFFMSG_SUBMSG = 21;// 子消息类型消息

	}

	/**
	 * 服务端通知消息类型
	 */
	// MCP消息ID
	public static class SERVERMESSAGETYPE {
		// 普通聊天消息
		public static final int ServerMessageTypeNormal = 0;
		// 输入状态信息
		public static final int ServerMessageTypeInputStatus = 1;
		// 状态确认信息(离线消息推送成功后需要发送此消息确认)
		public static final int ServerMessageTypeStatusConfirm = 2;
		// 计数更新消息
		@Deprecated
		public static final int ServerMessageTypeCount = 3;
		// 插件动态消息
		public static final int ServerMessagePluginMsg = 4;
		// 公共平台的动态消息
		public static final int ServerMessageOperationNotifyMsg = 5;
		/**
		 * Has the value 8, while the main ServerMessageOperationNotifyMsg is 5; both names stay
		 * valid message ids.
		 */
		public static final int ServerMessageOperationNotifyMsgBak = 8;

		/**
		 * Named in a different style from its neighbours and holds the value 6, which falls
		 * between 5 and 8.
		 */
		public static final int SERVER_NOTIFY = 6;
		// 通知client主动发送的信息
		public static final int ServerMessageTypeNormalMyself = 16;
		// 同步联系人消息
		public static final int SyncContactMessage = 17;
		// 服务号推送消息
		public static final int SubscribeMsg = 21;
		// 系统消息
		public static final int NotifySystemMsg = 24;
		// 模板消息
		public static final int ServerMessageTemplate=25;
	}

	// P2P消息分类
	public static class INPUTSTATUS {
		// 关闭输入状态
		public static final int INPUT_STATUS_STOP = 0;
		// 输入文字
		public static final int INPUT_STATUS_TEXT = 1;
		// 录音
		public static final int INPUT_STATUS_AUDIO = 2;
		// 图片
		public static final int INPUT_STATUS_PICTURE = 4;
	}

	/**
	 * The operation names come in pairs: each fetch ("get", "get2") has an ack counterpart
	 * ("ackGet", "ackGet2"), and the "2" forms belong to the private variant.
	 */
	public static class OFFLINE_MSG_CONSTS {
		public static final String OPERATE_GET = "get";
		public static final String OPERATE_ACK_GET = "ackGet";
		public static final String OPERATE_GET_PRIVATE = "get2";
		public static final String OPERATE_ACK_PRIVATE = "ackGet2";
	}

	/**
	 * 获取联系标记
	 */
	public static class GET_CONTACTS_FLAG_TYPE {
		public static final int LOGINED_WX = 0;// 已经登陆旺信
		public static final int NOT_LOGINED_WX = 1;// 暂时未登陆旺信
	}

	/**
	 * Hex codes run from 0x0 to 0xa and then 0xc (0xb is skipped). The answer and auth-code cases
	 * form a second block at 0x20 to 0x23, and 0xff is the catch-all.
	 */
	public static class ADD_CONTACT_RESULT {
		public static final int IMADDCONTACTRESULT_SUCCESS = 0x0;// 成功
		public static final int IMADDCONTACTRESULT_ADDED = 0x1;// 已经添加
		public static final int IMADDCONTACTRESULT_NOID = 0x2;// 该旺号不存在
		public static final int IMADDCONTACTRESULT_FULL = 0x3;// 好友个数已满
		public static final int IMADDCONTACTRESULT_FULLTODAY = 0x4;// 加好友次数超出限制
		public static final int IMADDCONTACTRESULT_NEEDAUTH = 0x5;// 需要验证
		public static final int IMADDCONTACTRESULT_NORIGHT = 0x6;// 无权限被对方添加为好友
		public static final int IMADDCONTACTRESULT_NOTACTIVEID = 0x7;// 对方未激活旺信
		public static final int IMADDCONTACTRESULT_WAITAUTH = 0x8;// 等待对方审核
		public static final int IMADDCONTACTRESULT_DENYALL = 0x9;// 禁止别人加为好友
		public static final int IMADDCONTACTRESULT_HIGHFRENQ = 0xa;// 添加好友太过频繁
		public static final int IMADDCONTACTRESULT_ESERVICETEAMMATE = 0xc;// 不能添加e客服
		public static final int IMADDCONTACTRESULT_WRONGANSWER = 0x20;// 验证消息错误
		public static final int IMADDCONTACTRESULT_FILTMSG = 0x21;// 验证消息内容非法，被服务器过滤
		public static final int IMADDCONTACTRESULT_NEEDANSWER = 0x22;// 需要回答验证问题
		public static final int IMADDCONTACTRESULT_NEEDAUTHCODE = 0x23;// 添加流程中的验证码流程，包含填写验证码等等
		public static final int IMADDCONTACTRESULT_OTHERERROR = 0xff;// 其它错误
	}

	/**
	 * 消息目标接收端标识
	 */
	public class MSG_RECEIVER_FLAG {
		/**
		 * The enclosing class is an inner (non-static) class, but these fields are compile-time
		 * constants, so they can be read as WXConstant.MSG_RECEIVER_FLAG.RECEIVER_PC without any
		 * outer instance.
		 */
		public static final int RECEIVER_WANGXING = 1;
		public static final int RECEIVER_PC = 2;
		public static final int RECEIVER_QIANNIU = 4;

		/**
		 * 0xFFFF sets the low sixteen bits, so it contains each single receiver bit above (1, 2
		 * and 4). For example, RECEIVER_ALL & RECEIVER_PC equals RECEIVER_PC.
		 */
		public static final int RECEIVER_ALL = 0xFFFF;
	}

	/**
	 * 应用的appid
	 */
	public static class APPID {
		public final static int APPID_QIANNIU = 1; // 千牛appid
		public final static int APPID_WANGXIN = 2; // 旺信appid
		public final static int APPID_TB = 3; // 淘宝appid
		public final static int APPID_PC = 6; // PC appid
		public final static int APPID_LX = 7; // 淘宝旅行的appid
		public final static int APPID_TM = 8; // 天猫的appid

		public final static int APPID_ATM = 31; // 国际站的appid
		public final static int APPID_MYT = 32; // 中文站的appid
		public final static int APPID_SMT = 33; // 速卖通的appid
		public final static int APPID_SC = 34; // SC卖家版的appid
		public final static int APPID_SWP = 35; // swp工作平台的appid

		public final static int APPID_DGB = 12; // 导购宝的appid

		public final static int APPID_CT = 36; // 村淘的appid
		/**
		 * Not final, unlike the other app ids, so callers may reassign it at run time; getName
		 * compares against its current value.
		 */
		public static int APPID_OPENIM = 65; // openIM的appid

		public final static int APPID_TRIP_OPENIM = 100; // 去啊的appid

		// 获取appid的中文名称

		public static String getName(int appid) {
			// Matches the fixed ids directly. Any other value reaches default, which compares it
			// with APPID_OPENIM as it stands at call time. With the initial values, 65 returns
			// "openIM", while 6 (APPID_PC), which has no case, returns "未知应用".
			switch (appid) {
			case APPID_QIANNIU:
				return "千牛";
			case APPID_WANGXIN:
				return "旺信";
			case APPID_TB:
				return "淘宝";
			case APPID_DGB:
				return "导购宝";
			case APPID_LX:
				return "淘宝旅行";
			case APPID_TM:
				return "天猫";
			case APPID_ATM:
				return "国际站";
			case APPID_MYT:
				return "中文站";
			case APPID_SMT:
				return "速卖通";
			case APPID_SC:
				return "sc卖家版";
			case APPID_SWP:
				return "swp工作平台";
			case APPID_TRIP_OPENIM:
				return "去啊";
			case APPID_CT:
				return "村淘";
			default:   // APPID_OPENIM不是常量，不能作为case，在此单独判断
				if(appid == APPID_OPENIM){
					return "openIM";
				}else{
					return "未知应用";
				}
			}
		}
	}

	/**
	 * 客户端类型
	 */
	public static class DevType {
		/**
		 * Values 5 and 6 are not used; codes 7 and 8 are set aside for the phone builds of the
		 * other client family.
		 */
		public static final int CLIENT_DEVICE_TYPE_PC = 0;
		public static final int CLIENT_DEVICE_TYPE_IPHONE = 1;
		public static final int CLIENT_DEVICE_TYPE_ANDRIODPHONE = 2;
		public static final int CLIENT_DEVICE_TYPE_SYMBIAN = 3;
		public static final int CLIENT_DEVICE_TYPE_IPAD = 4;
		public static final int CLIENT_DEVICE_TYPE_IPHONE_WANGWANG = 7;
		public static final int CLIENT_DEVICE_TYPE_ANDRIODPHONE_WANGWANG = 8;
	}

	/**
	 * Separates a call that sends a message (0) from one that acknowledges one (1).
	 */
	public static class ASYNCCALL_ACK_FLAG {
		public static final int SEND_MSG = 0;
		public static final int ACK_MSG = 1;
	}

	/**
	 * Numbered 1 and 2 for plain content, then 9 to 11 (0x9 to 0xb) for the mixed layouts; 3 to 8
	 * are unused.
	 */
	public static class SHARE_SUB_MSG_TYPE {
		public static final int TEXT = 0x1;// 文字
		public static final int IMAGE = 0x2;// 图片
		public static final int PicTextMix_Horizontal = 0x9;// 横向排列分享混排(标题文本图片混合)
		public static final int PicTextMix_Vertical = 0xa;// 纵向排组分享混排(标题文本图片混合)
		public static final int PicTextMix_Flow = 0xb;// 四宫格混排分享(取出标题和图片排组)
	}

	// 降级状态，支持或禁用两种状态以及禁用时的原因标示。使用时可知新版本导致的禁用、靠开关禁用等
	public static class DEGRADE_STATUS {
		/**
		 * ENABLE is 0 and every disable reason is a distinct power of two from 0x1 to 0x400, so
		 * several reasons can be combined with | and tested with &. For example,
		 * DISABLE_VERSION_OLD | DISABLE_LOGIN_FAIL is 0x21, and (0x21 & DISABLE_PLATFORM) is 0.
		 */
		public static final int ENABLE = 0;// 可以使用
		public static final int DISABLE_VERSION_OLD = 0x1;// 旧版本禁用
		public static final int DISABLE_PLATFORM = 0x2;// 平台不支持
		public static final int DISABLE_CRASH = 0x4;// 降级中 扩展四个原因
		public static final int DISABLE_NO_WANGXING_APK = 0x8;
		public static final int DISABLE_FROM_SRV_CONFIG = 0x10;
		public static final int DISABLE_LOGIN_FAIL = 0x20;
		public static final int DISABLE_LOW_OSVERSION = 0x40;
		public static final int DISABLE_NO_GUIDE_NO_WANGXING_APK = 0x80;
		public static final int DISABLE_NO_GUIDE_VERSION_OLD = 0x100;
		public static final int DISABLE_UnsatisfiedLinkError = 0x200;// 该错误为debug
																		// apk在不兼容的机器上有概率遇到
		public static final int DISABLE_JNI_EXCEPTION = 0x400;// jni
																// 层相关接口抛异常
		public static final int DISABLE_UNKNOWN = 0xFFF;// 其他原因
	};

	/**
	 * 该常量类用于联系人同步等应用信息传递时所需要的常量
	 * 
	 */
	public static class CONTACT_SYNC_CONSTANTS {
		/**
		 * 从联系人通知消息启动 首先用来记录是，当前已经登陆成功 但是后续不能进行登陆操作
		 * 其次，记录后续完成联系人同步后默认将界面切换到联系人界面
		 */
		public static final String START_FROM_CONTACT_SYNC_NOTIFIY = "start_from_contact_sync_notifiy";
		/**
		 * 用来记录这次联系人同步后的结果是从离线消息里面取来的
		 */
		public static final String IS_FROM_OFFLINE_MESSAGE = "is_from_offline_message";
	}

	/*** 会话状态 **/
	public static class E_SERVICE_STATUS {
		/**
		 * These fields are bytes and not final, so they can be reassigned at run time; 15 fits
		 * easily in the signed byte range of -128 to 127.
		 */
		public static byte E_SERVICE_STATUS_NORMAL = 0; // 初始状态
		public static byte E_SERVICE_STATUS_HANG_UP = 1; // 已经排队，展中间层给用户得到接待信息
		public static byte E_SERVICE_STATUS_ERR = 15; // 其他错误
	}

	/***
	 * 乐语中消息类型定义
	 * 
	 */
	public static class MSG_PROTOCAL_TYPE {
		public static final int TEXT = 0; // 文本消息
		public static final int PRIVATE_MSG = 1; // 私有消息如输入中状态
		public static final int TEMPLATE_MSG = 2; // 模板消息
		public static final int MY_DEVICE_MSG = 3; // 我的其它设备消息
		/**
		 * MAX_TYPE is 256, one past the largest value an unsigned byte can hold.
		 */
		public static final int MAX_TYPE = 0x100;
		/**
		 * As an int literal, 0xff000000 has its sign bit set and so equals -16777216. ANDing a
		 * value with it keeps only bits 24 to 31, and shifting the result right with >>> 24 yields
		 * 0 to 255, where >> would copy the sign bit into the upper bits.
		 */
		public static final int MASK = 0xff000000; // 消息type的掩码
	}
}
