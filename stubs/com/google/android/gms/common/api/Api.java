package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: the registry does not serve it. It only stands for the
 * API that a GoogleApiClient is built with.
 */
public final class Api {
}
