package com.dordarel.vwetr.ad.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

/**
 * A view that implements splash ad.
 */
public class SplashView extends AdWallView {

  private ZipAdController adController;
  private SplashAdListener listener;
  private AdDisplayMode adMode = AdDisplayMode.EMBEDDED;

  private boolean readyRequested = false;
  private String adSlot;
  private String accountKey;

  /**
   * Adapts view state callbacks to the splash listener; onClose reports nothing.
   */
  private AdStateListener listenerAdapter = new AdStateListener() {

    @Override
    public final void onReceived(boolean ready) {
      // Events are dropped while no listener is set.
      if (listener != null) {
        listener.onSplashAdRequestLoaded(ready);
      }
    }

    @Override
    public final void onPresent() {
      if (listener != null) {
        listener.onSplashPresent();
      }
    }

    @Override
    public final void onFailed() {
      if (listener != null) {
        listener.onSplashAdRequestFailed();
      }
    }

    @Override
    public final void onDismiss() {
      if (listener != null) {
        listener.onSplashDismiss();
      }
    }

    @Override
    public final void onClose() {

    }
  };

  public SplashView(Context context) {
    super(context);
  }

  public SplashView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SplashView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SplashView(Context context, AdDisplayMode mode) {
    super(context);
    adMode = mode;
  }

  @Override
  public boolean init(String adSlot, String accountKey) {
    this.adSlot = adSlot;
    this.accountKey = accountKey;
    // adController stays null if this fails, so later ad calls throw NullPointerException.
    boolean initialized = initWithPermissions(this.adSlot, this.accountKey);
    if (initialized) {
      adController = new ZipAdController(getContext(), this, ZipAdController.ADTYPE_SPLASH, adMode, this.adSlot, this.accountKey);
    }
    return initialized;
  }

  /**
   * Check if there is zip ad available.
   * 
   * @return <code>true</code> if there is ad available,
   *         <code>false</code> if there is not ad available.
   */
  public boolean isSplashAdReady() {
    // Marks that readiness was checked so showAdView logs the shorter message.
    readyRequested = true;
    return adController.isZipAdReady();
  }

  /**
   * Loads a splash ad.
   */
  public void loadSplashAd() {
    adController.requestAd();
  }

  /**
   * Stops loading a splash ad that has not already been received.
   */
  public void stopLoadingSplashAd() {
    adController.cancelAd();
  }

  /**
   * Shows a splash ad if it is ready to be displayed.
   */
  public void showSplashAd() {
    showAdView();
  }

  /**
   * Sets the listener that receives events for a splash ad.
   */
  public void setSplashAdListener(SplashAdListener splashAdListener) {
    this.listener = splashAdListener;
    super.setViewCallback(listenerAdapter);
  }

  @Override
  public void showAdView() {
    // Only a ready ad is shown; otherwise the attempt is just logged.
    if (adController.isZipAdReady()) {
      super.showAdView();
      adController.showAd();
    } else {
      if (readyRequested) {
        Log.e("mobileqm", "Splash AD is not ready yet.");
      } else {
        Log.e("mobileqm", "Splash AD is not ready yet. Please call \"isSplashAdReady()\" first to check.");
      }
    }
    // Reset after every attempt, ready or not.
    readyRequested = false;
  }

  @Override
  public void closeAdView() {
    super.closeAdView();
  }

  @Override
  @Deprecated
  public void setAdEventListener(AdEventListener listener) {
    // Ignored; use setSplashAdListener instead.
    ;
  }
}
