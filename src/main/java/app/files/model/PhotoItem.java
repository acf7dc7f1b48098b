/*
 * A FileItem for a single image file, built from a File and printed with its path, caption and
 * index.
 */
package app.files.model;

import java.io.File;

public class PhotoItem extends FileItem {
    private String caption;
    private int index;

    public PhotoItem(File file) {
        super(file);
        file.length();
    }

    @Override
    public String toString() {
        return "PhotoItem <" + path + " - " + caption + " - " + index + ">";
    }
}
