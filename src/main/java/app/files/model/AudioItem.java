/*
 * Audio file entry with a duration and an index key for sectioned lists, recomputed from the name
 * each time setName runs.
 */
package app.files.model;

import android.text.TextUtils;

import app.text.pinyin.PinyinConverter;

public class AudioItem extends FileItem {

    private long duration;
    /**
     * Null until setName is first called; the constructor does not compute it.
     */
    private String sectionKey;

    public AudioItem(String path) {
        super(path);
    }

    /**
     * A leading Chinese character gives the first character of its pinyin, A–Z or a–z gives the
     * upper-case letter, anything else gives #; song.mp3 gives S, 7years.mp3 gives #.
     */
    private void computeSection() {
        if (TextUtils.isEmpty(name)) {
            sectionKey = "#";
            return;
        }
        char c = name.charAt(0);
        if (PinyinConverter.isChinese(c)) {
            sectionKey = PinyinConverter.toPinyin(c).substring(0, 1);
        } else if (c >= 'A' && c <= 'Z') {
            sectionKey = name.substring(0, 1);
        } else if (c >= 'a' && c <= 'z') {
            sectionKey = name.substring(0, 1).toUpperCase();
        } else {
            sectionKey = "#";
        }
    }

    /**
     * Recomputes the key even when the superclass ignores an empty name, so the key follows the
     * name actually kept.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        computeSection();
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "AudioItem <" + path + " - " + name + " - " + duration + ">";
    }
}
