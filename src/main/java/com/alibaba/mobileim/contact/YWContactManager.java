/*
 * Base for contact managers. Subclasses supply contact lookup and profile loading, while this
 * class only stores four UI hooks: a profile callback, a cross-contact profile callback, a
 * head-click callback and a head-click listener. Each hook is a single slot, so setting it again
 * replaces the previous one and passing null clears it. The getters return null until the matching
 * setter is called. The fields have no synchronization, so any thread rules are up to the callers.
 */
package com.alibaba.mobileim.contact;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

public abstract class YWContactManager {

	private IYWContactProfileCallback mContactProfileCallback;
	private IYWCrossContactProfileCallback mCrossContactProfileCallback;
	private IYWContactHeadClickCallback mContactHeadClickCallback;
	private IYWContactHeadClickListener mContactHeadClickListener;

	public abstract IYWContact getWXIMContact(String userId);

	/**
	 * <p>加载联系人资料</p>
	 * @param contactId
	 * @param callback
	 */
	public abstract void loadContactInfo(final List<String> contactId, final IWxCallback callback);

	public IYWContactProfileCallback getContactProfileCallback() {
		return mContactProfileCallback;
	}

	public void setContactProfileCallback(IYWContactProfileCallback callback) {
		this.mContactProfileCallback = callback;
	}

	public IYWCrossContactProfileCallback getCrossContactProfileCallback() {
		return mCrossContactProfileCallback;
	}

	public void setCrossContactProfileCallback(IYWCrossContactProfileCallback callback) {
		this.mCrossContactProfileCallback = callback;
	}

	public IYWContactHeadClickCallback getContactHeadClickCallback() {
		return mContactHeadClickCallback;
	}

	public void setContactHeadClickCallback(IYWContactHeadClickCallback callback) {
		this.mContactHeadClickCallback = callback;
	}

	public IYWContactHeadClickListener getContactHeadClickListener() {
		return mContactHeadClickListener;
	}

	public void setContactHeadClickListener(IYWContactHeadClickListener listener) {
		this.mContactHeadClickListener = listener;
	}
}
