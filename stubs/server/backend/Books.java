// Stand-in backend: book detail, membership, borrow, queue, download (book files).
package backend;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.util.Sha512;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;
import static backend.Libraries.num;

/**
 * Stands in for the backend's book routes (detail, similar books, library detail, membership
 * sign-up and renewal, borrowing, queueing, print requests and verification mail), which register
 * adds to the server. Loans and queues sit in static collections that loans(s) clears and refills
 * from the server's seed whenever it sees a seed object other than the last one, so any route that
 * reaches loans(s) resets them after a seed change. A borrow stores a loan with a random pass and
 * key and adds a raw route under files/<key>/ served by bookFile. bookFile builds a small
 * generated PDF, EPUB, MP3 or MP4 and packs it into a zip whose password comes from Sha512.encrypt
 * of the pass, using SHA-1 for PDF books and SHA-256 for the other formats. The "out" link joins
 * the api.domain.online property with that key, the loan's end time and the book id.
 */
class Books {

    /** Loans are served with security version 2: SHA-256 of the pass for the PDF and for epub/mp3/mp4 zips, SHA-1 for PDF zips. */
    static final int SECURITY_VERSION = 2;
    static final int LOAN_DAYS = 7;

    private static Object seedSeen;
    /** The seed's loans and every loan made since, by file key: {user, book, library, pass, key, returned}. */
    static final Map<String, JSONObject> loans = new LinkedHashMap<>();
    /** "userId|bookId" of every queue entry. */
    static final List<String> queues = new ArrayList<>();

