/*
 * Backs a grid of videos. It holds its own copy of the items, and setItems replaces that copy and
 * refreshes the grid. getView reuses cell views and asks Glide for a frame of each video file that
 * exists; other videos keep the generic icon.
 */
package com.belnenex.clientv2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.files.model.VideoItem;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Shows each video as a grid cell: a frame of the video, its name and its length.
 */
public class VideoAdapter extends BaseAdapter {

    /**
     * A private copy, so changes to the caller's list show only after the next setItems.
     */
    private final ArrayList<VideoItem> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;

    public VideoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<VideoItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the current order, not the videos.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled cell when one is given, and inflates one only the first time.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.imagesort_item, parent, false);
        }
        VideoItem item = items.get(position);
        ImageView icon = convertView.findViewById(R.id.icon_one);
        // Reset first, so a recycled cell never keeps the previous video's frame while the new one
        // loads or when the file is missing.
        icon.setImageResource(R.drawable.video_x_generic);
        if (item.isExists()) {
            Glide.with(context).load(item.getFile()).placeholder(R.drawable.video_x_generic).into(icon);
        }
        TextView name = convertView.findViewById(R.id.image_name1);
        name.setVisibility(View.VISIBLE);
        name.setTextColor(Color.WHITE);
        // Two tabs separate the name from the length.
        name.setText(item.getName() + "\t\t" + item.getDurationText());
        return convertView;
    }
}
