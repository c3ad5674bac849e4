/*
 * Converts density-independent pixels to pixels with the application context's display metrics,
 * e.g. 8 dp at density 2.0 gives 16 px.
 */
package uk.co.alverix.lys.helpers;

import android.content.res.Resources;
import android.util.TypedValue;

import uk.co.alverix.lys.utils.LYSApplication;

public class DimensionHelper {

  public static float dpToPx(float dp) {
    Resources r = LYSApplication.getContext().getResources();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
  }
}
