// Stand-in backend: the JSON shapes of the seed's books, libraries, authors and users, as the app's model parse methods read them.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shapes {

    /** The seed record of a kind ("books", "libraries", "authors", "publishers", "categories") with this id, or null. */
    public static JSONObject find(BackendServer s, String kind, long id) {
        JSONArray list = s.seed.optJSONArray(kind);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optLong("id") == id) return list.optJSONObject(i);
        }
        return null;
    }

    /** Whether the viewer follows a "User", "Author" or "Library" with this key. */
    public static boolean follows(BackendServer s, JSONObject viewer, String type, long key) {
        return viewer != null && s.follows.contains(viewer.optInt("id") + "|" + type + "|" + key);
    }

    /** model.user.User */
    public static JSONObject user(BackendServer s, JSONObject u, JSONObject viewer) throws JSONException {
        JSONObject user = new JSONObject();
        for (String key : new String[]{"id", "username", "name", "avatar", "about", "address", "phone"}) {
            user.put(key, u.opt(key));
        }
        return user.put("avatar", avatar(u)).put("is_followed", follows(s, viewer, "User", u.getInt("id")));
    }

    /** model.author.Author */
    public static JSONObject author(BackendServer s, JSONObject a, JSONObject viewer) throws JSONException {
        return new JSONObject().put("id", a.getLong("id")).put("name", a.getString("name")).put("avatar", image("authors", a.getLong("id")))
                .put("about", a.optString("about")).put("address", "").put("is_followed", follows(s, viewer, "Author", a.getLong("id")));
    }

    /** model.book.Book */
    public static JSONObject book(BackendServer s, JSONObject b) throws JSONException {
        JSONObject author = find(s, "authors", b.optLong("author"));
        JSONObject publisher = find(s, "publishers", b.optLong("publisher"));
        return new JSONObject().put("id", b.getLong("id")).put("title", b.getString("title"))
                .put("authors", author == null ? "" : author.getString("name")).put("cover", image("books", b.getLong("id"))).put("cover_origin", image("books", b.getLong("id")))
                .put("description", b.optString("synopsis")).put("extension", b.optString("format")).put("isbn", b.optString("isbn"))
                .put("pages", b.optInt("pages")).put("price", b.optInt("price")).put("available_copy", b.optInt("copies"))
                .put("published_date", b.optString("published_date", "2020-01-01")).put("size", b.optString("size", "1 MB"))
                .put("publisher_name", publisher == null ? "" : publisher.getString("name"))
                .put("url_profile", base() + "books/" + b.getLong("id"));
    }

    /** model.book.BookItem without the borrower's Item section. */
    public static JSONObject bookItem(BackendServer s, JSONObject b, JSONObject viewer) throws JSONException {
        JSONObject author = find(s, "authors", b.optLong("author"));
        JSONObject publisher = find(s, "publishers", b.optLong("publisher"));
        JSONArray libraries = new JSONArray();
        JSONObject library = find(s, "libraries", b.optLong("library"));
        if (library != null) libraries.put(eLibrary(s, library, viewer));
        return new JSONObject().put("Book", book(s, b))
                .put("Statistic", new JSONObject().put("rating", b.optDouble("rating", 0)).put("total_reviews", b.optInt("total_reviews")))
                .put("Publisher", new JSONObject().put("name", publisher == null ? "" : publisher.getString("name")))
                .put("Authors", new JSONArray().put(author == null ? new JSONObject() : author(s, author, viewer)))
                .put("Libraries", libraries);
    }

    /** model.elibrary.Library */
    public static JSONObject library(BackendServer s, JSONObject l, JSONObject viewer) throws JSONException {
        return new JSONObject().put("id", l.getInt("id")).put("name", l.getString("name")).put("logo", image("libraries", l.getInt("id")))
                .put("about", l.optString("about")).put("address", l.optString("address")).put("category_name", "Umum")
                .put("url_profile", base() + "libraries/" + l.getInt("id")).put("available_copy", copies(s, l.getInt("id")))
                .put("is_followed", follows(s, viewer, "Library", l.getInt("id"))).put("is_member", isMember(viewer, l.getInt("id")));
    }

    /** model.elibrary.ELibrary */
    public static JSONObject eLibrary(BackendServer s, JSONObject l, JSONObject viewer) throws JSONException {
        int id = l.getInt("id");
        int followers = 0;
        for (String f : s.follows) {
            if (f.endsWith("|Library|" + id)) followers++;
        }
        int members = 0;
        for (JSONObject u : s.users.values()) {
            if (isMember(u, id)) members++;
        }
        int books = 0;
        JSONArray all = s.seed.getJSONArray("books");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("library") == id) books++;
        }
        return new JSONObject().put("Library", library(s, l, viewer))
                .put("LibraryConfig", new JSONObject().put("membership_charge", l.optInt("membership_charge")).put("allow_point_join", l.optBoolean("allow_point_join")).put("allow_unique_code_join", l.has("unique_codes")))
                .put("Statistic", new JSONObject().put("total_books", books).put("total_copies", copies(s, id))
                        .put("total_members", members).put("total_followers", followers))
                .put("LibraryBookUser", new JSONObject().put("has_member", isMember(viewer, id)));
    }

    public static boolean isMember(JSONObject user, int libraryId) {
        JSONArray libraries = user == null ? null : user.optJSONArray("libraries");
        for (int i = 0; libraries != null && i < libraries.length(); i++) {
            if (libraries.optInt(i) == libraryId) return true;
        }
        return false;
    }

    private static int copies(BackendServer s, int libraryId) throws JSONException {
        int copies = 0;
        JSONArray all = s.seed.getJSONArray("books");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt("library") == libraryId) copies += all.getJSONObject(i).optInt("copies");
        }
        return copies;
    }

    /** The uploaded avatar's address, or else the stand-in's plain image of this user. */
    static String avatar(JSONObject u) throws JSONException {
        return u.optString("avatar").isEmpty() ? image("users", u.getInt("id")) : u.getString("avatar");
    }

    /** The address of the plain image that Social serves for a record of a kind ("books", "authors", "users", "libraries"). */
    static String image(String kind, long id) {
        return base() + "images/" + kind + ".png?id=" + id;
    }

    private static String base() {
        return System.getProperty("api.domain.online");
    }
}
