/*
 * Only clears the shared AppUpdater.updating flag, ending the update so the next check can start;
 * the dialog and which arguments are ignored.
 */
package a6;

import android.content.DialogInterface;

import net.alrolin.openvpn.AppUpdater;

/** ปุ่ม "ภายหลัง": จบการอัพเดต เพื่อให้ตรวจสอบครั้งต่อไปได้ */
public class LaterClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUpdater.updating = false;
    }
}
