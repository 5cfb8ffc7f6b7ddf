/*
 * Holds five string values read from JSON: vacc_no, reference_no, transaction_id, bank_name and
 * bank_tutorial. optString gives an empty string for any absent key. The class is not Parcelable
 * and has no setters, so the parsed values are fixed.
 */
package mam.reader.ilibrary.model.donation;

import org.json.JSONObject;

public class DonationCallback {

	private String vaccNo;
	private String referenceNo;
	private String transactionId;
	private String bankName;
	private String bankTutorial;

	public String getVaccNo() {
		return vaccNo;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getBankName() {
		return bankName;
	}

	public String getBankTutorial() {
		return bankTutorial;
	}

	public static DonationCallback Parse(JSONObject json) {
		DonationCallback callback = new DonationCallback();
		callback.vaccNo = json.optString("vacc_no");
		callback.referenceNo = json.optString("reference_no");
		callback.transactionId = json.optString("transaction_id");
		callback.bankName = json.optString("bank_name");
		callback.bankTutorial = json.optString("bank_tutorial");
		return callback;
	}
}
