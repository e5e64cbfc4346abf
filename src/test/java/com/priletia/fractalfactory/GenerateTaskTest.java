package com.priletia.fractalfactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenerateTaskTest {

	/** The colour GenerateTask gives the point re + im i: a part one pixel wide and one row per quarter. */
	private static int colourAt(FractalHeader header, double re, double im, boolean checkCardioid) {
		header.setX(re);
		header.setY(im);
		return rows(header, 1, 4, 0, checkCardioid)[0];
	}

	private static int[] rows(FractalHeader header, int width, int height, int pos, boolean checkCardioid) {
		FractalPart part = new FractalPart().getInstance(header, width, height, pos, checkCardioid);
		return new GenerateTask().doInBackground(part);
	}

	@Test
	public void escapeLoopColoursByTheSmoothedCountInMultiColour() {
		FractalHeader header = new FractalHeader(); // bases 255/180/100, shift 5, ratio 0.1
		// c = 1 escapes at the second step: shift 5 * (1 + 3) less 8 for the smoothing
		assertEquals(Color.argb(255, 243, 167, 86), colourAt(header, 1, 0, false));
		assertEquals(Color.BLACK, colourAt(header, 0, 0, false));
		// escaping exactly at maxIter still counts as inside
		header.setMaxIteration(2);
		assertEquals(Color.BLACK, colourAt(header, 1, 0, false));
		header.setMaxIteration(3);
		assertNotEquals(Color.BLACK, colourAt(header, 1, 0, false));
	}

	@Test
	public void singleColourDimsTheBaseByTheEscapeCount() {
		FractalHeader header = new FractalHeader();
		header.setMultiColor(false);
		header.setColorGBShiftRatio(1.0);
		// 2 of 200 iterations: 0.99 of each base
		assertEquals(Color.argb(255, 252, 178, 99), colourAt(header, 1, 0, false));
		// -1.3 + 0.1i escapes at step 14: 0.93 of each base
		assertEquals(Color.argb(255, 237, 167, 93), colourAt(header, -1.3, 0.1, false));
	}

	@Test
	public void cardioidAndBulbCheckBlacksOnlyTheirInside() {
		FractalHeader header = new FractalHeader();
		assertEquals(Color.BLACK, colourAt(header, 0.24, 0, true));
		assertEquals(Color.BLACK, colourAt(header, -1, 0.2, true));
		// just outside the main cardioid and the period-2 bulb, both escape
		assertNotEquals(Color.BLACK, colourAt(header, 0.26, 0, true));
		assertNotEquals(Color.BLACK, colourAt(header, -1, 0.3, true));
	}

	@Test
	public void eachPartComputesItsQuarterOfTheRows() {
		FractalHeader header = new FractalHeader();
		header.setX(-1.5);
		header.setY(-0.5);
		header.setMagnif(1.0);
		double unit = 1.0 / 8; // view height 1 over 8 rows
		for (int pos = 0; pos < 4; pos++) {
			int[] part = rows(header, 5, 8, pos, false);
			assertEquals(10, part.length);
			FractalHeader shifted = (FractalHeader) header.clone();
			shifted.setY(-0.5 + pos * 2 * unit);
			assertArrayEquals(rows(shifted, 5, 8, 0, false), part);
		}
		// left of -2 nothing is drawn: the left edge is clamped in the shared header
		header.setX(-2.5);
		rows(header, 5, 8, 0, false);
		assertEquals(-2.0, header.getX(), 0);
	}

	@Test
	public void tasksSharingTheProgressBarAddOnlyTheirOwnProgress() {
		FractalActivity.mProgressBar = new ProgressBar(RuntimeEnvironment.getApplication(), null,
				android.R.attr.progressBarStyleHorizontal);
		GenerateTask first = new GenerateTask();
		GenerateTask second = new GenerateTask();
		first.onProgressUpdate(10);
		second.onProgressUpdate(5);
		first.onProgressUpdate(20);
		assertEquals(25, FractalActivity.mProgressBar.getProgress());
	}
}
