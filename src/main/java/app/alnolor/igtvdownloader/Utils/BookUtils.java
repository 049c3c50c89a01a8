/*
 * Static helpers shared across the app: the preference file and key names, the download folder
 * path, toasts, a short click guard and a network check. The saved-download list is stored as one
 * JSON array string under a single preference key. add_To_Data reads the whole list through
 * getData, appends one entry and writes the whole array back. getData parses that array into
 * SaveModel objects.
 */
package app.alnolor.igtvdownloader.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import app.alnolor.igtvdownloader.Model.SaveModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared constants and helpers: preference names, the download folder, toasts, the saved
 * download list and the connection check.
 */
public class BookUtils {

    public static final String PREFS_Name = "igtv_downloader";
    // Also the names of the Instagram session cookies that LoginActivity reads.
    public static final String PREFS_sessionID = "sessionid";
    public static final String PREFS_ds_user_id = "ds_user_id";
    /**
     * Private, so only getData and add_To_Data read or write the JSON text.
     */
    private static final String PREFS_saved_data = "saved_data";

    /**
     * Computed once when the class loads; downloads are written to this folder and the downloads
     * tab lists it.
     */
    public static final String myDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IGTV Downloader";

    public static void displayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Disables the view for 150 ms to swallow a second tap; the re-enable runs later from the
     * view's message queue.
     */
    public static void onClickEvent(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, 150L);
    }

    /**
     * Returns every saved download, or null when nothing is saved.
     */
    public static ArrayList<SaveModel> getData(Context context) {
        // Returns null both when the key was never written and when its text doesn't parse.
        String json = context.getSharedPreferences(PREFS_Name, Context.MODE_PRIVATE).getString(PREFS_saved_data, null);
        if (json == null) {
            return null;
        }
        ArrayList<SaveModel> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // optString turns a missing field into an empty string instead of throwing.
                list.add(new SaveModel(object.optString("link"), object.optString("savedPath")));
            }
        } catch (JSONException e) {
            // One malformed entry discards the whole list, not only that entry.
            return null;
        }
        return list;
    }

    /**
     * Synchronized on the class, so two saves can't both read the same old list and lose one
     * append. apply() updates the in-memory preferences at once, so the next getData sees the new
     * entry. Example: two stored entries plus the model give an array of three.
     */
    public static synchronized void add_To_Data(Context context, SaveModel model) {
        ArrayList<SaveModel> list = getData(context);
        JSONArray array = new JSONArray();
        if (list != null) {
            for (SaveModel saved : list) {
                array.put(toJson(saved));
            }
        }
        array.put(toJson(model));
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_Name, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_saved_data, array.toString());
        editor.apply();
    }

    private static JSONObject toJson(SaveModel model) {
        JSONObject object = new JSONObject();
        try {
            object.put("link", model.getLink());
            object.put("savedPath", model.getSavedPath());
        } catch (JSONException ignored) {
        }
        // Putting a String can't throw; a null value leaves the key absent, and getData then reads
        // it as "".
        return object;
    }

    public static boolean checkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as offline, the same as having no active
        // network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
