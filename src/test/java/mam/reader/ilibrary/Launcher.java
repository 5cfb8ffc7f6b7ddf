/*
 * Walks the app from its splash screen through at most five activities under Robolectric, one at a
 * time. Each activity is built from the intent the previous one started and is given up to three
 * seconds to start another. Its visible texts are then printed and its decor view is drawn into a
 * 480 by 800 PNG under target/screens. The walk stops early when a screen starts no further
 * activity that names a component; collectTexts supplies the printed text list.
 */
package mam.reader.ilibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import mam.reader.ilibrary.app.AksaramayaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the backend stand-in and the app from SplashActivity, follows each screen
 * it opens, prints each screen's class and visible texts and writes a PNG of each under target/screens/.
 * -Dlaunch.signedIn=true starts with a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a system property, so the token is saved only when
        // launch.signedIn is set to true; otherwise the walk starts signed out.
        if (Boolean.getBoolean("launch.signedIn")) {
            app.saveAccessToken(server.issueToken(1));
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = new Intent(app, SplashActivity.class);
        // The cap of five stops a chain of screens that keep starting one another from running
        // without end.
        for (int screen = 1; next != null && screen <= 5; screen++) {
            // Class.forName on the component name builds whichever activity the previous screen
            // asked for, and setup drives it through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            long end = System.currentTimeMillis() + 3000;
            // Peeking leaves the started intent queued, so the getNextStartedActivity call after
            // the picture still receives it.
            while (System.currentTimeMillis() < end && shadowOf(app).peekNextStartedActivity() == null) {
                waitUntil(() -> true);
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Screen " + screen + ": " + activity.getClass().getName() + "\n  texts:" + texts);
            // A fixed 480 by 800 layout matches the bitmap exactly, so every picture has the same
            // size whatever the screen's own size would be.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Names begin with the screen number, as in 1-SplashActivity.png, so the files sort in
            // the order the screens were visited.
            File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png.getPath());
            next = shadowOf(app).getNextStartedActivity();
            // Intents without a component cannot go through Class.forName and are skipped; if none
            // with a component remain, next becomes null and the loop ends.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /**
     * Depth first, in child order. A view that is not VISIBLE returns at once, so its whole
     * subtree is left out, and empty texts add nothing.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
