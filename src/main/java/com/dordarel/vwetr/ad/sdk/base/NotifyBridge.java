/*
 * Takes view, click and action notifications from a web page and forwards each URL to
 * ReportSender, but only URLs that ReportSender.isMonitorUrl accepts; other URLs are dropped. The
 * ir_ overloads accept their arguments and do nothing.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.monitor.report.ReportSender;

public final class NotifyBridge extends BaseTracker{
	
	private Context context;
	
	public NotifyBridge(Context context) {
		this.context = context;
	}
	
	@JavascriptInterface
	public final void mz_notifyView(String url) {
		// All three mz_ methods run the same check and send; only their names differ.
		if (ReportSender.isMonitorUrl(url)) {
			ReportSender.sendReport(context, url);
		}
	}
	
	@JavascriptInterface
	public final void mz_notifyClick(String url) {
		if (ReportSender.isMonitorUrl(url)) {
			ReportSender.sendReport(context, url);
		}
	}
	
	@JavascriptInterface
	public final void mz_reportAction(String url) {
		if (ReportSender.isMonitorUrl(url)) {
			ReportSender.sendReport(context, url);
		}
	}
	
	/* accepted from the page but intentionally ignored */
	@JavascriptInterface
	public final void ir_notifyView(String adPage, String widContentId, String ircontentURL) {}
	
	@JavascriptInterface
	public final void ir_notifyView(String adPage, String widContentId, String ircontentURL, String sfsId) {}
	
	@JavascriptInterface
	public final void ir_notifyClick(String adPage, String widContentId, String ircontentURL) {}
	
	@JavascriptInterface
	public final void ir_notifyClick(String adPage, String widContentId, String ircontentURL, String sfsId) {}
	
}
