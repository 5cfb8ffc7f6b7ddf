// Stand-in backend: feed, likes, follows, notes, help pages, search.
package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mam.reader.ilibrary.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

class Feeds {

    static Object seedSeen;
    /** Feed entries, newest last: id, action, sender_type, sender_key, object_type, object_key, message, text, pics, created. */
    static final List<JSONObject> feeds = new ArrayList<>();
    /** "userId|Type|key" for every like and every report. */
    static final Set<String> likes = new HashSet<>();
    static final Set<String> reports = new HashSet<>();
    static final List<JSONObject> notes = new ArrayList<>();
    static int nextFeedId, nextNoteId;

    static void register(final BackendServer s) {
        String base = System.getProperty("api.domain.online");
        System.setProperty("feed.events.url", base + "events/feed");
        System.setProperty("search.listing.url", base + "listing");
        s.route(API.FEED_INDEX_GET, req -> {
            JSONObject me = state(s).user(req);
            if (me == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            List<Object> mine = new ArrayList<>();
            for (int i = feeds.size() - 1; i >= 0; i--) {
                JSONObject f = feeds.get(i);
                String type = f.getString("sender_type");
                int key = f.getInt("sender_key");
                if (type.equals("User") && key == me.getInt("id") || Shapes.follows(s, me, type, key)
                        || type.equals("Library") && Shapes.isMember(me, key)) mine.add(f);
            }
            return ok(page(s, req, mine, me, "data"));
        });
        s.route(API.FEED_DETAIL, req -> {
            JSONObject me = state(s).user(req);
            if (me == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            JSONObject f = feed(req.param("feed_id"));
            return f == null ? fail(404, "Kabar tidak ditemukan") : ok(item(s, f, me));
        });
        s.route(API.LIKE_ADD_POST, req -> like(s, req, likes, true));
        s.route(API.LIKE_CANCEL_POST, req -> like(s, req, likes, false));
        s.route(API.LIKE_REPORT_POST, req -> like(s, req, reports, true));
        s.route(API.LIKE_USERS, req -> {
            JSONObject me = state(s).user(req);
            List<Object> users = new ArrayList<>();
            for (String l : likes) {
                String[] p = l.split("\\|");
                if (l.endsWith("|" + req.param("type") + "|" + req.param("key"))) users.add(s.users.get(Integer.valueOf(p[0])));
            }
            return ok(page(s, req, users, me, "users"));
        });
        s.route(API.USER_FOLLOWING_FOLLOW_POST, req -> follow(s, req, true));
        s.route(API.USER_FOLLOWING_UNFOLLOW_POST, req -> follow(s, req, false));
        s.route(API.NOTE_READ_ALL_GET, req -> {
            JSONObject me = state(s).user(req);
            if (me == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            List<Object> mine = new ArrayList<>();
            for (int i = notes.size() - 1; i >= 0; i--) {
                if (notes.get(i).getInt("user") == me.getInt("id")) mine.add(notes.get(i));
            }
            return ok(page(s, req, mine, me, "data"));
        });
        s.route(API.NOTE_ADD_POST, req -> {
            JSONObject me = state(s).user(req);
            if (me == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            if (req.param("title").trim().isEmpty() || req.param("note").trim().isEmpty()) return fail(400, "Judul dan isi catatan wajib diisi");
            notes.add(new JSONObject().put("id", nextNoteId++).put("user", me.getInt("id")).put("title", req.param("title"))
                    .put("content", req.param("note")).put("created", Social.now()));
            return ok("Catatan tersimpan");
        });
        s.route(API.NOTE_EDIT_POST, req -> {
            JSONObject note = ownNote(s, req);
            if (note == null) return fail(404, "Catatan tidak ditemukan");
            if (req.param("title").trim().isEmpty() || req.param("note").trim().isEmpty()) return fail(400, "Judul dan isi catatan wajib diisi");
            note.put("title", req.param("title")).put("content", req.param("note"));
            JSONObject answer = ok(new JSONObject());
            answer.getJSONObject("meta").put("confirm", "Catatan diperbarui");
            return answer;
        });
        s.route(API.NOTE_DELETE_POST, req -> {
            JSONObject note = ownNote(s, req);
            if (note == null) return fail(404, "Catatan tidak ditemukan");
            notes.remove(note);
            return ok(new JSONObject());
        });
        String app = appName();
        s.route(API.HOW_TO, req -> new JSONObject().put("id", new JSONObject().put(app, base + "help/how_to.html")));
        s.route(API.FAQ, req -> new JSONObject().put("id", new JSONObject().put(app, base + "help/faq.html")));
        s.route(API.BOOK_SEARCH_GET, req -> {
            String q = req.param("q").toLowerCase();
            JSONArray all = s.seed.getJSONArray("books");
            List<Object> found = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject b = all.getJSONObject(i);
                JSONObject author = Shapes.find(s, "authors", b.optLong("author"));
                int year = Integer.parseInt(b.optString("published_date", "2020-01-01").substring(0, 4));
                if ((b.getString("title").toLowerCase().contains(q) || author != null && author.getString("name").toLowerCase().contains(q))
                        && matches(req, "category_id", b.optInt("category")) && matches(req, "publisher_id", b.optInt("publisher"))
                        && matches(req, "library_id", b.optInt("library"))
                        && year >= Integer.parseInt(req.param("date_from").isEmpty() ? "0" : req.param("date_from"))
                        && year <= Integer.parseInt(req.param("date_to").isEmpty() ? "9999" : req.param("date_to"))) found.add(b);
            }
            JSONObject me = s.user(req);
            JSONObject data = page(s, req, found, me, "data");
            JSONObject answer = ok(data.get("data"));
            answer.getJSONObject("meta").put("page", data.get("current_page")).put("result", data.get("total_result"));
            return answer;
        });
        s.route("listing", req -> {
            String field = req.param("field");
            JSONArray list = field.equals("category") ? s.seed.getJSONArray("categories") : field.equals("publisher")
                    ? s.seed.getJSONArray("publishers") : field.equals("libraries_category")
                    ? s.seed.getJSONArray("library_categories") : new JSONArray();
            JSONArray data = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                data.put(new JSONObject().put("id", list.getJSONObject(i).getInt("id")).put("desc", list.getJSONObject(i).getString("name")));
            }
            return new JSONObject().put("data", data);
        });
    }

    /**
     * Adds a feed entry by a user (actor) and sends it to the live feed of each of the actor's followers.
     * objectType is "Book", "User", "Author" or "Library"; e.g. post(s, u, "REVIEW", "Book", bookId, reviewText)
     * or post(s, u, "ADD_COLLECTION", "Book", bookId, "meminjam buku").
     */
    static void post(BackendServer s, JSONObject actor, String action, String objectType, long objectKey, String message) throws JSONException {
        state(s);
        JSONObject f = new JSONObject().put("id", nextFeedId++).put("action", action).put("sender_type", "User")
                .put("sender_key", actor.getInt("id")).put("object_type", objectType).put("object_key", objectKey)
                .put("message", message).put("created", Social.now());
        feeds.add(f);
        for (int follower : Social.followers(s, "User", actor.getInt("id"))) {
            s.publish("feed-" + follower, item(s, f, s.users.get(follower)));
        }
    }

    private static BackendServer state(BackendServer s) throws JSONException {
        if (s.seed != seedSeen) {
            seedSeen = s.seed;
            feeds.clear();
            likes.clear();
            reports.clear();
            notes.clear();
            JSONArray list = s.seed.optJSONArray("feeds");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject f = new JSONObject(list.getJSONObject(i).toString());
                JSONArray by = f.optJSONArray("likes");
                for (int j = 0; by != null && j < by.length(); j++) likes.add(by.getInt(j) + "|Feed|" + f.getInt("id"));
                feeds.add(f);
            }
            nextFeedId = feeds.isEmpty() ? 1 : feeds.get(feeds.size() - 1).getInt("id") + 1;
            list = s.seed.optJSONArray("notes");
            for (int i = 0; list != null && i < list.length(); i++) notes.add(new JSONObject(list.getJSONObject(i).toString()));
            nextNoteId = notes.isEmpty() ? 1 : notes.get(notes.size() - 1).getInt("id") + 1;
        }
        return s;
    }

    /** One page (page, per_page, default 10) of feed entries, notes, users or books, in the shape the app's lists read. */
    private static JSONObject page(BackendServer s, BackendServer.Req req, List<Object> all, JSONObject me, String key) throws JSONException {
        int perPage = Libraries.num(req.param("per_page")) > 0 ? (int) Libraries.num(req.param("per_page")) : 10;
        int page = (int) Math.max(1, Libraries.num(req.param("page")));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            JSONObject o = (JSONObject) all.get(i);
            if (o.has("action")) data.put(item(s, o, me));
            else if (o.has("content")) data.put(new JSONObject().put("Note", new JSONObject().put("id", o.getInt("id"))
                    .put("title", o.getString("title")).put("content", o.getString("content")).put("elapsed_time", o.getString("created"))));
            else if (o.has("username")) data.put(Shapes.user(s, o, me).put("badge_name", Social.badge(o).getString("name")));
            else data.put(Shapes.bookItem(s, o, me));
        }
        return new JSONObject().put("current_page", page).put("total_result", all.size())
                .put("current_page_result", data.length()).put(key, data);
    }

