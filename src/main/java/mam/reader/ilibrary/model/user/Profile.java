/*
 * Builds a Profile from a JSON object in one static parse call, filling each section only when its
 * key is present and handing that section to the parse method of its own model class. Sections
 * that are absent stay null, so callers must null-check every getter. A JSONException stops
 * parsing at that point and returns the profile as filled so far. The Customer section is parsed
 * but not kept.
 */
package mam.reader.ilibrary.model.user;

import java.util.ArrayList;

import mam.reader.ilibrary.model.book.Statistic;
import mam.reader.ilibrary.model.userfollowing.UserFollowing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

	private User user;
	private ArrayList<Student> student;
	private Badge badge;
	private Statistic statistic;
	private UserFollowing userFollowing;
	private ArrayList<Badge> badges;

	/**
	 * Public and non-final, and parse reads these keys on every call, so reassigning one changes
	 * which JSON field parse looks up.
	 */
	public static String STUDENT = "Student";
	public static String USER = "User";
	public static String CUSTOMER = "Customer";
	public static String BADGE = "Badge";
	public static String STATISTIC = "Statistic";
	public static String USER_FOLLOWING = "UserFollowing";
	public static String BADGES = "Badges";

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	// The parsed customer is not kept
	public void setCustomer(Customer customer) {
	}

	public ArrayList<Student> getStudent() {
		return student;
	}

	public void setStudent(ArrayList<Student> student) {
		this.student = student;
	}

	public Badge getBadge() {
		return badge;
	}

	public void setBadge(Badge badge) {
		this.badge = badge;
	}

	public void setStatistic(Statistic statistic) {
		this.statistic = statistic;
	}

	public Statistic getStatistic() {
		return statistic;
	}

	public void setUserFollowing(UserFollowing userFollowing) {
		this.userFollowing = userFollowing;
	}

	public UserFollowing getUserFollowing() {
		return userFollowing;
	}



	public ArrayList<Badge> getBadges() {
		return badges;
	}

	public void setBadges(ArrayList<Badge> badges) {
		this.badges = badges;
	}

	/**
	 * Sections are read in a fixed order: User, Customer, Student, Badge, Statistic,
	 * UserFollowing, Badges. A JSONException in one section leaves that section and every later
	 * one unset; for example, a Badge key holding a string instead of an object leaves Badge,
	 * Statistic, UserFollowing and Badges null.
	 */
	public static Profile parse(JSONObject jsonObject) {
		Profile profile = new Profile();
		try {

			if (jsonObject.has(USER)) {
				profile.setUser(User.parse(jsonObject.getJSONObject(USER)));
			}
			if (jsonObject.has(CUSTOMER)) {
				profile.setCustomer(Customer.parse(jsonObject.getJSONObject(CUSTOMER)));
			}
			if (jsonObject.has(STUDENT)) {

				JSONArray studentArray = jsonObject.getJSONArray(STUDENT);
				// An empty Student array leaves student null rather than an empty list, unlike
				// Badges below, which always yields a list when its key is present.
				if (studentArray.length() > 0) {
					ArrayList<Student> studentList = new ArrayList<Student>();
					for (int i = 0; i < studentArray.length(); i++) {
						// Looks the same array up again by key on each pass, so element i of the
						// JSON array becomes index i of the list.
						studentList.add(Student.parse(jsonObject.getJSONArray(STUDENT).getJSONObject(i)));
					}
					profile.setStudent(studentList);
				}
			}
			if (jsonObject.has(BADGE)) {
				profile.setBadge(Badge.parse(jsonObject.getJSONObject(BADGE)));
			}
			if (jsonObject.has(STATISTIC)) {
				profile.setStatistic(Statistic.parse(jsonObject.getJSONObject(STATISTIC)));
			}
			if (jsonObject.has(USER_FOLLOWING)) {
				profile.setUserFollowing(UserFollowing.parse(jsonObject.getJSONObject(USER_FOLLOWING)));
			}
			// Each entry goes through parseWithAchievement rather than the plain parse used for
			// the single Badge key; an empty array gives an empty list, not null.
			if (jsonObject.has(BADGES)) {
				JSONArray jsonArray = jsonObject.getJSONArray(BADGES);

				ArrayList<Badge> arrayList = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					arrayList.add(Badge.parseWithAchievement(jsonArray.getJSONObject(i)));
				}

				profile.setBadges(arrayList);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return profile;
	}
}
