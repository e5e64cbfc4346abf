package com.priletia.fractalfactory;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

/**
 *
 * This class inherits AsyncTask to generate part of a fractal image.
 */
public class GenerateTask extends AsyncTask<FractalPart,Integer,int[]> {
	private FractalHeader mHeader;
	private FractalPart mThisPart;
	private int maxIter = 200;
	private int colorGBShift = 0;
	private double colorGBShiftRatio = 0;
	private int baseRed = 255;
	private int baseGreen = 255;
	private int baseBlue = 255;
	private int thisProgressSoFar;
	boolean mCheckingCardioid = false;

	@Override
	protected int[] doInBackground( FractalPart... part){

		mHeader = part[0].header;
		mThisPart = part[0];
		maxIter = mHeader.getMaxIteration();
		mCheckingCardioid = part[0].checkCardioid;

		// For example, magnif 0.5 and height 600 give 2.0/600, about 0.00333 units per pixel.
		double viewHeight = 1.0 / mHeader.getMagnif(); // View height in Argand diagram
		double unitsPerPixel = viewHeight / part[0].height; // One pixel to argand diagram
		int width = part[0].width;
		// Each task covers height/4 rows; with height 600 and pos 2 that is rows 300 to 449. The
		// last task also takes the rows left over when the height is not a multiple of four.
		int startRow = (part[0].pos)*(part[0].height/4);
		int endRow = part[0].pos == 3 ? part[0].height : startRow + part[0].height/4;

		// The clamp is written back into the shared header, so other parts and later renders see
		// -2.
		if( mHeader.argandX < -2) mHeader.argandX = -2;
		double argandX = mHeader.argandX;
		double argandY = mHeader.argandY;
		colorGBShift = mHeader.getColorGBShift();
		colorGBShiftRatio = mHeader.getColorGBShiftRatio();
		baseRed = mHeader.getRedBase();
		baseGreen = mHeader.getGreenBase();
		baseBlue = mHeader.getBlueBase();

		int threadProgressMax = endRow-startRow;	// Calculate this thread only
		// Holds only this task's rows, row by row, width pixels each.
		int[] intData = new int[width * threadProgressMax];
	    int pixelCount = 0;
		// Paint rectangle
		for (int y = startRow; y < endRow; y++) {
			// Rows step the imaginary coordinate and columns the real one by the same
			// unitsPerPixel, so pixels stay square.
			double x0s = argandY + y * unitsPerPixel;	// Changes along Y
			for (int x = 0; x < width; x++) {
	            double x0 = argandX + x * unitsPerPixel;
	            // Cardioid check.
	            if(mCheckingCardioid && checkInCardioid(x0, x0s)) {
	                intData[pixelCount] = Color.BLACK;
	                pixelCount++;
	            }else {
                    intData[pixelCount] = findColor(x0, x0s);
                    pixelCount++;
                }
			}

			// The reported value is this task's share on a 0-25 scale.
			if((pixelCount % 20) == 0) {
                publishProgress((int) ((((float)(y - startRow)) / threadProgressMax) * 25));
			}
			// Cancellation is checked once per row. A cancelled task hands its partial data to
			// onCancelled instead of onPostExecute.
			if(isCancelled()) break;
		}
		return intData;
	}

	@Override
	protected void onProgressUpdate(Integer... progress){
		// Only the change since this task's last report is added, so tasks sharing the bar don't
		// overwrite each other.
		FractalActivity.mProgressBar.setProgress(
				FractalActivity.mProgressBar.getProgress() + progress[0] - thisProgressSoFar);
		thisProgressSoFar = progress[0];
	}

	@Override
	protected void onPreExecute() {
		FractalActivity.mProgressBar.setVisibility(View.VISIBLE);
		FractalActivity.image.setFocusableInTouchMode(false);
		FractalActivity.image.setClickable(false);
		FractalActivity.msgTextView.setText(R.string.blank);
		FractalActivity.mMessagePanel.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPostExecute(int[] intData) {
		mThisPart.buff = intData;
		// buffIsfull must be set before onPostGenerate so the activity sees this part as done.
		mThisPart.buffIsfull = true;
        FractalActivity.current.onPostGenerate();
	}

	@Override
	protected void onCancelled( int[] intData){
		System.gc();
	}

	private int findColor(double x0, double x0s){
		double x = 0;
		double xs = 0;
		double x2;
		double xs2;
		int icol = 0;	// iterations completed before escape
		int iter;
		int[] color = {0,0,0};	// points that never escape stay black

		// Iterates z = z*z + c until |z|*|z| reaches 4 or iter reaches maxIter. icol stays one
		// behind iter.
		while (true) {
			double xNext = x * x - xs * xs + x0;
			xs = x * 2 * xs + x0s;
			x = xNext;
			iter = icol + 1;
			x2 = x * x;
			xs2 = xs * xs;
			if (iter >= maxIter || !(x2 + xs2 < 4.0)) break;
			icol = iter;
		}
		// Points that hit maxIter keep black.
		if(iter < maxIter){
            if(mHeader.isMultiColor()){
                // Two further steps push |z| well past 2 before the log-log smoothing.
                double zR = x2-xs2+x0;
                double zI = x * 2 * xs + x0s;
                // Real part after one more iteration
                double F = zR*zR - zI*zI + x0;
                // Imaginary part after one more iteration
                double G = 2.0 * zR * zI + x0s;

                // Continuous escape value.
                double Vc = Math.log(Math.log(Math.sqrt(F*F + G*G))) / FractalActivity.LOG2;
                int Vcs = (int) (colorGBShift * Vc);
                // For example base 255, shift 5, icol 10 and Vcs 3 give (255 + 1020 - (65 - 3)) %
                // 255 = 1213 % 255 = 193.
                color[0] = (baseRed + 51 * 20 - ((colorGBShift * (icol + 3)) - Vcs)) % 255;
                color[1] = (baseGreen + 51 * 20 - ((int)(((colorGBShift * (icol + 3)) - Vcs) *
                        (1+colorGBShiftRatio)))) % 255;
                color[2] = (baseBlue + 51 * 20 - ((int)(((colorGBShift * (icol + 3)) - Vcs) *
                        (1+2 * colorGBShiftRatio)))) % 255;
            }else{
                // With ratio 1.0, 100 of 400 iterations gives c0 = 0.75.
                double c0 = 1.0 - ((double)iter / maxIter) / colorGBShiftRatio;
                color[0] = (int) (baseRed * c0);
                color[1] = (int) (baseGreen * c0);
                color[2] = (int) (baseBlue * c0);
            }
        }

		return Color.argb( 255, color[0], color[1], color[2]);
	}

	// Check whether these arguments are in the Mandelbrot set's main cardioid or
    // the period 2 bulb - the two regions easy to calculate.
    // If so they must be inside Mandelbrot set so far back as Infinity therefore never
    // escape so colour them black.
    // I=Im(c), r=Re(c), c=(r,I)
	private boolean checkInCardioid(double r, double I){
        // Main cardioid test: q(q + r - 1/4) < I*I/4, where q = (r - 1/4)^2 + I^2.
        double a = r - 0.25;
        double iSquare = I * I;
        double q = a * a + iSquare;
        double cardioidTerm = q * (r + q - 0.25);
        boolean inMainCardioid = cardioidTerm < (iSquare / 4.0);

        // Period 2 bulb: 16((r+1)^2 + I^2) < 1
        double b = r + 1.0;
        double bulbTerm = 16.0 * (b*b + iSquare);
        boolean inPeriod2Bulb = bulbTerm < 1.0;
        return inMainCardioid || inPeriod2Bulb;
	}

}