    /** model.feed.FeedItem of an entry as the viewer sees it. */
    private static JSONObject item(BackendServer s, JSONObject f, JSONObject viewer) throws JSONException {
        String action = f.getString("action");
        long key = f.getLong("object_key");
        JSONObject object;
        if (action.equals("STATUS")) {
            object = new JSONObject().put("PictureFeed", new JSONArray());
            if (!f.optString("text").isEmpty()) object.put("StatusFeed", new JSONObject().put("text", f.getString("text")));
        } else {
            object = sender(s, f.getString("object_type"), key, viewer);
        }
        int liked = 0;
        for (String l : likes) {
            if (l.endsWith("|Feed|" + f.getInt("id"))) liked++;
        }
        int id = f.getInt("id");
        return new JSONObject().put("Feed", new JSONObject().put("id", id).put("action_type", action)
                        .put("object_type", f.getString("object_type")).put("object_key", key)
                        .put("sender_type", f.getString("sender_type")).put("sender_key", f.getLong("sender_key"))
                        .put("message", f.optString("message")).put("elapsed_time", f.getString("created"))
                        .put("created", f.getString("created")).put("modified", f.getString("created")))
                .put("Sender", sender(s, f.getString("sender_type"), f.getLong("sender_key"), viewer))
                .put("Object", object)
                .put("Statistic", new JSONObject().put("has_like", viewer != null && likes.contains(viewer.getInt("id") + "|Feed|" + id) ? 1 : 0)
                        .put("total_likes", liked).put("total_comments", Reviews.totalComments(s, "Feed", id)));
    }

