/*
 * Runs a foreground service that keeps a draggable bubble overlay on screen and, from that bubble,
 * its menu or incoming broadcasts, takes screenshots, records the screen to an MP4 through a
 * MediaRecorder fed by a MediaProjection virtual display, records microphone audio, and can float
 * a camera preview over the recording. Most control passes through mainReceiver: an action type
 * there picks a screenshot, an optional countdown followed by startRecord, or audio recording, and
 * its pause, resume and ShowFloating extras drive the rest, with stopRecording tearing the session
 * down. The static mediaProjection being non-null is what touch handlers, onClick and
 * onStartCommand test to tell that a capture is in progress. The recording controls reuse the
 * bubble's own layout params object, and a main-thread Handler runs the timer, the shrink-to-edge
 * tasks and the delayed menu steps. Every state change re-posts the foreground notification under
 * a single id, so each call replaces the previous one.
 */
package screen.capture.video.screenrecorder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.u.securekeys.SecureEnvironment;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import screen.capture.video.screenrecorder.activities.GalleryActivity;
import screen.capture.video.screenrecorder.activities.MainActivity;
import screen.capture.video.screenrecorder.activities.RecordingActivity;
import screen.capture.video.screenrecorder.activities.ShowVideoDialogActivity;
import screen.capture.video.screenrecorder.activities.SplashActivity;
import screen.capture.video.screenrecorder.float_camera.StickerCameraView2;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverAudioRecording;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverPauseRecord;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverResumeRecord;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverScreenShot;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverStopBubble;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverStopRecord;
import screen.capture.video.screenrecorder.receivers.BroadcastReceiverVideoRecording;

import unnamed.AdConfig;
import unnamed.AdEventListener;
import unnamed.AdQuery;
import unnamed.Analytics;
import unnamed.AppSettings;
import unnamed.AudioFileInfo;
import unnamed.CameraHelper;
import unnamed.CameraPreviewView;
import unnamed.DebugLog;
import unnamed.EventResponse;
import unnamed.EventTracker;
import unnamed.FullScreenAd;
import unnamed.MenuButton;
import unnamed.RecordingController;
import unnamed.RecordingSession;
import unnamed.SharedVideo;
import unnamed.StorageUtils;

