/*
 * Turns configuration-change broadcasts into orientation callbacks on an OrientationSource, but
 * only when the orientation the source reports differs from the last value seen.
 */
package com.dordarel.vwetr.g.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordarel.vwetr.ad.core.view.OrientationSource;

/**
 * A {@link BroadcastReceiver} to listen to orientation change from the
 * operating system.
 */
public final class OrientationReceiver extends BroadcastReceiver {

	private OrientationSource source;
	private int lastOrientation;

	public OrientationReceiver(OrientationSource source) {
		this.source = source;
		// The baseline is taken here so that a configuration change without rotation fires
		// nothing.
		lastOrientation = this.source.getOrientation();
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Other actions are ignored; a null action would throw.
		if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			int current = source.getOrientation();
			if (current != lastOrientation) {
				lastOrientation = current;
				source.onOrientationChanged(lastOrientation);
			}
		}
	}
}
