// Stand-in backend: rating, reviews, comments, who borrowed or follows, recommending.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mam.reader.ilibrary.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

class Reviews {

    static Object seedSeen;
    /** "type|key" (type in lower case) to user id and stars. */
    static final Map<String, Map<Integer, Integer>> ratings = new HashMap<>();
    /** {id, book, user, content, created} */
    static final List<JSONObject> reviews = new ArrayList<>();
    /** {id, type, key, user, comment, created} */
    static final List<JSONObject> comments = new ArrayList<>();
    /** "userId|Review|id" or "userId|Comment|id". */
    static final Set<String> likes = new HashSet<>();
    static final Set<String> reports = new HashSet<>();
    static long nextId;

    static void register(final BackendServer s) {
        s.route(API.RATE_ADD_POST, req -> {
            JSONObject viewer = state(s, req);
            if (viewer == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk dulu");
            int stars = req.body.optInt("star_rating");
            if (stars < 1 || stars > 5) return fail(400, "Pilih satu sampai lima bintang");
            if (Shapes.find(s, "books", key(req, "key")) == null) return fail(404, "Buku tidak ditemukan");
            String rated = req.param("type").toLowerCase() + "|" + key(req, "key");
            if (!ratings.containsKey(rated)) ratings.put(rated, new HashMap<>());
            ratings.get(rated).put(viewer.getInt("id"), stars);
            return ok("Terima kasih, nilai Anda tersimpan");
        });
        s.route(API.RATE_GET_GET, req -> {
            state(s, req);
            return ok(rating(s, req.param("type"), key(req, "key")));
        });
        s.route(API.REVIEWS_INDEX_GET, req -> {
            JSONObject viewer = state(s, req);
            List<JSONObject> items = new ArrayList<>();
            for (int i = reviews.size() - 1; i >= 0; i--) {
                JSONObject r = reviews.get(i);
                if (r.getLong("book") == key(req, "key")) items.add(reviewItem(s, r, viewer));
            }
            return ok(Libraries.page(req, new JSONArray(items), 10));
        });
        s.route(API.REVIEW_ADD_POST, req -> {
            JSONObject viewer = state(s, req);
            if (viewer == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk dulu");
            if (req.param("content").trim().isEmpty()) return fail(400, "Ulasan masih kosong");
            if (Shapes.find(s, "books", key(req, "key")) == null) return fail(404, "Buku tidak ditemukan");
            JSONObject r = new JSONObject().put("id", nextId++).put("book", key(req, "key")).put("user", viewer.getInt("id"))
                    .put("content", req.param("content")).put("created", Social.now());
            reviews.add(r);
            Feeds.post(s, viewer, "REVIEW", "Book", r.getLong("book"), r.getString("content"));
            return ok(reviewItem(s, r, viewer));
        });
        s.route(API.COMMENTS_INDEX_GET, req -> {
            JSONObject viewer = state(s, req);
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject c : comments) {
                if (c.getString("type").equalsIgnoreCase(req.param("type")) && c.getLong("key") == key(req, "key")) items.add(commentItem(s, c, viewer));
            }
            return ok(Libraries.page(req, new JSONArray(items), 10));
        });
        s.route(API.COMMEND_ADD_POST, req -> {
            JSONObject viewer = state(s, req);
            if (viewer == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk dulu");
            if (req.param("comment").trim().isEmpty()) return fail(400, "Komentar masih kosong");
            String type = req.param("type");
            if (type.equalsIgnoreCase(API.OBJECT_REVIEW) && find(reviews, key(req, "key")) == null) return fail(404, "Ulasan tidak ditemukan");
            JSONObject c = new JSONObject().put("id", nextId++).put("type", type).put("key", key(req, "key"))
                    .put("user", viewer.getInt("id")).put("comment", req.param("comment")).put("created", Social.now());
            comments.add(c);
            return ok(commentItem(s, c, viewer).put("comment", comment(c)));
        });
        s.route(API.REVIEW_DELETE_POST, req -> remove(s, req, reviews, "review_id"));
        s.route(API.COMMENT_DELETE_POST, req -> remove(s, req, comments, "comment_id"));
        s.route(API.BOOKS_USER_HAS_BORROW_THIS, req -> bookUsers(s, req, false, null));
        s.route(API.BOOKS_USER_READING_THIS, req -> bookUsers(s, req, false, false));
        s.route(API.BOOKS_USER_HAS_READ_THIS, req -> bookUsers(s, req, false, true));
        s.route(API.BOOKS_USER_WANT_THIS, req -> bookUsers(s, req, true, null));
        s.route(API.QUEUE_USER_WANT_THIS, req -> {
            JSONObject answer = bookUsers(s, req, true, null);
            JSONArray users = answer.getJSONObject("data").getJSONArray("data");
            for (int i = 0; i < users.length(); i++) {
                users.put(i, new JSONObject().put("User", users.get(i)));
            }
            return answer;
        });
        s.route(API.BOOK_RECOMMEND_POST, req -> {
            JSONObject viewer = state(s, req);
            if (viewer == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk dulu");
            JSONObject book = Shapes.find(s, "books", key(req, "object_key"));
            if (book == null) return fail(404, "Buku tidak ditemukan");
            List<JSONObject> to = new ArrayList<>();
            for (String id : req.param("recipient_ids").replaceAll("[\\[\\] ]", "").split(",")) {
                if (!id.matches("\\d+") || !s.users.containsKey(Integer.valueOf(id))) return fail(404, "Penerima tidak ditemukan");
                to.add(s.users.get(Integer.valueOf(id)));
            }
            for (JSONObject u : to) {
                Social.notify(s, u.getInt("id"), "User", viewer.getInt("id"), "RECOMMEND", "Book", Shapes.bookItem(s, book, u), 0, req.param("message"));
            }
            return ok("Rekomendasi terkirim");
        });
    }

    /** LIKE_ADD_POST ("add"), LIKE_CANCEL_POST ("cancel") and LIKE_REPORT_POST ("report") on a Review or Comment; null for other types. */
    static JSONObject like(BackendServer s, BackendServer.Req req, String action) throws JSONException {
        JSONObject viewer = state(s, req);
        String type = req.param("type");
        boolean review = type.equalsIgnoreCase(API.OBJECT_REVIEW);
        if (!review && !type.equalsIgnoreCase(API.OBJECT_COMMENT)) return null;
        if (viewer == null) return failList(API.RESPONSE.UNAUTHORIZED, "Silakan masuk dulu");
        long key = key(req, "key");
        if (find(review ? reviews : comments, key) == null) return failList(404, "Tidak ditemukan");
        String mark = viewer.getInt("id") + "|" + (review ? API.OBJECT_REVIEW : API.OBJECT_COMMENT) + "|" + key;
        if (action.equals("add")) {
            if (!likes.add(mark)) return failList(400, "Sudah Anda sukai");
            reports.remove(mark);
        } else if (action.equals("cancel")) {
            if (!likes.remove(mark)) return failList(400, "Belum Anda sukai");
        } else {
            if (!reports.add(mark)) return failList(400, "Sudah Anda laporkan");
            likes.remove(mark);
        }
        return ok(like(viewer, review ? API.OBJECT_REVIEW : API.OBJECT_COMMENT, key));
    }

    /** Average stars of a rated object, 0 when nobody rated it. */
    static double rating(BackendServer s, String type, long key) throws JSONException {
        sync(s);
        Map<Integer, Integer> stars = ratings.get(type.toLowerCase() + "|" + key);
        if (stars == null || stars.isEmpty()) return 0;
        double sum = 0;
        for (int star : stars.values()) sum += star;
        return sum / stars.size();
    }

    /** The number of reviews of a book. */
    static int totalReviews(BackendServer s, long book) throws JSONException {
        sync(s);
        int total = 0;
        for (JSONObject r : reviews) {
            if (r.getLong("book") == book) total++;
        }
        return total;
    }

    /** The number of comments on an object ("Review", "Feed", ...). */
    static int totalComments(BackendServer s, String type, long key) throws JSONException {
        sync(s);
        int total = 0;
        for (JSONObject c : comments) {
            if (c.getString("type").equalsIgnoreCase(type) && c.getLong("key") == key) total++;
        }
        return total;
    }

    /** The signed-in user, after going back to the seed's records when the server did. */
    private static JSONObject state(BackendServer s, BackendServer.Req req) throws JSONException {
        sync(s);
        return s.user(req);
    }

    private static void sync(BackendServer s) throws JSONException {
        if (s.seed != seedSeen) {
            seedSeen = s.seed;
            ratings.clear();
            reviews.clear();
            comments.clear();
            likes.clear();
            reports.clear();
            nextId = 1;
            for (String kind : new String[]{"reviews", "comments"}) {
                JSONArray seeded = s.seed.optJSONArray(kind);
                for (int i = 0; seeded != null && i < seeded.length(); i++) {
                    JSONObject item = new JSONObject(seeded.getJSONObject(i).toString());
                    (kind.equals("reviews") ? reviews : comments).add(item);
                    nextId = Math.max(nextId, item.getLong("id") + 1);
                }
            }
        }
    }

    private static JSONObject remove(BackendServer s, BackendServer.Req req, List<JSONObject> list, String idName) throws JSONException {
        JSONObject viewer = state(s, req);
        if (viewer == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk dulu");
        JSONObject item = find(list, key(req, idName));
        if (item == null) return fail(404, "Tidak ditemukan");
        if (item.getInt("user") != viewer.getInt("id")) return fail(403, "Hanya penulisnya yang boleh menghapus");
        list.remove(item);
        if (list == reviews) {
            for (JSONObject c : new ArrayList<>(comments)) {
                if (c.getString("type").equalsIgnoreCase(API.OBJECT_REVIEW) && c.getLong("key") == item.getLong("id")) comments.remove(c);
            }
        }
        return ok("Terhapus");
    }

    /** The users with a loan of book_id or key (returned: null for any, or that state), or with a queue place (queue). */
    private static JSONObject bookUsers(BackendServer s, BackendServer.Req req, boolean queue, Boolean returned) throws JSONException {
        JSONObject viewer = state(s, req);
        long book = key(req, req.query.containsKey("book_id") ? "book_id" : "key");
        Books.loans(s);
        Set<Integer> ids = new TreeSet<>();
        if (queue) {
            for (String place : Books.queues) {
                if (place.endsWith("|" + book)) ids.add(Integer.valueOf(place.substring(0, place.indexOf('|'))));
            }
        } else {
            for (JSONObject loan : Books.loans.values()) {
                if (loan.getLong("book") == book && (returned == null || loan.optBoolean("returned") == returned)) ids.add(loan.getInt("user"));
            }
        }
        List<JSONObject> items = new ArrayList<>();
        for (int id : ids) {
            if (s.users.containsKey(id)) items.add(Shapes.user(s, s.users.get(id), viewer));
        }
        return ok(Libraries.page(req, new JSONArray(items), 10));
    }

    private static JSONObject reviewItem(BackendServer s, JSONObject r, JSONObject viewer) throws JSONException {
        JSONArray replies = new JSONArray();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JSONObject c = comments.get(i);
            if (c.getString("type").equalsIgnoreCase(API.OBJECT_REVIEW) && c.getLong("key") == r.getLong("id")) replies.put(commentItem(s, c, viewer));
        }
        return new JSONObject().put("Review", new JSONObject().put("id", r.getLong("id")).put("content", r.getString("content"))
                        .put("created", r.getString("created")).put("elapsed_time", r.getString("created")).put("status", 1))
                .put("User", Shapes.user(s, s.users.get(r.getInt("user")), viewer))
                .put("Like", like(viewer, API.OBJECT_REVIEW, r.getLong("id"))).put("Comments", replies);
    }

    private static JSONObject commentItem(BackendServer s, JSONObject c, JSONObject viewer) throws JSONException {
        return new JSONObject().put("Comment", comment(c)).put("User", Shapes.user(s, s.users.get(c.getInt("user")), viewer))
                .put("Like", like(viewer, API.OBJECT_COMMENT, c.getLong("id")));
    }

    private static JSONObject comment(JSONObject c) throws JSONException {
        return new JSONObject().put("id", c.getLong("id")).put("comment", c.getString("comment")).put("created", c.getString("created")).put("status", 1);
    }

    private static JSONObject like(JSONObject viewer, String type, long key) throws JSONException {
        int total = 0;
        for (String mark : likes) {
            if (mark.endsWith("|" + type + "|" + key)) total++;
        }
        String mine = (viewer == null ? "" : viewer.getInt("id")) + "|" + type + "|" + key;
        return new JSONObject().put("has_like", likes.contains(mine) ? 1 : 0).put("has_report", reports.contains(mine) ? 1 : 0)
                .put("total_likes", total).put("total_dislikes", 0);
    }

    static JSONObject find(List<JSONObject> list, long id) {
        for (JSONObject item : list) {
            if (item.optLong("id") == id) return item;
        }
        return null;
    }

    private static long key(BackendServer.Req req, String name) {
        return Libraries.num(req.param(name));
    }

    static JSONObject failList(int code, String message) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", code).put("error_message", new JSONArray().put(message)));
    }
}