public class FloatingService extends Service implements View.OnClickListener {
    /**
     * Projection shared with the rest of the app; this class never assigns a projection itself, it
     * only reads it, stops it and sets it back to null when a capture ends or fails.
     */
    public static MediaProjection mediaProjection;
    /**
     * Density handed to every virtual display created here; nothing in this class writes it, so it
     * must be set before a screenshot or recording starts.
     */
    public static int screenDensity;
    /**
     * Encoder size written by configureResolution, with width as the long side; the 640x480 start
     * values stay in force until a resolution from the table is matched, and portrait recordings
     * swap the pair when sizing the encoder and display.
     */
    public static int videoWidth = 640, videoHeight = 480;
    /**
     * The idle bubble window; it is hidden while a capture runs and made visible again when the
     * session ends or start-up fails.
     */
    View floatingView;
    VirtualDisplay virtualDisplay;
    WindowManager windowManager;
    int windowType;
    /**
     * Layout of the bubble window; initFloatingViews assigns this same object to recordParams, so
     * dragging the recording controls also moves the stored bubble position.
     */
    private WindowManager.LayoutParams bubbleParams;
    /**
     * Points at bubbleParams while recording and is set to null by stopRecording, which is why the
     * touch, click and animation callbacks check it before use.
     */
    private WindowManager.LayoutParams recordParams;
    private WindowManager.LayoutParams backParams;
    private WindowManager.LayoutParams closeParams;
    private ImageView menuIcon;
    private ImageView floatImage;
    private Animation countDownAnim, fadeOutAnim;
    private WindowManager.LayoutParams pauseParams;
    private WindowManager.LayoutParams stopParams;
    private WindowManager.LayoutParams cameraParams;
    private WindowManager.LayoutParams drawParams;
    private WindowManager.LayoutParams countDownParams;
    /**
     * Set once the bubble has been held for 450 ms; it stops the following ACTION_UP or onClick
     * from opening the menu and is cleared when that release is handled.
     */
    private boolean isLongPressed;
    /**
     * True while the pause, stop and camera buttons are fanned out around the timer; dragging and
     * the automatic shrink are both suppressed while it is set.
     */
    private boolean isMenuOpen;
    /**
     * Set when the user closes the camera overlay, so a later camera disconnect or error does not
     * broadcast a request to end the recording.
     */
    private boolean cameraStopped;
    private View closeView;
    private FullScreenAd adInterstitial;
    private RecordingController recordingController;
    /**
     * Centre points of the four bubble-menu buttons, recomputed by setupMenuButtons and again by
     * toggleMenu each time the menu opens.
     */
    private Point[] menuPositions;
    /**
     * Becomes true once a bubble drag passes 30 px on both axes; the long-click action runs only
     * when it is still false.
     */
    private boolean wasDragged;
    // LAUNCH MODE: 0-BUBBLE ICON, 1-OPEN MENU
    private int launchMode = 0;
    /**
     * Orientation reading captured when recording starts; onOrientationChanged compares the
     * current portrait or landscape band against it.
     */
    private int lastOrientation;
    /**
     * Stays true once the device has crossed between portrait and landscape during a recording,
     * and is passed to the result dialog as changeOrientation.
     */
    private boolean orientationChanged;
    /**
     * Cleared while the bubble menu is animating in or out (490 ms and 250 ms) so taps during the
     * animation are ignored.
     */
    private boolean canClick = true;
    private int buttonWidth, buttonHeight, radius;
    private MenuButton[] menuButtons;
    private MediaRecorder mediaRecorder;
    private boolean noCameraAccess;
    private View menuLayout;
    private View recordLayout;
    private View pauseButton, stopButton, cameraButton, drawButton;
    private TextView timerText;
    private View cameraLayout;
    private TextView sideTextThree, sideTextFour, sideTextOne, sideTextTwo;
    private TextView hintView;
    private View countDownView;
    private TextView countDownText;
    private SharedPreferences prefs;
    /**
     * Exists only for audio sessions (action 1343); stopRecording reads its output path after the
     * recorder is reset.
     */
    private AudioRecorder audioRecorder;
    private OrientationEventListener orientationListener;
    private boolean isPaused;
    /**
     * Path of the current video file; takeScreenshot swaps it briefly for the image path and puts
     * it back, so the recording's notifications and result dialog still see the video path.
     */
    String outputPath;
    /**
     * Created on the thread that builds the service, which for an Android service is the main
     * thread, so every task posted here touches views from the UI thread.
     */
    Handler handler = new Handler();
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Handler on the CameraBackground thread; camera session callbacks and repeating requests are
     * delivered on it.
     */
    private Handler backgroundHandler;
    private HandlerThread handlerThread;
    ImageReader imageReader;
    VirtualDisplay screenshotDisplay;
    private Camera extraCamera;
    private Camera camera;
    /**
     * Seconds still to show in the countdown overlay; CountDownTickListener lowers it by one per
     * scale-and-fade cycle.
     */
    private int countDown;
    private NotificationManager notificationManager;
    /**
     * Milliseconds shown by timerTask; it keeps its value across pause and resume and is reset to
     * zero only when the controls are built.
     */
    private int elapsedMs;
    private Camera.Parameters cameraParameters;
    private TextureView previewTexture;
    /**
     * Preview size picked by configureCameraParams; applyPreviewTransform and createCameraSession
     * do nothing while it is null.
     */
    private Camera.Size previewSize;
    /**
     * Index of the open legacy camera; findCameraId uses it to pick a different camera on the next
     * open, which is how switching alternates.
     */
    private int cameraId;
    private CaptureRequest.Builder requestBuilder;
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraSession;
    /**
     * When non-null, pause and resume go to this session as well, and stopRecording takes its
     * delayed-release path instead of stopping the projection.
     */
    private RecordingSession recorderHandle;
    /**
     * Latest OrientationEventListener reading in degrees (0-359, or -1 when the listener reports
     * unknown); the encoder and display size are chosen from it when recording starts.
     */
    private int orientation;
    /**
     * Whether the recording controls sit in the right half of the screen; it decides which edge
     * they snap to and mirrors the angles of the fanned buttons.
     */
    private boolean isRightSide;
    /**
     * One permit shared between the camera2 open callbacks and closeCamera, so a close cannot run
     * its teardown while the callbacks are still releasing their hold.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * Screen size refreshed before drags and snaps of the recording controls; its x decides
     * isRightSide.
     */
    private final Point screenSize = new Point();
    private final PointF touchStart = new PointF();
    private final Point windowStart = new Point();
    /**
     * Last action read from mainReceiver; 1340 is screenshot, 1341 screen recording, 1343 audio
     * recording and 1344 the tutorial recording, going by how the broadcast handler and
     * startRecord branch on it.
     */
    private int actionType;
    /**
     * Start delays in ms for the menu buttons, indexed by button position, so buttons 0 to 3
     * appear after 20, 30, 40 and 10 ms and slightly staggered.
     */
    private int[] showDelays = new int[]{20, 30, 40, 10, 0, 50};
    private int[] hideDelays = new int[]{20, 10, 0, 30, 40, 50};
    /**
     * Callbacks for a camera2 device; they store or drop cameraDevice and return the cameraLock
     * permit in every outcome.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // The device must be stored before createCameraSession runs, because that method
            // returns immediately while cameraDevice is null.
            cameraDevice = camera;
            createCameraSession();
            cameraLock.release();
            if (previewTexture != null)
                applyPreviewTransform(windowManager.getDefaultDisplay().getRotation(), previewTexture.getWidth(), previewTexture.getHeight());
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // The permit is returned first so a closeCamera waiting on the lock is not left
            // blocked by a lost device.
            cameraLock.release();
            camera.close();
            releaseCamera();
            cameraDevice = null;

            // Unless the user closed the preview, the ShowFloating broadcast with NoCameraAccess
            // makes mainReceiver stop the recording and bring the bubble back; the 20 ms delay
            // posts it outside this callback.
            if (!cameraStopped) {
                Single.just(true).delay(20, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        Intent baseIntent = new Intent("RunningSerovericeCheck");
                        baseIntent.putExtra("ShowFloating", true);
                        baseIntent.putExtra("NoCameraAccess", true);
                        sendBroadcast(baseIntent);
                    }
                });
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // Same teardown as a disconnect: return the permit, close and release, then ask
            // mainReceiver to end the session unless the preview was closed on purpose.
            cameraLock.release();
            camera.close();
            releaseCamera();
            cameraDevice = null;

            if (!cameraStopped) {
                Single.just(true).delay(20, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        Intent baseIntent = new Intent("RunningSerovericeCheck");
                        baseIntent.putExtra("ShowFloating", true);
                        baseIntent.putExtra("NoCameraAccess", true);
                        sendBroadcast(baseIntent);
                    }
                });
            }
        }
    };
    /**
     * Receives the RunningSerovericeCheck action and branches on boolean extras in a fixed
     * priority: showGallery, PauseRecording, ResumeRecording, ShowFloating and
     * NeShowFloatingBubble, with anything else treated as a start request carrying
     * main_floating_action_type.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                // Only re-posts the idle notification with its capture, gallery and close buttons.
                if (intent.getBooleanExtra("showGallery", false)) {
                    showNotification(0);
                } else if (intent.getBooleanExtra("PauseRecording", false)) {
                    // Pausing stops the controller and the session handle, then swaps the pause
                    // button for a play icon tagged Resume so the next tap sends the resume
                    // broadcast.
                    if (recordingController != null) {
                        recordingController.setRecording(false);
                    }
                    if (recorderHandle != null) {
                        recorderHandle.pause();
                    }
                    // Read by stopRecording to shorten the delay before releasing the session
                    // handle from 400 ms to 50 ms.
                    isPaused = true;

                    if (pauseButton != null) {
                        // The tag written here, not the icon, is what the pause button's click
                        // handler reads to choose between the pause and resume broadcasts.
                        ImageView pauseBtn = pauseButton.findViewById(R.id.img_option);
                        pauseBtn.setImageResource(R.drawable.play_recorder_selector);
                        pauseButton.findViewById(R.id.img_option).setTag("Resume");
                        // Makes the timer blink while paused: alpha fades 0 to 1 over 450 ms and
                        // reverses forever until the resume branch clears it.
                        Animation anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(450);
                        anim.setStartOffset(20);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        timerText.startAnimation(anim);
                    }
                    // Type 4 is the paused notification whose buttons send resume and stop.
                    showNotification(4);
                    // Removing the callback freezes elapsedMs, so the timer continues from the
                    // same value on resume.
                    handler.removeCallbacks(timerTask);
                } else if (intent.getBooleanExtra("ResumeRecording", false)) {
                    // Closes the notification shade so it is not captured once recording
                    // continues.
                    sendCloseSystemDialogs();
                    if (recordingController != null) {
                        recordingController.setRecording(true);
                    }
                    if (recorderHandle != null) {
                        recorderHandle.resume();
                    }
                    if (pauseButton != null) {
                        ImageView pauseBtn = pauseButton.findViewById(R.id.img_option);
                        pauseBtn.setImageResource(R.drawable.pause_recorder_selector);
                        pauseButton.findViewById(R.id.img_option).setTag("Pause");
                        // The first tick after resume shows the stored value; pausing while 00:05
                        // was shown leaves elapsedMs at 6000, so resuming shows 00:06.
                        handler.postDelayed(timerTask, 10);
                    }
                    showNotification(1);

                    // Ends the blinking started by the pause branch.
                    if (timerText != null) {
                        timerText.clearAnimation();
                    }
                    // If the buttons were fanned out when the user resumed, clicking the timer
                    // folds them back.
                    if (timerText != null && isMenuOpen)
                        timerText.callOnClick();
                } else if (intent.getBooleanExtra("ShowFloating", false)) {
                    // Ends whatever capture is running and restores the bubble; the camera overlay
                    // and recorder broadcasts also land here when the camera fails or the screen
                    // goes off.
                    dismissOverlay();
                    // Kept for the result dialog, which receives it as isUnAspected.
                    noCameraAccess = intent.getBooleanExtra("NoCameraAccess", false);
                    stopRecording();
                    lastOrientation = 0;
                    orientationChanged = false;
                    // In interactive mode the camera2 device, its background thread and the legacy
                    // camera overlay are torn down as well.
                    if (AppSettings.getInstance().isInteractiveMode()) {
                        closeCamera();
                        stopBackgroundThread();
                        releaseCamera();
                    }
                    try {
                        // Re-applies the bubble layout, which recordParams moved while the
                        // controls were dragged; it throws if the bubble is not attached, hence
                        // the catch.
                        windowManager.updateViewLayout(floatingView, bubbleParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (floatingView != null) {
                        floatingView.setVisibility(View.VISIBLE);
                    }
                } else if (intent.getBooleanExtra("NeShowFloatingBubble", false)) {

                } else {
                    // Any other broadcast is a start request, so the bubble hides before the
                    // capture begins.
                    if (floatingView != null) {
                        floatingView.setVisibility(View.GONE);
                    }


                    if (intent.hasExtra("main_floating_action_type")) {

                        // With the extra present but not an int, getIntExtra returns -1, which
                        // matches no case below and only hides the bubble.
                        actionType = intent.getIntExtra("main_floating_action_type", -1);

                        // A bubble menu left open is folded first so it is not captured.
                        if (launchMode == 1) {
                            toggleMenu();
                        }


                        // Screenshots start at once; the three recording actions share the
                        // optional countdown.
                        switch (actionType) {
                            case 1340:
                                takeScreenshot(false);
                                break;
                            case 1341:
                            case 1343:
                            case 1344:
                                // count down seconds before screen, audio or tutorial recording
                                countDown = Integer.parseInt(prefs.getString("example_list_count_down", "3"));
                                // The count comes from a string preference, defaulting to "3"; "0"
                                // skips the overlay.
                                if (countDown != 0) {
                                    // CountDown will work
                                    if (countDownView == null) {
                                        // The countdown view is inflated once and reused on later
                                        // recordings.
                                        countDownView = LayoutInflater.from(FloatingService.this).inflate(R.layout.layout_count_down_timer, null);
                                    }
                                    try {
                                        // Adding the overlay throws if it is still attached; the
                                        // catch then starts recording without a countdown.
                                        windowManager.addView(countDownView, countDownParams);
                                        if (countDownText == null) {
                                            countDownText = countDownView.findViewById(R.id.txt_count_down);
                                        }
                                        countDownText.setText(String.valueOf(countDown));
                                        countDownAnim = AnimationUtils.loadAnimation(FloatingService.this, R.anim.scale_up);
                                        fadeOutAnim = AnimationUtils.loadAnimation(FloatingService.this, R.anim.fade_out_200);
                                        // The start listener chains into the fade and the tick
                                        // listener back into the scale, so a count of 3 shows 3, 2
                                        // and 1 before startRecord runs.
                                        countDownAnim.setAnimationListener(new CountDownStartListener());
                                        fadeOutAnim.setAnimationListener(new CountDownTickListener());
                                        countDownText.startAnimation(countDownAnim);

                                    } catch (Exception e) {
                                        // Recording still starts when the countdown cannot be
                                        // shown.
                                        e.printStackTrace();
                                        startRecord();
                                    }
                                } else {
                                    // No CountDown.. start recording
                                    startRecord();
                                    // Returning here skips the screen logging switch below for
                                    // recordings started without a countdown.
                                    return;
                                }
                                break;
                        }
                        // Logs the capture kind once; the first logged action sets the flag and
                        // later actions log nothing until that flag is cleared.
                        switch (actionType) {
                            case 1340:

                                if (!AppSettings.getInstance().isScreenLogged()) {
                                    Analytics.getInstance().logScreen("Image");
                                    AppSettings.getInstance().setScreenLogged(true);
                                }
                                break;
                            case 1341:

                                if (!AppSettings.getInstance().isScreenLogged()) {
                                    if (AppSettings.getInstance().isInteractiveMode()) {
                                        Analytics.getInstance().logScreen("iVideo");
                                    } else {
                                        Analytics.getInstance().logScreen("Video");
                                    }
                                    AppSettings.getInstance().setScreenLogged(true);
                                }
                                break;
                            case 1343:

                                if (!AppSettings.getInstance().isScreenLogged()) {
                                    Analytics.getInstance().logScreen("Audio");
                                    AppSettings.getInstance().setScreenLogged(true);
                                }
                                break;
                            case 1344:

                                if (!AppSettings.getInstance().isScreenLogged()) {
                                    Analytics.getInstance().logScreen("tutorial");

                                    AppSettings.getInstance().setScreenLogged(true);
                                }
                                break;
                        }
                    }
                    DebugLog.getInstance().log("broadcastReceiver else");
                }

            }
        }
    };
    /**
     * Registered by startRecording when the notifications_screen_off preference is on (default
     * true); turning the screen off ends the recording through the ShowFloating broadcast.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SCREEN_ON is in the same filter but falls through without action.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                try {
                    EventTracker.getInstance().trackEvent(context, "Stop Recording By User").subscribe(new DisposableSingleObserver<EventResponse>() {
                        @Override
                        public void onSuccess(@NonNull EventResponse response) {

                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            e.printStackTrace();
                        }
                    });
                    // Sent as a broadcast instead of calling stopRecording directly, so the stop
                    // follows the same path as every other stop request.
                    Intent baseIntent = new Intent("RunningSerovericeCheck");
                    baseIntent.putExtra("ShowFloating", true);
                    context.sendBroadcast(baseIntent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Shows elapsed time as minutes and seconds, then adds a second and reschedules itself every
     * 1000 ms until a pause or stop removes it.
     */
    private Runnable timerTask = new Runnable() {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            // For elapsedMs = 125000 the seconds are 125 % 60 = 5 and the minutes 125000 / 60000 =
            // 2, so the text is 02:05; minutes wrap after 59.
            long seconds = (elapsedMs / 1000) % 60;
            timerText.setText(String.format("%02d:%02d", (elapsedMs / (1000 * 60)) % 60, seconds));
            // The value is shown before being increased, so the first run after a reset shows
            // 00:00.
            elapsedMs += 1000;
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Shrinks the recording controls toward the nearest screen edge 600 ms after they are
     * released; an open menu cancels the shrink.
     */
    private Runnable hideRecordTask = new Runnable() {
        @Override
        public void run() {
            if (isMenuOpen)
                return;
            if (recordParams != null) {

                // The pivot sits on the edge the controls rest against: x = 0 in the left half,
                // otherwise 94% of the width, so a 100 px wide layout scales about x = 94.
                if (recordParams.x < (windowManager.getDefaultDisplay().getWidth() - recordLayout.getWidth()) / 2) {
                    recordLayout.setPivotX(0f);
                } else {
                    recordLayout.setPivotX(recordLayout.getWidth() - (int) (recordLayout.getWidth() * 0.06));
                }
                recordLayout.animate().scaleX(0.7f).scaleY(0.7f).setDuration(400).start();
            }
        }
    };
    /**
     * Centre of the bubble menu icon, its position plus 50 px; the fan-out animations start from
     * and return to it.
     */
    private int menuX = 0;
    private int menuY = 0;
    /**
     * Screen size used to snap the bubble to an edge, refreshed on configuration change.
     */
    private Point bubbleScreenSize = new Point();
    /**
     * Transparent full-screen catcher behind the fanned recording buttons; a tap on it folds the
     * menu, and it is shrunk to 0x0 when the menu closes so it stops catching touches.
     */
    private View backgroundView;
    /**
     * Same edge shrink as hideRecordTask but for the idle bubble, which also dims to half opacity
     * once the scale animation ends.
     */
    private Runnable hideBubbleTask = new Runnable() {
        @Override
        public void run() {


            if (bubbleParams.x < (windowManager.getDefaultDisplay().getWidth() - floatingView.getWidth()) / 2) {
                floatingView.setPivotX(0f);
            } else {
                floatingView.setPivotX(floatingView.getWidth() - (int) (floatingView.getWidth() * 0.06));
            }
            floatingView.animate().scaleX(0.7f).scaleY(0.7f).setDuration(400).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    floatImage.setAlpha(0.5f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    };

    /**
     * Entry point after the countdown; audio actions hand off to AudioRecorder, everything else
     * waits 110 ms, starts the screen recorder on the main thread and then builds the overlays.
     */
    private void startRecord() {
        Log.e("CHECK", "startRecord()");

        // Clears rotation tracking from the previous session so the new recording starts as not
        // rotated.
        lastOrientation = 0;
        orientationChanged = false;
        // AudioRecorder's constructor does its own delayed start and builds the controls, so
        // nothing else is needed here.
        if (actionType == 1343) {
            audioRecorder = new AudioRecorder();

        } else {
            // The 110 ms timer runs on the io scheduler but delivers on the main thread, which the
            // recorder setup and overlay creation below need.
            Observable.timer(110, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Long>() {
                @Override
                public void onNext(@NonNull Long aLong) {
                    try {
                        String screenRecordingType = AppSettings.getInstance().getRecordingType();
                        // Snapshot of the orientation at start; onOrientationChanged compares
                        // later readings against it.
                        lastOrientation = orientation;
                        orientationChanged = false;

                        if (screenRecordingType.equalsIgnoreCase("2")) {
                            startRecording();
                        } else {
                            startRecording();
                        }

                        // The camera overlay is added after the recorder has started.
                        if (AppSettings.getInstance().isInteractiveMode()) {
                            showCameraBubble();
                        }
                        // The timer and fanned buttons are skipped when controls are set to
                        // hidden.
                        if (!AppSettings.getInstance().isControlsHidden()) {
                            initFloatingViews();
                        }

                        // Writing the system show_touches value needs the settings permission; if
                        // it is refused the exception is swallowed and recording goes on without
                        // it.
                        try {
                            if (AppSettings.getInstance().isShowTouches()) {
                                Settings.System.putInt(getContentResolver(), "show_touches", 1);
                            } else {
                                Settings.System.putInt(getContentResolver(), "show_touches", 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(@NonNull Throwable e) {

                }
            });
        }
    }

    /**
     * Horizontal part of a point distance away at angle degrees; with 45 and 80 it is 80 * cos 45
     * = 56.57, truncated toward zero to 56.
     */
    public int offsetX(float angle, int distance) {
        return Double.valueOf(distance * Math.cos(Math.toRadians(angle))).intValue();
    }

    /**
     * Vertical part, negated because screen y grows downward, so positive angles go up; 45 and 80
     * give -56, and -45 gives 56.
     */
    public int offsetY(float angle, int distance) {
        return Double.valueOf(distance * -1 * Math.sin(Math.toRadians(angle))).intValue();
    }

    /**
     * Builds the recording controls: a draggable timer, three buttons that fan out from it on tap,
     * and a full-screen catcher that folds them back; it then starts the timer and schedules the
     * shrink.
     */
    private void initFloatingViews() {
        try {
            elapsedMs = 0;
            // Sharing the bubble's params means the controls appear where the bubble was, and
            // moving them moves the bubble's stored position too.
            recordParams = bubbleParams;
            // All control windows are not focusable so the app being recorded keeps keyboard
            // focus.
            backParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            pauseParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            stopParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            cameraParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );


            drawParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Buttons start at the left edge, half the screen height minus 50, and are moved next
            // to the timer before they are shown.
            pauseParams.gravity = Gravity.TOP | Gravity.LEFT;
            pauseParams.x = 0;
            pauseParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;

            stopParams.gravity = Gravity.TOP | Gravity.LEFT;
            stopParams.x = 0;
            stopParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;

            cameraParams.gravity = Gravity.TOP | Gravity.LEFT;
            cameraParams.x = 0;
            cameraParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;

            drawParams.gravity = Gravity.TOP | Gravity.LEFT;
            drawParams.x = 0;
            drawParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;


            // Both views are inflated fresh for each recording; stopRecording removes them and
            // clears the fields.
            recordLayout = LayoutInflater.from(FloatingService.this).inflate(R.layout.lay_record, null);
            backgroundView = LayoutInflater.from(FloatingService.this).inflate(R.layout.lay_record_back, null);
            // A tap on the transparent catcher forwards to the timer's click, which folds the open
            // menu.
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                    timerText.callOnClick();
                }
            });
            // Sizes the screen once before the first drag sets isRightSide.
            windowManager.getDefaultDisplay().getSize(screenSize);
            timerText = recordLayout.findViewById(R.id.txt_timer);

            pauseButton = LayoutInflater.from(FloatingService.this).inflate(R.layout.lay_float1, null);
            ImageView pauseBtn = pauseButton.findViewById(R.id.img_option);
            pauseBtn.setImageResource(R.drawable.pause_recorder_selector);
            // Recording type "1" hides the pause icon; the same type also gets no pause action in
            // the recording notification.
            if (AppSettings.getInstance().getRecordingType().equalsIgnoreCase("1")) {
                pauseButton.findViewById(R.id.img_option).setVisibility(View.GONE);
            }

            // Folds the menu first, then asks the pause or resume receiver to act, which brings
            // control back into mainReceiver.
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timerText != null) {
                        timerText.callOnClick();
                    }


                    if (pauseButton != null) {
                        // The tag flips between Pause and Resume in mainReceiver, so one button
                        // serves both actions.
                        String pauseTag = (String) pauseButton.findViewById(R.id.img_option).getTag();
                        if (pauseTag.equalsIgnoreCase("Pause")) {
                            sendBroadcast(new Intent(FloatingService.this, BroadcastReceiverPauseRecord.class));

                        } else if (pauseTag.equalsIgnoreCase("Resume")) {
                            sendBroadcast(new Intent(FloatingService.this, BroadcastReceiverResumeRecord.class));
                        }
                    }
                }
            });
            // Set after the listener is attached but before the view can be tapped, so the first
            // tap always pauses.
            pauseButton.findViewById(R.id.img_option).setTag("Pause");
            stopButton = LayoutInflater.from(FloatingService.this).inflate(R.layout.lay_float1, null);
            ImageView stopBtn = stopButton.findViewById(R.id.img_option);
            stopBtn.setImageResource(R.drawable.stop_recorder_selector);
            // Stopping goes through the stop receiver broadcast instead of a direct call, keeping
            // one stop path.
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendBroadcast(new Intent(FloatingService.this, BroadcastReceiverStopRecord.class));
                }
            });


            cameraButton = LayoutInflater.from(FloatingService.this).inflate(R.layout.lay_float1, null);
            ImageView cameraBtn = cameraButton.findViewById(R.id.img_option);
            cameraBtn.setImageResource(R.drawable.camera_selector);
            // Folds the menu, then takes a screenshot; passing true keeps the projection running
            // for the recording.
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timerText != null) {
                        timerText.callOnClick();
                    }
                    takeScreenshot(true);


                }
            });

            drawButton = LayoutInflater.from(FloatingService.this).inflate(R.layout.lay_float1, null);
            ImageView drawBtn = drawButton.findViewById(R.id.img_option);
            drawBtn.setImageResource(R.drawable.camera_selector);
            // Only folds the menu and logs an analytics event.
            drawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timerText != null) {
                        timerText.callOnClick();
                    }
                    Analytics.getInstance().logEvent("DrawOnRecording");
                }
            });

            // Tutorial recordings hide the draw icon; audio recordings hide pause, screenshot and
            // draw, leaving only stop.
            switch (actionType) {
                case 1344:
                    drawButton.findViewById(R.id.img_option).setVisibility(View.GONE);
                    break;
                case 1343:
                    pauseButton.findViewById(R.id.img_option).setVisibility(View.GONE);
                    cameraButton.findViewById(R.id.img_option).setVisibility(View.GONE);
                    drawButton.findViewById(R.id.img_option).setVisibility(View.GONE);
                    break;
            }
            // Drags the timer while the menu is closed and, on release, snaps it to the side
            // chosen by the last move; it returns false so the click handler still sees the tap.
            timerText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Undoes the edge shrink at once and records where the drag
                                // started.
                                recordLayout.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                                if (recordParams != null) {
                                    windowStart.set(recordParams.x, recordParams.y);
                                    touchStart.set(event.getRawX(), event.getRawY());
                                }
                                break;
                            // Slides the timer to x = 0 or to screen width minus its width over
                            // 300 ms; the buttons follow only when the menu is closed, because
                            // when open they sit at their fanned spots.
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                windowManager.getDefaultDisplay().getSize(screenSize);
                                // isRightSide comes from the last move; a tap with no move keeps
                                // the previous side.
                                ValueAnimator xAnimator = ValueAnimator.ofInt(recordParams.x, isRightSide ? screenSize.x - recordLayout.getWidth() : 0);
                                xAnimator.setDuration(300);
                                xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int x = (int) animation.getAnimatedValue();
                                        if (recordParams != null) {
                                            recordParams.x = x;
                                            windowManager.updateViewLayout(recordLayout, recordParams);
                                            if (!isMenuOpen) {
                                                pauseParams.x = x;
                                                stopParams.x = x;
                                                cameraParams.x = x;
                                                windowManager.updateViewLayout(pauseButton, pauseParams);
                                                windowManager.updateViewLayout(stopButton, stopParams);
                                                windowManager.updateViewLayout(cameraButton, cameraParams);
                                            }
                                        }
                                    }
                                });
                                xAnimator.start();
                                if (!isMenuOpen) {
                                    // The shrink is scheduled only while the menu is closed;
                                    // opening the menu makes hideRecordTask return early.
                                    handler.postDelayed(hideRecordTask, 600);
                                }
                                break;
                            // The new position is the window's start plus the finger's travel, and
                            // updateWindowPosition clamps it vertically.
                            case MotionEvent.ACTION_MOVE:
                                if (!isMenuOpen) {
                                    updateWindowPosition(
                                            windowStart.x + (int) (event.getRawX() - touchStart.x),
                                            windowStart.y + (int) (event.getRawY() - touchStart.y)
                                    );
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Not consuming the event lets the view's click fire on a tap, which toggles
                    // the menu.
                    return false;
                }
            });

            // Margin and fan distance in pixels; with xdpi 320 they are 6 px and 160 px.
            int edgeMargin = dpToPx(3);
            int menuItemDistance = dpToPx(80);
            // Toggles the fanned buttons around the timer; isMenuOpen decides the direction.
            timerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                    // Lowest allowed y for opening the menu, screen height minus the margin.
                    int maxY = windowManager.getDefaultDisplay().getHeight() - edgeMargin;
                    if (recordParams == null) {
                        return;
                    }

                    // Folding back: each button animates from its fanned spot to the timer's
                    // position and is hidden once the 250 ms delay passes.
                    if (isMenuOpen) {
                        // On the left side with distance 80 the stop button sat at angle 45, (x +
                        // 56, y - 56), and the camera button at -45, (x + 56, y + 56); on the
                        // right side the angles 135 and -135 mirror x.
                        int rightX = recordParams.x + offsetX(isRightSide ? 135.0f : 45.0f, menuItemDistance);
                        int rightY = recordParams.y + offsetY(isRightSide ? 135.0f : 45.0f, menuItemDistance);
                        int leftX = recordParams.x + offsetX(isRightSide ? -135.0f : -45.0f, menuItemDistance);
                        int leftY = recordParams.y + offsetY(isRightSide ? -135.0f : -45.0f, menuItemDistance);
                        // close menu
                        animateMenuItem(1, recordParams.x, recordParams.y,
                                recordParams.x + offsetX(isRightSide ? 180.0f : 0.0f, menuItemDistance),
                                recordParams.y + offsetY(isRightSide ? 180.0f : 0.0f, menuItemDistance)
                        );

                        // animateMenuItem takes the destination first and the start second, so
                        // passing the timer position first moves the buttons back onto it.
                        animateMenuItem(2, recordParams.x, recordParams.y, rightX, rightY);
                        animateMenuItem(3, recordParams.x, recordParams.y, leftX, leftY);

                        // Runs after the 100 ms slide so the buttons disappear only once they are
                        // stacked under the timer.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pauseButton != null) {
                                    pauseButton.setVisibility(View.INVISIBLE);
                                }
                                if (stopButton != null) {
                                    stopButton.setVisibility(View.INVISIBLE);
                                }
                                if (cameraButton != null) {
                                    cameraButton.setVisibility(View.INVISIBLE);
                                }
                                if (recordLayout != null) {
                                    recordLayout.findViewById(R.id.back_lay_record).setBackgroundResource(R.drawable.circle_color_opacity_back);
                                }
                                isMenuOpen = false;
                            }
                        }, 250);
                        // Shrinking the catcher to 0x0 stops it from swallowing taps meant for
                        // other apps.
                        if (backParams != null && backgroundView != null) {
                            backParams.height = 0;
                            backParams.width = 0;
                            backgroundView.setBackgroundColor(Color.TRANSPARENT);
                            windowManager.updateViewLayout(backgroundView, backParams);
                        }

                        // Cleared immediately as well, so the shrink scheduled below and any drag
                        // are allowed before the delayed hide runs.
                        isMenuOpen = false;


                        // The side labels are removed only if still attached, and the field is
                        // cleared only in that case.
                        if (sideTextThree != null) {
                            if (sideTextThree.getWindowToken() != null) {
                                windowManager.removeView(sideTextThree);
                                sideTextThree = null;
                            }
                        }

                        if (sideTextFour != null) {
                            if (sideTextFour.getWindowToken() != null) {
                                windowManager.removeView(sideTextFour);
                                sideTextFour = null;
                            }

                        }


                        if (sideTextOne != null) {
                            if (sideTextOne.getWindowToken() != null) {
                                windowManager.removeView(sideTextOne);
                                sideTextOne = null;
                            }

                        }

                        if (sideTextTwo != null) {
                            if (sideTextTwo.getWindowToken() != null) {
                                windowManager.removeView(sideTextTwo);
                                sideTextTwo = null;
                            }

                        }

                        if (!isMenuOpen)
                            handler.postDelayed(hideRecordTask, 600);

                    } else {

                        // If the timer is above the margin or below maxY it first slides back into
                        // range over 300 ms and fans out only when that slide ends, so the buttons
                        // open on screen.
                        if (recordParams.y > maxY || recordParams.y < edgeMargin) {
                            ValueAnimator yAnimator = ValueAnimator.ofInt(
                                    recordParams.y,
                                    recordParams.y < edgeMargin ? edgeMargin : maxY
                            );
                            yAnimator.setDuration(300);
                            yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int y = (int) animation.getAnimatedValue();
                                    if (recordParams != null) {
                                        recordParams.y = y;
                                        windowManager.updateViewLayout(recordLayout, recordParams);

                                        if (!isMenuOpen) {
                                            // Buttons ride 20 px above the timer's y, the same
                                            // offset animateMenuItem uses.
                                            pauseParams.y = y - 20;
                                            stopParams.y = y - 20;
                                            cameraParams.y = y - 20;
                                            windowManager.updateViewLayout(pauseButton, pauseParams);
                                            windowManager.updateViewLayout(stopButton, stopParams);
                                            windowManager.updateViewLayout(cameraButton, cameraParams);
                                        }
                                    }
                                }
                            });
                            // Opening is deferred to the end of the vertical slide so the fan is
                            // computed from the corrected y.
                            yAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (recordParams != null) {
                                        // Pause goes straight out at angle 0 on the left side or
                                        // 180 on the right, stop at 45 or 135 and the camera at
                                        // -45 or -135, so the fan always opens away from the edge.
                                        int rightX = recordParams.x + offsetX(isRightSide ? 180.0f : 0.0f, menuItemDistance);
                                        int rightY = recordParams.y + offsetY(isRightSide ? 180.0f : 0.0f, menuItemDistance);
                                        int downX = recordParams.x + offsetX(isRightSide ? 135.0f : 45.0f, menuItemDistance);
                                        int downY = recordParams.y + offsetY(isRightSide ? 135.0f : 45.0f, menuItemDistance);
                                        int leftX = recordParams.x + offsetX(isRightSide ? -135.0f : -45.0f, menuItemDistance);
                                        int leftY = recordParams.y + offsetY(isRightSide ? -135.0f : -45.0f, menuItemDistance);
                                        // open menu
                                        pauseButton.setVisibility(View.VISIBLE);
                                        stopButton.setVisibility(View.VISIBLE);
                                        cameraButton.setVisibility(View.VISIBLE);
                                        animateMenuItem(1, rightX, rightY, recordParams.x, recordParams.y);
                                        animateMenuItem(2, downX, downY, recordParams.x, recordParams.y);
                                        animateMenuItem(3, leftX, leftY, recordParams.x, recordParams.y);

                                        // The catcher grows to full screen so a tap anywhere
                                        // outside the buttons folds them.
                                        backParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                                        backParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                                        windowManager.updateViewLayout(backgroundView, backParams);


                                        isMenuOpen = true;

                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            yAnimator.start();
                        } else {

                            // Already in range: fan out at once from the current position.
                            int rightX = recordParams.x + offsetX(isRightSide ? 180.0f : 0.0f, menuItemDistance);
                            int rightY = recordParams.y + offsetY(isRightSide ? 180.0f : 0.0f, menuItemDistance);
                            int downX = recordParams.x + offsetX(isRightSide ? 135.0f : 45.0f, menuItemDistance);
                            int downY = recordParams.y + offsetY(isRightSide ? 135.0f : 45.0f, menuItemDistance);
                            int leftX = recordParams.x + offsetX(isRightSide ? -135.0f : -45.0f, menuItemDistance);
                            int leftY = recordParams.y + offsetY(isRightSide ? -135.0f : -45.0f, menuItemDistance);
                            // open menu
                            pauseButton.setVisibility(View.VISIBLE);
                            stopButton.setVisibility(View.VISIBLE);
                            cameraButton.setVisibility(View.VISIBLE);

                            // The catcher is enlarged before the buttons move so a quick outside
                            // tap is caught.
                            backParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                            backParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                            windowManager.updateViewLayout(backgroundView, backParams);


                            animateMenuItem(1, rightX, rightY, recordParams.x, recordParams.y);
                            animateMenuItem(2, downX, downY, recordParams.x, recordParams.y);
                            animateMenuItem(3, leftX, leftY, recordParams.x, recordParams.y);
                            isMenuOpen = true;

                        }
                    }
                }
            });

            // The catcher is added first so the buttons and timer added after it sit above it; a
            // failed add is logged and the rest of the setup continues.
            try {
                windowManager.addView(backgroundView, backParams);
                windowManager.addView(pauseButton, pauseParams);
                windowManager.addView(stopButton, stopParams);
                windowManager.addView(cameraButton, cameraParams);
                windowManager.addView(drawButton, drawParams);
                windowManager.addView(recordLayout, recordParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Buttons stay hidden until the first tap on the timer fans them out.
            pauseButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
            drawButton.setVisibility(View.INVISIBLE);
            // The callback is removed before posting so a second call cannot run two timers at
            // once.
            elapsedMs = 0;
            handler.removeCallbacks(timerTask);
            handler.post(timerTask);
            isMenuOpen = false;
            // isMenuOpen was just set false, so the shrink is always scheduled here.
            if (!isMenuOpen)
                handler.postDelayed(hideRecordTask, 600);

            SharedPreferences pref = getSharedPreferences("SharedDataVideoRecorder", MODE_PRIVATE);
            if (pref.contains("first_screen1")) {
                boolean firstTime = pref.getBoolean("first_screen1", false);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels using the physical horizontal dpi over the 160 dpi baseline; xdpi 420
     * gives a factor of 2.625, so 50 dp becomes 131 px.
     */
    private int dpToPx(int dp) {
        float densityDpi = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * densityDpi);
    }

    /**
     * Slides one fanned button between two points over 100 ms; the order is destination first,
     * then start, and items 1 to 3 are drawn 20 px above the given y.
     */
    private void animateMenuItem(final int menuItem, float toX, float toY, float fromX, float fromY) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("posX", fromX, toX),
                PropertyValuesHolder.ofFloat("posY", fromY, toY)
        );
        // Each frame rechecks the params and views because stopRecording can clear them while the
        // animation is still running.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animatedX = (float) valueAnimator.getAnimatedValue("posX");
                float animatedY = (float) valueAnimator.getAnimatedValue("posY");
                // check which button needs to be updated
                switch (menuItem) {
                    // Item 1 is pause, 2 stop, 3 the screenshot button and 4 the draw button.
                    case 1:
                        if (pauseParams != null && pauseButton != null) {
                            pauseParams.x = (int) animatedX;
                            pauseParams.y = (int) animatedY - 20;
                            windowManager.updateViewLayout(pauseButton, pauseParams);
                        }

                        break;
                    case 2:
                        if (stopParams != null && stopButton != null) {
                            stopParams.x = (int) animatedX;
                            stopParams.y = (int) animatedY - 20;
                            windowManager.updateViewLayout(stopButton, stopParams);
                        }
                        break;
                    case 3:
                        if (cameraParams != null && cameraButton != null) {
                            cameraParams.x = (int) animatedX;
                            cameraParams.y = (int) animatedY - 20;
                            windowManager.updateViewLayout(cameraButton, cameraParams);
                        }
                        break;
                    // The draw button gets no 20 px offset, unlike the other three.
                    case 4:
                        if (drawParams != null && drawButton != null) {
                            drawParams.x = (int) animatedX;
                            drawParams.y = (int) animatedY;
                            windowManager.updateViewLayout(drawButton, drawParams);
                        }
                }

            }
        });
        // 100 ms is shorter than the 250 ms delayed hide in the fold-back branch, so buttons
        // finish moving before they are hidden.
        animator.setDuration(100);
        animator.start();
    }

    /**
     * Moves the timer and all four buttons to a dragged point, deciding the snap side and keeping
     * y between 150 px and screen height minus 300; on a 1920 px tall screen y = 100 becomes 150
     * and y = 1800 becomes 1620.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void updateWindowPosition(int x, int y) {
        // left or right
        isRightSide = x > (screenSize.x / 2);

        final int screenHeight = windowManager.getDefaultDisplay().getHeight();
        Log.e("print", "updateWindowPosition: " + x + " " + y);
        if (y < 150)
            y = 150;
        else if (y > screenHeight - 300)
            y = screenHeight - 300;

        // recordParams is the bubble's params, so the bubble's stored spot moves with the drag.
        recordParams.x = x;
        recordParams.y = y;

        // Buttons track the timer 20 px higher so they stay stacked under it while hidden.
        pauseParams.x = x;
        pauseParams.y = y - 20;

        stopParams.x = x;
        stopParams.y = y - 20;

        cameraParams.x = x;
        cameraParams.y = y - 20;

        drawParams.x = x;
        drawParams.y = y - 20;

        windowManager.updateViewLayout(recordLayout, recordParams);
        windowManager.updateViewLayout(pauseButton, pauseParams);
        windowManager.updateViewLayout(stopButton, stopParams);
        windowManager.updateViewLayout(cameraButton, cameraParams);
        windowManager.updateViewLayout(drawButton, drawParams);
    }

    /**
     * Checks that the microphone delivers data by opening it at 44.1 kHz mono 16-bit and reading
     * one buffer; any exception, including one from an error value returned as the buffer size,
     * ends in false.
     */
    private boolean canRecordAudio() {
        int minBufferSize = AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        AudioRecord record = null;
        try {
            // The buffer size is counted in bytes but the read below asks for that many 16-bit
            // samples.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            record.startRecording();
            short[] data = new short[minBufferSize];
            int read = record.read(data, 0, minBufferSize);
            // A read of zero samples or an invalid-operation code counts as no microphone access,
            // and the recorder then records video without sound.
            if (read == AudioRecord.ERROR_INVALID_OPERATION || read == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Released in finally on every path, so the probe never keeps the microphone open for
            // the real recorder.
            if (record != null) {
                record.release();
            }
        }
    }

    /**
     * Picks the encoder size: on first run it saves the first listed resolution that fits the
     * physical screen, then maps the saved width to a fixed height.
     */
    private void configureResolution() {
        if (!AppSettings.getInstance().isResolutionSaved()) {
            String[] videoResolutions = getResources().getStringArray(R.array.pref_resolution_list_titles);

            // Real size includes system bars, so the check uses the full panel.
            Point screenRealSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(screenRealSize);
            // The real height is treated as the maximum width so titles are compared long side to
            // long side on a portrait device; 1080x2340 gives max width 2340 and max height 1080.
            int screenMaxWidth = screenRealSize.y;
            int screenMaxHeight = screenRealSize.x;
            ArrayList<String> supportedResolutions = new ArrayList<>();
            for (String videoResolution : videoResolutions) {
                String videoWidth = videoResolution.split("x")[0];
                String videoHeight = videoResolution.split("x")[1];

                // On a portrait panel a title fits when its width is at most the long side and its
                // height at most the short side; otherwise both sides are swapped before
                // comparing.
                if (screenMaxWidth > screenMaxHeight) {
                    if (Integer.parseInt(videoWidth) <= screenMaxWidth && Integer.parseInt(videoHeight) <= screenMaxHeight) {
                        supportedResolutions.add(videoResolution);
                    }
                } else {
                    if (Integer.parseInt(videoHeight) <= screenMaxWidth && Integer.parseInt(videoWidth) <= screenMaxHeight) {
                        supportedResolutions.add(videoResolution);
                    }
                }
            }
            // The first fitting title is saved; if none fits nothing is saved and the stored
            // setting is used as it is.
            videoResolutions = supportedResolutions.toArray(new String[supportedResolutions.size()]);
            if (videoResolutions.length > 0) {
                AppSettings.getInstance().setResolution(videoResolutions[0]);
            }
        }


        // A saved value without an x is read as a bare width, so "1280" and "1280x720" both give
        // 1280.
        int resolutionWidth;
        String resolution = AppSettings.getInstance().getResolution();
        if (resolution.contains("x")) {
            resolutionWidth = Integer.parseInt(resolution.split("x")[0]);

        } else {
            resolutionWidth = Integer.parseInt(resolution);
        }
        // Only the width is used: 1280 maps to 1280x720 and 2220 to 2220x1080; a width not in this
        // list leaves the previous static size, 640x480 if none was set.
        if (resolutionWidth == 426) {
            videoWidth = 426;
            videoHeight = 240;
        } else if (resolutionWidth == 640) {
            videoWidth = 640;
            videoHeight = 360;
        } else if (resolutionWidth == 854) {
            videoWidth = 854;
            videoHeight = 480;
        } else if (resolutionWidth == 1024) {
            videoWidth = 1024;
            videoHeight = 600;
        } else if (resolutionWidth == 1280) {
            videoWidth = 1280;
            videoHeight = 720;
        } else if (resolutionWidth == 1920) {
            videoWidth = 1920;
            videoHeight = 1080;
        } else if (resolutionWidth == 2048) {
            videoWidth = 2048;
            videoHeight = 1536;
        } else if (resolutionWidth == 2220) {
            videoWidth = 2220;
            videoHeight = 1080;
        } else if (resolutionWidth == 2560) {
            videoWidth = 2560;
            videoHeight = 1440;
        } else if (resolutionWidth == 2960) {
            videoWidth = 2960;
            videoHeight = 1440;
        }
    }

    /**
     * Captures one frame of the real screen after 700 ms, saves it as a JPEG and posts the
     * screenshot notification; delay true means it was called during a recording and the
     * projection must stay alive.
     */
    private void takeScreenshot(final boolean delay) {

        Log.e("CHECK", "takeScreenShot()");
        clearMenuState();
        // The 700 ms wait gives the bubble or folded menu time to leave the screen before capture;
        // map only carries the flag through to onNext on the main thread.
        Observable.timer(700, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long tick) {
                        return delay;
                    }
                })
                .subscribe(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(final Boolean dismissView) {
                        final Point size = new Point();
                        windowManager.getDefaultDisplay().getRealSize(size);
                        // Full panel size with RGBA pixels and room for two images; only the first
                        // is used.
                        imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);
                        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                            // Guards against the mirrored display delivering more frames before it
                            // is released.
                            private boolean taken;

                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                if (taken) {
                                    return; // the mirrored screen's later frames reach a closed reader
                                }
                                taken = true;
                                // Runs on the main-thread handler given below, so outputPath and
                                // the bubble are touched from the UI thread.
                                Image image = reader.acquireNextImage();
                                Image.Plane plane = image.getPlanes()[0];
                                // Rows can be padded, so the bitmap is first made row stride /
                                // pixel stride wide; a 1080 px screen with a 4352 byte stride and
                                // 4 byte pixels gives 1088 px, and the crop below trims it back to
                                // 1080.
                                Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), size.y, Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(plane.getBuffer());
                                // Image, reader and display are released once the pixels are
                                // copied, so no further frames are produced.
                                image.close();
                                reader.close();
                                screenshotDisplay.release();
                                // outputPath is borrowed for the image path because the
                                // notification built by showNotification(2) reads it; the
                                // recording path is restored afterwards.
                                String recordingPath = outputPath;
                                try {
                                    outputPath = createImageFile();
                                    FileOutputStream out = new FileOutputStream(outputPath);
                                    // Crops off the row padding and writes a JPEG at quality 90.
                                    Bitmap.createBitmap(bitmap, 0, 0, size.x, size.y).compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.close();
                                    showNotification(2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Restored even when saving failed, so a running recording keeps
                                // its path.
                                outputPath = recordingPath;
                                // A standalone screenshot owns the projection, so it stops it and
                                // shows the bubble again; during a recording the projection is
                                // left running.
                                if (!dismissView) {
                                    mediaProjection.stop();
                                    mediaProjection = null;
                                    floatingView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, handler);
                        // Created after the listener is attached so the first frame is not missed;
                        // the field lets the listener release it.
                        screenshotDisplay = mediaProjection.createVirtualDisplay("ScreenShot", size.x, size.y, screenDensity,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Mirrors the screen onto the recorder's input surface at the given size, which must match the
     * size set on the recorder.
     */
    private VirtualDisplay createVirtualDisplay(int videoWidth, int videoHeight) {
        return mediaProjection.createVirtualDisplay(
                "RecordScreen",
                videoWidth,
                videoHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
    }

    /**
     * A failure is logged; only an IOException, which comes up when the output file cannot be
     * opened, also shows the save-permission message.
     */
    private void prepareRecorder() {
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(FloatingService.this, R.string.no_permission_allow_save, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, then output format,
     * then encoders, size, bit rate and output file; moving a source call after setOutputFormat
     * makes the recorder reject it.
     */
    private void setupMediaRecorder() {
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        // Starts true so a probe that throws still records sound.
        boolean recordAudio = true;
        try {
            recordAudio = canRecordAudio();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // With audio turned off no audio source is set, leaving a video-only file.
        if (!AppSettings.getInstance().isAudioEnabled()) {
            mediaRecorder.setCaptureRate(30.0);
        } else {
            if (recordAudio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

        }
        // The audio encoder settings must follow setOutputFormat and only apply when an audio
        // source was set above.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // AAC at 44.1 kHz and 128 kbps, matching the sampling rate the probe opened.
        if (AppSettings.getInstance().isAudioEnabled() && recordAudio) {
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Frame rate comes from a string preference defaulting to 30; a non-numeric value throws
        // and ends startRecording in its catch.
        mediaRecorder.setVideoFrameRate(Integer.parseInt(prefs.getString("example_list_frame_rate", String.valueOf(30))));
        // The notifications_green preference switches the encoder from H.264 to MPEG-4 SP.
        boolean encodeMpeg4 = prefs.getBoolean("notifications_green", false);
        mediaRecorder.setVideoEncoder(encodeMpeg4 ? MediaRecorder.VideoEncoder.MPEG_4_SP : MediaRecorder.VideoEncoder.H264);

        // Must run before the size is set so videoWidth and videoHeight are current.
        configureResolution();

        // Auto follows the device: readings in 0-59, 311-359 or 131-239 are portrait and get the
        // swapped size, 61-129 or 241-309 landscape; boundary values such as 60 or 130 and an
        // unknown -1 fall to portrait.
        String rotationMode = AppSettings.getInstance().getOrientationMode();
        if (rotationMode.equalsIgnoreCase("Auto")) {
            if ((orientation > 310 && orientation < 360) || (orientation >= 0 && orientation < 60) ||
                    (orientation > 130 && orientation < 240)) {
                mediaRecorder.setVideoSize(videoHeight, videoWidth);
            } else if ((orientation > 240 && orientation < 310) || (orientation > 60 && orientation < 130)) {
                mediaRecorder.setVideoSize(videoWidth, videoHeight);
            } else {
                mediaRecorder.setVideoSize(videoHeight, videoWidth);
            }
        } else if (rotationMode.equalsIgnoreCase("LandScape")) {
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
        } else {
            mediaRecorder.setVideoSize(videoHeight, videoWidth);
        }

        // Bit rate in bits per second from a string preference, defaulting to 1000000.
        mediaRecorder.setVideoEncodingBitRate(Integer.parseInt(prefs.getString("example_list_bit_rate", String.valueOf(1000 * 1000))));
        try {
            // createVideoFile only throws if the folder cannot be resolved; outputPath then keeps
            // its previous value.
            outputPath = createVideoFile();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // With no path the method returns before setting an output file, after showing an error.
        if (outputPath == null) {
            Toast.makeText(FloatingService.this, R.string.id_output_path_error_msg, Toast.LENGTH_LONG).show();
            return;
        }
        // Attaches this path to a video another app asked for, if one is pending.
        saveSharedFile(outputPath);
        mediaRecorder.setOutputFile(outputPath);
    }


    /**
     * When another app started a recording, stores its pending entry, now holding this path, in a
     * JSON list in SharedDataVideoRecorder and clears the pending entry.
     */
    private void saveSharedFile(final String outputFilePath) {
        if (MainActivity.pendingSharedVideo != null) {
            MainActivity.pendingSharedVideo.setPath(outputFilePath);
            final Gson gson = new Gson();
            final SharedPreferences pref = getSharedPreferences("SharedDataVideoRecorder", MODE_PRIVATE);
            // No scheduler is set, so the read, append and write all run synchronously on the
            // calling thread.
            Single.create(new SingleOnSubscribe<ArrayList<SharedVideo>>() {
                @Override
                public void subscribe(@NonNull SingleEmitter<ArrayList<SharedVideo>> e) {
                    String savedFilesForFromOtherApp = pref.getString("SavedFilesForVideorecordingFromOtherApp", null);
                    if (savedFilesForFromOtherApp == null) {
                        e.onSuccess(new ArrayList<SharedVideo>());
                        return;
                    }

                    // A missing key starts an empty list; otherwise the stored JSON is parsed into
                    // a fresh mutable list.
                    e.onSuccess(new ArrayList<>((List<SharedVideo>) gson.fromJson(savedFilesForFromOtherApp, new TypeToken<List<SharedVideo>>() {
                    }.getType())));

                }
            }).map(new Function<ArrayList<SharedVideo>, ArrayList<SharedVideo>>() {
                        @Override
                        public ArrayList<SharedVideo> apply(ArrayList<SharedVideo> files) {
                            // The pending entry is appended, so earlier requests stay in the saved
                            // list.
                            files.add(MainActivity.pendingSharedVideo);
                            return files;
                        }

                    }
            ).flatMap(new Function<ArrayList<SharedVideo>, SingleSource<String>>() {
                @Override
                public SingleSource<String> apply(final ArrayList<SharedVideo> files) {
                    return Single.create(new SingleOnSubscribe<String>() {
                        @Override
                        public void subscribe(@NonNull SingleEmitter<String> emitter) {
                            String savedFiles = gson.toJson(files);

                            emitter.onSuccess(savedFiles);
                        }
                    });
                }

            }).subscribe(new DisposableSingleObserver<String>() {

                @Override
                public void onSuccess(@NonNull String s) {
                    // apply writes asynchronously; the pending entry is cleared so the next
                    // recording does not reattach it.
                    pref.edit().putString("SavedFilesForVideorecordingFromOtherApp", s).apply();
                    MainActivity.pendingSharedVideo = null;
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    e.printStackTrace();
                }
            });

        }
    }

    /**
     * Creates, configures, prepares and starts the screen recorder; without a scheduler this runs
     * synchronously on the main thread that startRecord delivered to, including the 200 ms sleep.
     */
    private void startRecording() {
        Flowable.create(new FlowableOnSubscribe<Void>() {

            @Override
            public void subscribe(FlowableEmitter<Void> emitter) {

                try {
                    // A new recorder each time, because stopRecording resets and drops the
                    // previous one.
                    mediaRecorder = new MediaRecorder();

                    // setup, prepare and then the virtual display must come in this order, since
                    // the recorder's input surface only exists after prepare.
                    setupMediaRecorder();

                    prepareRecorder();

                    // Repeats the orientation rule from setupMediaRecorder so the mirrored display
                    // has the same shape as the encoder; orientation 90 gives 1280x720,
                    // orientation 0 gives 720x1280.
                    String rotationMode = AppSettings.getInstance().getOrientationMode();
                    if (rotationMode.equalsIgnoreCase("Auto")) {
                        if ((orientation > 310 && orientation < 360) || (orientation >= 0 && orientation < 60) ||
                                (orientation > 130 && orientation < 240)) {
                            virtualDisplay = createVirtualDisplay(videoHeight, videoWidth);
                        } else if ((orientation > 240 && orientation < 310) || (orientation > 60 && orientation < 130)) {
                            virtualDisplay = createVirtualDisplay(videoWidth, videoHeight);
                        } else {
                            virtualDisplay = createVirtualDisplay(videoHeight, videoWidth);
                        }
                    } else if (rotationMode.equalsIgnoreCase("LandScape")) {
                        virtualDisplay = createVirtualDisplay(videoWidth, videoHeight);
                    } else {
                        virtualDisplay = createVirtualDisplay(videoHeight, videoWidth);
                    }

                    // Lets the display push frames to the surface before the recorder starts.
                    Thread.sleep(200);
                    mediaRecorder.start();
                    // The controller is what pause and resume act on.
                    recordingController = new RecordingController(mediaRecorder);
                    showNotification(1);
                    // Screen-off stopping is opt-out; stopRecording unregisters the receiver
                    // inside a catch because it may never have been registered.
                    if (prefs.getBoolean("notifications_screen_off", true)) {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                        registerReceiver(screenOffReceiver, intentFilter);
                    }

                    EventTracker.getInstance().trackEvent(FloatingService.this, "Recording Starts").subscribe(new DisposableSingleObserver<EventResponse>() {
                        @Override
                        public void onSuccess(@NonNull EventResponse response) {

                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            e.printStackTrace();
                        }
                    });

                } catch (IllegalArgumentException ie) {
                    ie.printStackTrace();
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                } catch (Exception e) {
                    // Any other failure brings the bubble back and drops the projection and
                    // recorder; argument and null-pointer failures above are only logged and leave
                    // the state as it is.
                    e.printStackTrace();
                    if (floatingView != null) {
                        floatingView.setVisibility(View.VISIBLE);
                    }
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                    }
                    mediaProjection = null;
                    mediaRecorder = null;
                    releaseCamera();
                }
            }
        }, BackpressureStrategy.BUFFER).subscribe(new DisposableSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid) {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * The display is released but the field keeps its reference.
     */
    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }

    /**
     * Ends a capture: removes the control overlays, resets the recorder, releases the projection
     * unless a session handle is active, logs the result, and 40 ms later opens the result dialog
     * or reads the audio file.
     */
    private void stopRecording() {
        try {
            // Closes the notification shade before the controls are removed.
            sendCloseSystemDialogs();

            // Releasing the display first stops frames reaching the recorder.
            releaseVirtualDisplay();
            handler.removeCallbacks(timerTask);

            // Audio sessions return to the idle notification at once; video sessions keep theirs
            // until the dialog opens.
            if (actionType == 1343) {
                showNotification(0);
            }

            // Every overlay is removed and cleared; one failing removal skips the rest of this
            // block, including the clearing of fields.
            try {
                if (recordLayout != null) {
                    windowManager.removeView(recordLayout);
                }

                if (pauseButton != null) {
                    windowManager.removeView(pauseButton);
                }

                if (stopButton != null) {
                    windowManager.removeView(stopButton);
                }

                if (cameraButton != null) {
                    windowManager.removeView(cameraButton);
                }

                if (drawButton != null) {
                    windowManager.removeView(drawButton);
                }

                if (backgroundView != null) {
                    windowManager.removeView(backgroundView);
                }

                if (sideTextThree != null) {
                    windowManager.removeView(sideTextThree);
                }

                if (sideTextFour != null) {
                    windowManager.removeView(sideTextFour);
                }


                if (sideTextOne != null) {
                    windowManager.removeView(sideTextOne);
                }

                if (sideTextTwo != null) {
                    windowManager.removeView(sideTextTwo);
                }

                // Nulling these makes the delayed animation callbacks and handlers see the
                // controls as gone.
                recordParams = null;
                sideTextThree = null;
                sideTextFour = null;
                sideTextOne = null;
                sideTextTwo = null;
                pauseParams = null;
                stopParams = null;
                cameraParams = null;
                drawParams = null;
                recordLayout = null;
                pauseButton = null;
                stopButton = null;
                cameraButton = null;
                drawButton = null;
            } catch (Exception e) {
                e.printStackTrace();
            }


            // reset returns the recorder to idle, and the reference is dropped further down.
            if (mediaRecorder != null) {
                mediaRecorder.reset();
            }

            // The controller is told recording stopped before it is released.
            if (recordingController != null) {
                recordingController.setRecording(false);
                recordingController.release();
                recordingController = null;
            }

            // With a session handle the handle is paused and released after 50 ms if paused or 400
            // ms otherwise, and the method returns, skipping the projection stop, logging,
            // receiver removal and result dialog.
            if (recorderHandle != null) {
                recorderHandle.pause();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recorderHandle != null) {
                            recorderHandle.release();
                        }
                        recorderHandle = null;
                    }
                }, isPaused ? 50 : 400);

                return;
            } else {
                // Without a session handle the projection is stopped here and show_touches is
                // switched off; a refused settings write is ignored.
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
                try {
                    Settings.System.putInt(getContentResolver(), "show_touches", 0);
                } catch (Exception e) {
                }
                mediaProjection = null;
                mediaRecorder = null;
            }

            // Screen recordings update the media count and log one of two recording kinds
            // depending on interactive mode.
            if (actionType == 1341) {
                if (AppSettings.getInstance().isInteractiveMode()) {
                    StorageUtils.updateMediaCount(getApplicationContext(), 2);
                    EventTracker.getInstance().trackRecording(getApplicationContext(), 3, outputPath, AppSettings.getInstance().getRecordingType());
                } else {
                    StorageUtils.updateMediaCount(getApplicationContext(), 1);
                    EventTracker.getInstance().trackRecording(getApplicationContext(), 2, outputPath, AppSettings.getInstance().getRecordingType());
                }
            }
            EventTracker.getInstance().trackEvent(this, "Recording Stops").subscribe(new DisposableSingleObserver<EventResponse>() {
                @Override
                public void onSuccess(@NonNull EventResponse response) {

                }

                @Override
                public void onError(@NonNull Throwable e) {
                    e.printStackTrace();
                }
            });

            // The screen-off receiver is registered only when the preference is on, so an
            // unregister failure is expected and logged.
            try {
                unregisterReceiver(screenOffReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Cleared again because the session-handle path returns before the earlier clearing.
            mediaProjection = null;
            mediaRecorder = null;


            final String screenRecordingType = AppSettings.getInstance().getRecordingType();
            Log.e("print", "stopScreenRecording: 1343 " + screenRecordingType);
            // Audio sessions read the finished file 40 ms later, once the recorder has let it go;
            // an empty path means recording never got an output file.
            if (actionType == 1343) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (audioRecorder != null && !TextUtils.isEmpty(audioRecorder.getOutputPath())) {
                            File f = new File(audioRecorder.getOutputPath());
                            AudioFileInfo audioInfo = new AudioFileInfo();
                            audioInfo.setName(f.getName());
                            audioInfo.setPath(f.getAbsolutePath());
                            audioInfo.setLastModified(f.lastModified());
                            audioInfo.setSize(f.length());
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(FloatingService.this.getApplicationContext(), Uri.fromFile(f));
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 40);
            } else if (screenRecordingType.equalsIgnoreCase("1") || screenRecordingType.equalsIgnoreCase("2")) {
                // Recording types "1" and "2" open the result dialog on a fresh task with the path
                // and the two flags, then show an interstitial if one is loaded.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // noCameraAccess and orientationChanged go to the dialog as isUnAspected
                        // and changeOrientation.
                        Intent intent = new Intent(FloatingService.this, ShowVideoDialogActivity.class);
                        intent.putExtra("VideoPath", outputPath);
                        intent.putExtra("isVideo", true);
                        intent.putExtra("isUnAspected", noCameraAccess);
                        intent.putExtra("changeOrientation", orientationChanged);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        showInterstitialAd();

                    }
                }, 40);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    final void dismissOverlay() {
    }

    /**
     * Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so the notification shade and similar system panels
     * close before capture resumes or ends.
     */
    final void sendCloseSystemDialogs() {
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(closeDialog);
    }

    /**
     * Builds the video path from the video folder and a second-resolution timestamp, so two
     * recordings started in the same second get the same name.
     */
    private String createVideoFile() throws PackageManager.NameNotFoundException {
        String baseFolder = StorageUtils.getVideoFolder(getApplicationContext());
        // The pattern yyyyMMdd-HHmmss'.mp4' gives names such as 20240131-093005.mp4 for 31 January
        // at 09:30:05.
        String fileName = videoNameFormat.format(new Date());
        File f = new File(baseFolder + fileName);
        f.setReadable(true);
        f.setWritable(true);
        // The MediaStore row is inserted before the file exists, keyed by its absolute path; the
        // returned Uri is not used.
        insertVideoToMediaStore(f, f.getPath());
        Log.e("video file:>>", f.getAbsolutePath());
        return f.getAbsolutePath();

    }

    /**
     * Adds a video row with title, MP4 mime type and the raw _data path column.
     */
    public Uri insertVideoToMediaStore(File videoFile, String title) {
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // _data points the row at the file on disk; the caller passes the path again as the title.
        values.put("_data", videoFile.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    private final DateFormat videoNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss'.mp4'", Locale.US);
    private final DateFormat imageNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss'.jpg'", Locale.US);

    /**
     * Same as createVideoFile for images; the path is returned even when the MediaStore insert
     * fails.
     */
    final String createImageFile() throws PackageManager.NameNotFoundException {
        String baseFolder = StorageUtils.getImageFolder(getApplicationContext());
        String fileName = imageNameFormat.format(new Date());
        DebugLog.getInstance().log("DirPath: " + baseFolder + " Time: " + fileName);
        File f = new File(baseFolder + fileName);
        // An UnsupportedOperationException from the insert shows the image-permission message;
        // other failures are only logged.
        try {
            insertImageToMediaStore(f, f.getPath());
        } catch (UnsupportedOperationException pe) {
            pe.printStackTrace();
            Toast.makeText(FloatingService.this, R.string.no_permission_allow_save_img, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("image file:", f.getPath());
        return f.getAbsolutePath();
    }

    public Uri insertImageToMediaStore(File imageFile, String title) {
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put("_data", imageFile.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Builds one of six notifications and posts it through startForeground with a single fixed id,
     * so each call replaces the previous one and keeps the service in the foreground.
     */
    private void showNotification(int notificationType) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later require a channel; it is created once with low importance and no
        // badge, and later calls find it existing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "screen.capture.video.screenrecorder.APP_CHANNEL_ID";
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), importance);
                notificationChannel.setDescription(getString(R.string.notification_channel_description));
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder = null;
        // 0 idle controls, 1 recording, 2 screenshot saved, 3 video saved, 4 paused, 5 audio
        // recording; any other value leaves builder null and posts nothing.
        switch (notificationType) {
            case 0:
                // All use request code 0, but each targets a different receiver class, so the
                // pending intents stay distinct.
                PendingIntent pVideoIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverVideoRecording.class), 0);
                PendingIntent pAudioIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverAudioRecording.class), 0);
                PendingIntent pCaptureImage = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverScreenShot.class), 0);

                // The gallery opens on a new task, with CLEAR_TOP reusing an existing gallery
                // instance.
                Intent intent = new Intent(this, GalleryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pGallery = PendingIntent.getActivity(this, 0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pCloseService = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopBubble.class), 0);

                Intent iOpenSplash = new Intent(this, SplashActivity.class);
                PendingIntent openMainIntent = PendingIntent.getActivity(this, 0, iOpenSplash, 0);

                // The expanded view adds tappable areas that open the splash screen; the compact
                // view below has only the five action buttons.
                RemoteViews notificationViewBig = new RemoteViews(getPackageName(),
                        R.layout.custom_notifcation_buttons);
                notificationViewBig.setOnClickPendingIntent(R.id.btn_camera,
                        pCaptureImage);
                notificationViewBig.setOnClickPendingIntent(R.id.btn_video,
                        pVideoIntent);
                notificationViewBig.setOnClickPendingIntent(R.id.btn_gallery,
                        pGallery);
                notificationViewBig.setOnClickPendingIntent(R.id.btn_close,
                        pCloseService);
                notificationViewBig.setOnClickPendingIntent(R.id.btn_audio_record,
                        pAudioIntent);

                notificationViewBig.setOnClickPendingIntent(R.id.img_app_icon,
                        openMainIntent);
                notificationViewBig.setOnClickPendingIntent(R.id.lay_show_bubble,
                        openMainIntent);

                RemoteViews notificationViewSmall = new RemoteViews(getPackageName(),
                        R.layout.custom_notifcation_buttons_small);
                notificationViewSmall.setOnClickPendingIntent(R.id.btn_camera,
                        pCaptureImage);
                notificationViewSmall.setOnClickPendingIntent(R.id.btn_video,
                        pVideoIntent);
                notificationViewSmall.setOnClickPendingIntent(R.id.btn_gallery,
                        pGallery);
                notificationViewSmall.setOnClickPendingIntent(R.id.btn_close,
                        pCloseService);
                notificationViewSmall.setOnClickPendingIntent(R.id.btn_audio_record,
                        pAudioIntent);

                builder = new NotificationCompat.Builder(this, "screen.capture.video.screenrecorder.APP_CHANNEL_ID")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.app_started))
                        .setCustomBigContentView(notificationViewBig)
                        .setCustomContentView(notificationViewSmall)
                        .setAutoCancel(false);
                break;
            // Stop and pause intents use CANCEL_CURRENT so a new pending intent replaces any left
            // from an earlier notification.
            case 1:
                PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverPauseRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);

                RemoteViews notificationResponseView = new RemoteViews(getPackageName(),
                        R.layout.custom_notifcation_button1);
                // Only recording type "2" wires the pause button; with other types it does nothing
                // when tapped.
                if (AppSettings.getInstance().getRecordingType().equalsIgnoreCase("2")) {
                    notificationResponseView.setOnClickPendingIntent(R.id.btnResume,
                            pauseIntent);
                }

                notificationResponseView.setOnClickPendingIntent(R.id.btnStop,
                        stopIntent);

                builder = new NotificationCompat.Builder(this, "screen.capture.video.screenrecorder.APP_CHANNEL_ID")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.record_start))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCustomContentView(notificationResponseView)
                        .setAutoCancel(false);
                break;
            // Tapping opens the gallery on the image; outputPath holds the image path at this
            // point because takeScreenshot swapped it.
            case 2:
                Intent i = new Intent(this, GalleryActivity.class);
                i.putExtra("Imagegallery", true);
                i.putExtra("VideopPlay", outputPath);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                        i, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new NotificationCompat.Builder(this, "screen.capture.video.screenrecorder.APP_CHANNEL_ID")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.image_capture))
                        .setTicker(getString(R.string.image_capture))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(false);
                builder.setContentIntent(pIntent);
                break;
            // The recorded-video notification opens the gallery with Imagegallery false and the
            // video path.
            case 3:

                Intent vIntent = new Intent(this, GalleryActivity.class);
                vIntent.putExtra("Imagegallery", false);
                vIntent.putExtra("VideopPlay", outputPath);
                vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pvIntent = PendingIntent.getActivity(this, 0,
                        vIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new NotificationCompat.Builder(this, "screen.capture.video.screenrecorder.APP_CHANNEL_ID")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.video_recorded))
                        .setTicker(getString(R.string.video_recorded))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(false);
                builder.setContentIntent(pvIntent);
                break;
            // The paused layout reuses the recording one but turns btnResume into a play icon that
            // sends the resume broadcast.
            case 4:
                PendingIntent pausedStopIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent resumeIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverResumeRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);

                RemoteViews bigView = new RemoteViews(getPackageName(),
                        R.layout.custom_notifcation_button1);
                bigView.setOnClickPendingIntent(R.id.btnResume,
                        resumeIntent);
                bigView.setImageViewResource(R.id.btnResume, R.mipmap.ic_play_recorder);
                bigView.setOnClickPendingIntent(R.id.btnStop,
                        pausedStopIntent);

                builder = new NotificationCompat.Builder(this, "screen.capture.video.screenrecorder.APP_CHANNEL_ID")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.id_noti_recording_paused_msg))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCustomContentView(bigView)
                        .setAutoCancel(false);
                break;

            // Audio recording: tapping the notification or its action both send the stop
            // broadcast.
            case 5:
                PendingIntent pStopAudioRecording = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, BroadcastReceiverStopRecord.class), PendingIntent.FLAG_CANCEL_CURRENT);

                builder = new NotificationCompat.Builder(this, "screen.capture.video.screenrecorder.APP_CHANNEL_ID")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.id_noti_audio_record_start_message))
                        .setTicker(getString(R.string.id_noti_audio_record_start_message))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pStopAudioRecording)
                        .setAutoCancel(false);
                builder.setContentIntent(pStopAudioRecording);
                builder.addAction(R.mipmap.ic_stop_recorder, getString(R.string.stop_recording), pStopAudioRecording);
                break;

        }
        // Repeated startForeground calls with the same id only replace the visible notification.
        if (builder != null)
            startForeground(3411, builder.build());
    }


    /**
     * After a rotation the bubble snaps against the new screen size, an open menu is closed and
     * the menu buttons are rebuilt around the new centre.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        bubbleScreenSize.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());

        // launchMode 1 means the menu is open, so toggleMenu closes it before positions are
        // recomputed.
        if (launchMode != 0) {
            toggleMenu();
        }
        // Rebuilding replaces the old buttons in the menu layout with new ones at the new height.
        setupMenuButtons(radius, 11, menuLayout);

    }

    /**
     * Prepares the ad, posts the idle notification, registers mainReceiver, then adds the bubble
     * and close overlays, wires the bubble's drag, tap and long-press handling, builds the menu,
     * and starts orientation tracking.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        // Loads an interstitial early so one may be ready when the first recording ends.
        loadInterstitialAd(FloatingService.this);
        requestInterstitialAd();
        try {
            // Android 8 and later only allow TYPE_APPLICATION_OVERLAY for windows over other apps;
            // earlier versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // Going foreground before any work keeps the service alive; mainReceiver is then
            // registered with the package's CONTROL_RECORDING permission, so only broadcasters
            // holding it reach the handler.
            showNotification(0);
            // Register broadcast receiver
            registerReceiver(mainReceiver, new IntentFilter("RunningSerovericeCheck"), getPackageName() + ".permission.CONTROL_RECORDING", null);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences pref = getSharedPreferences("SharedDataVideoRecorder", MODE_PRIVATE);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // The bubble window is 50 dp square; on touch it grows to 52 dp.
            floatingView = LayoutInflater.from(FloatingService.this).inflate(R.layout.floating_layout22, null);

            bubbleParams = new WindowManager.LayoutParams(
                    dpToPx(50),
                    dpToPx(50),
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Right gravity measures x from the right edge until onStartCommand switches the
            // bubble to TOP | LEFT.
            bubbleParams.gravity = Gravity.TOP | Gravity.RIGHT;
            bubbleParams.x = 0;
            bubbleParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;
            try {
                windowManager.addView(floatingView, bubbleParams);
                // 20 ms after adding, the bubble jumps to the position saved from the last drag,
                // defaulting to half the screen height minus 50.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bubbleParams.x = pref.getInt("posX", 0);
                        bubbleParams.y = pref.getInt("posY", windowManager.getDefaultDisplay().getHeight() / 2 - 50);
                        windowManager.updateViewLayout(floatingView, bubbleParams);
                    }
                }, 20);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Centred, not focusable overlay for the countdown digits.
            countDownParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            countDownParams.gravity = Gravity.CENTER;


            // The close target is added hidden and shown only during a long press.
            initCloseView();

            closeView.setVisibility(View.GONE);

            floatImage = floatingView.findViewById(R.id.img_float);
            final int screenWidth = windowManager.getDefaultDisplay().getWidth();
            final int screenHeight = windowManager.getDefaultDisplay().getHeight();

            // Snapping compares against this size rather than re-reading the display.
            bubbleScreenSize.set(screenWidth, screenHeight);


            // Handles the bubble: a short tap opens the menu, a drag moves it and snaps it to an
            // edge on release, and a long press shows the close target, where dropping the bubble
            // stops the service.
            floatImage.setOnTouchListener(new View.OnTouchListener() {
                private float downRawX;
                private float downRawY;
                private int startX;
                private int startY;
                // True while the finger is inside the enlarged box around the close target.
                boolean overClose;
                int closeHeight;
                int closeWidth;
                private long downTime;

                Handler longPressHandler = new Handler();
                // After 450 ms of holding, marks the press as long and slides the close target up
                // 220 px from the bottom edge over 270 ms.
                Runnable longPressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
                        final int screenHeight = windowManager.getDefaultDisplay().getHeight();
                        Log.d("sd", "Into runnable_longClick>>" + screenWidth + "<><" + screenHeight);
                        isLongPressed = true;

                        closeView.setVisibility(View.VISIBLE);
                        closeView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so the close view has been measured; its width is then
                                // known for centring.
                                closeParams.x = screenWidth / 2 - (closeView.getWidth() / 2);
                                closeParams.y = screenHeight;

                                ValueAnimator closeAnimator = ValueAnimator.ofInt(
                                        closeParams.y,
                                        closeParams.y - 220
                                );
                                closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        closeParams.y = (int) animation.getAnimatedValue();

                                        try {
                                            windowManager.updateViewLayout(closeView, closeParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                closeAnimator.setDuration(270);
                                closeAnimator.start();
                                // Sizes are stored for the hit box used while dragging.
                                closeWidth = closeView.getWidth();
                                closeHeight = closeView.getHeight();
                            }
                        });
                    }
                };


                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Touches are ignored entirely while the menu animates.
                    if (canClick) {
                        switch (event.getAction()) {
                            // Any press cancels the pending shrink, restores full opacity and
                            // snaps x to the nearer edge before the drag starts from there.
                            case MotionEvent.ACTION_DOWN:
                                downTime = System.currentTimeMillis();
                                handler.removeCallbacks(hideBubbleTask);
                                floatImage.setAlpha(1.0f);
                                try {

                                    // Snaps to 0 when the bubble is left of (width minus bubble
                                    // width) / 2, otherwise to the right edge; on a 1080 px screen
                                    // with a 130 px bubble the split is 475.
                                    int snappedX = bubbleParams.x < (bubbleScreenSize.x - floatingView.getWidth()) / 2 ? 0 : bubbleScreenSize.x - floatingView.getWidth();
                                    bubbleParams.x = snappedX;
                                    // Grows the window to 52 dp while touched.
                                    bubbleParams.width = dpToPx(52);
                                    bubbleParams.height = dpToPx(52);
                                    windowManager.updateViewLayout(floatingView, bubbleParams);
                                    floatingView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            floatImage.setAlpha(1.0f);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Drag start in window and screen coordinates; moves add the
                                // finger's travel to these.
                                startX = bubbleParams.x;
                                startY = bubbleParams.y;
                                downRawX = event.getRawX();
                                downRawY = event.getRawY();
                                // Released before 450 ms, the long-press runnable is removed on
                                // ACTION_UP and never runs.
                                longPressHandler.postDelayed(longPressRunnable, 450);
                                closeWidth = closeView.getWidth();
                                closeHeight = closeView.getHeight();
                                // Reset each press; long-click checks it.
                                wasDragged = false;


                                break;
                            case MotionEvent.ACTION_UP:
                                boolean isClick;
                                // Held 680 ms or more is never a tap; the bubble only schedules
                                // its shrink.
                                if ((System.currentTimeMillis() - downTime) >= 680) {
                                    isClick = false;
                                    handler.postDelayed(hideBubbleTask, 1500);
                                } else if (!canClick) {
                                    isClick = false;
                                    handler.postDelayed(hideBubbleTask, 1500);
                                } else if (!isLongPressed && mediaProjection == null) {
                                    // A tap with no long press and no capture running opens the
                                    // menu instead of scheduling the shrink.
                                    handler.removeCallbacks(hideBubbleTask);
                                    isClick = true;
                                    toggleMenu();

                                } else {
                                    // A release after a long press clears the flag so the next tap
                                    // works.
                                    isClick = false;
                                    isLongPressed = false;
                                    handler.postDelayed(hideBubbleTask, 1500);
                                }

                                // Cancels the long-press timer and parks the close target back
                                // near the bottom before hiding it.
                                longPressHandler.removeCallbacks(longPressRunnable);
                                try {
                                    closeParams.y = screenHeight - 100;
                                    windowManager.updateViewLayout(closeView, closeParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                closeView.setVisibility(View.GONE);

                                // Dropped on the close target: removes the menu and bubble windows
                                // and stops the service, skipping the snap.
                                if (overClose) {
                                    Log.e("Screen recording" , "TOUCH STOP SERVICE");
                                    try {
                                        if (menuLayout != null)
                                            windowManager.removeView(menuLayout);
                                    } catch (IllegalArgumentException ie) {
                                        ie.printStackTrace();
                                    }
                                    try {
                                        if (floatingView != null)
                                            windowManager.removeView(floatingView);
                                    } catch (IllegalArgumentException ie) {
                                        ie.printStackTrace();
                                    }
                                    stopSelf();
                                    break;
                                }

                                // After a drag the bubble snaps and the spot is saved so the next
                                // start restores it.
                                if (!isClick) {
                                    // Snap to side
                                    int finalXDest = (bubbleParams.x < ((bubbleScreenSize.x - floatingView.getWidth()) / 2)) ? 0 : bubbleScreenSize.x - floatingView.getWidth();
                                    if (pref != null) pref.edit().putInt("posX", finalXDest).
                                            putInt("posY", bubbleParams.y).apply();
                                    // The animator runs from the destination to itself, so the
                                    // bubble jumps to the edge on its first frame.
                                    ValueAnimator xAnimator = ValueAnimator.ofInt(
                                            finalXDest, finalXDest
                                    );
                                    xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            bubbleParams.x = (int) animation.getAnimatedValue();
                                            try {

                                                windowManager.updateViewLayout(floatingView, bubbleParams);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    xAnimator.setDuration(370);
                                    xAnimator.start();
                                }


                                break;
                            case MotionEvent.ACTION_MOVE:
                                // The hit box is wider than the close view: 30 px to the left, 180
                                // px to the right, 60 px above and 180 px below its centre.
                                int right = closeParams.x + (closeWidth / 2) + 180;
                                int top = closeParams.y - (closeHeight / 2) - 60;
                                int left;

                                left = closeParams.x - (closeWidth / 2) - 30;

                                int bottom = closeParams.y + (closeHeight / 2) + 180;

                                if ((int) event.getRawX() >= left && (int) event.getRawX() <= right
                                        && (int) event.getRawY() >= top && (int) event.getRawY() <= bottom) {
                                    overClose = true;
                                } else {
                                    overClose = false;
                                }


                                // Counts as a drag only when the finger moved over 30 px on both
                                // axes, so a straight horizontal drag still allows the long-click
                                // action.
                                if (Math.abs(event.getRawX() - downRawX) > 30 &&
                                        Math.abs(event.getRawY() - downRawY) > 30) {
                                    wasDragged = true;
                                }
                                // During a long press over the target the bubble is pinned onto
                                // the target instead of following the finger.
                                if (isLongPressed && overClose) {
                                    bubbleParams.x = closeParams.x + (closeWidth / 2) - 67;
                                    bubbleParams.y = closeParams.y + (closeHeight / 2);
                                } else {
                                    bubbleParams.x = startX + (int) (event.getRawX() - downRawX);
                                    bubbleParams.y = startY + (int) (event.getRawY() - downRawY);
                                }


                                windowManager.updateViewLayout(floatingView, bubbleParams);
                                // Consuming moves prevents the long click from firing during a
                                // drag.
                                return true;
                            default:
                                break;
                        }
                    }
                    // Down and up return false so the long click and onClick handlers still
                    // receive the gesture.
                    return false;
                }
            });

            // A long press without dragging runs the action chosen in the example_list_long_click
            // preference: 1 and 2 start a recording, 3 a screenshot, 4 the gallery and 5 the
            // gallery's settings; 0 does nothing.
            floatImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!wasDragged) {
                        // The preference is a string; a non-numeric value throws out of the
                        // listener.
                        int longClickValue = Integer.parseInt(prefs.getString("example_list_long_click", "0"));

                        if (longClickValue != 0) {
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            // Vibrate for 100 milliseconds
                            vibrator.vibrate(100);
                            // Cases 1 and 2 log different events but send the same 1341 start
                            // intent.
                            switch (longClickValue) {
                                case 1:
                                    EventTracker.getInstance().trackEvent(FloatingService.this, "Start Recording By User from Floating").subscribe(new DisposableSingleObserver<EventResponse>() {
                                        @Override
                                        public void onSuccess(@NonNull EventResponse response) {

                                        }

                                        @Override
                                        public void onError(@NonNull Throwable e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    Intent recordScreenIntent = new Intent(FloatingService.this, RecordingActivity.class);
                                    recordScreenIntent.putExtra("main_floating_action_type", 1341);
                                    recordScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(recordScreenIntent);
                                    break;
                                case 2:
                                    EventTracker.getInstance().trackEvent(FloatingService.this, "Start Recording Interactive By User from Floating").subscribe(new DisposableSingleObserver<EventResponse>() {
                                        @Override
                                        public void onSuccess(@NonNull EventResponse response) {

                                        }

                                        @Override
                                        public void onError(@NonNull Throwable e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    Intent recordScreenInteractiveIntent = new Intent(FloatingService.this, RecordingActivity.class);
                                    recordScreenInteractiveIntent.putExtra("main_floating_action_type", 1341);
                                    recordScreenInteractiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(recordScreenInteractiveIntent);
                                    break;
                                // Screenshots go through RecordingActivity with action 1340, like
                                // the menu's screenshot button.
                                case 3:
                                    Intent takeScreenShotIntent = new Intent(FloatingService.this, RecordingActivity.class);
                                    takeScreenShotIntent.putExtra("main_floating_action_type", 1340);
                                    takeScreenShotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(takeScreenShotIntent);
                                    break;
                                case 4:
                                    Intent openGalleryIntent = new Intent(FloatingService.this, GalleryActivity.class);
                                    openGalleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(openGalleryIntent);
                                    break;
                                // The settings screen is the gallery opened with the Settings
                                // extra.
                                case 5:
                                    Intent openSettingsIntent = new Intent(FloatingService.this, GalleryActivity.class);
                                    openSettingsIntent.putExtra("Settings", true);
                                    openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(openSettingsIntent);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    return true;
                }
            });

            // Button size and fan radius come from dimension resources in pixels.
            buttonHeight = (int) getResources().getDimension(R.dimen.button_height);
            buttonWidth = (int) getResources().getDimension(R.dimen.button_width);
            radius = (int) getResources().getDimension(R.dimen.radius);

            menuLayout = LayoutInflater.from(FloatingService.this).inflate(R.layout.floating_layout2, null);
            menuIcon = menuLayout.findViewById(R.id.img_float);


            // 11 is treated as radians by setupMenuButtons; 11 lies just past 3π/2, so the first
            // button sits almost straight above the centre.
            setupMenuButtons(radius, 11, menuLayout);

            // A tap on the menu's empty area reaches onClick, which closes the menu.
            menuLayout.setOnClickListener(this);


            // Keeps the camera preview upright and records whether the device crossed between
            // portrait and landscape while recording.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int i) {


                    // The preview is re-rotated on every reading while it is showing.
                    if (previewTexture != null && previewTexture.isAvailable()) {
                        applyPreviewTransform(windowManager.getDefaultDisplay().getRotation(), previewTexture.getWidth(), previewTexture.getHeight());
                    }
                    orientation = i;
                    // Same bands as the recorder: 0-59, 311-359 and 131-239 portrait, 61-129 and
                    // 241-309 landscape; values on a boundary update neither flag.
                    if (((i > 310 && i < 360) || (i >= 0 && i < 60)) || (i > 130 && i < 240)) {
                        // We are portrait
                        if (!orientationChanged)
                            if (mediaProjection != null) {
                                // Once set the flag is not recomputed; starting at 0 and turning
                                // to 90 sets it, and turning back leaves it set.
                                orientationChanged = ((lastOrientation > 240) && (lastOrientation < 310)) ||
                                        ((lastOrientation > 60) && (lastOrientation < 130));

                            }
                    } else if (((i > 240) && (i < 310)) || (i > 60) && (i < 130)) {
                        // We are Landscape
                        if (!orientationChanged)
                            if (mediaProjection != null) {
                                orientationChanged = ((lastOrientation > 310) && (lastOrientation < 360)) ||
                                        ((lastOrientation >= 0) && (lastOrientation < 60)) ||
                                        ((lastOrientation > 130) && (lastOrientation < 240));
                            }
                    }
                    // With a changed orientation the extra camera's orientation is reset through
                    // CameraHelper.
                    if (orientationChanged && (extraCamera != null)) {
                        CameraHelper.updateOrientation(getApplicationContext(), 0, extraCamera);
                    }


                }
            };

            // Devices without an orientation sensor get no tracking; orientation then stays 0 and
            // recordings are sized as portrait.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(FloatingService.this, R.string.show_bubble_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Re-shows the bubble at the left edge on each start unless a capture is running, and opens
     * the menu after 500 ms when another app is waiting for a recording.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a projection exists the overlays belong to the capture, so they are left alone.
        if (mediaProjection != null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // From here on x counts from the left, so 10 puts the bubble 10 px from the left edge.
        bubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        bubbleParams.x = 10;
        bubbleParams.y = windowManager.getDefaultDisplay().getHeight() / 2 - 50;

        // addView throws if the bubble is already attached; the update that follows then applies
        // the new position.
        try {
            windowManager.addView(floatingView, bubbleParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            windowManager.updateViewLayout(floatingView, bubbleParams);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Clears input state left by an interrupted menu animation or long press.
        canClick = true;
        isLongPressed = false;


        // A pending request from another app opens the menu so the user can start recording.
        if (MainActivity.pendingSharedVideo != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (intent != null) {
                        if (intent.hasExtra("started_from_other_apps")) {
                            if (intent.getBooleanExtra("started_from_other_apps", false)) {
                                // Forces the opening branch of toggleMenu even if the menu state
                                // was left as open.
                                launchMode = 0;
                            }
                        }
                    }
                    toggleMenu();
                }
            }, 500);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adds the hidden close target near the bottom centre; its width is 0 before layout, so x
     * starts at exactly half the screen width.
     */
    private void initCloseView() {
        closeView = LayoutInflater.from(FloatingService.this).inflate(R.layout.floating_close_lay, null);
        closeParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        closeParams.gravity = Gravity.TOP | Gravity.LEFT;
        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        final int screenHeight = windowManager.getDefaultDisplay().getHeight();
        closeParams.x = screenWidth / 2 - closeView.getWidth();
        closeParams.y = screenHeight - 100;


        try {
            windowManager.addView(closeView, closeParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out four menu buttons on a circle at 60 degree steps from startAngle (in radians),
     * replacing any buttons already in lay, and wires each to its action.
     */
    private void setupMenuButtons(int radius, int startAngle, View lay) {
        menuPositions = new Point[4];
        final int centerY = windowManager.getDefaultDisplay().getHeight() / 2;
        double angle;
        for (int i = 0; i < 4; i++) {
            // With startAngle 11 the angles are about 270, 330, 30 and 90 degrees, so with radius
            // 200 the buttons sit near (0, -200), (173, -99), (172, 100) and (0, 200) from the
            // centre: above, upper right, lower right and below.
            angle = startAngle + i * Math.PI * 2 / 6;
            menuPositions[i] = new Point(
                    (int) (radius * Math.cos(angle)) + 80,
                    (int) (radius * Math.sin(angle)) + centerY - 100
            );
        }
        // Old buttons are removed using the previous array before it is replaced, so rebuilding
        // does not stack duplicates.
        for (int i = 0; menuButtons != null && i < menuButtons.length; i++)
            ((RelativeLayout) lay.findViewById(R.id.floating_lay)).removeView(menuButtons[i]);
        menuButtons = new MenuButton[menuPositions.length];
        for (int i = 0; i < menuButtons.length; i++) {
            menuButtons[i] = new MenuButton(this);
            // Buttons start 20 px square at the origin and hidden; animateMenuIn grows and places
            // them.
            menuButtons[i].setLayoutParams(new RelativeLayout.LayoutParams(20, 20));
            menuButtons[i].setX(0);
            menuButtons[i].setY(0);
            menuButtons[i].setTag(i);
            menuButtons[i].getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            menuButtons[i].setVisibility(View.INVISIBLE);
            ((RelativeLayout) lay.findViewById(R.id.floating_lay)).addView(menuButtons[i]);
            // 0 starts a screen recording, 1 a screenshot, 2 opens the gallery and 3 starts audio
            // recording.
            switch (i) {
                case 0:
                    menuButtons[i].getImageView().setImageResource(R.drawable.video_selector);
                    menuButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each button closes the menu and then waits 260 ms, past the 250 ms
                            // close step, before starting its activity, so the menu is gone before
                            // any capture begins.
                            toggleMenu();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventTracker.getInstance().trackEvent(FloatingService.this, "Start Recording By User from Floating").subscribe(new DisposableSingleObserver<EventResponse>() {
                                        @Override
                                        public void onSuccess(@NonNull EventResponse response) {

                                        }

                                        @Override
                                        public void onError(@NonNull Throwable e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    Intent recordScreenIntent = new Intent(FloatingService.this, RecordingActivity.class);
                                    recordScreenIntent.putExtra("main_floating_action_type", 1341);
                                    recordScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(recordScreenIntent);

                                }
                            }, 260);


                        }
                    });
                    break;
                case 1:
                    menuButtons[i].getImageView().setImageResource(R.drawable.camera_selector);
                    menuButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleMenu();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent takeScreenShotIntent = new Intent(FloatingService.this, RecordingActivity.class);
                                    takeScreenShotIntent.putExtra("main_floating_action_type", 1340);
                                    takeScreenShotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(takeScreenShotIntent);

                                }
                            }, 260);


                        }
                    });
                    break;
                case 2:
                    menuButtons[i].getImageView().setImageResource(R.drawable.gallery_selector);
                    menuButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleMenu();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent openGalleryIntent = new Intent(FloatingService.this, GalleryActivity.class);
                                    openGalleryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(openGalleryIntent);

                                }
                            }, 260);
                        }
                    });
                    break;
                case 3:
                    menuButtons[i].getImageView().setImageResource(R.drawable.ic_audio_record_selector);
                    menuButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleMenu();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Intent recordAudioIntent = new Intent(FloatingService.this, RecordingActivity.class);
                                    recordAudioIntent.putExtra("main_floating_action_type", 1343);
                                    recordAudioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(recordAudioIntent);

                                }
                            }, 260);

                        }
                    });
                    break;

            }
        }
    }

    /**
     * Tears down in order: orientation, timers, receiver, windows, camera, session handle,
     * recorder and display, controller, projection, and finally the screen-off receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        disposables.dispose();
        handler.removeCallbacks(timerTask);


        // Unregistered without a catch; mainReceiver is registered in onCreate before anything
        // that can fail.
        unregisterReceiver(mainReceiver);

        try {
            if (menuLayout != null)
                windowManager.removeView(menuLayout);
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
        try {
            if (floatingView != null)
                windowManager.removeView(floatingView);
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
        try {
            if (closeView != null)
                windowManager.removeView(closeView);
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
        // Also removes the camera overlay if it is attached.
        releaseCamera();
        try {
            if (recorderHandle != null) {
                recorderHandle.release();
                recorderHandle = null;
            }

            // stop is called only here; stopRecording uses reset alone.
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.reset();
                releaseVirtualDisplay();
            }
            mediaRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (recordingController != null) {
                recordingController.release();
                recordingController = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stopping the projection here also ends any mirrored display still running.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        // Wrapped because the screen-off receiver may never have been registered or may already be
        // unregistered.
        try {
            unregisterReceiver(screenOffReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tap on the open menu's background; ignored while animating, and a tap ending a long press or
     * arriving during a capture only clears the long-press flag.
     */
    @Override
    public void onClick(View v) {
        if (!canClick)
            return;

        if (isLongPressed || mediaProjection != null) {
            isLongPressed = false;
            return;
        }
        toggleMenu();

    }

    /**
     * Opens the full-screen menu from the bubble when launchMode is 0, or closes it and restores
     * the snapped bubble when it is 1, blocking clicks while the buttons animate.
     */
    private void toggleMenu() {
        // open menu
        if (launchMode == 0) {
            DebugLog.getInstance().log("clicked() if");
            // A dimmed, not focusable full-screen window with no layout limits so the menu can sit
            // anywhere on screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT

            );

            params.x = 0;
            params.y = 0;


            int x = bubbleParams.x;
            int y = bubbleParams.y;
            Log.e("print", "clicked: " + x + " y " + y);


            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            int menuIconY;
            // The icon's y is clamped to 200 through screen height minus 350; on a 1920 px screen
            // y = 100 becomes 200 and y = 1700 becomes 1570.
            if (y >= 200) {
                if (y <= screenHeight - 350) {
                    menuIconY = bubbleParams.y;
                } else {
                    menuIconY = screenHeight - 350;
                }
            } else {
                menuIconY = 200;
            }

            menuIcon.setX(x);
            menuIcon.setY(menuIconY);


            // The #AA000000 background dims the screen behind the menu.
            menuLayout.setBackgroundColor(Color.parseColor("#AA000000"));

            try {
                // The menu is added before the bubble is removed so the screen is never left
                // without either.
                windowManager.addView(menuLayout, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                windowManager.removeViewImmediate(floatingView);
            } catch (Exception e) {
                e.printStackTrace();
            }


            menuIcon.setVisibility(View.VISIBLE);
            int clampedMenuX = menuX;
            // The 50 px offset moves the fan's origin toward the icon's middle.
            menuX = (int) menuIcon.getX() + 50;
            menuY = (int) menuIcon.getY() + 50;

            for (int i = 0; i < menuButtons.length; i++) {
                menuButtons[i].setX(menuX);
                menuButtons[i].setY(menuY);
                menuButtons[i].setVisibility(View.VISIBLE);
            }
            double angle;
            // The fan's centre is clamped to at least 80 px from the left and 50 px from the top
            // and bottom, so buttons do not leave the screen.
            if (menuX >= 80) {
                clampedMenuX = menuX;
            } else {
                clampedMenuX = 80;
            }
            int clampedMenuY;
            if (menuY >= 50) {
                if (menuY <= screenHeight - 50) {
                    clampedMenuY = menuY;
                } else {
                    clampedMenuY = screenHeight - 50;
                }
            } else {
                clampedMenuY = 50;
            }


            // An icon in the left area fans right as laid out by setupMenuButtons.
            if (menuX < 500) {
                for (int i = 0; i < 4; i++) {
                    angle = 11 + i * 2 * Math.PI / 6;
                    menuPositions[i] = new Point(
                            (int) (radius * Math.cos(angle)) + clampedMenuX,
                            (int) (radius * Math.sin(angle)) + clampedMenuY - 70
                    );
                }
            } else {
                // Near the right edge the two buttons that point right move 310 px left and the
                // others 10 px, so the fan stays on screen.
                for (int i = 0; i < 4; i++) {
                    angle = 11 + i * 2 * Math.PI / 6;
                    if (i == 1 || i == 2) {
                        menuPositions[i] = new Point(
                                (int) (radius * Math.cos(angle)) + clampedMenuX - 310,
                                (int) (radius * Math.sin(angle)) + clampedMenuY - 70
                        );
                    } else {
                        menuPositions[i] = new Point(
                                (int) (radius * Math.cos(angle)) + clampedMenuX - 10,
                                (int) (radius * Math.sin(angle)) + clampedMenuY - 70
                        );
                    }
                }
            }


            // Removes a hint left from an earlier opening.
            if (hintView != null) {
                RelativeLayout lay = menuLayout.findViewById(R.id.floating_lay);
                lay.removeView(hintView);
            }
            menuButtons[0].stopHighlight();
            for (int i = 0; i < menuButtons.length; i++) {
                animateMenuIn(menuButtons[i], i);
            }
            // Clicks are blocked until the in-animations finish at 490 ms.
            canClick = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    canClick = true;
                    SharedPreferences pref = getSharedPreferences("SharedDataVideoRecorder", MODE_PRIVATE);
                    // The hint and highlight appear only when first_time exists and is false, and
                    // it is then set true so they are shown once.
                    if (pref.contains("first_time")) {
                        if (!pref.getBoolean("first_time", false)) {

                            float menuY = menuButtons[0].getY();
                            hintView = new TextView(FloatingService.this);
                            hintView.setText(R.string.tap_start_recording);
                            hintView.setTextColor(Color.WHITE);
                            hintView.setPadding(5, 5, 5, 5);
                            hintView.setBackgroundColor(Color.parseColor("#20000000"));
                            hintView.setX(0);
                            hintView.setGravity(Gravity.CENTER);
                            // The hint sits 140 px above the record button.
                            hintView.setY((int) menuY - 140);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            );
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                            RelativeLayout lay = menuLayout.findViewById(R.id.floating_lay);
                            lay.addView(hintView, params);
                            menuButtons[0].startHighlight();
                            pref.edit().putBoolean("first_time", true).apply();
                            return;
                        }
                    }

                    menuButtons[0].stopHighlight();

                }
            }, 490);

            // Set immediately so a second call while animating takes the closing branch.
            launchMode = 1;
        } else {
            // Closing: buttons shrink back, the bubble is re-added, and after 250 ms the menu
            // window goes and the bubble snaps to its edge.
            DebugLog.getInstance().log("clicked() else");
            for (int i = 0; i < menuButtons.length; i++) {
                animateMenuOut(menuButtons[i], i);
            }
            launchMode = 0;
            canClick = false;
            menuIcon.setVisibility(View.INVISIBLE);

            try {
                // Re-added before the menu is removed so the bubble is back without a gap.
                windowManager.addView(floatingView, bubbleParams);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // 250 ms lets the 200 ms out-animations, with up to 30 ms start delay, finish before
            // the menu window is removed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacks(hideBubbleTask);
                        try {
                            windowManager.removeViewImmediate(menuLayout);
                        } catch (IllegalArgumentException ie) {
                            ie.printStackTrace();
                        }

                        int screenWidth = windowManager.getDefaultDisplay().getWidth();
                        // Snaps against the current display width rather than bubbleScreenSize.
                        int snappedX = (bubbleParams.x < (screenWidth - floatingView.getWidth()) / 2) ? 0 : screenWidth - floatingView.getWidth();
                        ValueAnimator xAnimator = ValueAnimator.ofInt(
                                bubbleParams.x, snappedX
                        );
                        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                bubbleParams.x = (int) animation.getAnimatedValue();
                                try {
                                    windowManager.updateViewLayout(floatingView, bubbleParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        xAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The bubble shrinks 1.5 s after the snap finishes.
                                handler.postDelayed(hideBubbleTask, 1500);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        xAnimator.setDuration(370);
                        xAnimator.start();

                        // The snapped spot is saved so the bubble reappears there.
                        SharedPreferences pref = getSharedPreferences("SharedDataVideoRecorder", MODE_PRIVATE);
                        if (pref != null) pref.edit().putInt("posX",
                                snappedX).putInt("posY", bubbleParams.y).apply();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    canClick = true;
                }
            }, 250);


        }
    }

    /**
     * Grows one button from 5 px to buttonWidth while moving its centre from the icon to its
     * circle point over 200 ms; the menuPositions point is the button's centre in x and its top in
     * y.
     */
    private void animateMenuIn(final MenuButton btn, final int position) {
        AnimatorSet animatorSet = new AnimatorSet();
        // X is animated as a centre and converted to a left edge each frame using the current
        // width, so the button stays centred while it grows.
        ValueAnimator xAnimator = ValueAnimator.ofFloat(menuX + btn.getLayoutParams().width / 2, menuPositions[position].x);
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btn.setX((float) animation.getAnimatedValue() - btn.getLayoutParams().width / 2);
                btn.requestLayout();
            }
        });
        xAnimator.setDuration(200);
        ValueAnimator yAnimator = ValueAnimator.ofFloat(menuY + 5, menuPositions[position].y);
        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btn.setY((float) animation.getAnimatedValue());
                btn.requestLayout();
            }
        });
        yAnimator.setDuration(200);

        // Width and height change together, keeping the button square.
        ValueAnimator sizeAnimator = ValueAnimator.ofInt(5, buttonWidth);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btn.getLayoutParams().width = (int) animation.getAnimatedValue();
                btn.getLayoutParams().height = (int) animation.getAnimatedValue();
                btn.requestLayout();
            }
        });
        sizeAnimator.setDuration(200);
        animatorSet.play(xAnimator).with(yAnimator).with(sizeAnimator);
        // Per-position delays give the staggered opening.
        animatorSet.setStartDelay(showDelays[position]);
        animatorSet.start();
    }

    /**
     * The reverse of animateMenuIn: shrinks each button to 5 px while moving it back to the icon,
     * using hideDelays for the stagger.
     */
    private void animateMenuOut(final MenuButton btn, final int position) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Unlike the in-animation, the end x is applied as a left edge.
        ValueAnimator xAnimator = ValueAnimator.ofFloat(menuPositions[position].x - btn.getLayoutParams().width / 2, menuX);
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btn.setX((float) animation.getAnimatedValue());
                btn.requestLayout();
            }
        });
        xAnimator.setDuration(200);
        ValueAnimator yAnimator = ValueAnimator.ofFloat(menuPositions[position].y, menuY + 5);
        yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btn.setY((float) animation.getAnimatedValue());
                btn.requestLayout();
            }
        });
        yAnimator.setDuration(200);

        ValueAnimator sizeAnimator = ValueAnimator.ofInt(buttonWidth, 5);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                btn.getLayoutParams().width = (int) animation.getAnimatedValue();
                btn.getLayoutParams().height = (int) animation.getAnimatedValue();
                btn.requestLayout();
            }
        });
        sizeAnimator.setDuration(200);
        animatorSet.play(xAnimator).with(yAnimator).with(sizeAnimator);
        animatorSet.setStartDelay(hideDelays[position]);
        animatorSet.start();
    }


    /**
     * Returns the first front- or back-facing camera whose index differs from cameraId, so with a
     * back camera at 0 and a front camera at 1 each call alternates between them; with one camera
     * cameraId comes back unchanged.
     */
    private int findCameraId() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && i != cameraId) {
                return i;
            } else if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && i != cameraId) {
                return i;
            }
        }
        return cameraId;
    }

    /**
     * Adds a 300 px floating camera preview during interactive recordings, makes it draggable and
     * resizable, and opens the camera when its texture is ready.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showCameraBubble() {
        try {
            // No layout limits lets the preview be dragged partly off screen.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 20;
            params.y = 100;

            cameraLayout = LayoutInflater.from(FloatingService.this).inflate(R.layout.camera_layout, null);
            final StickerCameraView2 preview = cameraLayout.findViewById(R.id.camera_preview);

            // Drags the preview window; a touch shorter than 300 ms toggles the preview's control
            // buttons instead.
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                private final Point windowSize = new Point();
                private long downTime;

                private final PointF rawDown = new PointF();
                private final Point startPos = new Point();
                boolean leftSide;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downTime = System.currentTimeMillis();
                            if (cameraLayout.getWindowToken() != null) {
                                windowManager.updateViewLayout(cameraLayout, params);
                            }
                            startPos.set(params.x, params.y);
                            rawDown.set(event.getRawX(), event.getRawY());
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            leftSide = (params.x + cameraLayout.getWidth() / 2) < (windowSize.x / 2);
                            // Under 300 ms counts as a tap; longer touches only move the window.
                            if (System.currentTimeMillis() - downTime < 300) {
                                if (preview.isControlItemsHidden()) {
                                    preview.setControlItemsHidden(false);
                                } else {
                                    preview.setControlItemsHidden(true);
                                }
                            }
                            break;
                        // Only moves while attached, since updateViewLayout on a removed view
                        // throws.
                        case MotionEvent.ACTION_MOVE:
                            if (cameraLayout.getWindowToken() != null) {
                                int y = startPos.y + (int) (event.getRawY() - rawDown.y);
                                params.x = startPos.x + (int) (event.getRawX() - rawDown.x);
                                params.y = y;
                                windowManager.updateViewLayout(cameraLayout, params);
                            }
                            break;
                    }
                    return true;

                }
            };

            // Callbacks from the preview's own controls for resize, close and camera switching.
            preview.setOnScaleView(new CameraPreviewView.OnScaleListener() {
                // Size restored after expanding, 300 px until the preview saves another.
                int savedHeight = 300;
                int savedWidth = 300;


                @Override
                public void onSaveSize(int savedHeight, int savedWidth) {
                    this.savedHeight = savedHeight;
                    this.savedWidth = savedWidth;
                }


                // Expands the overlay to a fixed 600 px square.
                @Override
                public void onExpand() {
                    if (cameraLayout != null && cameraLayout.getWindowToken() != null) {
                        params.width = 600;
                        params.height = 600;
                        windowManager.updateViewLayout(cameraLayout, params);
                    }
                }

                @Override
                public void onRestore() {

                    if (cameraLayout != null && cameraLayout.getWindowToken() != null) {
                        params.width = savedWidth;
                        params.height = savedHeight;
                        windowManager.updateViewLayout(cameraLayout, params);
                    }
                }

                // Marks the stop as intended so camera callbacks do not end the recording, then
                // releases the camera and removes the overlay.
                @Override
                public void onClose() {

                    cameraStopped = true;
                    releaseCamera();
                }

                // Releases the current camera and reopens; findCameraId then picks the other
                // camera.
                @Override
                public void onSwitchCamera() {

                    if (camera != null) {
                        camera.release();
                        cameraParameters = null;
                        camera = null;
                    }

                    try {
                        startCameraPreview(previewTexture.getWidth(), previewTexture.getHeight());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The preview's main view is the TextureView the camera renders into.
            previewTexture = (TextureView) preview.getMainView();
            previewTexture.setOnTouchListener(touchListener);
            // Switching is offered only when both a front and a back camera exist.
            boolean hasBackCamera = hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            boolean hasFrontCamera = hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (hasFrontCamera && hasBackCamera) {
                preview.enableCameraSwitch();
            }
            windowManager.addView(cameraLayout, params);


            // The 300 px size is written after addView, into the params the window manager now
            // holds.
            cameraLayout.getLayoutParams().width = 300;
            cameraLayout.getLayoutParams().height = 300;
            preview.getLayoutParams().width = 300;
            preview.getLayoutParams().height = 300;


            // Starting from 0 makes findCameraId open the first other camera, index 1 on a
            // two-camera device.
            cameraId = 0;

            // The camera can only start once the texture exists, so preview starts from this
            // callback.
            previewTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    try {
                        startCameraPreview(width, height);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                    applyPreviewTransform(windowManager.getDefaultDisplay().getRotation(), width, height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
            });
            // Gives camera2 callbacks and repeating requests their own thread.
            startBackgroundThread();

            // Flips the preview controls once after setup.
            preview.setControlItemsHidden(!preview.isControlItemsHidden());


        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether any camera faces the given way; a camera whose info cannot be read is skipped.
     */
    private boolean hasCamera(int facing) {
        int numberCams = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberCams; i++) {
            try {
                Camera.getCameraInfo(i, info);
                if (facing == info.facing) {
                    return true;
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Opens the next camera, sizes its preview from the texture, rotates it to the display and
     * starts it; any failure removes the overlay and, through the ShowFloating broadcast, ends the
     * recording.
     */
    private void startCameraPreview(final int width, final int height) throws IOException {
        try {

            SurfaceTexture texture = previewTexture.getSurfaceTexture();
            if (texture != null) {
                // Each open advances to the next camera, which is how switching and reopening
                // alternate.
                cameraId = findCameraId();
                camera = Camera.open(cameraId);
                if (camera != null) {

                    // Picture and preview sizes must be chosen before the texture buffer and
                    // parameters are set.
                    configureCameraParams(width, height);

                    texture.setDefaultBufferSize(width, height);

                    // Posted to the main thread, where the texture view can be transformed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyPreviewTransform(windowManager.getDefaultDisplay().getRotation(), width, height);
                        }
                    });

                    // Parameters the camera rejects are logged and the camera keeps its defaults.
                    try {
                        camera.setParameters(cameraParameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    camera.setPreviewTexture(texture);
                    // Re-read so the stored parameters reflect what the camera accepted.
                    cameraParameters = camera.getParameters();

                    camera.startPreview();
                }
            } else {
                throw new RuntimeException("Texture NULL");
            }
        } catch (Throwable t) {
            // The thrown "Texture NULL" also lands here, so a missing surface ends the recording
            // the same way as a camera error.
            t.printStackTrace();
            try {
                windowManager.removeViewImmediate(cameraLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The broadcast is delayed 20 ms so mainReceiver handles it outside this call.
            Single.just(true).delay(20, TimeUnit.MILLISECONDS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    Intent baseIntent = new Intent("RunningSerovericeCheck");
                    baseIntent.putExtra("ShowFloating", true);
                    baseIntent.putExtra("NoCameraAccess", true);
                    sendBroadcast(baseIntent);
                }
            });
        }
    }

    /**
     * Degrees to rotate the camera image for the given display rotation; the front camera is also
     * mirrored. A front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0, then (360
     * - 0) % 360 = 0.
     */
    private int getCameraDisplayOrientation(int rotation, int cameraId) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();

        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception ignored) {
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // A back sensor at 90 with the display at 0 gives (90 - 0 + 360) % 360 = 90.
            result = (info.orientation - rotation + 360) % 360;
        }
        return result;
    }

    /**
     * Rotates the preview to match the display, and if the camera rejects that, scales the texture
     * with a matrix instead.
     */
    private void applyPreviewTransform(int rotation, int vWidth, int vHeight) {


        // Nothing is done until a camera is open and a preview size chosen.
        if (previewTexture == null || previewSize == null || camera == null) {
            return;
        }


        int degrees = getRotationDegrees(rotation);
        try {
            camera.setDisplayOrientation(getCameraDisplayOrientation(degrees, cameraId));
        } catch (Throwable t) {
            // Fallback: maps the view onto the buffer rectangle, centred, then scales up to cover
            // the view.
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, vWidth, vHeight);
            RectF bufferRect;
            // At 90 or 270 degrees the buffer keeps the camera's width and height, otherwise they
            // are swapped.
            if (90 == degrees || 270 == degrees) {
                bufferRect = new RectF(0, 0, previewSize.width, previewSize.height);
            } else {
                bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
            }

            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio fills the view; a 300x300 view over a 640x480 preview gives
            // max(300/480, 300/640) = 0.625.
            float scale = Math.max(
                    (float) vHeight / previewSize.height,
                    (float) vWidth / previewSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            previewTexture.setTransform(matrix);
        }
    }

    /**
     * Converts a Surface rotation constant to degrees; unknown values count as 0.
     */
    private int getRotationDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * Sets JPEG pictures, chooses picture and preview sizes with the aspect ratio of the largest
     * picture size, capped at 1920x1080, and turns on continuous video focus when supported.
     */
    private void configureCameraParams(final int width, final int height) {

        if (camera != null) {
            cameraParameters = camera.getParameters();
            cameraParameters.setPictureFormat(ImageFormat.JPEG);

            // The largest picture by area fixes the aspect ratio all chosen sizes must match.
            Camera.Size largestSize = Collections.max(
                    cameraParameters.getSupportedPictureSizes(),
                    new SizeAreaComparator());
            int displayRotation = windowManager.getDefaultDisplay().getRotation();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            try {
                Camera.getCameraInfo(cameraId, cameraInfo);
            } catch (Exception ignored) {
            }

            final int sensorOrientation = cameraInfo.orientation;

            final Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);

            final int dWidth;
            // Display width and height are capped at 1920 and 1080.
            if (displaySize.x <= 1920) {
                dWidth = displaySize.x;
            } else {
                dWidth = 1920;
            }

            int dHeight;
            if (displaySize.y <= 1080) {
                dHeight = displaySize.y;
            } else {
                dHeight = 1080;
            }

            // The capped height goes in as maxWidth and the capped width as maxHeight.
            final Camera.Size optimalsize = chooseOptimalSize(cameraParameters.getSupportedPictureSizes(),
                    width,
                    height,
                    dHeight,
                    dWidth,
                    largestSize);


            cameraParameters.setPictureSize(optimalsize.width, optimalsize.height);

            // The preview uses the same limits and aspect, so preview and picture match in shape.
            previewSize = chooseOptimalSize(cameraParameters.getSupportedPreviewSizes(), width, height, dHeight, dWidth, largestSize);
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            if (cameraParameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    /**
     * Keeps sizes within the limits whose height equals width * h / w in integer maths, then
     * returns the smallest big enough or else the largest smaller one; with no match it falls back
     * to the first choice.
     */
    private Camera.Size chooseOptimalSize(final List<Camera.Size> choices, final int width, final int height, final int maxWidth, final int maxHeight, final Camera.Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        final List<Camera.Size> bigEnough = new ArrayList<>();
        final List<Camera.Size> notBigEnough = new ArrayList<>();
        final int w = aspectRatio.width;
        final int h = aspectRatio.height;
        for (final Camera.Size option : choices) {
            // With a 4000x3000 reference, 1280x960 passes because 1280 * 3000 / 4000 = 960, while
            // 1920x1080 fails since the formula gives 1440.
            if (option.width <= maxWidth && option.height <= maxHeight &&
                    option.height == option.width * h / w) {
                if (option.width >= width && option.height >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
            // Returned even if it breaks the limits or the aspect ratio.
            return choices.get(0);
        }
    }


    /**
     * Releases both legacy camera objects and removes the preview overlay; removing an overlay
     * that is not attached throws an IllegalArgumentException, which is caught.
     */
    private void releaseCamera() {
        try {
            if (extraCamera != null) {
                extraCamera.release();
                extraCamera = null;
            }

            if (camera != null) {
                camera.release();
                cameraParameters = null;
                camera = null;
            }
            // The field is left set, so later calls reach the catch.
            if (cameraLayout != null) {
                windowManager.removeView(cameraLayout);
            }

        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Orders camera sizes by pixel area.
     */
    static class SizeAreaComparator implements Comparator<Camera.Size> {


        @Override
        public int compare(Camera.Size o1, Camera.Size o2) {
            return compareSizes(o1, o2);
        }

        public int compareSizes(Camera.Size a, Camera.Size b) {
            return compareArea(a, b);
        }

        public int compareArea(Camera.Size a, Camera.Size b) {
            // Areas are multiplied as long so large sizes cannot overflow int, and signum turns
            // the difference into -1, 0 or 1.
            return Long.signum((long) a.width * a.height - (long) b.width * b.height);
        }

    }

    /**
     * Builds a camera2 preview session onto the texture; it does nothing until the device, an
     * available texture and a preview size all exist.
     */
    private void createCameraSession() {
        if (cameraDevice == null || !previewTexture.isAvailable() || previewSize == null) {
            return;
        }
        try {
            // Any previous session is closed first because the device supports one active session.
            closeCameraSession();
            SurfaceTexture texture = previewTexture.getSurfaceTexture();
            // We configure the size of default buffer to be the size of camera preview we want
            texture.setDefaultBufferSize(previewSize.width, previewSize.height);
            // The preview template feeds the texture's surface; the session must be created with
            // the same surface.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Here, we create a CameraCaptureSession for camera preview.
            requestBuilder.addTarget(new Surface(texture));
            // Callbacks arrive on the background thread; once configured the repeating preview
            // request starts.
            cameraDevice.createCaptureSession(Arrays.asList(new Surface(texture)), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    cameraSession = session;
                    startPreviewRequest();
                }


                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e("sda", "failde");
                }
            }, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Starts the thread whose looper backs backgroundHandler; it must run before camera2 callbacks
     * are delivered.
     */
    private void startBackgroundThread() {
        handlerThread = new HandlerThread("CameraBackground");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Starts the repeating preview request once a session exists; nothing happens without a
     * device.
     */
    private void startPreviewRequest() {
        if (null == cameraDevice) {
            return;
        }
        try {
            setAutoControlMode(requestBuilder);
            HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            // Repeats the request until the session closes, with results delivered on the
            // background handler.
            cameraSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setAutoControlMode(CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    }

    /**
     * Under the camera lock, closes the session and device and releases the recorder and session
     * handle; the permit is always returned.
     */
    private void closeCamera() {
        try {
            // Blocks until any open callback has returned its permit, so close cannot overlap an
            // open in progress.
            cameraLock.acquire();

            closeCameraSession();

            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != mediaRecorder) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (recorderHandle != null) {
                recorderHandle.release();
                recorderHandle = null;
            }

        } catch (final Throwable t) {

            t.printStackTrace();
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Stops the camera thread after it finishes queued work and waits for it, then clears the
     * handler so nothing posts to a dead looper.
     */
    private void stopBackgroundThread() {
        try {
            if (handlerThread != null) {
                // quitSafely lets already queued messages run before the looper ends; join then
                // waits for the thread to exit.
                handlerThread.quitSafely();
                handlerThread.join();
            }
            handlerThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the current session and forgets it, so a second call does nothing.
     */
    private void closeCameraSession() {
        if (null != cameraSession) {
            cameraSession.close();
            cameraSession = null;
        }
    }

    /**
     * Started service only; binding returns null.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void clearMenuState() {

    }

    /**
     * Creates the interstitial unless one is already loaded, with an ad unit id resolved through
     * AdConfig from a key read from SecureEnvironment.
     */
    public void loadInterstitialAd(Context context) {
        if (adInterstitial != null) {
            if (adInterstitial.isLoaded()) {
                return;
            }
        }
        adInterstitial = new FullScreenAd(context);
        adInterstitial.setAdUnitId(AdConfig.getAdUnitId(context, SecureEnvironment.a("admob_inter")));
        adInterstitial.setAdListener(new AdEventListener() {


            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClosed() {
                requestInterstitialAd();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

        });

    }

    /**
     * Requests an ad only when one exists and is not already loaded.
     */
    public void requestInterstitialAd() {
        if (adInterstitial != null) {
            if (!adInterstitial.isLoaded()) {
                adInterstitial.loadAd(new AdQuery.Builder().build());

            }
        }
    }

    /**
     * Shows the ad only when ads are enabled and one is loaded; otherwise the result dialog opens
     * alone.
     */
    public void showInterstitialAd() {
        if (!AdConfig.adsEnabled) {
            return;
        }
        if (adInterstitial != null) {
            if (adInterstitial.isLoaded()) {
                adInterstitial.show();

            }
        }
    }

    /**
     * Drives the first half of each countdown step: the number appears as scale-up starts, and the
     * fade starts when it ends.
     */
    class CountDownStartListener implements Animation.AnimationListener {


        @Override
        public void onAnimationStart(Animation animation) {
            countDownText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Chains into the fade, whose end is handled by CountDownTickListener.
            countDownText.startAnimation(fadeOutAnim);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Ends each countdown step: lowers the count and replays the scale-up, or on the last step
     * removes the overlay and starts recording.
     */
    class CountDownTickListener implements Animation.AnimationListener {


        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // With 3 the steps show 3, 2 and 1; when 1 has faded the count is not above 1, so
            // recording starts.
            if (countDown > 1) {
                countDown -= 1;
                countDownText.setText(String.valueOf(countDown));
                countDownText.startAnimation(countDownAnim);
            } else {
                // The overlay is removed before recording starts so it is not captured.
                windowManager.removeView(countDownView);
                // CountDown is over, Start recording
                startRecord();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Records microphone audio to an AAC file through the shared mediaRecorder, starting 110 ms
     * after construction and building the same controls as a screen recording.
     */
    class AudioRecorder {

        /**
         * Second-resolution names, so two audio recordings in the same second share a file name.
         */
        private final DateFormat audioNameFormat = new SimpleDateFormat("yyyyMMddHHmmss'.aac'", Locale.US);
        /**
         * Empty until prepareAudioRecorder creates the file; stopRecording treats empty as no
         * recording.
         */
        private String audioPath = "";

        /**
         * The delay runs on io and delivers on the main thread, where the recorder starts and the
         * controls are added.
         */
        public AudioRecorder() {

            Observable.timer(110, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Long>() {
                @Override
                public void onNext(@NonNull Long aLong) {
                    try {
                        startAudioRecording();
                        initFloatingViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(@NonNull Throwable e) {

                }
            });


        }

        /**
         * Runs synchronously on the main thread like startRecording: new recorder, prepare, a 200
         * ms pause, start, then the audio notification.
         */
        private void startAudioRecording() {
            Flowable.create(new FlowableOnSubscribe<Void>() {

                @Override
                public void subscribe(FlowableEmitter<Void> emitter) {

                    try {
                        // Replaces the service's shared recorder, which stopRecording later
                        // resets.
                        mediaRecorder = new MediaRecorder();

                        prepareAudioRecorder();

                        // The 200 ms sleep blocks the main thread before recording starts.
                        Thread.sleep(200);
                        mediaRecorder.start();
                        recordingController = new RecordingController(mediaRecorder);
                        showNotification(5);

                    } catch (IllegalArgumentException ie) {
                        ie.printStackTrace();
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    } catch (Exception e) {
                        // Other failures bring the bubble back and drop the recorder; argument and
                        // null-pointer failures are only logged.
                        e.printStackTrace();
                        if (floatingView != null) {
                            floatingView.setVisibility(View.VISIBLE);
                        }
                        if (mediaProjection != null) {
                            mediaProjection.stop();
                        }
                        mediaProjection = null;
                        mediaRecorder = null;
                    }
                }
            }, BackpressureStrategy.BUFFER).subscribe(new DisposableSubscriber<Void>() {
                @Override
                public void onNext(Void aVoid) {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });


        }

        /**
         * Follows MediaRecorder's required order: source, format, encoder settings, output file,
         * then prepare.
         */
        private void prepareAudioRecorder() {

            boolean isAudioRecord = true;
            try {
                isAudioRecord = canRecordAudio();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Without a working microphone no source is set and prepare fails.
            if (isAudioRecord)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (isAudioRecord) {
                mediaRecorder.setAudioSamplingRate(44100);
                // 96 kbps AAC at 44.1 kHz, lower than the 128 kbps used for video soundtracks.
                mediaRecorder.setAudioEncodingBitRate(96000);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            // createAudioFile only throws if the folder cannot be resolved; audioPath then stays
            // empty, not null.
            try {
                audioPath = createAudioFile();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Shows the path error and returns before an output file is set.
            if (audioPath == null) {
                Toast.makeText(FloatingService.this, R.string.id_output_path_error_msg, Toast.LENGTH_LONG).show();
                return;
            }
            mediaRecorder.setOutputFile(audioPath);

            try {
                mediaRecorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(FloatingService.this, R.string.no_permission_allow_save, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Read after stopping to build the file info; empty when no file was created.
         */
        public String getOutputPath() {

            return audioPath;
        }

        /**
         * Builds the path from the audio folder and a timestamp and inserts a MediaStore row for
         * it before recording writes the file.
         */
        private String createAudioFile() throws PackageManager.NameNotFoundException {
            String baseFolder = StorageUtils.getAudioFolder();
            String fileName = audioNameFormat.format(new Date());
            File f = new File(baseFolder + fileName);
            f.setWritable(true);
            f.setReadable(true);
            insertAudioToMediaStore(f, f.getPath());
            Log.e("Audio file: ", f.getAbsolutePath());
            return f.getAbsolutePath();
        }

        /**
         * Adds an audio row with the title and the raw _data path; no mime type is set here.
         */
        public Uri insertAudioToMediaStore(File audioFile, String title) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put("_data", audioFile.getAbsolutePath());


            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
