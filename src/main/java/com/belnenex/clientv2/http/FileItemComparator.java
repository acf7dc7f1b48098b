/*
 * Orders file items by their index letter, placing "#" after every other letter, and by name
 * within one letter.
 */
package com.belnenex.clientv2.http;

import java.util.Comparator;

class FileItemComparator implements Comparator<FileUploaderItem> {

    @Override
    public int compare(FileUploaderItem o1, FileUploaderItem o2) {
        String fl1 = o1.getLetter();
        String fl2 = o2.getLetter();

        if(fl1.equals("#") && !fl2.equals("#")) {
            return 1;
        }
        if(!fl1.equals("#") && fl2.equals("#")) {
            return -1;
        }

        if(!fl1.equals(fl2)) {
            return fl1.compareTo(fl2);
        } else {
            // Ties fall back to case-sensitive name order, so "Apple" comes before "apple".
            return o1.getName().compareTo(o2.getName());
        }
    }
}
