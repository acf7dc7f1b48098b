/*
 * List adapter for a file browser. `setFiles` replaces the contents and refreshes the list.
 * `getView` reuses row views through a tag-held `ViewHolder`. A row shows either a back entry, an
 * image loaded through `ImageLoader`, or an icon chosen from the directory flag, the MIME type or
 * the file extension.
 */
package com.belnenex.clientv2;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.storage.FileManager;
import com.zalletia.escreen.storage.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Owned by the adapter: setFiles copies into it, so later changes to the caller's list do not
     * show until setFiles is called again.
     */
    private ArrayList<File> files = new ArrayList<File>();
    private FileManager mediaChecker;
    private ImageLoader imageLoader;

    public FileListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        mediaChecker = FileManager.getInstance(context);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * MIME checks for audio and video come first, then suffix tests in order. The tests are
     * case-sensitive, so "REPORT.PDF" gets the unknown icon. "main.cpp" does not match ".c"
     * because the suffix test covers the whole ".c".
     */
    private int getIconResId(String fileName) {
        int defaultResId = R.drawable.unknownfile;

        if (MimeTypes.getMimeType(fileName).contains("audio")) {
            return R.drawable.audio_x_generic;
        } else if (MimeTypes.getMimeType(fileName).contains("video")) {
            return R.drawable.video_x_generic;
        } else if (fileName.endsWith(".apk")) {
            return R.drawable.apk;
        } else if (fileName.endsWith(".c")) {
            return R.drawable.c;
        } else if (fileName.endsWith(".cpp")) {
            return R.drawable.cpp;
        } else if (fileName.endsWith(".cs")) {
            return R.drawable.cs;
        } else if (fileName.endsWith(".htm") || fileName.endsWith(".html")) {
            return R.drawable.html;
        } else if (fileName.endsWith(".txt")) {
            return R.drawable.txt;
        } else if (fileName.endsWith(".epub")) {
            return R.drawable.epub;
        } else if (fileName.endsWith(".pdf")) {
            return R.drawable.pdf;
        } else if (fileName.endsWith(".zip") || fileName.endsWith(".rar")) {
            return R.drawable.zip;
        } else if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
            return R.drawable.doc;
        } else if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
            return R.drawable.ppt;
        } else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
            return R.drawable.xls;
        } else {
            return defaultResId;
        }
    }

    /**
     * Returns the live backing list, not a copy; changes made through it need notifyDataSetChanged
     * to reach the view.
     */
    public ArrayList<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> result) {
        files.clear();
        files.addAll(result);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    /**
     * The position doubles as the id, so ids change whenever setFiles reorders the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_item, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.icon = convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows are reused, so visibility is reset on every bind rather than relying on the row's
        // previous state.
        holder.name.setVisibility(View.VISIBLE);
        int resId;
        File file = files.get(position);
        // A first entry whose name ends in ".#" is shown as a back row with a localized label, not
        // as a file.
        if (position == 0 && file.getName().endsWith(".#")) {
            holder.name.setText(context.getResources().getString(R.string.back));
            holder.icon.setImageResource(R.drawable.icon_button_back_normal);
        } else {
            String fileName = file.getName();
            if (file.isDirectory()) {
                resId = R.drawable.inode_directory;
            } else {
                resId = getIconResId(fileName);
            }
            holder.name.setText(fileName);
            // Image files get a loaded preview instead of the type icon; resId is still computed
            // but used only for non-images.
            if (mediaChecker.isImageFile(file)) {
                imageLoader.loadDefault(holder.icon, Uri.parse(file.getAbsolutePath()));
            } else {
                holder.icon.setImageResource(resId);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView name;
        ImageView icon;
    }

}
