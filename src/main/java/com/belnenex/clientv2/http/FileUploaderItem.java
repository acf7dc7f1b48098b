/*
 * Describes one entry of a folder listing. Gson serializes only name and type ("dir" or "file").
 * The transient fields, including the index letter that FileItemComparator sorts by, stay on the
 * server side.
 */
package com.belnenex.clientv2.http;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import app.text.pinyin.PinyinConverter;

import java.io.File;

public class FileUploaderItem {

    private transient File file;
    private transient String filePath;
    private transient boolean isExist;
    private transient String letter;


    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public String type;

    public String getLetter() {
        return letter;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the ".." parent entry, shown as a folder and filed under "#".
     */
    public FileUploaderItem() {
        this.name = "..";
        this.type = "dir";
        this.letter = "#";
    }

    public FileUploaderItem(File file) {
        this.file = file;
        this.filePath = file.getAbsolutePath();
        this.isExist = this.file.exists();
        this.name = file.getName();
        this.type = file.isDirectory() ? "dir" : "file";
        parseLetter();
    }

    public FileUploaderItem(String path) {
        this(new File(path));
    }

    /**
     * A Chinese first character uses the first letter of its pinyin, and an ASCII letter gives its
     * uppercase form, so "apple" gives "A". Digits, symbols and empty names give "#".
     */
    private void parseLetter() {
        if (TextUtils.isEmpty(name) || TextUtils.equals(name,"..")) {
            this.letter = "#";
            return;
        }
        char nameChar = name.charAt(0);
        if (PinyinConverter.isChinese(nameChar)) {
            this.letter = PinyinConverter.toPinyin(nameChar).substring(0,1);
        } else if (nameChar >= 'A' && nameChar <= 'Z') {
            this.letter = name.substring(0,1);
        } else if (nameChar >= 'a' && nameChar <= 'z') {
            this.letter = name.substring(0,1).toUpperCase();
        } else {
            this.letter = "#";
        }
    }

}
