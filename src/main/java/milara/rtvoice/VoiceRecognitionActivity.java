/*
 * Turns a spoken or typed vehicle plate into a stolen-vehicle check and an insurance check, then
 * hands the collected results to ResultListActivity. Speech results pass through giveMePlate,
 * trimPlate and isValidPlate; the first valid candidate fills inputPlate and starts runRequests,
 * as the go button does for typed text. runRequests optionally appends the plate to a file and
 * starts a chain of background tasks: AskToServerTask, then AskRCATokenTask, then AskRCATask, each
 * started from the previous one's onPostExecute. The tasks share the activity's list field, which
 * collects one result map per check, and read settings loaded in onResume.
 */
package milara.rtvoice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VoiceRecognitionActivity extends AppCompatActivity implements RecognitionListener {

	/**
	 * Keys for the default SharedPreferences read in onResume; the two URL keys override the
	 * built-in query addresses, and the ringtone key holds a URI string, with an empty value
	 * meaning the default notification sound.
	 */
	static final String PREFERENCES_SAVE_INTO_FILE = "save_in_file";
	static final String PREFERENCES_ALERT_ON_PLATE_FOUND = "alert_on_plate_found";
	static final String PREFERENCES_ALERT_ON_PLATE_FOUND_RINGTONE = "alert_on_plate_found_ringtone";
	static final String PREFERENCES_STOLEN_URL = "stolen_url";
	static final String PREFERENCES_RCA_URL = "rca_url";

	/**
	 * Result maps gathered during one lookup: AskToServerTask adds the stolen-vehicle entry and
	 * AskRCATask the insurance entry, each with the keys Risultato, Titolo, Dettaglio and isRed
	 * holding strings. It is cleared before every runRequests call so entries from an earlier
	 * plate are not sent again.
	 */
	private ArrayList<HashMap<String,String>> list;
	/**
	 * These defaults are replaced in onResume from preferences, where saving and the alert both
	 * default to true.
	 */
	private boolean saveToFile = false;
	private boolean playRingTone = false;
	private String ringToneSound = "";
	private View mProgressView;
	private Spinner spinnerType;
	private EditText inputPlate;
	/**
	 * Vehicle type codes from codici_tipi_veicolo, indexed by the spinner's selected position, so
	 * that array must list types in the same order and number as lista_tipi_veicolo shown in the
	 * spinner.
	 */
	private String[] arrTipiVeicolo;
	/**
	 * Set to the activity in onCreate; the inner AsyncTask classes use it for strings, ringtones
	 * and intents.
	 */
	public Context thisContext;
	private TextView returnedText;
	private ImageButton toggleButton;
	private Button goButton;
	private TextView toggleButtonTitle;
	private SpeechRecognizer speech = null;
	private SimpleDateFormat dateFormatter;
	/**
	 * Absolute path of the app folder under external files; it is set only when that folder exists
	 * after the check in onCreate.
	 */
	private String externalDirPath;
	private final String milaraFolder = "milaraRtVoice";
	private Intent recognizerIntent;
	/**
	 * Base address for the stolen-vehicle query; the URL-encoded parameters are concatenated
	 * straight onto it, so a value set in preferences needs its own trailing query separator, as
	 * this default has. onResume may replace it.
	 */
	private String definedStolenUrl = "http://coordinamento.mininterno.it/servpub/ver2/SCAR/ricerca_targa.asp?";
	/**
	 * Base address for the token and insurance queries, extended the same way by appending encoded
	 * parameters.
	 */
	private String definedRCAUrl = "http://controllorca.allianz.it/proxycopertura?";
	private String LOG_TAG = "VoiceRecognitionActivity";
	/**
	 * True while showProgress(true) is in effect, from the mic tap until recognition fails, yields
	 * no valid plate, or AskRCATask finishes; the mic button ignores taps meanwhile.
	 */
	private boolean isRecRunning = false;

	/**
	 * Builds the UI, loads a banner ad, ensures the storage folder exists and wires the two
	 * buttons. The recognizer itself is created in onResume, which runs before the user can tap
	 * the mic, so the toggle listener can rely on speech being set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_recognition);

		//Aggiunta pubblicità
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		thisContext = this;

		//controllo che la cartella di destinazione sia presente
		try{
			// When getExternalFilesDir returns null, toString throws and the handler below shows a
			// toast, leaving externalDirPath null.
			File externalDir = new File(thisContext.getExternalFilesDir(milaraFolder).toString());
			if(!externalDir.exists()) {//se non presente la creo
				if(!externalDir.mkdir()) {
					Toast.makeText(this, R.string.error_creating_storage_directory, Toast.LENGTH_LONG).show();
				}
			}
			// Checked again rather than trusting mkdir alone, so the path is recorded whenever the
			// folder exists, whether it was found or just created.
			if(externalDir.exists()) { //se al secondo tentativo la cartella c'è registro il path assoluto
				externalDirPath  = externalDir.getAbsolutePath();
			}
		}//fine try
		catch (NullPointerException e) {
			Toast.makeText(this, "2131165219 - " + e.toString(), Toast.LENGTH_LONG).show();
		}

		// Timestamp prefix for each saved line, in the form yyyyMMdd_HHmmss.
		dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALIAN);

		// get UI references
		returnedText = (TextView) findViewById(R.id.returnedText);
		spinnerType = (Spinner) findViewById(R.id.spinnerType);
		inputPlate = (EditText) findViewById(R.id.inputPlate);
		mProgressView = findViewById(R.id.recProgressBar);
		toggleButtonTitle = (TextView) findViewById(R.id.toggleButtonTitle);
		toggleButton = (ImageButton) findViewById(R.id.toggleButton);
		goButton = (Button) findViewById(R.id.goButton);

		/*Settaggio Spinner*/
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.lista_tipi_veicolo, R.layout.spinner_layout);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(adapter);
		
		list  = new ArrayList<>();

		/*ascoltatori*/
		toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps while a recognition or lookup is running are ignored; otherwise the mic
				// state is shown before startListening, and the outcome arrives in onResults or
				// onError.
				if (isRecRunning == false) {
					returnedText.setText("");
					showProgress(true);
				    speech.startListening(recognizerIntent);
				}

			}
		});
		// Typed search hides the keyboard and runs the same lookup as a recognised plate, but only
		// for non-empty text. It shows just the progress bar, leaving the mic icon and
		// isRecRunning untouched.
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//svuoto il messaggio di errore
				returnedText.setText("");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(inputPlate.getApplicationWindowToken(), 0);  
				if(!inputPlate.getText().toString().isEmpty()) {
					showProgressBar(true);
					list.clear();
					runRequests();
				}
			}
		});

		toggleButton.requestFocus();

	}

	/**
	 * Back asks for confirmation instead of leaving at once; only the positive button finishes the
	 * activity, and the negative one just dismisses the dialog.
	 */
	@Override
	public void onBackPressed(){
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(thisContext.getString(R.string.dialog_close_app_title))
			.setMessage(thisContext.getString(R.string.dialog_close_app_message))
			.setPositiveButton(thisContext.getString(R.string.label_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(thisContext.getString(R.string.label_no), null)
			.show();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Opens InfoActivity or SettingsActivity for the two menu entries and reports them handled;
	 * any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		boolean ret;

		if(id == R.id.action_info) { //launch info view
			Intent launchInfoActivity = new Intent(thisContext, InfoActivity.class);
			startActivity(launchInfoActivity);
			ret = true;
		}
		else if (id == R.id.action_settings) { //launch options view
			Intent launchSettingsActivity = new Intent(thisContext, SettingsActivity.class);
			startActivity(launchSettingsActivity);
			ret = true;
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Creates a fresh recognizer each time because onPause destroys it, and reloads all
	 * preferences so changed settings apply on return. Recognition asks for Italian free-form
	 * speech and at most three alternatives, which onResults scans.
	 */
	@Override
	public void onResume() {
		super.onResume();

		speech = SpeechRecognizer.createSpeechRecognizer(this);
        speech.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "it");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thisContext);

        saveToFile = prefs.getBoolean(PREFERENCES_SAVE_INTO_FILE, true);
		playRingTone = prefs.getBoolean(PREFERENCES_ALERT_ON_PLATE_FOUND, true);
		ringToneSound = prefs.getString(PREFERENCES_ALERT_ON_PLATE_FOUND_RINGTONE, "");
		definedStolenUrl = prefs.getString(PREFERENCES_STOLEN_URL, definedStolenUrl);
		definedRCAUrl = prefs.getString(PREFERENCES_RCA_URL, definedRCAUrl);
		// Reloaded with the preferences; AskRCATokenTask reads it when it starts the insurance
		// query.
		arrTipiVeicolo = getResources().getStringArray(R.array.codici_tipi_veicolo);
	}

	/**
	 * Releases the recognizer; onResume builds a new one, so the two calls stay paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (speech != null) {
			speech.destroy();
			Log.i(LOG_TAG, "destroy");
		}

	}

	@Override
	public void onBeginningOfSpeech() {
		Log.i(LOG_TAG, "onBeginningOfSpeech");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Log.i(LOG_TAG, "onBufferReceived: " + buffer);
	}

	/**
	 * Clears any earlier error text once the user stops speaking.
	 */
	@Override
	public void onEndOfSpeech() {
		Log.i(LOG_TAG, "onEndOfSpeech");
		returnedText.setText("");
	}

	/**
	 * Shows the mapped message and turns the mic state off, which re-enables the mic button.
	 */
	@Override
	public void onError(int errorCode) {
		String errorMessage = getErrorText(errorCode);
		Log.d(LOG_TAG, "FAILED " + errorMessage);
		returnedText.setText(errorMessage);

		showProgress(false);
	}

	@Override
	public void onEvent(int arg0, Bundle arg1) {
		Log.i(LOG_TAG, "onEvent");

	}

	@Override
	public void onPartialResults(Bundle arg0) {
		Log.i(LOG_TAG, "onPartialResults");

	}

	@Override
	public void onReadyForSpeech(Bundle arg0) {
		Log.i(LOG_TAG, "onReadyForSpeech");
	}

	/**
	 * Turns the recognizer's alternatives into plate candidates and takes the first that passes
	 * isValidPlate; for example the match 'AB 123 CD' becomes AB123CD and is accepted. Later
	 * candidates, valid or not, are kept as distinct alternatives, and the scan stops once three
	 * of them are collected. With no valid candidate the plate field is cleared and the mic turns
	 * off; otherwise the field is filled and the lookup chain starts, leaving the mic state on
	 * until AskRCATask ends.
	 */
	@Override
	public void onResults(Bundle results) {
		Log.i(LOG_TAG, "onResults");
		ArrayList<String> matches = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		List<String> alternativeResults = new ArrayList<>();
		String text = "";
		int alternativesNr = 0;
		Boolean plateFound = false;

		if (!matches.isEmpty()) {
			for (String result : matches) {
				String elabPlate = giveMePlate(result);
				// isValidPlate expects lower case while trimPlate returns upper case, hence the
				// toLowerCase; the plateFound test keeps only the first valid candidate.
				if (isValidPlate(trimPlate(elabPlate).toLowerCase()) && (!plateFound)) {
					text = trimPlate(elabPlate);
					plateFound = true;
				} else {
					if (!alternativeResults.contains(trimPlate(elabPlate))) {
						alternativeResults.add(trimPlate(elabPlate));
						// The pre-increment makes the loop break right after the third distinct
						// alternative is added.
						if (++alternativesNr > 2) {
							break;
						}
					}
				}
			}
		} else {
			returnedText.setText("Attenzione, nessun risultato valido");
		}
		if (text.isEmpty()) { //if no valid result launch search windows
			inputPlate.setText("");
			showProgress(false);
		}
		else { //go on central tasks
			inputPlate.setText(text);
			list.clear();
			runRequests();

		}
	}


	/**
	 * Rebuilds a plate from recognised words: hyphens become spaces, each token loses its colons,
	 * tokens with a digit are kept whole, and the rest are mapped by length. Tokens shorter than
	 * two characters are kept, except '&' which becomes E; two-letter names such as bi or di
	 * become B or D; longer tokens matching a letter name or another listed spelling give their
	 * letter or letters, and any other longer token keeps only its first character. For example
	 * 'bi di-123 esse elle' gives BD123SL, and 'Roma 45' gives R45.
	 */
	public String giveMePlate(String plate) {

		String myString = "";
		String s = plate.replace("-", " ");
        List<String> queryList = new ArrayList<String>(Arrays.asList(s.split(" ")));
		Pattern p = Pattern.compile("([0-9])");

		for (String result : queryList) {
			result = result.replace(":", "");
			// A token holding any digit is copied as is, so a mixed token such as 'AB123' passes
			// through unchanged.
			if (p.matcher(result).find()) {
				myString += result;
			} else {
				if (result.length() < 2) {
					switch (result.toLowerCase()) {
						case "&":
							myString += "E";
							break;
						default:
							myString += result;
					}
				} else if (result.length() == 2) {
					switch (result.toLowerCase()) {
						case "bi":
							myString += "B";
							break;
						case "di":
							myString += "D";
							break;
						case "ci":
							myString += "C";
							break;
						case "gi":
							myString += "G";
							break;
						case "pi":
							myString += "P";
							break;
						case "games.it":
							myString += "JT";
							break;
						case "16games.it":
							myString += "16JT";
							break;
						default:
							myString += result;
							break;
					}
				} else {

					switch (result.toLowerCase()) {
						case "esse":
							myString += "S";
							break;
						case "elle":
							myString += "L";
							break;
						case "effe":
							myString += "F";
							break;
						case "cappa":
							myString += "K";
							break;
						case "acca":
							myString += "H";
							break;
						case "cup":
						case "cap":
						case "key":
							myString += "J";
							break;
						case "gay":
						case "gei":
							myString += "J";
							break;
						case "games.it":
							myString += "JT";
							break;
						case "khotel.it":
						case "khotel":
						case "hotelk.it":
						case "khotelk":
						case "16games.it":
							myString += "16JT";
							break;
						default:
							myString += result.substring(0, 1);
					}
				}
			}
		}

		return myString;
	}

	/**
	 * Removes every space and uppercases; onResults applies it to each candidate before testing,
	 * comparing or storing it.
	 */
	public String trimPlate(String plate) {
		return plate.replace(" ", "").toUpperCase();
	}

	/**
	 * Accepts two shapes of lower-case input. A seven-character plate passes when its first two
	 * characters contain a letter, the next three a digit and the last two a letter, as in
	 * ab123cd; a seven-character input failing that is still tried against the second shape. That
	 * shape passes when the first two characters contain a letter and the rest contains a digit,
	 * as in ab12, while a1 fails because its rest is empty. Input shorter than two characters
	 * makes substring throw, which the catch turns into false.
	 */
	@SuppressWarnings("RedundantIfStatement")
	public boolean isValidPlate(String plate) {
		Boolean ret = true;
		Pattern numMatcher = Pattern.compile("([0-9])");
		Pattern alphaMatcher = Pattern.compile("([a-z])"); //plate is expected in lower case
		try {
			if(plate.length() == 7) {
				String primaParte = plate.substring(0,2);
				String secondaParte = plate.substring(2,5);
				String terzaParte = plate.substring(5);

				if((terzaParte.length() == 2) && alphaMatcher.matcher(primaParte).find()
						&& numMatcher.matcher(secondaParte).find()
						&& alphaMatcher.matcher(terzaParte).find()) return ret;

			}
			// otherwise: two leading characters with a letter, followed by a part containing a digit
			String primaParte = plate.substring(0,2);
			String secondaParte = plate.substring(2);

			if(!alphaMatcher.matcher(primaParte).find() || !numMatcher.matcher(secondaParte).find()) ret = false;
		}
		catch(Exception e) {
			ret = false;
		}
		return ret;
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		Log.i(LOG_TAG, "onRmsChanged: " + rmsdB);
	}

	/**
	 * Maps SpeechRecognizer error codes to Italian messages for returnedText; any code not listed
	 * gets a generic request to try again.
	 */
	public static String getErrorText(int errorCode) {
		String message;
		switch (errorCode) {
		case SpeechRecognizer.ERROR_AUDIO:
			message = "Errore nella registrazione vocale";
			break;
		case SpeechRecognizer.ERROR_CLIENT:
			message = "Errore lato client";
			break;
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			message = "Permessi insufficienti";
			break;
		case SpeechRecognizer.ERROR_NETWORK:
			message = "Errore di rete";
			break;
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			message = "Errore di rete (timeout)";
			break;
		case SpeechRecognizer.ERROR_NO_MATCH:
			message = "Nessun riscontro";
			break;
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			message = "Servizio di riconoscimento vocale non disponibile";
			break;
		case SpeechRecognizer.ERROR_SERVER:
			message = "Errore dal server";
			break;
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            message = "Nessuna traduzione da effettuare";
			break;
		default:
			message = "Non ho capito, si prega di ritentare.";
			break;
		}
		return message;
	}

	/**
	 * Shows the progress UI
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

		// Drives the progress bar together with the mic icon and label, and keeps isRecRunning in
		// step so the mic button's guard matches what is shown.
		showProgressBar(show);

		isRecRunning = show;
		if(show) { //mic is ON
			toggleButton.setImageResource(R.mipmap.ic_microphone);
			toggleButtonTitle.setText(R.string.label_mic_on);
		}
		else { //mic is OFF
			toggleButton.setImageResource(R.mipmap.ic_microphone_gray);
			toggleButtonTitle.setText(R.string.label_mic_off);
		}
	}

	/**
	 * Sets the target visibility before starting the alpha animation and again when it ends, so
	 * the view finishes in the requested state where ViewPropertyAnimator exists; older API levels
	 * only switch visibility.
	 */
	private void showProgressBar(final boolean show) {

		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.INVISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Starts a lookup for the current plate text: the optional file write runs synchronously on
	 * the UI thread first, then AskToServerTask begins the task chain. Callers clear list
	 * beforehand.
	 */
	public void runRequests() {
		if(saveToFile) writeToFile();
		new AskToServerTask(inputPlate.getText().toString()).execute();
	}

	/**
	 * Appends one line, timestamp;plate, to lista_targhe.txt in the app folder. The file is
	 * created when missing; an IOException there shows a toast and skips writing, while a false
	 * result from createNewFile only shows the toast. Opening the stream in append mode keeps
	 * earlier lines.
	 */
	public void writeToFile() {
		Date myDate = new Date();
		String outString = dateFormatter.format(myDate) + ";" + inputPlate.getText().toString();
		File plateListFile = new File(externalDirPath + File.separatorChar + "lista_targhe.txt");
		try {
			if(!plateListFile.exists()) {
				if(!plateListFile.createNewFile()) { //check if file creation went wrong
					Toast.makeText(this, R.string.error_creating_storage_file, Toast.LENGTH_LONG).show();
				}
			}
		} catch (IOException e) {
			Toast.makeText(this, R.string.error_creating_storage_file, Toast.LENGTH_LONG).show();
			return;
		}
		//if arrived here create the file, write the string and close it
		try {
			FileOutputStream fOut = new FileOutputStream(plateListFile, true);
			OutputStreamWriter myOutStreamWriter = new OutputStreamWriter(fOut);
			BufferedWriter myOutWriter = new BufferedWriter(myOutStreamWriter);
			myOutWriter.append(outString);
			myOutWriter.newLine();
			myOutWriter.close();
			fOut.close();
		} catch(IOException e) {
			Toast.makeText(this, R.string.error_writing_storage_file, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Second step of the chain: requests a token from the insurance service and, from
	 * onPostExecute, starts AskRCATask with it. Network and other failures are turned into message
	 * strings rather than thrown, so they reach onPostExecute as text.
	 */
	public class AskRCATokenTask extends AsyncTask<Void, Void, String> {

		private final String plateNumber;

		AskRCATokenTask(String plate) {
			plateNumber = plate;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Parameters are URL-encoded and appended to the base address, and the request is a
			// POST with no body.
			HttpClient httpClient = new DefaultHttpClient();
			String rcaUrl = definedRCAUrl;
			HttpResponse response;
			HttpEntity entity;
			String htmlResponse;
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<>(2);
				nameValuePairs.add(new BasicNameValuePair("servizio", "generaToken"));
				nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_APP_ID"));
				String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
				rcaUrl += paramString;
				HttpPost httpPost = new HttpPost(rcaUrl);

				response = httpClient.execute(httpPost);
				entity = response.getEntity();
				// Read the contents of an entity and return it as a String.
				htmlResponse = EntityUtils.toString(entity);
			}
			catch (IOException e) { //clientProtocolException is subclass
				htmlResponse = thisContext.getString(R.string.message_no_internet);
			} catch (Exception e) {
				htmlResponse = String.format("Errore generico: %s", e.toString());
			}
			return htmlResponse;
		}

		/**
		 * Pulls the text of the first non-empty token element from the XML reply, stopping the
		 * parse as soon as one is found. A token starts AskRCATask with the plate field's current
		 * text and the vehicle code for the spinner's current position. With no token, whether
		 * from an empty reply, a parse error or a document without one, the no-answer branch of
		 * AskRCATask.onPostExecute is called directly on this thread, which shows the collected
		 * results when list is non-empty and turns the mic state off.
		 */
		@Override
		protected void onPostExecute(final String result) {

			String myToken = null;
			if(!result.isEmpty()) {
				//Crea la factory per XmlPullParser
				try {
					// Starts as empty rather than null so a reply that parses but lacks a token
					// element differs from a parse failure; both still end in the no-token branch
					// below.
					myToken = "";
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					//Definisco XmlPullParser
					factory.setNamespaceAware(true);
					XmlPullParser myParser = factory.newPullParser();

					//Leggo la stringa passata
					myParser.setInput(new StringReader(result));
					int eventType = myParser.getEventType();
					String currentTag = null;
					String markerValue = null;

					//Trovo il tag "token" e ne prendo il contentuto.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						currentTag = myParser.getName();
						switch (eventType) {
							case XmlPullParser.START_TAG:
								break; //does nothing...
							// markerValue holds the most recent text node, so the token is the
							// text read just before its closing tag.
							case XmlPullParser.END_TAG:
								if (currentTag.equals("token"))
									myToken = markerValue;
								break;
							case XmlPullParser.TEXT:
								markerValue = myParser.getText();
								break;
							default:
								break;
						}
						if (myToken != null) { //not null string
							if (!myToken.isEmpty()) //not empty string
								break; //exit loop using break command
						}
						eventType = myParser.next();
					}

				} catch (XmlPullParserException | IOException e) {
					myToken = null;
				}

				//if I've got a token launch RCATask
				if (myToken != null) {
					if (!myToken.isEmpty()) {
						new AskRCATask(myToken, inputPlate.getText().toString(), arrTipiVeicolo[spinnerType.getSelectedItemPosition()]).execute();
					}
				}
			}
			else {
				returnedText.setText(R.string.message_plate_no_server_response);
			}
			if (myToken == null || myToken.isEmpty()) { //no token: the RCA check ends with no answer
				new AskRCATask(myToken, plateNumber, null).onPostExecute("");
			}
		}
	}

	/**
	 * Last step: sends the plate, token, app id and vehicle type code to the insurance service,
	 * adds one insurance entry to list, then plays the optional alert and opens
	 * ResultListActivity.
	 */
	public class AskRCATask extends AsyncTask<Void, Void, String> {

		private final String plateNumber;
		private final String tipoVeicolo;
		private final String tokenNumber;

		AskRCATask(String token, String plate, String type) {
			tokenNumber = token;
			plateNumber = plate;
			tipoVeicolo = type;
		}

		/**
		 * Same request pattern as the token task, with the verificaRCA service and the plate data
		 * as parameters.
		 */
		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			String rcaUrl = definedRCAUrl;
			HttpResponse response;
			HttpEntity entity;
			String htmlResponse;
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<>(2);
				nameValuePairs.add(new BasicNameValuePair("servizio", "verificaRCA"));
				nameValuePairs.add(new BasicNameValuePair("plate", plateNumber));
				nameValuePairs.add(new BasicNameValuePair("token", tokenNumber));
				nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_APP_ID"));
				nameValuePairs.add(new BasicNameValuePair("tipoVeicolo", tipoVeicolo));
				String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
				rcaUrl += paramString;
				HttpPost httpPost = new HttpPost(rcaUrl);

				response = httpClient.execute(httpPost);
				entity = response.getEntity();
				// Read the contents of an entity and return it as a String.
				htmlResponse = EntityUtils.toString(entity);
			}
			catch (IOException e) { //clientProtocolException is subclass
				htmlResponse = thisContext.getString(R.string.message_no_internet);
			} catch (Exception e) {
				htmlResponse = String.format("Errore generico: %s", e.toString());
			}
			return htmlResponse;
		}

		/**
		 * Walks the XML reply and, at each closing tag with text read before it, appends a
		 * labelled line for the known fields. The entry counts as a result only if a code element
		 * equals 00 and some text was built; otherwise a red no-result entry is added. An empty
		 * reply adds no entry and only sets returnedText. For example, code 00 with assicurato
		 * false yields a red entry containing the not-insured warning.
		 */
		@Override
		protected void onPostExecute(final String result) {

			if (!result.isEmpty()) {
				//Crea la factory per XmlPullParser
				String myRes = "";
				Boolean assicurato = false;
				Boolean isCodeOk = false;

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					//Definisco XmlPullParser
					factory.setNamespaceAware(true);
					XmlPullParser myParser = factory.newPullParser();

					//Leggo la stringa passata
					myParser.setInput(new StringReader(result));
					int eventType = myParser.getEventType();
					String markerValue = null;
					String name;

					//Leggo i tag della risposta e ne raccolgo i contenuti.
					while (eventType != XmlPullParser.END_DOCUMENT) {
						name = myParser.getName();

						switch (eventType){
							case XmlPullParser.START_TAG:
								break; //does nothing...
							case XmlPullParser.END_TAG:
								// markerValue is not reset after use, so a closing tag without its
								// own text takes the text last read before it.
								if(markerValue != null) { //xml tag has content
									switch (name) {
										case "description":
											myRes += "Risultato interrogazione: " + markerValue + "\n\n";
											break;
										case "assicurato":
											if(markerValue.equals("true")) {
												myRes += "Veicolo assicurato\n\n\n";
												assicurato = true;
											} else {
												myRes += "ATTENZIONE\n\nVeicolo NON assicurato\n\n\n";
											}
											break;
										case "marcaNome":
											myRes += "Marca: " + markerValue + "\n\n";
											break;
										case "modelloNome":
											myRes += "Modello: " + markerValue + "\n\n";
											break;
										case "cilindrata":
											myRes += "Cilindrata: " + markerValue + "\n\n";
											break;
										case "cavalli":
											myRes += "Cavalli: " + markerValue + "\n\n";
											break;
										case "alimentazione":
											myRes += "Alimentazione: " + markerValue + "\n\n";
											break;
										case "code":
											if (markerValue.equals("00"))
												isCodeOk = true;
											break;
									}
								}
								break;
							case XmlPullParser.TEXT:
								markerValue = myParser.getText();
								break;
							default:
								break;
						}
						eventType = myParser.next();
					}

				} catch (XmlPullParserException | IOException e) {
					// A parse failure discards partial text, which forces the no-result entry
					// below.
					myRes = null;
				}

				HashMap<String, String> map = new HashMap<>();
				if (myRes != null && (!myRes.isEmpty()) && isCodeOk) {
					map.put("Risultato", myRes);
					map.put("Titolo", "Assicurazione");
					map.put("Dettaglio", "true");
					map.put("isRed", (assicurato ? "false" : "true"));
					list.add(map);
				}
				else { //aggiungo elemento alla lista per mostrare il "Nessun Risultato"
					map.put("Risultato", thisContext.getString(R.string.message_plate_no_server_response));
					map.put("Titolo", "Assicurazione: nessun risultato");
					map.put("Dettaglio", "false");
					map.put("isRed", "true");
					list.add(map);
				}
			}
			else {
				returnedText.setText("Verifica assicurazione: " + thisContext.getString(R.string.message_plate_no_server_response));
			}

			// When reached through the chain, list already holds the entry from AskToServerTask,
			// so the alert and results screen follow even when the insurance check gives nothing.
			if (!list.isEmpty()) { //if at least one result has been collected
				if(playRingTone) {
					try {
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						// A ringtone URI from preferences wins over the default notification
						// sound; any playback exception is only printed, so the results still
						// open.
						Ringtone r = RingtoneManager.getRingtone(thisContext, (!ringToneSound.isEmpty()) ? Uri.parse(ringToneSound) : notification);
						r.play();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Intent launchTheIntent = new Intent(thisContext, ResultListActivity.class);
				//bundle result list to launch to ResultListActivity
				launchTheIntent.putExtra("MYLIST", list);
				startActivity(launchTheIntent);
			}

			// Runs on every path, hiding the progress display and re-enabling the mic button after
			// a voice search.
			showProgress(false);
		}

	}


	/**
	 * First step: queries the stolen-vehicle service with the plate and an empty chassis number,
	 * reads the HTML page as text and adds one entry to list before starting AskRCATokenTask.
	 */
	public class AskToServerTask extends AsyncTask<Void, Void, String> {

		private final String plateNumber;

		AskToServerTask(String plate) {
			plateNumber = plate;
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			String stolenUrl = definedStolenUrl;
			HttpResponse response;
			HttpEntity entity;
			String htmlResponse;
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<>(2);
				nameValuePairs.add(new BasicNameValuePair("NumeroTarga1", this.plateNumber));
				nameValuePairs.add(new BasicNameValuePair("NumeroTelaio", ""));
				String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
				stolenUrl += paramString;
				HttpPost httpPost = new HttpPost(stolenUrl);

				response = httpClient.execute(httpPost);
				entity = response.getEntity();
				// Read the contents of an entity and return it as a String.
				htmlResponse = EntityUtils.toString(entity);
			}
			catch (IOException e) { //clientProtocolException is subclass
				htmlResponse = thisContext.getString(R.string.message_no_internet);
			} catch (Exception e) {
				htmlResponse = String.format("Errore generico: %s", e.toString());
			}
			return htmlResponse;
		}

		/**
		 * Classifies the HTML reply by marker text. A run-time error page or the no-internet
		 * message gives a red entry saying the server failed; a page containing 'la targa
		 * ricercata' is treated as a stolen-vehicle hit with extracted detail; any other page
		 * gives a non-red entry titled with the no-alert message and the plate. An empty reply
		 * still adds a default entry. Either way AskRCATokenTask starts next.
		 */
		@Override
		protected void onPostExecute(final String result) {

			String myRes = null;
			Boolean isPlateOk = true;
			Boolean hasDetail = false;
			String myMsg = thisContext.getString(R.string.message_plate_no_alert) + " " + inputPlate.getText();
			HashMap<String, String> map = new HashMap<>();
			if(!result.isEmpty()) {

				try {
					// The no-internet case is recognised by comparing with the same string
					// resource doInBackground returns on IOException.
					if (result.contains("Errore di run-time") || result.equals(thisContext.getString(R.string.message_no_internet))) {//il server segnala un problema o non risponde
						myMsg = thisContext.getString(R.string.message_plate_no_server);
						isPlateOk = false;
					} else if (result.contains("la targa ricercata")) {
						// The detail is the text from 'Risultato' up to the first '<hr', converted
						// from HTML; repeated newlines and tabs are collapsed, each field label
						// gets its own line, and tabs become spaces. If a marker is missing,
						// substring throws and the detail becomes an error text, but the plate is
						// still marked stolen.
						int pos = result.indexOf("<hr");
						try {
							myRes = result.substring(0,pos);
							pos = myRes.indexOf("Risultato");
							myRes = Html.fromHtml(myRes.substring(pos)).toString();
							// Loops because one replace pass can leave new pairs: three newlines
							// become two after a single pass.
							while(myRes.contains("\n\n")) {
								myRes = myRes.replace("\n\n", "\n");
							}
							while(myRes.contains("\t\t")) {
								myRes = myRes.replace("\t\t", "\t");
							}
							myRes = myRes.replace("Telaio", "\nTelaio");
							myRes = myRes.replace("Modello", "\nModello");
							myRes = myRes.replace("Fabbrica", "\nFabbrica");
							myRes = myRes.replace("Tipo", "\nTipo");
							myRes = myRes.replace("\t", " ");
						}
						catch (Exception e) {
							myRes = "Errore nella traduzione della risposta";
						}
						myMsg = String.format("VEICOLO RUBATO!\nTarga %s\nTocca per info", inputPlate.getText());
						isPlateOk = false;
						hasDetail = true;
					}
				} catch (Exception e) {
					myRes = "Verifica targa rubata: Errore nella traduzione della risposta - " + e.toString();
				}

				map.put("Risultato", myRes);
				map.put("Titolo", myMsg);
				map.put("Dettaglio", (hasDetail ? "true" : "false"));
				map.put("isRed", (isPlateOk ? "false" : "true"));
				list.add(map);
			}
			else {
				//nessuna risposta dal server
				map.put("Risultato", "Nessun risultato");
				map.put("Titolo", myMsg);
				map.put("Dettaglio", (hasDetail ? "true" : "false"));
				map.put("isRed", (isPlateOk ? "false" : "true"));
				list.add(map);

				returnedText.setText("Verifica targa rubata: " + thisContext.getString(R.string.message_plate_no_server_response));
			}

			// Started on every path so the insurance check follows whatever the stolen-vehicle
			// result was; it reads the plate field again rather than plateNumber.
			new AskRCATokenTask(inputPlate.getText().toString()).execute();

		}

	}

}
