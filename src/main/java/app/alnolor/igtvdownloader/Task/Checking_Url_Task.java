/*
 * Scrapes a post page for its media links, then hands them to the caller as a list of items ready
 * to download. doInBackground fetches the page given as params[0] with Jsoup and finds the script
 * that assigns window._sharedData. It parses that JSON and collects one URL per media item:
 * video_url for videos and display_url otherwise. It also decodes a preview bitmap and returns
 * "data", "login" or null. onPostExecute runs on the UI thread and turns that result into
 * onRequiredLogin, onValidURL or onDownloadError on the listener. It also releases the wake lock
 * and closes the dialog that onPreExecute opened.
 */
package app.alnolor.igtvdownloader.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.alnolor.igtvdownloader.Model.ImageModel;
import app.alnolor.igtvdownloader.Utils.BookUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Checking_Url_Task extends AsyncTask<String, Integer, String> {

    /**
     * Used for the wake lock, the progress dialog and the toasts, so it must be able to show a
     * dialog.
     */
    private final Context context;
    OnDownloadListener onDownloadListener;
    String extension;
    String fileName;
    ProgressDialog progressDialog;
    /**
     * Overwritten for each URL in onPostExecute: 0 for image extensions, 1 for anything else.
     */
    private int fileType;
    private Bitmap preview;
    private String data;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Holds the media URLs once a scan finds at least one; doInBackground fills a local list and
     * publishes it only just before returning "data".
     */
    private ArrayList<String> list;
    private JSONObject postData;


    public Checking_Url_Task(Context context, OnDownloadListener onDownloadListener) {
        this.context = context;
        this.onDownloadListener = onDownloadListener;
    }


    @Override
    protected String doInBackground(String... params) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // Any network, parse or null-dereference failure in this block lands in the outer
            // catch, which returns null and so ends in onDownloadError.
            Document doc = Jsoup.connect(params[0]).get();
            doc.select("meta[property=og:type]").attr("content");

            Elements elements = doc.select("script[type=\"text/javascript\"]");
            if (elements != null) {
                for (Element element : elements) {
                    // the post data is embedded in the page as "window._sharedData = {...};"
                    if (element.toString().contains("window._sharedData =")) {
                        // Strips the script wrapper to leave bare JSON; for example, <script
                        // type="text/javascript">window._sharedData = {"a":1};</script> becomes
                        // {"a":1}.
                        JSONObject sharedData = new JSONObject(element.toString().replace("<script type=\"text/javascript\">window._sharedData = ", "").replace(";</script>", ""));

                        JSONObject entryData = sharedData.optJSONObject("entry_data");
                        if (entryData.optJSONArray("PostPage") != null) {
                            // Null when shortcode_media has no edge_sidecar_to_children key, which
                            // sends control to the single-media branch below.
                            JSONObject edge_sidecar_to_children = entryData.optJSONArray("PostPage").getJSONObject(0).optJSONObject("graphql").optJSONObject("shortcode_media").optJSONObject("edge_sidecar_to_children");

                            // The preview is taken from the first post's display_url and decoded
                            // only once per task instance. A decode failure is logged and leaves
                            // preview null, and scanning still continues.
                            if (preview == null) {
                                try {
                                    postData = entryData.getJSONArray("PostPage").getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media");
                                    String previewUrl = postData.getString("display_url");

                                    try (InputStream stream = new URL(previewUrl).openStream()) {
                                        preview = BitmapFactory.decodeStream(stream);
                                    }

                                } catch (Exception e) {
                                    Log.e("Error", e.getMessage());
                                    e.printStackTrace();
                                }

                            }


                            if (edge_sidecar_to_children != null) {
                                JSONArray edges = edge_sidecar_to_children.optJSONArray("edges");
                                if (edges != null) {
                                    for (int i = 0; i < edges.length(); i++) {
                                        JSONObject node = edges.getJSONObject(i).optJSONObject("node");
                                        // optString yields "" for a missing key, so a node without
                                        // the chosen URL still adds an entry.
                                        if (node.optBoolean("is_video")) {
                                            list.add(node.optString("video_url"));
                                        } else {
                                            list.add(node.optString("display_url"));
                                        }
                                    }
                                }
                            } else {
                                JSONObject node = entryData.optJSONArray("PostPage").getJSONObject(0).optJSONObject("graphql").optJSONObject("shortcode_media");
                                if (node != null) {
                                    if (node.optBoolean("is_video")) {
                                        list.add(node.optString("video_url"));
                                    } else {
                                        list.add(node.optString("display_url"));
                                    }
                                }
                            }
                            // An empty result does not stop the scan; later script elements are
                            // still checked.
                            if (list.size() != 0) {
                                this.list = list;
                                return "data";
                            }
                        }
                    }
                }
            }
            // Reached when no script holds _sharedData with a PostPage entry that yields URLs.
            return "login";

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole response as gzip-compressed text with line breaks dropped, closing the
     * stream. Any failure, including a body that is not gzip, is logged and yields "".
     */
    public static String getConnectionString(HttpURLConnection con) {
        try (InputStream stream = con.getInputStream()) {
            StringBuilder sb = new StringBuilder();
            // Decompresses the stream before reading, so a response that is not gzip fails at this
            // line and goes to the catch.
            BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(stream)));
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();

        } catch (Exception ex) {

            Log.e("Checking_Url_Task", "getConnectionString: ", ex);

        }

        return "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running during the network scan and is released in
        // onPostExecute.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait,Checking URL");
        // Because the dialog cannot be cancelled, it blocks the screen until onPostExecute
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }


    @Override
    protected void onPostExecute(String result) {
        // Pairs with the acquire in onPreExecute; the task always finishes through here because it
        // is never cancelled.
        mWakeLock.release();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // A null result from the catch in doInBackground is empty here, so it reaches the error
        // callback.
        if (!TextUtils.isEmpty(result)) {
            if (result.equals("login")) {
                onDownloadListener.onRequiredLogin();
            } else {
                if (list != null) {
                    if (this.list.size() < 1) {
                        Toast.makeText(context, "Invalid url", Toast.LENGTH_SHORT).show();

                    } else {
                        ArrayList<ImageModel> imageList = new ArrayList<>();
                        for (String str : this.list) {
                            File mediaFile = new File(str);
                            try {
                                // Continuing the example, getFileName gives 123_n.jpg and
                                // getFileExt gives .jpg.
                                fileName = getFileName(mediaFile.getName());
                                extension = getFileExt(fileName);
                            } catch (Exception e) {
                                // When the name has no "?", substring gets -1 and throws, so the
                                // type falls back to image and the whole name is kept.
                                fileName = mediaFile.getName();
                                extension = "jpg";
                            }
                            try {
                                // The extension is checked by substring, so .jpg gives type 0 and
                                // .mp4 gives type 1. Download_Task later saves type 0 as .jpg and
                                // other types as .mp4.
                                if (extension.contains("jpg") || extension.contains("png") || extension.contains("gif") || extension.contains("jpeg")) {
                                    fileType = 0;
                                } else {
                                    fileType = 1;
                                }
                                imageList.add(new ImageModel(str, "", fileName, fileType));
                            } catch (Exception e) {
                                BookUtils.displayToast(context, "invalid url");
                            }

                        }
                        // The preview may be null if its decode failed in doInBackground.
                        onDownloadListener.onValidURL("done", preview, imageList);
                    }
                }
            }
        } else {
            onDownloadListener.onDownloadError("error");
        }
    }

    /**
     * Takes the text after the last '/' and before the first '?'. For example, a/b.mp4?x=1 gives
     * b.mp4.
     */
    public String getFileName(String filePath) throws Exception {
        int endIndex = filePath.indexOf("?");
        int beginIndex = filePath.lastIndexOf("/") + 1;
        return filePath.substring(beginIndex, endIndex);
    }

    /**
     * Keeps the dot, so b.mp4 gives .mp4. With no dot, lastIndexOf returns -1 and substring
     * throws, which the caller catches.
     */
    public String getFileExt(String fileName) throws Exception {
        int beginIndex = fileName.lastIndexOf(".");
        return fileName.substring(beginIndex);
    }

}
