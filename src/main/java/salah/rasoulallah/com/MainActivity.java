/*
 * Hosts the main screen. It applies the saved language before inflating the layout, sends launch
 * intents (reset links, URL, media, gallery and statistics extras) on to other screens, and binds
 * switches, a volume bar and counters to one shared preferences file. Counters and a line chart of
 * up to ten days are read from that file, while the switches, volume and sound choice are written
 * back with commit on each change. A language dialog saves the chosen code and restarts the
 * activity, and a sound dialog previews clips through playAudio, which keeps at most one
 * MediaPlayer alive. It also starts a service and asks for a battery exemption and notification
 * permission.
 */
package salah.rasoulallah.com;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity  extends Activity {

	LinearLayout galleryBtn;
	LinearLayout counterBtn;
	LinearLayout notWorkingBtn;
	LinearLayout soundBtn;
	Switch switch1, switch2;
	SeekBar volumeSeekBar;
	TextView dayCountTxt, weekCountTxt, monthCountTxt, allCountTxt;
	/**
	 * Walks the view tree recursively and sets the about.otf typeface on every TextView leaf,
	 * which includes the Switch widgets since they extend TextView; ViewGroups are only descended
	 * into. The asset typeface is created again on each recursive call, and any exception is
	 * swallowed.
	 */
	private void overrideFonts(final Context context, final View v) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "about.otf");
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView ) {
				((TextView) v).setTypeface(typeface);
			}
		} catch (Exception e) {
		}
	}
	ImageView appshareBtn;
	/**
	 * Re-reads the four counters each time the activity returns to the foreground, using
	 * multi-process mode so values committed elsewhere are picked up; onCreate also reads them
	 * once. Keys carry the suffix 1, and a missing key shows 0.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try{
			SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);

			dayCountTxt.setText(prefs.getInt("AyatDayCount" + 1, 0) + "");
			weekCountTxt.setText(prefs.getInt("weekAyatCount" + 1, 0) + "");
			monthCountTxt.setText(prefs.getInt("monthAyatCount" + 1, 0) + "");
			allCountTxt.setText(prefs.getInt("AllAyatCount" + 1, 0) + "");
		}catch (Exception e)
		{
		}
	}
	/**
	 * Sets both the JVM default locale and the base context's resource configuration to the given
	 * language, and records it in Constants.appLanguage. It must run before setContentView, as
	 * onCreate does, so the layout inflates with strings of that locale.
	 */
	public void setLang(String lang)
	{
		Locale myLocale = new Locale(lang);
		Constants.appLanguage=lang;
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			// A VIEW intent with non-blank e and t query parameters passes them as email and token
			// to UpdatePassword and finishes this activity. If either parameter is absent,
			// getQueryParameter returns null and trim throws, which the catch turns into a no-op.
			Intent i = getIntent();
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				Uri uri = i.getData();
				String email = uri.getQueryParameter("e");
				String token = uri.getQueryParameter("t");
				if(!email.trim().equals("") && !token.trim().equals(""))
				{
					Intent intent = new Intent(getApplicationContext(), UpdatePassword.class);
					intent.putExtra("email", email);
					intent.putExtra("token", token);
					startActivity(intent);
					finish();
				}
			}
		}catch(Exception e)
		{
		}

		// The language defaults to ar and isFirstOpen defaults to true, so a fresh install opens
		// the language dialog once near the end of onCreate.
		SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_PRIVATE);
		String lang=prefs.getString("lang","ar");
		boolean shouldRun = prefs.getBoolean("isFirstOpen",true);
		setLang(lang);
		setContentView(R.layout.activity_main);
		try {
			// Only the first matching extra is acted on: open_url finishes this screen and opens
			// the URL in a browser, media_url opens VideoPreview at index 0, and show_gallery
			// opens Gallery. With no extras, getExtras returns null and the catch skips all three.
			if (getIntent().getExtras().containsKey("open_url")) {
				finish();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getExtras().get("open_url").toString()));
				startActivity(browserIntent);
			}
			else if (getIntent().getExtras().containsKey("media_url")) {
				Intent i = new Intent(getApplicationContext(), VideoPreview.class);
				String url = getIntent().getExtras().getString("media_url");
				i.putExtra("url", url);
				i.putExtra("index", 0);
				startActivity(i);
			}
			else if (getIntent().getExtras().containsKey("show_gallery")) {
				Intent i = new Intent(getApplicationContext(), Gallery.class);
				startActivity(i);
			}
		} catch (Exception e) {
		}
		overrideFonts(getApplicationContext(), findViewById(R.id.aboutLayout).getRootView());
		switch1 = findViewById(R.id.switch1);
		switch2 = findViewById(R.id.switch2);
		soundBtn = findViewById(R.id.soundBtn);
		counterBtn = findViewById(R.id.counterBtn);
		galleryBtn = findViewById(R.id.galleryBtn);
		notWorkingBtn = findViewById(R.id.notWorkingBtn);
		// The switch states and volume are set here, before their listeners are attached below, so
		// these initial values do not trigger writes or a sound preview.
		SharedPreferences prefss = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
		switch1.setChecked(prefss.getBoolean("isactive", true));
		switch2.setChecked(prefss.getBoolean("isonsilent", true));
		dayCountTxt = findViewById(R.id.dayCountTxt);
		monthCountTxt = findViewById(R.id.monthCountTxt);
		allCountTxt = findViewById(R.id.allCountTxt);
		weekCountTxt = findViewById(R.id.weekCountTxt);
		volumeSeekBar = findViewById(R.id.seekBar1);
		volumeSeekBar.setProgress(prefss.getInt("volumn",10));
		loginBtn = findViewById(R.id.loginBtn);
		statisticsBtn = findViewById(R.id.staticticsBtn);
		statisticsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), onlineAnalysis.class);
				startActivity(i);
			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LoginScreen.class);
				startActivity(i);
			}
		});
		appshareBtn = findViewById(R.id.appshareBtn);
		appshareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the language dialog. The NumberPicker spans indices 0 to languages.length
				// - 1, shows each index through the formatter as its entry in Constants.languages,
				// and starts at the current Constants.languageApp.
				final Dialog d = new Dialog(MainActivity.this);
				d.setContentView(R.layout.languagedialog);
				d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				d.getWindow().setGravity(Gravity.CENTER);
				d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				final ImageButton btn = d.findViewById(R.id.languageBtn);
				final NumberPicker languagePicker = d.findViewById(R.id.languageList);
				languagePicker.setMinValue(0);
				languagePicker.setMaxValue(Constants.languages.length - 1);
				languagePicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						return Constants.languages[value];
					}
				});
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirming stores the picked index and passes the matching code from
						// languages_short to setAppLanguage, which persists it and restarts this
						// activity; onCreate then applies it through setLang.
						d.dismiss();
						Constants.languageApp = languagePicker.getValue();
						setAppLanguage(Constants.languages_short[Constants.languageApp]);
					}
				});
				View child = languagePicker.getChildAt(0);
				if (child != null) {
					child.setVisibility(View.INVISIBLE);
				}

				languagePicker.setValue(Constants.languageApp);
				d.show();
			}
		});
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				// Progress is clamped to a minimum of 2. The setProgress call fires this listener
				// again with 2, and that call saves and previews the value. Example: dragging to 1
				// snaps to 2 and stores volumn=2, which playAudio turns into a volume of 0.2.
				if (progress < 2) {
					progress=2;
					seekBar.setProgress(progress);
				}
				SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
				editor.putInt("volumn", progress);
				editor.commit();
				try {

					// Each change schedules playAudio(0) after 500 ms, previewing the first clip
					// at the newly stored volume. playAudio stops any clip already playing, so
					// during rapid dragging only the latest scheduled preview keeps sounding.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							playAudio(0);
						}
					}, 500);
				}
				catch (Exception e)
				{

				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The two switches are coupled so that isonsilent can only be true while isactive
				// is true: turning switch1 off unchecks switch2, and switch2's own listener then
				// stores false.
				if (!isChecked) {
					switch2.setChecked(false);
				}
				SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
				editor.putBoolean("isactive", isChecked);
				editor.commit();
			}
		});
		switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking switch2 forces switch1 on, which in turn stores isactive=true through
				// switch1's listener.
				if (isChecked) {
					switch1.setChecked(true);
				}
				SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
				editor.putBoolean("isonsilent", isChecked);
				editor.commit();
			}
		});
		try {
			// Starts the service with its foreground action string; a failure to start is
			// swallowed.
			Intent startIntent = new Intent(getApplicationContext(), service.class);
			startIntent.setAction("com.rasoulallah.foregroundservice.action.startforeground");
			startService(startIntent);
		} catch (Exception ex) {
		}
		dayCountTxt.setText(prefss.getInt("AyatDayCount" + 1, 0) + "");
		weekCountTxt.setText(prefss.getInt("weekAyatCount" + 1, 0) + "");
		monthCountTxt.setText(prefss.getInt("monthAyatCount" + 1, 0) + "");
		allCountTxt.setText(prefss.getInt("AllAyatCount" + 1, 0) + "");

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		//Statistics
		LineChart chart = findViewById(R.id.chart1);
		chart.setTouchEnabled(true);
		chart.setPinchZoom(true);
		chart.getXAxis().setDrawGridLines(false);
		chart.getAxisLeft().setDrawGridLines(false);
		chart.getAxisRight().setDrawGridLines(false);

		chart.getDescription().setEnabled(false);
		chart.getLegend().setEnabled(false);

		// Daily counts are stored as one string joined with @. At most the last ten are plotted,
		// each at x = position + 1. Example: 12 saved values make the loop run from index 2 to 11,
		// and "3@5@2" gives the points (1,3), (2,5) and (3,2). Each part must parse as an integer,
		// because parseInt below sits outside any try.
		String savedString = prefss.getString("days_statisc" + 1, "");
		String[] parts = savedString.split("\\@");
		ArrayList<String> lastDays = new ArrayList<String>();
		ArrayList<Entry> values = new ArrayList<Entry>();
		if (parts[0] != "") {
			// keep only the last 10 days
			if(parts.length>10) {
				for (int i = parts.length -10 ; i < parts.length; i++)
					if (i < parts.length)
						lastDays.add(parts[i]);
			}
			else{
				for (int i = 0 ; i < parts.length; i++)
					if (i < parts.length)
						lastDays.add(parts[i]);
			}

		} else {
			// The fallback plots two points: a fixed 1 at x=1 and today's count, defaulting to 1,
			// at x=2.
			lastDays.add("1");
			lastDays.add(prefss.getInt("AyatDayCount" + 1, 1) + "");
		}
		for (int loop = 0; loop < lastDays.size(); loop++)
			values.add(new Entry(loop + 1, Integer.parseInt(lastDays.get(loop))));
		XAxis xaxis = chart.getXAxis();
		xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xaxis.setLabelCount(lastDays.size(), true);
		xaxis.setEnabled(false);
		YAxis rightAxis = chart.getAxisRight();
		YAxis leftAxis = chart.getAxisLeft();
		// Forces as many left-axis labels as there are plotted days; the x axis and the right axis
		// are hidden.
		leftAxis.setLabelCount(lastDays.size(), true);
		rightAxis.setEnabled(false);
		// Reuses the first data set when the chart already holds data. Otherwise it builds a
		// dashed, filled, dark-gray line with no value labels.
		if (chart.getData() != null &&
				chart.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
			set1.setValues(values);
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		} else {
			LineDataSet set1 = new LineDataSet(values, "");

			set1.setDrawIcons(false);
			set1.setCircleColor(Color.BLACK);
			set1.setCircleColorHole(Color.WHITE);
			set1.enableDashedLine(10f, 5f, 0f);
			set1.enableDashedHighlightLine(10f, 5f, 0f);
			set1.setColor(Color.DKGRAY);
			set1.setDrawValues(false);
			set1.setLineWidth(1f);
			set1.setCircleRadius(3f);
			set1.setValueTextSize(9f);
			set1.setDrawFilled(true);

			set1.setFormLineWidth(1f);
			set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
			set1.setFormSize(15.f);
			set1.setFillColor(Color.parseColor("#66FFC55C"));


			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1); // add the data sets

			// create a data object with the data sets
			LineData data = new LineData(dataSets);

			// set data
			chart.setData(data);
		}
		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		notWorkingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Help.class);
				startActivity(i);
			}
		});
		counterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Counter.class);
				startActivity(i);
			}
		});
		galleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Gallery.class);
				startActivity(i);
			}
		});
		soundBtn.setOnClickListener(new View.OnClickListener() {
			// Kept on the listener instance, so it outlives each dialog. It is reloaded from
			// selectedSoundIndex every time the dialog opens and written back only when the select
			// button is pressed.
			int selectedposition = 0;
			@Override
			public void onClick(View v) {
				final Dialog d = new Dialog(MainActivity.this);
				d.setContentView(R.layout.shekhdialog);
				d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				d.getWindow().setGravity(Gravity.CENTER);
				d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				overrideFonts(getApplicationContext(), d.findViewById(R.id.layoutShekh).getRootView());
				ListView listView = d.findViewById(R.id.listView);
				String[] soundNames = getResources().getStringArray(R.array.array_technology);
				final ArrayAdapter<String> adapter = new CustomAdapter(getApplicationContext(), android.R.layout.simple_list_item_checked, android.R.id.text1,  soundNames,1);
				listView.setAdapter(adapter);
				listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				ImageButton shekhSelectBtn = d.findViewById(R.id.shekhSelectBtn);
				SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
				selectedposition = prefs.getInt("selectedSoundIndex", 0);
				listView.setItemChecked(selectedposition, true);
				adapter.notifyDataSetChanged();
				shekhSelectBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
						editor.putInt("selectedSoundIndex", selectedposition);
						editor.commit();
						d.dismiss();
					}
				});
				// Tapping an item previews it immediately. Closing the dialog any way other than
				// the select button keeps the choice saved earlier.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						selectedposition = position;
						playAudio(selectedposition);
					}
				});
				d.show();
			}
		});
		// shouldRun was read near the start of onCreate. performClick opens the language dialog on
		// first launch, and the flag is then cleared so the dialog opens this way only once.
		if(shouldRun){
			appshareBtn.performClick();
			SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
			editor.putBoolean("isFirstOpen",false);
			editor.commit();
		}
		try {
			// The statistics extra, set by notifications built in NotificationHelper, scrolls down
			// to y=2000. Posting the scroll defers it until the view has been laid out.
			if (getIntent().getExtras().containsKey("statistics")) {
				final NestedScrollView nestedScrollView = findViewById(R.id.mainScrollView);
				nestedScrollView.post(new Runnable() {
					@Override
					public void run() {
						nestedScrollView.scrollTo(0, 2000);
					}
				});
			}
		} catch (Exception e) {
		}
		// Runs on every creation, so the exemption prompt reappears until the package is exempt.
		ignoreBatteryOptimization();

		try {
			// Requests notification permission with request code 1 when it is currently denied;
			// any exception from the check is swallowed.
			if (ContextCompat.checkSelfPermission(this ,POST_NOTIFICATIONS)==PackageManager.PERMISSION_DENIED){
				ActivityCompat.requestPermissions( this ,new String[]{POST_NOTIFICATIONS},1);
			}
		}catch(Exception e)
		{

		}
	}
	LinearLayout loginBtn;
	LinearLayout statisticsBtn;
	/**
	 * On API 23 and above, when the package is not yet exempt from battery optimizations, opens
	 * the system prompt for that package using a package: URI.
	 */
	private void ignoreBatteryOptimization() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			Intent intent = new Intent();
			String packageName = getPackageName();
			if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
				startActivity(intent);
			}
		}
	}
	/**
	 * Persists the language code under lang and restarts MainActivity; the new instance's onCreate
	 * reads it back and applies it before inflating the layout.
	 */
	public void setAppLanguage(String lang)
	{
		SharedPreferences.Editor editor = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS).edit();
		editor.putString("lang", lang);
		editor.commit();
		finish();
		Intent i=new Intent(this,MainActivity.class);
		startActivity(i);
	}
	MediaPlayer mediaPlayer;
	/**
	 * Plays the clip for a sound index at the stored volume, first stopping and releasing any
	 * previous player so only one exists. Indices 1–4 and 6–14 map to s(n+1); index 0 and any
	 * unlisted index fall back to s1.
	 */
	private void playAudio(int sound) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		int soundResource = R.raw.s1;
		switch (sound)
		{
			case 1:
				soundResource = R.raw.s2;
				break;
			case 2:
				soundResource = R.raw.s3;
				break;
			case 3:
				soundResource = R.raw.s4;
				break;
			case 4:
				soundResource = R.raw.s5;
				break;
			case 5:
				soundResource = R.raw.s1;
				break;
			case 6:
				soundResource = R.raw.s7;
				break;
			case 7:
				soundResource = R.raw.s8;
				break;
			case 8:
				soundResource = R.raw.s9;
				break;
			case 9:
				soundResource = R.raw.s10;
				break;
			case 10:
				soundResource = R.raw.s11;
				break;
			case 11:
				soundResource = R.raw.s12;
				break;
			case 12:
				soundResource = R.raw.s13;
				break;
			case 13:
				soundResource = R.raw.s14;
				break;
			case 14:
				soundResource = R.raw.s15;
				break;
		}
		// index 5 plays no sound
		if(sound != 5) {
			mediaPlayer = MediaPlayer.create(getApplicationContext(), soundResource);
			try {
				SharedPreferences prefs = getSharedPreferences(Constants.MY_PREFS_NAME, MODE_MULTI_PROCESS);
				// The stored volume is multiplied by 10 and then divided by 100, giving
				// progress/10 for each channel. Example: the default 10 gives 1.0 and progress 5
				// gives 0.5. MediaPlayer.create can return null; the resulting exception is
				// swallowed and nothing plays.
				float volume =  prefs.getInt("volumn",10) * 10;
				mediaPlayer.setVolume(volume / 100, volume / 100);
				// MediaPlayer.create returns an already prepared player
				mediaPlayer.start();
				// On completion the player is only stopped; it is released on the next playAudio
				// call.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.stop();
					}
				});
			} catch (Exception e) {


			}
		}
	}
}
