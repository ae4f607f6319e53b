/*
 * Base class for the Robolectric tests: it starts the in-process portal once, launches
 * MainActivity and finds views by their visible text or hint by walking the window's view tree.
 * shows, find, matching and texts look only once. view, click and type first poll through
 * waitUntil, which runs the main looper between checks so that posted UI work and network replies
 * are applied. Dialogs are reached through ShadowAlertDialog, and camera and browser launches
 * through the intents that ShadowActivity records.
 */
package br.com.raldatix.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.PortalStub;

/** Launches MainActivity against the stand-in portal and drives it through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * Static, so one portal and its data are shared by every test in the JVM. Tickets or referrals
     * that one test sends are still there for the next test, which is why the ticket counts are
     * compared relative to their earlier value.
     */
    static final PortalStub PORTAL = start();
    MainActivity activity;

    private static PortalStub start() {
        try {
            return PortalStub.startOnce();
        } catch (Exception e) {
            // Rethrown unchecked so that the static initializer can fail, which makes the class
            // fail to load.
            throw new IllegalStateException(e);
        }
    }

    MainActivity launch() {
        // setup() runs create through resume. Each launch replaces the activity, so views found
        // earlier belong to the old one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Launches with a token that the portal knows for the seed account, the tour already seen. */
    MainActivity signedIn() throws Exception {
        String token = "test-" + System.nanoTime();
        PORTAL.tokens.put(token, PORTAL.account("maria"));
        // Written before launch so that MainActivity reads them at start. The token skips the
        // login screen and tutorial_done keeps the tour from opening.
        prefs().edit().putString("token", token).putBoolean("tutorial_done", true).apply();
        launch();
        // Waits for the sign-out button as the sign that the signed-in screen has loaded.
        view("Sair");
        return activity;
    }

    android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("raldatix_plus", 0);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntil(String what, BooleanSupplier done) {
        // Polls every 20 ms for up to 10 seconds of wall time, because the portal answers on its
        // own server thread, outside the looper.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The failure message carries the whole screen text, to show what was there instead.
        fail("Not seen: " + what + "\n" + texts());
    }

    static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            // Depth-first, with each parent before its children; this is the order that matching
            // and texts call screen order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    <T extends View> List<T> all(Class<T> type) {
        return all(activity.getWindow().getDecorView(), type, new ArrayList<>());
    }

    /** The views whose text or hint is the given one, in screen order. */
    List<TextView> matching(String text) {
        List<TextView> out = new ArrayList<>();
        for (TextView v : all(TextView.class)) {
            // contentEquals compares characters, so editable or spanned text matches too, and an
            // empty field can be found by its hint.
            if (text.contentEquals(v.getText()) || (v.getHint() != null && text.contentEquals(v.getHint()))) out.add(v);
        }
        return out;
    }

    TextView find(String text) {
        List<TextView> found = matching(text);
        return found.isEmpty() ? null : found.get(0);
    }

    boolean shows(String text) {
        return find(text) != null;
    }

    TextView view(String text) {
        waitUntil(text, () -> shows(text));
        return find(text);
    }

    void click(String text) {
        view(text).performClick();
        idle();
    }

    void type(String hint, String value) {
        ((EditText) view(hint)).setText(value);
        idle();
    }

    String texts() {
        StringBuilder out = new StringBuilder();
        for (TextView v : all(TextView.class)) {
            CharSequence shown = v.getText().length() > 0 ? v.getText() : v.getHint();
            if (shown != null) out.append(shown).append('\n');
        }
        return out.toString();
    }

    void idleFor(long ms) {
        // Advances the looper's clock so that delayed posts run, which idle() alone leaves
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The value shown on the dashboard's counter with this title. */
    String metric(String title) {
        // Assumes that the counter's value is the first child of the layout that holds its title.
        return ((TextView) ((ViewGroup) view(title).getParent()).getChildAt(0)).getText().toString();
    }

    AlertDialog dialog(String title) {
        waitUntil("popup " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog that is showing and carries this title counts, so an older dismissed
            // dialog is skipped.
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the popup with this title, closes it and gives its message. */
    String popup(String title) {
        AlertDialog d = dialog(title);
        String message = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        return message;
    }

    /** Plays the camera app: grants the permission, takes the picture behind the button and returns it. */
    Uri takePhoto(String button, String picture) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(button);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app chooses the output Uri. Content is registered on it before the result is
        // delivered, as if a camera app had written the picture there.
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture.getBytes()));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        popup("Foto salva");
        return uri;
    }

    /** The address that the last ACTION_VIEW opened. */
    String opened() {
        // Takes the next intent from the shadow's queue, so each started activity is read once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }
}
