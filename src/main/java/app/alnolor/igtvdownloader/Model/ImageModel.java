package app.alnolor.igtvdownloader.Model;

/**
 * One media item of a post: its URL and its type, 0 for a picture and 1 for a video.
 */
public class ImageModel {
    public String filePath;
    public int type;

    /**
     * Only filePath and type are stored.
     */
    public ImageModel(String filePath, String savedPath, String fileName, int type) {
        this.filePath = filePath;
        this.type = type;
    }
}
