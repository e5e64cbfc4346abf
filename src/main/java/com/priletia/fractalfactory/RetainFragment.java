package com.priletia.fractalfactory;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

/**
 * A fragment without a view that is retained across a recreated activity, so the bitmap cache
 * survives a configuration change.
 */
public class RetainFragment extends Fragment {
	private static final String TAG = "RetainFragment";
	public LruCache<String, Bitmap> mRetainedCache;

	/**
	 * @return The fragment already added under its tag, or a new one added to the manager.
	 */
	public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, TAG).commit();
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
}
