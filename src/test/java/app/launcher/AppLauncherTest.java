/*
 * Robolectric tests of the launch sequence. Starting Home must record both banner settings,
 * primary before secondary, and then start DownloadService. A bad id in the manifest meta-data
 * must stop everything before any setting is applied. setUp clears the static record in
 * SettingsApplier so each test starts empty.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.banner.SettingsApplier;
import app.download.DownloadService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.galvatro.zx0jl.Home;
import ws.galvatro.zx0jl.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

    @Before
    public void setUp() {
        TestSupport.phone();
        SettingsApplier.applied.clear();
    }

    @Test
    public void homeAppliesTheBannerSettingsThenStartsTheDownloadService() {
        Robolectric.buildActivity(Home.class).setup();
        assertEquals(Arrays.asList("primary:1001,2002,banner-key", "secondary:1001,2002,banner-key"), SettingsApplier.applied);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNonNumberIdStopsTheLaterSteps() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // Putting a word in place of the number under this key makes the parse in setUpAll throw
        // NumberFormatException.
        metaData.putString("a38A4C", "second");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        try {
            AppLauncher.setUpAll(activity);
            fail("a non-number id must throw");
        } catch (NumberFormatException expected) {
        }
        // With this key removed the id is absent, and parsing a missing value throws the same
        // NumberFormatException.
        metaData.remove("t12S4");
        try {
            AppLauncher.configureSecondary(activity);
            fail("a missing id must throw");
        } catch (NumberFormatException expected) {
        }
        // Both failures must happen before any setting is recorded and before any service is
        // started.
        assertEquals(0, SettingsApplier.applied.size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
