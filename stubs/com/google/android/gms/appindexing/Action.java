package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for Google's app-indexing Action: the registry does not serve the app-indexing client.
 * Nothing is indexed, so an action carries nothing.
 */
public final class Action {
	public static final String TYPE_VIEW = "http://schema.org/ViewAction";

	private Action() {
	}

	public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
		return new Action();
	}
}
