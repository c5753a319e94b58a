/*
 * Tracks, per conversation, which time ranges of cloud messages have already been fetched, caching
 * them in memory and storing them as JSON in rows under
 * ContactsConstract.CloudMsgTimeLine.CONTENT_URI. A range holds its newer bound as startTime and
 * its older bound as endTime. The search and merge methods expect lists in descending startTime
 * order, so index 0 is the newest range. getSyncSucTimeLine loads a conversation's list into the
 * cache, bindTime and sortList merge ranges into it, getEmptyTime and getInEmptyTime find gaps
 * still to fetch, and writeTimeLineFile updates both cache and row. The synchronized instance
 * methods lock the singleton, while the static batch writer locks the class.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.alibaba.mobileim.channel.cloud.itf.CloudSyncRequestTimeDuration;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.provider.ContactsConstract;
import com.alibaba.mobileim.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫游时间轴管理
 * 
 *
 */
public class CloudTimeLineManager {
	 /**
	  * End time given to a gap that has no older range below it; it is returned by getEmptyTime
	  * and getInEmptyTime.
	  */
	 final static long TIME_ENDLESS = -1;
	
	/**
	 * Created when the class loads, so getInstance never returns null and needs no lock.
	 */
	private static volatile CloudTimeLineManager instance = new CloudTimeLineManager();
	private CloudTimeLineManager(){}
	public static CloudTimeLineManager getInstance(){
		return instance;
	}

	//漫游已经完成的队列
	private Map<String,List<CloudSyncRequestTimeDuration>> mCloudSucTimeDurationMap;
	
