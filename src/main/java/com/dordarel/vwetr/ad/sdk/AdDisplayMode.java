/*
 * Two ways an ad can be shown: embedded in the host layout, or as a floating popup layer.
 */
package com.dordarel.vwetr.ad.sdk;

public enum AdDisplayMode {

	/**
	 * 嵌入式广告
	 */
	EMBEDDED,
	
	/**
	 * 浮层式广告
	 */
	POPUP;
}
