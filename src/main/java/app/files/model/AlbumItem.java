/*
 * Album of photos identified by its path, with a folder flag and a replaceable list of PhotoItem
 * entries.
 */
package app.files.model;

import android.text.TextUtils;

import com.belnenex.clientv2.GlobalState;

import java.io.File;
import java.util.ArrayList;

public class AlbumItem extends FileItem {

    private final boolean folder;
    private String albumPath;
    private ArrayList<PhotoItem> items;

    public AlbumItem(File file) {
        this(file.getAbsolutePath());
    }

    public AlbumItem(String path) {
        super(path);
        // True when the path contains GlobalState.dcimDir anywhere, not only as a prefix;
        // AlbumItemComparator lists such albums first.
        folder = path.contains(GlobalState.dcimDir);
        albumPath = path;
        items = new ArrayList<PhotoItem>();
    }

    public void onNameChanged(String name) {
    }

    /**
     * Equal when the paths match exactly; the inherited hashCode also uses the path, so the two
     * agree.
     */
    @Override
    public boolean equals(Object obj) {
        AlbumItem other = (AlbumItem) obj;
        return TextUtils.equals(getPath(), other.getPath());
    }

    public ArrayList<PhotoItem> getItems() {
        return items;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setItems(ArrayList<PhotoItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "AlbumItem <" + albumPath + " - " + items.size() + ">";
    }
}
