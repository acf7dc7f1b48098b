/*
 * A FileItem for a video that also stores a duration, set by the caller and formatted for display
 * through TimeUtils. It can be built from a File or from a path string.
 */
package app.files.model;

import android.content.Context;

import com.belnenex.util.TimeUtils;

import java.io.File;

public class VideoItem extends FileItem {
    private long duration;

    public VideoItem(File file) {
        super(file);
    }

    public String getDurationText() {
        return TimeUtils.formatDuration(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void prepareThumbnail(Context context) {
    }

    @Override
    public String toString() {
        return "VideoItem <" + path + " - " + name + " - " + duration + ">";
    }

    public VideoItem(String path) {
        this(new File(path));
    }
}
