// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
// Every client shares the one in-process data layer (DataLayerHost), which never fails to connect.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
	private final AtomicBoolean connected = new AtomicBoolean();

	private GoogleApiClient() {}

	public static final class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		public Builder(Context context) {}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.registerConnectionCallbacks(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		this.callbacks.add(callbacks);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {}

	/**
	 * Unlike the library, which connects asynchronously, this calls every registered onConnected
	 * at once with a null hint. It does so only on the first call since the last disconnect.
	 */
	public void connect() {
		if (connected.getAndSet(true)) return;
		for (ConnectionCallbacks c : callbacks) c.onConnected(null);
	}

	public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
		connect();
		return new ConnectionResult(0);
	}

	public void disconnect() {
		connected.set(false);
	}

	public boolean isConnected() {
		return connected.get();
	}
}
