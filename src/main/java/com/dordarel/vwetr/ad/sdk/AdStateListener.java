/*
 * Callbacks an ad reports to its host: request failure, receipt with a boolean result,
 * presentation, dismissal and close.
 */
package com.dordarel.vwetr.ad.sdk;

public interface AdStateListener {

	/**
	 * 广告数据请求失败时的回调
	 */
	public void onFailed();

	/**
	 * 广告消失时的回调
	 */
	public void onDismiss();

	/**
	 * 广告数据请求成功时的回调
	 */
	public void onReceived(boolean result);

	/**
	 * 广告展现时的回调
	 */
	public void onPresent();

	/**
	 * 广告关闭时的回调
	 */
	public void onClose();

}
