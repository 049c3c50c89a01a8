/*
 * Callback for reporting one success message.
 */
package app.alnolor.igtvdownloader.Task;

public interface Feature_Listener {

    void onDownload_Success(String msg);

}
