/*
 * Lets several instances, each with its own app id and random flag, agree on staggered timeouts
 * through one broadcast action. startNegotiation sends an ordered broadcast. Each other registered
 * instance that has not left appends its appid/timeout entry to the result extras. The final
 * result receiver then takes the smallest multiple of 3000 ms that no other instance holds and
 * broadcasts the whole table as a sync event, from which every instance adopts its own entry.
 * updateTimeOut later rewrites that table when this instance claims 0 or leaves. init must run
 * first, because it creates the flag and registers mReceiver; mCurrentTimeOutMillis and
 * mNegotiationResult are shared by the receivers and the public methods.
 */
package com.alibaba.mobileim.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超时协商器，该类主要处理超时时间协商逻辑和超时切换逻辑
 * <br>
 * ======算法解说===== <br>
 * 在计算某个appid对应的超时时间时，需要避免所有appid的超时(timeout)都一样，需要错开(具体查看handleResult函数算法解说). <br>
 * <br>
 * ====需要处理2种特殊情况====== <br>
 * ＝＝＝注意事项1： <br>
 * 该类的使用者不能停止广播的传递，否则会导致超时协商失败。比如某个自己的广播receiver在接收广播后调用方法abortBroadcast停止广播传递. <br>
 * 具体查看：BroadcastReceiver#abortBroadcast <br>
 * <br>
 * ＝＝＝注意事项2： <br>
 * 该类的使用者在onReceive后，不能在异步调用sendBrodcast. 因为onReceive
 * 里面可以调用setResultExtras，在接受到广播的广播接收器里面读取该值 <br>
 * 调用方法：getResultExtras, 如果想在异步调用sendBroadcast，需要在回调时调用
 * setResultExtras <br>
 */
public class TimeOutNegotiator {
	/**
	 * App id this instance negotiates for; set once by init and matched against the "appid" key of
	 * table entries.
	 */
	private int mAppId;
	private static TimeOutNegotiator s_instance = new TimeOutNegotiator();

	public static TimeOutNegotiator getInstance() {
		return s_instance;
	}

	private static final String TAG = TimeOutNegotiator.class.getSimpleName();
	private static final String ACTION_NEGOTIATOR = "com.alibaba.mobileim.action_TimeOutNegotiator2";
	private static final String EXTRA_DATA_TIMEOUT = "extra_data_timeout";
	/**
	 * Extra carrying the sender's UUID, so that mReceiver can drop broadcasts this same instance
	 * sent.
	 */
	private static final String EXTRA_MYSELF_FLAG = "extra_myself_flag";

	private static final int EVENT_CODE_NEGOTIATOR = 1;
	private static final int EVENT_CODE_SYNC_RESULT = 2;

	private static final String EXTRA_EVENT_CODE = "extra_event_code";

	private static final String JSON_KEY_ARRAY = "array";
	private static final String JSON_KEY_APPID = "appid";
	private static final String JSON_KEY_TIMEOUT = "timeout";

	/**
	 * Step between neighbouring slots in the table: 0, 3000, 6000 ms and so on.
	 */
	private static final int TIME_OUT_DIFF = 3 * 1000;
	private boolean mInited = false;
	/**
	 * Integer.MAX_VALUE means this instance has left negotiation. It starts as 0, so a registered
	 * instance that has not yet negotiated answers requests with 0.
	 */
	private int mCurrentTimeOutMillis;
	private String mMyselfFlagString;
	/**
	 * Last known table as JSON, {"array":[{"appid":..,"timeout":..}]}; updateTimeOut parses it, so
	 * a negotiation or sync must have set it first.
	 */
	private String mNegotiationResult;

	private TimeOutNegotiator() {
	}

	/**
	 * 获取超时时间
	 * @return 单位毫秒
	 */
	public static int getTimeOut() {
		// After leaving, fall back to the per-app default, which is always 3000 here.
		if (getInstance().mCurrentTimeOutMillis == Integer.MAX_VALUE) {
			return getDefaultTimeOutForAppId(getInstance().mAppId);
		} else {
			return getInstance().mCurrentTimeOutMillis;
		}
	}

