/*
 * Runs as an Android service that watches the linear-acceleration sensor and opens the
 * send-message flow when a wrist gesture is recognized. Each sample is copied out of the sensor
 * callback, posted to a background handler thread, and passed to the current Recognizer. That
 * Recognizer is a double-tap or flick detector picked from the launch-method setting, and on the
 * Moto 360 it is swapped for low-sample-rate variants. Each recognizer keeps a list of Scanner
 * state machines: it starts one per candidate sample and advances all of them on every sample
 * until one completes or fails. A nested Autosubscriber owns the sensor registration: it
 * subscribes only when the launch method needs acceleration, re-registers when samples stop for
 * half a second, and drops the subscription after two minutes or five seconds after the screen
 * turns off. A settings broadcast can replace the recognizer and toggle the subscription while the
 * service runs.
 */
package com.cymenex.androidwear.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;

import com.cymenex.androidwear.UI.AWActivitySendMessageFlow;
import com.cymenex.coffee.AWException;
import com.cymenex.coffee.AWLog;
import com.cymenex.coffee.models.AWSettingsCommon;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The service is itself the SensorEventListener, so the Autosubscriber registers this object with
 * the SensorManager, and unregistering it stops all sensor callbacks to this service.
 */
public class AWAccelerometerListener extends Service implements SensorEventListener {

    private static final boolean HANDLE_EVENTS_ON_SEPARATE_THREAD = true;

    public static final int FUZZ_TIME_MS = 60;
    public static final int MIN_PAUSE_BETWEEN_TAPS_MS = 50;
    public static final int MAX_PAUSE_BETWEEN_TAPS_MS = 1000;

    public static final int NUM_TAPS = 2;

    private static final long MAX_REST_IN_TAP_MS = 20;

    private static final long MAX_TAP_DURATION_MS = 200;
    private static float ACC_THRESHOLD_SQUARED = 100;
    private static final long REST_ACC_THRESHOLD_SQUARED = 200;
    private static final long MIN_REST_DURATION_MS = 500;
    /**
     * Sensor timestamps are nanoseconds; dividing by this gives milliseconds with integer
     * truncation, e.g. 75,400,000 ns / 1,000,000 = 75 ms.
     */
    public static final int NANOSECONDS_PER_MILLISECOND = 1000000;
    /**
     * Base threshold for Moto360DoubleTapRecognizer: a peak needs a magnitude of at least 0.25 and
     * one axis above 0.6 times this (0.15), and any magnitude above 0.4 times this (0.1) marks the
     * watch as not flat.
     */
    private static final float DOT_THRESHOLD = 0.25f;

    /**
     * Assigned in onCreate so other code can reach the running service; null until the service has
     * been created.
     */
    private static AWAccelerometerListener instance;


    public static AWAccelerometerListener getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        mUncaughtExceptionHandler = new AWException.AWUncaughtExceptionHandler();
        // Sensor samples are processed on this dedicated thread; onSensorChanged posts each sample
        // to the handler built from its looper.
        thread = new HandlerThread("AWAccelerometerListener");
        thread.start();
        handler = new Handler(thread.getLooper());


        recognizer = new FlickRecognizer2();
        // Any stored launch method other than double tap gets the flick recognizer here. The Moto
        // 360 variants are only chosen later, by the settings receiver or by the frame-rate check
        // in handleSensorEvent.
        if( AWSettingsCommon.getAppLaunchMethod(this).equals(AWSettingsCommon.AppLaunchMethod.DOUBLE_TAP_WATCH)) {
            recognizer = new DoubleTapRecognizer2();
        }
        else {
            recognizer = new FlickRecognizer2();
        }
        // The Autosubscriber only registers for sensor data when this flag is true, so for launch
        // methods without acceleration its subscribe call returns at once.
        final boolean usesAcceleration = AWSettingsCommon.doesAppLaunchMethodNeedAcceleration(this);
        autosubscriber = new Autosubscriber(usesAcceleration);
        autosubscriber.subscribe();

        // The launch method is read again on each shared-settings change; the receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsBroadcastReceiver, new IntentFilter(AWSettingsCommon.SETTINGS_COMMON_CHANGED_BROADCAST));

