/*
 * Bridges the phone app and Android Wear watches through the Google Play services Wearable APIs.
 * init builds and connects a GoogleApiClient, registers a local broadcast receiver for settings
 * changes and publishes the manager in the static instance; shutdown undoes each of these. Once
 * the client connects, or a watch reconnects, it sends an INITIALIZE message followed by settings,
 * favorite-contact thumbnails and any active tutorial. Incoming watch messages arrive as
 * WearMessage path and byte pairs and are dispatched by ComPath to analytics, SMS, settings,
 * tutorial and logging helpers. Outgoing payloads are serialized and then sent to each node that
 * is connected at the moment of sending.
 */
package com.cymenex.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.SerializationUtils;
import com.cymenex.coffee.SharedConstants.AddressAndMessage;
import com.cymenex.coffee.SharedConstants.ComPath;
import com.cymenex.coffee.SharedConstants.EventTagAndParams;
import com.cymenex.coffee.SharedConstants.ExceptionTagAndMessage;
import com.cymenex.coffee.SharedConstants.PropertyNameAndValue;
import com.cymenex.coffee.models.AWContact;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.AWTutorial.Step;
import com.cymenex.coffee.models.Taxonomy;
import com.cymenex.coffee.models.WatchInfo;
import com.cymenex.coffee.models.WatchType;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.Analytics;
import com.cymenex.util.SMSUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

/**
 * Manages communication with Android Wear devices.
 */
public class WearManager implements GoogleApiClient.ConnectionCallbacks {

    //--------------------------------------------------------------------------------
    // Callback interfaces
    //--------------------------------------------------------------------------------
    public interface DebugLogsReceiver {
        /**
         * Invoked for one requestDebugLogs round trip only: the DEBUG_LOGS handler passes it the
         * decoded log text and then drops the receiver, so a later reply finds nothing to call.
         */
        void onLogsReceived(String logs);
    }

    /**
     * Holds one incoming watch message: the path string, which onWearMessageReceived parses into a
     * ComPath, and the payload bytes, which each path case deserializes into its own expected
     * type.
     */
    public static class WearMessage implements Serializable {
        String path;
        byte[] data;

        public WearMessage(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }
    }

    //--------------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------------
    public static final String UPDATED_WATCHFACE = "UPDATE_WATCHFACE";

