/*
 * Builds the app's borderless dialogs and its toasts: a yes/no confirmation, a pro upsell, a file
 * rename, album creation and a media details sheet filled from EXIF. Each dialog inflates its
 * layout, wires button listeners, sets the content view and shows itself. The rename and album
 * dialogs check the typed name's length and NameValidator before touching files through FileUtils.
 * They report the resulting File through CallBack.onSuccess. The details sheet uses getExif for
 * the text tags and setAddress for GPS. setAddress starts a background geocoding task that may
 * later overwrite the coordinates shown.
 */
package com.calnevik.magicpix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnevik.magicpix.R;
import com.calnevik.magicpix.callback.CallBack;
import com.calnevik.magicpix.callback.YesNoCallback;
import com.calnevik.magicpix.common.android.apps.AndroidApps;
import com.calnevik.magicpix.filter.MediaFilter;
import com.calnevik.magicpix.global.GlobalContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AlertUtils {
	//Flash mode - fired=9, auto flash=24/25, off=16
	private static final int FLASH_FIRED = 9;
	/**
	 * getExif compares the integer TAG_FLASH value against these codes. Any other code maps to
	 * null, so the flash row is hidden.
	 */
	private static final int FLASH_OFF = 16;
	private static final int AUTO_FLASH_OFF = 24;
    private static final int AUTO_FLASH_ON = 25;
	// The app that includes every feature
	private static final String PRO_APP_PACKAGE = "com.calnevik.magicpix";

	/**
	 * Uses the application-wide context from GlobalContext and does nothing while none is set.
	 */
	public static void showToast(String text) {
		if (GlobalContext.getContext() != null) {
			Toast.makeText(GlobalContext.getContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	public static void showShortToast(String text) {
		if (GlobalContext.getContext() != null) {
			Toast.makeText(GlobalContext.getContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * view only supplies a parent for layout parameters during inflation and may be null. Both
	 * buttons cancel the dialog before invoking the callback. Dismissing the dialog any other way,
	 * such as with back, calls neither onYes nor onNo, because no cancel listener is set.
	 */
	public static void showYesNoDialog(final Context context, View view, String dialogText, final YesNoCallback callback) {
		final Dialog dialog = new Dialog(context, R.style.Dialog_No_Border);
		LayoutInflater inflater = LayoutInflater.from(context);
		View yesNoDialog = inflater.inflate(R.layout.yes_no_dialog, view == null ? null : (ViewGroup) view.getParent(),
				false);

		TextView title = (TextView) yesNoDialog.findViewById(R.id.title_text);
		TextView yesButton = (TextView) yesNoDialog.findViewById(R.id.yes_button);
		TextView noButton = (TextView) yesNoDialog.findViewById(R.id.no_button);
		title.setText(dialogText);

		yesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				callback.onYes();
			}
		});

		noButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				callback.onNo();
			}
		});
		dialog.setContentView(yesNoDialog);
		dialog.show();
	}

	/**
	 * Tells the user that a feature comes with the pro app. The buy button opens the pro app's
	 * store page: googlePlayIntent gets that page as its data here and is then started.
	 */
	public static void showBuyProVersionDialog(final Context context, View view, String title, CharSequence text,
			final Intent googlePlayIntent) {
		final Dialog dialog = new Dialog(context, R.style.Dialog_No_Border);
		LayoutInflater inflater = LayoutInflater.from(context);
		View buyProDialog = inflater.inflate(R.layout.buy_pro_dialog, view == null ? null : (ViewGroup) view.getParent(),
				false);

		TextView titleView = (TextView) buyProDialog.findViewById(R.id.title_text);
		TextView messageView = (TextView) buyProDialog.findViewById(R.id.message_text);
		TextView buyButton = (TextView) buyProDialog.findViewById(R.id.buy_button);
		TextView cancelButton = (TextView) buyProDialog.findViewById(R.id.cancel_button);
		titleView.setText(title);
		messageView.setText(text);

		buyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				// The caller's intent object is changed in place, and setData replaces any data it
				// carried.
				googlePlayIntent.setData(Uri.parse(AndroidApps.getGooglePlayUrl(context) + PRO_APP_PACKAGE));
				// NEW_TASK lets startActivity work even when context is not an Activity.
				googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(googlePlayIntent);
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(buyProDialog);
		dialog.show();
	}

	public static void showFileRenameDialog(final Context context, ViewGroup parent, final File file, final CallBack
			callBack) {
		String currentName = file.getName();
		// Splits at the last dot. For example, "beach.day.jpg" gives the base "beach.day" and the
		// extension ".jpg". A name with no dot keeps an empty extension, and ".nomedia" gives an
		// empty base.
		int pos = currentName.lastIndexOf(".");
		String realName = pos == -1 ? currentName : currentName.substring(0, pos);
		final  String fileExtension = pos == -1 ? "" : currentName.substring(pos, currentName.length());

		final Dialog dialog = new Dialog(context, R.style.Dialog_No_Border);
		LayoutInflater inflater = LayoutInflater.from(context);
		View renamePopup = inflater.inflate(R.layout.rename_popup, parent, false);
		final EditText renameBox = (EditText) renamePopup.findViewById(R.id.rename_box);
		final TextView save = (TextView) renamePopup.findViewById(R.id.save_button);
		TextView cancel = (TextView) renamePopup.findViewById(R.id.cancel_button);
        final String originalName = realName;
		
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String newFileName = renameBox.getText().toString();
				// The comparison ignores case, so a case-only change such as "Beach" to "beach"
				// just closes the dialog without renaming.
				if (newFileName.equalsIgnoreCase(originalName)) {
					dialog.cancel();
				} else if (newFileName.length() == 0 || newFileName.length() > 15) {
					showToast(context.getResources().getString(R.string.file_name_length_msg));
				} else {
					// Reattaching the extension before validation means the new full name is what
					// gets checked against the siblings in the same directory.
					newFileName =  newFileName + fileExtension;
					File[] files = file.getParentFile().listFiles();
					boolean isValidName = NameValidator.isValidNewName(files, newFileName);
					if (isValidName) {
						File newFile = FileUtils.renameFile(file, newFileName);
						callBack.onSuccess(newFile);
						dialog.cancel();
					} else {
                        // Selects duplicate_file when MediaFilter accepts the file being renamed,
                        // and duplicate_album otherwise.
                        int messageId = new MediaFilter().accept(file) ? R.string.duplicate_file : R.string
                                .duplicate_album;
						showToast(context.getResources().getString(messageId));
					}
				}
			}
		});

		// The box is prefilled with the base name only, so the user cannot edit the extension.
		renameBox.setText(realName);
		dialog.setContentView(renamePopup);
		dialog.show();
	}

	public static void showAlbumCreationDialog(final Context context, ViewGroup parent, final CallBack callBack) {
		// Resolved once when the dialog opens. This creates the app directory if it is missing, so
		// the create button always lists and writes inside it.
		final File parentFile = FileUtils.getAppDirectoryFile();
		final Dialog dialog = new Dialog(context, R.style.Dialog_No_Border);
		LayoutInflater inflater = LayoutInflater.from(context);
		View renamePopup = inflater.inflate(R.layout.new_album_popup, parent, false);
		final EditText editBox = (EditText) renamePopup.findViewById(R.id.edit_box);
		TextView create = (TextView) renamePopup.findViewById(R.id.create_button);
		TextView cancel = (TextView) renamePopup.findViewById(R.id.cancel_button);

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String newAlbumName = editBox.getText().toString();
				// Uses the same 1 to 15 character rule as renaming. The album name gets no
				// extension.
				if (newAlbumName.length() == 0 || newAlbumName.length() > 15) {
					showToast(context.getResources().getString(R.string.file_name_length_msg));
				} else {
					File[] files = parentFile.listFiles();
					boolean isValidName = NameValidator.isValidNewName(files, newAlbumName);
					if (isValidName) {
						File newFile = FileUtils.createAlbum(parentFile, newAlbumName);
						callBack.onSuccess(newFile);
						dialog.cancel();
					} else {
						showToast(context.getResources().getString(R.string.duplicate_album));
					}
				}
			}
		});

		dialog.setContentView(renamePopup);
		dialog.show();
	}

	/**
	 * Unlike the other dialogs, view must be non-null here because its parent is read directly.
	 */
	public static void showMediaDetailsDialog(final Context context, View view, File mediaFile) {
		final Dialog dialog = new Dialog(context, R.style.Dialog_No_Border);
		LayoutInflater inflater = LayoutInflater.from(context);
		View inflatedView = inflater.inflate(R.layout.details_popup, (ViewGroup) view.getParent(),
				false);
        TextView title = (TextView) inflatedView.findViewById(R.id.title_text);
		// Shows the name without its extension, cut to 15 characters plus ".." by formatFileName.
		title.setText(FileUtils.formatFileName(mediaFile.getName()));
        // Size and path need no EXIF, so they are filled before it is read.
        TextView sizeView = (TextView) inflatedView.findViewById(R.id.size);
        sizeView.setText(FileUtils.getFileSize(mediaFile));
        TextView pathView = (TextView) inflatedView.findViewById(R.id.path);
        pathView.setText(mediaFile.getAbsolutePath());
        ExifInterface exif;
        // Each detail row is hidden when its value is null or empty. If ExifInterface throws, the
        // other rows keep their default layout state and the dialog is still shown.
        try {
            exif = new ExifInterface(mediaFile.getAbsolutePath());
            // The timestamp is shown as the raw string stored in EXIF, without reformatting.
            String time = getExif(exif, ExifInterface.TAG_DATETIME);
            if (time == null || time.isEmpty()) {
                LinearLayout timeLayout = (LinearLayout) inflatedView.findViewById(R.id.time_layout);
                timeLayout.setVisibility(View.GONE);
            } else {
                TextView timeView = (TextView) inflatedView.findViewById(R.id.time);
                timeView.setText(time);
            }
            String maker = getExif(exif, ExifInterface.TAG_MAKE);
            if (maker == null || maker.isEmpty()) {
                LinearLayout makerLayout = (LinearLayout) inflatedView.findViewById(R.id.maker_layout);
                makerLayout.setVisibility(View.GONE);
            } else {
                TextView makerView = (TextView) inflatedView.findViewById(R.id.maker);
                makerView.setText(maker);
            }
            String model = getExif(exif, ExifInterface.TAG_MODEL);
            if (model == null || model.isEmpty()) {
                LinearLayout modelLayout = (LinearLayout) inflatedView.findViewById(R.id.model_layout);
                modelLayout.setVisibility(View.GONE);
            } else {
                TextView modelView = (TextView) inflatedView.findViewById(R.id.model);
                modelView.setText(model);
            }
            // Flash goes through getExif's code mapping. An unknown code returns null and hides
            // this row.
            String flash = getExif(exif, ExifInterface.TAG_FLASH);
            if (flash == null || flash.isEmpty()) {
                LinearLayout flashLayout = (LinearLayout) inflatedView.findViewById(R.id.flash_layout);
                flashLayout.setVisibility(View.GONE);
            } else {
                TextView flashView = (TextView) inflatedView.findViewById(R.id.flash);
                flashView.setText(flash);
            }
            // Width and height rows are also hidden when the stored value is "0".
            String width = getExif(exif, ExifInterface.TAG_IMAGE_WIDTH);
            if (width == null || width.isEmpty() || width.equals("0")) {
                LinearLayout widthLayout = (LinearLayout) inflatedView.findViewById(R.id.width_layout);
                widthLayout.setVisibility(View.GONE);
            } else {
                TextView widthView = (TextView) inflatedView.findViewById(R.id.width);
                widthView.setText(width);
            }

            // TAG_IMAGE_LENGTH is the EXIF tag for image height.
            String height = getExif(exif, ExifInterface.TAG_IMAGE_LENGTH);
            if (height == null || height.isEmpty() || height.equals("0")) {
                LinearLayout heightLayout = (LinearLayout) inflatedView.findViewById(R.id.height_layout);
                heightLayout.setVisibility(View.GONE);
            } else {
                TextView heightView = (TextView) inflatedView.findViewById(R.id.height);
                heightView.setText(height);
            }

            // This either hides the location row or shows coordinates immediately and starts
            // geocoding. The dialog below is shown without waiting for geocoding.
            setAddress(context, exif, inflatedView);

            // Only videos get a duration. getVideoDuration returns "" when no player can be
            // created, which hides the row just like it is hidden for images.
            if (new MediaFilter().isVideoFile(mediaFile)) {
                String duration = FileUtils.getVideoDuration(mediaFile);
                if (duration == null || duration.isEmpty()) {
                    LinearLayout durationLayout = (LinearLayout) inflatedView.findViewById(R.id.duration_layout);
                    durationLayout.setVisibility(View.GONE);
                } else {
                    TextView durationView = (TextView) inflatedView.findViewById(R.id.duration);
                    durationView.setText(duration);
                }
            } else {
                LinearLayout durationLayout = (LinearLayout) inflatedView.findViewById(R.id.duration_layout);
                durationLayout.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Closing only cancels the dialog. A geocoding task already started keeps running and may
        // still set its text view.
        TextView closeButton = (TextView) inflatedView.findViewById(R.id.close);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
		dialog.setContentView(inflatedView);
		dialog.show();
	}

    /**
     * Every tag except TAG_FLASH returns the raw attribute string. The flash value is parsed as an
     * integer and mapped to a localized label. For example, "25" gives auto_flash, "16" gives
     * flash_off and "0" gives null. A non-numeric flash value throws NumberFormatException, which
     * the IOException handler in showMediaDetailsDialog does not catch.
     */
    private static String getExif(ExifInterface exif, String tag) {
        String exifValue = null;
        if (tag.equals(ExifInterface.TAG_FLASH)) {
            if (exif.getAttribute(tag) != null) {
                int flashValue = Integer.parseInt(exif.getAttribute(tag));
                switch (flashValue) {
                    case FLASH_FIRED:
                        exifValue = StringMessages.get(R.string.flash_fired);
                        break;
                    case AUTO_FLASH_OFF:
                    case AUTO_FLASH_ON:
                        exifValue = StringMessages.get(R.string.auto_flash);
                        break;
                    case FLASH_OFF:
                        exifValue = StringMessages.get(R.string.flash_off);
                    default:
                        break;
                }
            }
        } else {
            exifValue = exif.getAttribute(tag);

        }
        return exifValue;
    }

    /**
     * All four GPS tags must be present. Otherwise the location row is hidden. Any latitude
     * reference other than "N" is treated as south, and any longitude reference other than "E" as
     * west. Example: latitude "10/1,30/1,0/1" with ref "S" converts to 10.5 and becomes -10.5.
     */
    private static void setAddress(final Context context, ExifInterface exif, View inflatedView) {
        final String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        final String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        final String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        final String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        if((attrLATITUDE !=null)
                && (attrLATITUDE_REF !=null)
                && (attrLONGITUDE != null)
                && (attrLONGITUDE_REF !=null)) {
            final TextView addressView = (TextView) inflatedView.findViewById(R.id.location);
            final float latitude;
            final float longitude;
            final float latT = convertToDegree(attrLATITUDE);
            if(attrLATITUDE_REF.equals("N")){
                latitude = latT;
            }else {
                latitude = 0 - latT;
            }
            final float longT = convertToDegree(attrLONGITUDE);
            if(attrLONGITUDE_REF.equals("E")){
                longitude = longT;
            }else{
                longitude = 0 - longT;
            }
            // Coordinates are written first so the row has content even if geocoding fails or
            // finds nothing.
            addressView.setText(latitude+", "+longitude);
            final StringBuilder sb = new StringBuilder();

            // Replaces the coordinates with a readable address once geocoding finishes
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        // The float coordinates are widened to double, and at most one result is
                        // requested.
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        if (addresses == null || addresses.isEmpty()) {
                            return null;
                        }
                        // Up to three lines; an address has as many lines as it has, often one.
                        for (int i = 0; i <= Math.min(addresses.get(0).getMaxAddressLineIndex(), 2); i++) {
                            sb.append(i > 0 ? ", " : "").append(addresses.get(0).getAddressLine(i));
                        }
                        // An address whose max index is -1 skips the loop and returns "", which
                        // onPostExecute ignores just like null.
                        return sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String address) {
                    // onPostExecute runs on the UI thread, so the view may be updated here.
                    if(address != null && !address.isEmpty()) {
                        addressView.setText(address);
                    }
                }
            }.execute();
        }else{
            LinearLayout locationLayout = (LinearLayout) inflatedView.findViewById(R.id.location_layout);
            locationLayout.setVisibility(View.GONE);
        }
    }

    // Converts an EXIF "d/d,m/m,s/s" rational triple to decimal degrees
    private static float convertToDegree(String stringDMS){
        // The three parts are degrees, minutes and seconds, each a numerator/denominator pair.
        // Example: "10/1,30/1,0/1" gives 10 + 30/60 + 0/3600 = 10.5. A part without "/" throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        double d =  Double.parseDouble(stringD[0]);
        double D =  Double.parseDouble(stringD[1]);
        double degrees = d/D;

        String[] stringM = DMS[1].split("/", 2);
        double m =  Double.parseDouble(stringM[0]);
        double M =  Double.parseDouble(stringM[1]);
        double minutes = m/M;

        String[] stringS = DMS[2].split("/", 2);
        double s =  Double.parseDouble(stringS[0]);
        double S =  Double.parseDouble(stringS[1]);
        double seconds = s/S;

        // The narrowing to float keeps about seven significant digits, which is ample for map
        // coordinates.
        return (float)(degrees + (minutes/60) + (seconds/3600));

    }

}
