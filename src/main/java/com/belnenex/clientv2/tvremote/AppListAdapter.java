/*
 * Backs a list view of the apps parsed by AppInfoLoader, showing each app's name and decoded icon.
 * It keeps its own copy of loader.apps, taken at construction and replaced by refresh, so changes
 * to the loader's list appear only after refresh.
 */
package com.belnenex.clientv2.tvremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.clientv2.R;

import java.util.ArrayList;

class AppListAdapter extends BaseAdapter {

	private ArrayList < AppInfoLoader.AppInfo > items = new ArrayList< >();
	private LayoutInflater inflater;
	private Context context;

	AppListAdapter(AppInfoLoader loader,  Context context) {
		super();
		this.context = context;
		this.items.addAll(loader.apps);
		inflater = LayoutInflater.from(context);
	}

	void refresh( AppInfoLoader loader ) {
		items.clear();
		items.addAll(loader.apps);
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

		return position;
	}

	/**
	 * An empty icon array gives no bitmap; non-empty bytes that BitmapFactory cannot decode also
	 * give null.
	 */
	private Bitmap decodeIcon(byte[] icon) {
		if (icon.length == 0 ) {
			return null;
		}
		return BitmapFactory.decodeByteArray(icon, 0, icon.length );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 取得自已定好的Layout
		View myview ;
		ViewHolder item;
		// A recycled row brings its ViewHolder in the tag, so findViewById runs only for newly
		// inflated rows.
		if( convertView == null ) {
			myview = inflater.inflate(R.layout.appitem, parent, false);
			item = new ViewHolder();
			item.icon = (ImageView) myview.findViewById(R.id.ItemImage);
			item.label = (TextView) myview.findViewById(R.id.ItemText);
			myview.setTag(item);
		}
		else {
			myview = convertView;
			item = (ViewHolder) myview.getTag();
		}
		// The icon is decoded again on every bind; nothing is cached.
		BitmapDrawable drawable = new BitmapDrawable( context.getResources(), decodeIcon( items.get(position).icon ) );
		item.icon.setBackgroundDrawable(drawable);
		item.label.setText(items.get(position).name);
		return myview ;
	}

	class ViewHolder {
		ImageView icon;
		TextView label;
	}
}
