package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient: the registry does not serve it, and the real
 * client only talks to Google Play services on a device. This one keeps the APIs it was built with
 * and whether it is connected; it talks to nothing.
 */
public class GoogleApiClient {
	private final List<Api> apis;
	private boolean connected;

	private GoogleApiClient(List<Api> apis) {
		this.apis = apis;
	}

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static final class Builder {
		private final List<Api> apis = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(new ArrayList<>(apis));
		}
	}
}
