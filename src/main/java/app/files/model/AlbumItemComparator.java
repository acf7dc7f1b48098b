/*
 * Sorts albums with the folder flag set first, then by name; for example, a flagged album B comes
 * before an unflagged album A.
 */
package app.files.model;

import java.util.Comparator;

public class AlbumItemComparator implements Comparator<AlbumItem> {

    @Override
    public int compare(AlbumItem o1, AlbumItem o2) {
        if (o1.isFolder() && !o2.isFolder()) {
            return -1;
        } else if (!o1.isFolder() && o2.isFolder()) {
            return 1;
        }
        return o1.getName().compareTo(o2.getName());
    }
}
