/*
 * Two Parcelable holders that travel as intent extras. PlayerProperties carries a callback name, a
 * start style and a mute flag, and ExpandDimensions carries a rectangle's x, y, width and height.
 * Each writeToParcel writes its fields in the same order that its CREATOR reads them back, so
 * adding or reordering a field means changing both together.
 */
package com.dordarel.vwetr.ad.core.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an ad page hands to PlayerActivity: how to play, and where on the screen.
 */
public class PlayerData {

	public static class PlayerProperties implements Parcelable {
		private String completeCallback;
		private String startStyle;
		private boolean audioMuted;

		public PlayerProperties(String completeCallback, String startStyle, boolean audioMuted) {
			this.completeCallback = completeCallback;
			this.startStyle = startStyle;
			this.audioMuted = audioMuted;
		}

		public String getCompleteCallback() {
			return completeCallback;
		}

		public void setStartStyle(String startStyle) {
			this.startStyle = startStyle;
		}

		public boolean isAudioMuted() {
			return audioMuted;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(completeCallback);
			out.writeString(startStyle);
			// The flag travels as an int, 1 for muted and 0 otherwise.
			out.writeInt(audioMuted ? 1 : 0);
		}

		public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
			public PlayerProperties createFromParcel(Parcel in) {
				// Java evaluates arguments left to right, so these reads follow the write order:
				// callback, style, then flag, with only 1 read as muted.
				return new PlayerProperties(in.readString(), in.readString(), in.readInt() == 1);
			}

			public PlayerProperties[] newArray(int size) {
				return new PlayerProperties[size];
			}
		};
	}

	public static class ExpandDimensions implements Parcelable {
		public int x;
		public int y;
		public int width;
		public int height;

		public ExpandDimensions(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(x);
			out.writeInt(y);
			out.writeInt(width);
			out.writeInt(height);
		}

		public static final Parcelable.Creator<ExpandDimensions> CREATOR = new Parcelable.Creator<ExpandDimensions>() {
			public ExpandDimensions createFromParcel(Parcel in) {
				// The four reads fill x, y, width and height in the order writeToParcel wrote
				// them; for example (10, 20, 300, 200) comes back unchanged.
				return new ExpandDimensions(in.readInt(), in.readInt(), in.readInt(), in.readInt());
			}

			public ExpandDimensions[] newArray(int size) {
				return new ExpandDimensions[size];
			}
		};
	}
}
