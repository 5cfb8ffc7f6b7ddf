package mam.reader.ilibrary.model.olcm;

/**
 * The local library server (DLS) the app works against when offline.
 */
public class DLS {

	private int id;
	private String name;
	private String link;

	/**
	 * All fields are fixed at construction; only id has a getter.
	 */
	public DLS(int id, String name, String link) {
		this.id = id;
		this.name = name;
		this.link = link;
	}

	public int getId() {
		return id;
	}
}
