/*
 * Runs on the watch as the Wearable listener that receives paths from the phone. It decodes each
 * serialized payload and hands it to settings, notification, tutorial or background-view handlers,
 * while its static helpers send data the other way. Outgoing calls go through the private
 * sendMessage, which builds a fresh GoogleApiClient per call, serializes the payload, sends it to
 * the first connected node and reports the result once through a SendCallback. onCreate installs
 * an exception handler that sends exceptions to the phone by the same route, and onDataChanged
 * stores contact image assets as private PNG files. Shared state lives in static fields: the live
 * instance, whether watch info has been sent, and the phone lock state used for SMS notifications.
 */
package com.cymenex.androidwear.Services;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.androidwear.UI.notifications.AWNotificationsFactory;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.SerializationUtils;
import com.cymenex.coffee.SharedConstants;
import com.cymenex.coffee.models.AWSMSMessage;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.ReceivedSms;
import com.cymenex.coffee.models.WatchInfo;
import com.cymenex.coffee.utils.ContactsHelperShared;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/*
  This is the central service that listens for messages from the phone and redirects it to the correct handler
  For the full list of paths look at the SharedConstants.ComPath class
 */
public class AWMessageListenerService extends WearableListenerService {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
     * alive and callers must check before use.
     */
    public static AWMessageListenerService instance = null;
    /**
     * Flipped by sendWatchInfo and checked when SETTINGS arrives, so watch info goes out at most
     * once per process.
     */
    private static boolean sentWatchInfo = false;
    /**
     * Request code passed both to startResolutionForResult and to the error dialog, so an Activity
     * can match the result it gets back.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Bundle key under which showErrorDialog stores the error code for ErrorDialogFragment to read
     * back.
     */
    private static final String DIALOG_ERROR = "dialog_error";

