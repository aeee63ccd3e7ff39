/*
 * Builds the same phone state as TestSupport.phone, except that it neither clears
 * PublicWay.activityList nor moves the clock forward. It then walks Home's decor view depth first,
 * printing each visible text and image with its resource entry name.
 */
package ws.galvatro.zx0jl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: launches Home as the phone's launcher would and prints what the screen shows.
 * Run it with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchHome {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1<<20 blocks in total and 1<<19 free and available, the same figures
        // TestSupport.phone describes as 2 GiB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        System.out.println("Screen: " + home.getTitle());
        print(home.getWindow().getDecorView());
    }

    /**
     * Returns before the children, so a hidden view hides its whole subtree from the output.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view with no id prints an empty name.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // TextView is tested first, so subclasses such as buttons print as text.
        if (view instanceof TextView) {
            System.out.println("text  " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // A drawable not made from a resource reports id 0 and prints "?".
            System.out.println("image " + id + ": " + (res > 0 ? view.getResources().getResourceEntryName(res) : "?"));
        }
        // The parent line comes before its children, in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
