/*
 * Fills a ListView from a String array, putting each entry into the row's R.id.text_list_row
 * TextView. Rows are inflated only when no recycled view is offered, and the given click listener
 * is attached to the ListView from getView.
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

public class ListViewAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ListView lv;
	private final int listRowResId;
	private final AdapterView.OnItemClickListener itemClickListener;
	private final String[] items;
	
	public ListViewAdapter(Context context, int listRowResourceId, ListView listToUse, 
							   String[] items, AdapterView.OnItemClickListener itemClickListener) {
		// The array given to ArrayAdapter sets the row count, so every position passed to getView
		// is a valid index into items.
		super(context, listRowResourceId, items);
		this.context = context;
		lv = listToUse;
		listRowResId = listRowResourceId;
		this.items = items;
		this.itemClickListener = itemClickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(listRowResId, null);
		}

		final String item = items[position];
		// A null entry leaves the row's text as it was, which for a recycled row means the
		// previous title.
		if(item != null){
			final TextView tt = (TextView) view.findViewById(R.id.text_list_row);
			tt.setText(item);
		}

		lv.setOnItemClickListener(itemClickListener);
		return view;
	}
}