    /**
     * Written only by PHONE_SCREEN_STATE messages and passed to each SMS notification built from
     * RECEIVED_SMS; until the first state message arrives, notifications get false.
     */
    public static boolean isPhoneUnlocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // WatchExceptionHandler turns each logged exception into a message to the phone, and it is
        // installed before the requests below are started.
        AWException.setExceptionHandler( new WatchExceptionHandler() );
        mUncaughtExceptionHandler = new AWException.AWUncaughtExceptionHandler();
        // Asks the phone for settings on every service creation; the SETTINGS reply handled in
        // onMessageReceived then triggers the one-time watch info send.
        requestSettings(this);
        // Also started again whenever the phone sends INITIALIZE.
        startBackgroundViewService();
        AWLog.d("ComListenerService onCreate Package: " + getApplicationContext().getPackageName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so static callers stop reaching a destroyed service.
        instance = null;
        AWLog.d("ComListenerService onDestroy");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        AWLog.d("WEAR Data changed ");

        try {
            // A dedicated client is built for this callback; WearableListenerService delivers it
            // off the main thread, so blockingConnect and await below are allowed here.
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(AWMessageListenerService.this).addApi(Wearable.API).build();
            // Waits at most 15 seconds; on timeout or failure isConnected is false and the whole
            // buffer is skipped.
            googleApiClient.blockingConnect(15, TimeUnit.SECONDS);

            if (!googleApiClient.isConnected()) {
                AWLog.e("Error connecting GoogleAPIClient");
                return;
            }

            for (DataEvent event : dataEventBuffer) {
                // Only changed items at the contact image path are handled; deletions and items at
                // other paths are ignored.
                if (event.getType() == DataEvent.TYPE_CHANGED && event.getDataItem().getUri().getPath().equals(AWSettingsCommon.CONTACT_IMAGE_PATH)) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    // The data map names the asset key, and the same name is reused as the local
                    // file name below, so a new image sent under the same name replaces the old
                    // file.
                    String assetName = dataMapItem.getDataMap().getString(AWSettingsCommon.CONTACT_IMAGE_NAME_KEY);
                    final Asset asset = dataMapItem.getDataMap().getAsset(assetName);
                    if (asset != null) {
                        InputStream assetInputStream = null;
                        try {
                            // await blocks until the descriptor arrives; an
                            // IllegalArgumentException is logged and leaves the stream null, which
                            // skips this event.
                            assetInputStream = Wearable.DataApi.getFdForAsset(googleApiClient, asset).await().getInputStream();
                        } catch (IllegalArgumentException e) {
                            AWException.log(e);
                        }

                        if (assetInputStream == null) {
                            AWLog.w("Requested an unknown Asset.");
                            continue;
                        }

                        // decodeStream returns null for bytes that are not a decodable image, and
                        // then nothing is written.
                        Bitmap bmp = BitmapFactory.decodeStream(assetInputStream);
                        assetInputStream.close();
                        if (bmp != null) {
                            try {
                                // MODE_PRIVATE writes into the app's private files directory and
                                // replaces any earlier file of the same name.
                                FileOutputStream fos = openFileOutput(assetName, Context.MODE_PRIVATE);
                                try {
                                    // PNG is lossless, so the quality argument does not change the
                                    // output; the finally block closes the file even if compress
                                    // throws.
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } finally {
                                    fos.close();
                                }
                            } catch (Exception e) {
                                AWException.log(e);
                            }
                        }
                    } else {
                        AWLog.d("Event Asset is null");
                    }
                }
            }
            // The client is released only after every event in the buffer has been processed.
            googleApiClient.disconnect();
        } catch (Exception e) {
            // Any other failure, including a failed close of the asset stream, is logged and ends
            // processing of the remaining events.
            AWException.log(e);
        }
    }

    /**
     * Receives either the decoded bitmap or a signal that the asset could not be read or decoded.
     */
    protected interface LoadBitmapListener
    {
        void onLoaded(Bitmap bitmap);
        void onErrorLoading();
    }

    /**
     * Main-thread counterpart of the asset reading in onDataChanged: it connects a new client,
     * requests the descriptor with a result callback, decodes it and reports through the listener.
     * A null asset throws at once, before any client is built.
     */
    public void loadBitmapFromAsset(final Asset asset, final LoadBitmapListener listener) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(AWMessageListenerService.this).addApi(Wearable.API).build();

        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
        {
            @Override
            public void onConnected(Bundle connectionHint)
            {
                // This runs on the main thread, where await is not allowed, so the result comes
                // through a callback.
                Wearable.DataApi.getFdForAsset(googleApiClient, asset).setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>()
                {
                    @Override
                    public void onResult(DataApi.GetFdForAssetResult result)
                    {
                        try
                        {
                            InputStream assetInputStream = result.getInputStream();

                            // The client is released as soon as the stream is in hand, before
                            // decoding starts.
                            googleApiClient.disconnect();
                            if (assetInputStream == null)
                            {
                                AWLog.w("Requested an unknown Asset.");
                                listener.onErrorLoading();
                            }
                            else
                            {
                                // A null bitmap means the bytes were not a decodable image, and
                                // that is reported as an error.
                                Bitmap b = BitmapFactory.decodeStream(assetInputStream);
                                assetInputStream.close();
                                if (b != null)
                                    listener.onLoaded(b);
                                else
                                    listener.onErrorLoading();
                            }
                        }
                        catch(Exception ex)
                        {
                            AWLog.e("Error loading asset");
                            AWException.log(ex);
                            listener.onErrorLoading();
                        }
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int cause)
            {
                // A suspended connection is reported as a load error, with no retry.
                listener.onErrorLoading();
            }
        }
        );
        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
        {
            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                // A failed connection is reported as a load error, with no retry.
                listener.onErrorLoading();
            }
        }
        );
        // connect returns immediately; every result arrives through the callbacks registered
        // above.
        googleApiClient.connect();
    }

    /**
     * Sends an exception from WEAR to the phone
     */
    public static void logException(final Exception ex, final Context ctx) {
        // Each helper from here on builds its payload on an AsyncTask worker and hands it to
        // sendMessage, which starts a connection and returns; the send itself completes later in
        // callbacks.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                sendMessage(SharedConstants.ComPath.LOG_EXCEPTION, ex, ctx);
                return null;
            }
        }.execute();
    }

    /**
     * Calls sendMessage on the calling thread without an AsyncTask and reports the outcome through
     * sendCallback; WatchExceptionHandler uses it for uncaught exceptions.
     */
    public static void logExceptionSynchronous(final Exception ex, final Context ctx, final SendCallback sendCallback) {
        sendMessage(SharedConstants.ComPath.LOG_EXCEPTION, ex, ctx, sendCallback);
    }

    public static void logExceptionWithMessage(final Exception ex, final String tag, final String message, final Context ctx) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Exception, tag and message travel together in one serializable holder.
                SharedConstants.ExceptionTagAndMessage exceptionTagAndMessage = new SharedConstants.ExceptionTagAndMessage();
                exceptionTagAndMessage.ex = ex;
                exceptionTagAndMessage.tag = tag;
                exceptionTagAndMessage.message = message;
                sendMessage(SharedConstants.ComPath.LOG_EXCEPTION_WITH_MESSAGE, exceptionTagAndMessage, ctx);
                return null;
            }
        }.execute();
    }

    public static void trackEvent(final String event, final JSONObject properties, final Context ctx) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SharedConstants.EventTagAndParams eventTagAndParams = new SharedConstants.EventTagAndParams();
                eventTagAndParams.event = event;
                // JSONObject is not Serializable, so the properties travel as their JSON text, or
                // as null when none are given.
                eventTagAndParams.paramsJSON = properties != null ? properties.toString() : null;
                sendMessage(SharedConstants.ComPath.TRACK_EVENT, eventTagAndParams, ctx);
                return null;
            }
        }.execute();
    }

    public static void incrementPersistentProperty(final String property, final Context ctx) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The payload is only the property name string.
                sendMessage(SharedConstants.ComPath.INCREMENT_PERSISTENT_PROPERTY, property, ctx);
                return null;
            }
        }.execute();
    }

    public static void setPersistentProperty(final String property, final String value, final Context ctx) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Name and value are paired in one serializable holder for the
                // SET_PERSISTENT_PROPERTY path.
                SharedConstants.PropertyNameAndValue propertyNameAndValue = new SharedConstants.PropertyNameAndValue();
                propertyNameAndValue.name = property;
                propertyNameAndValue.value = value;
                sendMessage(SharedConstants.ComPath.SET_PERSISTENT_PROPERTY, propertyNameAndValue, ctx);
                return null;
            }
        }.execute();
    }

    /**
     * Fills device fields from Build and the form factor from AWBackgroundViewService.watchType;
     * if the package lookup fails, the error is logged and appVersion keeps whatever WatchInfo
     * starts with.
     */
    public static WatchInfo createWatchInfo(Context c) {
        WatchInfo watchInfo = new WatchInfo();
        watchInfo.manufacturer = Build.MANUFACTURER;
        watchInfo.model = Build.MODEL;
        watchInfo.formFactor = AWBackgroundViewService.watchType;
        watchInfo.androidOSDisplayName = Build.VERSION.RELEASE;
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // versionCode is the integer build number, not the display version name.
            watchInfo.appVersion = pInfo.versionCode;

        } catch (Exception e) {
            AWException.log(e);
        }

        return watchInfo;
    }


    public static void sendWatchInfo(final Context ctx) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The flag is set when the send starts, whatever its outcome, so later SETTINGS
                // messages do not trigger another send.
                sentWatchInfo = true;
                sendMessage(SharedConstants.ComPath.WATCH_INFO, createWatchInfo(ctx), ctx);
                return null;
            }
        }.execute();
    }


    /**
     * Requests the settings from the phone
     */
    public static void requestSettings(final Context ctx) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The path alone makes up the request; no payload is attached.
                sendMessage(SharedConstants.ComPath.REQUEST_SETTINGS, null, ctx);
                return null;
            }
        }.execute();
    }

    /**
     * Ask coffee to create a shortcut to the given contact with the given message
     */
    public static void saveShortcutForContact(final Context ctx, final long contactID, final String message) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The shortcut data goes as JSON text because JSONObject itself cannot be
                // serialized; a failed put is logged and whatever was added is still sent.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("contactID", contactID);
                    jsonObject.put("message", message);
                } catch (Exception e) {
                    AWException.log(e);
                }

                sendMessage(SharedConstants.ComPath.SAVE_SHORTCUT_FOR_CONTACT, jsonObject.toString(), ctx);
                return null;
            }
        }.execute();
    }

    /**
     * This is used to request a data refresh from the phone
     *
     * @param ctx
     */
    public static void requestRefresh(final Context ctx) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The path alone makes up the request; no payload is attached.
                sendMessage(SharedConstants.ComPath.REFRESH_REQUEST, null, ctx);
                return null;
            }
        }.execute();
    }

    public static void sendWatchType(final Context ctx) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    public static void openOnPhone(final Context ctx, final String address) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                sendMessage(SharedConstants.ComPath.OPEN_ON_PHONE, address, ctx);
                return null;
            }
        }.execute();
    }

    public static void openCoffeeAppOnPhone(final Context context, final String pageToLaunch) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                sendMessage(SharedConstants.ComPath.OPEN_COFFEE_APP_ON_PHONE, pageToLaunch, context);
                return null;
            }
        }.execute();
    }

    public static void markSMSRead(final Context context, String address, final String message) {
        // The address is canonicalized on the calling thread so the same key is used both to drop
        // the local entry and in the message to the phone.
        final String key = ContactsHelperShared.canonicalizePhoneNumber(address);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The local entry for this contact is removed before the send, so it is gone even
                // if the phone cannot be reached.
                AWBackgroundViewService.getContactIDtoMessageMap().remove(key);
                SharedConstants.AddressAndMessage addressAndMessage = new SharedConstants.AddressAndMessage();
                addressAndMessage.canonicalizedAddress = key;
                addressAndMessage.message = message;
                sendMessage(SharedConstants.ComPath.MARK_SMS_READ, addressAndMessage, context);

                return null;
            }
        }.execute();
    }

    public static void sendSMS(final Context context, String address, String message, final SendCallback cb) {
        // Address and message are packed before the task starts; cb receives the result of
        // delivering this message to the node, not of sending the SMS itself.
        final AWSMSMessage sms = new AWSMSMessage();
        sms.address = address;
        sms.message = message;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                sendMessage(SharedConstants.ComPath.SEND_SMS, sms, context, cb);
                return null;
            }
        }.execute();
    }

    public static void sendDebugLog(final Context context, final String log ) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The log text is sent as a plain String payload on the DEBUG_LOG path.
                sendMessage(SharedConstants.ComPath.DEBUG_LOG, log, context );
                return null;
            }
        }.execute();
    }

    public static void propagateTutorialStepCompleted(final Context ctx, final AWTutorial.Step.Descriptor stepDescriptor)
    {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                sendMessage(SharedConstants.ComPath.TUTORIAL_STEP_COMPLETE, stepDescriptor, ctx);
                return null;
            }
        }.execute();
    }

    public static void propagateTutorialStarted(final Context ctx, final AWTutorial tutorial) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Only the tutorial name is sent, the same String form the TUTORIAL_STARTED case
                // in onMessageReceived expects from the phone.
                sendMessage(SharedConstants.ComPath.TUTORIAL_STARTED, tutorial.getName(), ctx);
                return null;
            }
        }.execute();
    }

    /**
     * Hands the tutorial's start and finished steps on to the phone.
     */
    public static final AWTutorialManager.TutorialSynchronizer TUTORIAL_SYNCHRONIZER = new AWTutorialManager.TutorialSynchronizer() {
        @Override
        public void onTutorialStarted(Context ctx, AWTutorial tutorial) {
            propagateTutorialStarted(ctx, tutorial);
        }

        @Override
        public void onStepCompleted(Context ctx, AWTutorial.Step.Descriptor stepDescriptor) {
            propagateTutorialStepCompleted(ctx, stepDescriptor);
        }
    };

    /**
     * Outcome of one send; sendMessage wraps it in CallbackOnce so at most one of the two methods
     * fires per send.
     */
    public interface SendCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Forwards only the first outcome to the wrapped callback and drops later ones, so a
     * suspension after a failure, or a failure after a success, is not reported twice. A null
     * wrapped callback is allowed and simply ignored.
     */
    private static class CallbackOnce implements SendCallback {
        private SendCallback cb;
        private boolean alreadyCalled;

        public CallbackOnce(SendCallback cb) {
            this.cb = cb;
            this.alreadyCalled = false;
        }

        @Override
        public synchronized void onSuccess() {
            // The synchronized method and the flag together stop two threads from both passing
            // this check.
            if (!alreadyCalled) {
                alreadyCalled = true;
                if (cb != null) {
                    cb.onSuccess();
                }
            }
        }

        @Override
        public synchronized void onFailure() {
            // Same guard as onSuccess, so whichever outcome comes first wins.
            if (!alreadyCalled) {
                alreadyCalled = true;
                if (cb != null) {
                    cb.onFailure();
                }
            }
        }
    }

    /**
     * Overload with no callback, so no caller learns the result.
     */
    private static void sendMessage(final SharedConstants.ComPath path, final Serializable payload, final Context ctx) {
        sendMessage(path, payload, ctx, null);
    }

    /**
     * Each call builds its own client, so sends share no connection state; the flow is connect,
     * serialize, fetch connected nodes, send to the first node, then report and disconnect.
     */
    private static void sendMessage(final SharedConstants.ComPath path,
                                    final Serializable payload,
                                    final Context ctx,
                                    SendCallback callback) {
        // Every failure route below reports through cb, so several failure callbacks for one send
        // collapse into a single report.
        final SendCallback cb = new CallbackOnce(callback);

        try {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(ctx).addApi(Wearable.API).build();
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // The payload is serialized once per send, inside the connection callback.
                    final byte[] payloadBytes = SerializationUtils.toByteArray(payload);
                    Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                            List<Node> nodes = getConnectedNodesResult.getNodes();
                            Iterator<Node> i = nodes.iterator();
                            // Only the first node in the list receives the message and any others
                            // are ignored; with no connected node, the send fails at once.
                            if (i.hasNext()) {
                                Node node = i.next();
                                AWLog.e("WEAR sending " + path + " to " + node);
                                Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), path.toString(), payloadBytes).setResultCallback(
                                        new ResultCallback<MessageApi.SendMessageResult>() {
                                            @Override
                                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                                AWLog.d("WEAR Result " + sendMessageResult.getStatus());
                                                if (sendMessageResult.getStatus().isSuccess()) {
                                                    cb.onSuccess();
                                                } else {
                                                    cb.onFailure();
                                                }
                                                // Disconnecting after the report keeps the client
                                                // alive exactly as long as this send.
                                                googleApiClient.disconnect();
                                            }
                                        }
                                );
                            } else {
                                cb.onFailure();
                                googleApiClient.disconnect();
                            }
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i) {
                    // A suspension counts as failure; the client is left as it is.
                    cb.onFailure();
                    AWLog.e("Failed to connect to GoogleApiClient (onConnectionSuspended). cause: " + i);
                }
            });
            googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // Failure is reported first; the resolution or dialog below applies only when
                    // ctx is an Activity, so calls from this service or other contexts only log.
                    cb.onFailure();
                    if (ctx instanceof Activity) {
                        Activity caller = (Activity) ctx;
                        if (connectionResult.hasResolution()) {
                            try {
                                // Lets Google Play services show its own resolution screen; the
                                // Activity receives the outcome under REQUEST_RESOLVE_ERROR.
                                connectionResult.startResolutionForResult(caller, REQUEST_RESOLVE_ERROR);
                            } catch (Exception e) {
                                AWException.log(e);
                                // If starting the resolution throws, the client tries to connect
                                // again; cb has already reported failure, so a later success is
                                // not passed on.
                                googleApiClient.connect();
                            }
                        } else {
                            // Show dialog using GooglePlayServicesUtil.getErrorDialog()
                            showErrorDialog(caller, connectionResult.getErrorCode());
                        }
                    }
                    AWLog.e("Failed to connect to GoogleApiClient (onConnectionFailed). cause: " + connectionResult.getErrorCode());
                }
            });
            // connect returns at once, and everything registered above runs later in callbacks.
            googleApiClient.connect();
        } catch (Exception ex) {
            // Only errors while building the client or starting the connection land here.
            AWException.log(ex);
            cb.onFailure();
        }
    }

    /**
     * The error code goes into fragment arguments, which the framework keeps when it recreates the
     * fragment.
     */
    private static void showErrorDialog(Activity act, int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();        // Create a fragment for the error dialog
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(act.getFragmentManager(), "errordialog");
    }

    // A fragment to display an error dialog
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // GooglePlayServicesUtil builds the standard dialog for this error code, with
            // REQUEST_RESOLVE_ERROR as the request code for any action it starts.
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // do nothing
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        AWLog.d("ComListenerService onPeerConnected");

    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        AWLog.d("ComListenerService onPeerDisconnected");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        try {
            String pathString = messageEvent.getPath();
            AWLog.d("Watch WEAR Received Message " + pathString);

            // parse returns null for any path that is not a ComPath; such messages are logged and
            // passed to AWException.log.
            SharedConstants.ComPath path = SharedConstants.ComPath.parse(pathString);
            if (path == null) {
                unknownMessage(pathString);
                return;
            }


            switch (path) {

                case SETTINGS:
                    // Each case decodes the payload with SerializationUtils and casts it to the
                    // type expected for that path; a wrong type throws ClassCastException, which
                    // the catch at the bottom logs.
                    String settingsString = (String) SerializationUtils.fromByteArray(messageEvent.getData());
                    AWSettingsCommon.setFromJson(settingsString, this);
                    // Watch info goes out once per process, after the first settings arrive.
                    if (!sentWatchInfo) {
                        sendWatchInfo(this);
                    }
                    break;

                case RECEIVED_SMS:
                    ArrayList<ReceivedSms> smses = (ArrayList<ReceivedSms>) SerializationUtils.fromByteArray(messageEvent.getData());

                    // Each SMS in the batch gets its own notification, built with the last known
                    // phone lock state.
                    for (ReceivedSms sms : smses) {
                        AWNotificationsFactory.createSMSNotification(getApplicationContext(), sms, isPhoneUnlocked);
                    }
                    break;


                case INITIALIZE:
                    // Starting an already running service only delivers another start request to
                    // it.
                    startBackgroundViewService();
                    break;

                case TUTORIAL_STEP_COMPLETE: {
                    Serializable stepSerializable = SerializationUtils.fromByteArray(messageEvent.getData());
                    AWTutorialManager.onStepCompletedRemotely(this, (AWTutorial.Step.Descriptor) stepSerializable);
                    break;
                }

                case TUTORIAL_STARTED: {
                    Serializable tutorialName = SerializationUtils.fromByteArray(messageEvent.getData());
                    AWTutorialManager.onTutorialStartedRemotely(this, (String) tutorialName);
                    break;
                }
                case DEBUG_FAKE_DOUBLE_TAP:
                    AWActivitySendMessageFlow.showFlow(this, true);
                    break;

                case RESET_TUTORIAL: {
                    // Completed tutorials are cleared before the reply tutorial starts and the
                    // getting-started notification is posted.
                    AWTutorialManager.clearCompletedTutorials(this);
                    AWTutorialManager.startTutorial(this, AWTutorialManager.TUTORIAL_REPLY, null);
                    AWNotificationsFactory.postLetsGetStartedTutorialNotification(this);
                    break;
                }

                case PHONE_SCREEN_STATE:
                    byte[] status = (byte[]) SerializationUtils.fromByteArray(messageEvent.getData());
                    // The first byte of the array is 1 when the phone is unlocked; any other value
                    // sets the flag false, and an empty array throws and is logged.
                    isPhoneUnlocked = status[0] == 0x01;
                    break;

                case CANCEL_NOTIFICATION:
                    ArrayList<String> attrs = (ArrayList<String>) SerializationUtils.fromByteArray(messageEvent.getData());
                    // The list of strings is handed on unchanged; matching it against
                    // notifications happens in AWNotificationsFactory.
                    AWNotificationsFactory.cancelNotificationByContent(this, attrs);
                    break;

                case SHOW_LAUNCH_TAP_AREA:
                    try {
                        AWBackgroundViewService.showTapArea();
                    } catch (Exception e) {
                        AWException.log(e);
                    }
                    break;

                case REQUEST_DEBUG_LOGS: {
                    // The watch log is collected under the WATCH label and sent back directly
                    // rather than through an AsyncTask, since sendMessage only starts a connection
                    // and returns.
                    String logs = AWLog.createLogString("WATCH", this);
                    sendMessage(SharedConstants.ComPath.DEBUG_LOGS, logs, this );
                }
                break;

                default:
                    // Paths that parse but have no case here are reported the same way as
                    // unparseable ones.
                    unknownMessage(pathString);
            }
        } catch (Exception e) {
            // Any decoding, cast or handler error for one message is logged and the service keeps
            // running.
            AWException.log(e);
        }

    }

    private void unknownMessage(String pathString) {
        AWLog.d("Unknown Message Received From Phone: " + pathString);
        // Besides the debug line, a new exception carrying the path is handed to AWException.log.
        AWException.log(new Exception("Unknown Message Received From Phone: " + pathString));
    }

    private void startBackgroundViewService() {
        try {
            Intent serviceIntent = new Intent(getApplicationContext(), AWBackgroundViewService.class);
            // A failure to start the background service is only logged.
            getApplicationContext().startService(serviceIntent);
        } catch (Exception e) {
            AWException.log(e);
        }
    }


    // Watch exception handler implementation.
    private class WatchExceptionHandler implements AWException.ExceptionHandler {
        /**
         * Maximum number of links of a cause chain copied into what is sent to the phone.
         */
        public static final int DEPTH = 5;

        /**
         * Rebuilds t and up to depth minus one of its causes as plain Exception objects that keep
         * class name, message and stack trace. With DEPTH 5, a chain A caused by B caused by C
         * yields three Exceptions, and a chain of seven links is cut after the fifth, whose cause
         * becomes null.
         */
        private Exception serializableThrowable(Throwable t, int depth) {
            Exception result = null;
            if (t != null && (depth > 0)) {
                // The message becomes the simple class name, a colon, then the original message,
                // so the type is still visible after the class is replaced.
                result = new Exception(t.getClass().getSimpleName() + ": " + t.getMessage(), serializableThrowable(t.getCause(), depth - 1));
                result.setStackTrace(t.getStackTrace());
            }
            return result;
        }

        @Override
        public void log(Exception e) {
            // Goes out asynchronously through logException.
            logException(serializableThrowable(e, DEPTH), AWMessageListenerService.this);
        }

        @Override
        public void logWithMessage(Exception ex, String tag, String message) {
            // Goes out asynchronously with the tag and message attached.
            logExceptionWithMessage(serializableThrowable(ex, DEPTH), tag, message, AWMessageListenerService.this);
        }

        @Override
        public void logUncaughtException(Thread thread, Throwable ex) {
            // Uses logExceptionSynchronous, which starts the send on the current thread instead of
            // queuing an AsyncTask; both outcomes are ignored.
            logExceptionSynchronous(serializableThrowable(ex, DEPTH), AWMessageListenerService.this, new SendCallback() {
                @Override
                public void onSuccess() { }

                @Override
                public void onFailure() { }
            });
        }
    }


    // Have some fields to shepherd the uncaught exception to the phone.
    AWException.AWUncaughtExceptionHandler mUncaughtExceptionHandler;
}
