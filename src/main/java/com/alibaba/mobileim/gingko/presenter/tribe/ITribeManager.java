/*
 * Declares the tribe manager contract. Local reads such as getTribes, getSingleTribe and
 * getTribeShowName return values directly, while the sync, create, join, quit, block and modify
 * operations report through an IWxCallback. It also registers IYWTribeChangeListener instances and
 * keeps a loaded flag that isTribeLoaded reads.
 */
package com.alibaba.mobileim.gingko.presenter.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;

import java.util.List;

public interface ITribeManager {
	public List<ITribe> getTribes();
	
	
	public void syncTribes(IWxCallback Wxcallback);
	
	public void createTribe(IWxCallback Wxcallback,String TribeName, String TribeAnnounce, List<String> TribeUsers);
	
	
	public ITribe getSingleTribe(long tribeId);
	
    public void getLocalMembers(long tribeId, IWxCallback Wxcallback);
    	
	public void getMembers(long tribeId, IWxCallback Wxcallback);
	
	public String getTribeShowName(long tribeId, String userId);
	
	/**
	 * Unlike the other callback methods, this one also returns an ITribe directly.
	 */
	public ITribe getTribeInfo(long tribeID, IWxCallback Wxcallback);
	
	public void blockTribe(ITribe mTribe, IWxCallback Wxcallback);
	
	public void unblockTribe(ITribe mTribe, IWxCallback Wxcallback);
	
	public void quitTribeFromServer(long tribeID, IWxCallback Wxcallback);
	
	public void joinTribe(long tribeId, IWxCallback Wxcallback);
	
    public void modifyTribeInfo(long tid, String tribeName, String announce, IWxCallback Wxcallback);
    
    public String getTribeRole(String id, long tid);

    public void addTribeListener(IYWTribeChangeListener listener);
   
    public void removeTribeListener(IYWTribeChangeListener listener);
    
    public void setTribeLoeaded(boolean loaded);
    
    public boolean isTribeLoaded();
}
