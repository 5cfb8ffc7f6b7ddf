package mam.reader.ilibrary.model;

import org.json.JSONObject;

/**
 * One choice of a search filter listing (a category, publisher or library category).
 */
public class FilterKey {

	private int id;
	private String desc;
	private boolean selected;

	public int getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * A missing "id" yields 0 and a missing "desc" an empty string. selected starts false.
	 */
	public static FilterKey parse(JSONObject json, int activeFilter) {
		FilterKey key = new FilterKey();
		key.id = json.optInt("id");
		key.desc = json.optString("desc");
		return key;
	}
}
