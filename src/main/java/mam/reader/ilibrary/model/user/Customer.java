package mam.reader.ilibrary.model.user;

import org.json.JSONObject;

/**
 * The user's customer record; Profile reads the section but keeps nothing of it.
 */
public class Customer {

	/**
	 * The argument is never read, so any input, null included, yields an empty Customer.
	 */
	public static Customer parse(JSONObject json) {
		return new Customer();
	}
}
