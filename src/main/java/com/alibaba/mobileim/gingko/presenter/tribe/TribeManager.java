/*
 * Keeps the signed-in account's group ("tribe") list in step across three places: an in-memory
 * TribeCache, the local tribe tables reached through DataBaseUtils, and the server reached through
 * TribeOperationMgr and HttpChannel. Server replies, pushed group messages and system messages
 * update the model, persist it, then post onto the main-looper Handler, where cache additions and
 * registered IYWTribeChangeListener notifications run. Because cache additions and listener calls
 * are both posted to the same main looper, they run in posting order, so a listener posted after
 * addTribetoCache sees the tribe already cached. Database writes usually run on whatever thread
 * delivered the callback, before the main-thread work.
 */
package com.alibaba.mobileim.gingko.presenter.tribe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.tribe.Tribe;
import com.alibaba.mobileim.channel.itf.tribe.TribeInfoPacker;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.IReadedNotify;
import com.alibaba.mobileim.channel.message.ITribeSysMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.model.tribe.CreateTribePacker;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;
import com.alibaba.mobileim.gingko.model.tribe.WXTribeMember;
import com.alibaba.mobileim.gingko.model.tribe.WxTribe;
import com.alibaba.mobileim.gingko.presenter.tribe.callback.GetTribeCallback;
import com.alibaba.mobileim.gingko.presenter.tribe.callback.GetTribeMemberCallback;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.provider.TribesConstract;
import com.alibaba.mobileim.lib.presenter.contact.cache.TribeCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群管理类
 *
 */
public class TribeManager implements ITribeMessageCallback, ITribeManager {

	private static final String TAG = TribeManager.class.getSimpleName();
	/**
	 * Account whose ID scopes every DataBaseUtils read and write, and which is passed to each
	 * server request.
	 */
	private EgoAccount mWxContext;
	public static final String TRIBE_TYPE_HOST_STR ="host";
	public static final String TRIBE_TYPE_ADMIN_STR ="manager";
	/**
	 * 群ID -> WXTribe
	 */
	private TribeCache mTribeCache;
	/**
	 * Used for every content-resolver query and write.
	 */
	private Context mContext;
	/**
	 * Only changed through setTribeLoeaded and only read back by isTribeLoaded; nothing else here
	 * consults it.
	 */
	public boolean isTribeLoad = false;
	/**
	 * Posts to the main looper; most cache changes and listener notifications go through it (or
	 * the identical handler field) so they run one at a time on one thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Listeners are added and removed without a duplicate check; registering the same listener
	 * twice makes it receive each main-thread event twice.
	 */
	private List<IYWTribeChangeListener> mTribeListeners = new ArrayList<IYWTribeChangeListener>();

	public TribeManager(EgoAccount account, Context context) {
		mWxContext = account;
		mContext = context;
		// The cache starts empty; getTribes or initTribe fill it from the database on demand.
		mTribeCache = new TribeCache(null);
	}

	/**
	 * 仅更新群信息
	 *
	 * @param tribeIDs
	 */
	public void onTribeChange(final long[] tribeIDs) {
        for(IYWTribeChangeListener listener:mTribeListeners){
        }
	}

	/**
	 * 添加群
	 *
	 * @param tribe
	 */
	public void onTribeAdd(final WxTribe tribe) {
        for(IYWTribeChangeListener listener:mTribeListeners){
        }
    }

	/**
	 * 本地删除群
	 *
	 * @param tid
	 */
	public void onTribeExit(long tid) {
        for(IYWTribeChangeListener listener:mTribeListeners){
        }
    }

