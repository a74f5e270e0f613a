/*
 * Fills a ListView with rows that each show one drawable resource id from the given list in the
 * row's R.id.icon ImageView. A row is inflated from the given layout only when the list offers no
 * recycled view; a recycled row just has its image replaced. The item click listener is attached
 * to the ListView from inside getView, so it is set again each time a row is drawn.
 */
package com.calnevik.magicpix.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.calnevik.magicpix.R;

import java.util.List;

public class IconListViewAdapter extends ArrayAdapter<Integer> {
	private final Context context;
	private final ListView lv;
	private final int listRowResId;
	private final AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Positions index this list directly, and the same list is given to ArrayAdapter, so the row
	 * count follows its size.
	 */
	private final List<Integer> iconResId;
	
	public IconListViewAdapter(Context context, int listRowResourceId, ListView listToUse, 
							   List<Integer> iconResId, AdapterView.OnItemClickListener itemClickListener) {
		super(context, listRowResourceId, iconResId);
		this.context = context;
		lv = listToUse;
		listRowResId = listRowResourceId;
		this.iconResId = iconResId;
		this.itemClickListener = itemClickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(listRowResId, null);
		}

		final int resId = iconResId.get(position);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(resId);

		// A list with no items calls getView zero times and so never receives this listener.
		lv.setOnItemClickListener(itemClickListener);
		return view;
	}
}
