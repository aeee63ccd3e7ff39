package com.dordarel.vwetr.ad.core.download;

import android.content.Context;

import com.dordarel.vwetr.ad.sdk.AdWebView;

/**
 * Keeps the web view and context that the SD-card cache's downloads belong to.
 */
public class DownloadManagerHelper {

	private final AdWebView webView;
	private final Context context;

	public DownloadManagerHelper(AdWebView webView, Context context) {
		this.webView = webView;
		this.context = context;
	}
}