	// 本地删除群
	public void quitTribe(final long tid) {
		// Posted so the cache change happens on the main thread together with other cache edits.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The tribe is removed and then re-added with cacheType 0 rather than dropped, so
				// it stays in the cache and keeps its database row, with the flag recording the
				// exit; if the id is not cached nothing happens at all.
				WxTribe removeTribe = mTribeCache.removeItem(tid);
				if (removeTribe != null) {
					removeTribe.setCacheType(0);
					mTribeCache.addItem(removeTribe);
					onTribeExit(removeTribe.getTribeId());
					DataBaseUtils.replaceValue(mContext,
							TribesConstract.Tribes.CONTENT_URI,
							mWxContext.getID(), removeTribe.getContentValues());
				}
			}
		});
	}

	/**
	 * 拉黑群消息
	 * 
	 * @param tribe
	 */
	@Override
	public void blockTribe(ITribe tribe, IWxCallback result) {
		// The tribe must be a WxTribe, since the cast fails otherwise; the 0 passed here becomes
		// the tribe's msgRecType once the server confirms.
		HttpChannel.getInstance().blockTribeMessage(mWxContext,
				tribe.getTribeId(),
				new TribeBlockCallback((WxTribe) tribe, 0, result));
	}

	/**
	 * 恢复接收群消息
	 * 
	 * @param tribe
	 */
	@Override
	public void unblockTribe(ITribe tribe, IWxCallback result) {
		// Same flow as blockTribe, but on success msgRecType is set to 1.
		HttpChannel.getInstance().unBlockTribeMessage(mWxContext,
				tribe.getTribeId(),
				new TribeBlockCallback((WxTribe) tribe, 1, result));
	}

	/**
	 * Base for one-shot server callbacks: it forwards errors and progress to the caller's callback
	 * when one was given, and leaves onSuccess to each anonymous subclass.
	 */
	private abstract class CommonCallback implements IWxCallback {

        private IWxCallback mCallback;

        public CommonCallback(IWxCallback callback) {
            mCallback = callback;
        }

        @Override
		public void onError(int errCode, String description) {
			if (mCallback != null) {
				mCallback.onError(errCode, description);
			}
		}

		@Override
		public void onProgress(int progress) {
			if (mCallback != null) {
				mCallback.onProgress(progress);
			}
		}
	}

	/**
	 * Applies a confirmed block or unblock: the type given at construction is stored as the
	 * tribe's msgRecType, written to the tribes table, and the caller is told on the main thread.
	 */
	private class TribeBlockCallback implements IWxCallback {

		private WxTribe tribe;
		private IWxCallback result;
		private int type;

		private TribeBlockCallback(WxTribe tribe, int type, IWxCallback result) {
			this.tribe = tribe;
			this.result = result;
			this.type = type;
		}

		/**
		 * The model and database row are updated on the calling thread before anything is posted,
		 * so the row is already written when the caller's onSuccess runs.
		 */
		@Override
		public void onSuccess(Object... args) {
			tribe.setMsgRecType(type);
			DataBaseUtils.updateValue(mContext,
					TribesConstract.Tribes.CONTENT_URI, mWxContext.getID(),
					"tribeid=?", new String[] { String.valueOf(tribe
							.getTribeId()) }, tribe.getContentValues());
			// onTribeChange is only reached when a result callback was supplied; with a null
			// result no change notification goes out.
			handler.post(new Runnable() {
				public void run() {
					if (result != null) {
						result.onSuccess();
						long[] tribeId = { tribe.getTribeId() };
						 onTribeChange(tribeId);
					}
				}
			});
		}

		@Override
		public void onError(final int code, final String info) {
			// Errors are reposted to the main thread so callers always hear back there, whichever
			// thread the channel used.
			handler.post(new Runnable() {
				public void run() {
					if (result != null) {
						result.onError(code, info);
					}
				}
			});
		}

		@Override
		public void onProgress(int progress) {

		}

	}

	/**
	 * A second main-looper Handler; posts through it and through mHandler share one queue, so
	 * their relative order is kept.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 获取群列表
	 * 
	 * @return
	 */
	@Override
	public List<ITribe> getTribes() {
		// Returns a new list each time, so callers can change it without touching the cache.
		List<ITribe> result = new ArrayList<ITribe>();
		result.addAll(mTribeCache.getCacheList());
		// An empty cache is taken to mean "not loaded yet": the cache is filled from the database
		// and read again, so a user with no tribes triggers a database load on every call.
		if (result.size() == 0) {
			mTribeCache.initTribe(mContext,mWxContext);
			result.addAll(mTribeCache.getCacheList());
			return result;
		}
		return result;
	}

	// 群列表从服务端加载
	@Override
	public void syncTribes(final IWxCallback result) {
		// Start time for the duration reported to UTWrapper; elapsedRealtime is used so changes to
		// the wall clock do not skew it.
		final long startTime = SystemClock.elapsedRealtime();
		TribeOperationMgr.getTribeList(mWxContext, new GetTribeCallback(null,
                new GetTribeCallback.GetTribeListner() {

                    @Override
                    public void onFinish(boolean success, List<Tribe> trbes,
                                         final int code, final String des) {
                        if (success) {
                            // A successful reply with no list counts as an empty group list: the
                            // caller gets an empty ArrayList and neither the cache nor the
                            // database is touched.
                            if (trbes == null) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        if (result != null){
                                            result.onSuccess(new ArrayList<WxTribe>());
                                        }
                                    }
                                });
                                return;
                            }
                            final List<WxTribe> tribeList = new ArrayList<WxTribe>();
                            List<ContentValues> updatelist = new ArrayList<ContentValues>();
                            // Every cached tribe is first flagged cacheType 0; each one the server
                            // still returns is flagged 1 below, so flag 0 marks tribes missing
                            // from this sync.
                            final List<WxTribe> cacheList = mTribeCache
                                    .getCacheList();
                            // cache重置标志
                            for (WxTribe WXTribe : cacheList) {
                                // This runs on the callback's thread, not the main thread, unlike
                                // most other cache edits.
                                WXTribe.setCacheType(0);
                            }
                            // Existing cache objects are reused so references already held
                            // elsewhere see the fresh data.
                            for (Tribe tribe : trbes) {
                                WxTribe WXTribe = mTribeCache.getItem(tribe
                                        .getTid());
                                // For a new tribe the formal icon is read after setTribe, so it
                                // holds the server's icon.
                                if (WXTribe == null) {
                                    WXTribe = new WxTribe();
                                    WXTribe.setTribe(tribe);
                                    WXTribe.setFormalIconUrl(WXTribe
                                            .getTribeIcon());
                                    WXTribe.setCacheType(1);
                                } else {
                                    // Here the formal icon is read before setTribe, so it keeps
                                    // the icon the cached tribe had before this sync.
                                    WXTribe.setFormalIconUrl(WXTribe
                                            .getTribeIcon());
                                    WXTribe.setTribe(tribe);
                                    WXTribe.setCacheType(1);
                                }
                                updatelist.add(WXTribe.getContentValues());
                                tribeList.add(WXTribe);
                            }
                            int size = cacheList.size();
                            for (int i = 0; i < size; i++) {
                                WxTribe tribe = cacheList.get(i);
                            }
                            // All synced rows are written in one bulk replace; rows for tribes
                            // missing from the reply are left in the table.
                            DataBaseUtils.replaceValue(mContext,
                                    TribesConstract.Tribes.CONTENT_URI,
                                    mWxContext.getID(),
                                    updatelist
                                            .toArray(new ContentValues[updatelist
                                                    .size()]));
                            // On the main thread, listeners first hear which ids changed, then the
                            // list from getCacheList is refilled with exactly the server's tribes,
                            // then the caller receives that list.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    final int count = tribeList.size();
                                    if (count > 0) {
                                        long[] changed = new long[count];
                                        for (int i = 0; i < count; i++) {
                                            changed[i] = tribeList.get(i).getTribeId();
                                        }
                                        onTribeChange(changed);
                                    }
                                    // The refill follows onTribeChange, so listeners run while the
                                    // list still holds the pre-sync entries.
                                    cacheList.clear();
                                    cacheList.addAll(tribeList);
                                    if (result != null)
                                        result.onSuccess(tribeList);
                                }
                            });
                            // For example, a request started at 1000 ms and answered at 1250 ms
                            // reports "250", with "1" marking success.
                            final long reqDuration = SystemClock
                                    .elapsedRealtime() - startTime;

                            // Event name, code and argument order must match what the analytics
                            // side expects; the error branch sends the same event with "0".
                            UTWrapper.commitCustomUTEvent("Page_TribeList", 65127, false,
                                    null, "1", String.valueOf(reqDuration), null);
                        } else {
                            // The failure code and text from the server go to the caller
                            // unchanged, on the main thread.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (result != null)
                                        result.onError(code, des);
                                }
                            });
                            final long reqDuration = SystemClock
                                    .elapsedRealtime() - startTime;
                            UTWrapper.commitCustomUTEvent("Page_TribeList", 65127, false,
                                    null, "0", String.valueOf(reqDuration), null);
                        }
                    }
                }), 0);
	}

	/**
	 * 获得群信息
	 * 
	 * @param tribeId
	 */
	@Override
	public ITribe getTribeInfo(final long tribeId, final IWxCallback result) {
		// Returns the currently cached tribe at once, or null if not cached; the server result
		// updates the model later and arrives only through the callback.
		final WxTribe tribe = mTribeCache.getItem(tribeId);
		// The cached bulletin timestamp is sent with the request; with no cached tribe it stays 0.
		int lastModify = 0;
		if (tribe != null) {
			lastModify = tribe.getBulletinLastModified();
		}
		TribeOperationMgr.getTribeInfo(mWxContext, new IWxCallback() {

			@Override
			public void onSuccess(Object... result0) {
				// Only a reply made of exactly one ImRspTribe is processed; any other shape is
				// ignored and no callback runs.
				if (result0 != null && result0.length == 1
						&& result0[0] instanceof ImRspTribe) {
					ImRspTribe tribeInfo = (ImRspTribe) result0[0];
					TribeInfoPacker getTribeInfoPacker = new TribeInfoPacker();
					getTribeInfoPacker.unpackData(tribeInfo
							.getRspData());
					Tribe trbe = getTribeInfoPacker.getTribe();
					if (trbe != null) {
						WxTribe tribe = mTribeCache.getItem(tribeId);
						if (tribe == null) {
							tribe = new WxTribe();
							tribe.setTribeId(tribeId);
						}
						tribe.setBulletinLastModified(trbe
								.getBulletinLastModified());
						tribe.setTribeBulletin(trbe.getBulletin());
						// Only these four fields come from the server reply; other fields of a
						// cached tribe keep their values.
						tribe.setTribeIcon(trbe.getIcon() + "&wxasynTag=1");// 加异步标志
						tribe.setTribeName(trbe.getName());

						// The cache add is posted to the main thread, while the database write
						// below runs immediately on this thread.
						addTribetoCache(tribe);
						DataBaseUtils.replaceValue(mContext,
								TribesConstract.Tribes.CONTENT_URI,
								mWxContext.getID(), tribe.getContentValues());
						// Posted after addTribetoCache, so listeners find the updated tribe in the
						// cache.
						mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onTribeChange(new long[]{tribeId});
                            }
                        });

						// The caller is told on the callback's thread, possibly before the posted
						// cache update has run.
						if (result != null)
							result.onSuccess(tribe);// 通知上层
					}
				}
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onError(int errCode, String description) {

			}
		}, tribeId, lastModify);
		return tribe;
	}

	/**
	 * Every cache insertion made outside an already-posted task goes through here, keeping cache
	 * writes on the main thread.
	 */
	private void addTribetoCache(final WxTribe wxTribe) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTribeCache.addItem(wxTribe);
			}
		});

	}

	/**
	 * 获得本地群成员列表
	 * 
	 * @param tribeId
	 * @param result
	 */
	@Override
	public void getLocalMembers(final long tribeId, final IWxCallback result) {
		// The query runs on a worker thread, and the callback is invoked on that worker thread,
		// not the main thread.
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;
				List<WXTribeMember> mems = null;
				try {
					cursor = DataBaseUtils.doContentResolverQueryWrapper(
							mContext, TribesConstract.TribeUsers.CONTENT_URI,
							mWxContext.getID(), null, "tribe_id=?",
							new String[] { String.valueOf(tribeId) }, null);
					// If the query gives no cursor, mems stays null and the callback receives null
					// rather than an empty list.
					if (cursor != null) {
						mems = new ArrayList<WXTribeMember>();
						while (cursor.moveToNext()) {
							String uid = cursor
									.getString(cursor
											.getColumnIndex("user_id"));
							WXTribeMember tribeMember = new WXTribeMember(uid);
							tribeMember
									.setTribeId(cursor
											.getLong(cursor
													.getColumnIndex("tribe_id")));
							tribeMember
									.setRole(cursor
											.getString(cursor
													.getColumnIndex("tribe_role")));
							tribeMember
									.setTribeNick(cursor
											.getString(cursor
													.getColumnIndex("user_tribe_nick")));
							mems.add(tribeMember);
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// The cursor is already closed here, so the callback cannot hold it open.
				if (result != null) {
					result.onSuccess(mems);
				}
			}
		});
	}

	/**
	 * 获得群成员列表
	 * 
	 * @param tribeId
	 */
	@Override
	public void getMembers(final long tribeId, final IWxCallback result) {
		// Members can only be fetched for a tribe known in the cache or the database, since its
		// memberListLastModified is sent with the request; result must not be null on either path.
		WxTribe tribe = (WxTribe) getSingleTribe(tribeId);

		if (tribe != null) {

			// 获取群成员
			TribeOperationMgr.getTribeMemberList(mWxContext,
					new GetTribeMemberCallback(mTribeCache, tribeId,
							new GetTribeMemberCallback.GetTribeMemberListener() {

								@Override
								public void onFinish(List<WXTribeMember> results,
										int code, String des) {
									// The caller is told before the member table is rewritten, so
									// a member query made right away may still return the old
									// rows.
									if (results != null)
										result.onSuccess(results);
									else {
										result.onError(code, des);
									}

									// 更新群成员表
									if (results != null) {
										// Rows are deleted and rewritten rather than merged, so
										// members missing from the reply disappear locally; an
										// empty list clears the tribe's members.
										DataBaseUtils
												.deleteValue(
														mContext,
														TribesConstract.TribeUsers.CONTENT_URI,
														mWxContext.getID(),
														"tribe_id = " + tribeId,
														null);
										// Keys match the columns read back in getLocalMembers, so
										// members saved here load there.
										ContentValues[] values = new ContentValues[results
												.size()];
										int i = 0;
										for (WXTribeMember tribeMember : results) {
											final ContentValues contentValues = new ContentValues();
											contentValues
													.put("user_id",
															tribeMember
																	.getUid());
											contentValues
													.put("tribe_id",
															tribeId);
											contentValues
													.put("tribe_role",
															tribeMember
																	.getRole());
											contentValues
													.put("user_tribe_nick",
															tribeMember
																	.getTribeNick());
											values[i] = contentValues;
											i++;
										}
										DataBaseUtils
												.replaceValue(
														mContext,
														TribesConstract.TribeUsers.CONTENT_URI,
														mWxContext.getID(),
														values);
									}

								}
							}), tribeId, tribe.getMemberListLastModified());
		} else {
			// Reported synchronously on the calling thread, with code 0.
			result.onError(0, "获取群成员失败  local tribeCache not found trbeId="
					+ tribeId);
		}
	}

	/**
	 * 获得群名片
	 * 
	 * @param userId
	 * @param tribeId
	 * @return
	 */
	@Override
	public String getTribeShowName(long tribeId, String userId) {
		// Delegates fully to the cache, passing context and account in case the cache needs to
		// reach the database.
		return mTribeCache.getCacheNick(mContext, mWxContext, userId, tribeId);
	}

	/**
	 * 获得单个群对象
	 * 
	 * @param tribeID
	 * @return
	 */
	@Override
	public ITribe getSingleTribe(long tribeID) {
		// A cache miss falls back to the tribes table; only the first matching row is used.
		WxTribe tribe = mTribeCache.getItem(tribeID);
		if (tribe == null) {
			Cursor cursor = null;
			try {
				cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext,
						TribesConstract.Tribes.CONTENT_URI,
						mWxContext.getID(), null, "tribeid =?",
						new String[] { String.valueOf(tribeID) }, null);
				// When nothing matches, null is returned and nothing is cached.
				if (cursor != null && cursor.moveToNext()) {
					tribe = new WxTribe();
					tribe.setTribe(cursor);
					// The cache add is posted, so a getItem made right after this call can still
					// miss.
					addTribetoCache(tribe);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return tribe;
	}

	/**
	 * Fills the cache from the database for this account and returns whatever the cache reports.
	 */
	public boolean initTribe() {
		return mTribeCache.initTribe(mContext, mWxContext);
	}

	/**
	 * Persists, caches and announces a newly joined or created tribe; listeners hear onTribeAdd
	 * only after the posted cache add has run.
	 */
	public void addTribe(final WxTribe tribe) {
		// Marked 1 before getContentValues so the stored row carries the flag.
		tribe.setCacheType(1);
		DataBaseUtils.replaceValue(mContext,
				TribesConstract.Tribes.CONTENT_URI, mWxContext.getID(),
				tribe.getContentValues());
		addTribetoCache(tribe);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onTribeAdd(tribe);
			}
		});
	}

	@Override
	public boolean onTribeInvite(final long tribeID, final String trbName,
			final String ownerID, final String inviterID, String content,
			boolean isOffline) {
		// Id 0 is rejected and the invite is not handled, returning false.
		if (tribeID == 0)
			return false;
		// An existing cached tribe is updated in place; otherwise a new one holding only the id,
		// name and owner is created.
		WxTribe tribe = mTribeCache.getItem(tribeID);
		if (tribe == null) {
			tribe = new WxTribe();
			tribe.setTribeId(tribeID);
		}
		tribe.setCacheType(1);
		tribe.setTribeName(trbName);
		tribe.setMasterId(ownerID);
		addTribetoCache(tribe);
		final WxTribe result = tribe;
		final WXTribeMember member = new WXTribeMember(inviterID);
		// Each listener gets the tribe and a member built only from the inviter's id.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(IYWTribeChangeListener listener:mTribeListeners){
                    listener.onInvite(result, member);
                }
            }
        });

		// The database write runs immediately on this thread, before the posted cache add and
		// listener calls.
		DataBaseUtils.replaceValue(mContext,
				TribesConstract.Tribes.CONTENT_URI, mWxContext.getID(),
				tribe.getContentValues());
		return true;
	}

	@Override
	public void onTribeReadTime(long tribeID, int count) {

	}

	@Override
	public void onTribeReadTimes(List<IReadedNotify> list, boolean isOffline) {

	}

	@Override
	public void onOtherTribeMsg(String userID, String userNick, int count,
			int type, String content, boolean isOffline) {

	}

	/**
	 * 处理群消息、插入群表
	 */
	@Override
	public boolean onTribeMessage(final long tribeID, List<IMsg> msgs,
			boolean off) {
		// Id 0 is not handled, returning false; any other id returns true, as the real work is
		// posted.
		if (tribeID == 0) {
			return false;
		}
		if (IMChannel.DEBUG) {
			WxLog.d(TAG, "onTribeMessage " + tribeID);
		}
		// The messages themselves are not read; only the tribe's presence and flags are updated.
		handler.post(new Runnable() {
			@Override
			public void run() {
				WxTribe tribe = mTribeCache.getItem(tribeID);
				// An unknown tribe gets a placeholder whose name is its id as text, for example
				// tribe 123 named "123", until getTribeInfo fills in real data.
				if (tribe == null) {
					tribe = new WxTribe();
					tribe.setTribeId(tribeID);
					// The placeholder is not written to the database here; getTribeInfo persists
					// it once the server reply arrives.
					tribe.setTribeName(String.valueOf(tribeID));
					tribe.setCacheType(1);
					tribe.setMsgRecType(1);
					mTribeCache.addItem(tribe);
					// Called on the main thread with no callback; it returns at once and updates
					// the tribe when the server answers.
					getTribeInfo(tribeID, null);// 获取群信息
				} else {
					// A message arriving for a tribe flagged 0 in either field raises both to 1
					// and saves the row; already-flagged tribes cause no database write.
					if (tribe.getCacheType() == 0 || tribe.getMsgRecType() == 0) {
						if (tribe.getCacheType() == 0)
							tribe.setCacheType(1);
						tribe.setMsgRecType(1);
						DataBaseUtils.replaceValue(mContext,
								TribesConstract.Tribes.CONTENT_URI,
								mWxContext.getID(), tribe.getContentValues());
					}
				}
			}
		});
		return true;
	}

	@Override
	public boolean onTribeSysMessage(final long tribeID, List<ITribeSysMsg> msgs, boolean off) {
        // A null list counts as handled.
        if(msgs==null){
                return true;
            }
            // Local state changes first for each message, then listeners are notified through
            // handleTribeSysMsg.
            int size = msgs.size();
            for (int i = 0; i < size; i++) {
                ITribeSysMsg tribeSysMsg = msgs.get(i);
                final int subType = tribeSysMsg.getSubType();
                //关闭群或退群进行本地处理
                switch (WXType.WXTribeMsgType.valueOf(subType)) {
                    // With no break, a closed tribe also runs the sysDelMember check, so quitTribe
                    // may be posted twice; the second run re-adds the same object with the same
                    // flag.
                    case sysCloseTribe:
                        quitTribe(tribeID);
                        //群被关闭也要讲用户踢出群
                    case sysDelMember:
                        // Only a removal whose changer is the current user triggers a local quit.
                        if(tribeSysMsg.getChangerId().equals(mWxContext.getID())){
                            quitTribe(tribeID);
                        }
                        break;
                    // Only a quit whose author is the current user triggers a local quit.
                    case sysQuitTribe:
                        if(tribeSysMsg.getAuthorId().equals(mWxContext.getID())){
                            quitTribe(tribeID);
                        }
                        break;
                }
                // Runs for every subtype, including ones the switch above does not match.
                handleTribeSysMsg(tribeID, tribeSysMsg);
            }
        return true;
	}

	private void handleTribeSysMsg(final long tribeId,
                                   final ITribeSysMsg tribeSysMsg) {
        // A null message is skipped silently.
        if(tribeSysMsg==null){
            return;
        }
		// Parsing and listener calls run on the main thread, after any quitTribe posted just
		// before.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
                final int subType = tribeSysMsg.getSubType();
                final WxTribe tribe = (WxTribe)getSingleTribe(tribeId);
                // An uncached tribe is stood in by a fresh object holding only the id, so
                // listeners never receive null.
                final WxTribe result = tribe==null?new WxTribe():tribe;
                if (tribe == null) {
                    result.setTribeId(tribeId);
                }
                // 获取msgContent中可变uid，会在不同的系统消息中变化
                String sysUserId="";
                // Content is parsed once to find who the event concerns: fromId becomes the
                // member's uid, and userId, shortened through AccountUtils, becomes sysUserId.
                String jsonContent = tribeSysMsg.getContent();
                final WXTribeMember member = new WXTribeMember("");
                JSONObject msgContent = null;
                JSONObject jsonObject = null;
                try {
                    // If the content is not valid JSON, jsonObject stays null and member keeps the
                    // empty uid.
                    jsonObject = new JSONObject(jsonContent);
                    if(jsonObject.has("fromId")){
                        member.setUid(jsonObject.getString("fromId"));
                    }
                    if(jsonObject.has("userId")){
                        sysUserId  = AccountUtils.getShortUserID(jsonObject.getString("userId"));
                    }
                    // For removals, a userId nested in msgContent takes precedence over the
                    // top-level one.
                    if(WXType.WXTribeMsgType.valueOf(subType) == WXType.WXTribeMsgType.sysDelMember){
                        if(jsonObject.has("msgContent")){
                            msgContent = jsonObject.getJSONObject("msgContent");
                            if(msgContent.has("userId")){
                                sysUserId  = AccountUtils.getShortUserID(msgContent.getString("userId"));
                            }
                        }
                    }
                } catch (JSONException e1) {
                    // A parse failure is only printed; listeners are still notified with whatever
                    // was parsed before it.
                    e1.printStackTrace();
                }
                // Makes the info parsing and database write happen once per message, not once per
                // listener; with three listeners there is one write but three onTribeInfoUpdated
                // calls.
                boolean isProcessTribeInfoUpdated = false;
                // Every listener sees the same result and member objects, so a uid set for one
                // listener carries over to the next.
                for(IYWTribeChangeListener listener:mTribeListeners){
                    switch (WXType.WXTribeMsgType.valueOf(subType)) {
                        case sysCloseTribe:
                            listener.onTribeDestroyed(result);
                            break;
                        case sysAdd2Tribe:
                            listener.onUserJoin(result, member);
                            break;
                        case sysQuitTribe:
                            // The shortened sysUserId replaces the fromId only when one was found.
                            if(!TextUtils.isEmpty(sysUserId)){
                                member.setUid(sysUserId);
                            }
                            listener.onUserQuit(result, member);
                            break;
                        case sysDelMember:
                            if(!TextUtils.isEmpty(sysUserId)){
                                member.setUid(sysUserId);
                            }
                            listener.onUserRemoved(result, member);
                            break;
                        case sysTribeInfoChanged:
							// Listeners after the first skip this block but get the result already
							// updated by the first pass.
							if (!isProcessTribeInfoUpdated) {
								isProcessTribeInfoUpdated = true;
								boolean isTribeInfoChanged = false;
								try {
									// Content is parsed again on its own, so this case still works
									// if the earlier parse threw before reaching msgContent.
									JSONObject infoObject = new JSONObject(tribeSysMsg.getContent());
									if (infoObject.has("msgContent")) {
										msgContent = infoObject.getJSONObject("msgContent");
										if (msgContent != null) {
											// 群简介修改
											if (msgContent.has("bulletin")) {
												String bulletin = msgContent.getString("bulletin");
												if (!TextUtils.isEmpty(bulletin)) {
													result.setTribeBulletin(bulletin);
													isTribeInfoChanged = true;
												}
											}
											// 群名称修改
											if (msgContent.has("tribeName")) {
												String tribeName = msgContent.getString("tribeName");
												if (!TextUtils.isEmpty(tribeName)) {
													result.setTribeName(tribeName);
													isTribeInfoChanged = true;
												}
											}
										}

									}
								} catch (JSONException e) {
								}
								// Only a non-empty bulletin or name counts as a change; empty
								// values leave the tribe and database untouched.
								if (isTribeInfoChanged) {
									updateTribeToDB(result);
								}
							}
							// Called for every listener whether or not any field changed.
							listener.onTribeInfoUpdated(result);
                            break;
                        case sysManagerChanged:
                            // Here the uid comes from the full top-level userId, not the shortened
                            // form.
                            if(jsonObject!=null&&jsonObject.has("userId")){
                                try {
                                    member.setUid(jsonObject.getString("userId"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            listener.onTribeManagerChanged(result, member);
                            break;
                    }
                }
            }
        });
	}

	/**
	 * 更新群到数据库
	 * @param tribe
	 */
	private void updateTribeToDB(WxTribe tribe) {
		// Replaces the whole row built from the tribe's current values, keyed by this account.
		DataBaseUtils.replaceValue(mContext,
				TribesConstract.Tribes.CONTENT_URI, mWxContext.getID(),
				tribe.getContentValues());
	}

    @Override
    public void addTribeListener(IYWTribeChangeListener listener) {
        // Listeners are called from the main thread; adding or removing one during a notification
        // loop may throw ConcurrentModificationException.
        mTribeListeners.add(listener);
    }

    @Override
    public void removeTribeListener(IYWTribeChangeListener listener) {
        mTribeListeners.remove(listener);
    }

	@Override
	public void setTribeLoeaded(boolean isTribeLoad) {
		// Only records the flag given by the caller; this class never sets it itself.
		this.isTribeLoad = isTribeLoad;
	}

	@Override
	public boolean isTribeLoaded() {
		return isTribeLoad;
	}

	@Override
	public String getTribeRole(String userId, long tribeId) {
		// The default label is returned when there is no row, no cursor, or the stored role is not
		// 4.
		String role = "群管理员";
		Cursor cursor = null;
		try {
			cursor = DataBaseUtils.doContentResolverQueryWrapper(mContext,
					TribesConstract.TribeUsers.CONTENT_URI,
					mWxContext.getID(), new String[] { "tribe_role" },
					"tribe_id = ? AND user_id =? ", new String[] { String.valueOf(tribeId),
							userId }, null);
			// Only the first matching row is checked, read from the single projected column.
			if(cursor!=null && cursor.getCount()>0){
				if(cursor.moveToNext()){
					// The column is read as an int, so a stored text role is converted by SQLite
					// before the comparison.
					if(cursor.getInt(0) == 4){
						role = "群主";
					}
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return role;
	}

	@Override
	public void createTribe(final IWxCallback cb, String tribeName,
			String tribeBrief, List<String> userIds) {
		// On success the reply is unpacked, the new tribe is saved, cached and announced through
		// addTribe, and the caller receives the WxTribe; errors and progress pass straight through
		// CommonCallback.
		TribeOperationMgr.createTribe(mWxContext, new CommonCallback(cb) {

            @Override
            public void onSuccess(Object... args) {
                // Assumes the first argument is an ImRspTribe; any other first value throws
                // ClassCastException.
                ImRspTribe tribeInfo = (ImRspTribe) args[0];
                CreateTribePacker packer = new CreateTribePacker();
                packer.unpackData(tribeInfo
                        .getRspData());
                WxTribe tribe = new WxTribe();
                tribe.setTribeId(packer.getTid());
                tribe.setTribeName(packer.getTribeName());
                tribe.setTribeBulletin(packer.getNotice());
                // Id, name and notice come from the reply; all other fields keep their defaults.
                addTribe(tribe);
                if (cb != null) {
                    cb.onSuccess(tribe);
                }
            }
         }, tribeName, tribeBrief, userIds);
	}

	@Override
	public void quitTribeFromServer(final long tribeId, final IWxCallback cb) {
		// The local exit runs only after the server confirms; the caller then receives the
		// server's own result arguments.
		TribeOperationMgr.quitTribe(mWxContext,
                new CommonCallback(cb) {
                    @Override
                    public void onSuccess(Object... result) {
                        // Posted to the main thread, so the caller's onSuccess may run before the
                        // tribe is flagged as exited.
                        quitTribe(tribeId);
                        if (cb != null) {
                            cb.onSuccess(result);
                        }
                    }

                }, tribeId);
	}

	@Override
	public void joinTribe(final long tribeId, final IWxCallback cb) {
		// After the server confirms, a tribe holding only its id is saved and announced; name and
		// other fields stay empty until a later sync or getTribeInfo.
		TribeOperationMgr.joinTribe(mWxContext,
                new CommonCallback(cb) {
                    @Override
                    public void onSuccess(Object... result) {
                        // A new object is always built, so a tribe already cached under this id is
                        // replaced by this bare one when the posted add runs.
                        WxTribe tribe = new WxTribe();
                        tribe.setTribeId(tribeId);
                        addTribe(tribe);

                        if (cb != null) {
                            cb.onSuccess(result);
                        }
                    }
                }, tribeId);
	}

	@Override
	public void modifyTribeInfo(final long tid, final String tribeName,
			final String bulletin, final IWxCallback cb) {
		// Applies the requested values locally only after the server confirms the change.
		TribeOperationMgr.modifyTribeInfo(mWxContext,
                new CommonCallback(cb) {

                    @Override
                    public void onSuccess(Object... args) {
                        // Falls back to a fresh object with only the id when the tribe is neither
                        // cached nor stored, so the write below creates a row holding just these
                        // fields.
                        WxTribe tribe = (WxTribe) getSingleTribe(tid);
                        if (tribe == null) {
                            tribe = new WxTribe();
                            tribe.setTribeId(tid);

                        }
                        // Empty name or bulletin arguments mean "leave unchanged"; the row is
                        // written only when at least one field was set.
                        boolean updateDb = false;
                        if (!TextUtils.isEmpty(tribeName)) {
                            tribe.setTribeName(tribeName);
                            updateDb = true;
                        }
                        if (!TextUtils.isEmpty(bulletin)) {
                            tribe.setTribeBulletin(bulletin);
                            updateDb = true;
                        }
                        if (updateDb) {
                            updateTribeToDB(tribe);
                        }
                        if (cb != null) {
                            cb.onSuccess(tribe);
                        }
                    }

                }, tid, tribeName, bulletin);

	}


}
