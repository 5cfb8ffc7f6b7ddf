/*
 * Parses a donation summary: the books to donate, the payment methods offered, a total cost, and
 * an optional order record built from a nested object. The books and payments lists are created
 * only when their JSON arrays are present. Each list stays null when its key is missing and is
 * empty only when its array is empty. A Parcel round trip keeps the same shape: typed lists
 * preserve null versus empty, and the order travels as a nested Parcelable.
 */
package mam.reader.ilibrary.model.donation;

import java.util.ArrayList;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Donation implements Parcelable {

	private static final String BOOKS = "Donations_list";
	private static final String PAYMENTS = "Payment_methods";
	private static final String DONATION_ORDER = "Donation_order";

	private ArrayList<DonationBook> books;
	private ArrayList<DonationPaymentMethod> payments;
	private int totalCost;
	private DonationOrder donationOrder;

	public ArrayList<DonationBook> getBooks() {
		return books;
	}

	public ArrayList<DonationPaymentMethod> getPayments() {
		return payments;
	}

	public int getTotalCost() {
		return totalCost;
	}

	public DonationOrder getDonationOrder() {
		return donationOrder;
	}

	public void setDonationOrder(DonationOrder donationOrder) {
		this.donationOrder = donationOrder;
	}

	public static Donation Parse(JSONObject json) {
		Donation donation = new Donation();
		donation.totalCost = json.optInt("total_cost");
		// Elements that are not JSON objects are skipped, so books can be shorter than the array.
		// For example, [{...}, 5] yields one book.
		JSONArray array = json.optJSONArray(BOOKS);
		if (array != null) {
			donation.books = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject book = array.optJSONObject(i);
				if (book != null) donation.books.add(DonationBook.Parse(book));
			}
		}
		array = json.optJSONArray(PAYMENTS);
		if (array != null) {
			donation.payments = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject method = array.optJSONObject(i);
				if (method != null) donation.payments.add(DonationPaymentMethod.parse(method));
			}
		}
		// DonationOrder has no parse method, so its private fields are filled here directly, which
		// the nesting allows. Absent keys give 0 or empty strings.
		JSONObject order = json.optJSONObject(DONATION_ORDER);
		if (order != null) {
			DonationOrder o = new DonationOrder();
			o.orderId = order.optString("order_id");
			o.paymentMethodId = order.optInt("payment_method_id");
			o.paymentMethodCode = order.optString("payment_method_code");
			o.paymentMethod = order.optString("payment_method");
			o.totalDonationCost = order.optInt("total_donation_cost");
			o.reward = order.optInt("reward");
			o.totalPayment = order.optInt("total_payment");
			donation.donationOrder = o;
		}
		return donation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel: books, payments, totalCost, then the order. A
		// null list or order is written as a marker and read back as null.
		dest.writeTypedList(books);
		dest.writeTypedList(payments);
		dest.writeInt(totalCost);
		dest.writeParcelable(donationOrder, flags);
	}

	public static final Creator<Donation> CREATOR = new Creator<Donation>() {
		@Override
		public Donation createFromParcel(Parcel in) {
			Donation donation = new Donation();
			donation.books = in.createTypedArrayList(DonationBook.CREATOR);
			donation.payments = in.createTypedArrayList(DonationPaymentMethod.CREATOR);
			donation.totalCost = in.readInt();
			// The class loader lets readParcelable find DonationOrder's CREATOR from the class
			// name stored in the Parcel.
			donation.donationOrder = in.readParcelable(DonationOrder.class.getClassLoader());
			return donation;
		}

		@Override
		public Donation[] newArray(int size) {
			return new Donation[size];
		}
	};

	/**
	 * The order record inside a donation: order id, payment method id, code and name, donation
	 * cost, reward and total payment. Only Donation can set its fields; others get getters only.
	 */
	public static class DonationOrder implements Parcelable {

		private String orderId;
		private int paymentMethodId;
		private String paymentMethodCode;
		private String paymentMethod;
		private int totalDonationCost;
		private int reward;
		private int totalPayment;

		public String getOrderId() {
			return orderId;
		}

		public int getPaymentMethodId() {
			return paymentMethodId;
		}

		public String getPaymentMethodCode() {
			return paymentMethodCode;
		}

		public String getPaymentMethod() {
			return paymentMethod;
		}

		public int getTotalDonationCost() {
			return totalDonationCost;
		}

		public int getReward() {
			return reward;
		}

		public int getTotalPayment() {
			return totalPayment;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Seven values are written in a fixed order: string, int, string, string, int, int,
			// int. createFromParcel below mirrors it field for field.
			dest.writeString(orderId);
			dest.writeInt(paymentMethodId);
			dest.writeString(paymentMethodCode);
			dest.writeString(paymentMethod);
			dest.writeInt(totalDonationCost);
			dest.writeInt(reward);
			dest.writeInt(totalPayment);
		}

		public static final Creator<DonationOrder> CREATOR = new Creator<DonationOrder>() {
			@Override
			public DonationOrder createFromParcel(Parcel in) {
				DonationOrder order = new DonationOrder();
				order.orderId = in.readString();
				order.paymentMethodId = in.readInt();
				order.paymentMethodCode = in.readString();
				order.paymentMethod = in.readString();
				order.totalDonationCost = in.readInt();
				order.reward = in.readInt();
				order.totalPayment = in.readInt();
				return order;
			}

			@Override
			public DonationOrder[] newArray(int size) {
				return new DonationOrder[size];
			}
		};
	}
}
