/*
 * Robolectric tests of PlayerActivity. An intent with an action, PlayerProperties and a media URL,
 * plus optional ExpandDimensions, builds a VideoPlayer that starts once prepared. On completion
 * the activity runs the complete callback with the playback position in the logger page and then
 * finishes. Pausing stops playback and remembers the position, which resume restores; an error or
 * a missing action ends or empties the player.
 */
package com.dordarel.vwetr.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dordarel.vwetr.ad.core.view.PlayerData.ExpandDimensions;
import com.dordarel.vwetr.ad.core.view.PlayerData.PlayerProperties;
import com.dordarel.vwetr.g.player.VideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private AdWebView page;

    @Before
    public void setUp() {
        TestSupport.phone();
        page = new AdWebView(Robolectric.buildActivity(Activity.class).setup().get());
        // PlayerActivity sends its callback script to this static page; the first test checks that
        // the activity clears it after finishing.
        PlayerActivity.logger = page;
    }

    /**
     * videoDone is the callback name that the completion script must call.
     */
    private static Intent play(String action) {
        return new Intent().putExtra("action", action)
                .putExtra("player_properties", new PlayerProperties("videoDone", "inline", false))
                .putExtra("expand_url", "http://media.example/clip.mp4");
    }

    private static VideoPlayer player(Activity activity) {
        ViewGroup container = activity.findViewById(android.R.id.content);
        // The player sits one level inside the activity's content view, as the first child of the
        // first child.
        return (VideoPlayer) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aVideoPlaysWhenPreparedAndItsEndRunsTheCompleteCallback() {
        // The rectangle (10, 20, 300, 200) must become a width of 300 and a top margin of 20 on
        // the player's RelativeLayout parameters.
        Intent intent = play("PLAY_VIDEO").putExtra("expand_dimensions", new ExpandDimensions(10, 20, 300, 200));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        VideoPlayer player = player(activity);
        ShadowVideoView video = shadowOf(player);
        assertEquals("http://media.example/clip.mp4", video.getVideoURIString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(20, params.topMargin);

        // Firing the prepared listener by hand stands for the media becoming ready; the activity
        // must then start playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        player.seekTo(4200);
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        // The callback receives the position at completion, 4200 ms, as videoDone(4200), with no
        // trailing semicolon.
        assertEquals("javascript:videoDone(4200)", AdWallViewTest.loaded(page));
        assertNull(PlayerActivity.logger);
    }

    @Test
    public void pauseKeepsThePositionAndResumeSeeksBack() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                play("PLAY_AUDIO")).setup();
        VideoPlayer player = player(controller.get());
        // Without ExpandDimensions the player fills the width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        player.seekTo(1500);
        controller.pause();
        assertEquals(ShadowVideoView.STOP, shadowOf(player).getCurrentVideoState());
        player.seekTo(0);
        // After pause saved 1500, the seek to 0 stands for a lost position, and resume must seek
        // back to 1500.
        controller.resume();
        assertEquals(1500, player.getCurrentPosition());

        // A player error finishes the activity.
        shadowOf(player).getOnErrorListener().onError(null, 1, 0);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutAnActionThePlayerStaysEmpty() {
        // Without an action extra no player is added, so the container stays empty.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("x", 1)).setup().get();
        ViewGroup container = activity.findViewById(android.R.id.content);
        assertEquals(0, ((ViewGroup) container.getChildAt(0)).getChildCount());
    }
}
