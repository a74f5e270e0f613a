/*
 * Fills a ListView with rows that each show one string in R.id.text_list_row with the same
 * drawable beside it. Rows are inflated only when no recycled view is offered, and the click
 * listener is attached to the ListView each time getView runs.
 */
package com.calnevik.magicpix.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnevik.magicpix.R;

import java.util.List;

public class IconTextListViewAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ListView lv;
	private final int iconDrawableId;
	private final int listRowResId;
	private final AdapterView.OnItemClickListener itemClickListener;
	private final List<String> items;
	
	public IconTextListViewAdapter(Context context, int listRowResourceId, ListView listToUse, 
							   List<String> items, int iconDrawableId, AdapterView.OnItemClickListener itemClickListener) {
		super(context, listRowResourceId, items);
		this.context = context;
		lv = listToUse;
		listRowResId = listRowResourceId;
		// The same list goes to ArrayAdapter, so the row count and the positions looked up here
		// come from one source.
		this.items = items;
		this.iconDrawableId = iconDrawableId;
		this.itemClickListener = itemClickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(listRowResId, null);
		}

		final String item = items.get(position);

		// A null item skips the update, so a recycled row keeps the text and icon it last showed.
		if(item != null){
			final TextView tt = (TextView) view.findViewById(R.id.text_list_row);
			tt.setText(item);
			// Zeros mean no drawable on the left, top and bottom; the icon goes on the right at
			// its intrinsic size.
			tt.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconDrawableId, 0);
		}

		lv.setOnItemClickListener(itemClickListener);
		return view;
	}
}
