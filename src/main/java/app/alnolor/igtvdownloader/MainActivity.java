/*
 * Hosts a two-page ViewPager (home at index 0, downloads at index 1) inside a drawer layout, with
 * two tab images, an Instagram shortcut, and drawer items for about, share, rate and privacy.
 * onCreate binds the views, asks for storage and internet permissions, scales the views through
 * HelperResizer, attaches the pager adapter, and then wires the listeners. showHome() and
 * showDownloaded() keep the tab images and the pager position in step, and the page-change
 * listener calls them when the user swipes. As a Feature_Listener it switches to the downloads tab
 * after a download succeeds. It also reads the static Home_Feature.isDownloading flag so it can
 * ask before leaving during a download.
 */
package app.alnolor.igtvdownloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.alnolor.igtvdownloader.Adapeter.MyPagerAdapter;
import app.alnolor.igtvdownloader.Model.SaveModel;
import app.alnolor.igtvdownloader.Parts.Home_Feature;
import app.alnolor.igtvdownloader.Task.Feature_Listener;
import app.alnolor.igtvdownloader.Utils.BookUtils;
import app.alnolor.igtvdownloader.Utils.HelperResizer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements Feature_Listener {

    Context context;

    ViewPager viewPager;
    private MyPagerAdapter adapter;

    DrawerLayout drawerLayout;
    LinearLayout actionBar;
    LinearLayout layMenu;
    LinearLayout layInstagram;
    LinearLayout layNav;
    ImageView btnMenu;
    ImageView btnInstagram;

    ImageView imgHome;
    ImageView imgDownload;

    //Nav
    ImageView imgNavHeader, imgNavDivider, imgAbout, imgShare, imgRate, imgPrivacy;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);


        // ui() must come first because every later step uses the views and the context it assigns.
        ui();
        checkforPermission();
        resize();
        setUp();
        click();
    }

    private void checkforPermission() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
        // On API 23 and above the runtime prompt is shown. Below that, permissions are granted at
        // install time, so onSuccess() runs directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {//Android M or over
            requestPermissions(permissions, 123);
        } else {
            onSuccess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, which Android delivers when the request is interrupted, is
        // treated as a refusal. On the first denied entry closeNow() runs and the loop stops.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    closeNow();
                    break;
                }
            }
            onSuccess();
        } else {
            closeNow();
        }
    }

    private void closeNow() {
        Toast.makeText(MainActivity.this, "Permission Required", Toast.LENGTH_SHORT).show();

        // finishAffinity() closes this activity and the ones below it in the same task; before API
        // 16 only this activity can be finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
    }

    private void onSuccess() {

    }

    /**
     * Called when the drawer opens, so a keyboard left open from a page does not cover the drawer.
     * Any exception is swallowed.
     */
    public void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    private void click() {
        // Of the four drawer callbacks, only onDrawerOpened does any work.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {
                hideKeyboard(view);
            }

            @Override
            public void onDrawerClosed(@NonNull View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        imgHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHome();
                BookUtils.onClickEvent(view);
            }
        });

        imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDownloaded();
                BookUtils.onClickEvent(view);
            }
        });


        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInstagram();
                BookUtils.onClickEvent(v);
            }
        });

        layMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
                BookUtils.onClickEvent(view);
            }
        });

        // Each drawer item closes the drawer after starting its target and disables itself for 150
        // ms, so a fast double tap cannot open the screen or chooser twice.
        imgAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(context, InfoActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 150L);
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The shared text is a store link built from this app's own package name.
                String link = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(intent, "Share via"));

                drawerLayout.closeDrawer(Gravity.START);
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 150L);
            }
        });

        imgRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }

                drawerLayout.closeDrawer(Gravity.START);
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 150L);
            }
        });

        imgPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(context, PrivacyPolicyActivity.class));

                drawerLayout.closeDrawer(Gravity.START);
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 150L);
            }
        });
    }

    private void setUp() {
        // getSupportFragmentManager ties the pager's fragments to this activity's lifecycle.
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // showHome() runs before the listener is attached, so this first setCurrentItem(0) does
        // not reach onPageSelected.
        showHome();
        // Only positions 0 and 1 are handled. Calling showHome or showDownloaded here sets the
        // pager to the page that is already selected, which fires no new selection, so there is no
        // loop.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    showHome();
                } else if (position == 1) {
                    showDownloaded();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The "press" drawable marks the active tab and the "effect" drawable the inactive one;
     * showHome() does the mirror image.
     */
    private void showDownloaded() {
        imgHome.setImageResource(R.drawable.effect_home);
        imgDownload.setImageResource(R.drawable.download2_button_press);

        viewPager.setCurrentItem(1);
    }

    private void showHome() {
        imgHome.setImageResource(R.drawable.home_button_press);
        imgDownload.setImageResource(R.drawable.effect_download2);
        viewPager.setCurrentItem(0);
    }

    private void resize() {
        // getheightandwidth(context) is called before any set call in this method. layNav gets
        // only a width and actionBar only a height; the other views get both.
        HelperResizer.getheightandwidth(context);
        HelperResizer.setWidth(context, layNav, 800);
        HelperResizer.setHeight(context, actionBar, 150);

        HelperResizer.setSize(imgHome, 440, 150, true);
        HelperResizer.setSize(imgDownload, 440, 150, true);
        HelperResizer.setSize(btnMenu, 14, 55, true);
        HelperResizer.setSize(btnInstagram, 50, 50, true);

        //nav
        HelperResizer.setSize(imgNavHeader, 731, 79, true);
        HelperResizer.setSize(imgNavDivider, 800, 6, true);
        HelperResizer.setSize(imgAbout, 559, 83, true);
        HelperResizer.setSize(imgShare, 251, 67, true);
        HelperResizer.setSize(imgRate, 259, 71, true);
        HelperResizer.setSize(imgPrivacy, 291, 69, true);
    }

    private void ui() {
        context = this;

        drawerLayout = findViewById(R.id.layoutDrawer);
        actionBar = findViewById(R.id.actionBar);
        // Layout ids are shared with other screens: the menu and Instagram controls reuse the back
        // and done ids, and the drawer items are img1 to img6.
        layMenu = findViewById(R.id.layBack);
        layInstagram = findViewById(R.id.layDone);
        layNav = findViewById(R.id.layNav);
        btnMenu = findViewById(R.id.btnBack);
        btnInstagram = findViewById(R.id.btnDone);

        imgHome = findViewById(R.id.imgHome);
        imgDownload = findViewById(R.id.imgDownload);

        imgNavHeader = findViewById(R.id.img1);
        imgNavDivider = findViewById(R.id.img2);
        imgAbout = findViewById(R.id.img3);
        imgShare = findViewById(R.id.img4);
        imgRate = findViewById(R.id.img5);
        imgPrivacy = findViewById(R.id.img6);

        viewPager = findViewById(R.id.viewPager);

        SharedPreferences preferences = getSharedPreferences(BookUtils.PREFS_Name, Context.MODE_PRIVATE);
        // Only logs whether a session is stored, never the session value itself
        Log.d("msgs", "-- " + preferences.getString(BookUtils.PREFS_ds_user_id, "") + "   ___ " + !TextUtils.isEmpty(preferences.getString(BookUtils.PREFS_sessionID, "")));
    }

    /**
     * Tries the IGTV app first. getLaunchIntentForPackage returns null for a package that is not
     * installed, and startActivity(null) throws, which sends control to the catch. The catch shows
     * a toast and then tries the main Instagram app.
     */
    private void openInstagram() {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.instagram.igtv"));
        } catch (Exception ex) {
            BookUtils.displayToast(context, "Sorry, Instagram IGTV Apps Not Found");
            try {
                startActivity(getPackageManager().getLaunchIntentForPackage("com.instagram.android"));
            } catch (Exception e) {
                // Neither app is installed; the toast above has told the user.
            }
        }
    }

    //from task
    @Override
    public void onDownload_Success(String path) {
        // performClick runs imgDownload's own listener, so the tab images, the pager page and the
        // click event all update as if the user had tapped it.
        imgDownload.performClick();
    }

    /**
     * Set when the user confirms stopping a download, so the re-entrant onBackPressed() skips the
     * dialog and really leaves; it is reset to false afterwards.
     */
    private boolean isBack = false;

    @Override
    public void onBackPressed() {

        // Trace: isDownloading true and isBack false shows the dialog. "Yes" sets isBack and calls
        // onBackPressed again, which takes the else branch, clears isDownloading, resets isBack
        // and finishes. "No" leaves everything as it was.
        if (Home_Feature.isDownloading && !isBack) {
            new AlertDialog.Builder(this)
                    .setMessage("Want to stop Current download")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            isBack = true;
                            onBackPressed();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create()
                    .show();
        } else {
            super.onBackPressed();
            Home_Feature.isDownloading = false;
            isBack = false;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (viewPager == null) {
            return;
        }

        // The clipboard is checked on every resume. This only shows a hint toast when the first
        // clip item matches a post, reel or IGTV link prefix; nothing is pasted or downloaded
        // here.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return;
        }

        String link = clip.getItemAt(0).getText().toString();

        if (TextUtils.isEmpty(link)) {
            return;
        }

        if (check_url(link)) {
            BookUtils.displayToast(context, "Paste Link To Download Video");
        }
    }

    private boolean check_url(String input) {
        Pattern pattern;
        Matcher matcher;

        if (input.contains("/reel"))
            pattern = Pattern.compile("https://www.instagram.com/reel/");
        else if (input.contains("/tv"))
            pattern = Pattern.compile("https://www.instagram.com/tv/");
        else
            pattern = Pattern.compile("https://www.instagram.com/p/");

        matcher = pattern.matcher(input);

        if (matcher.find()) {
            System.out.println("Found value: " + matcher.group(0));
            return true;
        } else {
            System.out.println("NO MATCH");
            return false;
        }
    }

    /**
     * Scans the saved downloads for an exact link match and returns true on the first one found. A
     * null list from BookUtils.getData counts as no match.
     */
    private boolean check_Data(String link) {
        ArrayList<SaveModel> data = BookUtils.getData(context);
        if (data == null) {
            return false;
        }

        for (SaveModel model : data) {
            if (model.getLink().equals(link)) {
                String path = model.getSavedPath();
                if (path.contains(", ")) {
                    int index = path.indexOf(", ");
                    path = path.substring(0, index);
                }
                return true;
            }
        }
        return false;
    }
}
