/*
 * Shows the device's albums as an expandable list of groups (albums) and children (pictures) that
 * a SearchView filters as the user types. ListAdapter holds a full copy of the albums and a
 * filtered working copy; every query change rebuilds the working copy, then the activity
 * re-expands all groups. Child rows start ImageLoader tasks for thumbnails, and the results go
 * into a bitmap cache shared by all rows. Tasks are cancelled on pause, on destroy and before each
 * filter, and cached bitmaps are recycled on destroy. Tapping a picture opens
 * MediaViewScreenActivity at that picture's index in its unfiltered album.
 */
package com.calnevik.magicpix.gallery;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calnevik.magicpix.common.android.R;
import com.calnevik.magicpix.bitmap.BitmapUtils;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GallerySearchScreenActivity extends Activity implements SearchView.OnQueryTextListener,
       SearchView.OnCloseListener {

   /**
    * Built in displayList, which must run before expandAll or any filter callback uses list or
    * listAdapter.
    */
   private ExpandableListView list;
   private ListAdapter listAdapter;
   /**
    * Keyed by picture file. A bitmap loaded once is reused by every later bind of that file,
    * across filter changes, until onDestroy recycles it.
    */
   private Map<File, Bitmap> bitmapCache = new HashMap<>();
   /**
    * Every ImageLoader started is appended here so that cancelAsynchTasks can reach it.
    */
   private List<ImageLoader> asynchTasks = new ArrayList<>();

   /**
    * Thumbnail sizes requested from BitmapUtils: 200x120 on normal-or-smaller screens, 290x210
    * otherwise.
    */
   private static final int THUMB_NAIL_WIDTH_HANDSET        = 200;
   private static final int THUMB_NAIL_HEIGHT_HANDSET       = 120;
   private static final int THUMB_NAIL_WIDTH_TABLET         = 290;
   private static final int THUMB_NAIL_HEIGHT_TABLET        = 210;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.gallery_search_screen);

      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      SearchView search = (SearchView) findViewById(R.id.search);
      search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      search.setIconifiedByDefault(false);
      // listening to search query text change
      search.setOnQueryTextListener(this);
      search.setOnCloseListener(this);

      // The SearchView's text field is not exposed directly, so its id is looked up by name in
      // order to make the typed text and the hint white.
      int id = search.getContext()
                     .getResources()
                     .getIdentifier("android:id/search_src_text", null, null);
      TextView textView = (TextView) search.findViewById(id);
      textView.setTextColor(Color.WHITE);
      textView.setHintTextColor(Color.WHITE);

      // The list starts unfiltered, so expanding here shows every picture of every album.
      displayList();
      expandAll();
   }

   /**
    * Display the list.
    */
   private void displayList() {

      List<Album> albums = FileUtils.getAlbums();

      // get reference to the ExpandableListView
      list = (ExpandableListView) findViewById(R.id.expandableList);

      // The empty view is shown when the adapter has no groups, for example when a query matches
      // nothing.
      list.setEmptyView(findViewById(R.id.empty_expandable_list));

      listAdapter = new ListAdapter(GallerySearchScreenActivity.this, albums);
      // attach the adapter to the list
      list.setAdapter(listAdapter);
   }

   /**
    * Filtering replaces the groups, so each one is expanded again to keep matching pictures
    * visible without a tap.
    */
   private void expandAll() {
      int count = listAdapter.getGroupCount();
      for (int i = 0; i < count; i++) {
         list.expandGroup(i);
      }
   }

   @Override
   public boolean onClose() {
      // An empty query restores all original albums.
      listAdapter.filterData("");
      expandAll();
      // Returning false lets the SearchView carry out its default close handling.
      return false;
   }

   @Override
   public boolean onQueryTextChange(String query) {
      listAdapter.filterData(query);
      expandAll();
      return false;
   }

   @Override
   public boolean onQueryTextSubmit(String query) {
      listAdapter.filterData(query);
      expandAll();
      // Returning false lets the SearchView also perform its default submit action with the
      // searchable info set in onCreate.
      return false;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Running loads are cancelled before recycling. A cancelled task never reaches
      // onPostExecute, so it cannot put a new bitmap in the cache or onto a row.
      cancelAsynchTasks();
      recycleBitmaps();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Loads cut short here are restarted by getChildView when rows are bound again, because
      // their files are not in the cache.
      cancelAsynchTasks();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   /**
    * Only tasks in the RUNNING state get cancel(true), which also asks the thread to interrupt;
    * pending and finished tasks are left as they are.
    */
   private void cancelAsynchTasks() {
      for (ImageLoader task : asynchTasks) {
         if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
         }
      }
   }

   private void recycleBitmaps() {
      for (Bitmap bitmap : bitmapCache.values()) {
         if (bitmap != null) {
            bitmap.recycle();
         }
      }
   }

   private class ListAdapter extends BaseExpandableListAdapter {
      private Context context;
      private List<Album> albums;

      /**
       * Never changed after construction. filterData always rebuilds albums from this list, so
       * filters do not narrow one another.
       */
      private List<Album> originalAlbums;

      /**
       * Both lists are new copies. Clearing albums in filterData therefore leaves originalAlbums
       * and the caller's list untouched.
       */
      public ListAdapter(Context context, List<Album> albums) {
         this.context = context;
         this.albums = new ArrayList<Album>();
         this.albums.addAll(albums);
         this.originalAlbums = new ArrayList<Album>();
         this.originalAlbums.addAll(albums);
      }

      @Override
      public Object getChild(int groupPosition, int childPosition) {
         List<File> files = albums.get(groupPosition).getPics();
         return files.get(childPosition);
      }

      @Override
      public long getChildId(int groupPosition, int childPosition) {
         return childPosition;
      }

      /**
       * Reuses convertView through its ViewHolder tag. The positions are written into the holder
       * so that an older ImageLoader can tell when the row now shows a different picture.
       */
      @Override
      public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                               View convertView, ViewGroup parent) {

         final File pic = (File) getChild(groupPosition, childPosition);

         ViewHolder holder;
         if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                                                                       .LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gallery_search_list_child_row, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.name);
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }

         holder.groupPosition = groupPosition;
         holder.childPosition = childPosition;
         holder.textView.setText(FileUtils.formatFileName(pic.getName()));
         // The listener is set on every bind because a recycled row may now show another picture.
         // It captures this bind's group position and file.
         convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Intent intent = new Intent(GallerySearchScreenActivity.this,
                                          MediaViewScreenActivity.class);
               String albumPath = albums.get(groupPosition)
                                        .getAlbumPath();
               intent.putExtra("album.image.position",
                               getChildOriginalPosition(albums.get(groupPosition), pic));
               intent.putExtra("album.path", albumPath);
               GallerySearchScreenActivity.this.startActivity(intent);
            }
         });

         if (bitmapCache.containsKey(pic)) {
            holder.imageView.setImageBitmap(bitmapCache.get(pic));
         } else {
            // A placeholder is shown until the load finishes, so a recycled row does not keep the
            // previous picture's thumbnail.
            holder.imageView.setImageResource(R.drawable.empty_image);
            ImageLoader task = new ImageLoader(pic, holder, groupPosition, childPosition);
            asynchTasks.add(task);
            task.execute();
         }

         return convertView;

      }

      @Override
      public int getChildrenCount(int groupPosition) {
         List<File> files = albums.get(groupPosition).getPics();
         return files.size();
      }

      @Override
      public Object getGroup(int groupPosition) {
         return albums.get(groupPosition);
      }

      @Override
      public int getGroupCount() {
         return albums.size();
      }

      @Override
      public long getGroupId(int groupPosition) {
         return groupPosition;
      }

      @Override
      public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                               ViewGroup parent) {
         Album album = (Album) getGroup(groupPosition);
         if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                                                                                       .LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gallery_search_list_top_row, parent, false);
         }

         TextView heading = (TextView) convertView.findViewById(R.id.heading);
         heading.setText(FileUtils.formatFileName(album.getName()));

         return convertView;
      }

      @Override
      public boolean hasStableIds() {
         return true;
      }

      @Override
      public boolean isChildSelectable(int groupPosition, int childPosition) {
         return true;
      }

      /**
       * Matching is a case-insensitive substring test on the file name or the album name, so a
       * match on the album name keeps all of its pictures. Example: query "Beach", album
       * "Holidays" with beach1.jpg and city.jpg gives "beach", which keeps only beach1.jpg in a
       * new Album. Albums with no match are dropped entirely.
       */
      public void filterData(String query) {
         // Running loads hold positions from the old groups, so they are stopped before the groups
         // change.
         cancelAsynchTasks();//cancel running image load tasks

         query = query.toLowerCase(Locale.getDefault());

         albums.clear();
         if (query.isEmpty()) {
            albums.addAll(originalAlbums);
         } else {

            for (Album album : originalAlbums) {
               List<File> pics = album.getPics();
               List<File> filteredPics = new ArrayList<>();

               for (File pic : pics) {
                  String lowerCaseName = pic.getName()
                                            .toLowerCase(Locale.getDefault());
                  String albumName = album.getName()
                                          .toLowerCase(Locale.getDefault());
                  if (lowerCaseName.contains(query) || albumName.contains(query)) {
                     filteredPics.add(pic);
                  }
               }
               if (!filteredPics.isEmpty()) {
                  Album newAlbum = new Album(album.getAlbumFile(), filteredPics);
                  albums.add(newAlbum);
               }
            }
         }
         // Redraws the list. The caller must then call expandAll, because the new groups may come
         // up collapsed.
         notifyDataSetChanged();
      }

      /**
       * Finds the original album with the same name and returns the picture's index there.
       * Example: city.jpg shown as child 0 after filtering but fourth in its album gives 3. If no
       * album matches, or the album lacks the file, the result is 0.
       */
      private int getChildOriginalPosition(Album album, File pic) {
         int pos = 0;

         for (Album originalAlbum : originalAlbums) {
            if (originalAlbum.getName()
                             .equals(album.getName())) {
               if (originalAlbum.getPics()
                                .contains(pic)) {
                  pos = originalAlbum.getPics()
                                     .indexOf(pic);
               }
               break;
            }
         }

         return pos;
      }
   }

   /**
    * Row views plus the positions the row was last bound to. The positions are compared in
    * ImageLoader.onPostExecute.
    */
   private static final class ViewHolder {
      public TextView textView;
      public ImageView imageView;
      public int groupPosition;
      public int childPosition;
   }

   /**
    * Decodes one thumbnail off the UI thread and delivers it on the UI thread.
    */
   private class ImageLoader extends AsyncTask<Void, Void, Bitmap> {

      private final File file;
      private final ViewHolder holder;
      private final int groupPosition;
      private final int childPosition;

      public ImageLoader(File file, ViewHolder holder, int groupPosition, int childPosition) {
         this.file = file;
         this.holder = holder;
         this.groupPosition = groupPosition;
         this.childPosition = childPosition;
      }

      @Override
      protected Bitmap doInBackground(Void... params) {
         // A task cancelled before it starts skips the decode.
         if (isCancelled()) {
            return null;
         }
         // Picks the handset or tablet thumbnail size from the shared device config.
         boolean isNormalScreenOrLess = GlobalContext.get(GlobalContext.DEVICE_CONFIG)
                                                     .isNormalScreenOrLess();

         int imageWidth = isNormalScreenOrLess ? THUMB_NAIL_WIDTH_HANDSET
                                               : THUMB_NAIL_WIDTH_TABLET;
         int imageHeight = isNormalScreenOrLess ? THUMB_NAIL_HEIGHT_HANDSET
                                                : THUMB_NAIL_HEIGHT_TABLET;

         return BitmapUtils.getThumbNail(file, imageWidth, imageHeight);
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {
         super.onPostExecute(bitmap);
         // A null bitmap leaves the placeholder in place and is not cached, so a later bind tries
         // the file again.
         if(bitmap != null) {
            bitmapCache.put(file, bitmap);

            // check if the view hasn't been reused in between and is still at the
            // same position within the ListView
            if (holder.groupPosition == groupPosition &&
                holder.childPosition == childPosition) {
               if (holder.imageView != null) {
                  holder.imageView.setImageBitmap(bitmap);
               }
            }
         }
      }
   }
}
