/*
 * Holds one video's local path, thumbnail and remote URL, plus a download flag that starts false.
 */
package salah.rasoulallah.com;

import android.graphics.Bitmap;

public class VideoClass {
    public boolean hideDownload;
    public String path, url;
    public Bitmap thumb;

    public VideoClass(String videoPath, Bitmap videoThumb, String videoURL) {
        path = videoPath;
        thumb = videoThumb;
        url = videoURL;
        hideDownload = false;
    }
}
