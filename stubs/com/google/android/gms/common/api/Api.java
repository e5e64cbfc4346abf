package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: the registry does not serve it. It only names the API
 * that a GoogleApiClient is built with.
 */
public final class Api {
	private final String name;

	public Api(String name) {
		this.name = name;
	}
}
