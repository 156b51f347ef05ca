/*
 * Follows the update past the first dialog: the positive button's download, the negative button's
 * reset, the busy check, and silent checks that report only through notifications. It uses the
 * same local server and helpers as MainActivityTest. Each test starts a fresh server on the
 * unedited JSON, so edits to server.release stay within one test.
 */
package com.vpn.connect;

import static com.vpn.connect.MainActivityTest.await;
import static com.vpn.connect.MainActivityTest.click;
import static com.vpn.connect.MainActivityTest.prefs;
import static com.vpn.connect.MainActivityTest.serve;
import static com.vpn.connect.MainActivityTest.shownDialog;
import static com.vpn.connect.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import net.alrolin.openvpn.AppUpdater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.UpdateServer;

/** The update dialog's buttons, the download and its finish, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    /**
     * This is the CheckSign value the app is expected to post for the signature serve() installs:
     * twenty lowercase hex pairs joined by colons. The last test checks that getSignatureHash
     * returns the same string.
     */
    static final String HASH = "c1:91:f5:6e:11:b8:a7:60:66:9e:36:7b:85:21:c6:96:45:fd:5b:ca";
    UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = serve();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A silent check, which no dialog stops; waits for the update to end. */
    static Notification silentUpdate() throws Exception {
        // get() without setup() skips onCreate, so only the explicit silent check below runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AppUpdater.checkForUpdate(activity, activity, true);
        // The test waits on updating rather than on a dialog because silent mode shows none; the
        // failure path also clears the flag.
        await(() -> !AppUpdater.updating);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws if nothing was posted, which fails the test.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void updateButtonDownloadsStoresAndMovesFiles() throws Exception {
        // Both folders are seeded so that moving the downloaded file into OVPN and removing what
        // OVPN held can both be observed.
        File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DowloadFile/th.ovpn");
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "OVPN/old.ovpn");
        downloaded.getParentFile().mkdirs();
        old.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), "th".getBytes());
        Files.write(old.toPath(), "old".getBytes());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Pressing the positive button starts the download; the next shown dialog is the result.
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals("อัพเดทไฟล์สำเร็จ", text(shownDialog(), R.id.title));
        // TreeMap sorts the posted form so the expected text does not depend on HashMap order.
        // versionFile=0 because no version was stored beforehand.
        assertEquals("{CheckSign=" + HASH + ", packageName=com.vpn.connect, versionCode=1, versionFile=0}",
                new TreeMap<>(server.lastForm).toString());
        JSONObject config = server.release.getJSONObject("config");
        // The array holds pairs of preference key then config key, so auth-user must equal
        // config.name and pass-vpn must equal config.pass-file.
        String[] stored = {"auth-user", "name", "auth-pass", "word", "ConfigDelail", "message", "ovpnFile", "ovpnFile",
                "passEn", "passEn", "pass-vpn", "pass-file", "files", "files", "simArray", "sim"};
        // toString() compares numbers and arrays as their JSON text, and a missing preference
        // gives null, which fails the assertion.
        for (int i = 0; i < stored.length; i += 2)
            assertEquals(config.get(stored[i + 1]).toString(), prefs().getString(stored[i], null));
        assertEquals(2, prefs().getInt("version", 0));
        // th.ovpn now sits in OVPN with its content, while the download copy and old.ovpn are both
        // gone.
        assertEquals("th", new String(Files.readAllBytes(new File(old.getParentFile(), "th.ovpn").toPath())));
        assertFalse(downloaded.exists());
        assertFalse(old.exists());
    }

    @Test
    public void laterButtonEndsUpdateSoNextCheckRuns() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog first = shownDialog();
        // The negative button clears updating at once, with no request made.
        click(first, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppUpdater.updating);

        AppUpdater.checkForUpdate(activity, activity, false);
        Dialog next = shownDialog();
        // assertNotSame shows that a second check really ran, rather than the first dialog being
        // found again.
        assertNotSame(first, next);
        assertEquals(server.release.getString("title"), text(next, R.id.title));
        click(next, AlertDialog.BUTTON_NEGATIVE);
        // Neither dialog led to a download, so the server never received a form.
        assertNull(server.lastForm);
    }

    @Test
    public void checkWhileUpdatingShowsBusyDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog update = shownDialog();
        // The first dialog is still open, so updating is true and the busy dialog appears without
        // a request; that is why no await is needed.
        AppUpdater.checkForUpdate(activity, activity, false);
        assertEquals("ระบบอัพเดทกำลังทำงาน", text(ShadowDialog.getLatestDialog(), R.id.title));
        // This class has no @After for updating, so this click is what clears it for the next
        // test.
        click(update, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void silentCheckDownloadsWithNotificationOnly() throws Exception {
        Notification notification = silentUpdate();
        // Not even the progress dialog was created, so silent mode shows nothing on screen.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, prefs().getInt("version", 0));
        assertEquals("อัพเดทไฟล์สำเร็จ", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void storedSimStaysWhenListedElseFirstSim() throws Exception {
        // DTAC at index 1 is expected to be in the release's sim list, so both values survive the
        // update.
        prefs().edit().putString("simT", "DTAC").putInt("sim", 1).commit();
        silentUpdate();
        assertEquals("DTAC", prefs().getString("simT", null));
        assertEquals(1, prefs().getInt("sim", -1));

        // Resetting version to 0 lets the second silent check download again. OTHER is not in the
        // list, so the first entry, TRUE at index 0, replaces it.
        prefs().edit().putString("simT", "OTHER").putInt("version", 0).commit();
        silentUpdate();
        assertEquals("TRUE", prefs().getString("simT", null));
        assertEquals(0, prefs().getInt("sim", -1));
    }

    @Test
    public void configurationLackingKeyIsNotStored() throws Exception {
        // Dropping passEn must make the update end as an error, with the stored version still 0.
        server.release.getJSONObject("config").remove("passEn");
        assertEquals("ผิดพลาด", silentUpdate().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, prefs().getInt("version", 0));
    }

    @Test
    public void signatureHashIsLowerCaseSha1Pairs() {
        // get() is enough here, since no update check is needed to read the signature.
        assertEquals(HASH, AppUpdater.getSignatureHash(Robolectric.buildActivity(MainActivity.class).get()));
    }
}
