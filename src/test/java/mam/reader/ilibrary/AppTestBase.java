package mam.reader.ilibrary;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import mam.reader.ilibrary.API.API;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in before the app is created, and waits on the main looper while Volley talks to it. */
public abstract class AppTestBase {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started once per test class and shared by every test in it through this
        // static field.
        server = BackendServer.start();
    }

    @Before
    public void resetServer() {
        // Tests change server state, such as adding memberships or expiring libraries, so it is
        // reset before each test to keep one test's changes out of the next.
        server.reset();
    }

    /** The dialog of the dialog fragment shown under tag, or null while there is none. */
    protected static Dialog dialog(FragmentActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Object view, String text) {
        ((TextView) view).setText(text);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Volley delivers responses on the main looper, so queued tasks must be run here
            // before the condition can see them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Reached only after the 20000 ms deadline passes without the condition holding.
        fail("condition not met in 20 s");
    }

    /** Calls the stand-in directly, as another device would: a GET when body is null, else a JSON POST. */
    protected static JSONObject call(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API.DOMAIN_ONLINE + path).openConnection();
        if (body != null) {
            // Enabling output makes HttpURLConnection send the request as a POST.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes the whole response one token. An empty body makes next()
            // throw.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    protected static int code(JSONObject answer) throws Exception {
        // Throws if the answer has no meta object or no code in it.
        return answer.getJSONObject("meta").getInt("code");
    }
}
