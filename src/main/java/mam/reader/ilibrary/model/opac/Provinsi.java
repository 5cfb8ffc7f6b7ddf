package mam.reader.ilibrary.model.opac;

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
}
