/*
 * Robolectric tests of FractalActivity's first launch and of restoring its state in a second
 * instance. The first test checks that the drawn bitmap matches the image size, that sample pixels
 * follow Mandelbrot membership, and that temp.xml is written. The second test zooms twice, steps
 * back and stops the activity, then builds a new one and checks its history slot, active index and
 * magnification.
 */
package com.priletia.fractalfactory;

import static com.priletia.fractalfactory.FractalTestSupport.shownBitmap;
import static com.priletia.fractalfactory.FractalTestSupport.start;
import static com.priletia.fractalfactory.FractalTestSupport.waitForDrawing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FractalActivityStartTest {

	@Before
	public void setUp() {
		FractalTestSupport.mountStorage();
	}

	@Test
	public void startDrawsTheCurrentImage() {
		ActivityController<FractalActivity> controller = start(null);
		FractalActivity activity = controller.get();
		Bitmap bitmap = shownBitmap();
		assertEquals(FractalActivity.imageWidth, bitmap.getWidth());
		assertEquals(FractalActivity.imageHeight, bitmap.getHeight());
		FractalHeader fh = FractalActivity.fractalHeader;
		// Plane units per image pixel, so a pixel column is (re - argandX) / unit and a row is (im
		// - argandY) / unit.
		double unit = 1 / fh.getMagnif() / FractalActivity.imageHeight;
		// -0.2 + 0i lies in the main cardioid; -1.9 + 0.9i escapes at once
		assertEquals(Color.BLACK, bitmap.getPixel((int) ((-0.2 - fh.argandX) / unit),
				(int) ((0 - fh.argandY) / unit)));
		assertNotEquals(Color.BLACK, bitmap.getPixel((int) ((-1.9 - fh.argandX) / unit),
				(int) ((0.9 - fh.argandY) / unit)));
		assertTrue(new File(activity.getExternalFilesDir(null), "temp.xml").exists());
	}

	@Test
	public void secondStartRestoresTheLastState() {
		ActivityController<FractalActivity> first = start(null);
		shadowOf(first.get()).clickMenuItem(R.id.mi_zoom_in);
		waitForDrawing();
		double zoomedMagnif = FractalActivity.fractalHeader.getMagnif();
		shadowOf(first.get()).clickMenuItem(R.id.mi_zoom_in);
		waitForDrawing();
		// Stepping back makes the first zoom the active image, so its slot and magnification
		// should be what the second start restores.
		shadowOf(first.get()).clickMenuItem(R.id.mi_back);
		first.pause().stop();

		int width = FractalActivity.imageWidth;
		// Only onCreate runs here, so the bitmap can be checked before the active image is drawn
		// again.
		ActivityController<FractalActivity> second = Robolectric.buildActivity(FractalActivity.class).create();
		// temp.png is shown while the active image is drawn again
		assertEquals(width, shownBitmap().getWidth());
		// The rest of the lifecycle runs now, and waitForDrawing lets the redraw finish.
		second.start().postCreate(null).resume().visible();
		waitForDrawing();
		View firstSlot = second.get().findViewById(R.id.imageButton1);
		assertEquals(View.VISIBLE, firstSlot.getVisibility());
		// the active slot written in onStop is the older image, drawn again from temp.xml
		assertEquals(1, FractalActivity.mActiveHeaderNum);
		assertEquals(zoomedMagnif, FractalActivity.fractalHeader.getMagnif(), 1e-9);
		assertEquals(FractalActivity.imageWidth, shownBitmap().getWidth());
	}
}
