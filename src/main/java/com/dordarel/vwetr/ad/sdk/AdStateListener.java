package com.dordarel.vwetr.ad.sdk;

public interface AdStateListener {

	/**
	 * 广告展现时的回调
	 */
	public void onShow();

	/**
	 * 点击广告时的回调
	 */
	public void onClick();

	/**
	 * 广告状态变化时的回调
	 */
	public void onStateChanged(boolean result);

	/**
	 * 广告隐藏时的回调
	 */
	public void onHide();

	/**
	 * 广告关闭时的回调
	 */
	public void onClose();

}
