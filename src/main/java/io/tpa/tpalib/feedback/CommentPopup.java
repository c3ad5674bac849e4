/*
 * Shows a popup with a text field for editing a feedback comment, prefilled with the current
 * comment. The OK button passes the text to the CommentListener and closes the popup. Cancel
 * closes it without reporting, and Clear only empties the field.
 */
package io.tpa.tpalib.feedback;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import io.tpa.tpalib.resources.R;

public class CommentPopup {

    /** Logging tag */
    static private String TAG = "b";

    private int yOffset;
    protected Activity activity;
    protected PopupWindow popupWindow;
    protected View contentView;

    public interface CommentListener {
        public void onCommentEntered(String comment);
    }

    /**
     * yOffset is kept for show(), and listener may be null.
     */
    public CommentPopup(Activity activity, String comment, final int yOffset, final CommentListener listener) {
        this.activity = activity;
        this.yOffset = yOffset;
        contentView = LayoutInflater.from(activity).inflate(R.layout.comment_popup, null);

        popupWindow = new PopupWindow(activity);

        @SuppressWarnings("deprecation")
        Drawable background = activity.getResources().getDrawable(R.drawable.popup_background);
        popupWindow.setBackgroundDrawable(background);

        popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Lets the soft keyboard adjust to the focusable popup so the text field stays usable
        // while typing.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popupWindow.setWidth(1);
        popupWindow.setHeight(1);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.PopupAnimations);
        popupWindow.setContentView(contentView);

        final EditText commentText = (EditText)contentView.findViewById(R.id.feedback_comment_text);
        // A null comment leaves the field as the layout defines it. Otherwise the cursor is placed
        // after the last character so typing appends.
        if (comment != null) {
            commentText.setText(comment);
            commentText.setSelection(comment.length());
        }
        contentView.findViewById(R.id.feedback_button_clear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing does not notify the listener. An empty string is reported only if OK is
                // pressed afterwards.
                commentText.setText("");
            }
        });
        contentView.findViewById(R.id.feedback_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onCommentEntered(commentText.getText().toString());
                }
                popupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.feedback_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /** Show content near center of anchor view */
    public void show(View anchor) {
        if (popupWindow != null && activity != null && !activity.isFinishing()) {
            // Centers the popup horizontally and places it yOffset pixels below the top of the
            // window, regardless of where the anchor sits.
            popupWindow.showAtLocation(anchor, Gravity.CENTER | Gravity.TOP, 0, yOffset);
        }
    }
}
