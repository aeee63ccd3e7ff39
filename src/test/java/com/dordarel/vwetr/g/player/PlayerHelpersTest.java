/*
 * Robolectric tests for three small player helpers: label lookup in NavigationAction, the ordering
 * FileModifiedComparator gives by modification time, and the filtering OrientationReceiver applies
 * before telling its OrientationSource.
 */
package com.dordarel.vwetr.g.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dordarel.vwetr.ad.core.view.OrientationSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void labelsAndFileAges() throws Exception {
        // Lookup ignores letter case, and an unknown label or null gives null instead of throwing.
        assertEquals(NavigationAction.CLOSE, NavigationAction.fromLabel("Close"));
        assertEquals(NavigationAction.REFRESH, NavigationAction.fromLabel("refresh"));
        assertNull(NavigationAction.fromLabel("up"));
        assertNull(NavigationAction.fromLabel(null));

        File old = folder.newFile("old");
        File recent = folder.newFile("recent");
        // Times are in milliseconds; the file changed at 1000 sorts before the one changed at
        // 5000, and a file compared with itself gives 0.
        old.setLastModified(1000);
        recent.setLastModified(5000);
        FileModifiedComparator comparator = new FileModifiedComparator();
        assertTrue(comparator.compare(old, recent) < 0);
        assertTrue(comparator.compare(recent, old) > 0);
        assertEquals(0, comparator.compare(old, old));
    }

    @Test
    public void theSourceHearsOnlyRealOrientationChanges() {
        // Held in an array so the anonymous source can read the value the test changes later.
        final int[] orientation = { 1 };
        final List<Integer> heard = new ArrayList<Integer>();
        OrientationReceiver receiver = new OrientationReceiver(new OrientationSource() {
            public int getOrientation() {
                return orientation[0];
            }

            public void onOrientationChanged(int value) {
                heard.add(value);
            }
        });
        Intent changed = new Intent(Intent.ACTION_CONFIGURATION_CHANGED);
        // Orientation is still 1, so this configuration change is not reported.
        receiver.onReceive(null, changed);
        orientation[0] = 2;
        // The orientation is now 2, but a screen-on intent is not a configuration change and is
        // ignored.
        receiver.onReceive(null, new Intent(Intent.ACTION_SCREEN_ON));
        receiver.onReceive(null, changed);
        // The first change reports 2; the repeat finds the same value and reports nothing, leaving
        // a single entry.
        receiver.onReceive(null, changed);
        assertEquals(java.util.Arrays.asList(2), heard);
    }
}
