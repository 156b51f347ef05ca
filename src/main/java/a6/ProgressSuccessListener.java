/*
 * Handles a successful Volley answer: it dismisses the progress dialog and hands the raw response
 * string to AppUpdater.processUpdateResponse. Unlike the error path, it leaves AppUpdater.updating
 * as it is.
 */
package a6;

import android.app.ProgressDialog;

import com.android.volley.Response;

import net.alrolin.openvpn.AppUpdater;

/** ปิด dialog ตรวจสอบ แล้วส่งคำตอบให้ AppUpdater */
public class ProgressSuccessListener implements Response.Listener<String> {
    public ProgressDialog progressDialog;

    public ProgressSuccessListener(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResponse(String response) {
        // The isShowing check skips a dialog that is already closed.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppUpdater.processUpdateResponse(response);
    }
}
