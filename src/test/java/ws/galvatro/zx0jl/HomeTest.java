/*
 * Robolectric tests for Home's settings switches, its close dialog and its ad wall. Each switch is
 * an image showing on or off, backed by a preference string "1" or "0" under a key. setUp resets
 * phone state before every test, and imageOf tells on from off by the resource id of the current
 * drawable.
 */
package ws.galvatro.zx0jl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import SoltaRia.helper_SharedPreferences;

import com.dordarel.vwetr.ad.sdk.AdWallView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Parallel to KEYS: SWITCHES[i] is the image whose state is stored under KEYS[i], so
     * reordering one array without the other breaks both switch tests.
     */
    private static final int[] SWITCHES = { R.id.check_external_image, R.id.tip_view_file_image,
            R.id.prompt_opera_image, R.id.decom_prompt_image };
    private static final String[] KEYS = { "check_external", "tip_view_file", "prompt_opera", "decom_prompt" };

    @Before
    public void setUp() {
        TestSupport.phone();
    }

    /**
     * Compares drawables by the R.drawable id they were created from, because the Drawable objects
     * themselves differ on each set.
     */
    private static int imageOf(Home home, int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartStoresOnAndShowsFourSwitchesOn() {
        // Nothing is stored beforehand, so setup has to write "1" for every key itself.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(View.VISIBLE, home.findViewById(SWITCHES[i]).getVisibility());
            assertEquals(R.drawable.on, imageOf(home, SWITCHES[i]));
            assertEquals("1", helper_SharedPreferences.get_str_sp(KEYS[i], home));
        }
    }

    @Test
    public void tapsFlipEachSwitchAndSurviveARestart() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            // One click flips a switch from on to off, and the preference is written at once.
            home.findViewById(SWITCHES[i]).performClick();
            assertEquals(R.drawable.off, imageOf(home, SWITCHES[i]));
            assertEquals("0", helper_SharedPreferences.get_str_sp(KEYS[i], home));
        }
        // app_comment is gone once every switch is off; the end of the test shows that turning
        // prompt_opera back on brings it back.
        assertEquals(View.GONE, home.findViewById(R.id.app_comment).getVisibility());

        // A second Home reads what the first stored, so the off state and the hidden comment
        // survive a restart.
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(R.drawable.off, imageOf(again, R.id.check_external_image));
        assertEquals(View.GONE, again.findViewById(R.id.app_comment).getVisibility());
        again.findViewById(R.id.prompt_opera_image).performClick();
        assertEquals(R.drawable.on, imageOf(again, R.id.prompt_opera_image));
        assertEquals(View.VISIBLE, again.findViewById(R.id.app_comment).getVisibility());
    }

    @Test
    public void backAsksCloseAndOkFinishesEveryRegisteredScreen() {
        // Set up before Home so that a second screen is alive when the close dialog is confirmed;
        // both must end up finishing.
        ActivityController<Show_zip> other = Robolectric.buildActivity(Show_zip.class).setup();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Back does not finish Home directly; it shows a dialog whose message is the "close"
        // string.
        home.onBackPressed();
        AlertDialog dialog = TestSupport.dialog();
        assertEquals(TestSupport.text(R.string.close), TestSupport.message(dialog));
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertTrue(other.get().isFinishing());
    }

    @Test
    public void theAdWallIsAddedToItsPlace() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RelativeLayout place = home.findViewById(R.id.ad_relative);
        // Exactly one child, so the ad wall must be added once per Home.
        assertEquals(1, place.getChildCount());
        assertSame(AdWallView.class, place.getChildAt(0).getClass());
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, place.getChildAt(0).getLayoutParams().height);
    }
}
