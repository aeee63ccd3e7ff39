// Stand-in for the banner ad network's settings class (ad services are not rebuilt here):
// it keeps the ids and key it is given, and what was applied, and logs it. No network.
package app.banner;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SettingsApplier {

    private static final String TAG = "SettingsApplier";

    private int firstId;
    private int secondId;
    private String key;
    /** Every apply in order, as "primary:first,second,key" or "secondary:first,second,key". */
    public static final List<String> applied = new ArrayList<String>();

    public void setFirstId(int firstId) {
        this.firstId = firstId;
    }

    public void setSecondId(int secondId) {
        this.secondId = secondId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void applyPrimary(Activity activity) {
        apply("primary", activity);
    }

    public void applySecondary(Activity activity) {
        apply("secondary", activity);
    }

    private void apply(String which, Activity activity) {
        String settings = which + ":" + firstId + "," + secondId + "," + key;
        applied.add(settings);
        Log.i(TAG, "applied " + settings + " for " + activity.getClass().getSimpleName());
    }
}