	/**
	 * Merges this instance's entry into the JSON passed along the ordered broadcast. An empty
	 * source starts a new object, and an existing entry for the app id is overwritten rather than
	 * duplicated. For example, with source {"array":[{"appid":2,"timeout":0}]}, app id 5 and
	 * timeout 3000, it returns {"array":[{"appid":2,"timeout":0},{"appid":5,"timeout":3000}]}. On
	 * JSONException it returns "".
	 */
	private String addCurrentTimeOutInfo(String source, int myAppid, int timeout) {
		try {
			JSONArray jsonarray = null;
			JSONObject json = null;
			if (TextUtils.isEmpty(source)) {
				json = new JSONObject();
			} else {
				json = new JSONObject(source);
			}
			if (json.has(JSON_KEY_ARRAY)) {
				jsonarray = json.getJSONArray(JSON_KEY_ARRAY);
			} else {
				jsonarray = new JSONArray();
				json.put(JSON_KEY_ARRAY, jsonarray);
			}

			JSONObject jsonObj = null;
			JSONObject josnItem = null;
			for (int i = 0; i < jsonarray.length(); i++) {
				josnItem = (JSONObject) jsonarray.get(i);
				if (josnItem.getInt(JSON_KEY_APPID) == mAppId) {
					jsonObj = josnItem;
					WxLog.w(TAG, "json err appid=" + mAppId + " json="
							+ source);
					break;
				}
			}
			if (jsonObj == null) {
				jsonObj = new JSONObject();
				jsonarray.put(jsonObj);
			}
			jsonObj.put(JSON_KEY_APPID, myAppid);
			jsonObj.put(JSON_KEY_TIMEOUT, timeout);
			return json.toString();
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
			return "";
		}
	}

	/**
	 * 获取不同appid的默认超时时间
	 * @param appId
	 * @return 超时时间
	 */
	protected static int getDefaultTimeOutForAppId(int appId) {
		// Every app id gets 3000 ms; the parameter is not read.
		return 3 * 1000;
	}

	protected void init(int appId, Context context) {
		// Only the first call counts: later calls with another app id or context are ignored.
		if (mInited) {
			return;
		}
		mMyselfFlagString = UUID.randomUUID().toString();
		mAppId = appId;
		// A null context registers nothing, yet mInited is still set, so a later init cannot
		// register either.
		myRegisterReceiver(context);
		mInited = true;
	}

