/*
 * Backs a list or grid of photo thumbnails. setFiles replaces the adapter's own copy of the
 * PhotoItem list and triggers a redraw. getView recycles row views through a ViewHolder and loads
 * each item's file into the icon with Glide, while the name label is always hidden.
 */
package com.belnenex.clientv2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.files.model.PhotoItem;

import com.bumptech.glide.Glide;
import com.zalletia.escreen.storage.FileManager;
import com.zalletia.escreen.storage.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageSortAdapter extends BaseAdapter {

    private List<PhotoItem> data = new ArrayList<PhotoItem>();
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<PhotoItem> files = new ArrayList<PhotoItem>();

    public ImageSortAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Called only for their side effect; the returned instances are not kept.
        FileManager.getInstance(context);
        ImageLoader.getInstance();

    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until setFiles is called again.
     */
    public void setFiles(ArrayList<PhotoItem> list) {
        this.files.clear();
        this.files.addAll(list);
        Log.d("miao", "setAllFiles count=" + list.size());
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return files.size();
    }

    public Object getItem(int position) {
        return files.get(position);
    }

    /**
     * The id is the position itself, so an id does not follow its item when the list is replaced.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when there is no recycled view. The holder saved in the tag
        // spares repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.imagesort_item, null);
            viewHolder = new ViewHolder();

            viewHolder.nameView = convertView.findViewById(R.id.image_name1);
            viewHolder.icon = convertView.findViewById(R.id.icon_one);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        File file = files.get(position).getFile();
        viewHolder.nameView.setVisibility(View.GONE);
        if (file.exists()) {
            Glide.with(context).load(file).into(viewHolder.icon);
        } else {
            // Clearing matters for recycled rows: without it, a row whose file is missing would
            // keep showing the previous item's image.
            Glide.with(context).clear(viewHolder.icon);
        }

        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        ImageView icon;
    }


}
