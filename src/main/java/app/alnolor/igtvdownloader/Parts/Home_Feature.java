/*
 * Takes a post link, typed or pasted from the clipboard, checks its form, and downloads it in two
 * background steps. Checking_Url_Task fetches the link with a __a=1 query added. On success,
 * onValidURL shows the preview bitmap and hands the returned list to Download_Task, which drives
 * progressBar and tvProg. The static isDownloading flag, shared by all instances, refuses new taps
 * from the start of the check until a task reports completion, an error or a login need. ui must
 * run before resize and click, since both use the views it finds.
 */
package app.alnolor.igtvdownloader.Parts;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.alnolor.igtvdownloader.Model.SaveModel;
import app.alnolor.igtvdownloader.R;
import app.alnolor.igtvdownloader.Task.Checking_Url_Task;
import app.alnolor.igtvdownloader.Task.Download_Task;
import app.alnolor.igtvdownloader.Task.Feature_Listener;
import app.alnolor.igtvdownloader.Task.OnDownloadListener;
import app.alnolor.igtvdownloader.Utils.BookUtils;
import app.alnolor.igtvdownloader.Utils.HelperResizer;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Home_Feature extends Fragment {
    private LinearLayout laySearch;
    private EditText ed_url;
    ImageView imgPaste;
    ImageView imgDownload;
    private LinearLayout layPreview;
    RoundedImageView imgPost;
    CardView cardProg;
    ProgressBar progressBar;
    TextView tvProg;
    TextView tv_caption;
    /**
     * The hosting activity, cast in ui; the cast throws if the activity does not implement
     * Feature_Listener. It is told the message of each finished download.
     */
    Feature_Listener feature_listener;
    private LinearLayout layTop;
    private ClipboardManager clipboard;
    /**
     * Static, so it spans fragment instances. It is cleared only in task callbacks, never when the
     * view or fragment is destroyed.
     */
    public static boolean isDownloading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home__feature, container, false);
        ui(view);
        resize();
        click();
        return view;
    }

    private void click() {
        imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);


                // Refuses while any instance is checking or downloading, before the field is even
                // read.
                if (isDownloading) {
                    BookUtils.displayToast(getContext(), "Currently Downloading !");
                    return;
                }


                String link = ed_url.getText().toString();

                if (TextUtils.isEmpty(link)) {
                    BookUtils.displayToast(getContext(), "Enter URL Link First!");
                    return;
                }

                // Only the form is checked here; whether the post exists is left to
                // Checking_Url_Task.
                if (!check_url(link)) {
                    BookUtils.displayToast(getContext(), "Enter Valid URL Link !");
                    return;
                }


                Checking_Url_Task taskUrl = new Checking_Url_Task(getContext(), new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete(String message) {

                    }

                    @Override
                    public void onDownloadError(String message) {
                        // Only the flag is cleared; a failed check shows no message and leaves the
                        // preview as it was.
                        isDownloading = false;
                    }

                    @Override
                    public void onValidURL(String url, Bitmap bitmap, ArrayList list) {

                        // Without a bitmap the preview stays hidden, but the download still
                        // starts.
                        if (bitmap != null) {

                            layPreview.setVisibility(View.VISIBLE);
                            cardProg.setVisibility(View.VISIBLE);
                            imgPost.setImageBitmap(bitmap);
                            tv_caption.setText("Downloading Your Copied Link.");
                        }
                        // Passes the link as entered, without the added query.
                        callDownload(list, link);
                    }

                    @Override
                    public void onRequiredLogin() {
                        isDownloading = false;
                        BookUtils.displayToast(getContext(), "Link is Damaged.");
                    }

                    @Override
                    public void onCounter(Integer count) {
                    }
                });
                // Set before the check starts so taps during the check are refused.
                isDownloading = true;
                // The query suffix is appended to the entered link, after any query it already has.
                taskUrl.execute(link + (link.contains("?") ? "&" : "?") + "__a=1");
                BookUtils.onClickEvent(view);
            }
        });


        imgPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipData clip = clipboard.getPrimaryClip();
                // Returns silently when there is no clip, the clip has no items, or its first item
                // has no text, such as an item holding only a URI.
                if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                    return;
                }
                ClipData.Item item = clip.getItemAt(0);
                String pasteData = item.getText().toString();

                ed_url.setText(pasteData);
                hideKeyboard(view);
            }
        });

    }


    /**
     * Returns true on an exact, case-sensitive match between link and a saved entry's link, and
     * false when nothing is saved. Every saved entry must have a non-null link, since equals is
     * called on it.
     */
    private boolean check_Data(String link) {

        ArrayList<SaveModel> savedList = BookUtils.getData(getContext());

        if (savedList == null) {
            return false;
        }

        for (SaveModel model : savedList) {

            if (model.getLink().equals(link)) {
                String path = model.getSavedPath();

                if (path.contains(", ")) {
                    path = path.substring(0, path.indexOf(", "));
                }
                return true;
            }
        }

        return false;
    }

    private void callDownload(ArrayList list, String link) {

        // Already true from the click; it stays true across the handover from the check task to
        // Download_Task.
        isDownloading = true;


        new Download_Task(getContext(), getActivity(), list, progressBar, tvProg, new OnDownloadListener() {
            @Override
            public void onDownloadComplete(String message) {

                // The activity gets the message first, then the preview is hidden.
                feature_listener.onDownload_Success(message);
                layPreview.setVisibility(View.GONE);
                isDownloading = false;

            }


            @Override
            public void onDownloadError(String message) {
                // Clears the flag and shows the error, but leaves the preview visible.
                isDownloading = false;
                BookUtils.displayToast(getContext(), message);


            }


            @Override
            public void onValidURL(String url, Bitmap bitmap, ArrayList list) {

            }

            @Override
            public void onRequiredLogin() {
                // Clears the flag without a message and without hiding the preview.
                isDownloading = false;

            }

            @Override
            public void onCounter(Integer count) {

            }
        }).execute(link);
    }

    private boolean check_url(String url) {


        Matcher matcher;
        Pattern pattern;

        // The prefix is picked by the first of /reel or /tv found in the link. For example, a link
        // containing /tv but not /reel must contain the prefix ending in /tv/. Any other link is
        // tested against the /p/ prefix.
        if (url.contains("/reel")) {
            pattern = Pattern.compile("https://www.instagram.com/reel/");
        } else if (url.contains("/tv")) {
            pattern = Pattern.compile("https://www.instagram.com/tv/");
        } else {
            pattern = Pattern.compile("https://www.instagram.com/p/");
        }

        matcher = pattern.matcher(url);


        // find matches anywhere in the link, so text before or after the prefix is accepted. The
        // dots in the prefix are unescaped regex wildcards.
        if (matcher.find()) {
            System.out.println("Found value: " + matcher.group(0));

        } else {
            System.out.println("NO MATCH");

            return false;
        }


        return true;
    }

    private void resize() {


        // The screen size is read first, then each view gets a fixed design size through
        // HelperResizer.
        HelperResizer.getheightandwidth(getContext());
        HelperResizer.setSize(laySearch, 980, 100, true);
        HelperResizer.setSize(imgPaste, 247, 84, true);
        HelperResizer.setSize(imgDownload, 247, 84, true);
        HelperResizer.setSize(layPreview, 980, 280, true);
        HelperResizer.setSize(cardProg, 90, 90, true);
        HelperResizer.setSize(progressBar, 90, 90, true);
        HelperResizer.setSize(imgPost, 218, 218, true);
        HelperResizer.setWidth(getContext(), layTop, 980);

        imgPost.setCornerRadius(20);

    }


    private void ui(View view) {
        feature_listener = (Feature_Listener) getActivity();
        laySearch = view.findViewById(R.id.laySearch);
        ed_url = view.findViewById(R.id.ed_url);
        imgPaste = view.findViewById(R.id.imgPaste);
        imgDownload = view.findViewById(R.id.imgDownload);
        layPreview = view.findViewById(R.id.layPreview);
        imgPost = view.findViewById(R.id.imgPost);
        cardProg = view.findViewById(R.id.cardProg);
        progressBar = view.findViewById(R.id.progressBar);
        tvProg = view.findViewById(R.id.tvProg);
        tv_caption = view.findViewById(R.id.tv_caption);
        layTop = view.findViewById(R.id.layTop);


        // getContext is called during onCreateView, while the fragment is attached.
        clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void hideKeyboard(View view) {
        // Any exception from the service lookup or the hide call is caught and ignored, so a click
        // handler never fails here.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }

    }
}
