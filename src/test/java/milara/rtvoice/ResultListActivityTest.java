/*
 * Checks the result list screen, started with a serialized list of row maps under the MYLIST
 * extra. Rows whose isRed is "true" get a red background and the others a light blue one. Clicking
 * a row whose Dettaglio is "true" opens the detail screen with that row's Risultato text, while
 * other rows open nothing. A start with no list closes the screen.
 */
package milara.rtvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultListActivityTest {

    /**
     * Builds one row with the four keys the list reads; every value is a string, so the flags are
     * "true" or "false" rather than booleans.
     */
    private static HashMap<String, String> row(String title, String result, String detail, String red) {
        HashMap<String, String> row = new HashMap<>();
        row.put("Titolo", title);
        row.put("Risultato", result);
        row.put("Dettaglio", detail);
        row.put("isRed", red);
        return row;
    }

    @Test
    public void rowsAreColouredAndOnlyARowWithDetailOpensIt() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        list.add(row("VEICOLO RUBATO!", "Risultato: la targa ricercata risulta rubata", "true", "true"));
        list.add(row("Nessuna segnalazione", "Nessun risultato", "false", "false"));
        // ArrayList and HashMap are Serializable, so the whole list travels as one serializable
        // extra.
        Intent intent = new Intent().putExtra("MYLIST", list);
        ResultListActivity activity = Robolectric.buildActivity(ResultListActivity.class, intent).setup().get();

        ListView listView = (ListView) activity.findViewById(R.id.detailResultsListView);
        // Views are taken straight from the adapter, so their backgrounds can be read without a
        // layout pass.
        View stolen = listView.getAdapter().getView(0, null, listView);
        View clean = listView.getAdapter().getView(1, null, listView);
        assertEquals(Color.RED, ((ColorDrawable) stolen.getBackground()).getColor());
        assertEquals(Color.parseColor("#66a3e0"), ((ColorDrawable) clean.getBackground()).getColor());

        // A row with Dettaglio "false" starts nothing when clicked.
        listView.performItemClick(clean, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The row with Dettaglio "true" starts ResultActivity, passing its Risultato text.
        listView.performItemClick(stolen, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        ResultActivity detail = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
        // The detail screen shows that row's Risultato string unchanged.
        assertEquals("Risultato: la targa ricercata risulta rubata",
                ((TextView) detail.findViewById(R.id.resultText)).getText().toString());
    }

    /**
     * Built with no Intent extras, so the MYLIST extra is absent.
     */
    @Test
    public void startedWithoutAListItCloses() {
        // finish() in onCreate: a device goes on to onDestroy, without showing it
        assertTrue(Robolectric.buildActivity(ResultListActivity.class).create().get().isFinishing());
    }
}
