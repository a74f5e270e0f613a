/*
 * Builds the gallery menu: add stores titles under keys 0, 1, 2 in call order, setAdapter shows
 * them through ListViewAdapter, and the shared click listener acts by position. Position 0 starts
 * a slideshow of the selected album, position 1 opens a feedback dialog that can open the store
 * page, and position 2 opens a help dialog with a mail link. Titles must therefore be added in
 * that order for taps to match, and slideshow needs the activity to be a GalleryActivity.
 */
package com.calnevik.magicpix.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.gallery.Album;
import com.calnevik.magicpix.gallery.GalleryActivity;
import com.calnevik.magicpix.gallery.MediaViewScreenActivity;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.util.HashMap;
import java.util.Map;

/**
 * Suppresses the lint suggestion to use SparseArray for the Integer-keyed map.
 */
@SuppressLint("UseSparseArrays")
public class MenuItemList {

	private static final int SLIDESHOW_INDEX = 0;
	private static final int FEEDBACK_INDEX = 1;
	private static final int HELP_INDEX = 2;
	private final Map<Integer, MenuItemDetails> menuItems = new HashMap<Integer, MenuItemDetails>();
	/**
	 * Next key to assign; keys stay contiguous from 0 to current minus 1.
	 */
	private int current = 0;
	private final Activity activity;

	public MenuItemList(Activity activity){
		this.activity = activity;
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public MenuItemList add(String displayTitle){
		menuItems.put(current, new MenuItemDetails(displayTitle));
		current++;
		return this;
	}

	public String[] getDisplayTitles(){
		final String[] items = new String[menuItems.size()];
		// Relies on contiguous keys: after three adds the size is 3 and keys 0, 1, 2 all exist.
		for(int i = 0 ; i < menuItems.size() ; i++){
			final MenuItemDetails item = menuItems.get(i);
			items[i] = item.displayTitle;
		}

		return items;
	}

	/**
	 * Returns null for a position that was never added.
	 */
	public MenuItemDetails get(int position){
		return menuItems.get(position);
	}

	public void setAdapter(Context context, ListView lv, int listRowResId){
		// The titles are copied at this call, so later adds appear only after setAdapter runs
		// again.
		final ListViewAdapter adapter = new ListViewAdapter(context, listRowResId, lv, getDisplayTitles(), itemClickListener);
		lv.setAdapter(adapter);
		lv.invalidate();
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position == SLIDESHOW_INDEX){
				// The cast fails unless the activity is a GalleryActivity; with no album or an
				// empty one, only a toast is shown.
				final Album selectedAlbum = ((GalleryActivity)activity).getSelectedAlbum();
				if(selectedAlbum == null || selectedAlbum.getPics().isEmpty()){
					AlertUtils.showToast(StringMessages.get(R.string.no_media_to_slideshow));
				} else
				{
					Intent intent = new Intent(activity, MediaViewScreenActivity.class);
					// These extras give MediaViewScreenActivity the album to show and tell it to
					// start as a slideshow.
					intent.putExtra("album.path", selectedAlbum.getAlbumPath());
					intent.putExtra("album.slide.show", true);
					activity.startActivity(intent);
				}

			} else if(position == FEEDBACK_INDEX){
				view.setSelected(true);
				final Dialog dialog = new Dialog(activity, R.style.Dialog_No_Border);
				// Passing the parent with false applies its layout parameters without attaching
				// the view; the dialog takes it as content below.
				View feedbackView = LayoutInflater.from(activity).inflate(R.layout.feedback_popup, parent, false);
				TextView rate = (TextView) feedbackView.findViewById(R.id.rate_button);
				rate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						launchMarket();
						dialog.cancel();	
					}
				});

				TextView cancel = (TextView) feedbackView.findViewById(R.id.cancel_button);
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();	
					}
				});

				dialog.setContentView(feedbackView);
				dialog.show();
			} else if(position == HELP_INDEX){
				view.setSelected(true);
				final Dialog dialog = new Dialog(activity, R.style.Dialog_No_Border);
				View helpView = LayoutInflater.from(activity).inflate(R.layout.help_popup, parent, false);
				final TextView helpText = (TextView) helpView.findViewById(R.id.contact_us_text);
				// The mail link text comes from resources and is wrapped in HTML;
				// LinkMovementMethod makes that link tappable.
				final String mailLink = "<br>" + StringMessages.get(R.string.mail_to_link);
				helpText.setText(Html.fromHtml("Email" + mailLink + "<br>for any questions"));
				helpText.setMovementMethod(LinkMovementMethod.getInstance());
				dialog.setContentView(helpView);
				dialog.show();
			}
		}
	};

	private void launchMarket() {
		final String name = activity.getPackageName();
		// A market URI with this app's own package name opens its store page.
		final Uri uri = Uri.parse("market://details?id=" + name);
		final Intent appMarketLink = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(appMarketLink);
		} catch (ActivityNotFoundException e) {
			AlertUtils.showToast("unable to find market app");
		}
	}

	/**
	 * Holds only the title shown in the list.
	 */
	private static final class MenuItemDetails {
		final String displayTitle;

		public MenuItemDetails(String displayTitle){
			this.displayTitle = displayTitle;
		}
	}
}
