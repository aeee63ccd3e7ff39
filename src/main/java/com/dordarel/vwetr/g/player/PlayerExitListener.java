package com.dordarel.vwetr.g.player;

/**
 * Receives the events that end the video player.
 */
public interface PlayerExitListener {

	/**
	 * Called when playback ends on its own, as opposed to onDismiss.
	 */
	public void onComplete();
	
	public void onDismiss();
}
