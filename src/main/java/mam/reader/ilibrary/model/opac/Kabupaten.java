/*
 * Reads a regency's numeric id and its kab name from JSON; the opt getters make a missing id 0
 * rather than failing.
 */
package mam.reader.ilibrary.model.opac;

import org.json.JSONObject;

/**
 * A regency (kabupaten) of a province.
 */
public class Kabupaten {

	private int id;
	private String kab;

	public int getId() {
		return id;
	}

	public String getKab() {
		return kab;
	}

	public static Kabupaten parse(JSONObject json) {
		Kabupaten kabupaten = new Kabupaten();
		kabupaten.id = json.optInt("id");
		kabupaten.kab = json.optString("kab");
		return kabupaten;
	}
}
