// Stand-in backend: libraries, collections, membership, shelves, lists.
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mam.reader.ilibrary.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

class Libraries {

    private static Object seedSeen;
    /** Keys of the loans their borrowers dropped from their history. */
    private static final Set<String> hidden = new HashSet<>();

    static void register(final BackendServer s) {
        s.route(API.ITEM_RETURN_POST, req -> {
            JSONObject loan = ownLoan(s, req);
            if (loan == null || loan.optBoolean("returned")) return fail(404, "Pinjaman tidak ditemukan");
            loan.put("returned", true);
            return ok("Buku telah dikembalikan");
        });
        s.route(API.BOOKS_BORROW_HISTORY_DELETE_POST, req -> {
            JSONObject loan = ownLoan(s, req);
            if (loan == null) return fail(404, "Riwayat tidak ditemukan");
            hidden.add(loan.getString("key"));
            return ok("Riwayat dihapus");
        });
        s.route(API.QUEUE_DELETE_POST, req -> {
            JSONObject u = s.user(req);
            int i = (int) num(req.param("id")) - 1;
            state(s);
            if (u == null || i < 0 || i >= Books.queues.size() || !Books.queues.get(i).startsWith(u.getInt("id") + "|")) return fail(404, "Antrean tidak ditemukan");
            Books.queues.remove(i);
            return ok("Antrean dihapus");
        });
        s.route(API.USER_FOLLOWING_HAS_FOLLOW_GET, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            return ok(Shapes.follows(s, u, req.param("recipient_type"), num(req.param("recipient_key"))));
        });
        s.route(API.LIBRARIES_FOLLOWERS, req -> {
            JSONObject u = s.user(req);
            JSONArray rows = new JSONArray();
            for (int id : Social.followers(s, "Library", num(req.param("library_id")))) {
                rows.put(Shapes.user(s, s.users.get(id), u));
            }
            return ok(page(req, rows, 10));
        });
        s.route(API.BOOKS_LIBRARY_GET, req -> {
            return ok(page(req, items(s, books(s, ids("[" + req.param("library_id") + "]"), null, ""), s.user(req)), 10));
        });
        BackendServer.Route browse = req -> {
            Set<Long> categories = req.param("category_ids").isEmpty() ? null : ids(req.param("category_ids"));
            List<JSONObject> books = books(s, ids(req.param("library_ids")), categories, "");
            if (categories == null) {
                books.sort((a, b) -> Double.compare(b.optDouble("rating", 0), a.optDouble("rating", 0)));
            }
            JSONObject data = page(req, items(s, books, s.user(req)), 20);
            // keyed by each book's index in the whole list, from offset on
            JSONArray rows = (JSONArray) data.remove("data");
            int offset = (data.getInt("current_page") - 1) * 20;
            JSONObject keyed = new JSONObject();
            for (int i = 0; i < rows.length(); i++) {
                keyed.put(String.valueOf(offset + i), rows.get(i));
            }
            return ok(data.put("offset", offset).put("current_page_result", rows.length()).put("data", keyed));
        };
        s.route(API.LIBRARY_RECOMMENDED_BOOKS_GET, browse);
        s.route(API.LIBRARY_BROWSE_COLLECTIONS_GET, browse);
        s.route(API.LIBRARIES_SEARCH, req -> {
            JSONArray found = new JSONArray();
            for (JSONObject b : books(s, ids("[" + req.param("library_id") + "]"), null, req.param("keywords"))) {
                found.put(Shapes.book(s, b));
            }
            JSONObject data = page(req, found, 10);
            return ok(data.put("book", data.remove("data")));
        });
        s.route(API.PERSONAL_PROFILE_PROVINSI, req -> {
            JSONArray rows = new JSONArray(), all = s.seed.getJSONArray("provinces");
            for (int i = 0; i < all.length(); i++) {
                rows.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id")).put("prov", all.getJSONObject(i).getString("name")));
            }
            return ok(rows);
        });
        s.route(API.PERSONAL_PROFILE_KABUPATEN, req -> {
            JSONArray rows = new JSONArray(), all = s.seed.getJSONArray("regencies");
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                if (r.getLong("province_id") == num(req.param("provinsi_id"))) {
                    rows.put(new JSONObject().put("id", r.getInt("id")).put("kab", r.getString("name")));
                }
            }
            return rows.length() == 0 ? fail(404, "Provinsi tidak ditemukan") : ok(rows);
        });
        s.route(API.AUTHOR_BOOKS_GET, req -> {
            JSONArray rows = new JSONArray(), all = s.seed.getJSONArray("books");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optLong("author") == num(req.param("author_id"))) {
                    rows.put(Shapes.bookItem(s, all.getJSONObject(i), s.user(req)));
                }
            }
            return ok(page(req, rows, 10));
        });
        s.route(API.DONATIONS_USER_DONATION_LIST, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            Donations.fresh(s);
            JSONArray rows = new JSONArray();
            for (JSONObject order : Donations.orders.values()) {
                JSONArray books = order.getInt("user") == u.getInt("id") ? order.optJSONArray("books") : null;
                for (int i = 0; books != null && i < books.length(); i++) {
                    rows.put(Shapes.bookItem(s, Shapes.find(s, "books", books.getJSONObject(i).getLong("book_id")), u).put("Item", new JSONObject()
                            .put("id", order.getInt("donation_id")).put("out", order.getString("order_id")).put("pass", order.getString("payment_method_code"))));
                }
            }
            return ok(page(req, rows, 10));
        });
        s.route(API.COLLECTION_ALL_GET, req -> shelf(s, req, s.user(req), "current"));
        s.route(API.BOOKS_BORROW_HISTORIES, req -> shelf(s, req, s.users.get((int) num(req.param("user_id"))), "history"));
        s.route(API.ITEM_USER_READS_GET, req -> shelf(s, req, s.users.get((int) num(req.param("user_id"))), "reads"));
        s.route(API.QUEUE_INDEX, req -> shelf(s, req, req.param("user_id").isEmpty() ? s.user(req) : s.users.get((int) num(req.param("user_id"))), "queue"));
    }

    /** A user's shelf from the loans and queues the Books area records: current loans, every loan, the books read, or the queue. */
    private static JSONObject shelf(BackendServer s, BackendServer.Req req, JSONObject u, String what) throws JSONException {
        if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
        state(s);
        JSONArray rows = new JSONArray();
        Set<Long> seen = new HashSet<>();
        if (what.equals("queue")) {
            for (int i = 0; i < Books.queues.size(); i++) {
                String[] q = Books.queues.get(i).split("\\|");
                if (Integer.parseInt(q[0]) == u.getInt("id")) {
                    rows.put(Shapes.bookItem(s, Shapes.find(s, "books", Long.parseLong(q[1])), s.user(req)).put("Queue", new JSONObject().put("id", i + 1)));
                }
            }
        }
        int n = 0;
        for (Map.Entry<String, JSONObject> e : what.equals("queue") ? new ArrayList<Map.Entry<String, JSONObject>>() : new ArrayList<>(Books.loans.entrySet())) {
            JSONObject loan = e.getValue();
            n++;
            if (loan.getInt("user") != u.getInt("id") || what.equals("current") && loan.optBoolean("returned")
                    || what.equals("history") && hidden.contains(e.getKey())
                    || what.equals("reads") && !seen.add(loan.getLong("book"))) continue;
            JSONObject item = Shapes.bookItem(s, Shapes.find(s, "books", loan.getLong("book")), s.user(req));
            if (what.equals("current")) {
                item.put("Item", new JSONObject().put("id", n).put("pass", loan.getString("pass")).put("security_version", Books.SECURITY_VERSION)
                        .put("out", Books.out(loan))
                        .put("end", Social.date(loan.getLong("end"))).put("remaining_days", Books.daysLeft(loan)));
            } else {
                item.put("Item", new JSONObject().put("id", n));
            }
            rows.put(item);
        }
        return ok(page(req, rows, 10));
    }

    /** Brings the Books area's loans and queues, and this area's state, to the current seed. */
    private static void state(BackendServer s) throws JSONException {
        Books.loans(s);
        if (s.seed != seedSeen) {
            seedSeen = s.seed;
            hidden.clear();
        }
    }

    /** The loan of the request's user whose shelf id (its place among all loans, from 1) is "id". */
    private static JSONObject ownLoan(BackendServer s, BackendServer.Req req) throws JSONException {
        JSONObject u = s.user(req);
        state(s);
        List<JSONObject> loans = new ArrayList<>(Books.loans.values());
        int i = (int) num(req.param("id")) - 1;
        return u == null || i < 0 || i >= loans.size() || loans.get(i).getInt("user") != u.getInt("id") ? null : loans.get(i);
    }

    /** The seed books of these libraries (and categories, when given) whose title or author holds the words. */
    private static List<JSONObject> books(BackendServer s, Set<Long> libraries, Set<Long> categories, String words) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = s.seed.getJSONArray("books");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            JSONObject author = Shapes.find(s, "authors", b.optLong("author"));
            String text = (b.getString("title") + " " + (author == null ? "" : author.getString("name"))).toLowerCase();
            if (libraries.contains(b.optLong("library")) && (categories == null || categories.contains(b.optLong("category")))
                    && text.contains(words.toLowerCase().trim())) found.add(b);
        }
        return found;
    }

    private static JSONArray items(BackendServer s, List<JSONObject> books, JSONObject viewer) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject b : books) {
            items.put(Shapes.bookItem(s, b, viewer));
        }
        return items;
    }

    /** One page of rows: {current_page, num_pages, total_result, offset, current_page_result, data}. */
    static JSONObject page(BackendServer.Req req, JSONArray all, int defaultPerPage) throws JSONException {
        int per = num(req.param("per_page")) > 0 ? (int) num(req.param("per_page")) : defaultPerPage;
        int p = (int) Math.max(1, num(req.param("page")));
        JSONArray rows = new JSONArray();
        for (int i = (p - 1) * per; i < Math.min(all.length(), p * per); i++) {
            rows.put(all.get(i));
        }
        return new JSONObject().put("current_page", p).put("total_result", all.length()).put("offset", 0).put("current_page_result", rows.length())
                .put("num_pages", Math.max(1, (all.length() + per - 1) / per)).put("data", rows);
    }

    static long num(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static Set<Long> ids(String list) {
        Set<Long> ids = new HashSet<>();
        for (String id : list.replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (id.matches("\\d+")) ids.add(Long.valueOf(id));
        }
        return ids;
    }
}
