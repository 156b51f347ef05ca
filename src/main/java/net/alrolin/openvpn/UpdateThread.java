/*
 * Waits sleep milliseconds on its own thread, then on AppUpdater.activity's UI thread closes
 * AppUpdater.progressD and clears updating. It then reports success with the stored ConfigDelail
 * text as a notification and, unless silentMode is set, as a dialog.
 */
package net.alrolin.openvpn;

import com.android.volley.Response;

/** รอ sleep มิลลิวินาที แล้วแจ้งว่าอัพเดตสำเร็จ */
public class UpdateThread extends Thread {
    public Response.Listener<String> listener;
    public long sleep;

    public UpdateThread(Response.Listener<String> listener, long sleep) {
        this.listener = listener;
        this.sleep = sleep;
    }

    @Override
    public void run() {
        try {
            // An interrupt only ends the wait early; success is still reported afterwards.
            Thread.sleep(sleep);
        } catch (InterruptedException ignored) {
        }
        // Dialogs must be touched on the UI thread, so the rest is posted there;
        // AppUpdater.activity and progressD must be set before start().
        AppUpdater.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppUpdater.progressD.isShowing()) AppUpdater.progressD.dismiss();
                AppUpdater.updating = false;
                String message = AppUpdater.preferences.getString("ConfigDelail", "");
                AppUpdater.updateNotification("อัพเดทไฟล์สำเร็จ", message);
                if (!AppUpdater.silentMode) AppUpdater.showResultDialog("อัพเดทไฟล์สำเร็จ", message, true);
            }
        });
    }
}
