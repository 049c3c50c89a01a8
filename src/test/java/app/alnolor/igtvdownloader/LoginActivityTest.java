/*
 * Covers the login screen. The first test sets Instagram's session cookies in CookieManager and
 * fires the WebViewClient's URL hook. It then expects the cookie values copied into preferences
 * under keys named like the cookies, and MainActivity started with fromLogin set. The second test
 * expects an alert dialog when there is no network.
 */
package app.alnolor.igtvdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.alnolor.igtvdownloader.Utils.BookUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String LOGIN = "https://www.instagram.com/accounts/login/";

    @Test
    public void signInStoresSessionAndOpensMain() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity's WebView carries the wv_privacy_policy id.
        WebView webView = activity.findViewById(R.id.wv_privacy_policy);
        assertEquals(LOGIN, shadowOf(webView).getLastLoadedUrl());

        // The cookies are set on the login URL so a lookup for that URL returns both.
        CookieManager.getInstance().setCookie(LOGIN, "sessionid=abc123");
        CookieManager.getInstance().setCookie(LOGIN, "ds_user_id=42");
        // True means the activity handled the navigation itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LOGIN));

        SharedPreferences preferences = activity.getSharedPreferences(BookUtils.PREFS_Name, Context.MODE_PRIVATE);
        assertEquals("abc123", preferences.getString(BookUtils.PREFS_sessionID, null));
        assertEquals("42", preferences.getString(BookUtils.PREFS_ds_user_id, null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromLogin", false));
    }

    @Test
    public void offlineShowsNoInternetDialog() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, the case BookUtils.checkConnection reports as offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        Robolectric.buildActivity(LoginActivity.class).setup();

        // The dialog has to be showing by the time setup finishes.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
