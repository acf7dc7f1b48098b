/*
 * Shows one imagesort_item tile per photo album: the album's first photo, loaded by Glide, as the
 * cover, and a white label with the album name and photo count. setFolders copies the albums in
 * and refreshes. getView binds each tile and reuses views through a holder stored in the tag.
 */
package app.media.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.files.model.AlbumItem;

import com.bumptech.glide.Glide;
import com.belnenex.clientv2.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoFolderAdapter extends BaseAdapter {

    private ArrayList<AlbumItem> folders = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Glide.with takes this context for every cover load.
     */
    private Context context;

    public PhotoFolderAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the elements, so replacing or changing the caller's list later does not alter what
     * the adapter shows.
     */
    public void setFolders(ArrayList<AlbumItem> folders) {
        this.folders.clear();
        this.folders.addAll(folders);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PhotoFolderViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.imagesort_item, null);
            viewHolder = new PhotoFolderViewHolder();
            viewHolder.name = view.findViewById(R.id.image_name1);
            viewHolder.icon = view.findViewById(R.id.icon_one);
            view.setTag(viewHolder);
        } else {
            viewHolder = (PhotoFolderViewHolder) view.getTag();
        }

        AlbumItem group = folders.get(position);

        // the first photo of the folder serves as its cover
        File cover = group.getItems().get(0).getFile();
        // Albums built by queryPhotos always hold at least one photo, so the get(0) above finds an
        // item. A missing cover file clears the image view, so a recycled tile drops its old
        // picture.
        if (cover.exists()) {
            Glide.with(context).load(cover).into(viewHolder.icon);
        } else {
            Glide.with(context).clear(viewHolder.icon);
        }

        viewHolder.name.setVisibility(View.VISIBLE);
        viewHolder.name.setTextColor(Color.WHITE);
        // The name and count are joined by two tabs; for example, an album named Camera with 12
        // photos shows Camera, two tabs, then 12.
        viewHolder.name.setText(String.format("%s\t\t%d", group.getName(), group.getItems().size()));

        return view;
    }

    class PhotoFolderViewHolder {
        TextView  name;
        ImageView icon;
    }

}
