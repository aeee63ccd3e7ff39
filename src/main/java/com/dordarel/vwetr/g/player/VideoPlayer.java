/*
 * A VideoView that plays the URL stored by setPlayData and reports its lifecycle. attach stores
 * the VideoPlayerListener and registers this view as its own prepared, completion and error
 * listener, while completion goes to the separate PlayerExitListener. setPlayData must run before
 * playVideo or playAudio, because both parse the stored url.
 */
package com.dordarel.vwetr.g.player;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dordarel.vwetr.ad.core.view.PlayerData.PlayerProperties;

/**
 * The ad player: plays one URL as video, or as audio with the picture covered.
 */
public class VideoPlayer extends VideoView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface VideoPlayerListener {
		void onMuteChanged(boolean isMute);

		void onPlaybackStarted();

		void onPrepared();

		void onExit();
	}

	private PlayerProperties properties;
	private String url;
	private VideoPlayerListener listener;
	private PlayerExitListener exitListener;

	public VideoPlayer(Context context) {
		super(context);
	}

	public void setPlayData(PlayerProperties properties, String url) {
		this.properties = properties;
		this.url = url;
	}

	public void attach(ViewGroup container, PlayerProperties properties, VideoPlayerListener listener) {
		this.properties = properties;
		this.listener = listener;
		// Until attach registers these listeners, none of the callbacks below fire.
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
	}

	public void setExitListener(PlayerExitListener exitListener) {
		this.exitListener = exitListener;
	}

	public void playVideo() {
		setVideoURI(Uri.parse(url));
	}

	public void playAudio() {
		// A background on a VideoView is drawn over the picture, so only the sound is left.
		setBackgroundColor(Color.BLACK);
		setVideoURI(Uri.parse(url));
	}

	@Override
	public void start() {
		super.start();
		// The start is reported after super.start, so the listener hears of it even when VideoView
		// defers the start until the media is prepared.
		if (listener != null) {
			listener.onPlaybackStarted();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (listener != null) {
			// Missing properties count as not muted. The mute state is reported before onPrepared,
			// so the listener can set the volume before it starts playback.
			listener.onMuteChanged(properties != null && properties.isAudioMuted());
			listener.onPrepared();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (exitListener != null) {
			exitListener.onComplete();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (listener != null) {
			listener.onExit();
		}
		// Returning true marks the error as handled, so VideoView neither shows its own error
		// dialog nor goes on to call onCompletion.
		return true;
	}
}