    /**
     * Assigned at the end of init and cleared in shutdown, so it holds the most recently
     * initialized manager and reads null after shutdown.
     */
    public static WearManager instance;
    /**
     * Updated only by onWearWatchConnected and onWearWatchDisconnected; the GoogleApiClient
     * connection callbacks never change it.
     */
    public boolean mWatchConnected = false;

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Registered in init for the common-settings-changed local broadcast, so each settings change
     * is pushed to the watch without callers having to invoke sendSettings.
     */
    private BroadcastReceiver mSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendSettings(); // settings changed, so send them to the watch again
        }
    };

    /**
     * Must run before any send, because sendMessageWithCallback, putAsset and sendSettings all use
     * the client and context stored here.
     */
    public void init(Context ctx) {
        mContext = ctx;

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        AWLog.e("Connection failed");
                    }
                })
                .addApi(Wearable.API)
                .build();

        // connect returns at once; the first INITIALIZE and settings go out later from
        // onConnected, not from init.
        mGoogleApiClient.connect();

        // The application context is used for the LocalBroadcastManager lookup both here and in
        // shutdown, so register and unregister reach the same manager.
        Context appContext = mContext.getApplicationContext();
        LocalBroadcastManager.getInstance(appContext).registerReceiver(mSettingsReceiver, new IntentFilter(AWSettingsCommon.SETTINGS_COMMON_CHANGED_BROADCAST));

        instance = this;
    }

    /**
     * Requires init to have run, since it reads mContext. The client is disconnected and nulled
     * first, which turns any later reconnect into a no-op, and the receiver is unregistered before
     * the context is cleared.
     */
    public void shutdown() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        Context appContext = mContext.getApplicationContext();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mSettingsReceiver);
        mContext = null;
        instance = null;
    }

    /**
     * When already connected, onConnected will not fire again, so the handshake and settings are
     * resent here directly; otherwise connect is started and onConnected sends them. After
     * shutdown the null client makes this do nothing.
     */
    private void reconnect() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                sendMessage(ComPath.INITIALIZE, null);
                sendSettings();
            } else {
                mGoogleApiClient.connect();
            }
        }
    }

    public void onWearWatchConnected() {
        // The flag is set before reconnect so it already reads true while the handshake is being
        // resent.
        mWatchConnected = true;
        reconnect();
    }

    public void onWearWatchDisconnected() {
        mWatchConnected = false;
    }

    //--------------------------------------------------------------------------------
    // Current State
    //--------------------------------------------------------------------------------

    public WatchType watchType;

    /**
     * Avoids repeating the manufacturer when the model already begins with it. The check is
     * case-sensitive: manufacturer "acme" with model "acme 2" gives "Acme 2", with model "W1"
     * gives "Acme W1", and with model "Acme 2" gives "Acme Acme 2".
     */
    public String getDeviceName(String manufacturer, String model) {
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes: "watch" becomes "Watch", "Watch" is returned unchanged,
     * and null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0)
            return "";

        char first = s.charAt(0);
        if (Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }

    //--------------------------------------------------------------------------------
    // Receiving Messages
    //--------------------------------------------------------------------------------

    public void onWearMessageReceived(WearMessage wearMessage) {
        // Each case deserializes the payload with SerializationUtils and casts it to the type
        // expected for that path. Of the payload decodes, only the WATCH_INFO one sits inside a
        // try block.
        String pathString = wearMessage.path;
        byte[] messageData = wearMessage.data;

        // try to determine communication path
        ComPath path = ComPath.parse(pathString);
        // Path strings that ComPath.parse cannot recognize are reported exactly like the default
        // case, through unknownMessage.
        if (path == null) {
            unknownMessage(pathString);
            return;
        }
        switch (path) {
            case DEBUG_LOG: {
                // A single log line pushed by the watch, unlike DEBUG_LOGS, which answers a
                // requestDebugLogs call.
                String message = (String) SerializationUtils.fromByteArray(messageData);
                AWLog.d("FROM WATCH: " + message);
                break;
            }
            case MARK_SMS_READ: {
                AddressAndMessage addressAndMessage = (AddressAndMessage) SerializationUtils.fromByteArray(messageData);
                // Removes the phone notification that matches this sender address and message
                // text.
                NotificationListener.removeNotification(addressAndMessage.canonicalizedAddress, addressAndMessage.message);
                break;
            }
            case SET_PERSISTENT_PROPERTY: {
                PropertyNameAndValue property = (PropertyNameAndValue) SerializationUtils.fromByteArray(messageData);
                Analytics.setPersistentPropertyString(property.name, property.value);
                break;
            }
            case INCREMENT_PERSISTENT_PROPERTY: {
                String propertyName = (String) SerializationUtils.fromByteArray(messageData);
                Analytics.incrementPersistentProperty(propertyName);
                break;
            }
            case TRACK_EVENT: {
                EventTagAndParams eventTagAndParams = (EventTagAndParams) SerializationUtils.fromByteArray(messageData);
                try {
                    // paramsJSON is optional and a null value tracks the event without params;
                    // malformed JSON is caught and logged, so the event is not tracked at all.
                    JSONObject params = eventTagAndParams.paramsJSON != null ? new JSONObject(eventTagAndParams.paramsJSON) : null;
                    Analytics.trackEventWithPrefix("Wear:", eventTagAndParams.event, params);
                } catch (Exception e) {
                    AWException.log(e);
                }
                break;
            }
            case DEBUG_LOGS: {
                String logs = (String) SerializationUtils.fromByteArray(messageData);
                // Logs that arrive with no pending request are dropped, and clearing the receiver
                // after one delivery gives each request at most one callback.
                if (mDebugLogsReceiver != null) {
                    mDebugLogsReceiver.onLogsReceived(logs);
                    mDebugLogsReceiver = null;
                }
                break;
            }
            case LOG_EXCEPTION_WITH_MESSAGE: {
                ExceptionTagAndMessage exceptionTagAndMessage = (ExceptionTagAndMessage) SerializationUtils.fromByteArray(messageData);
                // The report is logged only when exception, tag and message are all present;
                // otherwise it is dropped without any log.
                if (exceptionTagAndMessage.ex != null && exceptionTagAndMessage.tag != null && exceptionTagAndMessage.message != null) {
                    AWException.logWithMessage(exceptionTagAndMessage.ex, exceptionTagAndMessage.tag, exceptionTagAndMessage.message);
                }
                break;
            }
            case LOG_EXCEPTION: {
                Exception ex = (Exception) SerializationUtils.fromByteArray(messageData);
                if (ex != null)
                    AWException.log(ex);
                break;
            }
            case REQUEST_SETTINGS: {
                // A settings request also receives the phone screen state, whereas REFRESH_REQUEST
                // resends settings only.
                sendSettings();
                sendScreenStatus();
                break;
            }
            case REFRESH_REQUEST: {
                sendSettings();
                break;
            }
            case OPEN_ON_PHONE: {
                String number = (String) SerializationUtils.fromByteArray(messageData);
                SMSUtils.openMessageComposerOnPhone(mContext, number, null);
                break;
            }
            case OPEN_COFFEE_APP_ON_PHONE: {
                String page = null;
                // A missing or empty payload opens the activity without a "page" extra instead of
                // attempting to deserialize nothing.
                if (messageData != null && messageData.length > 0) {
                    page = (String) SerializationUtils.fromByteArray(messageData);
                }
                Intent intent = new Intent(mContext, AWActivityCymenex.class);
                // NEW_TASK is needed because startActivity is called on the application context
                // rather than an activity; SINGLE_TOP reuses an instance already on top instead of
                // stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (page != null) {
                    intent.putExtra("page", page);
                }
                mContext.getApplicationContext().startActivity(intent);
                break;
            }
            case WATCH_TYPE: {
                // Overwrites any earlier watch type kept in the public watchType field.
                watchType = (WatchType) SerializationUtils.fromByteArray(messageData);
                AWLog.d("Received watch type: " + watchType.toString());
                break;
            }
            case WATCH_INFO: {
                try {
                    WatchInfo info = (WatchInfo) SerializationUtils.fromByteArray(messageData);

                    // An app version of zero or less leaves both the stored version and the
                    // analytics property unchanged.
                    if (info.appVersion > 0) {
                        AWSettings.setWatchAndroidVersion(mContext, info.appVersion);
                        Analytics.setPersistentPropertyString("Watch App Version", String.valueOf(info.appVersion));
                    }

                    AWSettings.setWatchManufacturer(mContext, info.manufacturer);
                    AWSettings.setWatchModel(mContext, info.model);
                    // A Mystery form factor leaves the stored value unchanged; any other value
                    // that is not Round is reported to analytics as "Square".
                    if (!info.formFactor.equals(WatchType.Mystery)) { // Mystery watchtype ignored
                        AWSettings.setWatchFormFactor(mContext, info.formFactor);
                        Analytics.setPersistentPropertyString("Watch FormFactor", info.formFactor.equals(WatchType.Round) ? "Round" : "Square");
                    }

                    Analytics.setPersistentPropertyString("Watch OS", info.androidOSDisplayName);
                    Analytics.setPersistentPropertyString("Watch Manufacturer", info.manufacturer);
                    // The model property goes through getDeviceName, so manufacturer "acme" with
                    // model "W1" is recorded as "Acme W1".
                    Analytics.setPersistentPropertyString("Watch Model", getDeviceName(info.manufacturer, info.model));
                } catch (Exception ex) {
                    AWException.log(ex);
                }
                break;
            }
            case SEND_SMS: {
                AWSMSMessage message = (AWSMSMessage) SerializationUtils.fromByteArray(messageData);
                SMSUtils.sendSMS(mContext, message.address, message.message);
                break;
            }
            case SAVE_SHORTCUT_FOR_CONTACT: {
                String json = (String) SerializationUtils.fromByteArray(messageData);
                AWLog.d(json);
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // The JSON must carry a numeric "contactID" and a string "message"; a missing
                    // key or invalid JSON is logged and nothing is saved.
                    long contactID = jsonObj.getLong("contactID");
                    String shortcutMessage = jsonObj.getString("message");
                    AWLog.d("Saving shortcut: " + shortcutMessage);
                    AWSettings.addNewShortcutForContact(mContext, contactID, shortcutMessage);
                } catch (Exception ex) {
                    AWLog.e(ex.toString());
                }
                break;
            }
            case TUTORIAL_STEP_COMPLETE: {
                Step.Descriptor descriptor = (Step.Descriptor) SerializationUtils.fromByteArray(messageData);
                AWTutorialManager.onStepCompletedRemotely(mContext, descriptor);
                break;
            }
            case TUTORIAL_STARTED: {
                String tutorialName = (String) SerializationUtils.fromByteArray(messageData);
                AWTutorialManager.onTutorialStartedRemotely(mContext, tutorialName);
                break;
            }
            // A parsed path with no case here is reported just like an unparseable one, using the
            // raw path string.
            default:
                unknownMessage(pathString);
                return;
        }
    }

    /**
     * Reports the path both to the debug log and as a logged exception, so unknown watch messages
     * also show up in exception logging.
     */
    private void unknownMessage(String pathString) {
        AWLog.d("Unknown Message Received From Watch: " + pathString);
        AWException.log(new Exception("Unknown Message Received From Watch: " + pathString));
    }

    //--------------------------------------------------------------------------------
    // GoogleApiClient.ConnectionCallbacks
    //--------------------------------------------------------------------------------

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after every successful connect, including those started by reconnect, and sends
        // INITIALIZE before settings in the same order reconnect uses.
        sendMessage(ComPath.INITIALIZE, null);
        sendSettings();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension is only logged; nothing here restarts the connection, and a later
        // onWearWatchConnected call goes through reconnect.
        AWLog.e("Connection failed");
    }

    //--------------------------------------------------------------------------------
    // WearManager public methods
    //--------------------------------------------------------------------------------

    /**
     * Sends a message to any connected wearable device.
     * Optionally, you can pass along a serialized object as a method parameter.
     */
    public void sendMessage(ComPath path, Serializable data) {
        // A null data argument sends a null payload instead of serializing null.
        byte[] dataBytes = null;
        if (data != null) {
            dataBytes = SerializationUtils.toByteArray(data);
        }
        sendMessageRaw(path, dataBytes);
    }


    /**
     * Sends a message to any connected wearable device.
     * Optionally, you can pass along the message data as a byte array.
     */
    public void sendMessageRaw(final ComPath path, final byte[] messageBytes) {
        sendMessageWithCallback(path, messageBytes, null);
    }

    /**
     * Sends a message to any connected wearable device.
     * Optionally, you can pass along the message data as a byte array.
     */
    public void sendMessageWithCallback(final ComPath path, final byte[] messageBytes, final ResultCallback<MessageApi.SendMessageResult> callback) {
        AWLog.d("WEAR Sending message to " + path);

        // The node lookup is asynchronous, and sending happens in its callback to whichever nodes
        // are connected then. With no nodes nothing is sent and the caller's callback never runs;
        // with two nodes it runs twice, once per send.
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        List<Node> nodes = getConnectedNodesResult.getNodes();
                        if (nodes != null) {
                            for (Node node : nodes) {
                                // The ComPath's toString value becomes the message path, and the
                                // same byte array is sent to each node.
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path.toString(), messageBytes).setResultCallback(
                                        new ResultCallback<MessageApi.SendMessageResult>() {
                                            @Override
                                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                                AWLog.d("WEAR Result " + sendMessageResult.getStatus());
                                                if (callback != null)
                                                    callback.onResult(sendMessageResult);
                                            }
                                        }
                                );
                            }
                        }
                    }
                });
    }

    public void launchWearApp() {
        sendMessage(ComPath.LAUNCH_APP, null);
    }

    public void putAsset(String path, String contactImageName, Asset asset) {
        // The data item stores the image name under CONTACT_IMAGE_NAME_KEY and the asset under a
        // key equal to that image name.
        PutDataMapRequest dataMap = PutDataMapRequest.create(path);
        dataMap.getDataMap().putString(AWSettingsCommon.CONTACT_IMAGE_NAME_KEY, contactImageName);
        dataMap.getDataMap().putAsset(contactImageName, asset);
        PutDataRequest request = dataMap.asPutDataRequest();
        Wearable.DataApi.putDataItem(mGoogleApiClient, request);
    }

    /**
     * Runs from onConnected, reconnect, the settings broadcast, REQUEST_SETTINGS and
     * REFRESH_REQUEST. It sends the settings JSON, then one thumbnail data item per favorite
     * contact, then the active tutorial, if any.
     */
    private void sendSettings() {
        // make sure taxonomy is loaded before sending settings
        Taxonomy.getTaxonomy(mContext);

        // send settings
        sendMessage(ComPath.SETTINGS, AWSettings.toJson(mContext));

        // Send over favorite contacts
        for (AWContact contact : AWSettings.getFavoriteContacts(mContext)) {
            // Every favorite contact is written to the same CONTACT_IMAGE_PATH, told apart only by
            // its disk image name.
            Asset asset = contact.createThumbnailAsset(mContext);
            putAsset(AWSettingsCommon.CONTACT_IMAGE_PATH, contact.getContactDiskImageName(), asset);
        }

        // notify watch if tutorial is in progress
        AWTutorial tutorial = AWTutorialManager.getActiveTutorial();
        if (tutorial != null) {
            // The tutorial notice is sent on an AsyncTask, so it may reach the watch after the
            // thumbnails queued above.
            propagateTutorialStarted(tutorial);
        }
    }

    /**
     * Holds at most one pending requester; calling requestDebugLogs again before a reply replaces
     * the earlier receiver, which is then never called.
     */
    private DebugLogsReceiver mDebugLogsReceiver = null;
    public void requestDebugLogs(DebugLogsReceiver receiver) {
        mDebugLogsReceiver = receiver;
        sendMessage(ComPath.REQUEST_DEBUG_LOGS, null);
    }

    public void clearDebugLogsReceiver() {
        // After clearing, a late DEBUG_LOGS reply is decoded and discarded.
        mDebugLogsReceiver = null;
    }

    public void sendScreenStatus() {
        // One byte, 1 for unlocked and 0 for locked. The array goes through sendMessage, so it is
        // serialized as an object rather than sent as raw bytes, as it would be through
        // sendMessageRaw.
        boolean isScreenUnlocked = CymenexService.isPhoneUnlocked;
        byte[] bytes = {(byte) (isScreenUnlocked ? 1 : 0)};
        sendMessage(ComPath.PHONE_SCREEN_STATE, bytes);
    }

    public void sendShowLaunchTapArea() {
        sendMessage(ComPath.SHOW_LAUNCH_TAP_AREA, null);
    }

    //--------------------------------------------------------------------------------
    // Tutorial
    //--------------------------------------------------------------------------------

    public void propagateTutorialStepCompleted(final Step.Descriptor descriptor) {
        // The send runs on an AsyncTask worker, which keeps descriptor serialization off the
        // calling thread.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                sendMessage(ComPath.TUTORIAL_STEP_COMPLETE, descriptor);
                return null;
            }
        }.execute();
    }

    public void propagateTutorialStarted(final AWTutorial tutorial) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // Only the tutorial name is sent, the same String form that the TUTORIAL_STARTED
                // case decodes from the watch.
                sendMessage(ComPath.TUTORIAL_STARTED, tutorial.getName());
                return null;
            }
        }.execute();
    }

    //--------------------------------------------------------------------------------
    // Debug
    //--------------------------------------------------------------------------------

    public void fakeDoubleTap() {
        // Debug command without payload, sent from a worker thread like the tutorial messages.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                sendMessage(ComPath.DEBUG_FAKE_DOUBLE_TAP, null);
                return null;
            }
        }.execute();
    }

    public void resetTutorial() {
        // Sent with no payload from an AsyncTask worker, the same way as the other tutorial and
        // debug commands.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                sendMessage(ComPath.RESET_TUTORIAL, null);
                return null;
            }
        }.execute();
    }
}
