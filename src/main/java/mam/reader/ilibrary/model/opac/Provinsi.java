/*
 * Reads a province's numeric id and its prov name from JSON; a missing id becomes 0 instead of an
 * error.
 */
package mam.reader.ilibrary.model.opac;

import org.json.JSONObject;

/**
 * A province (provinsi).
 */
public class Provinsi {

	private int id;
	private String prov;

	public int getId() {
		return id;
	}

	public String getProv() {
		return prov;
	}

	public static Provinsi parse(JSONObject json) {
		Provinsi provinsi = new Provinsi();
		provinsi.id = json.optInt("id");
		provinsi.prov = json.optString("prov");
		return provinsi;
	}
}
