/*
 * Holds one pair of a source link and the path it was saved to; Home_Feature.check_Data compares
 * getLink with an entered link.
 */
package app.alnolor.igtvdownloader.Model;

public class SaveModel {
    String link;
    String savedPath;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSavedPath() {
        return savedPath;
    }

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }

    public SaveModel(String link, String savedPath) {
        this.link = link;
        this.savedPath = savedPath;
    }
}
