/*
 * Reads three meta-data values from the activity, parses two of them as integers, and passes all
 * three to a SettingsApplier. It runs a primary and then a secondary apply step, then starts
 * DownloadService. setUpAll always runs these in that fixed order.
 */
package app.launcher;

import android.app.Activity;
import android.content.Intent;

import app.banner.SettingsApplier;
import app.download.DownloadService;
import app.meta.MetaDataReader;

public class AppLauncher {

    public static void configureSecondary(Activity activity) {
        SettingsApplier settings = new SettingsApplier();
        // Integer.parseInt throws NumberFormatException when the value read is null or not a
        // decimal integer, and that aborts this whole setup call.
        settings.setFirstId(Integer.parseInt(MetaDataReader.readMetaData(activity, "t12S4")));
        settings.setSecondId(Integer.parseInt(MetaDataReader.readMetaData(activity, "a38A4C")));
        settings.setKey(MetaDataReader.readMetaData(activity, "q27V40"));
        settings.applySecondary(activity);
    }

    public static void configurePrimary(Activity activity) {
        SettingsApplier settings = new SettingsApplier();
        settings.setFirstId(Integer.parseInt(MetaDataReader.readMetaData(activity, "t12S4")));
        settings.setSecondId(Integer.parseInt(MetaDataReader.readMetaData(activity, "a38A4C")));
        settings.setKey(MetaDataReader.readMetaData(activity, "q27V40"));
        settings.applyPrimary(activity);
    }

    private static void startService(Activity activity) {
        activity.startService(new Intent(activity, DownloadService.class));
    }

    public static void setUpAll(Activity activity) {
        configurePrimary(activity);
        configureSecondary(activity);
        startService(activity);
    }
}