	protected void startNegotiation(final Context context) {
		// Runs last in the ordered broadcast and sees the extras every other receiver added along
		// the way.
		BroadcastReceiver resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getResultExtras(true) yields an empty bundle when nobody answered, so
				// handleResult gets null and takes slot 0.
				Bundle bundle = getResultExtras(true);
				handleResult(bundle.getString(EXTRA_DATA_TIMEOUT));
			}
		};

		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(ACTION_NEGOTIATOR);
				intent.putExtra(EXTRA_MYSELF_FLAG, mMyselfFlagString);
				intent.putExtra(EXTRA_EVENT_CODE, EVENT_CODE_NEGOTIATOR);
				// The ordered broadcast starts with no extras, so the first responder builds the
				// JSON from scratch in addCurrentTimeOutInfo.
				context.sendOrderedBroadcast(intent, null, resultReceiver, null, -1,
						mMyselfFlagString, null);
			}
		});

	}

	private void syncNegotiationResult(String result) {
		// Stored before sending because this instance's own receiver ignores the sync (same flag)
		// and will not set it.
		mNegotiationResult = result;

		WxLog.d(TAG, "syncNegotiationResult result=" + mNegotiationResult);
		Intent intent = new Intent(ACTION_NEGOTIATOR);
		intent.putExtra(EXTRA_EVENT_CODE, EVENT_CODE_SYNC_RESULT);
		intent.putExtra(EXTRA_DATA_TIMEOUT, mNegotiationResult);
		intent.putExtra(EXTRA_MYSELF_FLAG, mMyselfFlagString);
		// Sent as a plain broadcast through the application context; it carries the full table and
		// no reply is collected.
		IMChannel.getApplication().sendBroadcast(intent);
	}

	private void myRegisterReceiver(Context contex) {
		if (contex == null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NEGOTIATOR);
		contex.registerReceiver(mReceiver, filter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int eventCode = intent.getIntExtra(EXTRA_EVENT_CODE, 0);
				String otherFlag = intent.getStringExtra(EXTRA_MYSELF_FLAG);
				// 判断是否来自自己，如果来自自己，直接返回
				if (TextUtils.equals(otherFlag, mMyselfFlagString)) {
					WxLog.d(TAG, "receive myself eventCode=" + eventCode
							+ " appid=" + mAppId);
					return;
				}
				if (eventCode == EVENT_CODE_NEGOTIATOR) {
					// An instance that has left adds no entry, so its slot is free to the
					// negotiator.
					if (mCurrentTimeOutMillis != Integer.MAX_VALUE) {
						Bundle bundle = getResultExtras(true);
						String info = addCurrentTimeOutInfo(
								bundle.getString(EXTRA_DATA_TIMEOUT), mAppId,
								mCurrentTimeOutMillis);
						bundle.putString(EXTRA_DATA_TIMEOUT, info);
						setResultExtras(bundle);
						WxLog.d(TAG, "receive eventCode=" + eventCode
								+ " appid=" + mAppId + " info=" + info);
					}

				}

				else if (eventCode == EVENT_CODE_SYNC_RESULT) {
					// Replaced even when parsing then fails. If the table has no entry for this
					// app id, mCurrentTimeOutMillis keeps its old value.
					mNegotiationResult = intent
							.getStringExtra(EXTRA_DATA_TIMEOUT);
					try {
						JSONArray jsonArray = new JSONObject(
								mNegotiationResult).getJSONArray(JSON_KEY_ARRAY);
						JSONObject item;
						for (int i = 0; i < jsonArray.length(); i++) {
							item = (JSONObject) jsonArray.get(i);
							if (item.getInt(JSON_KEY_APPID) == mAppId) {
								mCurrentTimeOutMillis = item
										.getInt(JSON_KEY_TIMEOUT);
								break;
							}
						}
					} catch (Exception e) {
						WxLog.d(TAG, e.getMessage());
					}
					WxLog.d(TAG, "receive eventCode=" + eventCode + " appid="
							+ mAppId + " info=" + mNegotiationResult
							+ " mCurrentTimeOutMillis=" + mCurrentTimeOutMillis);
				}
			}
		}
	};

	/**
	 * 更新当前appid的超时时间 <br>
	 * <p>
	 * 参数为0时：当前appid的超时置为0，其余appid从3秒开始依次递增，并同步协商结果. <br>
	 * 参数为Integer.MAX_VALUE时：当前appid退出协商，其余appid的超时往前挪一位，并同步协商结果. <br>
	 * 其余参数值不做处理.
	 * </p>
	 * @param timeout 0 或者 Integer.MAX_VALUE
	 */
	public void updateTimeOut(int timeout) {
		// 当前appid的超时置为0，其余appid依次顺延
		if (timeout == 0) {
			// Already at 0: nothing to rewrite or sync.
			if (mCurrentTimeOutMillis == 0) {
				return;
			}
			try {
				// Any parse or lookup failure in this branch is swallowed by the empty catch
				// below, and nothing is changed or synced.
				JSONObject resultJsonObj = new JSONObject(mNegotiationResult);
				JSONArray jsonArray = resultJsonObj.getJSONArray(JSON_KEY_ARRAY);
				JSONObject item;
				int iValue = TIME_OUT_DIFF;
				boolean found = false;
				// Other entries are renumbered in array order starting at 3000. For example, [A:0,
				// B:3000, me:6000] becomes [A:3000, B:6000, me:0].
				for (int i = 0; i < jsonArray.length(); i++) {
					item = (JSONObject) jsonArray.get(i);
					if (item.getInt(JSON_KEY_APPID) == mAppId) {
						item.put(JSON_KEY_TIMEOUT, 0);
						mCurrentTimeOutMillis = timeout;
						found = true;
						continue;
					} else {
						item.put(JSON_KEY_TIMEOUT, iValue);
						iValue += TIME_OUT_DIFF;
					}
				}
				// With no own entry, no sync is sent and mCurrentTimeOutMillis keeps its previous
				// value.
				if (!found) {
					String error = "not find jsonitem appid=" + mAppId
							+ " json=" + mNegotiationResult;
					if (IMChannel.DEBUG) {
						throw new WXRuntimeException(error);
					} else {
						WxLog.e(TAG, error);
					}
				} else {
					syncNegotiationResult(resultJsonObj.toString());
				}
			} catch (Exception e) {
			}
		} else if (timeout == Integer.MAX_VALUE) {
			try {
				// 当前appid已经退出协商，不需要处理
				if (mCurrentTimeOutMillis == Integer.MAX_VALUE) {
					return;
				}
				JSONObject resultJsonObj = new JSONObject(mNegotiationResult);
				JSONArray jsonArray = resultJsonObj.getJSONArray(JSON_KEY_ARRAY);
				JSONObject item;
				int tempValue;
				boolean find = false;
				JSONArray newJsonArray = new JSONArray();
				// 当前超时为0：其余appid的超时全部往前挪一位，不小于0
				if (mCurrentTimeOutMillis == 0) {
					// Leaving from slot 0 shifts every other entry down one step and drops this
					// instance's entry. For example, [me:0, A:3000, B:6000] becomes [A:0, B:3000].
					// An entry that would go below 0 is kept as it is.
					for (int i = 0; i < jsonArray.length(); i++) {
						item = (JSONObject) jsonArray.get(i);
						if (item.getInt(JSON_KEY_APPID) == mAppId) {
							find = true;
						} else {
							tempValue = item.getInt(JSON_KEY_TIMEOUT)
									- TIME_OUT_DIFF;
							if (tempValue >= 0) {
								item.put(JSON_KEY_TIMEOUT, tempValue);
								newJsonArray.put(item);
							} else {
								newJsonArray.put(item);
							}
						}
					}

					if (find) {
						resultJsonObj.put(JSON_KEY_ARRAY, newJsonArray);
						syncNegotiationResult(resultJsonObj.toString());
					}
				}

				// 当前超时不为0：超时比当前大的appid全部往前挪一位
				else {
					// Leaving from a non-zero slot shifts only the entries above it. For example,
					// with me at 3000, [A:0, me:3000, B:6000] becomes [A:0, B:3000].
					for (int i = 0; i < jsonArray.length(); i++) {
						item = (JSONObject) jsonArray.get(i);
						if (item.getInt(JSON_KEY_APPID) == mAppId) {
							find = true;
						} else {
							if (item.getInt(JSON_KEY_TIMEOUT) > mCurrentTimeOutMillis) {
								item.put(JSON_KEY_TIMEOUT,
										item.getInt(JSON_KEY_TIMEOUT)
												- TIME_OUT_DIFF);
							}
							newJsonArray.put(item);
						}
					}

					if (find) {
						resultJsonObj.put(JSON_KEY_ARRAY, newJsonArray);
						syncNegotiationResult(resultJsonObj.toString());
					}
				}

				// Marked as left even when no own entry was found and nothing was synced; from now
				// on getTimeOut returns the default and mReceiver stops answering negotiations.
				mCurrentTimeOutMillis = Integer.MAX_VALUE;
			} catch (JSONException e) {
			} catch (Throwable e) {
			}

		}
	}

	private void handleResult(String result) {
		/*
		 * 每个appid取其余appid未占用的最小超时时间，从0开始按3秒递增，
		 * e.g.：第1个appid：0s，第2个appid：3s，第三个appid：6s...
		 */
		if (IMChannel.DEBUG) {
			String error = "handleResult result=" + result;
			WxLog.d(TAG, error);
		}

		// No other instance answered, so this one takes 0; nothing is synced and
		// mNegotiationResult is not changed.
		if (TextUtils.isEmpty(result)) {
			mCurrentTimeOutMillis = 0;
			return;
		}

		try {
			JSONObject jsonObj = new JSONObject(result);
			JSONArray jsonArray = jsonObj.getJSONArray(JSON_KEY_ARRAY);
			// try to find myselves json-item
			JSONObject myJsonItem = null;
			JSONObject temp;
			// Holds only the other instances' timeouts, so this instance's previous entry does not
			// block its own reuse of that slot.
			HashSet<Integer> usedDelays = new HashSet<Integer>();
			for (int i = 0; i < jsonArray.length(); i++) {
				temp = jsonArray.getJSONObject(i);
				if (temp.getInt(JSON_KEY_APPID) == mAppId) {
					myJsonItem = temp;
				} else {
					usedDelays.add(temp.getInt(JSON_KEY_TIMEOUT));
				}
			}
			// For example, if others hold {0, 6000}, then 0 is taken and 3000 is free, so delay
			// becomes 3000. The set is finite, so the loop always ends.
			int delay = 0;
			while (true) {
				if (!usedDelays.contains(delay)) {
					mCurrentTimeOutMillis = delay;
					// 往json数组塞自己的connection
					if (myJsonItem == null) {
						myJsonItem = new JSONObject();
						jsonArray.put(myJsonItem);
					}
					myJsonItem.put(JSON_KEY_APPID, mAppId);
					myJsonItem.put(JSON_KEY_TIMEOUT, delay);
					break;
				}
				delay += TIME_OUT_DIFF;
			}
			// Syncs the merged table, now holding this instance's entry, so the others adopt their
			// listed timeouts.
			mNegotiationResult = jsonObj.toString();
			syncNegotiationResult(mNegotiationResult);
		} catch (Exception e) {
			WxLog.w(TAG, e);
		}
	}
}
