/*
 * Manages one user's login session on top of a channel-level Account that is created on first
 * login and dropped on logout. login and its overloads feed loginImpl, which checks and completes
 * the parameters and decides what to do with any existing Account. It then creates the Account on
 * a worker thread and calls loginAccount, which builds the channel's LoginParam and starts
 * Account.login. The conversation, file, contact and cloud managers are created once and
 * re-pointed at each new Account; the tribe manager is created on the first loginAccount.
 * Connection listeners are cached here so they can be attached to every Account that login
 * creates.
 */
package com.alibaba.mobileim;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.LoginParam;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.AlarmReceiver;
import com.alibaba.mobileim.channel.util.SimpleKVStore;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.cloud.YWCloudManager;
import com.alibaba.mobileim.cloud.YWCloudManagerImpl;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactManager;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWFileManager;
import com.alibaba.mobileim.gingko.presenter.contact.YWContactManagerImpl;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.account.IIMConfig;
import com.alibaba.mobileim.lib.presenter.conversation.YWConversationManagerImpl;
import com.alibaba.mobileim.lib.presenter.conversation.YWFileManagerImpl;
import com.alibaba.mobileim.log.LogHelper;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.login.IYWLoginStateCallback;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.login.YWPwdType;
import com.alibaba.mobileim.tribe.IYWTribeService;
import com.alibaba.mobileim.tribe.YWTribeManager;
import com.alibaba.mobileim.tribe.YWTribeManagerImpl;
import com.alibaba.mobileim.utility.AccountInfoTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class YWAccount implements IYWLoginService {

    private static final String TAG = YWAccount.class.getSimpleName();

    /**
     * Null until the first login creates it, and null again after logout. The user-id getters
     * return "" while it is null.
     */
    private Account mOpenWxAccount;
    /**
     * Never reassigned, so a manager reference taken before login stays valid across later logins.
     */
    private YWConversationManagerImpl mConversationManager = new YWConversationManagerImpl();
    /**
     * Stays null until the first loginAccount, so the tribe getters return null before then.
     */
    private YWTribeManagerImpl mYWTribeMgr;
    private YWFileManagerImpl mFileManager = new YWFileManagerImpl();
    private YWContactManagerImpl mContactManager = new YWContactManagerImpl();
    private YWCloudManagerImpl mYWCloudManager = new YWCloudManagerImpl();
    /**
     * Listeners added before any Account exists; loginAccount attaches each of them to every new
     * Account.
     */
    private Set<IYWConnectionListener> mCachedListener = new HashSet<IYWConnectionListener>();

    /**
     * mSessionId is either given through setSessionId or fetched from the channel, and logout does
     * not clear it. mCachedName holds a name set while no Account existed; it is applied once by
     * the next loginAccount and then cleared.
     */
    private String mSessionId, mCachedName;
    /**
     * Set to true by loginAccount as soon as the login request is sent, not when it succeeds, and
     * set back to false by logout.
     */
    private volatile boolean mInited;
    /**
     * Non-empty only for wx accounts; it decides how the Account is created and which password
     * type is used by default.
     */
    private String mPrefix;
    private IYWLoginStateCallback mLoginStateCallback;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Nothing here sets it back to false, so each YWAccount refreshes the session and retries at
     * most once.
     */
    private boolean mHasRefreshed = false;

    protected YWAccount() {
    }

    protected YWAccount(String prefix) {
        mPrefix = prefix;
    }

    /**
     * 登录之后，从YWLoginService获取
     *
     * @return 当前用户的userId
     */
    public String getLoginUserId() {
        // Shortens the Account's long id through AccountUtils, and gives "" before login or after
        // logout.
        return (null == mOpenWxAccount || !mInited) ? "" :
                AccountUtils.getShortUserID(mOpenWxAccount.getLid());
    }

    /**
     * 登录之后，从YWLoginService获取
     *
     * @return 返回当前登录用户的长ID
     */
    public String getLongLoginUserId() {
        return (null == mOpenWxAccount || !mInited) ? "" :
                mOpenWxAccount.getLid();
    }

    /**
     * 用户登陆接口
     *
     * @param userId   用户ID
     * @param password 用户密码
     * @param wxCb     登陆结果回调
     */
    @Override
    @Deprecated
    public void login(String userId,String password,long loginTimeout,IWxCallback wxCb)
    {
    	// Passes a null password type; loginAccount then picks the default type from the prefix.
    	login(userId,password,null,loginTimeout,wxCb);
    }
    
    /**
     * 用户登陆接口
     *
     * @param userId   用户ID
     * @param password 用户密码
     * @param wxCb     登陆结果回调
     */
    @Override
    @Deprecated
    public void login(String userId,String password,YWPwdType pwdType,long loginTimeout,IWxCallback wxCb)
    {
        final YWLoginParam loginParam = YWLoginParam.createLoginParam(userId, password);
    	loginParam.setPwdType(pwdType);
    	loginParam.setLoginTimeOut(loginTimeout);
    	loginImpl(loginParam, wxCb);
    }
    
    /**
     * 用户登录接口
     *
     * @param loginParam 登录传入参数
     * @param wxCb 执行回调
     */
    @Override
    public void login(final YWLoginParam loginParam,final IWxCallback wxCb){
    	// A null loginParam is accepted: loginImpl treats it as an openID login built from the
    	// channel's ids.
    	if (loginParam != null) {
    		LogHelper.i("im@login", "[Login-login]用户："+loginParam.getUserId()+" 开始登录！");    		
		}else{
			LogHelper.i("im@login", "[Login-login]用户：loginParam is null "+" 开始登录！");
		}
    	loginImpl(loginParam, wxCb);
    }

    private void loginImpl(YWLoginParam loginParam,final IWxCallback wxCb){
    	// A null parameter becomes an empty openID login, whose user id and password are filled in
    	// below.
    	if(loginParam == null){
    		loginParam = new YWLoginParam("", "");
    		loginParam.setPwdType(YWPwdType.openID);
    		LogHelper.d("im@login", "[Login-loginImpl]YWLoginParam is null sessionId="+ YWChannel.getSessionId() +" openId="+ YWChannel.getOpenId());
    		WxLog.d(TAG," param is null");
    	}
    	// For openID, an empty user id falls back to the channel's open id; if that is empty too,
    	// the login fails with code 6. The password is replaced with JSON holding the channel
    	// session id, so session "s1" gives {"openidtoken":"s1"}.
    	if(loginParam.getPwdType()==YWPwdType.openID) {
    		WxLog.d(TAG,"YWLoginParam is null sessionId="+ YWChannel.getSessionId() +" openId="+ YWChannel.getOpenId());
    		if(TextUtils.isEmpty(loginParam.getUserId())) {
    			if(TextUtils.isEmpty(YWChannel.getOpenId())){
    			    if(wxCb != null) {
    			    	LogHelper.i("im@login", "[Login-loginImpl]当前请求的参数有误，需要重新设置参数！");
    					LogHelper.d("im@login", "[Login-loginImpl]openID is empty");
    					wxCb.onError(6,"openID is empty");
    			    }
    				return;
    			}
    			loginParam.setUserId(YWChannel.getOpenId());
    		}
    		JSONObject json = new JSONObject();
    		try {
    			json.put("openidtoken",YWChannel.getSessionId());
			} catch (JSONException e) {
				if(wxCb != null) {
					LogHelper.i("im@login", "[Login-loginImpl]当前请求的参数有误，需要重新设置参数！");
					LogHelper.d("im@login", "[Login-loginImpl]openidtoken is error");
					wxCb.onError(6,"openidtoken is error");
				}
				e.printStackTrace();
				return;
			}
    		loginParam.setPassWord(json.toString());
    	}
    	final YWLoginParam _loginParam = loginParam;
    	// Empty credentials end the login with code 6. With a null callback the failure is silent.
    	if(TextUtils.isEmpty(_loginParam.getUserId())||TextUtils.isEmpty(_loginParam.getPassWord())){
    		if (wxCb != null) {
    			LogHelper.i("im@login", "[Login-loginImpl]用户名或者密码为空");
				LogHelper.d("im@login", "[Login-loginImpl]userId or password is emply");
    			wxCb.onError(6, "userId或password为空");
			}
    		return;
    	}
    	SimpleKVStore.setStringPrefs("last_user_id_for_log", _loginParam.getUserId());
    	final IWxCallback callback = wxCb;
    	if (mOpenWxAccount != null) {
        	// Example: prefix "p" and user "u1" match an Account for "pu1". That Account logs in
        	// again right away on the caller's thread, without the worker thread.
        	if (mOpenWxAccount.getWXContext().getAccount().equals(mOpenWxAccount.getPrefix()+loginParam.getUserId())) {
        		loginAccount(mOpenWxAccount, _loginParam, callback);
        		return;
        	}// 假如正在登陆或已经登录,则不可登陆其他帐号
        	else if(mOpenWxAccount.getLoginState() == WXType.WXLoginState.logining
        			||mOpenWxAccount.getLoginState() == WXType.WXLoginState.success) {
        		if (callback != null) {
					callback.onError(-4, 
							"当前登录userId："+loginParam.getUserId()+" 与之前登录的userId："+ mOpenWxAccount.getWXContext().getAccount().replaceFirst(mOpenWxAccount.getPrefix(), "")+" 不一致，应该首先调用logout");
					LogHelper.i("im@login", "[Login-loginImpl] 当前登录userId与之前不一致，应该首先调用logout");
					LogHelper.d("im@login", "[Login-loginImpl] 当前登录userId与之前不一致，应该首先调用logout");
				}
        		return;
        	}
        	LogHelper.d("im@login", "[Login-loginImpl]currently logged user start logout");
        	// A different user whose Account is idle or failed is logged out first. The Account is
        	// then created and logged in below: the logout answers only while the channel still
        	// holds a session, so nothing waits for it.
        	logout(null);
        }
        // Creation is synchronized on this YWAccount so that concurrent logins build a single
        // Account. Any exception thrown while creating or logging in is reported as code 9.
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			
			@Override
			public void run() {
				try {
					synchronized (YWAccount.this) {
						createWangXinAccount(_loginParam);
					}
					loginAccount(mOpenWxAccount, _loginParam, callback);
				} catch (Exception e) {
					if (callback != null) {
						TBSWrapper.commitTBSEvent(65144,"SERVICE_BIND_CASH","caused by NP err2");
						callback.onError(9, "caused by NP err");
					}
				}		
			}
		});
        
    }
    
    /**
     * Does nothing if an Account already exists. With a prefix it creates a wx account, otherwise
     * an open account. If the channel returns null, loginAccount reports the failure.
     */
    private void createWangXinAccount(YWLoginParam loginParam) {
		if(mOpenWxAccount == null) {
			LogHelper.d("im@login", "[Login-createWangXinAccount]mOpenWxAccount is equal null  ,start cretaeWxAccount mPrefix = "+mPrefix);
        	if (!TextUtils.isEmpty(mPrefix)) {
        		mOpenWxAccount = YWChannel.getInstance().createWxAccount(mPrefix, loginParam.getUserId(),this);        		
        	}else{
        		mOpenWxAccount = YWChannel.getInstance().createOpenAccount(loginParam.getUserId(),this);
        	}
        	if (mOpenWxAccount != null) {
        		mOpenWxAccount.setYWAccount(this);
			}
        }
	}
    
    private void loginAccount(Account wxAccount,final YWLoginParam loginParam,final IWxCallback callback) {	
    	// The null-account error, code 0, is posted to the main thread's handler and not delivered
    	// on the calling thread.
    	if (wxAccount == null) {
    		LogHelper.d("im@login", "[Login-loginAccount]fail loginAccount because wxAccount is null");
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						LogHelper.i("im@login", "[Login-loginAccount]当前帐号为null,暂时无法创建账号");
						callback.onError(0,
								"account is null，暂时无法创建账号");
					}
				});
			}
        	return;
		}
    	WxLog.i(TAG,"loginAccount");
        // An Account whose context has no ID is restored through AccountInfoTools before it is
        // used.
        if (TextUtils.isEmpty(wxAccount.getWXContext().getID())) {
        	LogHelper.d("im@login", "[Login-loginAccount]wxAccount.getWXContext().getID() is empty start recoverAccount");
            AccountInfoTools.recoverAccount(wxAccount);
        }
        Map<String,String> data=new HashMap<String, String>();
        data.put("event", "Login");
        UTWrapper.commitCustomUTEvent(24218, "OpenIM", 0l,data , "Interface");
        EgoAccount context = wxAccount.getWXContext();
        LoginParam loginParam2 = context.getLoginParam();
        loginParam2.setTCPChannelType(loginParam.getTcpChannelType());
        loginParam2.setAccountType(loginParam.getServerType());
        // The session id is fetched from the channel only when none was set; once found it is kept
        // for later logins.
        if(TextUtils.isEmpty(mSessionId)){
        	mSessionId = YWChannel.getInstance().getSessionId();
        	LogHelper.d("im@login", "[Login-loginAccount]mSessionId is emplty get sessionId = "+mSessionId);
        }
        if(TextUtils.isEmpty(mSessionId)){
        	LogHelper.d("im@login", "[Login-loginAccount]mSessionId still is emplty");
        	UTWrapper.updateUserInfo(wxAccount.getWXContext().getAccount(), wxAccount.getWXContext().getAccount());
        }
        //wxSDK的参数
        loginParam2.setPassword(loginParam.getPassWord());
        
        // A trust_token or openID password is JSON, so its keys seed the extra parameters. If
        // parsing fails the object stays empty, and the app key and session id are still added,
        // when non-empty, under "appkey" and "sessionId".
        JSONObject exParams = new JSONObject();
        if (loginParam.getPwdType() == YWPwdType.trust_token || loginParam.getPwdType() == YWPwdType.openID) {
			try {
				exParams = new JSONObject(loginParam.getPassWord());
			} catch (JSONException e2) {
				LogHelper.d("im@login", "[Login-loginAccount]fail loginAccount because loginParam.getPassword JSONException");
				e2.printStackTrace();
			}
		}
        //阿里的参数
        try {
        if(!TextUtils.isEmpty(YWChannel.getInstance().getAppKey())){
        	exParams.put("appkey", YWChannel.getInstance().getAppKey());
        }
        if(!TextUtils.isEmpty(mSessionId)){
        	exParams.put("sessionId", mSessionId);
        }
        } catch (JSONException e) {
        	LogHelper.d("im@login", "[Login-loginAccount]fail loginAccount because JSONException");
          	WxLog.w(TAG, e);
        }
        loginParam2.setSsoParam(exParams.toString());
        // For ssoToken and havana_token the context ID becomes prefix plus user id, and the SSO
        // parameter is the raw password. Only the extra data keeps the JSON built above.
        if (loginParam.getPwdType() == YWPwdType.ssoToken||loginParam.getPwdType() == YWPwdType.havana_token) {
        	context.setID(wxAccount.getPrefix()+loginParam.getUserId());
        	loginParam2.setSsoParam(loginParam.getPassWord());
		}
        loginParam2.setExtraData(exParams.toString());
        // Every type except token clears any stored token. A token login sets the ID and uses the
        // password as the token.
        if (loginParam.getPwdType() != YWPwdType.token) {
        	context.resetToken("");
		}else{
			context.setID(wxAccount.getPrefix()+loginParam.getUserId());
			loginParam2.setToken(loginParam.getPassWord());	
		}
        // With no type given, a prefixed (wx) account uses openimid and an open account uses
        // freeopenim; otherwise the channel type with the same value is used.
        if (loginParam.getPwdType() == null) {
        	LogHelper.d("im@login", "[Login-login]Account]loginParam.getPwdType() == null start set PwdType, mPrefix="+mPrefix);
        	if (!TextUtils.isEmpty(mPrefix)) {
        		loginParam2.setPwdType(WXType.WXPwdType.openimid);
        	}
        	else{
        		loginParam2.setPwdType(WXType.WXPwdType.freeopenim);
        	}
		}else{
			loginParam2.setPwdType(WXType.WXPwdType.valueOf(loginParam.getPwdType().getValue()));
		}

        // The cache is a set, so each cached listener is attached once per call.
        for (IYWConnectionListener cl :
                mCachedListener) {
            wxAccount.addLoginStateListener(cl);
        }
        // The managers are pointed at the new Account before login starts, so they act for this
        // user during and after it.
        mFileManager.setCurrentAccount(wxAccount);
        mConversationManager.setCurrentAccount(wxAccount);
        mContactManager.setCurrentAccount(wxAccount);
        if (mYWTribeMgr == null) {
            mYWTribeMgr = new YWTribeManagerImpl(wxAccount);
        }
        mYWTribeMgr.setCurrentAccount(wxAccount);
        mYWCloudManager.setCurrentAccount(wxAccount);
        // A cached name takes priority. Otherwise the profile callback supplies the show name,
        // falling back to the user id. With no callback, no name is set.
        if (mCachedName != null) {
            wxAccount.setUserName(mCachedName);
            LogHelper.d("im@login", "[Login-loginAccount]account set mCachedName" + mCachedName);
            mCachedName = null;
        } else {
            if (mContactManager.getContactProfileCallback() != null) {
                IYWContact contact = mContactManager.getContactProfileCallback().onFetchContactInfo(loginParam.getUserId());
                if (contact != null) {
                	if(!TextUtils.isEmpty(contact.getShowName())){
                		LogHelper.d("im@login", "[Login-loginAccount]login contact is "+contact.getShowName());
                		wxAccount.setUserName(contact.getShowName());
                	}
                	else{
                		wxAccount.setUserName(loginParam.getUserId());
                	}
                } else {
                    wxAccount.setUserName(loginParam.getUserId());
                    WxLog.w(TAG, "contact null");
                    LogHelper.d("im@login", "[Login-loginAccount]login contact is null!");
                }
            }
        }
        LogHelper.d("im@login", "[Login-loginAccount]start login timeout="+loginParam.getLoginTimeOut());
        wxAccount.login(new IWxCallback() {

            @Override
            public void onSuccess(Object... result) {
            	LogHelper.d("im@login", "[Login-onSuccess]login success!");
            	 Map<String,String> data=new HashMap<String, String>();
                 data.put("event", "LoginSuccess");
                 UTWrapper.commitCustomUTEvent(24218, "OpenIM", 0l,data , "Interface");
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onError(int errCode, String description) {
                LogHelper.d("im@login", "[Login-onError]login error! code"+errCode+" info:"+description);
                //被服务端踢出来，刷新sid，再次登录。
                if ((loginParam.getPwdType() == YWPwdType.openID && errCode == 78)&&!mHasRefreshed) {
                	 mHasRefreshed = true;
                	 WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
    					
    					@Override
    					public void run() {
    	                	WxLog.d(TAG,"call refreshSId()");
    	                	YWChannel.refreshSId();
    	                	login(null, callback);
    					}
    				});
                }
                else if (callback != null) {
                    callback.onError(errCode, description);
                }
            }
        }, loginParam.getLoginTimeOut());
        // Set right after the request is sent, so the user-id getters already return the id while
        // the login is still in progress.
        mInited = true;
    }

    public void setCurrentUserShowName(String name) {
    	WxLog.i(TAG, "setCurrentUserShowName ");
        // With no Account yet, the name waits in mCachedName until the next loginAccount applies
        // it.
        if (mOpenWxAccount == null) {
            mCachedName = name;
        } else {
            mOpenWxAccount.setUserName(name);
        }
    }

    /**
     * 添加连接状态监听
     *
     * @param listener 监听器
     */
    public void addConnectionListener(IYWConnectionListener listener) {
        // The listener is attached to the current Account if there is one, and cached so that
        // later Accounts get it too; the set ignores duplicates.
        if (listener == null) {
            return;
        }
        WxLog.i(TAG, "addConnectionListener ");
        if (null != mOpenWxAccount) {
            mOpenWxAccount.addLoginStateListener(listener);
        }
        mCachedListener.add(listener);
    }


    /**
     * 移除连接状态监听
     *
     * @param listener 监听器
     */
    public void removeConnectionListener(IYWConnectionListener listener) {
    	// Removes the listener from the current Account and from the cache, so later logins do not
    	// attach it again.
    	if (listener == null) return;
        WxLog.i(TAG, "removeConnectionListener ");
        if (null != mOpenWxAccount) {
            mOpenWxAccount.removeLoginStateListener(listener);
        }
        mCachedListener.remove(listener);
    }

    /**
     * 获取登录状态
     *
     * @return 登录状态
     */
    public YWLoginState getLoginState() {
        if (null != mOpenWxAccount) {
            // Maps the channel state to YWLoginState by value; with no Account the state is idle.
            return YWLoginState.valueOf(mOpenWxAccount.getLoginState().getValue());
        }
        return YWLoginState.idle;
    }

    @Override
    public void logout(IWxCallback wxCb) {
    	WxLog.i(TAG, "logout ");
        if (null != mOpenWxAccount) {
        	mOpenWxAccount.loginOut(wxCb);
        	for (IYWConnectionListener connectionListener : mCachedListener) {
        		connectionListener.onDisconnect(0 ,"正常登出");
        		mOpenWxAccount.removeLoginStateListener(connectionListener);
			}
        } else {
            if (null != wxCb) {
                wxCb.onSuccess();
            }
        }
        mCachedName = null;
        mOpenWxAccount = null;
        mInited = false;
        mConversationManager.clearListener();
        AlarmReceiver.stopAwake(IMChannel.getApplication());
    }
    
    /**
     * 获取YWConversationManager对象
     *
     * @return YWConversationManager 对象
     */
    @Deprecated
    public YWConversationManager getConversationManager() {
        return mConversationManager;
    }

    /**
     * 获取ConversationService对象
     *
     * @return IYWConversationService 对象
     */
    public IYWConversationService getConversationService() {
        // Returns the same object as getConversationManager.
        return mConversationManager;
    }


    /**
     * 获取YWTribeManager对象
     *
     * @return YWTribeManager 对象
     */
    @Deprecated
    public YWTribeManager getTribeManager() {
        return mYWTribeMgr;
    }

    /**
     * 获取IYWTribeService对象
     *
     * @return IYWTribeService 对象
     */
    public IYWTribeService getTribeService() {
        // Returns the same object as getTribeManager, and null before the first login.
        return mYWTribeMgr;
    }
    


    /**
     * 获取YWContactManager对象
     *
     * @return YWContactManager 对象
     */
    public YWContactManager getContactManager() {
        return mContactManager;
    }

    /**
     * 获取YWFileManager对象
     *
     * @return YWFileManager 对象
     */
    public YWFileManager getFileManager() {
        return mFileManager;
    }
    
    /**
     * 端云数据接口
     *
     * @return YWCloudManager 对象
     */
    public YWCloudManager getCloudManager(){
    	return mYWCloudManager;
    }

    /**
     * 获取当前用户名
     */
    public String getShowName() {
        if (null != mOpenWxAccount) {
            return mOpenWxAccount.getShowName();
        }
        return "";
    }

    /**
     * 获取服务器时间戳
     */
    public long getServerTime() {
        if (null != mOpenWxAccount) {
            return mOpenWxAccount.getServerTime();
        }
        // With no Account, this falls back to the device clock.
        return System.currentTimeMillis();
    }
    
    /**
     * A wx account is one created with an account prefix; an open account has none.
     */
    boolean isWXAccount() {
        // Decided only by whether a non-empty prefix was given at construction.
        return !TextUtils.isEmpty(mPrefix);
    }

    protected Account getWxAccount() {
		return mOpenWxAccount;
	}
    
    
	/**
	 * 设置登录使用的sessionId，应在登录之前调用。
	 * 
	 * @param sessionId 登录使用的sessionId
	 */
    public void setSessionId(String sessionId) {
        // loginAccount uses this value when it is non-empty, in place of the channel's session id.
        // It is separate from the openidtoken that loginImpl reads from the channel.
        this.mSessionId = sessionId;
    }
    
    public IYWLoginStateCallback getLoginStateCallback() {
		return mLoginStateCallback;
	}
    
    public void setLoginStateCallback(IYWLoginStateCallback loginStateCallback){	
    	mLoginStateCallback = loginStateCallback;
    }

    public boolean isPCWWOnline() {
        if (null != mOpenWxAccount) {
          // False when there is no Account.
          return  mOpenWxAccount.isPCOnline();
        }
        return  false;

    }

	public IIMConfig getInternalConfig() {
		// Null when there is no Account.
		if(null != mOpenWxAccount){
			return mOpenWxAccount.getInternalConfig();
		}
		return null;
	}
}
