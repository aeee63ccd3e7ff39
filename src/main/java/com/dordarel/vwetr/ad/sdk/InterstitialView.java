package com.dordarel.vwetr.ad.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

/**
 * A view that implements interstitial ad.
 */
public class InterstitialView extends AdWallView {

  private ZipAdController adController;
  private InterstitialAdListener listener;
  private AdDisplayMode adMode = AdDisplayMode.EMBEDDED;

  private boolean readyRequested = false;
  private String adSlot;
  private String accountKey;

  /**
   * Adapts view state callbacks to the public listener.
   */
  private AdStateListener listenerAdapter = new AdStateListener() {

    @Override
    public final void onReceived(boolean ready) {
      // A listener is optional; events before setInterstitialAdListener are dropped.
      if (listener != null) {
        listener.onInterstitialAdRequestLoaded(ready);
      }
    }

    @Override
    public final void onPresent() {
      if (listener != null) {
        listener.onInterstitialAdPresent();
      }
    }

    @Override
    public final void onFailed() {
      if (listener != null) {
        listener.onInterstitialAdFailed();
      }
    }

    @Override
    public final void onDismiss() {
      if (listener != null) {
        listener.onInterstitialAdDismiss();
      }
    }

    @Override
    public final void onClose() {
      if (listener != null) {
        listener.onWQAdView();
      }
    }
  };

  public InterstitialView(Context context) {
    super(context);
  }

  public InterstitialView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InterstitialView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public InterstitialView(Context context, AdDisplayMode mode) {
    super(context);
    adMode = mode;
  }

  @Override
  public boolean init(String adSlot, String accountKey) {
    this.adSlot = adSlot;
    this.accountKey = accountKey;
    // The controller is only created when initialization succeeds; otherwise every ad method below
    // throws NullPointerException.
    boolean initialized = initWithPermissions(this.adSlot, this.accountKey);
    if (initialized) {
      adController = new ZipAdController(getContext(), this,
          ZipAdController.ADTYPE_INTERSTITIAL, adMode, adSlot, accountKey);
    }
    return initialized;
  }

  /**
   * Check if there is zip ad available.
   * 
   * @return true if there is ad available.
   */
  public boolean isInterstitialAdReady() {
    // Records that the caller checked readiness, so showAdView can choose the softer log message.
    readyRequested = true;
    return adController.isZipAdReady();
  }

  /**
   * Loads an interstitial ad.
   */
  public void loadInterstitialAd() {
    adController.requestAd();
  }

  /**
   * Stops loading an interstitial ad that has not already been received.
   */
  public void stopLoadingInterstitialAd() {
    adController.cancelAd();
  }

  /**
   * Shows an interstitial ad if it is ready to be displayed.
   */
  public void showInterstitialAd() {
    showAdView();
  }

  /**
   * Sets the listener that receives events for an interstitial ad.
   */
  public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
    this.listener = interstitialAdListener;
    super.setViewCallback(listenerAdapter);
  }

  @Override
  public void showAdView() {
    // Showing is refused unless the controller reports a ready ad; nothing is thrown.
    if (adController.isZipAdReady()) {
      super.showAdView();
      adController.showAd();
    } else {
      if (readyRequested) {
        Log.e("mobileqm", "Interstitial AD is not ready yet.");
      } else {
        Log.e("mobileqm",
            "Interstitial AD is not ready yet. Please call \"isInterstitialAdReady()\" first to check.");
      }
    }
    // Cleared after every show attempt, so each show needs a fresh readiness check to avoid the
    // hint message.
    readyRequested = false;
  }

  @Override
  public void closeAdView() {
    super.closeAdView();
  }

  @Override
  @Deprecated
  public void setAdEventListener(AdEventListener listener) {
    // Ignored; events go through setInterstitialAdListener instead.
    ;
  }

  /**
   * Pauses the video ad. <code>continueVideo()</code> can be used to continue
   * with the video ad.
   */
  public void pauseVideo() {
    pauseAdVideo();
  }

  /**
   * Resumes playing the video ad if it has been previously paused.
   */
  public void continueVideo() {
    resumeVideo();
  }
}
