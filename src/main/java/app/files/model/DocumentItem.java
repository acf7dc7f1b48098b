/*
 * File entry that picks an icon drawable from its extension once, at construction, for display in
 * document lists.
 */
package app.files.model;

import com.belnenex.clientv2.R;
import com.belnenex.util.FileUtils;

import java.io.File;

public class DocumentItem extends FileItem {

    private String extension;

    /**
     * Set once in the constructor, so it does not follow later changes to the file.
     */
    private final int iconRes;

    public DocumentItem(String path) {
        this(new File(path));
    }

    public DocumentItem(File file) {
        super(file);

        long length = file.length();
        boolean isDirectory = file.isDirectory();

        // Extensions match exactly as FileUtils.getExtension returns them. The extension is tested
        // before the directory check, so a folder named with a listed extension gets that
        // extension's icon.
        switch (FileUtils.getExtension(file)) {
            case "doc":
            case "docx":
                iconRes = R.drawable.doc;
                break;
            case "ppt":
            case "pptx":
                iconRes = R.drawable.ppt;
                break;
            case "xls":
            case "xlsx":
                iconRes = R.drawable.xls;
                break;
            case "txt":
                iconRes = R.drawable.txt;
                break;
            case "pdf":
                iconRes = R.drawable.pdf;
                break;
            case "3gp":
            case "3gpp":
            case "flv":
            case "mp4":
            case "mkv":
            case "mov":
            case "rmvb":
                iconRes = R.drawable.video_x_generic;
                break;
            case "aac":
            case "ape":
            case "flac":
            case "m4a":
            case "mp3":
                iconRes = R.drawable.audio_x_generic;
                break;
            case "bmp":
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
                iconRes = R.drawable.image_thumb;
                break;

            // Unlisted extensions: directories get the folder icon and every other file falls back
            // to the text icon.
            default:
                if (file.isDirectory()) {
                    iconRes = R.drawable.inode_directory;
                } else {
                    iconRes = R.drawable.txt;
                }
                break;

        }
    }

    public int getIconRes() {
        return iconRes;
    }

    @Override
    public String toString() {
        return "DocumentItem <" + path + " - " + extension + ">";
    }
}