	/**
	 * 排序合并
	 * @param durationList
	 */
	synchronized void sortList(List<CloudSyncRequestTimeDuration> durationList){
		// Bubble-sorts by startTime, newest first, swapping start and end values between the
		// existing objects rather than swapping the objects. It then merges overlapping neighbours
		// in place.
		if(durationList == null || durationList.size() == 0){
			return;
		}
	         
	         //降序排序
	         CloudSyncRequestTimeDuration temp = new CloudSyncRequestTimeDuration();
	         for(int i = 0; i < durationList.size() -1; i++) {
	              for(int j = 0; j < durationList.size() - i - 1; j++) {
	                   if(durationList.get(j).getStartTime() < durationList.get(j+1).getStartTime()) {
	                	   //交换a[j]和a[j+1]
	                		temp.setStartTime(durationList.get(j).getStartTime());
	                		temp.setEndTime(durationList.get(j).getEndTime());
	                		durationList.get(j).setStartTime(durationList.get(j+1).getStartTime());
	                		durationList.get(j).setEndTime(durationList.get(j+1).getEndTime());
	                		durationList.get(j+1).setStartTime(temp.getStartTime());
	                		durationList.get(j+1).setEndTime(temp.getEndTime());
	                   }
	              }
	         }
		
		// Ranges i and i+1 overlap or touch when i's older bound is at or below i+1's newer bound.
		// Example: (100,80) and (90,50) give 80 <= 90, and since 80 > 50 they become (100,50).
		// With (100,40) and (90,50), 40 <= 50, so the second lies inside the first and is dropped.
		for(int i = 0;i<durationList.size()-1;i++){
			if((durationList.get(i).getEndTime()<=durationList.get(i+1).getStartTime())){
				if(durationList.get(i).getEndTime()<=durationList.get(i+1).getEndTime()){
					durationList.remove(i+1);//合并重叠区间,起始时间取大区间起始时间,结束时间取小区间结束时间
					// Steps back so the same index is compared with its new neighbour; at i = 0
					// this gives -1, and the loop increment brings it back to 0.
					i--;
				}else{
					CloudSyncRequestTimeDuration duration = new CloudSyncRequestTimeDuration();
					duration.setStartTime(durationList.get(i).getStartTime());
					duration.setEndTime(durationList.get(i+1).getEndTime());
					durationList.remove(i+1);//合并重叠区间,起始时间取大区间起始时间,结束时间取小区间结束时间
					durationList.remove(i);
					durationList.add(i,duration);
					i--;
				}
			}
		}
	}
	/**
	 * 将binTime插入已经拉过的队列中
	 * @param mCloudTimeDuration
	 * @param binStartTime
	 * @param binEndTime
	 */
	synchronized void bindTime(
                               List<CloudSyncRequestTimeDuration> mCloudTimeDuration, long binStartTime, long binEndTime) {
		// Merges the range into a list that is already sorted and merged: each stored range it
		// reaches is removed, and one combined range is inserted at the first removed position. An
		// empty list just receives the new range.
		if(mCloudTimeDuration == null){
			return;
		}
		CloudSyncRequestTimeDuration duration = new CloudSyncRequestTimeDuration();
		CloudSyncRequestTimeDuration binTime = new CloudSyncRequestTimeDuration(binStartTime, binEndTime);
		if(mCloudTimeDuration.size() == 0){
			mCloudTimeDuration.add(binTime);
			return;
		}
		// Each search returns an index when the time lies inside that range, or index plus or
		// minus 0.5 when it falls between ranges; -0.5 means newer than every range.
		double start = midSearchStart(mCloudTimeDuration, binTime.getStartTime());
		double end = midSearchEnd(mCloudTimeDuration, binTime.getEndTime());
		// The int cast truncates toward zero, so 1.5 gives position 1 with fraction 0.5, while
		// -0.5 gives position 0 with fraction -0.5.
		int startPosition = (int)start;
		int endPosition = (int)end;
		double startX = start - startPosition;
		double endX = end - endPosition;
		// Positive fraction: the start lies in the gap below startPosition, so that range is kept
		// and merging begins at the next index. Negative: newer than all ranges, so merging begins
		// at 0. Zero: inside a range, whose newer bound is kept.
		if (startX > 0) {
			duration.setStartTime(binTime.getStartTime());
			startPosition = startPosition + 1;
		} else if (startX < 0) {
			duration.setStartTime(binTime.getStartTime());
			startPosition = 0;
		}else{
			duration.setStartTime(mCloudTimeDuration.get(startPosition).getStartTime());
		}
		// Same three cases for the older bound; endPosition -1 makes the removal loop run zero
		// times.
		if (endX > 0) {
			duration.setEndTime(binTime.getEndTime());
		} else if (endX<0) {
			duration.setEndTime(binTime.getEndTime());
			endPosition=-1;
		} else {
			duration.setEndTime(mCloudTimeDuration.get(endPosition).getEndTime());
		}
		// Removes from the highest index down so lower indexes don't shift mid-loop. Example: list
		// (100,80),(60,40) and range (70,50). The start search gives 0.5, so startPosition becomes
		// 1. The end search finds 50 inside index 1, giving end 40. Index 1 is replaced by
		// (70,40).
		for(int i = endPosition;i>=startPosition;i--){
			mCloudTimeDuration.remove(i);
		}
		mCloudTimeDuration.add(startPosition,duration);
	}
	/**
	 * 获取最新的区间
	 */
	CloudSyncRequestTimeDuration getLatestTime(List<CloudSyncRequestTimeDuration> mCloudTimeDuration) {
		// Returns the stored object itself; index 0 holds the newest range once the list is
		// sorted.
		if(mCloudTimeDuration == null || mCloudTimeDuration.isEmpty()){
			return null;
		}
		return mCloudTimeDuration.get(0);
	}

	
	/**
	 * Returns the gap below the newest range, from index 0's older bound to index 1's newer bound,
	 * or to TIME_ENDLESS when only one range exists. Example: (100,80),(60,40) gives (80,60). An
	 * empty list yields a new duration whose times this method never sets.
	 */
	synchronized CloudSyncRequestTimeDuration getEmptyTime(List<CloudSyncRequestTimeDuration> mCloudTimeDuration) {
        if(mCloudTimeDuration == null){
            return null;
        }
		CloudSyncRequestTimeDuration duration = new CloudSyncRequestTimeDuration();
		if (mCloudTimeDuration.size() != 0) {
			duration.setStartTime(mCloudTimeDuration.get(0).getEndTime());
			if (mCloudTimeDuration.size() == 1) {
				duration.setEndTime(TIME_ENDLESS);
			} else {
				duration.setEndTime(mCloudTimeDuration.get(1).getStartTime());
			}
		}
		return duration;
	}

