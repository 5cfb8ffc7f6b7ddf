// Stand-in backend: library list and search, donation box, orders, the payment gateway (a billing stand-in that
// answers unpaid), receipts and donators.
package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mam.reader.ilibrary.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

class Donations {

    static final String PAY = "donations/ionpay/pay";
    static final String CALLBACK = "v3/donations/ionpay/callback";

    static Object seedSeen;
    static int nextBoxId, nextDonationId, nextOrder;
    /** Box entries {donation_box_id, user, book_id, qty, library_id}, and orders by order_id. */
    static final List<JSONObject> box = new ArrayList<>();
    static final Map<String, JSONObject> orders = new LinkedHashMap<>();

    static void register(final BackendServer s) {
        route(s, API.LIBRARIES_INDEX, req -> {
            JSONArray all = s.seed.getJSONArray("libraries");
            JSONArray page = new JSONArray();
            int[] p = page(req, "per_page", all.length());
            for (int i = p[1]; i < p[2]; i++) page.put(Shapes.eLibrary(s, all.getJSONObject(i), s.user(req)));
            return ok(new JSONObject().put("total_result", all.length()).put("current_page", p[0])
                    .put("num_pages", (all.length() + p[3] - 1) / p[3]).put("data", page));
        });
        BackendServer.Route search = req -> {
            String q = req.param("q").toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            JSONArray all = s.seed.getJSONArray("libraries");
            for (int i = 0; i < all.length(); i++) {
                JSONObject l = all.getJSONObject(i);
                if ((l.getString("name") + " " + l.optString("address")).toLowerCase().contains(q)) found.add(l);
            }
            int[] p = page(req, req.query.containsKey("per_pages") ? "per_pages" : "per_page", found.size());
            JSONArray data = new JSONArray();
            for (int i = p[1]; i < p[2]; i++) {
                data.put(new JSONObject().put("type", "Library").put("data", Shapes.library(s, found.get(i), s.user(req))));
            }
            return new JSONObject().put("meta", new JSONObject().put("code", API.RESPONSE.SUCCESS))
                    .put("result", found.size()).put("page", p[0]).put("data", data);
        };
        route(s, API.SEARCH_GLOBAL_LIBRARY, search);
        route(s, API.DLS_SEARCH_GLOBAL_LIBRARY, search);

        route(s, API.DONATIONS_BOX_SAVE, req -> saveEntry(s, req, null));
        route(s, API.DONATIONS_BOX_EDIT, req -> {
            JSONObject u = s.user(req);
            JSONObject entry = u == null ? null : entry(u, req.body.optInt("donation_box_id"));
            return entry == null ? fail(404, "Donasi tidak ditemukan di kotak donasi") : saveEntry(s, req, entry);
        });
        route(s, API.DONATIONS_BOX_DELETE, req -> {
            JSONObject u = s.user(req);
            JSONObject entry = u == null ? null : entry(u, req.body.optInt("donation_box_id"));
            if (entry == null) return fail(404, "Donasi tidak ditemukan di kotak donasi");
            box.remove(entry);
            return ok(new JSONObject().put("donation_box_id", entry.getInt("donation_box_id")));
        });
        route(s, API.DONATIONS_BOX_INDEX, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk terlebih dahulu");
            List<JSONObject> mine = entries(s, u);
            if (mine.isEmpty()) return fail(404, "Kotak donasi kosong");
            int[] p = page(req, "per_page", mine.size());
            JSONObject data = donation(s, mine.subList(p[1], p[2]));
            return ok(data.put("total_cost", donation(s, mine).getInt("total_cost")).put("Payment_methods", s.seed.getJSONArray("payment_methods"))
                    .put("total_result", mine.size()).put("current_page", p[0]));
        });
        route(s, API.DONATIONS_SUMMARY, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk terlebih dahulu");
            JSONObject method = method(s, req.body.optInt("payment_method_id"));
            List<JSONObject> mine = entries(s, u);
            if (method == null) return fail(400, "Metode transaksi tidak dikenal");
            if (mine.isEmpty()) return fail(404, "Kotak donasi kosong");
            for (JSONObject o : new ArrayList<>(orders.values())) {
                if (o.getInt("user") == u.getInt("id") && !o.has("donation_id")) orders.remove(o.getString("order_id"));
            }
            int cost = donation(s, mine).getInt("total_cost");
            String id = "DN" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++nextOrder);
            JSONObject order = new JSONObject().put("order_id", id).put("user", u.getInt("id")).put("payment_method_id", method.getInt("id"))
                    .put("payment_method_code", method.getString("code")).put("payment_method", method.getString("name"))
                    .put("total_donation_cost", cost).put("reward", cost * s.seed.optInt("donation_reward_percent") / 100).put("total_payment", cost);
            orders.put(id, order);
            return ok(new JSONObject().put("Donation_order", orderShape(order)));
        });
        route(s, API.DONATIONS_SAVE, req -> {
            JSONObject u = s.user(req);
            JSONObject order = u == null ? null : orders.get(req.body.optString("order_id"));
            if (order == null || order.getInt("user") != u.getInt("id")) return fail(404, "Pesanan tidak ditemukan");
            if (order.has("donation_id")) return fail(400, "Pesanan sudah disimpan");
            if (order.getInt("payment_method_id") != req.body.optInt("payment_method_id")) return fail(400, "Metode transaksi berbeda dari ringkasan");
            List<JSONObject> mine = entries(s, u);
            if (mine.isEmpty()) return fail(404, "Kotak donasi kosong");
            JSONObject donation = donation(s, mine);
            if (donation.getInt("total_cost") != order.getInt("total_donation_cost")) return fail(400, "Kotak donasi berubah, ulangi ringkasan");
            long now = System.currentTimeMillis();
            order.put("donation_id", ++nextDonationId).put("books", donation.getJSONArray("Donations_list")).put("paid", false)
                    .put("transaction_date", Social.date(now))
                    .put("expired_date", Social.date(now + s.seed.optInt("donation_days_to_pay", 2) * 24L * 3600 * 1000));
            box.removeAll(mine);
            return ok(donation.put("Donation_order", orderShape(order)));
        });
        route(s, API.DONATIONS_DETAIL, req -> {
            JSONObject u = s.user(req);
            JSONObject order = u == null ? null : orders.get(req.body.optString("order_id"));
            if (order == null || order.getInt("user") != u.getInt("id") || !order.has("donation_id")) return fail(404, "Pesanan tidak ditemukan");
            boolean manual = order.getString("payment_method_code").equals("03");
            JSONObject data = new JSONObject().put("Donations_list", order.getJSONArray("books"))
                    .put("Payment", new JSONObject().put("payment_method", order.getString("payment_method")).put("total", order.getInt("total_payment"))
                            .put("transaction_date", order.getString("transaction_date")).put("expired_date", order.getString("expired_date")))
                    .put("Account_destination", manual ? s.seed.getJSONArray("bank_accounts") : new JSONArray());
            if (order.has("vacc_no")) {
                JSONObject method = method(s, order.getInt("payment_method_id"));
                data.put("data_callback", new JSONObject().put("vacc_no", order.getString("vacc_no")).put("reference_no", order.getString("order_id"))
                        .put("transaction_id", order.getString("transaction_id")).put("bank_name", method.optString("bank_name"))
                        .put("bank_tutorial", method.optString("bank_tutorial")));
            }
            return ok(data);
        });
        route(s, API.DONATIONS_UPLOAD_CONFIRMATION, req -> {
            JSONObject u = s.user(req);
            JSONObject order = null;
            for (JSONObject o : orders.values()) {
                if (u != null && o.getInt("user") == u.getInt("id") && String.valueOf(o.optInt("donation_id", -1)).equals(req.param("id_donation"))) order = o;
            }
            if (order == null) return fail(404, "Donasi tidak ditemukan");
            if (order.getBoolean("paid")) return fail(400, "Donasi sudah lunas");
            if (Social.png(req) == null) return fail(400, "Bukti transfer harus berupa gambar PNG");
            return ok(new JSONObject());
        });
        route(s, API.DONATIONS_DONATOR_LIST, req -> {
            Map<Integer, Integer> copies = new LinkedHashMap<>();
            for (JSONObject o : orders.values()) {
                JSONArray books = o.optJSONArray("books");
                for (int i = 0; o.optBoolean("paid") && i < books.length(); i++) {
                    if (books.getJSONObject(i).getLong("book_id") == req.body.optLong("book_id")) {
                        copies.merge(o.getInt("user"), books.getJSONObject(i).getInt("qty"), Integer::sum);
                    }
                }
            }
            List<Integer> users = new ArrayList<>(copies.keySet());
            int[] p = page(req, "per_page", users.size());
            JSONArray list = new JSONArray();
            for (int i = p[1]; i < p[2]; i++) {
                list.put(Shapes.user(s, s.users.get(users.get(i)), s.user(req)).put("total_copy", copies.get(users.get(i))));
            }
            return ok(new JSONObject().put("Donator", list).put("total_result", users.size()).put("current_page", p[0])
                    .put("num_pages", (users.size() + p[3] - 1) / p[3]));
        });
        // The payment gateway: its page for a saved order. Nothing is ever paid here; a virtual account
        // gets its number, and the page leads to the gateway callback with the order still unpaid.
        s.raw(PAY, req -> {
            fresh(s);
            JSONObject u = s.user(req);
            JSONObject order = u == null ? null : orders.get(req.param("order_id"));
            if (order == null || order.getInt("user") != u.getInt("id") || !order.has("donation_id")) return null;
            String back = System.getProperty("api.domain.online") + CALLBACK + "?referenceNo=" + order.getString("order_id") + "&status=unpaid";
            if (order.getString("payment_method_code").equals("02")) {
                order.put("vacc_no", String.format("8808%08d", order.getInt("donation_id")));
                order.put("transaction_id", "TX" + order.getString("order_id"));
                back += "&bankVacctNo=" + order.getString("vacc_no");
            }
            return ("<html><body><p>" + order.getString("order_id") + ": belum dibayar</p><a id=\"callback\" href=\"" + back
                    + "\">Lanjut</a></body></html>").getBytes(StandardCharsets.UTF_8);
        });
    }

    /** For tests only: the billing service reports the order paid. */
    static synchronized void markPaid(String orderId) throws JSONException {
        orders.get(orderId).put("paid", true);
    }

    static JSONObject saveEntry(BackendServer s, BackendServer.Req req, JSONObject entry) throws JSONException {
        JSONObject u = s.user(req);
        if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "Silakan masuk terlebih dahulu");
        int qty = req.body.optInt("qty");
        if (Shapes.find(s, "books", req.body.optLong("book_id")) == null) return fail(404, "Buku tidak ditemukan");
        if (Shapes.find(s, "libraries", req.body.optLong("library_id")) == null) return fail(404, "ePustaka tidak ditemukan");
        if (qty < 1 || qty > 10) return fail(400, "Jumlah copy harus 1 sampai 10");
        if (entry == null) {
            entry = new JSONObject().put("donation_box_id", ++nextBoxId).put("user", u.getInt("id"));
            box.add(entry);
        }
        entry.put("book_id", req.body.optLong("book_id")).put("qty", qty).put("library_id", req.body.optInt("library_id"));
        return ok(book(s, entry));
    }

    /** Registers a route whose state is dropped first when the server has gone back to its seed. */
    static void route(BackendServer s, String key, BackendServer.Route r) {
        s.route(key, req -> {
            fresh(s);
            return r.answer(req);
        });
    }

    static void fresh(BackendServer s) {
        if (s.seed != seedSeen) {
            seedSeen = s.seed;
            box.clear();
            orders.clear();
            nextBoxId = 0;
            nextDonationId = 0;
            nextOrder = 0;
        }
    }

    /** The user's box entries. */
    static List<JSONObject> entries(BackendServer s, JSONObject u) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject e : box) {
            if (e.getInt("user") == u.getInt("id")) mine.add(e);
        }
        return mine;
    }

    static JSONObject entry(JSONObject u, int boxId) throws JSONException {
        for (JSONObject e : box) {
            if (e.getInt("donation_box_id") == boxId && e.getInt("user") == u.getInt("id")) return e;
        }
        return null;
    }

    /** model.donation.DonationBook */
    static JSONObject book(BackendServer s, JSONObject entry) throws JSONException {
        JSONObject b = Shapes.book(s, Shapes.find(s, "books", entry.getLong("book_id")));
        JSONObject l = Shapes.find(s, "libraries", entry.getInt("library_id"));
        return new JSONObject().put("donation_box_id", entry.getInt("donation_box_id")).put("book_id", b.getLong("id"))
                .put("title", b.getString("title")).put("authors", b.getString("authors")).put("cover", b.getString("cover"))
                .put("price", b.getInt("price")).put("qty", entry.getInt("qty")).put("epustaka_id", l.getInt("id")).put("to_epustaka", l.getString("name"));
    }

    /** model.donation.Donation: the books and their total. */
    static JSONObject donation(BackendServer s, List<JSONObject> entries) throws JSONException {
        JSONArray books = new JSONArray();
        int total = 0;
        for (JSONObject e : entries) {
            JSONObject b = book(s, e);
            books.put(b);
            total += b.getInt("price") * b.getInt("qty");
        }
        return new JSONObject().put("Donations_list", books).put("total_cost", total);
    }

    static JSONObject method(BackendServer s, int id) {
        return Shapes.find(s, "payment_methods", id);
    }

    /** Donation.DonationOrder: the order without the server's own fields. */
    static JSONObject orderShape(JSONObject order) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : new String[]{"order_id", "payment_method_id", "payment_method_code", "payment_method", "total_donation_cost", "reward", "total_payment"}) {
            o.put(key, order.get(key));
        }
        return o;
    }

    /** {page, from, to, perPage} for the request's page and per-page parameters. */
    static int[] page(BackendServer.Req req, String perPageName, int total) {
        int per = Libraries.num(req.param(perPageName)) > 0 ? (int) Libraries.num(req.param(perPageName)) : 10;
        int page = (int) Math.max(1, Libraries.num(req.param("page")));
        int from = Math.min(total, (page - 1) * per);
        return new int[]{page, from, Math.min(total, from + per), per};
    }
}
