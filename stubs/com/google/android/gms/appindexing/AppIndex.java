package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google's app-indexing entry point: the registry does not serve the app-indexing
 * client, and indexing needs Google Play services on a device. Starting and ending an action
 * here indexes nothing and sends nothing.
 */
public final class AppIndex {
	public static final Api API = new Api();
	public static final Indexer AppIndexApi = new Indexer();

	private AppIndex() {
	}

	public static final class Indexer {
		public void start(GoogleApiClient client, Action action) {
		}

		public void end(GoogleApiClient client, Action action) {
		}
	}
}
