/*
 * Keeps the version code given at construction and passes it to AppUpdater.startDownload when its
 * dialog button is pressed; the dialog and which arguments are ignored.
 */
package a6;

import android.content.DialogInterface;

import net.alrolin.openvpn.AppUpdater;

/** ปุ่ม "อัพเดท": เริ่มดาวน์โหลดไฟล์เวอร์ชันใหม่ */
public class UpdateClickListener implements DialogInterface.OnClickListener {
    public int versionCode;

    public UpdateClickListener(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUpdater.startDownload(versionCode);
    }
}
