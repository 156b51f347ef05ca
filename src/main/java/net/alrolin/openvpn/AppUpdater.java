/*
 * Checks a remote service for newer configuration data and installs it into the app's preferences
 * and a local OVPN folder. checkForUpdate must run first, because it fills the shared static state
 * that every other method reads: the activity, the folders, the preferences, silentMode and the
 * updating flag. It then queues an UpdateCheckRequest. processUpdateResponse decrypts the update
 * info and compares its version with the stored one, then either offers the update through
 * showUpdateDialog or reports that the files are current. startDownload moves staged files into
 * the OVPN folder, posts to the server and, on a valid decrypted reply, writes credentials, file
 * lists and SIM choices before recording the new version.
 */
package net.alrolin.openvpn;

import a6.CryptoUtil;
import a6.LaterClickListener;
import a6.ProgressErrorListener;
import a6.ProgressSuccessListener;
import a6.UpdateCheckRequest;
import a6.UpdateClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vpn.connect.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/** Module พิเศษสำหรับ แอพ openvpn อัพเดต */
public final class AppUpdater {
    /**
     * When true, dialogs are skipped. An available update is downloaded at once, and progress goes
     * to a notification instead.
     */
    public static boolean silentMode = false;
    /**
     * Set by every checkForUpdate call, and used by all dialogs, package lookups and request
     * queues here, so no other method works before that call.
     */
    public static Activity activity;
    public static UpdateListener listener;
    /**
     * Staging folder under the app's files dir, whose contents startDownload moves into OVPNDir.
     */
    public static File dowloadDir;
    public static File OVPNDir;
    public static SharedPreferences preferences;
    /**
     * Stored "version" value read at check time. It is sent as versionFile and also serves as the
     * notification id.
     */
    public static int fileVersion;
    public static ProgressDialog progressD;
    public static Notification.Builder notificationBuilder;
    public static NotificationManager notificationManager;
    /**
     * Delay handed to UpdateThread. Both branches of startDownload set it to 1000.
     */
    public static long sleep;
    /**
     * Reentry guard: checkForUpdate sets it just before queueing the request, and the no-update
     * and error paths shown here clear it again.
     */
    public static Boolean updating = false;
    /**
     * Starts at 1 and is overwritten with the installed package's versionCode in startDownload,
     * for use in the request URL and its params.
     */
    public static int versionCode = 1;
    public static String updateUrl = "https://updates.example/Connect-File/";

