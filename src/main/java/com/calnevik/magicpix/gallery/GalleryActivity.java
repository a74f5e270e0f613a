/*
 * Shows one row per album folder, with its thumbnail, name and a highlight for the selected one.
 * onResume reads the album list again from FileUtils and finds the selected album in the new list;
 * AlbumListAdapter builds rows from that list and from bitmapCache. A row whose first file has no
 * cached thumbnail shows a placeholder and starts a BitmapLoaderScrollView; the shared listener
 * stores each finished bitmap in bitmapCache. Every loader started is kept in loaders, so
 * onDestroy can cancel the unfinished ones before it recycles the cached bitmaps.
 */
package com.calnevik.magicpix.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.bitmap.BitmapLoader;
import com.calnevik.magicpix.bitmap.BitmapLoaderListener;
import com.calnevik.magicpix.bitmap.BitmapLoaderScrollView;
import com.calnevik.magicpix.bitmap.ViewHolder;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.list.MenuItemList;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the albums, each with the thumbnail of its newest file. Tapping an album selects it and
 * opens it in the media viewer; the menu (slideshow, feedback, help) works on the selected album.
 */
public class GalleryActivity extends Activity {

    /**
     * Thumbnail sizes in pixels, picked per row by DeviceConfig.isNormalScreenOrLess: 200 by 120
     * on a handset, 290 by 210 on a tablet.
     */
    private static final int THUMB_NAIL_WIDTH_HANDSET = 200;
    private static final int THUMB_NAIL_HEIGHT_HANDSET = 120;
    private static final int THUMB_NAIL_WIDTH_TABLET = 290;
    private static final int THUMB_NAIL_HEIGHT_TABLET = 210;

    /**
     * onResume replaces this list as a whole; the adapter and the click handler both index it by
     * row position, so a position always refers to the list last reported through
     * notifyDataSetChanged.
     */
    private List<Album> albums = new ArrayList<>();
    /**
     * getView compares this with ==, so it must be an instance from the current albums list;
     * onResume swaps it for the matching new instance.
     */
    private Album selectedAlbum;
    private AlbumListAdapter adapter;
    private ListView menuList;
    /**
     * Thumbnails keyed by file; recycled only in onDestroy.
     */
    private Map<File, Bitmap> bitmapCache = new HashMap<>();
    private List<BitmapLoader> loaders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_screen);

        // The titles are added in the order MenuItemList expects: slideshow, feedback, help.
        menuList = (ListView) findViewById(R.id.gallery_menu_list);
        // MenuItemList reads the selected album back through getSelectedAlbum.
        new MenuItemList(this)
                .add(StringMessages.get(R.string.gallery_menu_slideshow))
                .add(StringMessages.get(R.string.gallery_menu_feedback))
                .add(StringMessages.get(R.string.gallery_menu_help))
                .setAdapter(this, menuList, R.layout.gallery_menu_row);

        TextView menuButton = (TextView) findViewById(R.id.gallery_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button toggles the menu list between shown and gone.
                menuList.setVisibility(menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        ListView albumList = (ListView) findViewById(R.id.album_list);
        albumList.setEmptyView(findViewById(R.id.empty_album_list));
        adapter = new AlbumListAdapter();
        albumList.setAdapter(adapter);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes albums directly, the same list getItem reads.
                selectedAlbum = albums.get(position);
                adapter.notifyDataSetChanged();
                Intent intent = new Intent(GalleryActivity.this, MediaViewScreenActivity.class);
                intent.putExtra("album.path", selectedAlbum.getAlbumPath());
                // The viewer opens at the album's newest file.
                intent.putExtra("album.image.position", 0);
                startActivity(intent);
            }
        });
    }

    /**
     * The albums are read again each time the screen shows, since the viewer can delete, rename or
     * edit files. The selection is kept by album path.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Albums are matched by absolute path, because the new list holds new Album objects, so
        // the old reference would never compare equal in getView.
        albums = FileUtils.getAlbums();
        Album reselected = null;
        if (selectedAlbum != null) {
            for (Album album : albums) {
                if (album.getAlbumPath().equals(selectedAlbum.getAlbumPath())) {
                    reselected = album;
                    break;
                }
            }
        }
        // If the selected folder is gone, no match is found and the selection is cleared to null.
        selectedAlbum = reselected;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The menu is closed whenever the screen leaves the foreground, so it starts hidden on
        // return.
        menuList.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled loaders skip onPostExecute, so none can show or cache a bitmap after recycle.
        for (BitmapLoader loader : loaders) {
            if (loader.getStatus() != AsyncTask.Status.FINISHED) {
                loader.cancel(true);
            }
        }
        // Recycling runs only after the cancel loop above, so no loader still running can hand
        // back a bitmap after the cache is emptied.
        for (Bitmap bitmap : bitmapCache.values()) {
            bitmap.recycle();
        }
    }

    /**
     * The album last tapped, or null when none is selected.
     */
    public Album getSelectedAlbum() {
        return selectedAlbum;
    }

    private BitmapLoaderListener listener = new BitmapLoaderListener() {
        @Override
        public void onBitmapLoaded(File file, Bitmap bitmap) {
            // Later getView calls for the same file take the bitmap from here instead of starting
            // another loader.
            bitmapCache.put(file, bitmap);
        }
    };

    private class AlbumListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row; otherwise the recycled row's holder is taken
            // from its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.gallery_album_row, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
                holder.textView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder records the row it now shows, so a late thumbnail for a reused row is
            // not put on it.
            holder.groupPosition = position;
            holder.childPosition = 0;

            Album album = albums.get(position);
            holder.textView.setText(FileUtils.formatFileName(album.getName()));
            // The highlight follows reference equality with selectedAlbum, so only the instance
            // from the current list is highlighted.
            convertView.setBackgroundColor(album == selectedAlbum ?
                    getResources().getColor(R.color.gallery_selected_album) : Color.TRANSPARENT);

            List<File> pics = album.getPics();
            // An empty album keeps the placeholder and starts no loader.
            if (pics.isEmpty()) {
                holder.imageView.setImageResource(R.drawable.empty_image);
            } else if (bitmapCache.containsKey(pics.get(0))) {
                holder.imageView.setImageBitmap(bitmapCache.get(pics.get(0)));
            } else {
                // The placeholder replaces whatever a reused row showed before, until the
                // thumbnail arrives.
                holder.imageView.setImageResource(R.drawable.empty_image);
                boolean isNormalScreenOrLess = GlobalContext.get(GlobalContext.DEVICE_CONFIG).isNormalScreenOrLess();
                int width = isNormalScreenOrLess ? THUMB_NAIL_WIDTH_HANDSET : THUMB_NAIL_WIDTH_TABLET;
                int height = isNormalScreenOrLess ? THUMB_NAIL_HEIGHT_HANDSET : THUMB_NAIL_HEIGHT_TABLET;
                // The position and 0 passed here are the same pair written to the holder above,
                // which lets the loader check whether the row still shows this album.
                BitmapLoader loader = new BitmapLoaderScrollView(pics.get(0), holder, listener, width, height,
                        position, 0);
                loaders.add(loader);
                loader.execute();
            }
            return convertView;
        }
    }
}
