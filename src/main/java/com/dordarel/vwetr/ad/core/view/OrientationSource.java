package com.dordarel.vwetr.ad.core.view;

/**
 * Something whose orientation OrientationReceiver watches and tells of a change.
 */
public interface OrientationSource {
	int getOrientation();

	void onOrientationChanged(int orientation);
}
