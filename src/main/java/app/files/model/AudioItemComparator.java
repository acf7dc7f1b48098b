/*
 * Orders audio items by section key with # after every letter, then by name within a key; both
 * items need a key set through setName first.
 */
package app.files.model;

import java.util.Comparator;

public class AudioItemComparator implements Comparator<AudioItem> {

    @Override
    public int compare(AudioItem o1, AudioItem o2) {
        String k1 = o1.getSectionKey();
        String k2 = o2.getSectionKey();
        if (k1.equals("#") && !k2.equals("#")) {
            return 1;
        } else if (!k1.equals("#") && k2.equals("#")) {
            return -1;
        } else {
            if (!k1.equals(k2)) {
                return k1.compareTo(k2);
            } else {
                return o1.getName().compareTo(o2.getName());
            }
        }
    }
}
