/*
 * A general modal dialog driven entirely by intent extras. TITLE and MESSAGE fill the text, and
 * the dialog shows either a single BUTTON or a POSITIVE_BUTTON/NEGATIVE_BUTTON pair. A button tap
 * returns the boolean extra DIALOG_RESULT, with RESULT_OK for true and RESULT_CANCELED for false.
 * Back or a tap on the dimmed background finishes without setting a result.
 */
package uk.co.alverix.lys.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import uk.co.alverix.lys.R;

public class DialogActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Example: the negative button calls this with false, so the caller receives RESULT_CANCELED
     * with DIALOG_RESULT false.
     */
    private void finishWithResult(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("DIALOG_RESULT", result);
        setResult(result ? AppCompatActivity.RESULT_OK : AppCompatActivity.RESULT_CANCELED, intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.activity_dialog);
       findViewById(R.id.dimmed_background).setOnClickListener(v -> onBackPressed());

        ((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("TITLE"));
        ((TextView)findViewById(R.id.message)).setText(getIntent().getStringExtra("MESSAGE"));

       // BUTTON wins when present. The pair is used only when both extras exist. Otherwise no
       // button becomes visible, and the dialog can only be dismissed.
       if (getIntent().hasExtra("BUTTON")) {
           TextView button = (TextView)findViewById(R.id.button);
           button.setText(getIntent().getStringExtra("BUTTON"));
           button.setOnClickListener(v -> finishWithResult(true));
           button.setVisibility(View.VISIBLE);
       } else if (getIntent().hasExtra("POSITIVE_BUTTON") && getIntent().hasExtra("NEGATIVE_BUTTON")) {
           TextView positiveButton = (TextView) findViewById(R.id.positive_button);
           positiveButton.setText(getIntent().getStringExtra("POSITIVE_BUTTON"));
           positiveButton.setOnClickListener(v -> finishWithResult(true));
           positiveButton.setVisibility(View.VISIBLE);

           // The divider appears only in the two-button layout.
           findViewById(R.id.button_divider).setVisibility(View.VISIBLE);

           TextView negativeButton = (TextView)findViewById(R.id.negative_button);
           negativeButton.setText(getIntent().getStringExtra("NEGATIVE_BUTTON"));
           negativeButton.setOnClickListener(v -> finishWithResult(false));
           negativeButton.setVisibility(View.VISIBLE);

       }
    }
}
