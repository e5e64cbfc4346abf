/*
 * Robolectric tests of the dialogs built by SettingsDialogFragment, each opened from its menu item
 * on a freshly started activity. The settings dialog is checked for starting from the current
 * header and for writing the user's choice back. The image size dialog is checked for changing the
 * drawn width. The open and delete dialogs are checked for listing saved files with thumbnails and
 * acting on the picked row. Dialogs are found under the fragment tag that showNewDialog uses.
 */
package com.priletia.fractalfactory;

import static com.priletia.fractalfactory.FractalTestSupport.ok;
import static com.priletia.fractalfactory.FractalTestSupport.shownBitmap;
import static com.priletia.fractalfactory.FractalTestSupport.shownDialog;
import static com.priletia.fractalfactory.FractalTestSupport.start;
import static com.priletia.fractalfactory.FractalTestSupport.waitForDrawing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogFragmentTest {
	private FractalActivity activity;

	@Before
	public void setUp() {
		FractalTestSupport.mountStorage();
		// A fresh storage folder and a finished first drawing come before every test.
		activity = start(null).get();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		waitForDrawing();
	}

	private AlertDialog dialog(int menuId) {
		menu(menuId);
		return shownDialog(activity);
	}

	@Test
	public void settingsStartFromTheHeaderAndDrawWithTheChoice() {
		FractalHeader before = (FractalHeader) FractalActivity.fractalHeader.clone();
		int[] pixels = new int[200];
		// A 20 by 10 block from the top-left corner is kept so the redraw can be shown to differ.
		shownBitmap().getPixels(pixels, 0, 20, 0, 0, 20, 10);
		AlertDialog dialog = dialog(R.id.mi_settings);
		SeekBar red = dialog.findViewById(R.id.seekBarRed);
		// Reversing the preset scaling with integer arithmetic must give back the header's red
		// base.
		assertEquals(before.getRedBase(), red.getProgress() * 255 / red.getMax());
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxMulti)).isChecked());
		// The starting header is expected to be multi-colour and full screen.
		assertTrue(((RadioButton) dialog.findViewById(R.id.radioFullScreen)).isChecked());
		// A fifth of the bar is expected to become a red base of 255 / 5 = 51 once OK is pressed
		// and the image is drawn.
		red.setProgress(red.getMax() / 5);
		((RadioButton) dialog.findViewById(R.id.radioXHD)).setChecked(true);
		ok(dialog);
		menu(R.id.mi_draw_image);
		assertEquals(255 / 5, FractalActivity.fractalHeader.getRedBase());
		assertEquals(before.getGreenBase(), FractalActivity.fractalHeader.getGreenBase());
		// Choosing XHD must set the maximum iterations to 400, the value the dialog maps to that
		// button.
		assertEquals(400, FractalActivity.fractalHeader.getMaxIteration());
		int[] redrawn = new int[200];
		shownBitmap().getPixels(redrawn, 0, 20, 0, 0, 20, 10);
		// The arrays are compared as strings, so a failure message prints both pixel blocks.
		assertNotEquals(java.util.Arrays.toString(pixels), java.util.Arrays.toString(redrawn));

		dialog = dialog(R.id.mi_settings);
		// The dialog must reopen on the choice just made, since it is preset from the updated
		// header.
		assertTrue(((RadioButton) dialog.findViewById(R.id.radioXHD)).isChecked());
		((CheckBox) dialog.findViewById(R.id.checkBoxMulti)).setChecked(false);
		ok(dialog);
		assertFalse(FractalActivity.fractalHeader.isMultiColor());
		// After turning multi-colour off, the colour shift ratio is expected to be 1.0.
		assertEquals(1.0, FractalActivity.fractalHeader.getColorGBShiftRatio(), 0);
	}

	@Test
	public void imageSizeDrawsAtTheChosenSize() {
		AlertDialog dialog = dialog(R.id.mi_image_size);
		// As screen size is the starting choice, matching the default branch of the preset.
		assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonSizeAsScreen)).isChecked());
		((RadioButton) dialog.findViewById(R.id.radioButtonSize2)).setChecked(true);
		ok(dialog);
		menu(R.id.mi_draw_image);
		// Twice the screen size is expected to give a width of 1800, both in the static field and
		// in the bitmap shown.
		assertEquals(1800, FractalActivity.imageWidth);
		assertEquals(1800, shownBitmap().getWidth());
	}

	private ListView fileList(int menuId) {
		ListView list = dialog(menuId).getListView();
		// Idling the main looper runs the work posted while the dialog shows, before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	private static void pick(ListView list, int position) {
		// A freshly made row view is passed with the position, so the dialog's click listener
		// receives that position and acts on the matching file.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitForDrawing();
	}

	@Test
	public void openListsSavedFilesAndLoadsThePickedHistory() {
		activity.findViewById(R.id.libraryButton3).performClick();
		waitForDrawing();
		menu(R.id.mi_save_file);
		menu(R.id.mi_zoom_in);
		// Two saves with a zoom between give two header files with different names and thumbnails.
		menu(R.id.mi_save_file);

		ListView list = fileList(R.id.mi_open_file);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		String name = ((TextView) row.findViewById(R.id.fileName)).getText().toString();
		// The row shows the name as F followed by digits, without the extension, and has a
		// thumbnail drawable.
		assertTrue(name.matches("F\\d+"));
		assertNotNull(((ImageView) row.findViewById(R.id.thumbNail)).getDrawable());
		pick(list, 0);
		// Row 0 in name order is expected to hold the first save, so the preset's magnification is
		// restored.
		assertEquals(FractalHeader.F1216005().getMagnif(), FractalActivity.fractalHeader.getMagnif(), 0);
		// The saved history held one header, so only the first slot is visible after opening it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton2).getVisibility());
	}

	@Test
	public void deleteRemovesThePickedFileAndItsThumbnail() {
		activity.findViewById(R.id.libraryButton0).performClick();
		waitForDrawing();
		menu(R.id.mi_save_file);
		// Two saves of the same image still give two files with different names.
		menu(R.id.mi_save_file);
		ListView list = fileList(R.id.mi_delete_file);
		assertEquals(2, list.getAdapter().getCount());
		String name = ((HeaderFile) list.getAdapter().getItem(0)).getName();
		pick(list, 0);
		File files = activity.getExternalFilesDir(null);
		assertFalse(new File(files, name).exists());
		// Deleting removes both the header and its T-prefixed PNG thumbnail.
		assertFalse(new File(files, "T" + name.replace(".xml", ".png")).exists());
		list = fileList(R.id.mi_delete_file);
		assertEquals(1, list.getAdapter().getCount());
		// The list reopens one row shorter, and the remaining row is the other file.
		assertNotEquals(name, ((HeaderFile) list.getAdapter().getItem(0)).getName());
	}
}
