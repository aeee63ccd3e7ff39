package com.dordarel.vwetr.g.player;

import java.io.File;
import java.util.Comparator;

/**
 * A {@link Comparator} implementation to compare files based on modified time.
 */
public final class FileModifiedComparator implements Comparator {

	@Override
	public final int compare(Object first, Object second) {
		// Raw Comparator, so a non-File argument throws ClassCastException here.
		File file1 = (File) first;
		File file2 = (File) second;
		// Comparing boxed longs avoids the overflow that subtracting two timestamps into an int
		// could cause; older files sort first.
		return Long.valueOf(file1.lastModified()).compareTo(
				file2.lastModified());
	}
}
