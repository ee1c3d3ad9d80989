/*
 * Drives the main screen end to end against a loopback HTTP server that answers the stolen-vehicle
 * search and the insurance service from a vehicle data file. The server's URLs are written into
 * the default preferences before the screen starts. Each check types or speaks a plate and lets
 * AsyncTask work and main-looper messages run. It then reads the row maps the screen hands to the
 * result list it opens. The tests also cover the plate log file, a stopped server, the
 * save-into-file setting, spoken input and errors, and the plate spelling, validation and
 * error-text helpers.
 */
package milara.rtvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import plateservices.PlateServicesServer;

@RunWith(RobolectricTestRunner.class)
public class PlateCheckTest {

    /**
     * Created before and stopped after each test, so each test gets its own port and its own set
     * of issued tokens.
     */
    private PlateServicesServer server;
    private ActivityController<VoiceRecognitionActivity> controller;
    private VoiceRecognitionActivity activity;
    /**
     * The file each checked plate is expected to be appended to, inside the milaraRtVoice folder.
     */
    private File plateLog;

    @Before
    public void startServicesAndMainScreen() throws Exception {
        // Runs AsyncTask background work inline, so a request completes during the click and only
        // its main-looper steps wait for idleMainLooper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Relative path, resolved against the working directory of the test run.
        server = new PlateServicesServer(new File("stubs/plateservices/vehicles.csv"));
        // Committed before setup so the screen already points at this server when it starts; url()
        // ends each address with "?", ready for a query string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(VoiceRecognitionActivity.PREFERENCES_STOLEN_URL, server.url("ricerca_targa.asp"))
                .putString(VoiceRecognitionActivity.PREFERENCES_RCA_URL, server.url("proxycopertura"))
                .commit();
        // setup() takes the activity through create, start and resume; the controller is kept so a
        // test can pause and resume it later.
        controller = Robolectric.buildActivity(VoiceRecognitionActivity.class).setup();
        activity = controller.get();
        plateLog = new File(activity.getExternalFilesDir("milaraRtVoice"), "lista_targhe.txt");
    }

    @After
    public void stopServices() {
        server.stop();
    }

    /** Types the plate, taps Go, lets the requests run, and returns the rows of the result list it opened, if any. */
    private List<HashMap<String, String>> check(String plate) {
        ((EditText) activity.findViewById(R.id.inputPlate)).setText(plate);
        activity.findViewById(R.id.goButton).performClick();
        return openedList();
    }

    @SuppressWarnings("unchecked")
    private List<HashMap<String, String>> openedList() {
        // Delivers the posted results of the requests, one of which may start the result list.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A null Intent means the screen opened no list, as with an empty field.
        if (started == null) return null;
        assertEquals(ResultListActivity.class.getName(), started.getComponent().getClassName());
        // The rows arrive as a serializable extra under MYLIST, each a map of Titolo, Risultato,
        // Dettaglio and isRed strings.
        return (List<HashMap<String, String>>) started.getSerializableExtra("MYLIST");
    }

    @Test
    public void typedStolenPlateIsLoggedCheckedAndListed() throws Exception {
        List<HashMap<String, String>> rows = check("AB123CD");

        List<String> logged = Files.readAllLines(plateLog.toPath());
        assertEquals(1, logged.size());
        // Each log line is the plate after a semicolon, preceded by eight digits, an underscore
        // and six digits.
        assertTrue(logged.get(0), logged.get(0).matches("\\d{8}_\\d{6};AB123CD"));

        // The stolen-search row comes first, the insurance row second.
        assertEquals(2, rows.size());
        HashMap<String, String> stolen = rows.get(0);
        // This plate has a theft report, so the server's page says it is stolen; the row is red
        // and has detail, so clicking it opens the full text.
        assertTrue(stolen.get("Titolo").startsWith("VEICOLO RUBATO!"));
        assertEquals("true", stolen.get("isRed"));
        assertEquals("true", stolen.get("Dettaglio"));
        assertTrue(stolen.get("Risultato"), stolen.get("Risultato").startsWith("Risultato: la targa ricercata"));
        // The server separates vehicle fields with tabs; the row text is expected to start each
        // field, such as Telaio, on its own line.
        assertTrue(stolen.get("Risultato"), stolen.get("Risultato").contains("\nTelaio: ZFA18800000123456"));

        HashMap<String, String> insurance = rows.get(1);
        assertEquals("Assicurazione", insurance.get("Titolo"));
        assertEquals("false", insurance.get("isRed"));
        assertTrue(insurance.get("Risultato"), insurance.get("Risultato").contains("Veicolo assicurato\n\n\nMarca: Fiat"));
    }

    @Test
    public void eachAnswerOfBothServicesIsListedAsTheParsersRead() {
        // HB123CD has no theft report but is uninsured, so the search row is plain and the
        // insurance row is red.
        List<HashMap<String, String>> rows = check("HB123CD");
        assertEquals(activity.getString(R.string.message_plate_no_alert) + " HB123CD", rows.get(0).get("Titolo"));
        assertEquals("false", rows.get(0).get("isRed"));
        assertEquals("false", rows.get(0).get("Dettaglio"));
        assertEquals("true", rows.get(1).get("isRed"));
        assertTrue(rows.get(1).get("Risultato").contains("Veicolo NON assicurato"));

        // no plate the search can serve: its run-time error, and no vehicle for the insurance check
        rows = check(" ");
        // A lone space is not empty, so unlike the empty-field test the screen still sends it; the
        // server trims it to an empty plate for both services.
        assertEquals(activity.getString(R.string.message_plate_no_server), rows.get(0).get("Titolo"));
        assertEquals("true", rows.get(0).get("isRed"));
        assertEquals("Assicurazione: nessun risultato", rows.get(1).get("Titolo"));
        assertEquals("true", rows.get(1).get("isRed"));

        // a motorcycle is found only under the type chosen in the spinner
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(1);
        // The server answers code 02 unless the tipoVeicolo sent for spinner position 1 equals
        // this plate's type column, so a Vespa row shows the choice reached the request.
        rows = check("XY12345");
        assertEquals("Assicurazione", rows.get(1).get("Titolo"));
        assertTrue(rows.get(1).get("Risultato").contains("Modello: Vespa"));
    }

