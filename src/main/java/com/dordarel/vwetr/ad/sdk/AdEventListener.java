package com.dordarel.vwetr.ad.sdk;

/**
 * Listener to receive events of an ad view.
 */
public interface AdEventListener {
  
  /**
   * Called after an ad is loaded.
   * 
   * @param wqAdView
   *          the ad view originating the event
   */
  public void onWQAdReceived(AdWallView wqAdView);
  
  /**
   * Called when an ad is dismissed.
   * 
   * @param wqAdView
   *          the ad view originating the event
   */
  public void onWQAdDismiss(AdWallView wqAdView);
  
  /**
   * Called if the ad could not be loaded.
   * 
   * @param wqAdView
   *          the ad view originating the event 
   */
  public void onWQAdFailed(AdWallView wqAdView);
}
