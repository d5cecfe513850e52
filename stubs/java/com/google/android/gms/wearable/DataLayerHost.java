// Stand-in for Google Play Services' Data Layer API, for running under Robolectric.
// The one in-process data layer every GoogleApiClient shares (state is static and locked on this class), and the host's
// controls: a test or start example connects nodes and takes what was sent, handing it to the other side's listener.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataLayerHost implements NodeApi, MessageApi, DataApi {
	static final DataLayerHost LAYER = new DataLayerHost();
	private static final int TARGET_NODE_NOT_CONNECTED = 4000, ASSET_UNAVAILABLE = 4005;
	private static final Set<String> nodes = new LinkedHashSet<>();
	private static final List<SentMessage> messages = new ArrayList<>();
	private static final List<DataItem> items = new ArrayList<>();
	private static final Map<String, byte[]> assets = new HashMap<>();

	private DataLayerHost() {}

	public static final class SentMessage {
		public final String nodeId, path;
		public final byte[] data;

		SentMessage(String nodeId, String path, byte[] data) {
			this.nodeId = nodeId;
			this.path = path;
			this.data = data;
		}
	}

	public static synchronized void connectNode(String nodeId) {
		nodes.add(nodeId);
	}

	public static synchronized void reset() {
		nodes.clear();
		messages.clear();
		items.clear();
		assets.clear();
	}

	public static synchronized List<SentMessage> takeMessages() {
		List<SentMessage> taken = new ArrayList<>(messages);
		messages.clear();
		return taken;
	}

	public static synchronized DataEventBuffer takeDataEvents() {
		List<DataEvent> events = new ArrayList<>();
		for (final DataItem item : items) {
			events.add(new DataEvent() {
				public int getType() { return TYPE_CHANGED; }
				public DataItem getDataItem() { return item; }
			});
		}
		items.clear();
		return new DataEventBuffer(events);
	}

	public static MessageEvent messageEvent(final String path, final byte[] data) {
		return new MessageEvent() {
			public String getPath() { return path; }
			public byte[] getData() { return data; }
		};
	}

	/**
	 * The nodes listed come only from connectNode, and each one carries nothing but its id.
	 */
	@Override
	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		final List<Node> found = new ArrayList<>();
		synchronized (DataLayerHost.class) {
			for (final String id : nodes) found.add(() -> id);
		}
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
			public List<Node> getNodes() { return found; }
			public Status getStatus() { return new Status(0); }
		});
	}

	/**
	 * The client argument is ignored, so sending works even on a client that is not connected,
	 * which the library refuses. A message to a connected node is only queued for takeMessages and
	 * is never delivered to a listener.
	 */
	@Override
	public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		final Status status;
		synchronized (DataLayerHost.class) {
			boolean connected = nodes.contains(nodeId);
			if (connected) messages.add(new SentMessage(nodeId, path, data));
			status = new Status(connected ? 0 : TARGET_NODE_NOT_CONNECTED);
		}
		return new PendingResult<SendMessageResult>(() -> status);
	}

	@Override
	public PendingResult<Status> putDataItem(GoogleApiClient client, PutDataRequest request) {
		synchronized (DataLayerHost.class) {
			for (Object v : request.map.values.values()) {
				if (v instanceof Asset) assets.put(((Asset) v).digest, ((Asset) v).data);
			}
			items.add(request);
		}
		return new PendingResult<>(new Status(0));
	}

	@Override
	public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
		final byte[] bytes;
		synchronized (DataLayerHost.class) {
			bytes = assets.get(asset.digest);
		}
		return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
			public InputStream getInputStream() { return bytes == null ? null : new ByteArrayInputStream(bytes); }
			public Status getStatus() { return new Status(bytes == null ? ASSET_UNAVAILABLE : 0); }
		});
	}
}
