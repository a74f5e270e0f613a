/*
 * Full-screen pager for browsing the pictures and videos of one album folder, opened with the
 * folder path, a start index and an optional slide-show flag taken from the intent. onCreate wires
 * the top-bar buttons and arrow overlays, then posts the adapter setup so it runs after the pager
 * is laid out. ViewPagerAdapter builds each page from a cached bitmap or starts a BitmapLoader
 * whose listener fills bitmapCache, while destroyItem and onDestroy recycle those bitmaps. After
 * deletes, renames, edits, slide-show start and stop and configuration changes, a fresh adapter is
 * built from FileUtils.getPics and the shared position field is set again. A non-null handler
 * marks a running slide show, which hides the top bar and disables swiping until it loops back to
 * its start page or Back is pressed.
 */
package com.calnevik.magicpix.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.bitmap.BitmapLoader;
import com.calnevik.magicpix.bitmap.BitmapLoaderListener;
import com.calnevik.magicpix.callback.CallBack;
import com.calnevik.magicpix.callback.YesNoCallback;
import com.calnevik.magicpix.filter.MediaFilter;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.StringMessages;
import com.calnevik.magicpix.widget.CustomViewPager;
import com.calnevik.magicpix.widget.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaViewScreenActivity extends Activity {

    /**
     * Identifies the editor started by the edit button, so onActivityResult handles only that
     * result.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Pixel offsets passed to showAsDropDown; the negative x moves the menu left of the options
     * button.
     */
    private static final int EDIT_POPUP_X_POS = -140;
    private static final int EDIT_POPUP_Y_POS = 5;
    /**
     * Degrees passed to Matrix.postRotate; the two signs turn the picture in opposite directions.
     */
    private static final int ROTATE_LEFT_VALUE = -90;
    private static final int ROTATE_RIGHT_VALUE = 90;
    /**
     * Delay between slide-show steps; FixedSpeedScroller's 1000 ms animation runs inside it, so
     * each page rests about 500 ms once it arrives.
     */
    private static final int SLIDE_DURATION_MILLIS = 1500;
    private static final int TWO_SECONDS = 2000;

    /**
     * Replaced on many events, so every handler reads the adapter through this field rather than
     * keeping its own reference.
     */
    private ViewPagerAdapter adapter;
    /**
     * Filled by the loader listener and by rotate, keyed by File; destroyItem and recycleBitmaps
     * recycle its bitmaps.
     */
    private Map<File,Bitmap> bitmapCache = new HashMap<>();
    /**
     * Page index shared by the arrows, delete, reload and slide show; onPageSelected keeps it in
     * step with swipes.
     */
    private int position;
    private RelativeLayout topBar;
    /**
     * Non-null only while a slide show runs; isSlideShowInProgress reads it as that flag.
     */
    private Handler handler;
    private CustomViewPager viewPager;
    private Runnable slideShowRunnable;
    private File rootFile;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Replaced on each restart, so at most one pending hide runnable exists.
     */
    private Handler iconHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_view_screen);

        // Missing extras default to no slide show and the first page.
        final boolean isSlideShowEnabled = getIntent().getBooleanExtra("album.slide.show", false);
        String albumPath = getIntent().getStringExtra("album.path");
        position = getIntent().getIntExtra("album.image.position", 0);

        topBar = (RelativeLayout) findViewById(R.id.top_bar);

        ImageView back = (ImageView) findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView optionsButton = (TextView) findViewById(R.id.options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDisplay(optionsButton);
            }
        });

        // Kept so every later rescan reads the same folder.
        rootFile = new File(albumPath);
        // Attached to the pager only later, inside the posted runnable.
        adapter = new ViewPagerAdapter(FileUtils.getPics(rootFile));

        viewPager = (CustomViewPager) findViewById(R.id.pager);

        final ImageView deleteButton = (ImageView) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentFile returns null when the album is empty, so the dialog is never
                // shown then.
                if (adapter.getCurrentFile() != null) {
                    AlertUtils.showYesNoDialog(MediaViewScreenActivity.this, deleteButton, StringMessages.deleteFileMessage(), new YesNoCallback() {
                        @Override
                        public void onYes() {
                            File file = adapter.getCurrentFile();
                            // After the move the folder is scanned again, so the new list no
                            // longer holds the trashed file.
                            FileUtils.moveToTrash(file);
                            List<File> files = FileUtils.getPics(rootFile);
                            if (!files.isEmpty()) {
                                adapter = new ViewPagerAdapter(files);
                                int prevPos = viewPager.getCurrentItem();
                                viewPager.setAdapter(adapter);
                                // Steps back one page so the viewer lands on the neighbour:
                                // deleting page 3 shows page 2, while deleting page 0 stays at 0,
                                // which now holds the old page 1.
                                position = prevPos == 0 ? 0 : prevPos - 1;
                                viewPager.setCurrentItem(position, false);
                                adapter.notifyDataSetChanged();
                            } else {
                                // The album is empty, so the viewer closes.
                                finish();
                            }
                        }

                        @Override
                        public void onNo() {
                            // do nothing
                        }
                    });
                }
            }
        });

        //Need this to always capture view clicks
        FrameLayout leftArrowLayout = (FrameLayout) findViewById(R.id.left_arrow_layout);
        // Tapping beside the arrow shows both arrows again and restarts the two-second hide timer.
        leftArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a slide show these taps do nothing, so the arrows stay hidden.
                if (!isSlideShowInProgress()) {
                    restartIconVisibilityHandler();
                    toggleIconVisibility(View.VISIBLE);
                }
            }
        });

        leftArrow = (ImageView) findViewById(R.id.left_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting the timer on each arrow click keeps the arrows visible while they are
                // being used.
                restartIconVisibilityHandler();
                toggleIconVisibility(View.VISIBLE);
                if (adapter.getCurrentFile() != null) {
                    // Clamped at the first page: position 0 stays 0.
                    position = (position == 0) ? position : position - 1;
                    viewPager.setCurrentItem(position);
                }
            }
        });

        //Need this to always capture view clicks
        FrameLayout rightArrowLayout = (FrameLayout) findViewById(R.id.righ_arrow_layout);
        rightArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSlideShowInProgress()) {
                    restartIconVisibilityHandler();
                    toggleIconVisibility(View.VISIBLE);
                }
            }
        });

        rightArrow = (ImageView) findViewById(R.id.right_arrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartIconVisibilityHandler();
                toggleIconVisibility(View.VISIBLE);
                if (adapter.getCurrentFile() != null) {
                    // Clamped at the last index: with 5 pages, position 4 stays 4.
                    position = (position >= adapter.getCount() - 1) ? position : position + 1;
                    viewPager.setCurrentItem(position);
                }
            }
        });

        ImageView shareButton = (ImageView) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File currentFile = adapter.getCurrentFile();
                if (currentFile != null) {
                    // MediaFilter picks the video or image wildcard MIME type and the chooser
                    // title.
                    boolean isVideoFile = new MediaFilter().isVideoFile(currentFile);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(currentFile));
                    share.setType(isVideoFile ? "video/*" : "image/*");
                    startActivity(Intent.createChooser(share, (isVideoFile ? StringMessages.shareVideoMessage() : StringMessages.shareImageMessage())));
                } else {
                    // Shown when the album has no current file.
                    AlertUtils.showShortToast(StringMessages.nothingSelectedTo(R.string.share));
                }
            }
        });

        final ImageView editButton = (ImageView) findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getCurrentFile() != null) {
                    // The picture is handed to an editor with an image MIME type; its result comes
                    // back through onActivityResult with REQUEST_CODE.
                    Intent editIntent = new Intent(Intent.ACTION_EDIT);
                    Uri uri = Uri.fromFile(adapter.getCurrentFile());
                    editIntent.setDataAndType(uri, "image/*");
                    startActivityForResult(editIntent, MediaViewScreenActivity.REQUEST_CODE);
                }
            }
        });

        final ImageView infoButton = (ImageView) findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getCurrentFile() != null) {
                    AlertUtils.showMediaDetailsDialog(MediaViewScreenActivity.this, infoButton, adapter.getCurrentFile());
                }
            }
        });

        ImageView galleryButton = (ImageView) findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer finishes after opening the gallery, so it is not left on the back
                // stack.
                startActivity(new Intent(MediaViewScreenActivity.this, GalleryActivity.class));
                finish();
            }
        });

        // Posting defers this until after layout; instantiateItem sizes picture loads from the
        // pager's width and height, which are zero before layout.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(position, false);

                // The slide show starts only after the adapter is attached, because startSlideShow
                // reads the pager's current item.
                if (isSlideShowEnabled) {
                    startSlideShow();
                }

                // Editing is offered only for pictures.
                editButton.setVisibility(new MediaFilter().isVideoFile(adapter.getCurrentFile()) ? View.GONE : View.VISIBLE);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int selectedPage) {
                // Keeps the shared index on the visible page, so arrows and slide show step from
                // there.
                position = viewPager.getCurrentItem();
            }

            @Override
            public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly during a drag; reading the current item makes the edit button
                // follow the page once it changes.
                editButton.setVisibility(new MediaFilter().isVideoFile(adapter.getCurrentFile()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Reflection replaces ViewPager's private mScroller so page changes animate with
        // FixedSpeedScroller; if that fails, the stack trace is printed and the default scroller
        // stays.
        try {

            // Set custom scroller
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);

        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }

        //Make arrow icons disappear after 2 seconds
        startIconVisibilityHandler();
    }

    /**
     * Scroller that makes every scroll started through either startScroll overload last
     * DURATION_MILLIS, whatever duration is requested; the constructors only pass through.
     */
    private static final class FixedSpeedScroller extends Scroller {

        private static final int DURATION_MILLIS = 1000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, DURATION_MILLIS);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, DURATION_MILLIS);
        }
    }

    /**
     * Both arrows always get the same visibility.
     */
    private void toggleIconVisibility(int visibility) {
        leftArrow.setVisibility(visibility);
        rightArrow.setVisibility(visibility);
    }

    /**
     * Stopping first removes the pending hide, so an older runnable cannot hide the arrows before
     * the new two seconds end.
     */
    private void restartIconVisibilityHandler() {
        stopIconVisibilityHandler();
        startIconVisibilityHandler();
    }

    private void startIconVisibilityHandler() {
        // A new Handler on the calling thread; after TWO_SECONDS its runnable hides both arrows.
        iconHandler = new Handler();
        iconHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleIconVisibility(View.INVISIBLE);
            }
        }, TWO_SECONDS);
    }

    private void stopIconVisibilityHandler() {
        if (iconHandler != null) {
            // A null token removes every callback and message posted to this handler.
            iconHandler.removeCallbacksAndMessages(null);
            iconHandler = null;
        }
    }

    private void startSlideShow() {
        // Assigning the handler marks the slide show as running, which instantiateItem reads to
        // hide file names on the rebuilt pages.
        handler = new Handler();
        //Save this position
        final int startPosition = viewPager.getCurrentItem();

        //Get fresh list of files
        adapter = new ViewPagerAdapter(FileUtils.getPics(rootFile));
        //Update view pager
        viewPager.setAdapter(adapter);
        //Set initial view pager position
        viewPager.setCurrentItem(position,false);
        //Disable manual swipe
        viewPager.setSwipeEnabled(false);
        //Make settings disappear
        topBar.setVisibility(View.GONE);
        //Notify adapter
        adapter.notifyDataSetChanged();
        //Define slideshow runnable
        slideShowRunnable = new Runnable() {

            @Override
            public void run() {
                //Increment position
                position = (position >= adapter.getCount() - 1) ? 0 : viewPager.getCurrentItem() + 1;

                // stopSlideShow then shows the start page again, since position holds it.
                if (position == startPosition) {
                    //Stop the slideshow
                    stopSlideShow();
                } else {
                    //Update view pager
                    viewPager.setCurrentItem(position);
                    //Continue slide show
                    handler.postDelayed(this, SLIDE_DURATION_MILLIS);
                }
            }
        };
        //Kickstart the slide runnable
        handler.postDelayed(slideShowRunnable, SLIDE_DURATION_MILLIS);
    }

    /**
     * The handler field doubles as the running flag; startSlideShow sets it and stopSlideShow
     * clears it.
     */
    private boolean isSlideShowInProgress() {
        return handler != null;
    }

    /**
     * Needs a running slide show, since it dereferences handler; every caller checks
     * isSlideShowInProgress first, except the slide runnable itself. The handler is cleared before
     * the adapter is rebuilt, so the new pages show file names again.
     */
    private void stopSlideShow() {
        //Stop the slideshow by removing the pending runnable
        handler.removeCallbacks(slideShowRunnable);
        //Mark the slideshow as no longer in progress
        handler = null;
        //Restore settings
        topBar.setVisibility(View.VISIBLE);
        //Get fresh list of images
        adapter = new ViewPagerAdapter(FileUtils.getPics(rootFile));
        //Update view pager
        viewPager.setAdapter(adapter);
        //Set current position
        viewPager.setCurrentItem(position, false);
        //Enable manual swipe
        viewPager.setSwipeEnabled(true);
        //Notify data set changed
        adapter.notifyDataSetChanged();
    }

    /**
     * While a slide show runs, Back ends it, and a second Back leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (isSlideShowInProgress()) {
            stopSlideShow();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The pending arrow hide and any slide-show runnable are removed before the cached bitmaps are
     * recycled.
     */
    @Override
    protected void onDestroy() {
        //Stop any existing slide
        stopIconVisibilityHandler();
        if (isSlideShowInProgress()) {
            stopSlideShow();
        }
        //Explicitly recycle resources
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * Recycles every bitmap still held in the cache.
     */
    private void recycleBitmaps() {
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Builds the options menu anchored under parentView, only when there is a current file. The
     * bitmap is read from the cache when the menu opens, so it is null if that page has not
     * finished loading, and rotate then does nothing.
     */
    private void popupDisplay(final View parentView) {
        final PopupWindow popupWindow = new PopupWindow(MediaViewScreenActivity.this);

        LayoutInflater inflater = (LayoutInflater)MediaViewScreenActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.media_edit_popup_menu, (ViewGroup) parentView.getParent(), false);
        final File file = adapter.getCurrentFile();
        if (file != null) {

            final Bitmap bitmap = bitmapCache.get(file);

            TextView rotateLeft = (TextView) view.findViewById(R.id.rotate_left_button);
            TextView rotateRight = (TextView) view.findViewById(R.id.rotate_right_button);

            boolean isVideoFile = new MediaFilter().isVideoFile(file);

            // Rotation is hidden for videos.
            rotateLeft.setVisibility(isVideoFile? View.GONE : View.VISIBLE);
            rotateRight.setVisibility(isVideoFile? View.GONE : View.VISIBLE);

            TextView rename = (TextView) view.findViewById(R.id.rename_button);

            TextView slideshowButton = (TextView) view.findViewById(R.id.slideshow_button);

            rotateLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotate(file, bitmap, ROTATE_LEFT_VALUE);
                    popupWindow.dismiss();
                }
            });

            rotateRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotate(file, bitmap, ROTATE_RIGHT_VALUE);
                    popupWindow.dismiss();
                }
            });

            rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rename dialog reports the renamed File, and the album reloads so the
                    // pager lands on it by its new name.
                    CallBack callBack = new CallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            File renamedFile = (File)object;
                            reloadAlbum(renamedFile);
                            //Show success toast
                            AlertUtils.showToast(getResources().getString(R.string.file_rename_successful));
                        }

                        @Override
                        public void onFailure() {
                            // do nothing
                        }
                    };
                    AlertUtils.showFileRenameDialog(MediaViewScreenActivity.this, (ViewGroup) parentView.getParent(), file, callBack);
                    popupWindow.dismiss();
                }
            });

            slideshowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before the slide show hides the top bar.
                    popupWindow.dismiss();
                    startSlideShow();
                }
            });

            TextView galleryButton = (TextView) view.findViewById(R.id.gallery_button);
            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MediaViewScreenActivity.this, GalleryActivity.class));
                    popupWindow.dismiss();
                    finish();
                }
            });

            // Focusable, so the menu takes key input while shown; its size follows the inflated
            // content.
            popupWindow.setFocusable(true);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(view);
            popupWindow.showAsDropDown(parentView, EDIT_POPUP_X_POS, EDIT_POPUP_Y_POS);
        }
    }

    /**
     * Makes a rotated copy of the bitmap, puts it in the cache, recycles the source and writes the
     * copy over the file. For example, turning a 4000x3000 bitmap by 90 degrees gives 3000x4000.
     */
    private void rotate(File file, Bitmap bitmap, float degreeToRotate) {
        //Nothing to rotate until the bitmap has been loaded
        if (bitmap == null) {
            return;
        }
        //Rotate bitmap
        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(degreeToRotate);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, false);
        //Save rotated bitmap in cache
        bitmapCache.put(file, rotatedBitmap);
        //Recycle existing bitmap
        bitmap.recycle();
        //Update file with rotated bitmap
        saveToFile(file, rotatedBitmap);
        //Force view pager to reload bit map
        int prevPos = viewPager.getCurrentItem();
        // Attaching the same adapter again makes the pager rebuild its pages, so the shown page
        // picks up the rotated picture, and the previous page is then restored.
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(prevPos, false);
    }

    /**
     * Always writes JPEG at quality 90 over the given file, whatever its format was; errors are
     * only printed.
     */
    private void saveToFile(File file, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the editor result started from the edit button is handled; the album is reloaded
        // and opened at the edited file, or at the shown one when the editor names no file.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK){
            // A null intent or missing data falls back to the file currently shown.
            Uri uri = intent == null ? null : intent.getData();
            // Only file-scheme URIs map to a File; any other scheme reopens the current file.
            File file = uri != null && "file".equals(uri.getScheme()) ?
                new File(uri.getPath()) : adapter.getCurrentFile();
            reloadAlbum(file);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Rebuilds the pages at the same file, so they are recreated after the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //Reload and set adapter
        reloadAlbum(adapter.getCurrentFile());
    }

    /**
     * file must not be null, since its name locates the page in the fresh list. For example, after
     * a rename to b.jpg, the pager opens at the index of b.jpg. An empty folder finishes the
     * activity.
     */
    private void reloadAlbum(File file) {
        List<File> files = FileUtils.getPics(rootFile);
        if (!files.isEmpty()) {
            int location = FileUtils.getFilePosFromName(files, file.getName());
            adapter = new ViewPagerAdapter(files);
            viewPager.setAdapter(adapter);
            position = location;
            viewPager.setCurrentItem(location, false);
            adapter.notifyDataSetChanged();
        } else {
            //Return if no more pics
            finish();
        }
    }

    /**
     * Stores each decoded bitmap, so a page created again shows it without another load.
     */
    private BitmapLoaderListener listener = new BitmapLoaderListener() {
        @Override
        public void onBitmapLoaded(File file, Bitmap bitmap) {
            bitmapCache.put(file, bitmap);
        }
    };

    /**
     * Pages over a fixed list of files that is never changed; a changed folder needs a new
     * adapter.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private final List<File> files;

        public ViewPagerAdapter(List<File> files) {
            this.files = files;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(MediaViewScreenActivity.this);

            View view = inflater.inflate(R.layout.view_pager_row, container, false);

            final File mediaFile = files.get(position);
            // A file that no longer exists still gets an empty row added, so the number of pages
            // matches getCount.
            if (mediaFile.exists()) {

                TouchImageView image = (TouchImageView) view.findViewById(R.id.image);
                ImageView video = (ImageView) view.findViewById(R.id.video);
                TextView fileName = (TextView) view.findViewById(R.id.file_name);

                boolean isVideoFile = new MediaFilter().isVideoFile(mediaFile);
                // Videos hide the zoomable image and get a play button that starts
                // VideoPlayScreenActivity with the absolute path; pictures hide the video layout.
                if (isVideoFile) {
                    image.setVisibility(View.GONE);
                    ImageView playButton = (ImageView) view.findViewById(R.id.play_button);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MediaViewScreenActivity.this, VideoPlayScreenActivity.class);
                            intent.putExtra("video.file.path", mediaFile.getAbsolutePath());
                            startActivity(intent);
                        }
                    });
                } else {
                    FrameLayout videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
                    videoLayout.setVisibility(View.GONE);
                }

                fileName.setText(FileUtils.formatFileName(mediaFile.getName()));
                // Chosen when the page is created, which is why the slide show rebuilds the
                // adapter when it starts and stops.
                fileName.setVisibility(isSlideShowInProgress() ? View.INVISIBLE : View.VISIBLE);

                // A cache hit is shown at once; otherwise BitmapLoader fills the view
                // asynchronously and reports back through listener.
                if (bitmapCache.containsKey(mediaFile)) {

                    Bitmap bitmap = bitmapCache.get(mediaFile);

                    if (isVideoFile) {
                        video.setImageBitmap(bitmap);
                    } else {
                        image.setImageBitmap(bitmap);
                    }
                } else {

                    // Videos pass MATCH_PARENT as the size, while pictures pass the pager's pixel
                    // size.
                    int width = isVideoFile ? ViewGroup.LayoutParams.MATCH_PARENT : viewPager.getWidth();
                    int height = isVideoFile ? ViewGroup.LayoutParams.MATCH_PARENT : viewPager.getHeight();
                    BitmapLoader loader = new BitmapLoader(isVideoFile ? video : image, mediaFile, listener, width, height);
                    loader.execute();
                }
            }

            // The row returned here is the key object that isViewFromObject compares.
            container.addView(view, 0);
            return view;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated row itself, so the key object and the page view
            // are the same instance.
            return view == object;
        }

        /**
         * Recycles and drops the cached bitmap of a page leaving the pager, so the cache holds
         * only pages the pager keeps alive. An already recycled bitmap is skipped.
         */
        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {

            // Get reference to incoming file
            File file = files.get(position);

            // Remove bitmap for this file and recycle
            Bitmap bitmap = bitmapCache.get(file);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                //Remove from cache
                bitmapCache.remove(file);
            }

            // Eventually destroy
            ((ViewPager) container).removeView((FrameLayout) object);
        }

        public File getCurrentFile() {
            // Returns null for an empty list; otherwise it indexes by the pager's current item,
            // not by the position field.
            return files.isEmpty() ? null : files.get(viewPager.getCurrentItem());
        }

    }
}
