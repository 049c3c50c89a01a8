/*
 * Shows the privacy_policy.html asset in a WebView under a pull-to-refresh layout. refresh() is
 * the single loading path, called from onCreate and from the pull gesture. It turns the spinner
 * on, and the WebViewClient's onPageFinished turns it off.
 */
package app.alnolor.igtvdownloader;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Shows the app's privacy policy, shipped as an asset; pulling down reloads it.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        swipeRefreshLayout = findViewById(R.id.swipeToRefresh);
        webView = findViewById(R.id.wv_privacy_policy);

        // Installed before the first refresh() so that the first load's onPageFinished also stops
        // the spinner.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        refresh();
    }

    private void refresh() {
        webView.loadUrl("file:///android_asset/privacy_policy.html");
        // The spinner is switched on by hand because the call from onCreate doesn't come from a
        // pull gesture.
        swipeRefreshLayout.setRefreshing(true);
    }
}
