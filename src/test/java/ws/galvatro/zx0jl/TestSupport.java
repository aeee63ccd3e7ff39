package ws.galvatro.zx0jl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/** What the phone does that the host does not, and small waits for the app's worker threads. */
public final class TestSupport {

    /** Grants the manifest's permissions, mounts storage with 2 GiB free and returns its root. */
    public static File phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        PublicWay.activityList.clear();
        // The host's clock starts near zero; a phone's reads today's date.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        return root;
    }

    /** Runs the main looper until the condition holds, letting background threads post to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog hands the press to its listener through the looper. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    public static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** The "file_name" of each row the list shows. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        if (list.getAdapter() == null) {
            return names;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("file_name")));
        }
        return names;
    }

    public static List<String> sorted(List<String> names) {
        java.util.Collections.sort(names);
        return names;
    }

    public static int position(ListView list, String name) {
        return names(list).indexOf(name);
    }

    /** Lays the list out as a screen would and returns the row that shows the name. */
    public static View row(ListView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position(list, name) - list.getFirstVisiblePosition());
    }

    public static void click(ListView list, String name) {
        int position = position(list, name);
        list.performItemClick(row(list, name), position, position);
    }

    public static boolean longClick(ListView list, String name) {
        int position = position(list, name);
        return list.getOnItemLongClickListener().onItemLongClick(list, row(list, name), position, position);
    }

    /** Taps a back control twice, the second time before the first tap's delayed message is in. */
    public static void doubleTap(View back) throws InterruptedException {
        back.performClick();
        back.performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Removes a folder and all under it, as when storage goes away. */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    /** How many files this process holds open. */
    public static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    public static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }
}
