/*
 * Plays the video whose path arrives in the "video.file.path" intent extra, with a MediaController
 * and an overlay play/pause button. When the player is prepared, the view is sized to the video
 * and playback starts; on completion the controller hides and the play icon is shown. Two Handlers
 * each hold at most one pending Runnable that hides a control after two seconds: one hides the
 * play button, the other hides the top bar's children. Each restart cancels the pending Runnable
 * first, so every tap extends the timeout, and onDestroy cancels both.
 */
package com.calnevik.magicpix.gallery;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.config.DeviceConfig;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.widget.CustomVideoView;

public class VideoPlayScreenActivity extends Activity {

	private CustomVideoView video;
	private MediaController mediaController;
	private RelativeLayout topIconLayout;
	/**
	 * Null when no hide of the top bar is pending; every start replaces it with a new Handler.
	 */
	private Handler iconHandler;
	private Handler playButtonHandler;
	/**
	 * Delay in milliseconds used by both auto-hide timers.
	 */
	private static final int TWO_SECONDS = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play_screen);
		
		String videoPath = getIntent().getStringExtra("video.file.path");
		// DEVICE_CONFIG must already be bound, which CalnevikApplication.onCreate does.
		DeviceConfig config = GlobalContext.get(GlobalContext.DEVICE_CONFIG);
		video = (CustomVideoView) findViewById(R.id.video);
		video.setVideoPath(videoPath);
		final ImageView playButton = (ImageView)findViewById(R.id.play_button);
		mediaController = new MediaController(this);
		video.setMediaController(mediaController);
		// The minimum size is the whole screen from DeviceConfig; onPrepared later sets the layout
		// width and height to the video's own pixel size.
		video.setMinimumWidth(config.screenWidth);
		video.setMinimumHeight(config.screenHeight);
		
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            	video.getLayoutParams().width = mp.getVideoWidth();
                video.getLayoutParams().height = mp.getVideoHeight();
                mediaController.setVisibility(View.VISIBLE);
                // Playback begins as soon as the media is prepared, without a tap.
                startPlayingVideo();
            }
        });
		
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
            	mediaController.setVisibility(View.INVISIBLE);
            	// Cancels the pending hide so the play icon stays on screen after the video ends.
            	stopPlayButtonHandler();
            	playButton.setImageResource(R.drawable.play);
    			playButton.setVisibility(View.VISIBLE);
            }   
        });
		
		// Refreshes the icon on play and pause changes reported by the view, not only on those
		// started from the overlay button.
		video.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
			
			@Override
			public void onPlay() {
				updatePlayButtonStatus();
			}
			
			@Override
			public void onPause() {
				updatePlayButtonStatus();
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The overlay button toggles: a playing video is paused, otherwise playback
				// starts.
				if(video.isPlaying()){
					pausePlayingVideo();
				} else {
					startPlayingVideo();
				}
			}
		});
		
		topIconLayout = (RelativeLayout)findViewById(R.id.top_bar);
		topIconLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the bar shows its children again and restarts the two-second countdown
				// to hide them.
				toggleIconVisibility(topIconLayout, View.VISIBLE);
				restartIconVisibilityHandler();
			}
		});
		
		FrameLayout videoLayout = (FrameLayout)findViewById(R.id.video_layout);
		videoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The controller appears only while playing, but the play button always appears
				// and is hidden again two seconds later.
				mediaController.setVisibility(video.isPlaying() ? View.VISIBLE : View.INVISIBLE);
				playButton.setVisibility(View.VISIBLE);
				restartPlayButtonHandler();
			}
		});
		
		TextView backButton = (TextView)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Hides the top bar's children two seconds after creation unless a tap on the bar resets
		// the timer.
		startIconVisibilityHandler();
	}
	
	/**
	 * Looks the button up again because the onCreate local is not kept in a field; the pause image
	 * is shown while playing and the play image otherwise.
	 */
	private void updatePlayButtonStatus(){
		ImageView playButton = (ImageView)findViewById(R.id.play_button);
		playButton.setImageResource(video.isPlaying() ? R.drawable.pause : R.drawable.play);
	}
	
	private void startPlayingVideo(){
		video.start();
		mediaController.setVisibility(View.VISIBLE);
		// The play button fades out two seconds after playback starts.
		restartPlayButtonHandler();
		updatePlayButtonStatus();
	}
	
	private void pausePlayingVideo(){
		video.pause();
		// With the timer stopped, the button stays visible for as long as the video is paused.
		stopPlayButtonHandler();
		updatePlayButtonStatus();
	}

	/**
	 * Only the direct children change; the layout keeps its own visibility, so taps on the bar
	 * still reach its click listener.
	 */
	private void toggleIconVisibility(RelativeLayout layout, int visibility){
		int childcount = layout.getChildCount();

		for (int i=0; i < childcount; i++){
			View view = layout.getChildAt(i);
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Stopping before starting keeps at most one hide pending.
	 */
	private void restartPlayButtonHandler(){
		stopPlayButtonHandler();
		startPlayButtonHandler();
	}
	
	private void startPlayButtonHandler(){
		// The Handler posts to the looper of the calling thread, which is the UI thread for every
		// caller here.
		playButtonHandler = new Handler();
		playButtonHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ImageView playButton = (ImageView)findViewById(R.id.play_button);
				playButton.setVisibility(View.INVISIBLE);
			}
		}, TWO_SECONDS);
	}
	
	private void stopPlayButtonHandler(){
		if(playButtonHandler != null){
			// Passing null removes every pending Runnable of this Handler; clearing the field lets
			// stop be called again safely.
			playButtonHandler.removeCallbacksAndMessages(null);
			playButtonHandler = null;
		}
	}
	
	private void restartIconVisibilityHandler(){
		stopIconVisibilityHandler();
		startIconVisibilityHandler();
	}
	
	
	private void startIconVisibilityHandler(){
		iconHandler = new Handler();
		iconHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				toggleIconVisibility(topIconLayout, View.INVISIBLE);
			}
		}, TWO_SECONDS);
	}
	
	private void stopIconVisibilityHandler(){
		if(iconHandler != null){
			iconHandler.removeCallbacksAndMessages(null);
			iconHandler = null;
		}
	}
	
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancels both timers so that neither Runnable touches the views after the activity is
		// destroyed.
		stopIconVisibilityHandler();
		stopPlayButtonHandler();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
