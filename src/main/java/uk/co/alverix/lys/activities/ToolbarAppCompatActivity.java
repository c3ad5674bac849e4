/*
 * Base activity that installs the layout's toolbar as the support action bar with its title
 * hidden, and keeps its left and two right item views for subclasses. setupToolbar must run after
 * setContentView; until it runs, the getters return null.
 */
package uk.co.alverix.lys.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;

import uk.co.alverix.lys.R;

public class ToolbarAppCompatActivity extends AppCompatActivity {
    private ImageButton leftItemButton;

    private ImageView rightItemView;

    private ImageButton secondRightItemButton;

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        leftItemButton = (ImageButton) findViewById(R.id.toolbar_left_item);
        rightItemView = (ImageView) findViewById(R.id.toolbar_right_item);
        secondRightItemButton = (ImageButton) findViewById(R.id.toolbar_right_item_2);


        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the title is hidden only when an action bar
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    protected ImageButton getLeftItemButton() {
        return this.leftItemButton;
    }

    ImageView getRightItemView() {
        return this.rightItemView;
    }

    ImageButton getSecondRightItemButton() {
        return this.secondRightItemButton;
    }
}
