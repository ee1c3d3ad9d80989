/*
 * Shows the full text of one result on a screen with a toolbar, taking the text from the
 * "resultText" string extra of the Intent that started it.
 */
package milara.rtvoice;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class ResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView resultText = (TextView) findViewById(R.id.resultText);
        // Without that extra, getStringExtra gives null and the view shows no text.
        resultText.setText(getIntent().getStringExtra("resultText"));
    }
}
