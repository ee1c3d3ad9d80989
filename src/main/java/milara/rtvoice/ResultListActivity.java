/*
 * Shows a list of results that the launching intent passes as a serialized list of string maps
 * under the key MYLIST, with a banner ad loaded on the same screen. The Titolo, Risultato,
 * Dettaglio and isRed values of each map are bound to text views in the row layout. The adapter
 * then reads back the bound isRed text to colour the row red or light blue. Tapping a row whose
 * Dettaglio text is true opens ResultActivity with that row's Risultato text, and any exception
 * during setup closes the screen.
 */
package milara.rtvoice;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultListActivity extends AppCompatActivity {

    private ListView detailResultListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_list);

        AdView mAdView = (AdView) findViewById(R.id.detailResultsListadView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //ci prendiamo un riferimento alla List view sul layout
        detailResultListView = (ListView) findViewById(R.id.detailResultsListView);


        Intent intent = getIntent();
        try {

            // The cast is unchecked. An extra of some other type throws ClassCastException here,
            // and the catch below then closes the activity.
            ArrayList<HashMap<String, String>> myList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("MYLIST");
            // The key and view arrays pair up by position. For example, the third key, Dettaglio,
            // fills listResultHasDetail.
            SimpleAdapter myAdapter = new SimpleAdapter(ResultListActivity.this, myList, R.layout.result_list,
                    new String[]{"Titolo", "Risultato", "Dettaglio", "isRed"},
                    new int[]{R.id.listResultItem, R.id.listResultDescription, R.id.listResultHasDetail, R.id.listResultColor}) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The colour depends on the text the parent adapter has just bound, so only
                    // the exact string true turns the row red. Any other value, including a
                    // missing key bound as empty text, gives blue. Both branches set a colour
                    // because a recycled row view would otherwise keep the previous row's colour.
                    View view = super.getView(position, convertView, parent);
                    TextView isRedTextView = (TextView) view.findViewById(R.id.listResultColor);
                    if (isRedTextView.getText().toString().equals("true"))
                        view.setBackgroundColor(Color.RED);
                    else
                        view.setBackgroundColor(Color.parseColor("#66a3e0"));
                    return view;
                }
            };

            detailResultListView.setAdapter(myAdapter);


            detailResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    // The detail flag is read from the clicked row's view, not from the list data.
                    // Rows whose flag is not exactly true ignore the tap.
                    TextView tv = (TextView) view.findViewById(R.id.listResultHasDetail);
                    String viewtxt = tv.getText().toString();

                    if (viewtxt.equals("true")) {

                        TextView tvresd = (TextView) view.findViewById(R.id.listResultDescription);
                        String resulttxt = tvresd.getText().toString();

                        // ResultActivity receives the row's Risultato text under the extra key
                        // resultText.
                        Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                        intent.putExtra("resultText", resulttxt);
                        startActivity(intent);

                    }
                }
            });

        } catch (Exception e) {
            // Any failure while building the list closes the screen without showing a message.
            this.finish();
        }

    }

}
