package com.dordarel.ads.ad.sdk.core.transfer;

import android.webkit.WebChromeClient;

/**
 * The SDK's chrome client; subclasses show the page's loading progress in onProgressChanged.
 */
public class ProgressChromeClient extends WebChromeClient {
}
