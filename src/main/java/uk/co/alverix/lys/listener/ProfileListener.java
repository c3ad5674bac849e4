/*
 * A callback with one method that receives a changed UserProfile.
 */
package uk.co.alverix.lys.listener;

import uk.co.alverix.lys.domain.UserProfile;

public interface ProfileListener {
    void onProfileChanged(UserProfile profile);
}
