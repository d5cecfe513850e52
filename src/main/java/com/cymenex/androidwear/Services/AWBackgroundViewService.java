/*
 * Keeps a tiny transparent overlay window on the watch that acts as a quick-launch touch target
 * and records whether the screen is round or square. onCreate inflates a WatchViewStub and adds it
 * to the WindowManager as a 1x1 window. addBackgroundServiceView then sizes and places it for the
 * app launch method, and does so again whenever the common settings broadcast arrives. Holding a
 * finger on the overlay for 250 ms opens the send-message flow, while lifting, cancelling or
 * leaving the area first aborts it. The static instance field lets static helpers reach the
 * running service; it is set in onCreate and cleared in onDestroy.
 */
package com.cymenex.androidwear.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymenex.androidwear.R;
import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.androidwear.UI.notifications.AWNotificationsFactory;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.AWTutorialManager;
import com.cymenex.coffee.models.AWSettingsCommon;
import com.cymenex.coffee.models.AWTutorial;
import com.cymenex.coffee.models.ReceivedSms;
import com.cymenex.coffee.models.WatchType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AWBackgroundViewService extends Service {

    /**
     * Static screen shape, starting as Mystery and replaced with Round or Rect once the overlay
     * receives window insets; addBackgroundServiceView reads it to decide whether to rotate the
     * view.
     */
    public static WatchType watchType = WatchType.Mystery;
    AWException.AWUncaughtExceptionHandler mUncaughtExceptionHandler;
    private View backgroundServiceView;
    private WatchViewStub backgroundWatchViewStub;
    private WindowManager windowManager;
    private AWAccelerometerListener accelerometerListener;
    /**
     * Milliseconds a finger must stay down on the overlay before the send-message flow opens.
     */
    private final long ACTIVATION_TIME = 250;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver settingsBroadcastReceiver;
    private String formFactor;
    /**
     * Handler and runnable of the pending long-press launch; the paths that end a press remove the
     * callback and set both back to null.
     */
    private Handler tapTimeoutHandler;
    private Runnable tapTimeoutRunnable;
    /**
     * Set in onCreate and cleared in onDestroy; the static helpers below reach the service through
     * it.
     */
    private static AWBackgroundViewService instance = null;
    private Map<String, ReceivedSms> contactIDtoMessageMap = new HashMap<String, ReceivedSms>();

    /**
     * Returns the running service's own map, so callers' changes are seen by the service; with no
     * instance it hands back a new empty map on each call, and writes to that map are lost.
     */
    public static Map<String, ReceivedSms> getContactIDtoMessageMap() {
        if (instance != null) {
            return instance.contactIDtoMessageMap;
        } else {
            return new HashMap<String, ReceivedSms>();
        }
    }

    /**
     * Stores the accelerometer listener's service object once the bind made in onCreate completes,
     * and drops it when the connection is lost.
     */
    private ServiceConnection shakeDetectorServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the accelerometer listener, cast the IBinder and get its instance
            AWAccelerometerListener.LocalBinder binder = (AWAccelerometerListener.LocalBinder) service;
            accelerometerListener = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            accelerometerListener = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind to this service; it runs only as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which rebuilds
        // the overlay through onCreate.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        instance = this;
        mUncaughtExceptionHandler =
                new AWException.AWUncaughtExceptionHandler();
        Log.d("ViewService", "Starting service");


        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the stub becomes the root of its own overlay window;
            // its round or square layout arrives later through the inflated listener.
            backgroundWatchViewStub = (WatchViewStub) li.inflate(R.layout.cymenex_background_service, null);

            backgroundWatchViewStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                @Override
                public void onLayoutInflated(WatchViewStub watchViewStub) {
                    // Runs only after the stub has picked its layout, so backgroundServiceView
                    // stays null until then; showTapArea depends on it being set.
                    backgroundServiceView = watchViewStub.findViewById(R.id.background_service_view);
                    backgroundServiceView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

                            // The insets report the screen shape; the result is saved both to the
                            // common settings and as the "Round Watch" persistent property.
                            if (insets.isRound()) {
                                Log.d("ViewService", "Round");
                                watchType = WatchType.Round;
                            } else {
                                Log.d("ViewService", "Square");
                                watchType = WatchType.Rect;
                            }

                            AWSettingsCommon.setWatchFormFactor(AWBackgroundViewService.this, watchType);
                            AWMessageListenerService.setPersistentProperty("Round Watch", insets.isRound() ? "true" : "false", AWBackgroundViewService.this);
                            return insets;
                        }
                    });

                    try {
                        backgroundWatchViewStub.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Down starts a vibration and schedules the launch ACTIVATION_TIME
                                // later; ending the press before then cancels both, so only a hold
                                // of at least 250 ms opens the flow.
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        vibrate(true);
                                        tapTimeoutRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                AWActivitySendMessageFlow.showFlow(AWBackgroundViewService.this, true);
                                            }
                                        };

                                        tapTimeoutHandler = new Handler();
                                        tapTimeoutHandler.postDelayed(tapTimeoutRunnable, ACTIVATION_TIME);
                                        break;
                                    // Delivered because of FLAG_WATCH_OUTSIDE_TOUCH when a touch
                                    // lands outside this window, so a tap elsewhere on the screen
                                    // cancels any pending launch.
                                    case MotionEvent.ACTION_OUTSIDE:
                                        vibrate(false);
                                        if (tapTimeoutHandler != null || tapTimeoutRunnable != null) {
                                            tapTimeoutHandler.removeCallbacks(tapTimeoutRunnable);
                                            tapTimeoutRunnable = null;
                                            tapTimeoutHandler = null;
                                        }
                                        break;
                                    case MotionEvent.ACTION_MOVE: {

                                        // A move whose point falls outside the stub's hit
                                        // rectangle is handled like lifting the finger.
                                        Rect hitRect = new Rect();
                                        backgroundWatchViewStub.getHitRect(hitRect);
                                        if (hitRect.contains((int) event.getX(), (int) event.getY()) == false) {
                                            vibrate(false);
                                            if (tapTimeoutHandler != null || tapTimeoutRunnable != null) {
                                                tapTimeoutHandler.removeCallbacks(tapTimeoutRunnable);
                                                tapTimeoutRunnable = null;
                                                tapTimeoutHandler = null;
                                            }
                                        }
                                        break;
                                    }
                                    // pass through to ACTION_UP on purpose
                                    case MotionEvent.ACTION_CANCEL:
                                    case MotionEvent.ACTION_UP: {
                                        vibrate(false);
                                        if (tapTimeoutHandler != null || tapTimeoutRunnable != null) {
                                            tapTimeoutHandler.removeCallbacks(tapTimeoutRunnable);
                                            tapTimeoutRunnable = null;
                                            tapTimeoutHandler = null;
                                        }
                                        break;
                                    }
                                }
                                // Returning false leaves the event unconsumed.
                                return false;
                            }
                        });
                    } catch (Exception e) {
                        AWException.log(e);
                    }

                }
            });

            // TYPE_PHONE puts the view in an overlay above other apps; not focusable keeps key
            // input with the app below, and not touch modal passes touches outside the window to
            // the windows behind.
            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSPARENT);


            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            // Start with a minimal 1x1 view
            windowParams.width = 1;
            windowParams.height = 1;
            // Moves the window up by half the display height, e.g. a 320-pixel-high display gives
            // y = -160.
            windowParams.y = (outMetrics.heightPixels / 2) * -1;
            // The view has to be added here first, because addBackgroundServiceView only updates
            // the layout of an already added view.
            windowManager.addView(backgroundWatchViewStub, windowParams);

            // Add quick launch
            AWSettingsCommon.AppLaunchMethod method = AWSettingsCommon.getAppLaunchMethod(this);
            // Passes whatever the static watchType holds at this moment; the settings receiver
            // below applies the layout again later with the then-current value.
            addBackgroundServiceView(method, watchType);

            Intent intent = new Intent(this, AWAccelerometerListener.class);
            // BIND_AUTO_CREATE creates the accelerometer listener if it is not running; the
            // matching unbind is in onDestroy.
            bindService(intent, shakeDetectorServiceConnection, Context.BIND_AUTO_CREATE);

            settingsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    AWSettingsCommon.AppLaunchMethod method = AWSettingsCommon.getAppLaunchMethod(AWBackgroundViewService.this);
                    addBackgroundServiceView(method, watchType);
                }
            };

            // Registered with the local broadcast manager, so only broadcasts sent inside this app
            // re-run the layout; unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(settingsBroadcastReceiver,
                    new IntentFilter(AWSettingsCommon.SETTINGS_COMMON_CHANGED_BROADCAST)
            );

            AWTutorialManager.init(this, AWMessageListenerService.TUTORIAL_SYNCHRONIZER);

            // The reply tutorial counts as pending until the tutorial manager reports it
            // completed.
            boolean showGetStartedTutorial = !AWTutorialManager.isTutorialCompleted(AWTutorialManager.TUTORIAL_REPLY);
            try {
                if (showGetStartedTutorial) {
                    // Each creation while the tutorial is pending bumps a stored counter; once the
                    // returned count is above 2 the tutorial is skipped and an analytics event
                    // records it, so the get-started notification stops reappearing on every
                    // restart.
                    int numTutorialNotifications = AWSettingsCommon.incrementNumGetStartedTutorialNotifications(this);
                    if (numTutorialNotifications > 2) {
                        AWTutorialManager.skipTutorial(this, AWTutorialManager.TUTORIAL_REPLY);
                        showGetStartedTutorial = false;

                        AWMessageListenerService.trackEvent("Skip Tutorial From Spamming", new JSONObject(), this);
                    }
                }
            } catch (Exception e) {
                AWException.log(e);
            }

            if (showGetStartedTutorial) {
                AWNotificationsFactory.postLetsGetStartedTutorialNotification(getApplicationContext());

                // The "Started Tutorial" event is sent only when no tutorial is already active, so
                // one still in progress is not tracked again.
                if (AWTutorialManager.getActiveTutorial() == null &&
                        !AWTutorialManager.isTutorialCompleted(AWTutorialManager.TUTORIAL_REPLY)) {

                    try {
                        JSONObject props = new JSONObject();
                        props.put("Tutorial Name", AWTutorialManager.TUTORIAL_REPLY);
                        AWMessageListenerService.trackEvent("Started Tutorial", props, this);
                    } catch (Exception e) {
                        AWException.log(e);
                    }
                }

                // On completion the tutorial notification is removed and replaced with the
                // quick-launch notification.
                AWTutorialManager.startTutorial(this, AWTutorialManager.TUTORIAL_REPLY, new AWTutorial.OnCompletedCallback() {
                    @Override
                    public void onCompleted(final Context ctx) {
                        AWNotificationsFactory.clearReplyTutorialNotification(ctx);
                        AWNotificationsFactory.postQuickLaunchNotification(AWBackgroundViewService.this);
                    }
                });
            } else {
                // Without the tutorial, the quick-launch notification is posted only while a
                // stored flag says it has not been posted yet.
                if (!AWSettingsCommon.getHasPostedQuickLaunchNotification(this)) {
                    AWNotificationsFactory.postQuickLaunchNotification(this);
                }
            }

        } catch (Exception e) {
            // Any failure during setup is logged instead of crashing the service.
            AWException.log(e);
        }
    }

    private void vibrate(boolean start) {
        Vibrator v = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        if (start == true) {
            // Values are off and on durations in milliseconds: no delay, buzz 25 ms, pause 250 ms,
            // buzz 25 ms; -1 plays the pattern once without repeating.
            long[] pattern = {0, 25, 250, 25};
            v.vibrate(pattern, -1);
        } else {
            // Stops any pattern still playing, e.g. when the press ends before the second buzz.
            v.cancel();
        }
    }

    /**
     * Builds new layout parameters for the chosen launch method and applies them to the window
     * added in onCreate; because each call starts from fresh parameters, earlier size and gravity
     * do not carry over.
     */
    private void addBackgroundServiceView(AWSettingsCommon.AppLaunchMethod method, WatchType watchType) {
        try {
            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSPARENT);


            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            switch (method) {
                // Methods that do not use the touch area shrink the window to a 1x1 pixel shifted
                // up by half the display height.
                case DISABLED:
                    windowParams.width = 1;
                    windowParams.height = 1;
                    windowParams.y = (outMetrics.heightPixels / 2) * -1;
                    break;
                case FLICK:
                    windowParams.width = 1;
                    windowParams.height = 1;
                    windowParams.y = (outMetrics.heightPixels / 2) * -1;
                    break;
                case DOUBLE_TAP_WATCH:
                    windowParams.width = 1;
                    windowParams.height = 1;
                    windowParams.y = (outMetrics.heightPixels / 2) * -1;
                    break;
                // The touch-screen methods keep WRAP_CONTENT and pin the window to a top corner;
                // on a round screen the stub is rotated, 135 degrees for the left corner and 45
                // for the right.
                case TOUCH_SCREEN_LEFT:
                    windowParams.gravity = Gravity.TOP | Gravity.LEFT;
                    if (watchType == WatchType.Round) {
                        backgroundWatchViewStub.setRotation(135);
                    }
                    break;
                case TOUCH_SCREEN_RIGHT:
                    windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    if (watchType == WatchType.Round) {
                        backgroundWatchViewStub.setRotation(45);
                    }
                    break;
                default:
                    AWLog.d("Unknown Launch Method");
                    break;
            }
            // Throws if the view is not attached to the window manager; the catch below logs that.
            windowManager.updateViewLayout(backgroundWatchViewStub, windowParams);
        } catch (Exception e) {
            AWException.log(e);
        }
    }

    public AWBackgroundViewService() {
    }

    @Override
    public void onDestroy() {
        // Stops listening for settings, releases the accelerometer binding, clears the static
        // instance so the helpers stop using this service, then removes the overlay window.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsBroadcastReceiver);
        unbindService(shakeDetectorServiceConnection);
        instance = null;
        windowManager.removeView(backgroundWatchViewStub);
        super.onDestroy();
    }

    /**
     * Saves a message shortcut for a contact through the running instance and shows a short
     * "Shortcut Saved" toast; exceptions are logged.
     */
    public static void saveContactShortcut(long contactID, String message) {
        try {

            AWMessageListenerService.saveShortcutForContact(instance, contactID, message);
            CharSequence text = "Shortcut Saved";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(instance, text, duration);
            toast.show();
        } catch (Exception e) {
            AWException.log(e);
        }
    }

    /**
     * Flashes the overlay background blue for 2 seconds to show where to tap; both colour changes
     * are posted to the main looper, so callers on any thread can use it.
     */
    public static void showTapArea() {
        if (instance != null) {

            // Change the color to blue
            Handler handlerChangeColor = new Handler(instance.getApplicationContext().getMainLooper());
            handlerChangeColor.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        instance.backgroundServiceView.setBackgroundColor(Color.BLUE);
                    } catch (Exception e) {
                        AWException.log(e);
                    }
                }
            });

            // Change the color back to transparent
            Handler handlerChangeColorBack = new Handler(instance.getApplicationContext().getMainLooper());
            // The runnable reads instance when it runs, 2000 ms later, not when it is posted.
            handlerChangeColorBack.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        instance.backgroundServiceView.setBackgroundColor(Color.TRANSPARENT);
                    }catch (Exception e) {
                        AWException.log(e);
                    }
                }
            }, 2000);
        }
    }


}
