/*
 * Saves each listed media item into BookUtils.myDirPath on a background thread, in list order. It
 * shows per-file percent progress on the given ProgressBar and TextView. After each file is saved,
 * its path is recorded together with params[0] through BookUtils.add_To_Data. The first failed
 * item ends the run, and onPostExecute reports success or error through OnDownloadListener. A
 * partial wake lock is held from onPreExecute until onPostExecute or onCancelled.
 */
package app.alnolor.igtvdownloader.Task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.alnolor.igtvdownloader.Model.ImageModel;
import app.alnolor.igtvdownloader.Model.SaveModel;
import app.alnolor.igtvdownloader.Utils.BookUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Download_Task extends AsyncTask<String, Integer, Boolean> {

    OnDownloadListener onDownloadListener;
    private ProgressBar progressBar;
    private TextView tvProg;
    private final FragmentActivity activity;
    private Context context;
    private String data;
    /**
     * Filled from a raw ArrayList, and its elements are read as ImageModel in doInBackground, so
     * the caller must pass only ImageModel items.
     */
    private ArrayList<ImageModel> list;
    private PowerManager.WakeLock mWakeLock;

    public Download_Task(Context context, FragmentActivity activity, ArrayList list, ProgressBar progressBar, TextView tvProg, OnDownloadListener onDownloadListener) {
        this.context = context;
        this.activity = activity;
        this.onDownloadListener = onDownloadListener;
        this.progressBar = progressBar;
        this.list = list;
        this.tvProg = tvProg;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // mkdir creates only the last directory level; downloadImage checks again and uses mkdirs.
        if (!new File(BookUtils.myDirPath).exists()) {
            new File(BookUtils.myDirPath).mkdir();
        }

        for (ImageModel item : list) {
            // The item's position goes into the file name so that items saved within the same
            // second get different names.
            String path = downloadImage(item.filePath, item.type, list.indexOf(item));
            // downloadImage returns null on an error or a cancel, which stops the task unrecorded.
            if (path == null) {
                return false;
            }
            // params[0] is stored with every saved path, so execute must be given at least one
            // argument.
            BookUtils.add_To_Data(context, new SaveModel(params[0], path));
        }
        return true;
    }


    @Override
    public void onProgressUpdate(Integer... progress) {

        // total restarts at 0 for each item, so the bar runs from 0 to 100 for every file rather
        // than once for the whole list.
        tvProg.setText(progress[0] + "%");
        progressBar.setProgress(progress[0]);
        super.onProgressUpdate(progress);
    }

    private String downloadImage(String strUrl, int type, int index) {

        OutputStream output = null;
        HttpURLConnection conn = null;
        InputStream stream = null;

        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            // A non-200 response returns null instead of a path, and no file is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            // -1 when the server sends no length; no progress is then published for that file.
            int contentLength = conn.getContentLength();
            stream = conn.getInputStream();
            File file = new File(BookUtils.myDirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The item's index in the post keeps items saved within the same second apart.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            // Type 0 gives, for example, IGTV_<yyyy-MM-dd-HH-mm-ss>_2.jpg for the item at index 2;
            // any other type gives the same name ending in .mp4.
            File outputFile = ((type == 0) ? new File(file, "IGTV_" + sdf.format(new Date()) + "_" + index + ".jpg") : new File(file, "IGTV_" + sdf.format(new Date()) + "_" + index + ".mp4"));
            File[] files = file.listFiles();
            long total = 0;
            if (file.length() != 0) {
                for (int i = 0; i < files.length; i++) {
                    if (outputFile.getName().equals(files[i].getName())) {
                        files[i].deleteOnExit();
                        break;
                    }
                }
            }
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[4096];
            int count;
            while ((count = stream.read(data)) != -1) {
                // Cancellation is checked between 4096-byte reads, and the null return stops
                // doInBackground.
                if (isCancelled()) {
                    stream.close();
                    return null;
                }
                total += count;
                if (contentLength > 0) {
                    // total is a long, so total * 100 does not overflow for large files. For
                    // example, 2048 of 8192 bytes gives 25.
                    publishProgress((int) (total * 100 / contentLength));
                }
                output.write(data, 0, count);

            }
            return outputFile.getAbsolutePath();
        } catch (Exception e) {
            // Returned like an HTTP error, so the caller records nothing and reports the error.
            return null;
        } finally {
            // Runs on every return path, including the cancel and non-200 returns, closing both
            // streams and then the connection.
            try {
                if (output != null)
                    output.close();
                if (stream != null)
                    stream.close();
            } catch (IOException ignored) {
            }

            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        // Resets the display before the first file, since each run reuses the caller's views.
        tvProg.setText("0%");
        progressBar.setProgress(0);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute does not run after a cancel, so the lock is released here.
        mWakeLock.release();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mWakeLock.release();
        try {
            // doInBackground returns false when an item fails, which reaches the error branch.
            if (result) {
                onDownloadListener.onDownloadComplete("Done");
            } else {
                onDownloadListener.onDownloadError("Something When Wrong, Please Retry Again ");
            }
        } catch (Exception e) {
        }
    }
}
