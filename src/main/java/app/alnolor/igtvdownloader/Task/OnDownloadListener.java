/*
 * Callbacks through which both tasks report a scan result, completion, a login requirement or an
 * error.
 */
package app.alnolor.igtvdownloader.Task;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface OnDownloadListener {

    void onValidURL(String msg, Bitmap preview, ArrayList list);

    void onDownloadComplete(String msg);

    void onRequiredLogin();

    void onCounter(Integer counter);

    void onDownloadError(String err);

}
