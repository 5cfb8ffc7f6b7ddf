// Stand-in backend: reading progress and memos.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mam.reader.ilibrary.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reader {

    /** "userId|Type|key" to the last read_percentage sent. */
    public static final Map<String, Integer> readingPercent = new HashMap<>();
    /** Every memo: id, user_id, book_id, title, description, chapter, dom, created (ms). */
    public static final List<JSONObject> memos = new ArrayList<>();
    static long nextMemoId = 1;
    static Object seedSeen;

    static void register(final BackendServer s) {
        s.route(API.ITEM_UPDATE_READING_PERCENT, req -> {
            JSONObject user = user(s, req);
            if (user == null) return BackendServer.fail(401, "Sesi berakhir");
            String type = req.param("type");
            long key = req.body.optLong("key");
            if (type.equals("Book") && Shapes.find(s, "books", key) == null) return BackendServer.fail(404, "Buku tidak ditemukan");
            int percent = req.body.optInt("read_percentage");
            readingPercent.put(user.getInt("id") + "|" + type + "|" + key, percent);
            return BackendServer.ok(new JSONObject().put("type", type).put("key", key).put("read_percentage", percent));
        });
        s.route(API.MEMO_ADD_POST, req -> {
            JSONObject user = user(s, req);
            if (user == null) return BackendServer.fail(401, "Sesi berakhir");
            long bookId = req.body.optLong("book_id");
            if (Shapes.find(s, "books", bookId) == null) return BackendServer.fail(404, "Buku tidak ditemukan");
            JSONObject memo = new JSONObject().put("id", nextMemoId++).put("user_id", user.getInt("id")).put("book_id", bookId)
                    .put("title", req.param("title")).put("description", req.param("description"))
                    .put("chapter", req.param("chapter")).put("dom", req.param("dom")).put("created", System.currentTimeMillis());
            memos.add(memo);
            return BackendServer.ok(new JSONObject().put("Memo", shape(memo)));
        });
        s.route(API.MEMO_INDEX_GET, req -> {
            JSONObject user = user(s, req);
            if (user == null) return BackendServer.fail(401, "Sesi berakhir");
            JSONArray list = new JSONArray();
            for (int i = memos.size() - 1; i >= 0; i--) {
                JSONObject memo = memos.get(i);
                if (memo.getInt("user_id") == user.getInt("id") && String.valueOf(memo.getLong("book_id")).equals(req.param("book_id")))
                    list.put(new JSONObject().put("Memo", shape(memo)));
            }
            return BackendServer.ok(new JSONObject().put("data", list));
        });
        s.route(API.MEMO_DELETE_POST, req -> {
            JSONObject user = user(s, req);
            if (user == null) return BackendServer.fail(401, "Sesi berakhir");
            for (JSONObject memo : memos) {
                if (memo.getLong("id") == req.body.optLong("memo_id") && memo.getInt("user_id") == user.getInt("id")) {
                    memos.remove(memo);
                    return BackendServer.ok(new JSONObject().put("memo_id", memo.getLong("id")));
                }
            }
            return BackendServer.fail(404, "Memo tidak ditemukan");
        });
    }

    /** The request's user; the state is dropped when the server went back to its seed. */
    static JSONObject user(BackendServer s, BackendServer.Req req) {
        if (s.seed != seedSeen) {
            seedSeen = s.seed;
            readingPercent.clear();
            memos.clear();
            nextMemoId = 1;
        }
        return s.user(req);
    }

    /** model.Memo */
    static JSONObject shape(JSONObject memo) throws JSONException {
        long minutes = (System.currentTimeMillis() - memo.getLong("created")) / 60000;
        String elapsed = minutes < 1 ? "baru saja" : minutes < 60 ? minutes + " menit yang lalu"
                : minutes < 1440 ? minutes / 60 + " jam yang lalu" : minutes / 1440 + " hari yang lalu";
        return new JSONObject().put("id", memo.getLong("id")).put("title", memo.getString("title"))
                .put("description", memo.getString("description")).put("chapter", memo.getString("chapter"))
                .put("dom", memo.getString("dom")).put("elapsed_time", elapsed);
    }
}
