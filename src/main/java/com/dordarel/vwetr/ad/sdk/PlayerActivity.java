/*
 * Plays a video or audio clip full screen and reports the final position to a script callback on
 * exit. onCreate reads the intent extras and uses the "action" value to pick PLAY_VIDEO or
 * PLAY_AUDIO. createPlayer builds a VideoPlayer from the parcelled properties, optional dimensions
 * and URL, then stores it in the players map. onPause and onResume use that map to save and
 * restore the playback position. finish uses it to send the position to the static logger.
 */
package com.dordarel.vwetr.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.dordarel.vwetr.ad.core.view.PlayerData.ExpandDimensions;
import com.dordarel.vwetr.ad.core.view.PlayerData.PlayerProperties;
import com.dordarel.vwetr.g.player.PlayerExitListener;
import com.dordarel.vwetr.g.player.VideoPlayer;
import com.dordarel.vwetr.g.player.VideoPlayer.VideoPlayerListener;
import com.dordarel.vwetr.ad.sdk.AdWebView.PlaybackType;

import java.util.HashMap;
import java.util.Map;

public class PlayerActivity extends Activity {
	/**
	 * Static, so it is shared by every instance; finish sets it to null after the first player
	 * reports, so one assignment yields at most one callback.
	 */
	public static AdWebView logger = null;

	private RelativeLayout container;
	private AudioManager audioManager;
	/**
	 * Holds one player per PlaybackType; a second player of the same type would replace the first.
	 */
	private HashMap<PlaybackType, Object> players = new HashMap<PlaybackType, Object>();
	private String completeCallback = "";
	/**
	 * -1 means no position is waiting to be restored.
	 */
	private int savedPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle extras = getIntent().getExtras();

		container = new RelativeLayout(this);
		container.setBackgroundColor(Color.BLACK);
		container.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setContentView(container);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The extras must be present; valueOf throws IllegalArgumentException for a name that is
		// not a PlaybackType constant.
		String actionText = extras.getString("action");
		if (actionText != null) {
			PlaybackType action = PlaybackType.valueOf(actionText);
			switch (action) {
			case PLAY_VIDEO:
				createPlayer(extras, action).playVideo();
				break;
			case PLAY_AUDIO:
				createPlayer(extras, action).playAudio();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private VideoPlayer createPlayer(Bundle bundle, PlaybackType action) {
		PlayerProperties properties = (PlayerProperties) bundle
				.getParcelable("player_properties");
		// Kept so that finish can build the script call from it.
		completeCallback = properties.getCompleteCallback();
		// The start style is always forced to fullscreen, whatever the properties carried.
		properties.setStartStyle("fullscreen");

		ExpandDimensions dimensions = (ExpandDimensions) bundle
				.getParcelable("expand_dimensions");

		final VideoPlayer player = new VideoPlayer(this);
		player.setPlayData(properties, bundle.getString("expand_url"));

		LayoutParams params;
		// With no dimensions the player fills the screen and is centred; otherwise it is placed
		// absolutely, e.g. x=10, y=20, 300x200 puts a 300x200 box 10px from the left and 20px from
		// the top.
		if (dimensions == null) {
			params = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			params = new LayoutParams(dimensions.width, dimensions.height);
			params.topMargin = dimensions.y;
			params.leftMargin = dimensions.x;
		}
		player.setLayoutParams(params);

		container.addView(player);

		player.attach(container, properties, new VideoPlayerListener() {
			@Override
			public void onMuteChanged(boolean isMute) {
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
			}

			@Override
			public void onPlaybackStarted() {
			}

			@Override
			public void onPrepared() {
				player.start();
			}

			@Override
			public void onExit() {
				PlayerActivity.this.finish();
			}
		});

		players.put(action, player);
		player.setExitListener(new PlayerExitListener() {
			@Override
			public void onComplete() {
				finish();
			}

			@Override
			public void onDismiss() {
				finish();
			}
		});
		return player;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		for (Map.Entry<PlaybackType, Object> entry : players.entrySet()) {
			switch (entry.getKey()) {
			case PLAY_VIDEO:
			case PLAY_AUDIO:
				VideoPlayer player = (VideoPlayer) entry.getValue();
				// There is only one saved slot, so if both types were present, the last player
				// iterated would win.
				savedPosition = player.getCurrentPosition();
				player.stopPlayback();
				break;
			default:
				break;
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		for (Map.Entry<PlaybackType, Object> entry : players.entrySet()) {
			switch (entry.getKey()) {
			case PLAY_VIDEO:
			case PLAY_AUDIO:
				VideoPlayer player = (VideoPlayer) entry.getValue();

				// The position is reset after seeking, so a later resume that had no pause first
				// does not seek again.
				if (savedPosition >= 0) {
					player.seekTo(savedPosition);
					savedPosition = -1;
				}
				break;
			default:
				break;
			}
		}
		super.onResume();
	}

	@Override
	public void finish() {
		// Example: a completeCallback of "onDone" and a position of 4200 runs the script
		// "onDone(4200)".
		super.finish();
		for (Map.Entry<PlaybackType, Object> entry : players.entrySet()) {
			switch (entry.getKey()) {
			case PLAY_VIDEO:
			case PLAY_AUDIO:
				VideoPlayer player = (VideoPlayer) entry.getValue();

				if (logger != null) {
					logger.runScript(completeCallback + "("
							+ player.getCurrentPosition() + ")");
				}
				logger = null;
				break;
			default:
				break;
			}
		}
	}

}
