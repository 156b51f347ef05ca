/*
 * Handles a failed Volley update request: it closes the progress dialog it was built with, clears
 * AppUpdater.updating so a later check can run, and shows the error message unless
 * AppUpdater.silentMode is set.
 */
package a6;

import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.alrolin.openvpn.AppUpdater;

/** ปิด dialog ตรวจสอบ จบการอัพเดต แล้วแจ้งข้อผิดพลาด */
public class ProgressErrorListener implements Response.ErrorListener {
    public ProgressDialog progressDialog;

    public ProgressErrorListener(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // cancel() also fires the dialog's cancel listener, if one is set, before dismissing.
        if (progressDialog.isShowing()) progressDialog.cancel();
        AppUpdater.updating = false;
        if (!AppUpdater.silentMode) AppUpdater.showResultDialog("ผิดพลาด", error.getMessage(), false);
    }
}
