/*
 * The entry screen for signed-out users: a three-page intro pager with progress circles, plus
 * links to sign up and sign in. When Auth0Manager reports a logged-in user, the screen forwards at
 * once. It opens MainActivity if a device address is stored, or ChoseModeActivity otherwise, and
 * finishAffinity clears this task's activities. The pager adapter builds each intro page from a
 * fixed title, body and image per position.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.auth.Auth0Manager;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.fragments.IntroFragment;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.ProgressCirclesLayout;

public class LandingActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landing);
        final ProgressCirclesLayout progressCircles = (ProgressCirclesLayout) findViewById(R.id.progressCirclesLayout);

        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());

        final ViewPager introPager = (ViewPager) findViewById(R.id.introPager);
        introPager.setAdapter(pagerAdapter);
        introPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


            @Override
            public void onPageSelected(int position) {
                // Positions start at zero, so page 0 fills one circle and the last page fills
                // three.
                progressCircles.setNrOfFilledCircles(position + 1);
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        findViewById(R.id.sign_up_tv).setOnClickListener((view) -> {
            startActivity(new Intent(this, SignUpActivity.class));
        });

        findViewById(R.id.sign_in_tv).setOnClickListener((view) -> {
            startActivity(new Intent(this, SignInActivity.class));
        });

        if (Auth0Manager.isLoggedIn(getApplicationContext())) {
            Settings settings = LYSApplication.getDataStore().getSettings();
            // A non-null device address sends the user straight to the main screen; a null address
            // sends them to choose a mode first.
            Intent intent = settings.getDeviceAddress() != null ? new Intent(this, MainActivity.class) : new Intent(this, ChoseModeActivity.class);
            startActivity(intent);
            // finishAffinity removes this activity and those below it with the same affinity, so
            // back does not return to the intro.
            finishAffinity();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Static, so it holds no reference to the activity.
     */
    private static class IntroPagerAdapter extends FragmentPagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            int titleId;
            int bodyId;
            int imageId;
            switch (position) {
                case 0:
                    titleId = R.string.intro_start_1_title;
                    bodyId = R.string.intro_start_1_body;
                    imageId = R.drawable.opening_page_icons;
                    break;
                case 1:
                    titleId = R.string.intro_start_2_title;
                    bodyId = R.string.intro_start_2_body;
                    imageId = R.drawable.opening_page_icons2;
                    break;
                case 2:
                    titleId = R.string.intro_start_3_title;
                    bodyId = R.string.intro_start_3_body;
                    imageId = R.drawable.opening_page_icons3;
                    break;
                default:
                    titleId = R.string.intro_start_1_title;
                    bodyId = R.string.intro_start_1_body;
                    imageId = R.drawable.opening_page_icons;
            }
            return IntroFragment.newInstance(titleId, bodyId, imageId);
        }


        @Override
        public int getCount() {
            // Fixed at three, matching the three cases in getItem.
            return 3;
        }
    }
}