	/**
	 * Finds the gap next to oldtime. If oldtime falls between ranges and isNoOldTimeCanGet is
	 * true, it moves on to the gap below the next older range; otherwise it returns the gap
	 * directly below range startPosition. Example with (100,80),(60,40) and oldtime 70, where the
	 * search gives 0.5: flag false returns (80,60), flag true returns (40, TIME_ENDLESS).
	 */
	synchronized CloudSyncRequestTimeDuration getInEmptyTime(List<CloudSyncRequestTimeDuration> mCloudTimeDuration,long oldtime, boolean isNoOldTimeCanGet) {
        if(mCloudTimeDuration == null){
            return null;
        }
		CloudSyncRequestTimeDuration duration = new CloudSyncRequestTimeDuration();
		
		double start = midSearchStart(mCloudTimeDuration, oldtime);
		
		int startPosition = (int)start;
		double startX = start - startPosition;
		if (startX > 0.0&&isNoOldTimeCanGet) {
			startPosition = startPosition+1;
			// A position equal to size means oldtime is older than every range, so the gap opens
			// below the last range.
			if (startPosition==mCloudTimeDuration.size()) {
				duration.setStartTime(mCloudTimeDuration.get(startPosition-1).getEndTime());
				duration.setEndTime(TIME_ENDLESS);
			} else {
				duration.setStartTime(mCloudTimeDuration.get(startPosition).getEndTime());
				if (startPosition==mCloudTimeDuration.size()-1) {
					duration.setEndTime(TIME_ENDLESS);
				}else {
					duration.setEndTime(mCloudTimeDuration.get(startPosition+1).getStartTime());
				}
			}
		}else {
			// Reached when oldtime is inside range startPosition, is newer than all ranges
			// (position 0), or the flag is false with oldtime in the gap below startPosition.
			duration.setStartTime(mCloudTimeDuration.get(startPosition).getEndTime());
			if (startPosition==mCloudTimeDuration.size()-1) {
				duration.setEndTime(TIME_ENDLESS);
			}else {
				duration.setEndTime(mCloudTimeDuration.get(startPosition+1).getStartTime());
			}
		}
		
		
		return duration;
	}

	/** 
	 * 查找该返回跟存储的哪个时间区间的重合部分（starttime），如没有则返回存储的哪个时间区间之间(+0.5)
	 * @param mCloudTimeDurationList 要搜索的存储（合并去重后的）返回列表
	 * @param getTime 要查寻的时间
	 */
	private double midSearchStart(
                                  List<CloudSyncRequestTimeDuration> mCloudTimeDurationList, long getTime) {
		
		// Binary search over the descending list: a time newer than mid's startTime moves left,
		// and one older than mid's endTime moves right. On a miss, the last move tells which side
		// of the last mid the time is on: +0.5 after moving right, -0.5 after moving left. An
		// empty list gives -0.5.
		boolean isLeft = false;
		int start = 0;
		int mid = 0;
		int end = mCloudTimeDurationList.size() - 1;
		while (start <= end) {
			mid = (start + end) / 2;
			if (getTime <= mCloudTimeDurationList.get(mid).getStartTime()&&getTime >= mCloudTimeDurationList.get(mid).getEndTime()) {
				return mid;
			}
			if (getTime > mCloudTimeDurationList.get(mid).getStartTime()) {
				end = mid - 1;
				isLeft = false;
			}
			// Needs startTime >= endTime; then at most one of the two moves applies in each pass.
			if (getTime < mCloudTimeDurationList.get(mid).getEndTime()) {
				start = mid + 1;
				isLeft = true;
			}
		}
		if (isLeft) {
			return mid + 0.5;
		}else {
			return mid - 0.5;
		}
	
	}
	
	/** 
	 * 查找该返回跟存储的哪个时间区间的重合部分（结束时间），如没有则返回存储的哪个时间区间之间(+0.5)
	 * @param mCloudTimeDurationList 要搜索的存储（合并去重后的）返回列表
	 * @param getTime 要查寻的时间
	 */
	private double midSearchEnd(List<CloudSyncRequestTimeDuration> mCloudTimeDurationList, long getTime) {
		// Same search as midSearchStart, applied here to the older bound of the new range.
		boolean isLeft = false;
		int start = 0;
		int mid = 0;
		int end = mCloudTimeDurationList.size() - 1;
		while (start <= end) {
			mid = (start + end) / 2;
			if (getTime <= mCloudTimeDurationList.get(mid).getStartTime()&&getTime >= mCloudTimeDurationList.get(mid).getEndTime()) {
				return mid;
			}
			if (getTime > mCloudTimeDurationList.get(mid).getStartTime()) {
				end = mid - 1;
				isLeft = false;
			}
			if (getTime < mCloudTimeDurationList.get(mid).getEndTime()) {
				start = mid + 1;
				isLeft = true;
			}
		}
		if (isLeft) {
			return mid + 0.5;
		}else {
			return mid - 0.5;
		}
	}
	
