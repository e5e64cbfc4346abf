/*
 * Robolectric tests that drive FractalActivity through menu items, buttons, touch events, dialogs
 * and intents, then check its static state, the bitmap shown and the files written. After each
 * action, waitForDrawing runs the main looper until no GenerateTask is busy, so assertions see
 * finished drawings. setUp remounts an empty external storage folder before every test, so saved
 * files from one test never reach another. Positions are compared in complex-plane units, derived
 * from the magnification and image height at the moment of the check.
 */
package com.priletia.fractalfactory;

import static com.priletia.fractalfactory.FractalTestSupport.ok;
import static com.priletia.fractalfactory.FractalTestSupport.shownBitmap;
import static com.priletia.fractalfactory.FractalTestSupport.shownDialog;
import static com.priletia.fractalfactory.FractalTestSupport.start;
import static com.priletia.fractalfactory.FractalTestSupport.waitForDrawing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FractalActivityJobsTest {
	private FractalActivity activity;

	@Before
	public void setUp() {
		FractalTestSupport.mountStorage();
	}

	/** Starts the app; the first image is drawn before layout, so one more draw sets the screen's size. */
	private void launch() {
		activity = start(null).get();
		// Any redraw would do here; later checks compare against the header after this zoom out,
		// so its halving of the magnification does not matter.
		menu(R.id.mi_zoom_out);
	}

	private void menu(int id) {
		// clickMenuItem hands the item to the activity's options handler, and waitForDrawing then
		// lets any drawing it starts run to the end before the caller asserts.
		shadowOf(activity).clickMenuItem(id);
		waitForDrawing();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		waitForDrawing();
	}

	private static double unit() {
		// The image height spans 1/magnif in the plane, so one image pixel is that divided by the
		// height; magnif 2 and height 600 give 1/1200.
		return 1 / FractalActivity.fractalHeader.getMagnif() / FractalActivity.imageHeight;
	}

	/**
	 * Down time shared by every event of one gesture; each gesture resets it so its events carry
	 * times relative to the gesture's start.
	 */
	private static long t0;

	private static void touch(int action, long at, float x, float y) {
		FractalActivity.image.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + at, action, x, y, 0));
	}

	private static void pinch(int action, long at, float x0, float x1) {
		// Both pointers sit on the row y = 150 with ids 0 and 1, so only their x positions change
		// during a pinch.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xs = { x0, x1 };
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 150;
		}
		// The arguments after the coordinates are meta state, button state, x and y precision,
		// device id, edge flags, source and flags.
		FractalActivity.image.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + at, action, 2, props,
				coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void assertDrawsSelection(double magnifFactor, double left, double top) {
		// The header is cloned first because the draw replaces the values in fractalHeader; the
		// unit is also taken before the draw, since the selection was made in the old image's
		// pixels.
		FractalHeader before = (FractalHeader) FractalActivity.fractalHeader.clone();
		double unit = unit();
		menu(R.id.mi_draw_image);
		FractalHeader after = FractalActivity.fractalHeader;
		// The magnification tolerance is relative to its size, so the check stays meaningful after
		// deep zooms where the absolute value is large.
		assertEquals(before.getMagnif() * magnifFactor, after.getMagnif(), before.getMagnif() * 1e-9);
		assertEquals(before.getX() + left * unit, after.getX(), 1e-12);
		assertEquals(before.getY() + top * unit, after.getY(), 1e-12);
	}

	@Test
	public void eachLibraryButtonDrawsItsPreset() throws Exception {
		launch();
		// Presets are listed in the order of libraryButton0 to libraryButton9, so index i is the
		// header button i should draw.
		List<Callable<FractalHeader>> presets = Arrays.asList(FractalHeader::WholeSet,
				FractalHeader::StartImage, FractalHeader::F330004, FractalHeader::F1216005,
				FractalHeader::F1216001, FractalHeader::F815001, FractalHeader::F1023001,
				FractalHeader::F524001, FractalHeader::F511001, FractalHeader::F1217007);
		for (int i = 0; i < 10; i++) {
			menu(R.id.mi_new_image);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.library_panel).getVisibility());
			// The ids are looked up by name at run time because they differ only by the number in
			// the name.
			int id = activity.getResources().getIdentifier("libraryButton" + i, "id",
					activity.getPackageName());
			click(id);
			FractalHeader preset = presets.get(i).call();
			// Exact equality is expected, since the header is copied from the preset rather than
			// computed.
			assertEquals(preset.getMagnif(), FractalActivity.fractalHeader.getMagnif(), 0);
			assertEquals(preset.getX(), FractalActivity.fractalHeader.getX(), 0);
			assertEquals(preset.isMultiColor(), FractalActivity.fractalHeader.isMultiColor());
			// After a preset only the first history slot is visible, so choosing a preset starts a
			// new history.
			assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton1).getVisibility());
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton2).getVisibility());
			assertEquals(FractalActivity.imageWidth, shownBitmap().getWidth());
		}
	}

	@Test
	public void zoomAndShiftKeepTheViewInStep() {
		launch();
		for (int zoom : new int[] { R.id.mi_zoom_in, R.id.mi_zoom_out }) {
			FractalHeader before = (FractalHeader) FractalActivity.fractalHeader.clone();
			// The centre is the top-left point plus half the image in plane units, measured with
			// the unit before zooming.
			double centreX = before.getX() + unit() * FractalActivity.imageWidth / 2;
			double centreY = before.getY() + unit() * FractalActivity.imageHeight / 2;
			menu(zoom);
			FractalHeader after = FractalActivity.fractalHeader;
			assertEquals(before.getMagnif() * (zoom == R.id.mi_zoom_in ? 2 : 0.5), after.getMagnif(), 1e-12);
			// The centre after zooming uses the new unit, so equality shows the zoom kept the
			// centre fixed while the magnification doubled or halved.
			assertEquals(centreX, after.getX() + unit() * FractalActivity.imageWidth / 2, 1e-12);
			assertEquals(centreY, after.getY() + unit() * FractalActivity.imageHeight / 2, 1e-12);
		}
		int[] shifts = { R.id.mi_shift_up, R.id.mi_shift_down, R.id.mi_shift_left, R.id.mi_shift_right };
		// Each row gives the x and y direction of one shift: up raises y, down lowers it, left
		// raises x and right lowers it, each by a quarter of the image.
		double[][] steps = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
		for (int i = 0; i < 4; i++) {
			FractalHeader before = (FractalHeader) FractalActivity.fractalHeader.clone();
			Bitmap shown = shownBitmap();
			menu(shifts[i]);
			// The unit taken after the shift is the same as before, because shifting leaves the
			// magnification unchanged.
			double quarter = unit() / 4;
			assertEquals(before.getX() + steps[i][0] * quarter * FractalActivity.imageWidth,
					FractalActivity.fractalHeader.getX(), 1e-12);
			assertEquals(before.getY() + steps[i][1] * quarter * FractalActivity.imageHeight,
					FractalActivity.fractalHeader.getY(), 1e-12);
			// A shift must produce a new bitmap object rather than reuse the one shown.
			assertNotSame(shown, shownBitmap());
		}
	}

	@Test
	public void tapsDragsAndPinchesSelectWhatDrawDraws() {
		launch();
		selectEachWayAndDraw();

		// a square image 1.5 times the screen, shown scaled down to the view's width
		click(R.id.libraryButton0);
		// The same gestures are checked again at a size where image pixels and view pixels differ,
		// so the scale factor s is no longer 1.
		menu(R.id.mi_image_size);
		AlertDialog dialog = shownDialog(activity);
		((RadioButton) dialog.findViewById(R.id.radioButtonSize15)).setChecked(true);
		ok(dialog);
		menu(R.id.mi_draw_image);
		// The image size takes effect on the next draw, which is why mi_draw_image runs before the
		// width is checked.
		assertEquals(1200, shownBitmap().getWidth());
		selectEachWayAndDraw();

		// a single tap hides the panels, the next one shows the thumbnails
		View message = activity.findViewById(R.id.messageContainer);
		// The message panel is expected to be visible after the draws above, before any single
		// tap.
		assertEquals(View.VISIBLE, message.getVisibility());
		singleTap();
		assertEquals(View.INVISIBLE, message.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.thumbs_panel).getVisibility());
		singleTap();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.thumbs_panel).getVisibility());
	}

	/** Touches are in view pixels; the image fills the view's width, so s image pixels make one. */
	private void selectEachWayAndDraw() {
		// Touches are converted to image pixels with s and truncated to int before the expected
		// offsets are worked out, mirroring how the selection lands on whole pixels.
		int w = FractalActivity.imageWidth;
		int h = FractalActivity.imageHeight;
		float s = w / (float) FractalActivity.image.getWidth();
		t0 = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 0, 120, 100);
		touch(MotionEvent.ACTION_UP, 50, 120, 100);
		touch(MotionEvent.ACTION_DOWN, 150, 120, 100);
		touch(MotionEvent.ACTION_UP, 200, 120, 100);
		// Idling a second lets delayed work posted by the tap handling run before the selection is
		// drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A double tap selects a box a quarter of the image wide and high, centred on the tap;
		// with h = 600, h/8 = 75 and the factor is 600 / 150 = 4.
		assertDrawsSelection(h / (double) (2 * (h / 8)), (int) (120 * s) - w / 8, (int) (100 * s) - h / 8);

		t0 = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 0, 40, 60);
		touch(MotionEvent.ACTION_MOVE, 50, 140, 160);
		touch(MotionEvent.ACTION_UP, 100, 140, 160);
		int top = (int) (60 * s);
		// The box height follows from its dragged width times the image's aspect ratio, so the
		// vertical drag distance is ignored; with s = 1, w = 800 and h = 600, a width of 100 gives
		// a height of 75 and a factor of 8.
		int bottom = top + (int) ((h / (double) w) * ((int) (140 * s) - (int) (40 * s)));
		assertDrawsSelection(h / (double) (bottom - top), (int) (40 * s), top);

		t0 = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 0, 10, 100);
		touch(MotionEvent.ACTION_MOVE, 50, 260, 110);
		touch(MotionEvent.ACTION_UP, 100, 260, 110);
		// For this long, mostly horizontal drag the magnification is expected unchanged, x moved
		// by 250 view pixels' worth and y unchanged, though the finger also moved 10 down.
		assertDrawsSelection(1, (int) (250 * s), 0);

		t0 = SystemClock.uptimeMillis();
		pinch(MotionEvent.ACTION_DOWN, 0, 20, 300);
		// The pointer index in the action's upper bits marks the second finger, index 1, landing.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 300);
		pinch(MotionEvent.ACTION_MOVE, 50, 60, 260);
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 60, 260);
		// the pinch ends where the remaining finger is
		assertDrawsSelection(0.25, (int) (60 * s) - w * 2, (int) (150 * s) - h * 2);
	}

	private static void singleTap() {
		t0 = SystemClock.uptimeMillis();
		// The down and up events are 50 ms apart at one point, so they count as a tap, not a drag.
		touch(MotionEvent.ACTION_DOWN, 0, 50, 50);
		touch(MotionEvent.ACTION_UP, 50, 50, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void historyShowsOlderImagesAndStepsBackAndForward() {
		launch();
		List<Double> magnifs = new ArrayList<>();
		List<Bitmap> bitmaps = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			menu(R.id.mi_zoom_in);
			// New entries go to the front, so index 0 is the newest zoom and index 2 the oldest of
			// the three.
			magnifs.add(0, FractalActivity.fractalHeader.getMagnif());
			bitmaps.add(0, shownBitmap());
		}
		click(R.id.imageButton3);
		// Slot button 3 sets the active index to 2, so the active index is zero-based while the
		// buttons count from 1.
		assertEquals(2, FractalActivity.mActiveHeaderNum);
		assertEquals(magnifs.get(2), FractalActivity.fractalHeader.getMagnif(), 0);
		// assertSame shows the bitmap came from the cache rather than being drawn again.
		assertSame(bitmaps.get(2), shownBitmap());

		// Forward moves to the newer neighbour, index 1; back then returns to index 2.
		menu(R.id.mi_forward);
		assertEquals(magnifs.get(1), FractalActivity.fractalHeader.getMagnif(), 0);
		assertSame(bitmaps.get(1), shownBitmap());
		menu(R.id.mi_back);
		assertEquals(2, FractalActivity.mActiveHeaderNum);

		// with the cache gone the image is drawn anew from the slot's header
		((RetainFragment) activity.getFragmentManager().findFragmentByTag("RetainFragment"))
				.mRetainedCache.evictAll();
		click(R.id.imageButton1);
		assertEquals(magnifs.get(0), FractalActivity.fractalHeader.getMagnif(), 0);
		assertNotSame(bitmaps.get(0), shownBitmap());
		// The redrawn bitmap is a new object but matches the cached one at a sample pixel, since
		// the same header yields the same colours.
		assertEquals(bitmaps.get(0).getPixel(10, 10), shownBitmap().getPixel(10, 10));
		// Four history entries are expected, so the fourth slot is shown and the fifth hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton4).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton5).getVisibility());
	}

	/** A draw cancelled by showing a cached image must not stop every later draw after part 0. */
	@Test
	public void drawsAfterACancelledDrawComplete() {
		launch();
		menu(R.id.mi_zoom_in);
		menu(R.id.mi_zoom_in);
		// The third zoom-in is not waited for, so its drawing is still running when the second
		// slot is clicked and a cached image is shown.
		shadowOf(activity).clickMenuItem(R.id.mi_zoom_in);
		activity.findViewById(R.id.imageButton2).performClick();
		waitForDrawing();
		double shownMagnif = FractalActivity.fractalHeader.getMagnif();
		menu(R.id.mi_zoom_in);
		// The next zoom-in must finish completely: the state reaches TASK_COMPLETE, the
		// magnification doubles from the shown image and the progress bar is hidden.
		assertEquals(FractalActivity.TASK_COMPLETE, FractalActivity.mGenerateState);
		assertEquals(shownMagnif * 2, FractalActivity.fractalHeader.getMagnif(), 1e-9);
		assertEquals(View.INVISIBLE, FractalActivity.mProgressBar.getVisibility());
	}

	private File files() {
		return activity.getExternalFilesDir(null);
	}

	private File[] savedHeaders() {
		// Saved headers end in .xml; temp files are excluded, and sorting by name gives a fixed
		// order for indexing.
		File[] saved = files().listFiles((dir, name) -> name.endsWith(".xml") && !name.startsWith("temp"));
		Arrays.sort(saved);
		return saved;
	}

	@Test
	public void saveWritesHistoryImageAndThumbnailThenShareSendsThem() throws IOException {
		launch();
		click(R.id.libraryButton5);
		menu(R.id.mi_share);
		// Sharing before any save only shows a toast and starts no activity.
		assertEquals("Save the file before sharing.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		menu(R.id.mi_save_file);
		assertEquals("Image was saved", ShadowToast.getTextOfLatestToast());
		menu(R.id.mi_save_file);
		// Saving twice writes two header files, each with a thumbnail T<name>.png in the files
		// folder and a full PNG under Pictures in external storage.
		File[] saved = savedHeaders();
		assertEquals(2, saved.length);
		for (File header : saved) {
			String name = header.getName().replace(".xml", "");
			assertTrue(new File(files(), "T" + name + ".png").length() > 0);
			assertTrue(new File(FractalTestSupport.STORAGE, "Pictures/" + name + ".png").length() > 0);
		}

		menu(R.id.mi_share);
		// Share opens a chooser wrapping a SEND_MULTIPLE intent that carries content URIs from the
		// app's FileProvider authority.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uris.get(0).getScheme());
		assertEquals("com.priletia.fractalfactory.fileprovider", uris.get(0).getAuthority());
		// The first URI is the PNG and the second the header, both for saved[1], the later name in
		// sorted order.
		assertTrue(uris.get(0).getPath().endsWith(saved[1].getName().replace(".xml", ".png")));
		assertEquals(2, uris.size());
		assertTrue(uris.get(1).getPath().endsWith(saved[1].getName()));

		// a new image leaves the saved file's thumbnail alone
		File thumb = new File(files(), "T" + saved[1].getName().replace(".xml", ".png"));
		byte[] thumbBytes = Files.readAllBytes(thumb.toPath());
		menu(R.id.mi_zoom_in);
		// The thumbnail's bytes are compared before and after a zoom, so a new image must not
		// rewrite an existing thumbnail.
		assertArrayEquals(thumbBytes, Files.readAllBytes(thumb.toPath()));

		// an older image shown again from the cache is the image saved
		menu(R.id.mi_back);
		Bitmap shown = shownBitmap();
		// Saving after mi_back writes the image shown from the cache; savedHeaders()[2] is the
		// third name in sorted order.
		menu(R.id.mi_save_file);
		String name = savedHeaders()[2].getName().replace(".xml", ".png");
		BufferedImage png = ImageIO.read(new File(FractalTestSupport.STORAGE, "Pictures/" + name));
		for (int x = 0; x < shown.getWidth(); x += 20) {
			for (int y = 0; y < shown.getHeight(); y += 20) {
				// Pixels are sampled every 20 in each direction and compared as ARGB ints against
				// the PNG read with ImageIO.
				assertEquals(shown.getPixel(x, y), png.getRGB(x, y));
			}
		}

		// With storage removed, saving shows both toasts and writes no new header, so the count
		// stays at three.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(R.id.mi_save_file);
		assertTrue(ShadowToast.showedToast("No external storage available"));
		assertEquals("Image was not saved", ShadowToast.getTextOfLatestToast());
		assertEquals(3, savedHeaders().length);
	}

	private static File historyFile(String name, String content) throws IOException {
		// History files are written in the storage root, outside the app's files folder, as a file
		// shared from elsewhere would be.
		File file = new File(FractalTestSupport.STORAGE, name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		}
		return file;
	}

	private static String header(double x, double y, double mag) {
		// The numbers are joined with Java's double formatting, so a magnification of 5 is written
		// as 5.0.
		return "<FractalHeader><Mag>" + mag + "</Mag><X>" + x + "</X><Y>" + y
				+ "</Y><MaxIteration>200</MaxIteration><IsSquare>true</IsSquare></FractalHeader>";
	}

	@Test
	public void importedHistoryIsDrawnAndSaved() throws IOException {
		File file = historyFile("shared.fhf", "<ArrayOfFractalHeader><FileName>/sdcard/Spirals</FileName>"
				+ header(-0.75, -0.1, 5) + header(-1.5, -0.5, 1) + "</ArrayOfFractalHeader>");
		ActivityController<FractalActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		activity = controller.get();
		// The imported history opens at its first header, magnification 5, and its second entry
		// fills the second slot.
		assertEquals(5, FractalActivity.fractalHeader.getMagnif(), 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton2).getVisibility());
		// The import is copied into the app's folder under the last segment of the FileName
		// element, Spirals.
		assertTrue(new File(files(), "Spirals.xml").exists());
		// Idling three seconds lets the drawing and the save that writes Pictures/Spirals.png
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(new File(FractalTestSupport.STORAGE, "Pictures/Spirals.png").length() > 0);

		// a file without a name, opened while the app runs, is saved under a new one
		file = historyFile("plain.xml", "<ArrayOfFractalHeader>" + header(-1.2, -0.3, 2) + "</ArrayOfFractalHeader>");
		// newIntent delivers the file to the running activity instead of starting a new one.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		waitForDrawing();
		assertEquals(2, FractalActivity.fractalHeader.getMagnif(), 0);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton2).getVisibility());
		// A single-header file shows one slot, and with no FileName it is saved under a new name,
		// making two saved headers.
		assertEquals(2, savedHeaders().length);

		// The magnification is not a number and the root element is never closed, so the import
		// must fail.
		file = historyFile("bad.xml", "<ArrayOfFractalHeader><FractalHeader><Mag>big</Mag></FractalHeader>");
		activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
		assertEquals("Failed to import file", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton1).getVisibility());
		// After the failure no history slot is shown and nothing is copied into the app's folder.
		assertFalse(new File(files(), "bad.xml").exists());
	}
}
