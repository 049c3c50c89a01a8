/*
 * Shows the Instagram web login page in a WebView after clearing every stored cookie, then watches
 * each navigation for the two session cookies that a finished login sets. refresh() loads the
 * login URL when BookUtils reports a connection; otherwise it shows a dialog whose Retry button
 * calls refresh() again. On each resource load the inner client hides page elements with injected
 * JavaScript, and it shows the WebView 1.5 s after a page finishes. Once both cookie names are
 * present, it copies their values into the shared preferences file and starts MainActivity as a
 * fresh task.
 */
package app.alnolor.igtvdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.alnolor.igtvdownloader.Utils.BookUtils;

public class LoginActivity extends AppCompatActivity {

    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private SharedPreferences preferences;

    /**
     * Built once in onCreate and reused; its Retry button loops back into refresh(), so the dialog
     * keeps coming back until a connection is found.
     */
    private Dialog noInternetDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        swipeRefreshLayout = findViewById(R.id.swipeToRefresh);
        webView = findViewById(R.id.wv_privacy_policy);

        // Stays hidden until the delayed callback in onPageFinished shows it, so during loading
        // the user sees only the refresh spinner.
        webView.setVisibility(View.GONE);
        noInternetDialog = new AlertDialog.Builder(this)
                .setMessage("No Internet Connection")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refresh();
                    }
                })
                .create();
        // init() needs webView, swipeRefreshLayout and noInternetDialog already assigned, because
        // it ends by calling refresh().
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        preferences = getSharedPreferences(BookUtils.PREFS_Name, Context.MODE_PRIVATE);

        // Clearing cookies first means a session left over from an earlier login cannot pass the
        // cookie check in shouldOverrideUrlLoading before the user signs in again. From API 22 the
        // asynchronous CookieManager calls run with null callbacks and flush() persists the
        // result; older versions use the CookieSyncManager start, remove, stop, sync sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }



        // JavaScript is needed both by the login page and by the evaluateJavascript injection in
        // onLoadResource.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new webViewClient());

        refresh();
    }

    private void refresh() {
        if (BookUtils.checkConnection(context)) {
            webView.loadUrl("https://www.instagram.com/accounts/login/");
            // The spinner starts only when a load really begins; the delayed runnable in
            // onPageFinished stops it.
            swipeRefreshLayout.setRefreshing(true);
        } else {
            noInternetDialog.show();
        }
    }

    class webViewClient extends WebViewClient {
        /**
         * Holds the two parsed cookie values between the split loop and the preference writes. If
         * a later call finds no matching cookie, the value from an earlier match is kept.
         */
        String sessionIdValue;
        String dsUserIdValue;

        /**
         * evaluateJavascript exists only from API 19, hence the KITKAT requirement.
         */
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onLoadResource(WebView view, String url) {

            // Runs on every resource load, not once, so elements that appear after later loads are
            // hidden too. Each statement hides the first element with a given class; the returned
            // value is ignored.
            webView.evaluateJavascript("javascript:(function() {document.getElementsByClassName('MFkQJ ABLKx VhasA _1-msl')[0].style.display='none'; document.getElementsByClassName('q8NLd')[0].style.display='none'; document.getElementsByClassName('K-1uj VILGp')[0].style.display='none'; document.getElementsByClassName('                   Igw0E     IwRSH       hLiUi    ybXk5    _4EzTm    bkEs3                          CovQj                  jKUp7                                              qJPeX                ')[0].style.display='none'; document.getElementsByClassName('                   Igw0E     IwRSH      eGOV_         _4EzTm    bkEs3                          CovQj                  jKUp7          DhRcB                                                    ')[0].style.display='none'; document.getElementsByClassName('                   Igw0E   rBNOH        eGOV_         _4EzTm                                                            aGBdT                                                  ')[0].style.display='none'; })()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });

            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            // getCookie returns a header-style "name=value; name=value" string for the target URL,
            // or an empty result when nothing is set; the isEmpty check covers that case.
            String cookies = CookieManager.getInstance().getCookie(urlNewString);
            String sessionID = BookUtils.PREFS_sessionID;
            String ds_userID = BookUtils.PREFS_ds_user_id;
            // Both cookie names only need to appear as substrings somewhere in the cookie string
            // for the login to count as complete.
            if ((!TextUtils.isEmpty(cookies) && cookies.contains(sessionID)) && (cookies.contains(ds_userID))) {


                Context appContext = getApplicationContext();
                if (view != null) {
                    Context context = view.getContext();
                    while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                }

                // Example: with S and D as the two constant names, the string "k=1; S=abc; D=42"
                // splits on ';' and trims to "S=abc", which splits on '=' into two parts, so "abc"
                // is stored. A value that itself contains '=' gives more than two parts and is
                // skipped.
                for (String individual_cookie : cookies.split(";")) {
                    individual_cookie = individual_cookie.trim();
                    String[] separeIDCookie = individual_cookie.split("=");
                    if (individual_cookie.startsWith(sessionID) && separeIDCookie.length == 2) {
                        sessionIdValue = separeIDCookie[1];
                    } else if (individual_cookie.startsWith(ds_userID) && separeIDCookie.length == 2) {
                        dsUserIdValue = separeIDCookie[1];
                    }
                }

                // Clears any stored username, then writes the two cookie values. apply() updates
                // the in-memory preferences at once and writes to disk in the background, so the
                // MainActivity started below already sees the new values.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("username", null);
                editor.apply();


                SharedPreferences.Editor editor2 = preferences.edit();
                editor2.putString(sessionID, sessionIdValue);
                editor2.apply();


                SharedPreferences.Editor editor4 = preferences.edit();
                editor4.putString(ds_userID, dsUserIdValue);
                editor4.apply();


                try {
                    Intent intent = new Intent(appContext, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this login screen and any earlier
                    // activities from the task, so Back cannot return here. The fromLogin extra
                    // marks this launch for MainActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("fromLogin", true);
                    startActivity(intent);
                } catch (IllegalStateException ignored) {
                }
                // Returning true stops the WebView from loading the URL once the login has been
                // captured; returning false lets navigation go on normally.
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The Handler is created on the UI thread in this callback, so after 1500 ms the
            // runnable shows the view and stops the spinner on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1500);

        }
    }
}
