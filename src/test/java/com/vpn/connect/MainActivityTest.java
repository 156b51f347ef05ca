/*
 * Drives the start-up update check under Robolectric. serve() starts a local HTTP server on
 * stubs/release.json and points AppUpdater.updateUrl at it, building MainActivity triggers the
 * check, and await() idles the main looper until the resulting dialog appears. Each test then
 * asserts on that dialog and on AppUpdater.updating. UpdateDialogTest reuses these static helpers.
 */
package com.vpn.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.alrolin.openvpn.AppUpdater;

import stub.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update check as the app starts it; with the stub serving stubs/release.json this is also the start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    UpdateServer server;

    /** Serves stubs/release.json, points AppUpdater at it and gives the package the certificate that a device would have. */
    static UpdateServer serve() throws Exception {
        UpdateServer server = new UpdateServer("stubs/release.json");
        AppUpdater.updateUrl = server.url();
        // UpdateDialogTest expects its HASH and the posted CheckSign to come from these four fixed
        // bytes, so changing them changes both.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.vpn.connect").signatures =
                new Signature[]{new Signature(new byte[]{0x30, (byte) 0x82, 0x01, 0x02})};
        return server;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Volley answers through the main looper: idle it until the condition holds, within a bound. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 1000 rounds of 10 ms, roughly ten seconds, before the final
        // assertion fails. The sleep gives Volley's network thread time to deliver its answer to
        // the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The dialog that shows once the progress dialog is gone. */
    static Dialog shownDialog() throws InterruptedException {
        // The progress dialog is excluded because it shows first and would otherwise end the wait
        // before the server's answer arrives.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** A dialog button's listener runs through the main looper. */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling runs what the click posted, so the state the caller asserts on is already
        // updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        // A dialog without a view of that id gives null here, and the test then fails with
        // NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Before
    public void startServer() throws Exception {
        server = serve();
    }

    @After
    public void endUpdate() {
        // updating is static and outlives each test in the same JVM. Tests that stop at an open
        // dialog can leave it true, which would make the next test's check report busy.
        AppUpdater.updating = false;
        server.stop();
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        // setup() runs onCreate, which starts the check.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = shownDialog();
        System.out.println("title: " + text(dialog, R.id.title) + "\nmessage: " + text(dialog, R.id.message));
        // Title and message are the same strings the server encrypted, so the decrypted text must
        // reach the dialog unchanged.
        assertEquals(server.release.getString("title"), text(dialog, R.id.title));
        assertEquals(server.release.getString("message"), text(dialog, R.id.message));
    }

    @Test
    public void storedVersionNotOlderShowsUpToDateDialog() throws Exception {
        // A stored version of 2 matches the release version that UpdateDialogTest sees stored
        // after a download, so the check finds nothing newer. commit() writes synchronously,
        // before the check reads the value.
        prefs().edit().putInt("version", 2).putString("ConfigDelail", "ไฟล์ชุดปัจจุบัน").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = shownDialog();
        // The expected title includes its trailing newline exactly.
        assertEquals("ไฟล์เวอร์ชั่นล่าสุดอยู่แล้ว\n", text(dialog, R.id.title));
        assertEquals("ไฟล์ชุดปัจจุบัน", text(dialog, R.id.message));
        assertFalse(AppUpdater.updating);
    }

    @Test
    public void errorStatusShowsErrorDialogAndEndsUpdate() throws Exception {
        // Only /Connect-File/file.php has a handler, so this path gets the HTTP server's 404 and
        // Volley's error listener runs.
        AppUpdater.updateUrl = server.url() + "missing/";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ผิดพลาด", text(shownDialog(), R.id.title));
        assertFalse(AppUpdater.updating);
    }

    @Test
    public void answerThatDoesNotDecryptShowsErrorDialog() throws Exception {
        // With another password the answer no longer decrypts with the app's key. The expected
        // title is the one with the exclamation mark, unlike the network-error title.
        server.password = "another password";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ผิดพลาด!", text(shownDialog(), R.id.title));
        assertFalse(AppUpdater.updating);
    }
}
