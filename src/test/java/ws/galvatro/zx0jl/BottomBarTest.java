/*
 * Robolectric tests for the four bottom-bar icons on Home. Each click must start the matching
 * screen and put the icon back to its normal drawable. When a second mounted removable volume
 * exists and "check_external" is on, the click shows a dialog first, and its OK starts Show_zip
 * with the card path. setUp prepares the storage root before each test builds its own Home, and
 * the press helper pumps the main looper until either an activity start or a showing dialog
 * appears.
 */
package ws.galvatro.zx0jl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.ImageView;

import SoltaRia.helper_SharedPreferences;

import com.example.createzip.Show_File;
import com.example.filemanage.File_Manage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {

    /**
     * The mounted external storage directory from TestSupport.phone; the second test places its
     * fake card folder beside it.
     */
    private File root;

    @Before
    public void setUp() {
        root = TestSupport.phone();
    }

    /**
     * Returns the started intent, or null when the click showed a dialog instead; waitFor fails
     * the test after ten seconds if neither happens.
     */
    private static Intent press(Home home, int iconId) {
        final ShadowActivity shadow = shadowOf(home);
        home.findViewById(iconId).performClick();
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must keep the intent it found.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it is stored the moment it is
        // seen. The dialog is only checked when no intent came.
        TestSupport.waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null
                || TestSupport.dialog() != null && TestSupport.dialog().isShowing());
        return started[0];
    }

    @Test
    public void eachIconOpensItsScreenAndReturnsToItsNormalForm() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Parallel arrays: index i pairs an icon with the drawable it should show after the click
        // and the screen it should start.
        int[] icons = { R.id.home_img, R.id.compress_img, R.id.decompress_img, R.id.file_img };
        int[] normal = { R.drawable.home, R.drawable.compress, R.drawable.decompress, R.drawable.file };
        Class<?>[] screens = { Home.class, Show_File.class, Show_zip.class, File_Manage.class };
        // The same Home is clicked four times; each pass takes exactly one started intent.
        for (int i = 0; i < icons.length; i++) {
            Intent started = press(home, icons[i]);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // No "sd_card" extra is expected without a second volume, unlike the dialog path in
            // the next test.
            assertNull(started.getStringExtra("sd_card"));
            ImageView icon = home.findViewById(icons[i]);
            assertEquals(normal[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aSecondReadableVolumeIsOfferedOnlyWhenCheckExternalIsOn() {
        File card = new File(root.getParentFile(), "sdcard1");
        new File(card, "music").mkdirs();
        // An activity that is built but not set up only serves to reach the StorageManager, so
        // both volumes are registered before the Home under test starts.
        StorageManager storage = (StorageManager) Robolectric.buildActivity(Home.class).get()
                .getApplication().getSystemService(Context.STORAGE_SERVICE);
        UserHandle user = Process.myUserHandle();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", root, "built in", user,
                Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "card", user,
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // With the card present, the decompress click starts nothing directly, so press returns
        // null because a dialog is showing.
        assertNull(press(home, R.id.decompress_img));
        AlertDialog dialog = TestSupport.dialog();
        assertEquals(TestSupport.text(R.string.sd_card), TestSupport.message(dialog));
        // TestSupport.press idles the looper so the button's listener has started Show_zip before
        // the intent is read.
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent external = shadowOf(home).getNextStartedActivity();
        assertEquals(Show_zip.class.getName(), external.getComponent().getClassName());
        // The extra is the card path with a trailing "/", for example ".../sdcard1/".
        assertEquals(card.getPath() + "/", external.getStringExtra("sd_card"));

        // With "check_external" at "0", the compress icon goes straight to Show_File with no
        // extra, even though the card volume is still registered.
        helper_SharedPreferences.set_str_sp("check_external", "0", home);
        Intent direct = press(home, R.id.compress_img);
        assertEquals(Show_File.class.getName(), direct.getComponent().getClassName());
        assertNull(direct.getStringExtra("sd_card"));
    }
}
