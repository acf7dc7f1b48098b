/*
 * Binds DocumentItems to file_item rows that show each item's own icon resource and its name in
 * black text. setItems copies the given elements into the adapter's own list and refreshes.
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

import app.files.model.DocumentItem;

import com.belnenex.clientv2.R;

import java.util.ArrayList;

public class DocumentAdapter extends BaseAdapter {

    private ArrayList<DocumentItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    public DocumentAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * clear followed by addAll copies the elements, so later changes to the caller's list reach
     * the adapter only on the next setItems. A null argument throws in addAll after the old list
     * has been emptied.
     */
    public void setItems(ArrayList<DocumentItem> items) {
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
        // The position doubles as the id, so ids are not stable when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DocumentViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.file_item, null);
            viewHolder = new DocumentViewHolder();
            viewHolder.name = view.findViewById(R.id.name);
            // The text color is set only when the row is created; it survives recycling because
            // nothing else changes it.
            viewHolder.name.setTextColor(Color.BLACK);
            viewHolder.icon = view.findViewById(R.id.icon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (DocumentViewHolder) view.getTag();
        }

        DocumentItem fileItem = items.get(position);
        // Icon and name are set on every bind, so a recycled row never keeps the previous
        // document's values.
        viewHolder.icon.setImageResource(fileItem.getIconRes());
        viewHolder.name.setText(fileItem.getName());

        return view;
    }

    class DocumentViewHolder {
        TextView  name;
        ImageView icon;
    }

}