    @Test
    public void emptyFieldSendsNothing() {
        // Nothing is sent, so check returns null and no log file is created.
        assertNull(check(""));
        assertFalse(plateLog.exists());
    }

    @Test
    public void serverDownListsThePlateAsNotCheckedAndEndsTheProgress() {
        // With the port closed, the requests cannot connect.
        server.stop();
        List<HashMap<String, String>> rows = check("AB123CD");
        // Only one row is listed, red with the no-server title.
        assertEquals(1, rows.size());
        assertEquals(activity.getString(R.string.message_plate_no_server), rows.get(0).get("Titolo"));
        assertEquals("true", rows.get(0).get("isRed"));
        // The progress bar must be hidden again after the failure.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recProgressBar).getVisibility());
    }

    @Test
    public void saveInFileTurnedOffInSettingsLogsNoPlate() {
        // The menu item opens SettingsActivity, which edits the same default preferences.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // setChecked on a persistent preference writes the value at once, as ticking the box
        // would.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ((CheckBoxPreference) settings.findPreference(VoiceRecognitionActivity.PREFERENCES_SAVE_INTO_FILE)).setChecked(false);

        // Pausing and resuming the main screen, as a return from settings would, gives it the
        // changed setting before the next check.
        controller.pause().resume();
        // Both rows still come back; only the log write is off.
        assertEquals(2, check("EF456GH").size());
        assertFalse(plateLog.exists());
    }

    /**
     * Hands the alternatives, in order, to the listener of the latest SpeechRecognizer, as if
     * recognition had ended.
     */
    private void hear(String... alternatives) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void spokenPlateFillsTheFieldAndRunsTheChecks() {
        // Tapping the toggle starts listening and switches the label to mic on.
        activity.findViewById(R.id.toggleButton).performClick();
        assertEquals(activity.getString(R.string.label_mic_on), ((TextView) activity.findViewById(R.id.toggleButtonTitle)).getText().toString());
        Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        // The screen is expected to ask for up to three alternatives.
        assertEquals(3, listening.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        // The first alternative gives no valid plate; the second spells HB123CD, with "acca" read
        // as H.
        hear("ciao", "acca bi 123 ci di");
        assertEquals("HB123CD", ((EditText) activity.findViewById(R.id.inputPlate)).getText().toString());
        // There is no Go click here: a recognized plate runs the checks by itself.
        List<HashMap<String, String>> rows = openedList();
        assertTrue(rows.get(1).get("Risultato").contains("Marca: Lancia"));
    }

    @Test
    public void spokenFailuresLeaveNoPlate() {
        EditText inputPlate = (EditText) activity.findViewById(R.id.inputPlate);
        TextView micTitle = (TextView) activity.findViewById(R.id.toggleButtonTitle);
        inputPlate.setText("AB123CD");
        activity.findViewById(R.id.toggleButton).performClick();
        // Neither alternative spells a valid plate.
        hear("buongiorno a tutti", "nessuna targa");
        // The plate typed before listening is cleared, no list opens, and the label goes back to
        // mic off.
        assertEquals("", inputPlate.getText().toString());
        assertNull(openedList());
        assertEquals(activity.getString(R.string.label_mic_off), micTitle.getText().toString());

        // Starts listening again so the error below arrives during an active session.
        activity.findViewById(R.id.toggleButton).performClick();

        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // The network error code is shown as Italian text in the returned-text view, and the mic
        // turns off.
        assertEquals("Errore di rete", ((TextView) activity.findViewById(R.id.returnedText)).getText().toString());
        assertEquals(activity.getString(R.string.label_mic_off), micTitle.getText().toString());
    }

    @Test
    public void giveMePlateSpellsLetterNamesWordsAndDigits() {
        // Letter names spoken as words give their letters, in order.
        assertEquals("BDCGP", activity.giveMePlate("bi di ci gi pi"));
        assertEquals("SLFKHJJ", activity.giveMePlate("esse elle effe cappa acca cap gei"));
        // City names give their initials, digits are kept, and "&" gives E.
        assertEquals("TR123E", activity.giveMePlate("Torino Roma 123 &"));
        // Separators such as "-" and ":" are dropped.
        assertEquals("AB123CD", activity.giveMePlate("AB-123:CD"));
    }

    @Test
    public void isValidPlateTakesBothFormsOnly() {
        // Two letters, three digits and two letters, or two letters and five digits, pass; lower
        // case is accepted.
        assertTrue(activity.isValidPlate("ab123cd"));
        assertTrue(activity.isValidPlate("xy12345"));
        assertFalse(activity.isValidPlate("abcdefg"));
        assertFalse(activity.isValidPlate("12345ab"));
        assertFalse(activity.isValidPlate("a"));
    }

    @Test
    public void errorTextNamesKnownCodesOnly() {
        assertEquals("Nessun riscontro", VoiceRecognitionActivity.getErrorText(SpeechRecognizer.ERROR_NO_MATCH));
        // A code without its own text falls back to the retry message.
        assertEquals("Non ho capito, si prega di ritentare.", VoiceRecognitionActivity.getErrorText(999));
    }
}
