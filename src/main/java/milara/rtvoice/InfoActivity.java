/*
 * Shows the app's information screen. The toolbar becomes the action bar and two text views get
 * HTML-formatted string resources. A third view shows the absolute path of an app-specific
 * external storage folder, which is created here if it does not exist yet.
 */
package milara.rtvoice;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class InfoActivity extends AppCompatActivity {

    private TextView infoText;
    private TextView infoWebTitle;
    private TextView infoURL;
    private final String milaraFolder="milaraRtVoice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        infoText=(TextView)findViewById(R.id.infoText);
        infoWebTitle=(TextView)findViewById(R.id.infoWebTitle) ;
        infoURL=(TextView)findViewById(R.id.infoURL);

        infoText.setText(Html.fromHtml(this.getString(R.string.text_activity_info_html)));
        infoWebTitle.setText(Html.fromHtml(this.getString(R.string.text_activity_info_website_html_title)));
        

        try {
            // getExternalFilesDir returns null when external storage is not available, so toString
            // throws the NullPointerException handled below.
            File folder = new File(this.getExternalFilesDir(milaraFolder).toString());
            if (!folder.exists()) {
                if (!folder.mkdir())
                    Toast.makeText(this, R.string.error_creating_storage_directory, Toast.LENGTH_LONG).show();
            }
            // This is checked again rather than used as an else, so the path appears both when the
            // folder already existed and when mkdir has just created it.
            if(folder.exists()) {
                infoURL.setText(folder.getAbsolutePath());
            }
        }catch(NullPointerException e){
            Toast.makeText(this, "2131165219 - " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
