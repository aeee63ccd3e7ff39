package com.dordarel.vwetr.ad.sdk;

public interface SplashAdListener {

	/**
	 * 开屏广告展现时的回调
	 */
	public void onSplashPresent();

	/**
	 * 开屏广告消失时的回调
	 */
	public void onSplashDismiss();

	/**
	 * 广告数据请求成功时的回调
	 * @param result 请求结果
	 */
	public void onSplashAdRequestLoaded(boolean result);

	/**
	 * 广告数据请求失败时的回调
	 */
	public void onSplashAdRequestFailed();

}
