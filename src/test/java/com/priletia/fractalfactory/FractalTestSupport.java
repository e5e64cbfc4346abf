package com.priletia.fractalfactory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts FractalActivity as the launcher does, with external storage mounted as on a device, and
 * waits for its GenerateTasks.
 */
final class FractalTestSupport {
	/** One fixed folder: the support library's FileProvider caches its roots. */
	static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "fractalfactory-storage");

	private FractalTestSupport() {
	}

	static void mountStorage() {
		deleteTree(STORAGE);
		new File(STORAGE, Environment.DIRECTORY_PICTURES).mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static ActivityController<FractalActivity> start(Intent intent) {
		ActivityController<FractalActivity> controller = intent == null
				? Robolectric.buildActivity(FractalActivity.class)
				: Robolectric.buildActivity(FractalActivity.class, intent);
		controller.setup();
		waitForDrawing();
		return controller;
	}

	/** Runs the main looper until the progress bar is hidden and no GenerateTask is running. */
	static void waitForDrawing() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (FractalActivity.mProgressBar.getVisibility() != View.VISIBLE
					&& pool.getActiveCount() == 0) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("the drawing did not finish");
	}

	/** The dialog that showNewDialog shows, found by the tag it is shown under. */
	static AlertDialog shownDialog(Activity activity) {
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap shownBitmap() {
		return ((BitmapDrawable) FractalActivity.image.getDrawable()).getBitmap();
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
