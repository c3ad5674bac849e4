/*
 * Confirms pairing, with part of the header text shown in bold. Continue opens
 * ProfileSetupActivity with "isPartOfSetup" set to true and finishes this screen, so back from the
 * profile setup screen does not return here.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.helpers.TextHelper;

public class PairedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paired);

        TextView headerTextView = (TextView) findViewById(R.id.header_tv);
        headerTextView.setText(TextHelper.styleMatches(getString(R.string.paired_text), getString(R.string.paired_text_highlighted), new StyleSpan(Typeface.BOLD)));

        View continueButton = findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(v -> {
            Intent i = new Intent(PairedActivity.this, ProfileSetupActivity.class);
            i.putExtra("isPartOfSetup", true);
            startActivity(i);

            finish();
        });
    }
}
