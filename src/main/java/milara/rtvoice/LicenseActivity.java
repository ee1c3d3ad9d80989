/*
 * Runs a license check as soon as the screen opens. The Wi-Fi MAC address is read and handed to a
 * background task that posts it to a license server. Back on the main thread, a reply of exactly
 * UXPtrue starts VoiceRecognitionActivity, and any other text is shown as a toast. The activity
 * finishes in both cases. The mAuthTask field holds the running task, so a second attempt is
 * ignored until that task completes or is cancelled.
 */
package milara.rtvoice;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class LicenseActivity extends AppCompatActivity {
    /**
     * This is non-null while a check is running and is cleared again in onPostExecute and in
     * onCancelled.
     */
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        LicenseActivity.this.attemptLogin();
    }

    private void attemptLogin(){
        if (mAuthTask != null) {
            return;
        }
        WifiManager wfmngr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The MAC address is Base64-encoded and sent twice: as the UX_MAC header and as the form
        // field named data.
        String macAddress = wfmngr.getConnectionInfo().getMacAddress();
        mAuthTask = new UserLoginTask(macAddress);
        mAuthTask.execute((Void) null);
    }


    /**
     * It returns either the server's response body or an Italian error message, and onPostExecute
     * compares or shows that text.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        private final String macAddress;

        UserLoginTask(String mac) {
            macAddress = mac;
        }

        @Override
        protected String doInBackground(Void... params) {
            final String uploadUrl = "http://www.license-server.example/apps4.0/rtv/servlet/rtvProMonitor.php";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(uploadUrl);
            // This default reply is kept when an UnsupportedEncodingException is thrown, because
            // that catch leaves the value unchanged.
            String htmlResponse = "Errore nella codifica dei dati da inviare al server";
            try {
                //UXPtrue se la licenza è permessa
                byte[] encoded = Base64.encode("YOUR_USER_CODE".getBytes("UTF-8"), Base64.NO_WRAP);
                String encoding = new String( encoded, "UTF-8" );
                httpPost.setHeader("UX_CODUTE", encoding);

                encoded = Base64.encode(macAddress.getBytes("UTF-8"), Base64.NO_WRAP);
                String encoding1 = new String( encoded, "UTF-8" );
                httpPost.setHeader("UX_MAC", encoding1 );

                // i dati codificati vengono inviati come parametro
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("data", encoding1));
                // chiammata al servlet di controllo
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                htmlResponse = EntityUtils.toString(entity);
            } catch (UnsupportedEncodingException e) {

            } catch (IOException e) {
                // IOException covers network failures from execute, so the user is told to check
                // the connection. Any other exception is reported with its own text below.
                htmlResponse = "Verificare la connessione INTERNET";
            } catch (Exception e) {
                htmlResponse = String.format("Errore generico: %s", e.toString());
            }
            return htmlResponse;
        }


        @Override
        protected void onPostExecute(String result) {

            // The field is cleared before anything else, as in onCancelled, so attemptLogin would
            // accept a new check.
            mAuthTask = null;
            // controllo della validità della licenza
            if (result.equals("UXPtrue")) {
                Intent intent = new Intent(getApplicationContext(), VoiceRecognitionActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), "ATTENZIONE: " + result, Toast.LENGTH_LONG).show();
            }


            // Finishing after both branches takes the license screen off the back stack, so
            // pressing Back from the recognition screen does not return here.
            LicenseActivity.this.finish();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }
}
