// Stand-in backend: the start and account endpoints (probe, version, tokens, sign-in, sign-up, Facebook, profile, passwords, suggested friends).
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.UUID;

import mam.reader.ilibrary.API.API;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

class Accounts {

    static void register(final BackendServer s) {
        System.setProperty("subscriber.url", System.getProperty("api.domain.online"));
        s.route("subscriber/*", req -> {
            String[] parts = req.path.split("/", -1);
            JSONObject u = parts.length == 4 && parts[2].equals("subscriptions") && parts[3].matches("\\d+") ? s.users.get(Integer.valueOf(parts[3])) : null;
            if (u == null) return fail(404, "Pelanggan tidak ditemukan");
            u.put("subscribed", false);
            return ok(new JSONObject());
        });
        s.route(API.BOOKS_ALL, req -> {
            if (!API.ANDROID_CLIENT_ID.equals(req.param("client_id"))) return fail(401, "unknown client");
            JSONArray books = new JSONArray();
            JSONArray seed = s.seed.getJSONArray("books");
            for (int i = 0; i < seed.length(); i++) {
                books.put(new JSONObject().put("id", seed.getJSONObject(i).getInt("id")).put("title", seed.getJSONObject(i).getString("title")));
            }
            return ok(books);
        });
        s.route(API.CLIENTS_LATEST_VERSION, req -> ok(s.seed.getInt("latest_version")));
        s.route(API.CEK_DLS, req -> {
            JSONObject answer = ok(s.seed.getJSONObject("dls").put("link", API.DOMAIN_OFFLINE));
            answer.getJSONObject("meta").put("confirm", "DLS tersedia");
            return answer;
        });
        s.route(API.USER_REFRESH_TOKEN_POST, req -> {
            Integer id = s.tokens.remove(req.param("access_token"));
            if (id == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            return ok(s.issueToken(id));
        });
        s.route(API.USER_HAS_MOCO_ACCOUNT_GET, req -> ok(String.valueOf(s.findUser(req.param("username")) != null)));
        s.route(API.USER_LOGIN_BY_EMAIL_POST, req -> {
            JSONObject u = s.findUser(req.param("username"));
            if (u == null) return fail(404, "Akun tidak ditemukan");
            if (!u.optString("password").equals(req.param("password"))) return fail(401, "Kata sandi salah");
            if (!u.optBoolean("verified")) return fail(2, "Akun belum diverifikasi");
            return ok(s.issueToken(u.getInt("id")));
        });
        s.route(API.USER_SIGN_UP_POST, req -> signUp(s, req, null));
        s.route(API.TWITTER_REGISTER, req -> signUp(s, req, null));
        s.route(API.USER_SIGN_UP_FACEBOOK, req -> req.param("facebook_id").isEmpty() ? fail(400, "Akun Facebook wajib ada")
                : signUp(s, req, req.param("facebook_id")));
        s.route(API.USER_SYNCHRONIZE_ACCOUNT_POST, req -> {
            JSONObject u = s.findUser(req.param("username"));
            if (u == null || req.param("facebook_id").isEmpty()) return Reviews.failList(404, "Akun tidak ditemukan");
            u.put("facebook_id", req.param("facebook_id"));
            return ok(s.issueToken(u.getInt("id")));
        });
        s.route(API.USER_LOGIN_BY_FACEBOOK, req -> {
            JSONObject u = s.findUser(req.param("username"));
            if (u == null) return fail(404, "Akun tidak ditemukan");
            if (req.param("facebook_id").isEmpty() || !req.param("facebook_id").equals(u.optString("facebook_id"))) return fail(401, "Akun Facebook belum terhubung");
            return ok(s.issueToken(u.getInt("id")));
        });
        s.route(API.USER_SUGGESTED_FRIENDS, req -> {
            JSONObject me = s.user(req);
            if (me == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            int limit = req.param("limit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(req.param("limit"));
            JSONArray users = new JSONArray();
            for (JSONObject u : new TreeMap<>(s.users).values()) {
                int id = u.getInt("id");
                if (users.length() < limit && id != me.getInt("id") && !Shapes.follows(s, me, "User", id)) users.put(Shapes.user(s, u, me));
            }
            return ok(new JSONObject().put("users", users));
        });
        s.route(API.USER_PROFILE_GET, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            return ok(profile(u));
        });
        s.route(API.USER_RESEND_VERIFICATION, req -> {
            JSONObject u = s.findUser(req.param("email"));
            return ok(new JSONObject().put("message", u == null ? "E-mail tidak terdaftar"
                    : "E-mail verifikasi telah dikirim ke " + u.getString("username")));
        });
        s.route(API.USER_FORGOT_PASSWORD_POST, req -> {
            JSONObject u = s.findUser(req.param("username"));
            if (u == null) return fail(404, "E-mail tidak terdaftar");
            String token = UUID.randomUUID().toString();
            s.resetTokens.put(u.getString("username"), token);
            // The mailed reset link: a VIEW + BROWSABLE intent in the app's package opens NewPasswordAct with both extras.
            u.put("reset_link", "intent:#Intent;action=android.intent.action.VIEW;category=android.intent.category.BROWSABLE;package=mam.reader.ikaltara;S.username="
                    + URLEncoder.encode(u.getString("username"), StandardCharsets.UTF_8).replace("+", "%20") + ";S.resetToken=" + token + ";end");
            JSONObject answer = ok(new JSONObject());
            answer.getJSONObject("meta").put("confirm", "Petunjuk atur ulang kata sandi telah dikirim ke " + u.getString("username"));
            return answer;
        });
        s.route(API.USER_RESET_PASSWORD_POST, req -> {
            if (!API.ANDROID_CLIENT_ID.equals(req.param("client_id"))) return fail(401, "unknown client");
            JSONObject u = s.findUser(req.param("username"));
            String token = u == null ? null : s.resetTokens.get(u.getString("username"));
            if (token == null || !token.equals(req.param("request_reset_token"))) return fail(401, "Token atur ulang tidak berlaku");
            if (!req.param("password").equals(req.param("confirm_password"))) return fail(400, "Kata sandi tidak sama");
            u.put("password", req.param("password"));
            s.resetTokens.remove(u.getString("username"));
            return ok(new JSONObject());
        });
    }

    /** A new account from a sign-up body (e-mail, Facebook or Twitter), answered with its token, or with a confirmation
     *  text when the server is set to have new accounts verify their e-mail first. */
    static JSONObject signUp(BackendServer s, BackendServer.Req req, String facebookId) throws JSONException {
        String email = req.param("username");
        if (email.isEmpty() || req.param("password").isEmpty()) return fail(400, "E-mail dan kata sandi wajib diisi");
        if (!req.param("password").equals(req.param("confirm_password"))) return fail(400, "Kata sandi tidak sama");
        if (s.findUser(email) != null) return fail(400, "E-mail sudah terdaftar");
        JSONObject u = new JSONObject().put("id", s.nextUserId++).put("name", req.param("name")).put("username", email)
                .put("password", req.param("password")).put("phone", req.param("phone")).put("verified", false)
                .put("libraries", new JSONArray()).put("facebook_id", facebookId);
        s.users.put(u.getInt("id"), u);
        if (!s.seed.optBoolean("sign_up_confirms_email")) return ok(s.issueToken(u.getInt("id")));
        JSONObject answer = ok(new JSONObject());
        answer.getJSONObject("meta").put("confirm", "Akun dibuat. Buka tautan verifikasi yang dikirim ke " + email + ", lalu masuk.");
        return answer;
    }

    /** The profile shape that model.user.Profile.parse reads. */
    static JSONObject profile(JSONObject u) throws JSONException {
        JSONArray students = new JSONArray();
        JSONArray libraries = u.optJSONArray("libraries");
        for (int i = 0; libraries != null && i < libraries.length(); i++) {
            students.put(new JSONObject().put("library_id", libraries.getInt(i)));
        }
        JSONObject user = new JSONObject();
        for (String key : new String[]{"id", "username", "name", "avatar", "about", "address", "phone"}) {
            user.put(key, u.opt(key));
        }
        return new JSONObject().put("User", user.put("avatar", Shapes.avatar(u))).put("Student", students).put("Badge", Social.badge(u)).put("Badges", Social.badges(u));
    }
}