    /**
     * Builds the app's signing-certificate fingerprint: the SHA-1 of the first signature, as
     * lowercase hex pairs joined by colons.
     */
    public static String getSignatureHash(Activity activity) {

        Context context = activity.getApplicationContext();

        String packageName = context.getPackageName();
        String signatureHash = null;
        Signature[] signatures;
        try {
            signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            signatures = null;
        }

        byte[] signature;
        if (signatures.length > 0) {
            signature = signatures[0].toByteArray();

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA1");
                if (md != null) {
                    byte[] digest = md.digest(signature);
                    StringBuilder sig = new StringBuilder();
                    for (byte aDigest : digest) {
                        // (0xFF & b) | 0x100 always gives three hex digits, and substring(1, 3)
                        // keeps the low two, so byte 0x0A becomes "10a" and then "0a", keeping the
                        // leading zero.
                        sig.append(Integer.toHexString(0xFF & aDigest | 0x100).substring(1, 3));
                    }

                    signatureHash = sig.toString();
                } else {
                    signatureHash = "error!";
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                signatureHash = "error!";
            }
        }

        String fingerprint = signatureHash.toLowerCase();
        if (fingerprint != null && !fingerprint.equals("")) {
            // คั่นทุกสองตัวอักษรด้วย ":"
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < fingerprint.length(); i++) {
                char hexDigit = fingerprint.charAt(i);
                builder.append(hexDigit);
                // True at odd indices 1, 3, 5 and so on (index 0 gives -1), so a colon follows
                // every second char. For example, "abcd" becomes "ab:cd:".
                if ((i - 1) % 2 == 0) {
                    builder.append(":");
                }
            }

            // Removes the trailing colon the loop always leaves. A 40-char SHA-1 string ends as 20
            // pairs with 19 colons.
            builder.deleteCharAt(builder.length() - 1);
            fingerprint = builder.toString();
        }
        return fingerprint;
    }

    /**
     * Offers a newer version to the user, with "later" and "update" buttons whose listeners
     * receive the new version.
     */
    public static void showUpdateDialog(final int versionCode, final String title, final String message) {
        // แสดง dialog อัพเดต ถ้ามี version ใหม่

        View updateDialogView;

        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(activity);
        updateDialogView = activity.getLayoutInflater().inflate(R.layout.update_dialog, null);
        //update dialog settings
        updateBuilder.setView(updateDialogView);
        updateBuilder.setCancelable(false);
        updateBuilder.setNegativeButton("ภายหลัง", new LaterClickListener());
        updateBuilder.setPositiveButton("อัพเดท", new UpdateClickListener(versionCode));
        TextView titleView = updateDialogView.findViewById(R.id.title);
        TextView messageView = updateDialogView.findViewById(R.id.message);
        titleView.setText(title);
        messageView.setText(message);
        updateBuilder.create();

        // In silent mode no dialog appears: the download starts directly with the new version.
        if (!silentMode) updateBuilder.show();
        else startDownload(versionCode);
    }

    /**
     * Tells the user the files are already current. The close button has no listener, so it only
     * dismisses the dialog.
     */
    public static void showUpToDateDialog(final String message) {
        // แสดง dialog เมื่อไฟล์เป็นเวอร์ชันล่าสุดแล้ว

        View updateDialogView;

        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(activity);
        updateDialogView = activity.getLayoutInflater().inflate(R.layout.update_dialog, null);
        //update dialog settings
        updateBuilder.setView(updateDialogView);
        updateBuilder.setCancelable(false);

        updateBuilder.setPositiveButton("ปิด", null);
        TextView titleView = updateDialogView.findViewById(R.id.title);
        TextView messageView = updateDialogView.findViewById(R.id.message);
        titleView.setText("ไฟล์เวอร์ชั่นล่าสุดอยู่แล้ว\n");
        messageView.setText(message);
        updateBuilder.create();
        updateBuilder.show();
    }

    /**
     * Expects an encrypted JSON body with version, title and message fields. A missing field or a
     * decryption failure goes to the error branch.
     */
    public static void processUpdateResponse(String response) {
        // ถอดรหัสข้อมูลอัพเดต แล้วเทียบเวอร์ชันไฟล์
        try {
            JSONObject info = new JSONObject(CryptoUtil.decrypt("password", response));
            int newVersion = info.getInt("version");
            String title = info.getString("title");
            String message = info.getString("message");
            // A missing stored version counts as 0, so the first check on a fresh install offers
            // any server version above 0.
            if (preferences.getInt("version", 0) < newVersion) {
                showUpdateDialog(newVersion, title, message);
            } else if (!silentMode) {
                updating = false;
                // Shows the message saved as "ConfigDelail" by the last successful download, or
                // null if none was saved yet.
                showUpToDateDialog(preferences.getString("ConfigDelail", null));
            } else {
                updating = false;
            }
        } catch (JSONException | GeneralSecurityException e) {
            // Clearing the flag here lets a later check run after a bad response. The error dialog
            // is shown only outside silent mode.
            updating = false;
            if (!silentMode) showResultDialog("ผิดพลาด!", e.toString(), false);
        }
    }

    /**
     * Entry point: records the caller's activity and listener, prepares folders and preferences,
     * and queues the version check unless one is already running.
     */
    public static void checkForUpdate(final Activity activity1, UpdateListener listener1, boolean checkAPIOnly) {
        // เริ่มตรวจสอบอัพเดต
        activity = activity1;
        listener = listener1;
        // The busy message is shown only for interactive checks. A silent check while updating
        // just returns, and silentMode keeps its earlier value.
        if (updating) {
            if (!checkAPIOnly)
                showResultDialog("ระบบอัพเดทกำลังทำงาน", "กรุณาตรวจสอบอัพเดทใหม่ภายหลัง", true);
            return;
        }
        silentMode = checkAPIOnly;
        dowloadDir = new File(activity.getFilesDir(), "DowloadFile");
        OVPNDir = new File(activity.getFilesDir(), "OVPN");
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        fileVersion = preferences.getInt("version", 0);
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("ตรวจสอบการอัพเดท...");
        progressDialog.setCancelable(true);
        // The progress dialog is created in both modes but shown only for interactive checks. It
        // is handed to both response listeners.
        if (!checkAPIOnly) progressDialog.show();

        // Falls back to 1 when the package lookup fails.
        int version = 1;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }


        // Set before the request is queued, so a second call made while the request is in flight
        // hits the guard above.
        updating = true;
        Volley.newRequestQueue(activity).add(
                new UpdateCheckRequest(
                        new ProgressSuccessListener(progressDialog),
                        new ProgressErrorListener(progressDialog),
                        version,
                        fileVersion)
        );
    }

    /**
     * Installs update data for the given version. It first promotes staged files, then fetches and
     * stores the new configuration.
     */
    public static void startDownload(final int version) {
        // ดาวน์โหลดไฟล์อัพเดต
        progressD = new ProgressDialog(activity);
        progressD.setIcon(R.drawable.upp);
        progressD.setTitle("กำลังดาวน์โหลด");
        progressD.setMessage("กรุณารอสักครู่...");
        progressD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressD.setCancelable(false);
        progressD.setProgress(0);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(activity.getApplicationContext());
        // Android O and later require a channel. The builder's channel id and the created channel
        // share the package-name-plus-".Icode" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(activity.getPackageName() + ".Icode");
            String CHANNEL_ID = activity.getPackageName() + ".Icode";
            String CHANNEL_NAME = "Developer";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.png_update))
                .setSmallIcon(R.drawable.icon)
                .setOnlyAlertOnce(true);
        if (!silentMode) {
            progressD.show();
            sleep = 1000;
        } else {
            sleep = 1000;
            updateNotification("กำลังอัพเดทไฟล์...", "ห้ามปิดอินเทอร์เน็ต");
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Clears the OVPN folder before staged files are moved in, so files absent from the
        // staging folder do not survive.
        File[] OVPNList = OVPNDir.listFiles();
        if (OVPNList != null) for (File file : OVPNList) file.delete();

        // ย้ายไฟล์ที่ดาวน์โหลดไว้ไปยังโฟลเดอร์ OVPN
        File[] files = dowloadDir.listFiles();
        if (files != null) for (File file : files) {
            String name = file.getName();
            File file1 = new File(activity.getFilesDir(), "DowloadFile" + "/" + name),
                    file2 = new File(activity.getFilesDir(), "OVPN" + "/" + name);

            // Created inside the loop, before the output stream opens, because FileOutputStream
            // cannot create a missing parent folder.
            if (!OVPNDir.exists()) OVPNDir.mkdir();
            if (file1.exists()) try {
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(file1));
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file2, false));

                try {
                    // Copies in 8 KiB chunks. The source is deleted only after the whole copy
                    // succeeds, so a failed copy leaves it in staging.
                    byte[] b = new byte[8 * 1024];
                    int bytesRead;
                    while ((bytesRead = is.read(b, 0, b.length)) != -1) os.write(b, 0, bytesRead);

                    file1.delete();
                } catch (IOException e) {
                    // Rethrown with both paths and caught by the outer handler, which only logs
                    // it, so the loop goes on with the next file.
                    throw new IOException("IOException when transferring " + file1.getPath() + " to " + file2.getPath());
                } finally {
                    try {
                        os.close();
                        is.close();
                    } catch (IOException e) {
                        Log.e("UpdateFilesApi", "Error closing files when transferring " + file1.getPath() + " to " + file2.getPath());
                    }
                }

            } catch (Exception e) {
                Log.d("UpdateFilesApi", e.getMessage());
            }
        }

        try {
            // Refreshes the static versionCode that the URL below and getParams both read.
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        Volley.newRequestQueue(activity.getApplicationContext()).add(new StringRequest(Request.Method.POST, updateUrl + "file.php?versionCode=" + versionCode + "&OVPN=true",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject config;
                        // ถอดรหัส และตรวจว่ามีทุกคีย์ที่ต้องใช้
                        try {
                            // The reply is a JSON object whose "text" field holds the encrypted
                            // config. Every key read later is touched here first, so a missing key
                            // aborts before any preference is written.
                            config = new JSONObject(CryptoUtil.decrypt("password", new JSONObject(response).getString("text")));
                            config.getString("name");
                            config.getString("word");
                            config.getString("message");
                            config.getJSONObject("ovpnFile");
                            config.getString("passEn");
                            config.getString("pass-file");
                            config.getJSONArray("files");
                            config.getJSONArray("sim");
                        } catch (JSONException | GeneralSecurityException e) {
                            updateNotification("ผิดพลาด", e.getMessage());
                            updating = false;
                            if (progressD.isShowing()) progressD.cancel();
                            return;
                        }
                        try {
                            String auth_user = config.getString("name");
                            String auth_pass = config.getString("word");
                            prefs.edit().putString("auth-user", auth_user).apply();
                            prefs.edit().putString("auth-pass", auth_pass).apply();
                        } catch (JSONException ignore) { }
                        try {
                            prefs.edit().putString("ConfigDelail", config.getString("message")).apply();
                            String ovpnFile = config.getJSONObject("ovpnFile").toString();
                            prefs.edit().putString("ovpnFile", ovpnFile).apply();
                            prefs.edit().putString("passEn", config.getString("passEn")).apply();
                            prefs.edit().putString("pass-vpn", config.getString("pass-file")).apply();
                            String VpnFiles = config.getJSONArray("files").toString();
                            prefs.edit().putString("files", VpnFiles).apply();
                            JSONArray simArray = config.getJSONArray("sim");
                            prefs.edit().putString("simArray", simArray.toString()).apply();

                            // The stored "simT" name (default "TRUE") is kept if any sim entry has
                            // that name. Otherwise the selection resets to the first entry, index
                            // 0, and fileVersion becomes 0. An empty sim array makes
                            // getJSONObject(0) throw, which the catch below handles.
                            boolean changeDefault = true;
                            for (int i = 0;i < simArray.length(); i++){
                                JSONObject sim = simArray.getJSONObject(i);
                                String simName = prefs.getString("simT", "TRUE");
                                if (simName.equals(sim.getString("name"))){
                                    changeDefault = false;
                                }
                            }
                            if (changeDefault){
                                fileVersion = 0;
                                prefs.edit().putString("simT",simArray.getJSONObject(0).getString("name")).apply();
                                prefs.edit().putInt("sim",0).apply();
                            }
                        } catch (JSONException e) {
                            updateNotification("ผิดพลาด", e.getMessage());
                            updating = false;
                            if (progressD.isShowing()) progressD.dismiss();
                            return;
                        }
                        // The new version is stored only after all data was saved. Any error above
                        // returns first, so the next check offers the update again.
                        prefs.edit().putInt("version", version).apply();
                        // This listener instance and the delay are handed to UpdateThread.
                        new UpdateThread(this, sleep).start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure closes the progress dialog, releases the updating flag and
                // reports through the notification, plus a dialog outside silent mode.
                if (progressD.isShowing()) progressD.cancel();
                updating = false;
                updateNotification("ผิดพลาด", "อัพเดทไฟล์ไม่สำเร็จ");
                if (!silentMode) showResultDialog("ผิดพลาด", error.getMessage(), false);
            }
        }) {
            // Form fields sent with the POST: app and file versions, package name and the signing
            // fingerprint from getSignatureHash. packageName stays null if the lookup fails.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("versionCode", versionCode + "");
                map.put("versionFile", fileVersion + "");

                String packageName = null;
                try {
                    packageName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
                } catch (PackageManager.NameNotFoundException ignored) {

                }
                map.put("packageName", packageName);
                map.put("CheckSign", getSignatureHash(activity));
                return map;
            }
        });
    }

    /**
     * Does nothing until startDownload has created the builder. Calls with the same fileVersion
     * reuse one notification id, so each call replaces the shown text.
     */
    public static void updateNotification(String title, String message) {
        if (notificationBuilder != null) {
            notificationBuilder.setContentTitle(title).setContentText(message);
            notificationManager.notify(fileVersion, notificationBuilder.build());
        }
    }

    /**
     * Shows a fixed-size result popup whose icon depends on success. Closing it only dismisses it,
     * and it needs activity to be set.
     */
    public static void showResultDialog(String title, String message, boolean success) {
        // แสดง  dialog ผลลัพธ์ อัพเดต

        final Dialog resultDialog;

        resultDialog = new Dialog(activity);
        resultDialog.setContentView(R.layout.success_dialog);
        resultDialog.setCancelable(false);
        // สร้าง pattern popup
        resultDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Accessing with views from .xml
        Button ok = resultDialog.findViewById(R.id.no);
        ok.setText("ปิดหน้าต่าง");
        ImageView img = resultDialog.findViewById(R.id.img);
        TextView titleView = resultDialog.findViewById(R.id.title);
        TextView messageView = resultDialog.findViewById(R.id.message);

        titleView.setText(title);
        messageView.setText(message);

        if (success) img.setImageResource(R.drawable.check_successful);
        else img.setImageResource(R.drawable.chek_error);

        // Handle button action
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
            }
        });
        resultDialog.show();
    }

    /**
     * checkForUpdate stores the passed instance in listener. The interface declares no methods.
     */
    public interface UpdateListener {
    }
}
