/*
 * Stores and reads string and boolean values in one private preferences file, which every method
 * opens through prefs, so all callers share one set of keys. Each write uses commit, which blocks
 * until the file is written.
 */
package SoltaRia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small static wrapper over the app's one private preferences file.
 */
public class helper_SharedPreferences {

	private static final String PREFS_NAME = "zx0jl_settings";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// The stored string, or "" when the key is absent.
	public static String get_str_sp(String key, Context context) {
		return prefs(context).getString(key, "");
	}

	public static void set_str_sp(String key, String value, Context context) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean get_bool_sp(String key, Context context) {
		// An absent key reads as false, so a stored false and a missing key cannot be told apart.
		return prefs(context).getBoolean(key, false);
	}

	public static void set_bool_sp(String key, boolean value, Context context) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Removes the key whatever type it holds; later reads return the defaults, "" or false.
	 */
	public static void clear_sharePref(String key, Context context) {
		prefs(context).edit().remove(key).commit();
	}
}
