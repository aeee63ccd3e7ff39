package com.dordarel.vwetr.ad.sdk;

/**
 * Listener to receive events of an interstitial ad.
 */
public interface InterstitialAdListener {
  
  /**
   * Called when an interstitial ad request is loaded.
   * 
   * @param ready
   *          whether there is ad to show
   */
  public void onInterstitialAdRequestLoaded(boolean ready);

  /**
   * Called when an interstitial ad is presented.
   */
  public void onInterstitialAdPresent();
  
  /**
   * Called when the interstitial ad is dismissed.
   */
  public void onInterstitialAdDismiss();
  
  /**
   * Fired when the ad view closes.
   */
  public void onWQAdView();
  
  /**
   * Called when the interstitial ad fails.
   */
  public void onInterstitialAdFailed();
  
}
