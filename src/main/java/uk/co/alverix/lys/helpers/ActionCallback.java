/*
 * Callback that receives a support-library Fragment when an action fires.
 */
package uk.co.alverix.lys.helpers;

public interface ActionCallback {
  void onAction(android.support.v4.app.Fragment fragment);
}
