/*
 * Maps file paths to modification times in milliseconds and answers lookupId with 0 for an unknown
 * path. It crosses a Parcel by writing the whole map as one serializable value, and keeps
 * insertion order, dropping the oldest entry past 300.
 */
package jp.alvetor.gifplayer.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

class TimestampStore implements GalleryContract.IdLookup {
	private final BoundedLinkedMap timestamps; // path -> modified

	TimestampStore() {
		timestamps = new BoundedLinkedMap();
	}

	protected TimestampStore(Parcel in) {
		timestamps = (BoundedLinkedMap) in.readSerializable();
	}

	@Override
	public long lookupId(String path) {
		Long v = this.timestamps.get(path);
		return v == null ? 0 : v;
	}

	void putTimestamp(String path, long millis) {
		this.timestamps.put(path, millis);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.timestamps);
	}

	public static final Parcelable.Creator<TimestampStore> CREATOR = new Parcelable.Creator<TimestampStore>() {
		@Override
		public TimestampStore createFromParcel(Parcel source) {
			return new TimestampStore(source);
		}

		@Override
		public TimestampStore[] newArray(int size) {
			return new TimestampStore[size];
		}
	};

	private final static class BoundedLinkedMap extends LinkedHashMap<String, Long> {

		/**
		 * LinkedHashMap calls this after each insert. Returning true at 301 entries removes the
		 * eldest, so at most 300 remain. Putting an existing path again keeps its original place
		 * in the order.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
			return size() > 300;
		}
	}
}