    static void register(final BackendServer s) {
        s.route(API.BOOKS_DETAIL_GET, req -> {
            JSONObject b = Shapes.find(s, "books", num(req.param("book_id")));
            if (b == null) return fail(404, "Buku tidak ditemukan");
            JSONObject u = s.user(req);
            JSONObject item = Shapes.bookItem(s, b, u);
            int free = available(s, b);
            item.getJSONObject("Book").put("available_copy", free);
            JSONArray libraries = item.getJSONArray("Libraries");
            for (int i = 0; i < libraries.length(); i++) {
                libraries.getJSONObject(i).getJSONObject("Library").put("available_copy", free);
            }
            int borrowed = 0;
            for (JSONObject loan : loans(s)) {
                if (loan.getLong("book") == b.getLong("id")) borrowed++;
            }
            item.getJSONObject("Statistic").put("total_borrow", borrowed).put("total_queues", queued(b, null))
                    .put("has_queue", u != null && queued(b, u) > 0);
            JSONObject loan = loan(s, u, b.getLong("id"));
            if (loan != null) {
                long days = daysLeft(loan);
                item.put("Item", new JSONObject().put("out", out(loan)).put("pass", loan.getString("pass"))
                        .put("security_version", SECURITY_VERSION).put("elapsed_time", days + " hari lagi").put("remaining_days", days));
            }
            return ok(item);
        });
        s.route(API.BOOKS_HAS_BOOK_GET, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            JSONObject loan = loan(s, u, num(req.param("book_id")));
            JSONObject data = new JSONObject().put("has_book", loan != null);
            return ok(loan == null ? data : data.put("out", out(loan)).put("pass", loan.getString("pass")));
        });
        s.route(API.BOOKS_RECOMMENDED_SIMILAR, req -> {
            JSONObject b = Shapes.find(s, "books", num(req.param("book_id")));
            JSONArray similar = new JSONArray();
            JSONArray all = s.seed.getJSONArray("books");
            int perPage = num(req.param("per_page")) > 0 ? (int) num(req.param("per_page")) : 10;
            for (int i = 0; b != null && i < all.length() && similar.length() < perPage; i++) {
                JSONObject o = all.getJSONObject(i);
                if (o.getLong("id") != b.getLong("id") && (o.optInt("category") == b.optInt("category") || o.optInt("author") == b.optInt("author"))) {
                    similar.put(Shapes.book(s, o));
                }
            }
            return ok(new JSONObject().put("Book", similar));
        });
        s.route(API.LIBRARIES_DETAIL, req -> {
            JSONObject l = Shapes.find(s, "libraries", num(req.param("library_id")));
            return l == null ? fail(404, "E-pustaka tidak ditemukan") : ok(Shapes.eLibrary(s, l, s.user(req)));
        });
        s.route(API.STUDENT_IS_MEMBER_GET, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            return ok(Shapes.isMember(u, (int) num(req.param("library_id"))));
        });
        s.route(API.STUDENT_IS_EXPIRED_GET, req -> {
            JSONObject u = s.user(req);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            return ok(expired(u, (int) num(req.param("library_id"))));
        });
        s.route(API.STUDENT_SIGN_UP_POST, req -> {
            JSONObject u = s.user(req);
            String code = req.param("unique_code");
            JSONObject l = code.isEmpty() ? Shapes.find(s, "libraries", num(req.param("library_id"))) : codeLibrary(s, code);
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            if (l == null) return fail(404, code.isEmpty() ? "E-pustaka tidak ditemukan" : "Kode unik tidak dikenal");
            if (Shapes.isMember(u, l.getInt("id")) && (code.isEmpty() || !expired(u, l.getInt("id")))) return fail(400, "Anda sudah menjadi anggota " + l.getString("name"));
            if (code.isEmpty() && !l.optString("password").equals(req.param("password"))) return fail(400, "Kata sandi e-pustaka salah");
            if (!code.isEmpty() && l.getJSONObject("unique_codes").getBoolean(code)) return fail(400, "Kode unik sudah digunakan");
            if (!code.isEmpty()) l.getJSONObject("unique_codes").put(code, true);
            renew(u, l.getInt("id"));
            if (!u.has("libraries")) u.put("libraries", new JSONArray());
            if (!Shapes.isMember(u, l.getInt("id"))) u.getJSONArray("libraries").put(l.getInt("id"));
            return ok("Selamat bergabung dengan " + l.getString("name"));
        });
        s.route(API.STUDENT_EXTEND_MEMBERSHIP_POST, req -> {
            JSONObject u = s.user(req);
            JSONObject l = Shapes.find(s, "libraries", num(req.param("library_id")));
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            if (l == null || !Shapes.isMember(u, l.getInt("id"))) return fail(400, "Anda bukan anggota e-pustaka ini");
            if (!l.optString("password").equals(req.param("password"))) return fail(400, "Kata sandi e-pustaka salah");
            renew(u, l.getInt("id"));
            return ok("Keanggotaan " + l.getString("name") + " diperpanjang");
        });
        s.route(API.BOOK_BORROW_BOOK_POST, req -> {
            JSONObject u = s.user(req);
            JSONObject b = Shapes.find(s, "books", num(req.param("book_id")));
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            if (b == null) return fail(404, "Buku tidak ditemukan");
            int library = num(req.param("library_id")) > 0 ? (int) num(req.param("library_id")) : b.optInt("library");
            if (b.optInt("library") != library) return fail(400, "Buku ini tidak ada di e-pustaka tersebut");
            if (!u.optBoolean("verified")) return borrowError("unverified", "Akun Anda belum diverifikasi. Periksa e-mail " + u.getString("username"));
            if (!Shapes.isMember(u, library) || expired(u, library)) return fail(400, "Keanggotaan e-pustaka Anda tidak aktif");
            if (!req.param("request_date").isEmpty()) {
                return ok(new JSONObject().put("message", "Pesanan pinjam \"" + b.getString("title") + "\" diterima. Ambil buku pada "
                        + req.param("taken_date") + " pukul " + req.param("taken_time") + "."));
            }
            if (loan(s, u, b.getLong("id")) != null) return fail(400, "Anda sedang meminjam buku ini");
            if (available(s, b) <= 0) return fail(400, "Tidak ada salinan yang tersedia");
            if (!"1".equals(req.param("confirm"))) return borrowError("request_confirm", "Pinjam buku ini?");
            final String key = UUID.randomUUID().toString().replace("-", "");
            JSONObject loan = new JSONObject().put("user", u.getInt("id")).put("book", b.getLong("id")).put("library", library)
                    .put("pass", UUID.randomUUID().toString().replace("-", "")).put("key", key).put("end", System.currentTimeMillis() + LOAN_DAYS * 24 * 3600 * 1000L);
            loans.put(key, loan);
            queues.remove(u.getInt("id") + "|" + b.getLong("id"));
            s.raw("files/" + key + "/", r -> bookFile(s, key));
            return ok(new JSONObject().put("message", "Buku berhasil dipinjam"));
        });
        s.route(API.QUEUE_ADD, req -> {
            JSONObject u = s.user(req);
            JSONObject b = Shapes.find(s, "books", num(req.param("book_id")));
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            if (b == null) return fail(404, "Buku tidak ditemukan");
            if (!Shapes.isMember(u, b.optInt("library"))) return fail(400, "Anda bukan anggota e-pustaka buku ini");
            if (loan(s, u, b.getLong("id")) != null) return fail(400, "Anda sedang meminjam buku ini");
            if (queued(b, u) > 0) return fail(400, "Anda sudah dalam antrean buku ini");
            queues.add(u.getInt("id") + "|" + b.getLong("id"));
            return ok(new JSONObject().put("position", queued(b, null)));
        });
        s.route("opac/print_copy", req -> {
            JSONObject u = s.user(req);
            JSONObject b = Shapes.find(s, "books", num(req.param("book_id")));
            if (u == null) return fail(API.RESPONSE.UNAUTHORIZED, "token tidak berlaku");
            if (b == null) return fail(404, "Buku tidak ditemukan");
            if (req.param("ident_type").isEmpty() || req.param("ident_number").isEmpty() || req.param("address").isEmpty()) return fail(400, "Lengkapi data diri Anda");
            return ok(new JSONObject().put("message", "Permintaan cetak \"" + b.getString("title") + "\" diterima."));
        });
        s.route(API.VERIFICATION_EMAIL_POST, req -> {
            if (!API.VERIFICATION_PASS_CODE.equals(req.param("pass_code")) || !API.VERIFICATION_CLIENT_ID.equals(req.param("client_id"))) {
                return fail(401, "unknown client");
            }
            JSONObject u = s.findUser(req.param("username"));
            if (u == null) return fail(404, "E-mail tidak terdaftar");
            JSONObject answer = ok(new JSONObject());
            answer.getJSONObject("meta").put("confirm", "E-mail verifikasi telah dikirim ke " + u.getString("username"));
            return answer;
        });
    }

    private static JSONObject borrowError(String code, String message) throws JSONException {
        JSONObject answer = fail(400, message);
        answer.getJSONObject("meta").put("error_code", code);
        return answer;
    }

    /** The loans of the current seed; a new seed (a reset) goes back to the seed's loans and queues. */
    static Iterable<JSONObject> loans(final BackendServer s) throws JSONException {
        if (s.seed != seedSeen) {
            seedSeen = s.seed;
            loans.clear();
            queues.clear();
            JSONArray seeded = s.seed.optJSONArray("loans");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                final String key = "seed" + i;
                JSONObject b = Shapes.find(s, "books", seeded.getJSONObject(i).getLong("book"));
                loans.put(key, new JSONObject(seeded.getJSONObject(i).toString()).put("library", b == null ? 0 : b.optInt("library"))
                        .put("pass", UUID.randomUUID().toString().replace("-", "")).put("key", key).put("end", System.currentTimeMillis() + LOAN_DAYS * 24 * 3600 * 1000L));
                s.raw("files/" + key + "/", r -> bookFile(s, key));
            }
            seeded = s.seed.optJSONArray("queues");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                queues.add(seeded.getJSONObject(i).getInt("user") + "|" + seeded.getJSONObject(i).getLong("book"));
            }
        }
        return loans.values();
    }

    private static JSONObject loan(BackendServer s, JSONObject u, long bookId) throws JSONException {
        for (JSONObject loan : loans(s)) {
            if (u != null && loan.getInt("user") == u.getInt("id") && loan.getLong("book") == bookId && !loan.optBoolean("returned")) return loan;
        }
        return null;
    }

    private static int available(BackendServer s, JSONObject b) throws JSONException {
        int free = b.optInt("copies");
        for (JSONObject loan : loans(s)) {
            if (loan.getLong("book") == b.getLong("id") && !loan.optBoolean("returned")) free--;
        }
        return free;
    }

    private static int queued(JSONObject b, JSONObject u) throws JSONException {
        int n = 0;
        for (String q : queues) {
            if (q.endsWith("|" + b.getLong("id")) && (u == null || q.startsWith(u.getInt("id") + "|"))) n++;
        }
        return n;
    }

    static void renew(JSONObject u, int libraryId) throws JSONException {
        JSONArray expired = u.optJSONArray("expired_libraries");
        for (int i = expired == null ? -1 : expired.length() - 1; i >= 0; i--) {
            if (expired.getInt(i) == libraryId) expired.remove(i);
        }
    }

    /** The seed library whose "unique_codes" ({code: used}) holds this code. */
    private static JSONObject codeLibrary(BackendServer s, String code) throws JSONException {
        JSONArray all = s.seed.getJSONArray("libraries");
        for (int i = 0; i < all.length(); i++) {
            JSONObject codes = all.getJSONObject(i).optJSONObject("unique_codes");
            if (codes != null && codes.has(code)) return all.getJSONObject(i);
        }
        return null;
    }

    static boolean expired(JSONObject u, int libraryId) {
        JSONArray expired = u.optJSONArray("expired_libraries");
        for (int i = 0; expired != null && i < expired.length(); i++) {
            if (expired.optInt(i) == libraryId) return true;
        }
        return false;
    }

    static long daysLeft(JSONObject loan) throws JSONException {
        return Math.max(0, (loan.getLong("end") - System.currentTimeMillis() + 24 * 3600 * 1000L - 1) / (24 * 3600 * 1000L));
    }

    static String out(JSONObject loan) throws JSONException {
        return System.getProperty("api.domain.online") + "files/" + loan.getString("key") + "/" + loan.getLong("end") + "_book-" + loan.getLong("book") + ".zip";
    }

    /** The loan's book file: its PDF, EPUB, MP3 or MP4 in a zip4j zip under the password the app derives from the loan's pass. */
    static byte[] bookFile(BackendServer s, String key) throws Exception {
        JSONObject loan = null;
        for (JSONObject l : loans(s)) {
            if (l.getString("key").equals(key) && !l.optBoolean("returned")) loan = l;
        }
        JSONObject b = loan == null ? null : Shapes.find(s, "books", loan.getLong("book"));
        if (b == null) return null;
        String format = b.getString("format");
        String pass = loan.getString("pass");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        String name = "book-" + b.getLong("id");
        if (format.equals("pdf")) {
            entries.put(name + ".pdf", pdf(b.getString("title"), Sha512.encrypt("SHA-256", pass)));
        } else if (format.equals("epub")) {
            entries.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
            entries.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            entries.put("OEBPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + b.getString("title") + "</dc:title><dc:language>id</dc:language>"
                    + "<dc:identifier id=\"id\">book-" + b.getLong("id") + "</dc:identifier></metadata>"
                    + "<manifest><item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
            entries.put("OEBPS/chapter1.xhtml", ("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + b.getString("title")
                    + "</title></head><body><h1>" + b.getString("title") + "</h1><p>" + b.optString("synopsis") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (format.equals("mp3")) {
            // MPEG-1 layer III frames of silence (128 kbit/s, 44.1 kHz: 417 bytes each)
            byte[] mp3 = new byte[417 * 20];
            for (int i = 0; i < mp3.length; i += 417) {
                mp3[i] = (byte) 0xFF;
                mp3[i + 1] = (byte) 0xFB;
                mp3[i + 2] = (byte) 0x90;
                mp3[i + 3] = (byte) 0x64;
            }
            entries.put(name + ".mp3", mp3);
        } else {
            // an ISO base media "ftyp" box: the head of an MP4 file
            entries.put(name + ".mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        }
        String zipPassword = Sha512.encrypt(format.equals("pdf") || SECURITY_VERSION == 1 ? "SHA-1" : "SHA-256", pass);
        File dir = Files.createTempDirectory("book").toFile();
        File file = new File(dir, name + ".zip");
        try {
            ZipFile zip = new ZipFile(file);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(zipPassword);
                parameters.setFileNameInZip(entry.getKey());
                parameters.setSourceExternalStream(true);
                zip.addStream(new ByteArrayInputStream(entry.getValue()), parameters);
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
            dir.delete();
        }
    }

    /** A one-page PDF (a drawn bar, the title in its information) encrypted with the reader's password. */
    private static byte[] pdf(String title, String password) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.addRect(72, 680, 300, 40);
                content.fill();
            }
            doc.getDocumentInformation().setTitle(title);
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