    /** A user (Profile), author (AuthorItem), library (ELibrary) or book (BookItem) as a feed's sender or object. */
    private static JSONObject sender(BackendServer s, String type, long key, JSONObject viewer) throws JSONException {
        if (type.equals("User")) {
            JSONObject profile = Accounts.profile(s.users.get((int) key));
            profile.getJSONObject("User").put("is_followed", Shapes.follows(s, viewer, "User", key));
            return profile;
        }
        if (type.equals("Author"))
            return new JSONObject().put("Author", Shapes.author(s, Shapes.find(s, "authors", key), viewer)).put("User", new JSONObject());
        if (type.equals("Library")) return Shapes.eLibrary(s, Shapes.find(s, "libraries", key), viewer);
        return Shapes.bookItem(s, Shapes.find(s, "books", key), viewer);
    }

    private static JSONObject feed(String id) {
        return Reviews.find(feeds, Libraries.num(id));
    }

    /** Like, cancel a like, or report (into `set`) a feed entry; Reviews answers for reviews and comments. Errors carry error_message as an array. */
    private static JSONObject like(BackendServer s, BackendServer.Req req, Set<String> set, boolean add) throws JSONException {
        JSONObject other = Reviews.like(s, req, set == reports ? "report" : add ? "add" : "cancel");
        if (other != null) return other;
        JSONObject me = state(s).user(req);
        JSONObject f = req.param("type").equals("Feed") ? feed(req.param("key")) : null;
        String like = (me == null ? "" : me.getInt("id")) + "|Feed|" + req.param("key");
        int code = me == null ? API.RESPONSE.UNAUTHORIZED : f == null ? 404
                : (add ? set.add(like) : set.remove(like)) ? 0 : 400;
        if (code != 0) return Reviews.failList(code, code == 404 ? "Kabar tidak ditemukan"
                : code == 400 ? (add ? "Sudah dilakukan sebelumnya" : "Belum disukai") : "Silakan masuk terlebih dahulu");
        if (add && set == likes && f.getString("object_type").equals("Book"))
            post(s, me, "RECOMMEND", "Book", f.getLong("object_key"), "merekomendasikan buku");
        return ok(new JSONObject());
    }

