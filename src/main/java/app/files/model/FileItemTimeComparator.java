/*
 * Sorts newest first by modification time, with ties ordered by name; a missing file has time 0
 * and so comes last.
 */
package app.files.model;

import java.util.Comparator;

public class FileItemTimeComparator implements Comparator<FileItem> {

    @Override
    public int compare(FileItem o1, FileItem o2) {
        long t1 = o1.getLastModified();
        long t2 = o2.getLastModified();
        if (t1 > t2) {
            return -1;
        } else if (t1 < t2) {
            return 1;
        }
        return o1.getName().compareTo(o2.getName());
    }
}
