/*
 * Full-screen editor where the user marks up a saved screenshot, adds a comment and sends both as
 * feedback. onCreate loads the screenshot from the path in the launching intent into the drawing
 * view and binds the toolbar buttons. The top and bottom bars slide out while the user touches the
 * image and slide back about 1.1 s after the last touch. A Timer thread triggers that return, and
 * the view work is posted to a main-thread Handler. Sending compresses the drawing to PNG on a
 * background thread, hands it to Transport, deletes the screenshot file and closes the screen at
 * once.
 */
package io.tpa.tpalib.feedback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.tpa.tpalib.internal.ActivityHelper;
import io.tpa.tpalib.protocol.ProtoMessages;
import io.tpa.tpalib.remote.Transport;
import io.tpa.tpalib.resources.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class FeedbackActivity extends Activity {

    static private String LOG_TAG = "FeedbackActivity";

    private int topBarHeight;
    private int bottomBarHeight;
    private View buttonBar;
    private View topBar;
    /**
     * True once a show has been requested. It is set before the delayed animation runs, so
     * repeated show or hide calls are ignored until the opposite call.
     */
    private boolean barsVisible = false;
    private String screenshotPath;
    /**
     * Pending "show bars" task. It is replaced on every touch so only the last touch counts.
     */
    private TimerTask showBarsTask;
    private Timer timer = new Timer();
    /**
     * Starts empty and is overwritten by whatever CommentPopup reports, so sending without opening
     * the comment popup sends an empty comment.
     */
    private String comment = "";
    private ImageDrawingView drawingView;
    private ImageButtonSelectColor colorButton;
    private Handler handler;

    private final int defaultCode = 11;

    /**
     * Shared by back, undo and delete, and dispatches on the clicked view's id.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (v.getId() == R.id.feedback_button_back) {
                finish();
            } else if (v.getId() == R.id.feedback_button_undo) {
                drawingView.undo();
            } else if (v.getId() == R.id.feedback_button_delete) {
                drawingView.clear();
            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Nothing is sent if the drawing view has no bitmap.
            Bitmap bitmap = drawingView.getDrawingBitmap();
            if (bitmap != null) {
                sendFeedback(bitmap);
            }
        }
    };

    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new popup is built for each click, so it always reflects the current resources.
            ColorPickerPopup popup = new ColorPickerPopup(FeedbackActivity.this, new ColorPickerPopup.ColorListener() {
                @Override
                public void onColorSelected(int color) {
                    applyDrawColor(color);
                }
            });
            popup.show(v);
        }
    };

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @SuppressWarnings("SuspiciousNameCombination")
        @Override public void onClick(View v) {
            int topBarHeight = getResources().getDimensionPixelSize(R.dimen.ui_top_bar_height);
            int statusBarHeight = ActivityHelper.getStatusBarHeight(FeedbackActivity.this);
            // Puts the comment popup just below the top bar. For example, a 24 px status bar plus
            // a 56 px top bar gives 24 + 56 + 10 = 90 px from the top.
            int yOffset = statusBarHeight + topBarHeight + 10;

            // Passing the current comment reopens the popup with the previously entered text.
            CommentPopup popup = new CommentPopup(FeedbackActivity.this, comment, yOffset, new CommentPopup.CommentListener() {
                @Override public void onCommentEntered(String comment) {
                    FeedbackActivity.this.comment = comment;
                }
            });
            popup.show(v);
        }
    };

    private void bindButtons() {
        findViewById(R.id.feedback_button_back).setOnClickListener(toolbarClickListener);
        findViewById(R.id.feedback_button_send).setOnClickListener(sendClickListener);
        findViewById(R.id.feedback_button_comment).setOnClickListener(commentClickListener);
        findViewById(R.id.feedback_button_undo).setOnClickListener(toolbarClickListener);
        findViewById(R.id.feedback_button_delete).setOnClickListener(toolbarClickListener);
        colorButton = (ImageButtonSelectColor) findViewById(R.id.feedback_button_color);
        colorButton.setOnClickListener(colorClickListener);
        // Sets the initial pen color. This only takes effect because onCreate assigns drawingView
        // before calling bindButtons().
        applyDrawColor(getResources().getColor(R.color.ui_draw_color_1));
    }

    private void applyDrawColor(int color) {
        // Guards against being called before drawingView is set, in which case the button tint is
        // not updated either.
        if(drawingView == null) return;
        drawingView.setDrawColor(color);
        colorButton.setTintColor(color);
    }

    @SuppressLint("SimpleDateFormat")
    private void sendFeedback(final Bitmap bitmap) {
        // The screenshot file is removed as soon as sending starts, whether or not the upload
        // later succeeds.
        if (screenshotPath != null) {
            File screenshotFile = new File(screenshotPath);
            screenshotFile.delete();
        }
        // PNG compression and the Transport call run off the main thread. The activity finishes
        // without waiting, and the comment field is read when the thread runs.
        new Thread() {
            @Override public void run() {
                ProtoMessages.Feedback feedback = new ProtoMessages.Feedback();
                feedback.comment = comment;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                feedback.image = out.toByteArray();
                feedback.mimeType = "image/png";
                ProtoMessages.LogPayload payload = Transport.newPayload();
                payload.feedback = feedback;
                Transport.send(payload, true);
            }
        }.start();
        Toast.makeText(this, R.string.feedback_sent_toast, Toast.LENGTH_SHORT).show();
        finish();
        // No enter animation, plus a dedicated exit animation, so the screen appears to fly away
        // after sending.
        overridePendingTransition(0, R.anim.feedback_activity_send_animation);
    }

    private void setViewMargins(View view, int top, int bottom) {
        // Only RelativeLayout children are adjusted. Other layout params leave the view untouched.
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(0, top, 0, bottom);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Negative margins park each bar just outside the screen by its own height, and showBars()
     * then translates it back in. Before Honeycomb the bars are toggled by visibility instead of
     * being moved.
     */
    private void layoutBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setViewMargins(topBar, -topBarHeight, 0);
            setViewMargins(buttonBar, 0, -bottomBarHeight);
        }
    }

    private void showBars(int delay) {
        if (!barsVisible) {
            barsVisible = true;
            // The animation runs on the main looper because showBars is also called from the Timer
            // thread through ShowBarsTask.
            handler.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Translating by +topBarHeight cancels the -topBarHeight margin, bringing
                        // the top bar fully into view. The bottom bar does the same upward.
                        ObjectAnimator topAnim = ObjectAnimator.ofFloat(topBar, "translationY", topBarHeight);
                        topAnim.setDuration(300);
                        topAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                topBar.setVisibility(View.VISIBLE);
                            }
                        });
                        ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(buttonBar, "translationY", -bottomBarHeight);
                        bottomAnim.setDuration(300);
                        bottomAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                buttonBar.setVisibility(View.VISIBLE);
                            }
                        });
                        topAnim.start();
                        bottomAnim.start();
                    } else {
                        topBar.setVisibility(View.VISIBLE);
                        buttonBar.setVisibility(View.VISIBLE);
                    }
                }
            }, delay);
        }
    }

    /**
     * Each touch restarts the 1100 ms countdown, so the bars return only after the user has
     * stopped touching for that long.
     */
    private void scheduleShowBars() {
        if (showBarsTask != null) {
            showBarsTask.cancel();
        }
        showBarsTask = new ShowBarsTask();
        timer.schedule(showBarsTask, 1100);
    }

    private void hideBars(int delay) {
        if (barsVisible) {
            barsVisible = false;
            handler.postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Moves each bar a further bar height outward from its shown position,
                        // taking it off screen.
                        ObjectAnimator topAnim = ObjectAnimator.ofFloat(topBar, "translationY", -topBarHeight);
                        topAnim.setDuration(300);
                        ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(buttonBar, "translationY", bottomBarHeight);
                        bottomAnim.setDuration(300);
                        topAnim.start();
                        bottomAnim.start();
                    } else {
                        topBar.setVisibility(View.GONE);
                        buttonBar.setVisibility(View.GONE);
                    }
                }
            }, delay);
        }
    }

    /**
     * Runs on the Timer's own thread, which is why showBars posts its view work to the main-thread
     * handler.
     */
    private class ShowBarsTask extends TimerTask {
        @Override public void run() {
            showBars(0);
        }
    }

    @Override
    public void finish() {
        // Shake detection is resumed whenever the editor closes, whether by back, send or the
        // system.
        ScreenshotCapture.startShakeDetection();
        ActivityHelper.onActivityFinished(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The show-bars timer's thread ends with the screen.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.onActivityCreated(this);
        handler = new Handler(Looper.getMainLooper());

        if (ScreenshotCapture.isReady()) {
            // The window feature must be requested before setContentView below, otherwise the
            // platform throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setTitle(R.string.feedback_title);
        setContentView(R.layout.feedback_activity);

        // get image holder
        drawingView = (ImageDrawingView)findViewById(R.id.screenshot_view);
        // Returning false leaves the event unconsumed so the drawing view still handles the
        // stroke.
        drawingView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                hideBars(0);
                scheduleShowBars();
                return false;
            }
        });
        buttonBar = findViewById(R.id.feedback_button_bar);
        topBar = findViewById(R.id.feedback_top_bar);
        // determine sizes of bars
        bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.ui_bottom_bar_height);
        topBarHeight = getResources().getDimensionPixelSize(R.dimen.ui_top_bar_height);
        // Must follow the drawingView assignment above so the initial draw color is applied.
        bindButtons();

        // get screenshot from file
        screenshotPath = getIntent().getStringExtra("screenshotPath");
        // If the path is missing or the load fails, the view keeps no screenshot and send does
        // nothing.
        Bitmap screenshot = ScreenshotSaver.loadBitmap(screenshotPath);
        if (screenshot != null) {
            // create mutable copy for drawing
            screenshot = screenshot.copy(ScreenshotSaver.bitmapConfig, true);
            drawingView.setImageBitmap(screenshot);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, both gain and loss. showBars only has an effect while the
        // bars are hidden.
        layoutBars();
        // wait a bit before showing bars
        showBars(800);
    }

}
