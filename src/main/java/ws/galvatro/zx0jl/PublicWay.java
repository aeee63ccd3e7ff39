/*
 * Process-wide activity list that Home adds to and that its back-key dialog finishes together.
 */
package ws.galvatro.zx0jl;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	
public static List<Activity> activityList = new ArrayList<Activity>();
}
