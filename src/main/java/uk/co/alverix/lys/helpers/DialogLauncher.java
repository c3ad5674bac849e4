/*
 * Opens the app's dialog activities with a fade transition and passes already-resolved strings as
 * extras. It always sends TITLE and MESSAGE, plus either BUTTON or the pair POSITIVE_BUTTON and
 * NEGATIVE_BUTTON. The fragment variants resolve the text through the hosting activity. They start
 * the dialog from the fragment, so the result comes back to that fragment.
 */
package uk.co.alverix.lys.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.DeleteAccountDialogActivity;
import uk.co.alverix.lys.activities.DialogActivity;

public class DialogLauncher {
  public static void showDeleteAccountDialog(Activity activity) {
    Intent intent = new Intent(activity, DeleteAccountDialogActivity.class);
    activity.startActivity(intent);
    // The override must follow startActivity to replace the default transition for this launch.
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  public static void showDialog(Activity activity, int titleRes, int messageRes, int buttonRes) {
    // The cast selects the Context overload; without it this method would call itself.
    showDialog((Context) activity, titleRes, messageRes, buttonRes);
  }

  public static void showDialogForResult(Activity activity, int titleRes, int messageRes, int buttonRes, int requestCode) {
    Intent intent = new Intent(activity, DialogActivity.class);
    intent.putExtra("TITLE", activity.getString(titleRes));
    intent.putExtra("MESSAGE", activity.getString(messageRes));
    intent.putExtra("BUTTON", activity.getString(buttonRes));
    // requestCode identifies this dialog when its result returns to the activity.
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  public static void showDialogForResultWithNegative(Activity activity, int titleRes, int messageRes, int positiveButtonRes, int negativeButtonRes, int requestCode) {
    Intent intent = new Intent(activity, DialogActivity.class);
    intent.putExtra("TITLE", activity.getString(titleRes));
    intent.putExtra("MESSAGE", activity.getString(messageRes));
    // The two-button variants use different extra keys than the single-button ones.
    intent.putExtra("POSITIVE_BUTTON", activity.getString(positiveButtonRes));
    intent.putExtra("NEGATIVE_BUTTON", activity.getString(negativeButtonRes));
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }


  public static void showDialog(Context context, int titleRes, int messageRes, int buttonRes) {
    Intent intent = new Intent(context, DialogActivity.class);
    intent.putExtra("TITLE", context.getString(titleRes));
    intent.putExtra("MESSAGE", context.getString(messageRes));
    intent.putExtra("BUTTON", context.getString(buttonRes));
    context.startActivity(intent);
    // A non-activity context, such as the application context, has no transition to override, so
    // the fade is skipped.
    if (context instanceof Activity) {
      ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
  }

  public static void showFragmentDialogForResult(android.support.v4.app.Fragment fragment, int titleRes, int messageRes, int positiveButtonRes, int negativeButtonRes, int requestCode) {
    // Resolves the message here so the shared path below can also take text built at runtime.
    String messageString = fragment.getString(messageRes);
    showFragmentDialogWithMessage(fragment, titleRes, messageString, positiveButtonRes, negativeButtonRes, requestCode);

  }

  public static void showFragmentDialogWithMessage(android.support.v4.app.Fragment fragment, int titleRes, String messageString, int positiveButtonRes, int negativeButtonRes, int requestCode) {
    Activity activity = fragment.getActivity();
    // A fragment detached from its activity has no host to launch from, so nothing is shown.
    if (activity == null) return;
    Intent intent = new Intent(activity, DialogActivity.class);
    intent.putExtra("TITLE", activity.getString(titleRes));
    intent.putExtra("MESSAGE", messageString);
    intent.putExtra("POSITIVE_BUTTON", activity.getString(positiveButtonRes));
    intent.putExtra("NEGATIVE_BUTTON", activity.getString(negativeButtonRes));
    // Started from the fragment rather than the activity, so the fragment receives the result for
    // requestCode.
    fragment.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

}
