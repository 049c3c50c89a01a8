/*
 * Checks that the downloads tab lists the files in the download folder newest first by
 * modification time, whatever their names or extensions. The file contents can't be decoded, so
 * the check rests on names alone.
 */
package app.alnolor.igtvdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alnolor.igtvdownloader.Utils.BookUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadedFeatureTest {

    @Test
    public void downloadsTabListsFilesNewestFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The download folder is shared with other tests, so it is emptied first to keep the row
        // count exact.
        File folder = new File(BookUtils.myDirPath);
        folder.mkdirs();
        for (File old : folder.listFiles()) {
            old.delete();
        }
        String[] names = {"IGTV_old_0.jpg", "IGTV_newest_0.mp4", "IGTV_middle_1.jpg"};
        // Ages in milliseconds: the .mp4 is 1 s old, the middle picture 2000 s and the oldest 3000
        // s.
        long[] ages = {3000000, 1000, 2000000};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder, names[i]);
            // These bytes are neither a picture nor a video, so every row gets the placeholder
            // thumbnail.
            Files.write(file.toPath(), "not an image".getBytes());
            file.setLastModified(System.currentTimeMillis() - ages[i]);
        }

        activity.imgDownload.performClick();
        // Runs the work posted by the tab click so the list gets laid out.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.rvList);
        // Counts the rows actually laid out; all three fit on screen.
        assertEquals(3, list.getChildCount());
        String[] expected = {"IGTV_newest_0.mp4", "IGTV_middle_1.jpg", "IGTV_old_0.jpg"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
    }
}
