/*
 * Runs a single-screen decay calculator. Keypad presses build a number in mInputText, which is
 * committed to mAns. The value is then shown decayed by half-life from the reference of the mode
 * it was entered in (mEntryDateMode) to the reference of the mode now selected (mDateMode). Three
 * reference dates, a unit family (Bq or Ci) and an isotope id live in shared preferences, and the
 * isotope id picks the half-life and names from the CalcDbAdapter singleton. Clicks, long clicks
 * and preference changes all end in doDisplay, which rebuilds the text, reloads preferences
 * through getDisplayUnit and relabels the buttons. Long clicks on R2 and R3 open a date-time
 * dialog; checkdate validates its fields before OK writes the reference date back.
 */
package com.pelvovia.decaycalcfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements the click, long-click, preference and text listeners itself, so one instance handles
 * the keypad, settings changes and the dialog fields.
 */
public class DecaycalcFree extends Activity implements View.OnClickListener,
		View.OnLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher {

	/**
	 * Set in onCreate and returned by the static getContext, so code without an Activity can reach
	 * the application context; it stays null until the first onCreate.
	 */
	private static Context mApplicationContext = null;
	private TextView mDisplay;
	private TextView mStatusDisplay;
	private Button mButton0;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;
	private Button mButton4;
	private Button mButton5;
	private Button mButton6;
	private Button mButton7;
	private Button mButton8;
	private Button mButton9;
	private Button mButtonDp;
	private ImageButton mButtonDel;
	private Button mButtonU1;
	private Button mButtonU2;
	private Button mButtonU3;
	private ImageButton mButtonR1;
	private Button mButtonR2;
	private Button mButtonR3;
	private Button mButtonLog;
	
	/**
	 * Shared database adapter, opened in onCreate; it supplies half-life, isotope names and the
	 * log table.
	 */
	public CalcDbAdapter mDb;

	/**
	 * Working date of the date-time dialog: checkdate writes each valid entry into it, and setDate
	 * copies it to the reference named by mDtpMode on OK.
	 */
	Date mDtpDate = new Date();
	/**
	 * Which reference, R1, R2 or R3, the open dialog edits; onLongClick sets it before the dialog
	 * is shown.
	 */
	String mDtpMode = "";

	/**
	 * Last unit family read from preferences, Bq or Ci; onSharedPreferenceChanged compares the new
	 * value against it to decide whether to rescale mAns.
	 */
	String mUnitPreference = "GBq";
	/**
	 * Isotope row id kept as a string and parsed to a long for every database lookup, so a
	 * non-numeric value makes those parses throw.
	 */
	String mIsotopePreference = "0";
	/**
	 * Primary Reference date for date selection (default to today)
	 */
	private Date mRefDate1 = new Date();

	/**
	 * Secondary Reference date for date selection (default to today)
	 */
	private Date mRefDate2 = new Date();

	/**
	 * Tertiary Reference date for date selection (default to today)
	 */
	private Date mRefDate3 = new Date();

	/**
	 * Display text
	 */
	private String mInputText = "";

	/**
	 * The 'answer' stored
	 */
	private double mAns = 0;

	/**
	 * The unit for entry and display
	 */
	private String mUnit = "GBq";

	/**
	 * The Date for entry and display
	 */
	private Date mDisplayDate = new Date();

	/**
	 * Current date reference mode
	 */
	private String mDateMode = "R1";

	/**
	 * Date mode for last entry
	 */
	private String mEntryDateMode = "R1";

	/**
	 * Half life in milliseconds
	 */
	private long mHalfLife = Math.round(2.376e8);

	/**
	 * Isotope name for the status display
	 */
	private String mIsotope = "Molybdenum 99";

	/**
	 * Dialog id passed to showDialog; onCreateDialog and onPrepareDialog build and fill the
	 * date-time picker only for this id.
	 */
	public static final int DIALOG_DTP_ID = 0;

	/**
	 * Saves the calculator state under keys that match the field names, with dates as epoch
	 * milliseconds that onRestoreInstanceState reads back under the same keys. The unit family and
	 * isotope id are not in the bundle; getDisplayUnit rereads them from preferences on each
	 * display.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("mInputText", mInputText);
		savedInstanceState.putString("mUnit", mUnit);
		savedInstanceState.putString("mIsotope", mIsotope);
		savedInstanceState.putDouble("mAns", mAns);
		savedInstanceState.putLong("mHalfLife", mHalfLife);
		savedInstanceState.putLong("mDisplayDate", mDisplayDate.getTime());
		savedInstanceState.putLong("mRefDate1", mRefDate1.getTime());
		savedInstanceState.putLong("mRefDate2", mRefDate2.getTime());
		savedInstanceState.putLong("mRefDate3", mRefDate3.getTime());
		savedInstanceState.putString("mDateMode", mDateMode);
		savedInstanceState.putString("mEntryDateMode", mEntryDateMode);
		savedInstanceState.putLong("mDtpDate", mDtpDate.getTime());
		savedInstanceState.putString("mDtpMode", mDtpMode);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores every field onSaveInstanceState wrote. Dates are updated in place with setTime
		// on the existing objects, and doDisplay then redraws with the restored value.
		super.onRestoreInstanceState(savedInstanceState);
		mInputText = savedInstanceState.getString("mInputText");
		mUnit = savedInstanceState.getString("mUnit");
		mAns = savedInstanceState.getDouble("mAns");
		mHalfLife = savedInstanceState.getLong("mHalfLife");
		mIsotope = savedInstanceState.getString("mIsotope");
		mDisplayDate.setTime(savedInstanceState.getLong("mDisplayDate"));
		mRefDate1.setTime(savedInstanceState.getLong("mRefDate1"));
		mRefDate2.setTime(savedInstanceState.getLong("mRefDate2"));
		mRefDate3.setTime(savedInstanceState.getLong("mRefDate3"));
		mDateMode = savedInstanceState.getString("mDateMode");
		mEntryDateMode = savedInstanceState.getString("mEntryDateMode");
		mDtpDate.setTime(savedInstanceState.getLong("mDtpDate"));
		mDtpMode = savedInstanceState.getString("mDtpMode");

		doDisplay();
	}

	/**
	 * Reloads the element and weight labels from the database whenever the activity returns to the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		setIsotopeButton();
		super.onResume();
	}

	/**
	 * Opens the edit screen for the current isotope row, passing its id as a long extra under
	 * DbListActivity.EXTRA_ID; a non-numeric preference makes parseLong throw here.
	 */
	public void doEdit(View v) {
		Intent i = new Intent(this, DbEditActivity.class);
		i.putExtra(DbListActivity.EXTRA_ID, Long.parseLong(mIsotopePreference));
		startActivity(i);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the database must be open before the isotope lookups below, and the views
		// must be found before setDateMode sets the R button backgrounds at the end.
		super.onCreate(savedInstanceState);
		DecaycalcFree.mApplicationContext = getApplicationContext();

		setContentView(R.layout.main);

		mDisplay = (TextView) findViewById(R.id.textView1);

		mDb = CalcDbAdapter.getInstance();
		mDb.open();

		// A saved bundle restores the previous state; otherwise the value starts at 0 in the
		// middle slot U2, with reference 1 as both entry and display mode.
		if (savedInstanceState != null)
			onRestoreInstanceState(savedInstanceState);
		else {
			getPrefs();
			mAns = 0;
			mUnit = "U2";
			mDateMode = "R1";
			mEntryDateMode = "R1";
			mDisplayDate = new Date();
			// If the lookup fails for any reason, the half-life falls back to 60000 ms (one
			// minute) and the status line reads Error!, so the screen still opens.
			try {
				mHalfLife = mDb.getHalfLife(Long.parseLong(mIsotopePreference));
				mIsotope = mDb.getIsotopeName(Long.parseLong(mIsotopePreference));
			} catch (Exception ex) {
				mHalfLife = 60000;
				mIsotope = "Error!";
			}
		}
		mDisplay = (TextView) findViewById(R.id.textView1);
		mStatusDisplay = (TextView) findViewById(R.id.textViewStatus);
		mButton0 = (Button) findViewById(R.id.button0);
		mButton1 = (Button) findViewById(R.id.button1);
		mButton2 = (Button) findViewById(R.id.button2);
		mButton3 = (Button) findViewById(R.id.button3);
		mButton4 = (Button) findViewById(R.id.button4);
		mButton5 = (Button) findViewById(R.id.button5);
		mButton6 = (Button) findViewById(R.id.button6);
		mButton7 = (Button) findViewById(R.id.button7);
		mButton8 = (Button) findViewById(R.id.button8);
		mButton9 = (Button) findViewById(R.id.button9);
		mButtonDp = (Button) findViewById(R.id.buttonDp);
		mButtonDel = (ImageButton) findViewById(R.id.buttonDel);
		mButtonU3 = (Button) findViewById(R.id.buttonU3);
		mButtonU2 = (Button) findViewById(R.id.buttonU2);
		mButtonU1 = (Button) findViewById(R.id.buttonU1);
		mButtonR1 = (ImageButton) findViewById(R.id.buttonR1);
		mButtonR2 = (Button) findViewById(R.id.buttonR2);
		mButtonR3 = (Button) findViewById(R.id.buttonR3);
		mButtonLog = (Button) findViewById(R.id.buttonLog);

		// All keys route to onClick, which tells them apart by view tag; Del, R1, R2, R3 and Log
		// also get long-click handling in onLongClick.
		mButton0.setOnClickListener(this);
		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);
		mButton4.setOnClickListener(this);
		mButton5.setOnClickListener(this);
		mButton6.setOnClickListener(this);
		mButton7.setOnClickListener(this);
		mButton8.setOnClickListener(this);
		mButton9.setOnClickListener(this);
		mButtonDp.setOnClickListener(this);
		mButtonDel.setOnClickListener(this);
		mButtonDel.setOnLongClickListener(this);
		mButtonU1.setOnClickListener(this);
		mButtonU2.setOnClickListener(this);
		mButtonU3.setOnClickListener(this);
		mButtonR1.setOnClickListener(this);
		mButtonR1.setOnLongClickListener(this);
		mButtonR2.setOnClickListener(this);
		mButtonR2.setOnLongClickListener(this);
		mButtonR3.setOnClickListener(this);
		mButtonR3.setOnLongClickListener(this);
		mButtonLog.setOnClickListener(this);
		mButtonLog.setOnLongClickListener(this);

		// Registers for preference changes, so unit and isotope choices made on the settings
		// screen rescale or reload the value here.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).registerOnSharedPreferenceChangeListener(this);
		doDisplay();
		setDateMode(mDateMode);
	}

	/**
	 * Returns the application context stored by the last onCreate; null before any instance has
	 * been created.
	 */
	public static Context getContext() {
		return DecaycalcFree.mApplicationContext;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True for the three items handled here; any other item is left to the superclass.
		boolean ret = true;

		switch (item.getItemId()) {
			case R.id.MenuPreferences:
				showPreferenceMenu();
				doDisplay();
				break;
			case R.id.MenuLog:
				showLog();
				break;
			case R.id.MenuDbList:
				showDbList();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	private void showLog() {
		Intent i = new Intent(this, LogActivity.class);
		startActivity(i);		
	}
	
	private void showDbList() {
		Intent i = new Intent(this, DbListActivity.class);
		startActivity(i);
	}

	private void showPreferenceMenu() {
		Intent settingsActivity = new Intent(getBaseContext(), DecayCalcSettings.class);
		startActivity(settingsActivity);
	}

	/**
	 * Reads unit family, isotope id and the three reference dates from default preferences; a
	 * missing reference date defaults to the current time. Each call replaces mRefDate1 to
	 * mRefDate3 with new Date objects, so a field still holding an older reference object no
	 * longer shares it.
	 */
	public void getPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mUnitPreference = prefs.getString("UnitPreference", "Bq");
		mIsotopePreference = prefs.getString("IsotopePreference", "1");
		mRefDate1 = new Date(prefs.getLong("RefDate1", new Date().getTime()));
		mRefDate2 = new Date(prefs.getLong("RefDate2", new Date().getTime()));
		mRefDate3 = new Date(prefs.getLong("RefDate3", new Date().getTime()));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a real change of unit family rescales the value; reselecting the same family leaves
		// it alone.
		if (key.equalsIgnoreCase("UnitPreference")) {
			String UnitPreference = sharedPreferences.getString("UnitPreference", "Bq");
			if (!UnitPreference.equalsIgnoreCase(mUnitPreference)) {
				// Unit Preference has changed so change displayed units
				if (mInputText.length() > 0) {
					// a number is being entered, so take it as the answer first
					try {
						mAns = Double.parseDouble(mInputText);
					} catch (Exception ex) {
						mAns = 0;
					}
					// The typed number now counts as entered in the current mode, so it decays
					// from that mode's reference onward.
					mEntryDateMode = mDateMode;
				}
				mInputText = "";
				// The value keeps its U slot and is scaled by 27, e.g. 2 becomes 54 when switching
				// to Ci and 2 becomes about 0.074 when switching back.
				if (UnitPreference.equalsIgnoreCase("Ci")) {
					mAns *= 27d;
				} else {
					mAns /= 27d;
				}
				doDisplay();
			}
		} else if (key.equalsIgnoreCase("IsotopePreference")) {
			// An isotope change reloads half-life and name, with the same fallback as onCreate.
			try {
				String IsotopePreference = sharedPreferences.getString("IsotopePreference", "1");
				mHalfLife = mDb.getHalfLife(Long.parseLong(IsotopePreference));
				mIsotope = mDb.getIsotopeName(Long.parseLong(IsotopePreference));
			} catch (Exception ex) {
				mHalfLife = 60000;
				mIsotope = "Error!";
			}
			doDisplay();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Delegates to the two-argument form with no arguments.
		return onCreateDialog(id, null);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Returns null for any id but DIALOG_DTP_ID. The dialog is built once per id, and
		// onPrepareDialog refills it each time it is shown.
		Dialog dtpDialog = null;
		switch (id) {
			case DIALOG_DTP_ID:
				LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View dtpView = factory.inflate(R.layout.datetime, (ViewGroup) findViewById(R.id.dtp_root));
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setView(dtpView);
				b.setCancelable(true);
				// OK commits the picked date through setDate; Cancel just closes, so mDtpDate is
				// applied to no reference.
				b.setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setDate();
						dialog.dismiss();
					}
				});
				b.setNegativeButton(R.string.btn_Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dtpDialog = b.create();
				break;
		}
		return dtpDialog;
	}

	/**
	 * Stores mDtpDate as the reference named by mDtpMode, both in the field and in preferences,
	 * because getPrefs reloads the field from preferences on the next display. An unmatched mode
	 * changes no reference.
	 */
	protected void setDate() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (mDtpMode.compareToIgnoreCase("R1") == 0) {
			mRefDate1 = mDtpDate;
			prefs.edit().putLong("RefDate1", mRefDate1.getTime()).commit();
		} else if (mDtpMode.compareToIgnoreCase("R2") == 0) {
			mRefDate2 = mDtpDate;
			prefs.edit().putLong("RefDate2", mRefDate2.getTime()).commit();
		} else if (mDtpMode.compareToIgnoreCase("R3") == 0) {
			mRefDate3 = mDtpDate;
			prefs.edit().putLong("RefDate3", mRefDate3.getTime()).commit();
		}
		// The shown date follows the reference that was set while its mode is active.
		if (mDtpMode.equalsIgnoreCase(mDateMode)) {
			mDisplayDate = mDtpDate;
		}
	}

	/**
	 * Runs before every showing: fills the six fields from mDtpDate, zero-padded, then wires the
	 * fields and the plus and minus arrows. Each arrow steps one field with wrap-around and then
	 * calls checkdate, which afterTextChanged also calls when the user types.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		Calendar d;
		switch (id) {
			case DIALOG_DTP_ID:
				// Init current values
				d = new GregorianCalendar();
				// A null mDtpDate falls back to the current time.
				if (mDtpDate != null) {
					d.setTime(mDtpDate);
				} else {
					d = Calendar.getInstance();
				}

				// Fill in the fields
				if (dialog.findViewById(R.id.dtpDay) != null) {
					((TextView) dialog.findViewById(R.id.dtpDay)).setText(String.format("%02d", d.get(Calendar.DAY_OF_MONTH)));
				}

				// Calendar months are 0-based, hence the +1 for display; checkdate subtracts it
				// again.
				if (dialog.findViewById(R.id.dtpMonth) != null) {
					((TextView) dialog.findViewById(R.id.dtpMonth)).setText(String.format("%02d", d.get(Calendar.MONTH) + 1));
				}

				if (dialog.findViewById(R.id.dtpYear) != null) {
					((TextView) dialog.findViewById(R.id.dtpYear)).setText(String.format("%04d", d.get(Calendar.YEAR)));
				}

				if (dialog.findViewById(R.id.dtpHour) != null) {
					((TextView) dialog.findViewById(R.id.dtpHour)).setText(String.format("%02d", d.get(Calendar.HOUR_OF_DAY)));
				}

				if (dialog.findViewById(R.id.dtpMinute) != null) {
					((TextView) dialog.findViewById(R.id.dtpMinute)).setText(String.format("%02d", d.get(Calendar.MINUTE)));
				}

				if (dialog.findViewById(R.id.dtpSecond) != null) {
					((TextView) dialog.findViewById(R.id.dtpSecond)).setText(String.format("%02d", d.get(Calendar.SECOND)));
				}

				// set up controls
				mDtpYear = (TextView) dialog.findViewById(R.id.dtpYear);
				mDtpMonth = (TextView) dialog.findViewById(R.id.dtpMonth);
				mDtpDay = (TextView) dialog.findViewById(R.id.dtpDay);
				mDtpHour = (TextView) dialog.findViewById(R.id.dtpHour);
				mDtpMinute = (TextView) dialog.findViewById(R.id.dtpMinute);
				mDtpSecond = (TextView) dialog.findViewById(R.id.dtpSecond);
				// The OK button is kept so checkdate can disable it while the fields do not form a
				// valid date.
				mDtpOK = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

				mDtpYear.addTextChangedListener(this);
				mDtpMonth.addTextChangedListener(this);
				mDtpDay.addTextChangedListener(this);
				mDtpHour.addTextChangedListener(this);
				mDtpMinute.addTextChangedListener(this);
				mDtpSecond.addTextChangedListener(this);

				ImageView yearPlus = (ImageView) dialog.findViewById(R.id.dtpYearPlus);
				yearPlus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Year wraps from 9999 to 0 and from 0 to 9999.
						mDtpYear.setText(incText(mDtpYear.getText().toString(), 0, 9999, "%04d"));
						checkdate();
					}
				});

				ImageView yearMinus = (ImageView) dialog.findViewById(R.id.dtpYearMinus);
				yearMinus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpYear.setText(decText(mDtpYear.getText().toString(), 0, 9999, "%04d"));
						checkdate();
					}
				});

				ImageView monthPlus = (ImageView) dialog.findViewById(R.id.dtpMonthPlus);
				monthPlus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpMonth.setText(incText(mDtpMonth.getText().toString(), 1, 12, "%02d"));
						checkdate();
					}
				});

				ImageView monthMinus = (ImageView) dialog.findViewById(R.id.dtpMonthMinus);
				monthMinus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpMonth.setText(decText(mDtpMonth.getText().toString(), 1, 12, "%02d"));
						checkdate();
					}
				});

				ImageView dayPlus = (ImageView) dialog.findViewById(R.id.dtpDayPlus);
				dayPlus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Day steps across 1 to 31 whatever the month; checkdate then rejects a
						// day past the month's end, e.g. 31 in a 30-day month.
						mDtpDay.setText(incText(mDtpDay.getText().toString(), 1, 31, "%02d"));
						checkdate();
					}
				});

				ImageView dayMinus = (ImageView) dialog.findViewById(R.id.dtpDayMinus);
				dayMinus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpDay.setText(decText(mDtpDay.getText().toString(), 1, 31, "%02d"));
						checkdate();
					}
				});

				ImageView hourPlus = (ImageView) dialog.findViewById(R.id.dtpHourPlus);
				hourPlus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpHour.setText(incText(mDtpHour.getText().toString(), 0, 23, "%02d"));
						checkdate();
					}
				});

				ImageView hourMinus = (ImageView) dialog.findViewById(R.id.dtpHourMinus);
				hourMinus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpHour.setText(decText(mDtpHour.getText().toString(), 0, 23, "%02d"));
						checkdate();
					}
				});

				ImageView minutePlus = (ImageView) dialog.findViewById(R.id.dtpMinutePlus);
				minutePlus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpMinute.setText(incText(mDtpMinute.getText().toString(), 0, 59, "%02d"));
						checkdate();
					}
				});

				ImageView minuteMinus = (ImageView) dialog.findViewById(R.id.dtpMinuteMinus);
				minuteMinus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpMinute.setText(decText(mDtpMinute.getText().toString(), 0, 59, "%02d"));
						checkdate();
					}
				});

				ImageView secondPlus = (ImageView) dialog.findViewById(R.id.dtpSecondPlus);
				secondPlus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpSecond.setText(incText(mDtpSecond.getText().toString(), 0, 59, "%02d"));
						checkdate();
					}
				});

				ImageView secondMinus = (ImageView) dialog.findViewById(R.id.dtpSecondMinus);
				secondMinus.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDtpSecond.setText(decText(mDtpSecond.getText().toString(), 0, 59, "%02d"));
						checkdate();
					}
				});
				break;
		}
	}

	/**
	 * Adds one to the parsed field and wraps past max to min, e.g. "12" with 1..12 gives "01".
	 * Text that is not a whole number counts as 0, so "" with 1..31 gives "01".
	 */
	public String incText(String text, int min, int max, String fmt) {
		int i = 0;
		try {
			i = Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
		}
		++i;
		if (i > max) {
			i = min;
		}
		return String.format(fmt, i);
	}

	/**
	 * Mirror of incText: subtracts one and wraps below min to max, e.g. "01" with 1..12 gives
	 * "12". "" with 1..31 gives "31", since the 0 fallback steps to -1.
	 */
	public String decText(String text, int min, int max, String fmt) {
		int i = 0;
		try {
			i = Integer.parseInt(text);
		} catch (NumberFormatException nfe) {
		}
		--i;
		if (i < min) {
			i = max;
		}
		return String.format(fmt, i);
	}

	/**
	 * Field views of the date-time dialog, bound in onPrepareDialog and read by checkdate.
	 */
	private TextView mDtpYear;
	private TextView mDtpMonth;
	private TextView mDtpDay;
	private TextView mDtpHour;
	private TextView mDtpMinute;
	private TextView mDtpSecond;
	private Button mDtpOK;

	/**
	 * Validates the six dialog fields and, only when they form a real date-time, writes it into
	 * mDtpDate and enables OK. Empty fields, an out-of-range month, hour, minute or second, or a
	 * day past the month's length each disable OK and return without touching mDtpDate.
	 */
	private void checkdate() {
		Calendar cal = new GregorianCalendar();
		// check the date and disable OK if invalid
		try {
			if (mDtpYear.getText().length() == 0 || mDtpMonth.getText().length() == 0 || mDtpDay.getText().length() == 0 || mDtpHour.getText().length() == 0 || mDtpMinute.getText().length() == 0
			        || mDtpSecond.getText().length() == 0) {
				mDtpOK.setEnabled(false);
				return;
			}
			int y = Integer.parseInt(mDtpYear.getText().toString());
			int m = Integer.parseInt(mDtpMonth.getText().toString());
			int d = Integer.parseInt(mDtpDay.getText().toString());
			int h = Integer.parseInt(mDtpHour.getText().toString());
			int n = Integer.parseInt(mDtpMinute.getText().toString());
			int s = Integer.parseInt(mDtpSecond.getText().toString());
			if (m < 1 || m > 12 || h < 0 || h > 23 || n < 0 || n > 59 || s < 0 || s > 59) {
				mDtpOK.setEnabled(false);
				return;
			}
			// Day is set to 1 first so the month's actual length can be read before a too-large
			// day could roll the lenient calendar into the next month.
			cal.set(y, m - 1, 1, h, n, s);
			int daysInMonth = cal.getActualMaximum(Calendar.DATE);
			if (d > daysInMonth) {
				mDtpOK.setEnabled(false);
				return;
			}
			cal.set(Calendar.DATE, d);
		} catch (Exception ex) {
			// A parse failure, such as non-digit text, shows the exception text in the main
			// display and disables OK.
			mDisplay.setText(ex.toString());
			mDtpOK.setEnabled(false);
			return;
		}
		// mDtpDate is the picker's own copy of the date, so Cancel leaves the shown date as it was.
		mDtpDate.setTime(cal.getTimeInMillis());

		mDtpOK.setEnabled(true);
	}

	/**
	 * Seeds mDtpDate from the given date before showDialog, because onPrepareDialog fills the
	 * fields from it.
	 */
	public void doDateTimePicker(Date date) {
		try {
			mDtpDate = new Date(date.getTime());
			showDialog(DIALOG_DTP_ID);
		} catch (Exception ex) {
			mDisplay.setText(ex.toString());
		}
	}

	/**
	 * Dispatches by the view's tag: U1 to U3 change the unit slot, R1 to R3 switch the date mode,
	 * LOG stores the shown value, and any other tag goes to update as a keypad character. Every
	 * path ends in doDisplay.
	 */
	public void onClick(View v) {
		// buttons
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		String label = v.getTag().toString();
		if (label.compareToIgnoreCase("U1") == 0) {
			changeUnit(mUnit, "U1");
		} else if (label.compareToIgnoreCase("U2") == 0) {
			changeUnit(mUnit, "U2");
		} else if (label.compareToIgnoreCase("U3") == 0) {
			changeUnit(mUnit, "U3");
		} else if (label.compareToIgnoreCase("R1") == 0) {
			// R1 shows the current time. getRefDateTo uses mDisplayDate for R1, so values decay up
			// to now, while R2 and R3 show their stored references.
			mDisplayDate = new Date();
			setDateMode("R1");
		} else if (label.compareToIgnoreCase("R2") == 0) {
			mDisplayDate = mRefDate2;
			setDateMode("R2");
		} else if (label.compareToIgnoreCase("R3") == 0) {
			mDisplayDate = mRefDate3;
			setDateMode("R3");
		} else if (label.compareToIgnoreCase("LOG") == 0) {
            // Logs what the screen shows for the current mode: value, unit label and date.
            mDb.createLog(this.getDisplayValue() + " " + this.getDisplayUnit(), "@ " + this.getDisplayDate());
		} else {
			update(label);
		}
		doDisplay();
	}

	/**
	 * Del clears the value, R1 resets reference 1 to now without a dialog, R2 and R3 open the
	 * picker on their stored date, and Log opens the log screen. The shown date is then pointed at
	 * the current mode's reference. For R2 and R3 the dialog is still open at that point, so
	 * setDate updates the shown date again on OK.
	 */
	@Override
	public boolean onLongClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		String label = v.getTag().toString();
		if (label.compareToIgnoreCase("del") == 0) {
			mAns = 0;
			mInputText = "";
			mEntryDateMode = mDateMode;
			doDisplay();
		} else if (label.compareToIgnoreCase("R1") == 0) {
			mDtpMode = "R1";
			setRefDate1(new Date());
		} else if (label.compareToIgnoreCase("R2") == 0) {
			mDtpMode = "R2";
			doDateTimePicker(mRefDate2);
		} else if (label.compareToIgnoreCase("R3") == 0) {
			mDtpMode = "R3";
			doDateTimePicker(mRefDate3);
		} else if (label.compareToIgnoreCase("LOG") == 0) {
			showLog();
		}
		if (mDateMode.equalsIgnoreCase("R1")) {
			mDisplayDate = mRefDate1;
		} else if (mDateMode.equalsIgnoreCase("R2")) {
			mDisplayDate = mRefDate2;
		} else if (mDateMode.equalsIgnoreCase("R3")) {
			mDisplayDate = mRefDate3;
		}
		doDisplay();
		return true;
	}

	/**
	 * Updates reference 1 both in memory and in preferences, since getPrefs reloads the field from
	 * preferences on every display.
	 */
	private void setRefDate1(Date date) {
		mRefDate1 = date;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.edit().putLong("RefDate1", mRefDate1.getTime()).commit();
	}

	/**
	 * Converts mAns between units
	 * 
	 * @param oldUnit
	 * @param newUnit
	 */
	private void changeUnit(String oldUnit, String newUnit) {
		// Only a committed value is rescaled; while digits are being typed, the text stays as
		// typed and only the slot changes. Each step between slots is a factor of 1000, e.g. 2 in
		// U1 becomes 2000000 in U3, and 5 in U3 becomes 0.005 in U2.
		mUnit = newUnit;
		if (mInputText.length() <= 0) {
			if (!oldUnit.equalsIgnoreCase(newUnit)) {
				switch (oldUnit.charAt(1)) {
					case '1':
						switch (newUnit.charAt(1)) {
							case '2':
								mAns *= 1e3;
								break;
							case '3':
								mAns *= 1e6;
								break;
						}
						break;
					case '2':
						switch (newUnit.charAt(1)) {
							case '1':
								mAns /= 1e3;
								break;
							case '3':
								mAns *= 1e3;
								break;
						}
						break;
					case '3':
						switch (newUnit.charAt(1)) {
							case '1':
								mAns /= 1e6;
								break;
							case '2':
								mAns /= 1e3;
								break;
						}
						break;
				}
			}
		}
	}

	/**
	 * Sets the current reference date and display status flags
	 * 
	 * @param mode
	 */
	private void setDateMode(String mode) {
		// Highlights the pressed R button, makes the mode current and commits any typed text to
		// mAns. update already set mEntryDateMode, so the committed number decays from the mode it
		// was typed in. An unknown mode leaves the highlights unchanged but is still stored.
		if (mode.equalsIgnoreCase("R1")) {
			mButtonR1.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_on);
			mButtonR2.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_off);
			mButtonR3.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_off);
		} else if (mode.equalsIgnoreCase("R2")) {
			mButtonR1.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_off);
			mButtonR2.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_on);
			mButtonR3.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_off);
		} else if (mode.equalsIgnoreCase("R3")) {
			mButtonR1.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_off);
			mButtonR2.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_off);
			mButtonR3.setBackgroundResource(R.drawable.btn_keyboard_key_fulltrans_on);
		}
		mDateMode = mode;

		if (mInputText.length() > 0) {
			try {
				mAns = Double.parseDouble(mInputText);
			} catch (Exception ex) {
				mAns = 0;
			}
		}
		mInputText = "";
		doDisplay();
	}

	/**
	 * Start date of the decay: the reference of the mode the value was entered in; any mode other
	 * than R1 or R2 means reference 3.
	 */
	private Date getRefDateFrom() {
		return (mEntryDateMode.equalsIgnoreCase("R1")) ? mRefDate1 : (mEntryDateMode.equalsIgnoreCase("R2")) ? mRefDate2 : mRefDate3;
	}

	/**
	 * End date of the decay: for R1 the shown date, for R2 and R3 their references. For example, a
	 * value entered in R1 and viewed in R2 decays from reference 1 to reference 2.
	 */
	private Date getRefDateTo() {
		return (mDateMode.equalsIgnoreCase("R1")) ? mDisplayDate : (mDateMode.equalsIgnoreCase("R2")) ? mRefDate2 : mRefDate3;
	}

	/**
	 * Updates/inserts the ares to be decayed from the keyboard, and sets ref dateto now
	 * 
	 * @param newChar
	 */
	private void update(String newChar) {
		// Appends one keypad character to mInputText. A second point is ignored, a lone 0 is
		// replaced by the next digit, and a leading point becomes "0.".
		if (newChar.length() == 0)
			return;
		if (newChar.equalsIgnoreCase(".") && mInputText.contains(".")) {
			return;
		}
		if (mInputText.equalsIgnoreCase("0") && !newChar.equalsIgnoreCase(".")) {
			mInputText = "";
		}
		if (newChar.equalsIgnoreCase(".")) {
			if (mInputText.length() == 0) {
				mInputText = "0";
			}
		}
		// del drops the last character, and deleting the only character leaves "0", e.g. "12"
		// becomes "1" and "1" becomes "0".
		if (newChar.equalsIgnoreCase("del")) {
			if (mInputText.length() > 1) {
				mInputText = mInputText.subSequence(0, mInputText.length() - 1).toString();
				newChar = "";
			} else {
				mInputText = "";
				newChar = "0";
			}
		}
		// Keeps at most 8 existing characters before appending, so input never exceeds 9. At 9 the
		// last character is replaced, e.g. "123456789" plus 5 gives "123456785".
		mInputText = mInputText.substring(0, Math.min(8, mInputText.length())) + newChar;

		if (mInputText != "") {
			// Each keypress stamps reference 1 with the current time and reparses the text, so the
			// value counts as entered now in the current mode; "0." parses to 0.
			try {
				setRefDate1(new Date());
				mAns = Double.parseDouble(mInputText);
			} catch (Exception ex) {
				mAns = 0;
			}
			mEntryDateMode = mDateMode;
		}
		doDisplay();
	}

	/**
	 * Perform the required display, 2 groups - portrait and landscape, just do the top one then call get display text
	 */
	private void doDisplay() {
		// Orientation picks the layout of the text; any exception is swallowed and leaves the
		// screen as it was.
		try {
			Configuration c = getResources().getConfiguration();
			mDisplay.setText(getDisplayText(c.orientation == Configuration.ORIENTATION_LANDSCAPE));
			setIsotopeButton();
		} catch (Exception ex) {
		}
	}

	/**
	 * Fills the element and weight labels from the database row of the current isotope id.
	 */
	private void setIsotopeButton() {
		TextView tvElement = (TextView)findViewById(R.id.dbElement);
		TextView tvWeight = (TextView)findViewById(R.id.dbWeight);

		tvElement.setText(mDb.getIsotopeElement(Long.parseLong(mIsotopePreference)));
		tvWeight.setText(mDb.getIsotopeWeight(Long.parseLong(mIsotopePreference)));
	}

	/**
	 * Landscape puts value, unit and date on one line, with the isotope name alone on the status
	 * line; portrait moves the date to the status line.
	 */
	public String getDisplayText(Boolean landscape) {
		// Formats the display text and enables/disables/labels the units buttons
		String value = getDisplayValue();
		String unit = getDisplayUnit();
		String date = getDisplayDate();
		String s;
		if (landscape) {
			mStatusDisplay.setText(mIsotope);
			s = value + " " + unit + " @ " + date;
		} else {
			mStatusDisplay.setText(mIsotope + " @ " + date);
			s = value + " " + unit;
		}
		return s;
	}

	/**
	 * Shows the typed text while entry is in progress; otherwise it shows mAns decayed from the
	 * entry reference to the current one.
	 */
	public String getDisplayValue() {
		String value;
		if (mInputText.length() > 0) {
			value = mInputText;
		} else {
			value = Double.toString(decay(mAns, getRefDateFrom(), getRefDateTo(), mHalfLife));
		}

		// Shown values are cut to 9 characters, the most that typed input can reach. An exponent
		// is kept, and the digits before it are cut.
		int e = value.indexOf('E');
		// For example, "1.23456789E10" (13 characters, E at index 10) keeps 9 - 3 = 6 characters
		// before the exponent and shows "1.2345E10".
		if (e > 0 && value.length() > 9) {
			return value.substring(0, 9 - (value.length() - e)) + value.substring(e);
		}
		return value.substring(0, Math.min(9, value.length()));
	}

	/**
	 * Rereads preferences first, so each display picks up preference changes. It then labels the
	 * three unit buttons for the chosen family and returns the label of slot mUnit. Any family
	 * other than Bq gets the curie labels, and any slot other than U1 or U2 gets the third label.
	 */
	public String getDisplayUnit() {
		String unit;
		getPrefs();
		if (mUnitPreference.equalsIgnoreCase("Bq")) {
			mButtonU1.setText("TBq");
			mButtonU2.setText("GBq");
			mButtonU3.setText("MBq");
			if (mUnit.equalsIgnoreCase("U1")) {
				unit = "TBq";
			} else if (mUnit.equalsIgnoreCase("U2")) {
				unit = "GBq";
			} else {
				unit = "MBq";
			}
		} else {
			mButtonU1.setText("Ci");
			mButtonU2.setText("mCi");
			mButtonU3.setText("\u00B5Ci");
			if (mUnit.equalsIgnoreCase("U1")) {
				unit = "Ci";
			} else if (mUnit.equalsIgnoreCase("U2")) {
				unit = "mCi";
			} else {
				unit = "\u00B5Ci";
			}
		}
		return unit;
	}

	/**
	 * Formats as year-month-day followed by 24-hour hours:minutes:seconds.
	 */
	public String getDisplayDate() {
		return String.format("%tF %tT", mDisplayDate, mDisplayDate);
	}

	/**
	 * Decay a value between two dates
	 * 
	 * @param val
	 *            value to be decayed
	 * @param Ref1
	 *            decay 'from' date
	 * @param Ref2
	 *            decay 'to' date
	 * @param t12
	 *            half life
	 * @return the decayed value, rounded to four decimals
	 */
	private double decay(double val, Date Ref1, Date Ref2, long t12) {
		// Multiplies val by exp(-ln 2 * elapsed / half-life), so one half-life halves it and two
		// quarter it. For example, 100 over 2.376e8 ms with the default half-life gives 50. A to
		// date earlier than the from date makes the value grow.
		double timediff = (double) Ref2.getTime() - (double) Ref1.getTime();
		double factor = Math.exp(-Math.log(2) * timediff / t12);
		double retval = val * factor;
		// Rounds to four decimals, e.g. 1.23456 becomes 1.2346. Any result under 0.00005 shows as
		// 0. floor keeps values too large for a long.
		return Math.floor(10000 * retval + 0.5) / 10000;
	}

	/**
	 * Revalidates the dialog on every edit of any of its six fields.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		checkdate();
	}

	/**
	 * The other TextWatcher callbacks need no work.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
