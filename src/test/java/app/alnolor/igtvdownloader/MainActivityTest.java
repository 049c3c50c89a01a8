/*
 * Exercises MainActivity's screen-level behavior: full-screen window, a two-page pager, the
 * storage permission request, tab icons that follow the current page, a toast on resume when the
 * clipboard holds a post link, confirmation before leaving during a download, the side drawer, and
 * the about, share, rate, privacy and Instagram buttons. Each test drives one activity through the
 * controller field. The static Home_Feature.isDownloading flag is shared with the app and is
 * cleared after every test.
 */
package app.alnolor.igtvdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import app.alnolor.igtvdownloader.Adapeter.MyPagerAdapter;
import app.alnolor.igtvdownloader.Parts.Downloaded_Feature;
import app.alnolor.igtvdownloader.Parts.Home_Feature;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own controller; the
     * clipboard test reuses it to pause and resume the activity it launched.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void tearDown() {
        // The flag is static and would otherwise carry a set value into later tests in the same
        // class loader.
        Home_Feature.isDownloading = false;
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and becoming visible.
        return controller.setup().get();
    }

    @Test
    public void launchShowsPagerAndAsksPermissions() {
        MainActivity activity = launch();

        // Checks the single FLAG_FULLSCREEN bit among the window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        MyPagerAdapter adapter = (MyPagerAdapter) activity.viewPager.getAdapter();
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof Home_Feature);
        assertTrue(adapter.getItem(1) instanceof Downloaded_Feature);
        // The permissions the activity asked for are read back so the same array can be handed to
        // the results callback.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // The results array has three entries, all granted, so the activity keeps running.
        activity.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());

        // A single denial among the results is enough to show the toast and finish the activity.
        activity.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Required", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabsAndSwipesSwitchPages() {
        MainActivity activity = launch();

        // The selected tab shows its pressed drawable and the other tab its effect drawable.
        activity.imgDownload.performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(R.drawable.download2_button_press, shadowOf(activity.imgDownload.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.effect_home, shadowOf(activity.imgHome.getDrawable()).getCreatedFromResId());

        activity.imgHome.performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(R.drawable.home_button_press, shadowOf(activity.imgHome.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.effect_download2, shadowOf(activity.imgDownload.getDrawable()).getCreatedFromResId());

        // Changing the page directly updates the icons too, so they follow the pager and not only
        // tab clicks.
        activity.viewPager.setCurrentItem(1);
        assertEquals(R.drawable.download2_button_press, shadowOf(activity.imgDownload.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void resumeWithPostLinkOnClipboardHints() {
        launch();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

        // Text without a post link must give no toast; reset() clears earlier toasts so the null
        // check means something.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just some text"));
        ShadowToast.reset();
        controller.pause().resume();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // A /reel/ link counts as a post link and produces the hint.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/reel/CODE1/"));
        controller.pause().resume();
        assertEquals("Paste Link To Download Video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWhileDownloadingAsksFirst() {
        MainActivity activity = launch();
        // The flag is set by hand; no real download is running.
        Home_Feature.isDownloading = true;

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Want to stop Current download", shadowOf(dialog).getMessage());
        // The negative button only dismisses; idling runs the click's posted work before the
        // check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The positive button finishes the activity and clears the download flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(Home_Feature.isDownloading);
    }

    @Test
    public void backWhenIdleCloses() {
        MainActivity activity = launch();
        // With no download running, back closes at once, without a dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensDrawer() {
        MainActivity activity = launch();
        activity.layMenu.performClick();
        // No frames are drawn here, so the drawer's slide is stepped as drawing would.
        for (int i = 0; i < 50 && !activity.drawerLayout.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.drawerLayout.computeScroll();
        }
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
    }

    @Test
    public void aboutOpensInfoAndBackReturns() {
        MainActivity activity = launch();
        activity.imgAbout.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the captured intent so any extras it carries reach InfoActivity.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertNotNull(((ImageView) info.findViewById(R.id.img)).getDrawable());
        info.layBack.performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void shareSendsStoreLink() {
        MainActivity activity = launch();
        activity.imgShare.performClick();
        // Share goes through a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=app.alnolor.igtvdownloader", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensMarket() {
        MainActivity activity = launch();
        activity.imgRate.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Rating uses the market: scheme with the app's package id.
        assertEquals("market://details?id=app.alnolor.igtvdownloader", intent.getDataString());
    }

    @Test
    public void privacyPolicyLoadsAssetPage() throws Exception {
        MainActivity activity = launch();
        activity.imgPrivacy.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((android.webkit.WebView) policy.findViewById(R.id.wv_privacy_policy)).getLastLoadedUrl());
        // Throws, and so fails the test, if the asset isn't packaged.
        policy.getAssets().open("privacy_policy.html").close();
    }

    @Test
    public void instagramButtonOpensIgtvOrFallsBack() {
        MainActivity activity = launch();
        activity.btnInstagram.performClick();
        // With no Instagram app installed, a toast appears and nothing is started.
        assertEquals("Sorry, Instagram IGTV Apps Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        installLauncher("com.instagram.android");
        activity.btnInstagram.performClick();
        assertEquals("Sorry, Instagram IGTV Apps Not Found", ShadowToast.getTextOfLatestToast());
        // With only the Instagram app installed, that app is the one started.
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());

        installLauncher("com.instagram.igtv");
        activity.btnInstagram.performClick();
        // Once the IGTV app is installed, it is the one started.
        assertEquals("com.instagram.igtv", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter for the package, so package-manager
     * queries for that package's launcher activity find it.
     */
    private static void installLauncher(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }
}
