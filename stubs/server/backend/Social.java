// Stand-in backend: notifications, inbox and chat, block and report, profiles, followers, profile editing, avatar, the plain images of books, authors, users and libraries, badges.
package backend;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import mam.reader.ilibrary.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;
import static backend.Libraries.ids;
import static backend.Libraries.num;
import static backend.Libraries.page;

class Social {

    static Object seedSeen;
    static BackendServer server;
    static final List<JSONObject> notifications = new ArrayList<>();
    static final List<JSONObject> messages = new ArrayList<>();
    static final Set<String> blocks = new HashSet<>();
    static final Set<String> reports = new HashSet<>();
    static final Map<Integer, byte[]> avatars = new HashMap<>();

    static void register(final BackendServer s) {
        server = s;
        System.setProperty("messaging.url", System.getProperty("api.domain.online") + "events/subscribe");
        s.route(API.NOTIFICATION_INDEX_GET, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            JSONArray rows = new JSONArray();
            for (int i = notifications.size() - 1; i >= 0; i--) {
                JSONObject n = notifications.get(i);
                if (n.getInt("recipient") != me.getInt("id")) continue;
                JSONObject sender = n.getString("sender_type").equals("Library")
                        ? Shapes.eLibrary(s, Shapes.find(s, "libraries", n.getLong("sender_key")), me)
                        : Accounts.profile(s.users.get(n.getInt("sender_key")));
                rows.put(new JSONObject().put("Notification", n).put("Sender", sender).put("Object", n.get("object")));
            }
            return ok(page(req, rows, 10));
        });
        s.route(API.NOTIFICATION_MARK_READ_POST, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            Set<Long> ids = ids(req.param("notification_ids"));
            for (JSONObject n : notifications) {
                if (n.getInt("recipient") == me.getInt("id") && ids.contains(n.getLong("id"))) n.put("is_read", true);
            }
            return ok(true);
        });
        s.route(API.MESSAGE_INDEX_GET, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            JSONArray rows = new JSONArray();
            Set<Integer> partners = new HashSet<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                JSONObject m = messages.get(i);
                int partner = partner(m, me.getInt("id"));
                if (partner != 0 && partners.add(partner)) rows.put(messageItem(s, m, me));
            }
            return ok(page(req, rows, 10));
        });
        s.route(API.MESSAGE_MARK_READ_POST, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            Set<Long> ids = ids(req.param("message_ids"));
            for (JSONObject m : messages) {
                if (m.getInt("recipient") == me.getInt("id") && ids.contains(m.getLong("id"))) m.put("is_read", true);
            }
            return ok(true);
        });
        s.route(API.MESSAGE_CONVERSATION_GET, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            int partner = (int) num(req.param("sender_id"));
            if (s.users.get(partner) == null) return ok("Pengguna tidak ditemukan");
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject m : messages) {
                if (partner(m, me.getInt("id")) == partner) all.add(m);
            }
            int per = perPage(req), p = Math.max(1, (int) num(req.param("page")));
            JSONArray rows = new JSONArray();
            for (int i = Math.max(0, all.size() - p * per); i < all.size() - (p - 1) * per; i++) {
                rows.put(messageItem(s, all.get(i), me));
            }
            return ok(new JSONObject().put("current_page", p).put("total_result", all.size())
                    .put("num_pages", Math.max(1, (all.size() + per - 1) / per)).put("data", rows));
        });
        s.route(API.MESSAGE_SEND_POST, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            JSONObject to = s.users.get((int) num(req.param("recipient_id")));
            if (to == null) return fail(404, "Penerima tidak ditemukan");
            if (req.param("message").trim().isEmpty()) return fail(400, "Pesan kosong");
            int from = me.getInt("id"), id = to.getInt("id");
            if (blocks.contains(id + "|" + from) || blocks.contains(from + "|" + id)) return fail(403, "Pesan tidak dapat dikirim");
            JSONObject m = new JSONObject().put("id", messages.size() + 1).put("sender_id", from).put("recipient", id)
                    .put("message", req.param("message")).put("created", now()).put("is_read", false);
            messages.add(m);
            s.publish(from + "-" + id, m.getString("message"));
            notify(s, id, "User", from, "MESSAGE", "Message", messageItem(s, m, to), 0, me.optString("name") + " mengirim pesan");
            return ok(messageItem(s, m, me));
        });
        s.route(API.MESSAGE_HAS_BLOCK, req -> has(s, req, blocks));
        s.route(API.MESSAGE_HAS_REPORT, req -> has(s, req, reports));
        s.route(API.MESSAGE_BLOCK_POST, req -> mark(s, req, blocks, true));
        s.route(API.MESSAGE_UNBLOCK_USER_POST, req -> mark(s, req, blocks, false));
        s.route(API.MESSAGE_REPORT_POST, req -> mark(s, req, reports, true));
        s.route(API.USER_DETAIL_GET, req -> {
            JSONObject me = me(s, req);
            JSONObject u = s.users.get((int) num(req.param("user_id")));
            if (u == null) return fail(404, "Pengguna tidak ditemukan");
            JSONObject followers = new JSONObject().put("total_followers", followers(s, "User", u.getInt("id")).size());
            JSONObject profile = Accounts.profile(u).put("Statistic", followers).put("UserFollowing", followers)
                    .put("Badge", badge(u)).put("Badges", badges(u));
            profile.getJSONObject("User").put("is_followed", Shapes.follows(s, me, "User", u.getInt("id")));
            return ok(profile);
        });
        s.route(API.AUTHOR_DETAIL_GET, req -> {
            JSONObject me = me(s, req);
            JSONObject a = Shapes.find(s, "authors", num(req.param("author_id")));
            if (a == null) return fail(404, "Penulis tidak ditemukan");
            return ok(new JSONObject().put("Author", Shapes.author(s, a, me))
                    .put("UserFollowing", new JSONObject().put("total_followers", followers(s, "Author", a.getLong("id")).size())));
        });
        s.route(API.USER_FOLLOWERS_GET, req -> {
            JSONObject me = me(s, req);
            boolean author = !req.param("author_id").isEmpty();
            JSONArray rows = new JSONArray();
            for (int id : followers(s, author ? "Author" : "User", num(req.param(author ? "author_id" : "user_id")))) {
                rows.put(Shapes.user(s, s.users.get(id), me).put("badge_name", badge(s.users.get(id)).getString("name")));
            }
            return ok(page(req, rows, 10));
        });
        s.route(API.USER_FOLLOWING_GET, req -> {
            JSONObject me = me(s, req);
            JSONArray rows = new JSONArray();
            for (String f : new java.util.TreeSet<>(s.follows)) {
                String[] p = f.split("\\|");
                if (!p[0].equals(req.param("user_id"))) continue;
                long key = Long.parseLong(p[2]);
                JSONObject row = p[1].equals("User") ? Shapes.user(s, s.users.get((int) key), me).put("badge_name", badge(s.users.get((int) key)).getString("name"))
                        : p[1].equals("Library") ? Shapes.library(s, Shapes.find(s, "libraries", key), me)
                        : Shapes.author(s, Shapes.find(s, "authors", key), me);
                rows.put(row.put("type", p[1]));
            }
            return ok(page(req, rows, 10));
        });
        s.route(API.USER_EDIT_PROFILE_POST, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            if (!req.param("username").equalsIgnoreCase(me.getString("username"))) return fail(400, "E-mail tidak dapat diubah");
            for (String key : new String[]{"name", "address", "about", "phone"}) {
                if (req.body.has(key)) me.put(key, req.param(key));
            }
            return ok(Accounts.profile(me));
        });
        s.route(API.USER_EDIT_PASSWORD_POST, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            if (!me.optString("password").equals(req.param("old_password"))) return fail(400, "Kata sandi lama salah");
            if (req.param("password").length() < 6) return fail(400, "Kata sandi baru minimal 6 karakter");
            if (!req.param("password").equals(req.param("confirm_password"))) return fail(400, "Kata sandi tidak sama");
            me.put("password", req.param("password"));
            return ok(true);
        });
        s.route(API.USER_UPLOAD_AVATAR_POST, req -> {
            JSONObject me = me(s, req);
            if (me == null) return unauthorized();
            byte[] png = png(req);
            if (png == null) return fail(400, "Bukan gambar PNG");
            avatars.put(me.getInt("id"), png);
            me.put("avatar", System.getProperty("api.domain.online") + "avatars/avatar.png?user_id=" + me.getInt("id") + "&v=" + png.length);
            return ok(new JSONObject().put("avatar", me.getString("avatar")));
        });
        s.raw("avatars/", req -> {
            me(s, req);
            return avatars.get((int) num(req.param("user_id")));
        });
        s.raw("images/", req -> {
            String kind = req.path.substring("images/".length(), req.path.length() - ".png".length());
            long id = num(req.param("id"));
            if ((kind.equals("users") ? s.users.get((int) id) : Shapes.find(s, kind, id)) == null) return null;
            BufferedImage image = new BufferedImage(64, kind.equals("books") ? 96 : 64, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(Map.of("books", 0x5C6BC0, "authors", 0xFFA726, "users", 0xEC407A, "libraries", 0x66BB6A).get(kind)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        });
    }

    /**
     * Stores a notification for a recipient and pushes it to the recipient's "notification-<id>" event channel.
     * senderType "User" or "Library" with its id; objectType "Book", "Library", "User", "Message", "Review" or "Comment"
     * with the object in the shape NotificationItem parses (e.g. Shapes.bookItem, {"Review":{..}}, {"Comment":{"key":reviewId,..}});
     * feedId non-zero opens that feed.
     */
    static void notify(BackendServer s, int recipientId, String senderType, long senderKey, String actionType,
                       String objectType, JSONObject object, int feedId, String message) throws JSONException {
        me(s, null);
        JSONObject n = new JSONObject().put("id", notifications.size() + 1).put("recipient", recipientId)
                .put("sender_type", senderType).put("sender_key", senderKey).put("action_type", actionType)
                .put("object_type", objectType).put("object", object == null ? new JSONObject() : object)
                .put("feed_id", feedId).put("message", message).put("created", now()).put("is_read", false);
        notifications.add(n);
        s.publish("notification-" + recipientId, message);
    }

    /** The badge levels with their achievements reached by this user: reader, bookworm, socializer. */
    static JSONArray badges(JSONObject u) throws JSONException {
        BackendServer s = server;
        me(s, null);
        int id = u.getInt("id"), libraries = 0, users = 0, sent = 0;
        for (String f : s.follows) {
            if (f.startsWith(id + "|Library|")) libraries++;
            if (f.startsWith(id + "|User|")) users++;
        }
        for (JSONObject m : messages) {
            if (m.getInt("sender_id") == id) sent++;
        }
        JSONArray libs = u.optJSONArray("libraries");
        return new JSONArray()
                .put(level("reader", "Pembaca", new String[]{"Mendaftar akun"}, new boolean[]{true}))
                .put(level("bookworm", "Kutu Buku", new String[]{"Menjadi anggota perpustakaan", "Mengikuti perpustakaan"},
                        new boolean[]{libs != null && libs.length() > 0, libraries > 0}))
                .put(level("socializer", "Sosialita", new String[]{"Mengikuti pengguna lain", "Mempunyai pengikut", "Mengirim pesan"},
                        new boolean[]{users > 0, !followers(s, "User", id).isEmpty(), sent > 0}));
    }

    /** The highest badge whose achievements, and those of every badge before it, are all reached. */
    static JSONObject badge(JSONObject u) throws JSONException {
        JSONArray all = badges(u);
        JSONObject badge = all.getJSONObject(0);
        for (int i = 1; i < all.length(); i++) {
            JSONArray a = all.getJSONObject(i).getJSONArray("achievements");
            for (int j = 0; j < a.length(); j++) {
                if (!a.getJSONObject(j).getBoolean("has_reached")) return new JSONObject().put("code", badge.get("code")).put("name", badge.get("name"));
            }
            badge = all.getJSONObject(i);
        }
        return new JSONObject().put("code", badge.get("code")).put("name", badge.get("name"));
    }

    private static JSONObject level(String code, String name, String[] achievements, boolean[] reached) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < achievements.length; i++) {
            a.put(new JSONObject().put("name", achievements[i]).put("has_reached", reached[i]));
        }
        return new JSONObject().put("code", code).put("name", name).put("achievements", a);
    }

    /** The signed-in account of the request (null without one), after clearing this area's state when the seed was reset. */
    private static JSONObject me(BackendServer s, BackendServer.Req req) {
        if (s.seed != seedSeen) {
            seedSeen = s.seed;
            notifications.clear();
            messages.clear();
            blocks.clear();
            reports.clear();
            avatars.clear();
        }
        return req == null ? null : s.user(req);
    }

    private static JSONObject unauthorized() {
        return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
    }

    private static JSONObject has(BackendServer s, BackendServer.Req req, Set<String> set) throws JSONException {
        JSONObject me = me(s, req);
        if (me == null) return unauthorized();
        return ok(String.valueOf(set.contains(me.getInt("id") + "|" + req.param("recipient_key"))));
    }

    private static JSONObject mark(BackendServer s, BackendServer.Req req, Set<String> set, boolean add) throws JSONException {
        JSONObject me = me(s, req);
        if (me == null) return unauthorized();
        if (s.users.get((int) num(req.param("recipient_key"))) == null) return fail(404, "Pengguna tidak ditemukan");
        String key = me.getInt("id") + "|" + req.param("recipient_key");
        if (add ? !set.add(key) : !set.remove(key)) return fail(400, add ? "Sudah dilakukan" : "Belum diblokir");
        return ok(true);
    }

    private static int partner(JSONObject m, int me) throws JSONException {
        if (m.getInt("sender_id") == me) return m.getInt("recipient");
        return m.getInt("recipient") == me ? m.getInt("sender_id") : 0;
    }

    /** model.message.MessageItem; is_read is as the viewer sees it (own messages count as read). */
    private static JSONObject messageItem(BackendServer s, JSONObject m, JSONObject viewer) throws JSONException {
        JSONObject message = new JSONObject(m.toString()).put("is_read", m.getBoolean("is_read") || m.getInt("sender_id") == viewer.getInt("id"));
        return new JSONObject().put("Message", message).put("Sender", Shapes.user(s, s.users.get(m.getInt("sender_id")), viewer))
                .put("Recipient", Shapes.user(s, s.users.get(m.getInt("recipient")), viewer));
    }

    static List<Integer> followers(BackendServer s, String type, long key) {
        List<Integer> ids = new ArrayList<>();
        for (String f : new java.util.TreeSet<>(s.follows)) {
            if (f.endsWith("|" + type + "|" + key)) ids.add(Integer.valueOf(f.substring(0, f.indexOf('|'))));
        }
        return ids;
    }

    /** The PNG image of a "data:image/png;base64," request body, or null. */
    static byte[] png(BackendServer.Req req) {
        String prefix = "data:image/png;base64,";
        try {
            byte[] png = req.raw.startsWith(prefix) ? Base64.getMimeDecoder().decode(req.raw.substring(prefix.length())) : new byte[0];
            return png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G' ? null : png;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int perPage(BackendServer.Req req) {
        int per = (int) num(req.param("per_page"));
        return per > 0 ? per : 10;
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }
}
