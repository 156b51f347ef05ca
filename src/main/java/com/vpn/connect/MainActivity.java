/*
 * Starts an update check as the activity is created, passing itself as both context and
 * AppUpdater.UpdateListener, with silent mode off so the results show as dialogs.
 */
package com.vpn.connect;

import android.app.Activity;
import android.os.Bundle;

import net.alrolin.openvpn.AppUpdater;

/** หน้าแรกของแอพ: ตรวจสอบอัพเดตไฟล์เมื่อเปิด */
public class MainActivity extends Activity implements AppUpdater.UpdateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUpdater.checkForUpdate(this, this, false);
    }
}
