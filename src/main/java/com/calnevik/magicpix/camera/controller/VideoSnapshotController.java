package com.calnevik.magicpix.camera.controller;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.common.android.camera.CalnevikActivity;
import com.calnevik.magicpix.global.GlobalContext;
import com.calnevik.magicpix.utils.AlertUtils;
import com.calnevik.magicpix.utils.FileUtils;
import com.calnevik.magicpix.utils.StringMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Controls video snapshots: while recording, the snapshot button marks the moments asked for;
 * once the video is saved, the frames at those moments are written as pictures
 *
 */
public class VideoSnapshotController {

	private static final int JPEG_QUALITY = 90;

	private final CalnevikActivity activity;
	private ImageView snapshotButton;
	/**
	 * Milliseconds from the start of the recording, one for each snapshot asked for.
	 */
	private final List<Long> snapshotTimes = new ArrayList<Long>();
	private long recordingStartTime;
	private boolean isRecording;

	public VideoSnapshotController(CalnevikActivity activity, View parentView) {

		this.activity = activity;
		isRecording = false;
		// The button sits in the video info layout, which the screen shows only while recording.
		LinearLayout videoInfoLayout = (LinearLayout) parentView
				.findViewById(R.id.video_record_info);
		snapshotButton = new ImageView(activity);
		snapshotButton.setImageResource(R.drawable.video_snapshot_button);
		videoInfoLayout.addView(snapshotButton);
		snapshotButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording) {
					snapshotTimes.add(SystemClock.elapsedRealtime() - recordingStartTime);
					AlertUtils.showShortToast(StringMessages
							.get(R.string.video_snapshot_taken));
				}
			}
		});
	}

	/**
	 * Starts counting the recording time; snapshots of an earlier recording are dropped
	 */
	public void onVideoRecordingStarted() {
		snapshotTimes.clear();
		recordingStartTime = SystemClock.elapsedRealtime();
		isRecording = true;
	}

	public void onVideoRecordingStopped() {
		isRecording = false;
	}

	/**
	 * Writes the frames of the given video at the snapshot times into the video snapshot
	 * directory, on a background task, and shows the newest on the media button. The snapshots are
	 * used up, so a later call for the same video does nothing.
	 */
	public void processSnapshotsTaken(final String videoPath) {
		if (isRecording || snapshotTimes.isEmpty()) {
			return;
		}
		final List<Long> times = new ArrayList<Long>(snapshotTimes);
		snapshotTimes.clear();
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap newest = null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(videoPath);
					File snapshotDir = FileUtils.getVideoSnapshotDirectoryFile();
					String videoName = new File(videoPath).getName();
					int dot = videoName.lastIndexOf('.');
					if (dot > 0) {
						videoName = videoName.substring(0, dot);
					}
					for (int i = 0; i < times.size(); i++) {
						Bitmap frame = retriever.getFrameAtTime(times.get(i) * 1000,
								MediaMetadataRetriever.OPTION_CLOSEST);
						if (frame == null) {
							continue;
						}
						File snapshot = new File(snapshotDir, videoName + "_" + (i + 1) + ".jpg");
						FileOutputStream out = new FileOutputStream(snapshot);
						try {
							frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
						} finally {
							out.close();
						}
						if (newest != null) {
							newest.recycle();
						}
						newest = frame;
					}
					retriever.release();
				} catch (IOException | RuntimeException e) {
					GlobalContext.get(GlobalContext.STATISTICS).recordError(
							"Error on saving video snapshots", e.getMessage(), "");
				}
				return newest;
			}

			@Override
			protected void onPostExecute(Bitmap newest) {
				if (newest != null && GlobalContext.getContext() != null) {
					activity.updateMediaButton(newest);
				}
			}
		}.execute();
	}
}