    private static JSONObject follow(BackendServer s, BackendServer.Req req, boolean add) throws JSONException {
        JSONObject me = state(s).user(req);
        if (me == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
        String type = req.param("recipient_type");
        String key = req.param("recipient_key");
        JSONObject target = !key.matches("\\d+") ? null : type.equals("User") ? s.users.get(Integer.valueOf(key))
                : type.equals("Author") ? Shapes.find(s, "authors", Long.parseLong(key))
                : type.equals("Library") ? Shapes.find(s, "libraries", Long.parseLong(key)) : null;
        if (target == null) return fail(404, "Tidak ditemukan");
        if (type.equals("User") && target == me) return fail(400, "Tidak dapat mengikuti diri sendiri");
        String follow = me.getInt("id") + "|" + type + "|" + key;
        if (add ? !s.follows.add(follow) : !s.follows.remove(follow)) return fail(400, add ? "Sudah diikuti" : "Belum diikuti");
        if (add) post(s, me, type.equals("User") ? "FOLLOW_USER" : type.equals("Author") ? "FOLLOW_AUTHOR" : "FOLLOW_EPUSTAKA",
                type, Long.parseLong(key), "mulai mengikuti");
        if (add && type.equals("User")) Social.notify(s, Integer.parseInt(key), "User", me.getInt("id"), "FOLLOW", "User",
                Accounts.profile(me), 0, me.optString("name") + " mulai mengikuti Anda");
        return ok(new JSONObject());
    }

    private static JSONObject ownNote(BackendServer s, BackendServer.Req req) throws JSONException {
        JSONObject me = state(s).user(req);
        for (JSONObject n : notes) {
            if (me != null && n.getInt("user") == me.getInt("id") && String.valueOf(n.getInt("id")).equals(req.param("note_id"))) return n;
        }
        return null;
    }

    /** Whether a filter parameter is absent or names this value (the request keeps the last of repeated keys). */
    private static boolean matches(BackendServer.Req req, String name, int value) {
        return req.param(name).isEmpty() || req.param(name).equals(String.valueOf(value));
    }

    /** The app's name as LegalHelpActivity keys its help links: app_name lower-cased, without blanks and - + . ^ : , */
    private static String appName() {
        try {
            String xml = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
            return xml.replaceAll("(?s).*<string name=\"app_name\">([^<]*)<.*", "$1").toLowerCase().replaceAll("[\\s-+.^:,]", "");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
