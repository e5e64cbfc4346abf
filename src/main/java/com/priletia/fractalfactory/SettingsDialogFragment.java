/*
 * Builds one of four alert dialogs, chosen by the id that newInstance stores in the fragment's
 * arguments. The settings and image size dialogs inflate a layout and preset its controls from
 * FractalActivity's static header and save size. They hand OK and Cancel to the activity's
 * doPositiveClick and doNegativeClick, which read the views back. The open and delete dialogs list
 * the header files in the app's external files folder, sorted by name. They pass the picked file's
 * name to openHistoryFile or deleteHistoryFile and get no OK or Cancel buttons.
 */
package com.priletia.fractalfactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings, image size, open file and delete file dialogs, chosen by the id the fragment is
 * made with. The activity reads the settings and image size views back in doPositiveClick.
 */
public class SettingsDialogFragment extends DialogFragment {

	/**
	 * The id goes into the arguments bundle, not a field, so it is still there when the framework
	 * recreates the fragment and calls onCreateDialog again.
	 */
	public static SettingsDialogFragment newInstance(int id) {
		SettingsDialogFragment frag = new SettingsDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast requires the host to be FractalActivity; any other activity makes this throw
		// ClassCastException before a dialog is built.
		final FractalActivity activity = (FractalActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final int id = getArguments().getInt("id");
		switch (id) {
		case FractalActivity.SETTINGS_DIALOG_ID:
			builder.setTitle("Settings").setView(settingsView(activity));
			break;
		case FractalActivity.SAVE_SIZE_DIALOG_ID:
			builder.setTitle("Image size").setView(imageSizeView(activity));
			break;
		case FractalActivity.OPEN_FILE_ID:
		case FractalActivity.DELETE_FILE_DIALOG_ID:
			// The list is final so the click listener can index it by the row position it
			// receives, which matches the adapter's order because both use this same list.
			final List<HeaderFile> files = headerFiles(activity);
			// Both file cases return here, so they never reach the OK and Cancel buttons set
			// below; tapping a row is their only action.
			return builder.setTitle(id == FractalActivity.OPEN_FILE_ID ? "Open file" : "Delete file")
					.setAdapter(new FileListArrayAdapter(activity, files),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String name = files.get(which).getName();
									if (id == FractalActivity.OPEN_FILE_ID) {
										activity.openHistoryFile(name, 0, true);
									} else {
										activity.deleteHistoryFile(name);
									}
								}
							}).create();
		}
		// Only the settings and image size cases reach this point, because they break out of the
		// switch instead of returning.
		return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.doPositiveClick();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.doNegativeClick();
			}
		}).create();
	}

	/**
	 * The views start from the current header, the inverse of how doPositiveClick reads them.
	 */
	private View settingsView(FractalActivity activity) {
		View view = activity.getLayoutInflater().inflate(R.layout.settings_dialog, null);
		FractalHeader fh = FractalActivity.fractalHeader;
		// Each colour base in 0..255 becomes a fraction of the bar's maximum, so a red base of 255
		// fills the bar, and 51 on a bar of 100 gives round(20.0) = 20.
		setSeek(view, R.id.seekBarRed, fh.getRedBase() / 255.0);
		setSeek(view, R.id.seekBarGreen, fh.getGreenBase() / 255.0);
		setSeek(view, R.id.seekBarBlue, fh.getBlueBase() / 255.0);
		// The shift is scaled by 20, so the default shift of 5 puts the bar at a quarter; the
		// ratio is used as a fraction directly, so it is expected in 0..1.
		setSeek(view, R.id.seekBarGBShift, fh.getColorGBShift() / 20.0);
		setSeek(view, R.id.seekBarGBShiftRatio, fh.getColorGBShiftRatio());
		((CheckBox) view.findViewById(R.id.checkBoxMulti)).setChecked(fh.isMultiColor());
		// Square is tested first, so a header that is both square and full screen shows as square;
		// neither flag selects four thirds.
		check(view, fh.isSquare() ? R.id.radioSquare
				: fh.isFullScreen() ? R.id.radioFullScreen : R.id.radioFourThirds);
		// Only maximum iterations of exactly 300 or 400 map to HD or XHD; any other value, such as
		// 200, shows as Standard.
		check(view, fh.getMaxIteration() == 300 ? R.id.radioHD
				: fh.getMaxIteration() == 400 ? R.id.radioXHD : R.id.radioStandard);
		return view;
	}

	private View imageSizeView(FractalActivity activity) {
		View view = activity.getLayoutInflater().inflate(R.layout.image_size_dialog, null);
		// Any save size other than the three multiples, including an unset one, is shown as the
		// screen size.
		switch (FractalActivity.mSaveSize) {
		case FractalActivity.SCREEN_TIMES_ONE_FIVE:
			check(view, R.id.radioButtonSize15);
			break;
		case FractalActivity.SCREEN_TIMES_TWO:
			check(view, R.id.radioButtonSize2);
			break;
		case FractalActivity.SCREEN_TIMES_THREE:
			check(view, R.id.radioButtonSize3);
			break;
		default:
			check(view, R.id.radioButtonSizeAsScreen);
			break;
		}
		return view;
	}

	private static void setSeek(View view, int id, double fraction) {
		SeekBar seek = view.findViewById(id);
		// Rounding rather than truncating keeps a product such as 19.9999 at 20, so reading the
		// bar back gives the same value.
		seek.setProgress((int) Math.round(fraction * seek.getMax()));
	}

	private static void check(View view, int id) {
		((RadioButton) view.findViewById(id)).setChecked(true);
	}

	/**
	 * The header files saved in the app's external files folder, each with its thumbnail
	 * T<name>.png when there is one. The temp files written after every image are not listed.
	 */
	private static List<HeaderFile> headerFiles(FractalActivity activity) {
		// An empty list is returned when there is no external files folder or it cannot be listed,
		// so the dialog then shows no rows.
		List<HeaderFile> list = new ArrayList<>();
		File dir = activity.getExternalFilesDir(null);
		String[] names = dir == null ? null : dir.list();
		if (names == null) {
			return list;
		}
		// Sorting fixes the row order by name; the click listener relies on the same order to map
		// a position to a file.
		Arrays.sort(names);
		for (String name : names) {
			// The extension test has no dot, so any name ending in those three letters passes;
			// names starting with temp are skipped first.
			if (name.startsWith("temp") || !(name.endsWith("xml") || name.endsWith("fhf")
					|| name.endsWith("fdh"))) {
				continue;
			}
			// Dropping the last three characters keeps the dot, so F123.xml looks for TF123.png.
			File thumb = new File(dir, "T" + name.substring(0, name.length() - 3) + "png");
			// A missing thumbnail gives a null drawable, which the adapter receives as is.
			Drawable thumbNail = thumb.exists() ? Drawable.createFromPath(thumb.getPath()) : null;
			list.add(new HeaderFile(name, thumbNail));
		}
		return list;
	}
}
