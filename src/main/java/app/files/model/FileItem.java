/*
 * Base entry for a file that records its path, name, existence and modification time once, at
 * construction; later changes on disk are not reflected. Equality and hash use only the absolute
 * path.
 */
package app.files.model;

import android.text.TextUtils;

import java.io.File;

public abstract class FileItem {

    protected final String path;
    protected final boolean exists;
    protected final long lastModified;
    protected String name;
    protected final File file;

    public FileItem(File file) {
        this.file = file;
        this.path = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.exists = file.exists();
        name = file.getName();
    }

    public FileItem(String path) {
        this(new File(path));
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isExists() {
        return exists;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Items of different subclasses are never equal, even for the same path, because the
        // classes must match exactly.
        if (obj == null || getClass() != obj.getClass()) return false;

        FileItem fileItem = (FileItem) obj;

        return path != null ? path.equals(fileItem.path) : fileItem.path == null;
    }

    /**
     * A null or empty name is ignored and the current name kept.
     */
    public void setName(String name) {
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FileItem <" + path + ">";
    }
}
