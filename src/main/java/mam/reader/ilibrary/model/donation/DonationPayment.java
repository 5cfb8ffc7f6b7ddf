/*
 * Holds a payment's method name, total, and transaction and expiry dates from JSON. The dates are
 * kept as the raw JSON strings with no date parsing, and absent keys give empty strings or 0.
 */
package mam.reader.ilibrary.model.donation;

import org.json.JSONObject;

public class DonationPayment {

	private String paymentMethod;
	private int total;
	private String transactionDate;
	private String expiredDate;

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public int getTotal() {
		return total;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public static DonationPayment Parse(JSONObject json) {
		DonationPayment payment = new DonationPayment();
		payment.paymentMethod = json.optString("payment_method");
		payment.total = json.optInt("total");
		payment.transactionDate = json.optString("transaction_date");
		payment.expiredDate = json.optString("expired_date");
		return payment;
	}
}
