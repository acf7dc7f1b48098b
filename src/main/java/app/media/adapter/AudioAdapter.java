/*
 * Feeds AudioItems to an AdapterView as file_item rows, each showing the file's name on disk
 * beside a fixed audio icon. Rows are recycled through a holder kept in each view's tag.
 */
package app.media.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.files.model.AudioItem;

import com.belnenex.clientv2.R;

import java.util.ArrayList;

public class AudioAdapter extends BaseAdapter {

    private ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    private LayoutInflater   inflater;

    public AudioAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself rather than a copy, so the caller's later changes show on the
     * next redraw; passing null makes getCount throw.
     */
    public void setItems(ArrayList<AudioItem> items) {
        this.items = items;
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
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        AudioViewHolder viewHolder;

        // A new row is inflated and its views looked up once; a recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.file_item, null);
            viewHolder = new AudioViewHolder();
            viewHolder.name = view.findViewById(R.id.name);
            viewHolder.icon = view.findViewById(R.id.icon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (AudioViewHolder) view.getTag();
        }

        viewHolder.name.setVisibility(View.VISIBLE);
        // Shows getFile().getName(), the name on disk, and not the display name the item may
        // carry.
        String name = items.get(position).getFile().getName();
        viewHolder.name.setText(name);
        viewHolder.icon.setImageResource(R.drawable.audio_x_generic);

        return view;
    }

    class AudioViewHolder {
        TextView  name;
        ImageView icon;
    }
}
