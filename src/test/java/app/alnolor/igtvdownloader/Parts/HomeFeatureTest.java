/*
 * Drives the home page's download flow end to end against InstagramStub, a local HTTP server that
 * builds post pages from the files in a temporary folder, one subfolder per post code. Links point
 * at the server but keep an instagram.com post URL in their path, which the server matches. The
 * tests check saved bytes and names, the records kept by BookUtils, toasts for bad input and
 * failures, the query sent, and pasting from the clipboard. Downloads finish off the main thread,
 * so waitFor alternates running main-looper work with short sleeps.
 */
package app.alnolor.igtvdownloader.Parts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import app.alnolor.igtvdownloader.MainActivity;
import app.alnolor.igtvdownloader.Model.SaveModel;
import app.alnolor.igtvdownloader.R;
import app.alnolor.igtvdownloader.Utils.BookUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.InstagramStub;

@RunWith(RobolectricTestRunner.class)
public class HomeFeatureTest {

    @Rule
    public TemporaryFolder posts = new TemporaryFolder();

    private HttpServer server;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the temporary folder holds one subfolder of
        // media per post code.
        server = InstagramStub.start(0, posts.getRoot());
        // Clears the shared download folder before the activity starts, so file counts start at
        // zero.
        delete(new File(BookUtils.myDirPath));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pager's first child is the home page's view; its fields and buttons are looked up
        // from it.
        page = pager.getChildAt(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        Home_Feature.isDownloading = false;
    }

    private String link(String code) {
        return "http://localhost:" + server.getAddress().getPort() + "/https://www.instagram.com/p/" + code + "/";
    }

    private void tapDownload(String text) {
        ((EditText) page.findViewById(R.id.ed_url)).setText(text);
        page.findViewById(R.id.imgDownload).performClick();
    }

    /**
     * Up to 1000 rounds of 10 ms, about ten seconds of real time. Idling runs the callbacks the
     * background work posts, and the final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadsEveryItemOfAPost() throws Exception {
        File post = posts.newFolder("MULTI1");
        // Each item's bytes differ, so every saved file can be matched to its source.
        byte[][] bytes = {"first picture".getBytes(), "second picture".getBytes(), "a video".getBytes()};
        Files.write(new File(post, "1.jpg").toPath(), bytes[0]);
        Files.write(new File(post, "2.jpg").toPath(), bytes[1]);
        Files.write(new File(post, "3.mp4").toPath(), bytes[2]);
        ViewPager pager = activity.findViewById(R.id.viewPager);

        tapDownload(link("MULTI1"));
        // Done once the pager has switched to the downloads page and the flag is cleared.
        waitFor(() -> pager.getCurrentItem() == 1 && !Home_Feature.isDownloading);

        File[] saved = new File(BookUtils.myDirPath).listFiles();
        assertEquals(3, saved.length);
        // Items are served in name order, so 1.jpg, 2.jpg and 3.mp4 are saved with the endings
        // _0.jpg, _1.jpg and _2.mp4.
        String[] endings = {"_0.jpg", "_1.jpg", "_2.mp4"};
        for (int i = 0; i < 3; i++) {
            for (File file : saved) {
                if (file.getName().endsWith(endings[i])) {
                    assertArrayEquals(bytes[i], Files.readAllBytes(file.toPath()));
                    // Nulling marks the match: a second file with the same ending would then fail
                    // the byte comparison, so each ending matches exactly one file.
                    bytes[i] = null;
                }
            }
            assertEquals(null, bytes[i]);
        }
        // Every item produces its own record holding the post link and the path of an existing
        // file.
        ArrayList<SaveModel> data = BookUtils.getData(activity);
        assertEquals(3, data.size());
        for (SaveModel model : data) {
            assertEquals(link("MULTI1"), model.getLink());
            assertTrue(new File(model.getSavedPath()).isFile());
        }
    }

    @Test
    public void refusesBadInputAndDamagedLinks() throws Exception {
        tapDownload("");
        assertEquals("Enter URL Link First!", ShadowToast.getTextOfLatestToast());

        // A post-shaped link without instagram.com in it is refused.
        tapDownload("https://example.com/p/CODE1/");
        assertEquals("Enter Valid URL Link !", ShadowToast.getTextOfLatestToast());

        String[] query = new String[1];
        // This more specific context takes priority over "/" for this post: it records the query
        // and returns HTML without post data.
        server.createContext("/https://www.instagram.com/p/UNKNOWN/", exchange -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tapDownload(link("UNKNOWN") + "?igshid=abc");
        // The first tap starts a download; this second tap, made while it runs, only produces the
        // busy toast.
        tapDownload(link("UNKNOWN"));
        assertEquals("Currently Downloading !", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "Link is Damaged.".equals(ShadowToast.getTextOfLatestToast()));
        // The link's own query is kept, and __a=1 is appended after it.
        assertEquals("igshid=abc&__a=1", query[0]);
        assertFalse(Home_Feature.isDownloading);
    }

    @Test
    public void failedItemIsReportedAndNotRecorded() throws Exception {
        File post = posts.newFolder("BROKEN1");
        Files.write(new File(post, "1.jpg").toPath(), "a picture".getBytes());
        Files.write(new File(post, "2.jpg").toPath(), "a lost picture".getBytes());
        // A more specific context makes the second item return 404 while the first is still served
        // from the folder.
        server.createContext("/media/BROKEN1/2.jpg", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });

        tapDownload(link("BROKEN1"));
        // The text must match exactly, including its spelling and trailing space.
        waitFor(() -> "Something When Wrong, Please Retry Again ".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(Home_Feature.isDownloading);
        // After a failure the pager stays on the home page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        ArrayList<SaveModel> data = BookUtils.getData(activity);
        // The item saved before the failure keeps its record; the failed one gets none.
        assertEquals(1, data.size());
        assertTrue(new File(data.get(0).getSavedPath()).isFile());
    }

    @Test
    public void pasteTakesClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        EditText field = page.findViewById(R.id.ed_url);
        field.setText("typed");

        // With an empty clipboard, paste leaves the typed text alone.
        clipboard.clearPrimaryClip();
        page.findViewById(R.id.imgPaste).performClick();
        assertEquals("typed", field.getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.instagram.com/tv/CODE2/"));
        page.findViewById(R.id.imgPaste).performClick();
        assertEquals("https://www.instagram.com/tv/CODE2/", field.getText().toString());
    }

    /**
     * Deletes depth first; listFiles returns null for a plain file or a missing path, which ends
     * the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
