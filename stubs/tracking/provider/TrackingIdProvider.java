// Stand-in for a tracking-id library: it loads, or makes once at random, an id kept in the
// app's private preferences.
package tracking.provider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TrackingIdProvider {

    private static final String PREFS = "tracking_id";
    private static String id;

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
    }

    public static boolean isAvailable() {
        return id != null;
    }

    public static String getId() {
        return id;
    }
}
