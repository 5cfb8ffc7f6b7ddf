/*
 * Holds a bank name, branch and account number read from JSON, passed between components as a
 * Parcelable of three strings in a fixed order.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BankAccount implements Parcelable {

	private String bankName;
	private String bankBranch;
	private String accountNumber;

	public String getBankName() {
		return bankName;
	}

	public String getBankBranch() {
		return bankBranch;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	/**
	 * Each absent key gives an empty string, so a partially filled JSON object still yields an
	 * account with no null fields.
	 */
	public static BankAccount Parse(JSONObject json) {
		BankAccount account = new BankAccount();
		account.bankName = json.optString("bank_name");
		account.bankBranch = json.optString("bank_branch");
		account.accountNumber = json.optString("account_number");
		return account;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is bank name, branch, account number, and createFromParcel reads in that same
		// order. Reordering only one side would silently swap the strings.
		dest.writeString(bankName);
		dest.writeString(bankBranch);
		dest.writeString(accountNumber);
	}

	public static final Creator<BankAccount> CREATOR = new Creator<BankAccount>() {
		@Override
		public BankAccount createFromParcel(Parcel in) {
			BankAccount account = new BankAccount();
			account.bankName = in.readString();
			account.bankBranch = in.readString();
			account.accountNumber = in.readString();
			return account;
		}

		@Override
		public BankAccount[] newArray(int size) {
			return new BankAccount[size];
		}
	};
}
