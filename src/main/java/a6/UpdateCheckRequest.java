/*
 * Builds a Volley GET for AppUpdater.updateUrl followed by file.php and the two numbers as query
 * parameters. For example, versionCode 1 and fileVersion 0 append
 * file.php?versionCode=1&versionFile=0, so updateUrl must end with a slash.
 */
package a6;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import net.alrolin.openvpn.AppUpdater;

/** ถามเซิร์ฟเวอร์ว่ามีไฟล์เวอร์ชันใหม่หรือไม่ */
public class UpdateCheckRequest extends StringRequest {

    public UpdateCheckRequest(Response.Listener<String> listener, Response.ErrorListener errorListener,
                              int versionCode, int fileVersion) {
        super(Method.GET, AppUpdater.updateUrl + "file.php?versionCode=" + versionCode + "&versionFile=" + fileVersion,
                listener, errorListener);
    }
}