	/*********************************************** 读写时间轴 *********************************************************/

	/**
	 * 读取已经拉过的消息区间
	 */
	synchronized List<CloudSyncRequestTimeDuration> getSyncSucTimeLine(String identifer, String userWw, Context context) {
	    // On the first call, fills the cache from the 40 rows with the highest _id, with the limit
	    // passed inside the sort-order argument. Any other conversation is read on demand further
	    // down.
	    if(mCloudSucTimeDurationMap == null) {
	        mCloudSucTimeDurationMap = new HashMap<String, List<CloudSyncRequestTimeDuration>>();
	        
            Cursor cursor = null;
            try {
                cursor = DataBaseUtils.doContentResolverQueryWrapper(context, ContactsConstract.CloudMsgTimeLine.CONTENT_URI, userWw, null, null, null,  " _id desc limit 40");
                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String conversationId = cursor.getString(cursor.getColumnIndex("conversationid"));
                        String timeLineStr = cursor.getString(cursor.getColumnIndex("messageTimeLine"));
                        // A row whose JSON fails to parse is skipped, so its conversation stays
                        // out of the cache.
                        try {
                            JSONObject timeLineObject = new JSONObject(timeLineStr);
                            if(timeLineObject != null){
                                JSONArray timeArray = timeLineObject.getJSONArray("timeline");
                                List<CloudSyncRequestTimeDuration> duration = new ArrayList<CloudSyncRequestTimeDuration>();
                                if(timeArray != null){
                                    for (int i = 0; i < timeArray.length(); i++) {
                                        JSONObject timeObject = timeArray.getJSONObject(i);
                                        duration.add(new CloudSyncRequestTimeDuration(timeObject.getLong("starttime"), timeObject.getLong("endtime")));
                                    }
                                }
                                mCloudSucTimeDurationMap.put(conversationId, duration);
                            }
                        } catch (JSONException e) {
                        }
                        cursor.moveToNext();
                    }
                }            
            } finally{
                if(cursor != null){
                    cursor.close();
                }
            }
	    }
	    
	    // Returns the cached list itself, so a caller's edits to it change the cache.
	    if(mCloudSucTimeDurationMap.containsKey(identifer)){
	        return mCloudSucTimeDurationMap.get(identifer);
	    }

	    Cursor cursor = null;
		try {
		    StringBuilder sb = new StringBuilder();
		    sb.append("conversationid = ?");
            cursor = DataBaseUtils.doContentResolverQueryWrapper(context, ContactsConstract.CloudMsgTimeLine.CONTENT_URI, userWw, null, sb.toString(), new String[]{identifer}, null);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String conversationId = cursor.getString(cursor.getColumnIndex("conversationid"));
                    String timeLineStr = cursor.getString(cursor.getColumnIndex("messageTimeLine"));
                    try {
                        JSONObject timeLineObject = new JSONObject(timeLineStr);
                        if(timeLineObject != null){
                            JSONArray timeArray = timeLineObject.getJSONArray("timeline");
                            List<CloudSyncRequestTimeDuration> duration = new ArrayList<CloudSyncRequestTimeDuration>();
                            if(timeArray != null){
                                for (int i = 0; i < timeArray.length(); i++) {
                                    JSONObject timeObject = timeArray.getJSONObject(i);
                                    duration.add(new CloudSyncRequestTimeDuration(timeObject.getLong("starttime"), timeObject.getLong("endtime")));
                                }
                            }
                            mCloudSucTimeDurationMap.put(conversationId, duration);
                        }
                    } catch (JSONException e) {
                    }
                    cursor.moveToNext();
                }
            }else{
                    // No row yet: cache an empty list and insert a row with an empty timeline, so
                    // the conversationid=? updates in writeTimeLineFile and
                    // insertBatchTimeLineWithOneTransaction have a row to match.
                    mCloudSucTimeDurationMap.put(identifer, new ArrayList<CloudSyncRequestTimeDuration>());
                    JSONObject timeLineObject = new JSONObject();
                    JSONArray array = new JSONArray();
                    timeLineObject.put("timeline", array);
                    ContentValues values = new ContentValues();
            		values.put("conversationid", identifer);
            		values.put("messageTimeLine", timeLineObject.toString());
            		DataBaseUtils.insertValue(context, ContactsConstract.CloudMsgTimeLine.CONTENT_URI, userWw, values);
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
			    cursor.close();
			}
		}
	    
		return mCloudSucTimeDurationMap.get(identifer);
	}
	
	/**
	 * Writes each conversation's ranges in the same JSON shape, with one updateValue call per
	 * entry. Being static, it locks the class rather than the singleton and leaves the cache
	 * unchanged. An exception stops the remaining entries.
	 */
	public synchronized static void insertBatchTimeLineWithOneTransaction(Map<String,List<CloudSyncRequestTimeDuration>> changedTimes, String userWw, Context context) {
        try {
            if(changedTimes == null || changedTimes.isEmpty()){
                return;
            }
            for (Map.Entry<String, List<CloudSyncRequestTimeDuration>> entry : changedTimes.entrySet())
            {
                JSONObject timeLineObject = new JSONObject();
                JSONArray array = new JSONArray();
                for (int i = 0; i < entry.getValue().size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("starttime", entry.getValue().get(i).getStartTime());
                    object.put("endtime", entry.getValue().get(i).getEndTime());
                    array.put(i, object);
                }
                timeLineObject.put("timeline", array);
                ContentValues values = new ContentValues();
                values.put("conversationid", entry.getKey());
                values.put("messageTimeLine", timeLineObject.toString());
                DataBaseUtils.updateValue(context, ContactsConstract.CloudMsgTimeLine.CONTENT_URI, userWw, "conversationid=?", new String[] { entry.getKey() }, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
     * 更新时间漫游表内的漫游轴
	 * @param identifer
	 * @param mCloudTimeDuration
	 * @param userWw 
	 * @param context 
	 */
	synchronized List<CloudSyncRequestTimeDuration> writeTimeLineFile(String identifer,List<CloudSyncRequestTimeDuration> mCloudTimeDuration, String userWw, Context context) {
	    // Puts the list into the cache before writing, so the cache changes even when the database
	    // update fails. The returned value is the same list that was passed in.
	    if(mCloudSucTimeDurationMap == null){
	        mCloudSucTimeDurationMap = new HashMap<String, List<CloudSyncRequestTimeDuration>>();
	    }
	    mCloudSucTimeDurationMap.put(identifer, mCloudTimeDuration);
		try {
			JSONObject timeLineObject = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < mCloudTimeDuration.size(); i++) {
				JSONObject object = new JSONObject();
				object.put("starttime", mCloudTimeDuration.get(i).getStartTime());
				object.put("endtime", mCloudTimeDuration.get(i).getEndTime());
				array.put(i, object);
			}
			timeLineObject.put("timeline", array);
			LogHelper.d("im@roaming", "[Roaming-writeTimeLine]FilewriteTimeLineFile timeline=" + array);
			ContentValues values = new ContentValues();
			values.put("conversationid", identifer);
			values.put("messageTimeLine", timeLineObject.toString());
			DataBaseUtils.updateValue(context, ContactsConstract.CloudMsgTimeLine.CONTENT_URI, userWw, "conversationid=?", new String[] { identifer }, values);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return mCloudSucTimeDurationMap.get(identifer);
	}

	/**
	 * 漫游判断是否存在交集
	 * @param mCloudTimeDuration 已经拉过的消息区间
	 * @param starttime 待拉取区间起始时间
     * @param endtime 待拉取区间结束时间
     * @return true 存在交集，将要拉取的消息区间已经拉取过 
     *         false 已经拉取过的消息区间，不包含待拉取区间
	 */
	synchronized boolean checkTimeLineEmpty(List<CloudSyncRequestTimeDuration> mCloudTimeDuration, long starttime, long endtime) {
            // True only when a single stored range covers the whole request: its newer bound at or
            // above starttime and its older bound at or below endtime. Example: stored (100,40)
            // covers (90,50) but not (110,50). A request covered only by two adjacent ranges gives
            // false.
            if(mCloudTimeDuration == null){
                return false;
            }
	    boolean isContain = false;
	    for (CloudSyncRequestTimeDuration time : mCloudTimeDuration) {
            if (time.getStartTime() >= starttime && time.getEndTime() <= endtime) {
                isContain = true;
                break;
            } 
	    }
	    return isContain;
	}
}
