/*
 * Asks the user to accept or decline the data-protection terms, then closes. The answer reaches
 * the caller as RESULT_OK or RESULT_CANCELED with an empty intent, and back navigation leaves the
 * default cancelled result.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import uk.co.alverix.lys.R;

public class GDPRActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gdpr);

        findViewById(R.id.gdpr_accept_btn).setOnClickListener((v) -> {
            setResult(AppCompatActivity.RESULT_OK, new Intent());
            finish();
        });

        findViewById(R.id.gdpr_decline_btn).setOnClickListener((v) -> {
            setResult(AppCompatActivity.RESULT_CANCELED, new Intent());
            finish();
        });
    }
}
