package app.alnolor.igtvdownloader.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Checking_Url_TaskTest {

    /**
     * Built with nulls; the name helpers tested here need only their argument.
     */
    private final Checking_Url_Task task = new Checking_Url_Task(null, null);

    @Test
    public void mediaNameAndExtensionComeFromTheUrlName() throws Exception {
        // The name is the part before the query.
        assertEquals("3.mp4", task.getFileName("3.mp4?_nc_ht=cdn"));
        // The extension keeps its dot.
        assertEquals(".mp4", task.getFileExt("3.mp4"));
        try {
            // With no query the name can't be cut, so the caller falls back to a picture.
            task.getFileName("3.mp4");
            fail();
        } catch (Exception expected) {
        }
    }
}