        AWLog.e("ShakeDetector onCreate");
    }

    @Override
    public void onDestroy() {
        AWLog.e("ShakeDetector onDestroy");

        // The display listener and sensor subscription are stopped before the receiver is removed
        // and the sample thread quits; quitting the thread discards any sensor samples still
        // queued on it.
        autosubscriber.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsBroadcastReceiver);
        thread.quit();
        super.onDestroy();
    }

    /**
     * The recognizer is replaced only when the chosen launch method belongs to a different gesture
     * family than the current recognizer. A repeated broadcast for the same method therefore keeps
     * the existing recognizer and its in-progress scanners. On the Moto 360 the low-rate variant
     * is picked directly.
     */
    private BroadcastReceiver settingsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This value is captured before the flag is overwritten below, so the subscription
            // changes only on a transition: false to true subscribes, true to false unsubscribes,
            // and true to true does nothing.
            boolean wasEnabled = autosubscriber.accelerationBasedLauncher;

            if (!(recognizer instanceof DoubleTapRecognizer2) && !(recognizer instanceof Moto360DoubleTapRecognizer) && AWSettingsCommon.getAppLaunchMethod(context).equals(AWSettingsCommon.AppLaunchMethod.DOUBLE_TAP_WATCH)) {
                if( Build.MODEL.equals("Moto 360") ) {
                    recognizer = new Moto360DoubleTapRecognizer();
                }
                else {
                    recognizer = new DoubleTapRecognizer2();
                }
            }
            else if (!(recognizer instanceof FlickRecognizer2) && !(recognizer instanceof Moto360FlickRecognizer) && AWSettingsCommon.getAppLaunchMethod(context).equals(AWSettingsCommon.AppLaunchMethod.FLICK)) {
                if( Build.MODEL.equals("Moto 360") ) {
                    recognizer = new Moto360FlickRecognizer();
                }
                else {
                    recognizer = new FlickRecognizer2();
                }
            }

            autosubscriber.accelerationBasedLauncher = AWSettingsCommon.doesAppLaunchMethodNeedAcceleration(context);
            if( autosubscriber.accelerationBasedLauncher && !wasEnabled ) {
                autosubscriber.subscribe();
            }
            else if(!autosubscriber.accelerationBasedLauncher && wasEnabled) {
                autosubscriber.unsubscribe();
            }
        }
    };

    private AWException.AWUncaughtExceptionHandler mUncaughtExceptionHandler;

    private final IBinder mBinder = new LocalBinder();
    private Handler handler;
    private HandlerThread thread;
    private Recognizer recognizer;
    private Autosubscriber autosubscriber;

    /**
     * Lets a client in the same process that binds to the service get the service object directly.
     */
    public class LocalBinder extends Binder {
        public AWAccelerometerListener getService() {
            return AWAccelerometerListener.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        AWLog.e("Accelerometer accuracy changed:" + accuracy);
    }

    /**
     * Samples from other sensor types are ignored. The three axes and the nanosecond timestamp are
     * copied into final locals before posting, because the framework may reuse the SensorEvent
     * object once this callback returns.
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {

        if(event.sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) {
            return;
        }
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        final long t = event.timestamp;


        // The handler is assigned in onCreate; while it is still null, the sample is processed
        // synchronously on the callback thread.
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSensorEvent(x, y, z, t);
                }
            });
        } else {
            handleSensorEvent(x, y, z, t);
        }
    }

    /**
     * Counts consecutive sample intervals longer than 33,333,333 ns, that is slower than 30
     * samples per second; any shorter interval resets it.
     */
    private int numFramesAtLowFPS = 0;
    /**
     * Timestamp of the previous Moto 360 sample; zero means there is none yet, so the first sample
     * only records its time.
     */
    private long lastTimeStamp = 0;
    private void handleSensorEvent(float x, float y, float z, long timestamp) {

        // Every sample is reported to the Autosubscriber, which uses it to push back its
        // re-registration watchdog and to enforce the two-minute limit.
        autosubscriber.gotSample();

        // On the Moto 360, switch to the low-rate recognizers once samples arrive slower than 30 fps
        if( Build.MODEL.equals("Moto 360") ) {
            if( lastTimeStamp != 0 ) {
                long deltaInNs = timestamp - lastTimeStamp;
                if( deltaInNs > 33333333 ) {
                    ++numFramesAtLowFPS;
                    // The switch happens exactly on the third consecutive slow interval. For
                    // example, samples at 0, 40, 80 and 120 ms give three 40 ms intervals, so the
                    // 120 ms sample replaces FlickRecognizer2 with Moto360FlickRecognizer. Further
                    // slow intervals push the count past 3 and do not rebuild the recognizer.
                    if( numFramesAtLowFPS == 3 ) {
                        if( recognizer instanceof FlickRecognizer2 ) {
                            recognizer = new Moto360FlickRecognizer();
                        }
                        else if( recognizer instanceof DoubleTapRecognizer2 ) {
                            recognizer = new Moto360DoubleTapRecognizer();
                        }
                    }
                }
                else {
                    // A single interval of 33.3 ms or less switches a low-rate recognizer back to
                    // the normal one, discarding its scanners, and restarts the count.
                    if( recognizer instanceof Moto360FlickRecognizer ) {
                        recognizer = new FlickRecognizer2();
                    } else if ( recognizer instanceof Moto360DoubleTapRecognizer ) {
                        recognizer = new DoubleTapRecognizer2();
                    }
                    numFramesAtLowFPS = 0;
                }
            }
            lastTimeStamp = timestamp;
        }

        // The recognizer field may have just been replaced above, in which case this sample is the
        // first one the new recognizer sees.
        recognizer.onSensorChanged(x, y, z, timestamp);
    }

    private static void debugLog(String s) {
    }

    /**
     * Called by each recognizer when a gesture completes; opens the send-message flow with this
     * service as the context.
     */
    protected void triggerWatchTap() {
        AWActivitySendMessageFlow.showFlow(this, true);
    }

    /**
     * Owns the accelerometer subscription and a separate handler thread, on which its timers and
     * the display callbacks run. subscribe, gotSample and unsubscribe are synchronized because
     * gotSample runs on the sample thread, while the timers and screen callbacks run on this
     * thread.
     */
    class Autosubscriber implements ScreenStateDetector.ScreenStateReceiver {
        /**
         * 120,000 ms: the first sample that arrives more than this long after the last subscribe
         * ends the subscription.
         */
        public static final int MAX_SUBSCRIPTION_MILLIS = 2 * 60 * 1000;
        public static final int SHUTDOWN_TIMER_MILLIS = 5000;
        /**
         * Watchdog period: if no sample arrives within 500 ms of subscribing or of the previous
         * sample, the listener is unregistered and registered again.
         */
        public static final int RESUBSCRIBE_INTERVAL_MILLIS = 500;
        SensorManager sensorManager;
        /**
         * True exactly while this service is registered with the SensorManager; it stops a second
         * registration and stops unregistering when nothing is registered.
         */
        private boolean listening = false;
        /**
         * True while a screen-off shutdown is pending, so repeated screen-off events do not post
         * further shutdowns.
         */
        private boolean shuttingDown = false;

        private boolean accelerationBasedLauncher = false;

        private long startTime = 0;
        /**
         * Calls unsubscribe then subscribe, which also resets startTime and re-arms the watchdog,
         * so a re-registration restarts the two-minute window.
         */
        private Runnable resubscribe = new Runnable() {
            @Override
            public void run() {
                unsubscribe();
                subscribe();
            }
        };

        private Runnable shutdownRunnable = new Runnable() {
            @Override
            public void run() {
                unsubscribe();
            }
        };

        ScreenStateDetector screenStateDetector;
        private Handler handler;
        private HandlerThread thread;

        /**
         * The thread is started before the screen detector is created, because the display
         * listener delivers its callbacks on this handler.
         */
        public Autosubscriber(boolean accelerationBasedLauncher) {
            this.accelerationBasedLauncher = accelerationBasedLauncher;

            thread = new HandlerThread("AWAccelerometerListener.Autosubscriber");
            thread.start();
            handler = new Handler(thread.getLooper());

            screenStateDetector = new DisplayManagerScreenStateDetector(getApplicationContext(), this, handler);
        }

        /**
         * unsubscribe runs before the thread quits because it removes pending callbacks from this
         * thread's handler.
         */
        public void onDestroy() {
            screenStateDetector.onDestroy(getApplicationContext());
            unsubscribe();
            thread.quit();
        }

        /**
         * Returns early when acceleration is not needed or a listener is already registered.
         * Otherwise it registers at the fastest rate, arms the 500 ms watchdog, and records
         * startTime for the two-minute limit.
         */
        private synchronized void subscribe() {
            if( accelerationBasedLauncher == false || listening) {
                return;
            }

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(AWAccelerometerListener.this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
            listening = true;
            handler.postDelayed(resubscribe, RESUBSCRIBE_INTERVAL_MILLIS);
            startTime = System.currentTimeMillis();
        }

        /**
         * Each sample cancels and re-posts the watchdog, so the watchdog only fires after a 500 ms
         * gap. Once more than 120,000 ms have passed since the last subscribe, the sample
         * unsubscribes and sends a tracking event. The listener then stays off until onScreenOn
         * calls subscribe again. Samples still queued after an unsubscribe find listening false
         * and are ignored here.
         */
        private synchronized void gotSample() {
            if( listening ) {
                handler.removeCallbacks(resubscribe);
                long currentTime = System.currentTimeMillis();
                if( currentTime - startTime > MAX_SUBSCRIPTION_MILLIS) {
                    unsubscribe();
                    AWMessageListenerService.trackEvent("AutoSubscriber Timed Out", new JSONObject(), AWAccelerometerListener.this);
                }
                else {
                    handler.postDelayed(resubscribe, RESUBSCRIBE_INTERVAL_MILLIS);
                }
            }
        }

        /**
         * Clears both flags and removes both pending runnables, so an old shutdown or watchdog
         * cannot fire against a later subscription; a second call does nothing because listening
         * is already false.
         */
        private synchronized void unsubscribe() {
            if( listening ) {
                listening = false;
                shuttingDown = false;
                sensorManager.unregisterListener(AWAccelerometerListener.this);
                handler.removeCallbacks(resubscribe);
                handler.removeCallbacks(shutdownRunnable);
            }
        }

        /**
         * Cancels a pending screen-off shutdown, then subscribes; subscribe returns early if a
         * listener is already registered or acceleration is not needed.
         */
        @Override
        public void onScreenOn() {
            if( shuttingDown ) {
                shuttingDown = false;
                handler.removeCallbacks(shutdownRunnable);
            }
            subscribe();
        }

        /**
         * The unsubscribe is delayed by 5,000 ms, so a screen that turns back on within that time
         * keeps the current subscription; with no subscription nothing is scheduled.
         */
        @Override
        public void onScreenOff() {
            if( listening && !shuttingDown ) {
                shuttingDown = true;
                handler.postDelayed(shutdownRunnable, SHUTDOWN_TIMER_MILLIS);
            }
        }
    }


    /**
     * Base for sources of screen-on and screen-off events that forward to a ScreenStateReceiver;
     * tick is an optional poll that does nothing in this base.
     */
    abstract static class ScreenStateDetector {
        public interface ScreenStateReceiver {
            void onScreenOn();
            void onScreenOff();
        }

        protected Context mContext;
        ScreenStateReceiver screenStateReceiver;

        ScreenStateDetector(Context ctx, ScreenStateReceiver screenStateReceiver) {
            this.screenStateReceiver = screenStateReceiver;
            mContext = ctx;
        }

        abstract public void onDestroy(Context ctx);
        public void tick(Context ctx) { }
    }

    /**
     * Registers with DisplayManager in its constructor, so callbacks start as soon as the object
     * is built and arrive on the given handler; onDestroy unregisters it.
     */
    static class DisplayManagerScreenStateDetector extends ScreenStateDetector implements DisplayManager.DisplayListener {

        DisplayManagerScreenStateDetector(Context ctx, ScreenStateReceiver screenStateReceiver, Handler handler) {
            super(ctx, screenStateReceiver);
            DisplayManager displayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            displayManager.registerDisplayListener(this, handler);
        }

        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        /**
         * A change to any display is mapped to on or off. Only a display that exists and reports
         * STATE_ON counts as on, so a null display or any other state calls onScreenOff.
         * Exceptions are logged instead of propagating into the display callback.
         */
        @Override
        public void onDisplayChanged(int displayId) {

            DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            try {
                Display display = displayManager.getDisplay(displayId);
                if( display != null && display.getState() == Display.STATE_ON ) {
                    screenStateReceiver.onScreenOn();
                }
                else {
                    screenStateReceiver.onScreenOff();
                }
            }
            catch(Exception e) {
                AWException.log(e);
            }
        }

        /**
         * Polls PowerManager and reports screen off when the device is not interactive; this poll
         * never reports screen on.
         */
        @Override
        public void tick(Context ctx) {
            PowerManager pm = (PowerManager) ctx
                    .getSystemService(Context.POWER_SERVICE);

            if( !pm.isInteractive() ) {
                screenStateReceiver.onScreenOff();
            }
        }

        @Override
        public void onDestroy(Context ctx) {
            DisplayManager displayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            displayManager.unregisterDisplayListener(this);
        }
    }

    /**
     * Double-tap detection with small thresholds, used on the Moto 360 when samples arrive slowly.
     * Scanners start on peak samples after the watch has been still for over 0.2 s, and each
     * scanner looks for a quiet sample, a peak, and then a quiet sample again.
     */
    private class Moto360DoubleTapRecognizer implements Recognizer {

        private ArrayList<Scanner> activeScanners = new ArrayList<Scanner>();
        private long lastTimeNotFlat = 0;
        final long MIN_TIME_FLAT = 200000000L; // .2 seconds
        /**
         * A peak sample itself updates lastTimeNotFlat, so only the first sample of a peak would
         * pass the stillness test; inPeak lets each following sample of the same peak start a
         * scanner too.
         */
        private boolean inPeak = false;

        public void onSensorChanged(float x, float y, float z, long now) {

            // lastTimeNotFlat is only updated after this test, so the current sample is judged
            // against the stillness that came before it.
            if (inPeak || now - lastTimeNotFlat > MIN_TIME_FLAT) {

                // Example: (0.2, 0.05, 0.02) has a magnitude of 0.27 and |x| of 0.2, above 0.15,
                // so it starts a scanner.
                if (checkForPeak(DOT_THRESHOLD, DOT_THRESHOLD * .6f, x, y, z)) {
                    inPeak = true;
                    activeScanners.add(new Scanner(now, x, y, z));
                } else {
                    inPeak = false;
                }
            }

            // Any magnitude above 0.1 restarts the 0.2 s stillness period.
            if (magnitude(x, y, z) > DOT_THRESHOLD * .4f) {
                lastTimeNotFlat = now;
            }

            // Failed scanners are collected and removed after the loop, because removing from the
            // list inside the for-each would throw ConcurrentModificationException.
            ArrayList<Scanner> failedScanners = new ArrayList<Scanner>();

            for (Scanner scanner : activeScanners) {
                scanner.emit(x, y, z, now);
                if (scanner.recognized()) {
                    debugLog(scanner + ": Flick recognized at " + now);
                    // Clearing the list drops every other candidate. The return must follow at
                    // once, because continuing the for-each after clear would throw
                    // ConcurrentModificationException.
                    activeScanners.clear();
                    triggerWatchTap();
                    return;
                } else if (scanner.failed) {
                    failedScanners.add(scanner);
                }
            }

            activeScanners.removeAll(failedScanners);
        }


        /**
         * Magnitude here is the sum of absolute axes from magnitude(), and the axis test is
         * strict, so an axis exactly equal to minAxisMagnitude does not count.
         */
        private boolean checkForPeak(float minMagnitude, float minAxisMagnitude, float x, float y, float z) {
            // Peak has huge movement in any one axis.
            return magnitude(x, y, z) >= minMagnitude && (Math.abs(x) > minAxisMagnitude || Math.abs(y) > minAxisMagnitude || Math.abs(z) > minAxisMagnitude );
        }


        /**
         * A valley needs the sum of absolute axes to be at most maxMagnitude and each axis to be
         * at most maxAxisMagnitude, both inclusive.
         */
        private boolean checkForValley(float maxMagnitude, float maxAxisMagnitude, float x, float y, float z) {
            return Math.abs(x) + Math.abs(y) + Math.abs(z) <= maxMagnitude && Math.abs(x) <= maxAxisMagnitude && Math.abs(y) <= maxAxisMagnitude && Math.abs(z) <= maxAxisMagnitude;
        }

        /**
         * One candidate gesture, started at a peak sample. Phase 0 waits for a quiet sample, phase
         * 1 for the next peak, and phase 2 for a quiet sample after it; reaching phase 3 counts as
         * recognition.
         */
        private class Scanner {
            long start;
            private int phase;
            private boolean failed;
            private long phaseStartTime;
            private float lastDirX;
            private float lastDirY;
            private float lastMagnitude;

            private boolean xFlipped = false;
            private boolean yFlipped = false;
            private float lastDirZ;
            private boolean zFlipped = false;

            public Scanner(long start, float x, float y, float z) {
                this.start = start;
                phase = 0;
                failed = false;
                phaseStartTime = start;
                lastDirX = getDir(x);
                lastDirY = getDir(y);
                lastDirZ = getDir(z);
                lastMagnitude = magnitude(x, y, z);

            }

            private float getDir(float val) {
                return val > 0 ? 1 : -1;
            }

            public boolean recognized() {
                return phase == 3;
            }

            public void debugLog(String msg) {
                AWAccelerometerListener.debugLog(hashCode() + ": " + msg);
            }

            /**
             * Milliseconds spent in the current phase, truncated by integer division, e.g.
             * 199,900,000 ns gives 199.
             */
            private long getTimeInState(long now) {
                return (now - phaseStartTime) / NANOSECONDS_PER_MILLISECOND;
            }

            private void fail() {
                failed = true;
                debugLog("Failed at phase " + phase);
            }

            private boolean checkForFlip(float minMagnitude, float x, float y, float z) {
                // all three axes must have flipped direction

                if (lastDirX * x < -minMagnitude) {
                    xFlipped = true;
                }
                if (lastDirY * y < -minMagnitude) {
                    yFlipped = true;
                }
                if (lastDirZ * z < -minMagnitude) {
                    zFlipped = true;
                }

                return xFlipped && yFlipped && zFlipped;
            }

            private void emit(float x, float y, float z, long when) {
                // The whole gesture must finish within 0.6 * 1,000,000 * 1000 = 600,000,000 ns,
                // that is 600 ms from the scanner's start.
                if (when - start > .6 * NANOSECONDS_PER_MILLISECOND * 1000) {
                    debugLog("TimedOut at phase " + phase + ". TimeInState: " + getTimeInState(when) + " PhaseStartTime: " + (phaseStartTime - start) / NANOSECONDS_PER_MILLISECOND);
                    failed = true;
                } else {
                    switch (phase) {
                        case 0: {
                            // Phase 0: the quiet sample (magnitude at most 0.1, each axis at most
                            // 0.06) must arrive before 200 ms in the phase.
                            if (getTimeInState(when) >= 200) {
                                fail();
                                break;
                            }
                            if (checkForValley(.1f, .06f, x, y, z)) {
                                phase = 1;
                                phaseStartTime = when;
                            }
                            break;
                        }
                        case 1: {
                            // Phase 1 has no limit of its own; only the 600 ms overall limit ends
                            // it.
                            if (checkForPeak(DOT_THRESHOLD, DOT_THRESHOLD * .6f, x, y, z)) {
                                lastDirX = getDir(x);
                                lastDirY = getDir(y);
                                lastDirZ = getDir(z);
                                phase = 2;
                                phaseStartTime = when;
                            }
                            break;
                        }
                        case 2: {
                            // Phase 2: the closing quiet sample must come within 300 ms of the
                            // second peak.
                            if (getTimeInState(when) > 300) {
                                fail();
                                break;
                            }
                            if (checkForValley(.1f, .06f, x, y, z)) {
                                phase = 3;
                                phaseStartTime = when;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Double-tap detection for full-rate samples in m/s². Scanners start on peak samples (absolute
     * axes summing to at least 8, with one axis above 5) after the watch has been still (sum of 4
     * or less) for over 0.2 s. The inPeak and list handling are the same as in
     * Moto360DoubleTapRecognizer.
     */
    private class DoubleTapRecognizer2 implements Recognizer {

        private ArrayList<Scanner> activeScanners = new ArrayList<Scanner>();
        private long lastTimeNotFlat = 0;
        final long MIN_TIME_FLAT = 200000000L; // .2 seconds
        private boolean inPeak = false;

        public void onSensorChanged(float x, float y, float z, long now) {
            if (inPeak || now - lastTimeNotFlat > MIN_TIME_FLAT) {
                // Example: (6, 3, 0) sums to 9 with |x| of 6, so it starts a scanner; (4, 4, 1)
                // also sums to 9 but no axis exceeds 5, so it does not.
                if (checkForPeak(8f, 5f, x, y, z)) {
                    inPeak = true;
                    activeScanners.add(new Scanner(now, x, y, z));
                } else {
                    inPeak = false;
                }
            }

            if (magnitude(x, y, z) > 4f) {
                lastTimeNotFlat = now;
            }

            ArrayList<Scanner> failedScanners = new ArrayList<Scanner>();

            for (Scanner scanner : activeScanners) {
                scanner.emit(x, y, z, now);
                if (scanner.recognized()) {
                    debugLog(scanner + ": Flick recognized at " + now);
                    activeScanners.clear();
                    triggerWatchTap();
                    return;
                } else if (scanner.failed) {
                    failedScanners.add(scanner);
                }
            }

            activeScanners.removeAll(failedScanners);
        }


        private boolean checkForPeak(float minMagnitude, float minAxisMagnitude, float x, float y, float z) {
            // Peak has huge movement in any one axis.
            return Math.abs(x) + Math.abs(y) + Math.abs(z) >= minMagnitude && (Math.abs(x) > minAxisMagnitude || Math.abs(y) > minAxisMagnitude || Math.abs(z) > minAxisMagnitude );
        }


        private boolean checkForValley(float maxMagnitude, float maxAxisMagnitude, float x, float y, float z) {
            return Math.abs(x) + Math.abs(y) + Math.abs(z) <= maxMagnitude && Math.abs(x) <= maxAxisMagnitude && Math.abs(y) <= maxAxisMagnitude && Math.abs(z) <= maxAxisMagnitude;
        }

        /**
         * Tracks one pair of taps through six phases: reversal, settle, quiet gap, second peak,
         * reversal, settle. Reaching phase 6 counts as recognition, and the whole sequence must
         * fit in 700 ms from the first peak sample.
         */
        private class Scanner {
            long start;
            private int phase;
            private boolean failed;
            private long phaseStartTime;
            private float lastDirX;
            private float lastDirY;

            private boolean xFlipped = false;
            private boolean yFlipped = false;
            private float lastDirZ;
            private boolean zFlipped = false;

            public Scanner(long start, float x, float y, float z) {
                this.start = start;
                phase = 0;
                failed = false;
                phaseStartTime = start;
                lastDirX = getDir(x);
                lastDirY = getDir(y);
                lastDirZ = getDir(z);

            }

            /**
             * Sign of an axis as +1 or -1; zero counts as -1.
             */
            private float getDir(float val) {
                return val > 0 ? 1 : -1;
            }

            public boolean recognized() {
                return phase == 6;
            }

            public void debugLog(String msg) {
                AWAccelerometerListener.debugLog(hashCode() + ": " + msg);
            }

            private long getTimeInState(long now) {
                return (now - phaseStartTime) / NANOSECONDS_PER_MILLISECOND;
            }

            private void fail() {
                failed = true;
                debugLog("Failed at phase " + phase);
            }

            /**
             * An axis flips when its value has the opposite sign to its recorded direction by more
             * than minMagnitude, e.g. lastDirX 1 and x -0.7 gives -0.7 < -0.5. The flags persist
             * across samples, so the three axes may flip on different samples, and callers must
             * clear them after a full flip.
             */
            private boolean checkForFlip(float minMagnitude, float x, float y, float z) {
                // all three axes must have flipped direction

                if (lastDirX * x < -minMagnitude) {
                    xFlipped = true;
                }
                if (lastDirY * y < -minMagnitude) {
                    yFlipped = true;
                }
                if (lastDirZ * z < -minMagnitude) {
                    zFlipped = true;
                }

                return xFlipped && yFlipped && zFlipped;
            }

            private void emit(float x, float y, float z, long when) {
                if (when - start > 700 * NANOSECONDS_PER_MILLISECOND) {
                    debugLog("TimedOut at phase " + phase + ". TimeInState: " + getTimeInState(when) + " PhaseStartTime: " + (phaseStartTime - start) / NANOSECONDS_PER_MILLISECOND);
                    failed = true;
                } else {
                    switch (phase) {
                        case 0: {
                            // Phase 0: within 50 ms, all three axes must reverse against the signs
                            // recorded in the constructor; because of truncation, 50.9 ms still
                            // counts as 50 and passes.
                            if (getTimeInState(when) > 50) {
                                fail();
                                break;
                            }
                            if (checkForFlip(0.5f, x, y, z)) {
                                // The flip flags are cleared so that phase 4 starts its own flip
                                // test from nothing.
                                zFlipped = false;
                                yFlipped = false;
                                xFlipped = false;
                                phase = 1;
                                phaseStartTime = when;
                            }
                            break;
                        }
                        case 1: {
                            if (getTimeInState(when) > 75) {
                                fail();
                                break;
                            }
                            // Phase 1: within 75 ms the motion must settle to a sum of at most 9,
                            // with each axis at most 7.
                            if (checkForValley(9f, 7f, x, y, z)) {
                                phase = 2;
                                phaseStartTime = when;
                            }
                            break;
                        }
                        case 2: {
                            // Phase 2 is a quiet gap. The first 50 ms accept any motion, from 51
                            // to 99 ms any sample with a sum of 10 or more fails, and at 100 ms
                            // the scanner moves on to wait for the second tap.
                            long timeInState = getTimeInState(when);
                            if (timeInState >= 100) {
                                phase = 3;
                                phaseStartTime = when;

                            } else if (timeInState > 50) {
                                double mag = Math.abs(x) + Math.abs(y) + Math.abs(z);
                                if (mag >= 10) {
                                    fail();
                                    break;
                                }
                            }
                            break;
                        }

                        case 3: {
                            // Phase 3: the second peak needs a sum of at least 10 and one axis
                            // above 5, and its signs become the reference for the next flip; only
                            // the 700 ms total limit applies here.
                            if (checkForPeak(10f, 5f, x, y, z)) {
                                lastDirX = getDir(x);
                                lastDirY = getDir(y);
                                lastDirZ = getDir(z);
                                phase = 4;
                                phaseStartTime = when;
                            }
                            break;
                        }
                        case 4: {

                            // Phases 4 and 5 repeat phases 0 and 1, with the same 50 ms and 75 ms
                            // limits, for the second tap.
                            if (getTimeInState(when) > 50) {
                                fail();
                                break;
                            }
                            if (checkForFlip(0.5f, x, y, z)) {
                                zFlipped = false;
                                yFlipped = false;
                                xFlipped = false;
                                phase = 5;
                                phaseStartTime = when;
                            }
                            break;
                        }
                        case 5: {
                            if (getTimeInState(when) > 75) {
                                fail();
                                break;
                            }
                            if (checkForValley(9f, 7f, x, y, z)) {
                                phase = 6;
                                phaseStartTime = when;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Flick detection for low-rate samples on the Moto 360, driven by the y axis, with x and z
     * used only to reject a candidate. Every sample with y of at least 0.375 starts a new scanner,
     * so a long rise creates one scanner per sample.
     */
    private class Moto360FlickRecognizer implements Recognizer {

        private ArrayList<Scanner> activeScanners = new ArrayList<Scanner>();

        public void onSensorChanged(float x, float y, float z, long now) {
            if (y >= .375f) {
                activeScanners.add(new Scanner(now));
            }
            ArrayList<Scanner> failedScanners = new ArrayList<Scanner>();

            for (Scanner scanner : activeScanners) {
                scanner.emit(x, y, z, now);
                if (scanner.recognized()) {
                    debugLog(scanner + ": Flick recognized at " + now);
                    activeScanners.clear();
                    triggerWatchTap();
                    return;
                } else if (scanner.failed) {
                    failedScanners.add(scanner);
                }
            }

            activeScanners.removeAll(failedScanners);
        }

        private class Scanner {
            long start;
            private int phase;
            private boolean failed;
            /**
             * Extremes of y seen by this scanner, used only in the failure message; the first
             * sample replaces the ±1000 starting values.
             */
            float maxY = -1000;
            float minY = +1000;
            public Scanner(long start) {
                this.start = start;
                phase = 0;
                failed = false;
            }

            public boolean recognized() {
                return phase == 3;
            }

            public void debugLog(String msg) {
                AWAccelerometerListener.debugLog(hashCode() + ": " + msg);
            }

            private void emit(float x, float y, float z, long when) {
                if (y > maxY) {
                    maxY = y;
                }
                if (y < minY) {
                    minY = y;
                }
                // These failure checks run before the phase logic on every sample: more than 400
                // ms since the start, x beyond ±0.75 with |x| below 250, or z between 0.5 and 250.
                if (when - start > 400 * NANOSECONDS_PER_MILLISECOND) {
                    debugLog("failed at phase " + phase + ". maxY=" + maxY + ", minY=" + minY);
                    failed = true;
                } else if ((x > .75 || x < -.75) && Math.abs(x) < 250 ) {
                    debugLog("failed from X:" + x );
                    failed = true;
                } else if (z > .5 && z < 250) {
                    debugLog("failed from Z: " + z);
                    failed = true;
                } else {
                    // The y values 0.4, -0.7 (with z at or below 0), 0.35, 0.05, with small x and
                    // z, complete the scanner on the fourth sample: the first sample starts it,
                    // then y goes below -0.6, back up to 0.3 or more, and down to 0.1 or less.
                    switch (phase) {
                        case 0: {
                            if (y < -.6f && z <= 0) {
                                phase = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (y >= .3f) {
                                phase = 2;
                            }
                            break;
                        }
                        case 2: {
                            if (y <= .1f) {
                                phase = 3;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Full-rate flick detection using the y axis only. A scanner starts when y rises to 10, and
     * startedScanning blocks further scanners until y drops below 10 again.
     */
    private class FlickRecognizer2 implements Recognizer {

        private ArrayList<Scanner> activeScanners = new ArrayList<Scanner>();
        private boolean startedScanning = false;

        public void onSensorChanged(float x, float y, float z, long now) {
            if (y >= 10) {
                if (! startedScanning) {
                    startedScanning = true;
                    activeScanners.add(new Scanner(now));
                }
            } else {
                startedScanning = false;
            }
            ArrayList<Scanner> failedScanners = new ArrayList<Scanner>();

            for (Scanner scanner : activeScanners) {
                scanner.emit(x, y, z, now);
                if (scanner.recognized()) {
                    debugLog(scanner + ": Flick recognized at " + now);
                    activeScanners.clear();
                    triggerWatchTap();
                    return;
                } else if (scanner.failed) {
                    failedScanners.add(scanner);
                }
            }

            activeScanners.removeAll(failedScanners);
        }

        private class Scanner {
            long start;
            private int phase;
            private boolean failed;
            public Scanner(long start) {
                this.start = start;
                phase = 0;
                failed = false;
            }

            public boolean recognized() {
                return phase == 6;
            }

            public void debugLog(String msg) {
                AWAccelerometerListener.debugLog(hashCode() + ": " + msg);
            }

            /**
             * Six phases within 300 ms of the start, with each sample advancing at most one phase:
             * y at least 7.5, back into [-5, 10], down to -5 or less, back into [-5, 10], up to 10
             * or more, then 10 or less. The starting sample already has y at least 10, so it
             * passes phase 0 at once. Trace: y = 12, 3, -8, 0, 11, 4 reaches phase 6 on the sixth
             * sample.
             */
            private void emit(float x, float y, float z, long when) {
                if (when - start > 300 * NANOSECONDS_PER_MILLISECOND) {
                    debugLog("failed at phase " + phase);
                    failed = true;
                } else {
                    switch (phase) {
                        case 0: {
                            if (y >= 7.5) {
                                phase = 1;
                            }
                            break;
                        }
                        case 1: {
                            if (y >= -5 && y <= 10) {
                                phase = 2;
                            }
                            break;
                        }
                        case 2: {
                            if (y <= -5) {
                                phase = 3;
                            }
                            break;
                        }
                        case 3: {
                            if (y >= -5 && y <= 10) {
                                phase = 4;
                            }
                            break;
                        }
                        case 4: {
                            if (y >= 10) {
                                phase = 5;
                            }
                            break;
                        }
                        case 5: {
                            if (y <= 10) {
                                phase = 6;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sum of absolute axis values rather than Euclidean length, e.g. (3, -4, 0) gives 7 where
     * length gives 5; the magnitude thresholds in the recognizers are on this scale.
     */
    public static float magnitude(float x, float y, float z) {
        return Math.abs(x) + Math.abs(y) + Math.abs(z);
    }

    /**
     * Euclidean length of the first three components.
     */
    public static float length(float[] vec) {
        return (float) Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
    }

    /**
     * Divides each component by the Euclidean length; with float division, a zero vector gives NaN
     * components.
     */
    public static float[] normalize(float [] vec) {
        float length = length(vec);
        return new float[] {vec[0] / length, vec[1] / length, vec[2] / length};
    }


    /**
     * Dot product of the first three components of each array.
     */
    public static float dotProduct(float[] vec1, float [] vec2) {
        return vec1[0] * vec2[0] + vec1[1] * vec2[1] + vec1[2] * vec2[2];
    }


    /**
     * Receives each linear-acceleration sample with its nanosecond timestamp on the thread that
     * runs handleSensorEvent; implementations keep their own scanner lists and call
     * triggerWatchTap on a match.
     */
    private interface Recognizer {
        void onSensorChanged(float x, float y, float z, long now);
    }

}
