/*
 * Parses a status post, its text and its attached pictures, and moves it between Android
 * components as a Parcelable. parse builds the nested StatusFeed and the PictureFeed list, and
 * each part stays null when its section is absent. The parcel is written and read in the same
 * order, status first and then pictures, so the two methods must change together.
 */
package mam.reader.ilibrary.model.feed;

import java.util.ArrayList;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusItem implements Parcelable {

	private static final String STATUS_FEED = "StatusFeed";
	private static final String PICTURE_FEED = "PictureFeed";

	private StatusFeed statusFeed;
	private ArrayList<PictureFeed> pics;

	public StatusFeed getStatusFeed() {
		return statusFeed;
	}

	public ArrayList<PictureFeed> getPics() {
		return pics;
	}

	static StatusItem parse(JSONObject json) {
		StatusItem item = new StatusItem();
		// optJSONObject returns null when StatusFeed is missing or not an object, which leaves
		// statusFeed null.
		JSONObject status = json.optJSONObject(STATUS_FEED);
		if (status != null) {
			item.statusFeed = new StatusFeed();
			item.statusFeed.text = status.optString("text");
		}
		JSONArray array = json.optJSONArray(PICTURE_FEED);
		if (array != null) {
			item.pics = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject picture = array.optJSONObject(i);
				// Entries that are not objects are skipped, so pics can be shorter than the JSON
				// array.
				if (picture != null) item.pics.add(PictureFeed.parse(picture));
			}
		}
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(statusFeed, flags);
		// writeTypedList and createTypedArrayList both carry a null list as null, so an item
		// without pictures round-trips unchanged.
		dest.writeTypedList(pics);
	}

	public static final Creator<StatusItem> CREATOR = new Creator<StatusItem>() {
		@Override
		public StatusItem createFromParcel(Parcel in) {
			StatusItem item = new StatusItem();
			item.statusFeed = in.readParcelable(StatusFeed.class.getClassLoader());
			item.pics = in.createTypedArrayList(PictureFeed.CREATOR);
			return item;
		}

		@Override
		public StatusItem[] newArray(int size) {
			return new StatusItem[size];
		}
	};

	public static class StatusFeed implements Parcelable {

		private String text;

		public String getText() {
			return text;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text);
		}

		public static final Creator<StatusFeed> CREATOR = new Creator<StatusFeed>() {
			@Override
			public StatusFeed createFromParcel(Parcel in) {
				StatusFeed feed = new StatusFeed();
				feed.text = in.readString();
				return feed;
			}

			@Override
			public StatusFeed[] newArray(int size) {
				return new StatusFeed[size];
			}
		};
	}
}
