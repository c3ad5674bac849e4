/*
 * Shows a small popup of color swatches next to an anchor view and reports the tapped swatch's
 * color through a ColorListener. The constructor inflates the swatch layout, binds the click
 * handler to the swatches and configures the PopupWindow, and show() then places it on screen. A
 * click reads the color from the swatch's ColorDrawable background, passes it to the listener and
 * closes the popup.
 */
package io.tpa.tpalib.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import io.tpa.tpalib.resources.R;

public class ColorPickerPopup {

    /** Logging tag */
    static private String TAG = "a";

    protected Activity activity;
    protected PopupWindow popupWindow;
    protected LinearLayout contentView;
    private ColorListener colorListener;

    /**
     * Only Button swatches react. The color is reported only if the background is a ColorDrawable
     * and a listener was given, but any Button click still closes the popup.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (v instanceof Button) {
                if (v.getBackground() instanceof ColorDrawable) {
                    ColorDrawable colorDrawable = (ColorDrawable) v.getBackground();
                    if (colorListener != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            colorListener.onColorSelected(colorDrawable.getColor());
                        } else {
                            // Older platforms have no ColorDrawable.getColor(), so the color is
                            // read back by rendering the drawable instead.
                            colorListener.onColorSelected(colorOf(colorDrawable));
                        }
                    }
                }
                popupWindow.dismiss();
            }
        }
    };

    @SuppressWarnings("deprecation")
    private int colorOf(ColorDrawable colorDrawable) {
        // Draws the drawable onto a single pixel and reads that pixel. ARGB_4444 stores 4 bits per
        // channel, so the returned value carries that precision.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        colorDrawable.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(0, 0);
        bitmap.recycle();
        return pixel;
    }

    public interface ColorListener {
        public void onColorSelected(int color);
    }

    public ColorPickerPopup(Activity activity, ColorListener colorListener) {
        this.activity = activity;
        // The cast requires the root of the color_picker layout to be a LinearLayout.
        contentView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.color_picker, null);
        this.colorListener = colorListener;
        bindColorButtons();

        popupWindow = new PopupWindow(activity);

        @SuppressWarnings("deprecation")
        Drawable background = activity.getResources().getDrawable(R.drawable.popup_background_left);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The WRAP_CONTENT layout mode set above takes precedence over these explicit sizes.
        popupWindow.setWidth(1);
        popupWindow.setHeight(1);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimations);
        popupWindow.setContentView(contentView);
    }

    private void bindColorButtons() {
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View childAt = contentView.getChildAt(i);
            // Only direct children that are not ViewGroups get the handler, so swatches nested
            // inside a child group are not bound.
            if (!(childAt instanceof ViewGroup)) {
                childAt.setOnClickListener(colorClickListener);
            }
        }
    }

    /** Show content near center of anchor view */
    public void show(View anchor) {
        if (popupWindow != null && activity != null && !activity.isFinishing()) {
            // Puts the popup roughly under the middle of the anchor. For an anchor whose right
            // edge is at 300 px, xOffset is 150 - 25 = 125. With BOTTOM gravity, yOffset is
            // measured upward from the bottom of the window.
            int xOffset = anchor.getRight() / 2 - 25;
            int yOffset = anchor.getBottom();
            popupWindow.showAtLocation(anchor, Gravity.START | Gravity.BOTTOM, xOffset, yOffset);
        }
    }
}
