/*
 * Drives the main calculator screen through its keys, long presses and date dialog, and checks the
 * display and status lines. Each test starts from AppTest's launch on a new database, so Cesium
 * 137 is current. Reference dates are read from the default preferences or set through the date
 * dialog that a long press on an R key opens, which pickDate fills for a given instant.
 */
package com.pelvovia.decaycalcfree;

import android.app.AlertDialog;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CalculatorTest extends AppTest {

	@Test
	public void firstStartSeedsIsotopesAndShowsCesium137() {
		assertEquals(14, CalcDbAdapter.getInstance().IsotopeCount());
		assertTrue(status().startsWith("Cesium 137 @ "));
		assertEquals("Cs", text(calc(), R.id.dbElement));
		assertEquals("137", text(calc(), R.id.dbWeight));
		assertEquals("0.0 GBq", display());
	}

	@Test
	public void keypadTypesDeletesAndClears() {
		// The leading 0 and the second point are dropped, so 0, 5, ., ., 2 gives 5.2.
		tap("0", "5", ".", ".", "2");
		assertEquals("5.2 GBq", display());
		tap("del");
		assertEquals("5. GBq", display());
		tap("del", "del");
		assertEquals("0 GBq", display());
		// A long press on del resets to the 0.0 of a new start, while deleting every digit only
		// gives 0.
		longPress("del");
		assertEquals("0.0 GBq", display());
		// The ten taps are 1 to 9 and then 1; the display is expected to hold nine digits, with
		// the last tap in ninth place.
		for (int i = 0; i < 10; i++) {
			tap(Integer.toString(i % 9 + 1));
		}
		assertEquals("123456781 GBq", display());
	}

	@Test
	public void unitKeysConvertTheStoredValueInStepsOf1000() {
		assertEquals("TBq GBq MBq", text(calc(), R.id.buttonU1) + " " + text(calc(), R.id.buttonU2) + " " + text(calc(), R.id.buttonU3));
		// 2 GBq stored at R1 shows in MBq as 2 × 1000 = 2000.0, and in TBq as 2 / 1000 = 0.002.
		tap("2", "R1", "U3");
		assertEquals("2000.0 MBq", display());
		tap("U1");
		assertEquals("0.002 TBq", display());
		// Typed digits are read in the new unit, not converted.
		tap("5", "U2");
		assertEquals("5 GBq", display());
		// A value shown with an exponent keeps it.
		longPress("del");
		// Nine 9s in TBq stored at R1 and shown in MBq is 999999999 × 1000000 ≈ 9.99999999E14,
		// shown as 9.9999E14.
		tap("U1", "9", "9", "9", "9", "9", "9", "9", "9", "9", "R1", "U3");
		assertEquals("9.9999E14 MBq", display());
	}

	/** Sets the date fields of the open date dialog to the given time and presses OK. */
	private void pickDate(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.dtpYear)).setText(String.format("%04d", c.get(Calendar.YEAR)));
		((TextView) d.findViewById(R.id.dtpMonth)).setText(String.format("%02d", c.get(Calendar.MONTH) + 1));
		((TextView) d.findViewById(R.id.dtpDay)).setText(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));
		((TextView) d.findViewById(R.id.dtpHour)).setText(String.format("%02d", c.get(Calendar.HOUR_OF_DAY)));
		((TextView) d.findViewById(R.id.dtpMinute)).setText(String.format("%02d", c.get(Calendar.MINUTE)));
		((TextView) d.findViewById(R.id.dtpSecond)).setText(String.format("%02d", c.get(Calendar.SECOND)));
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void decaysFromTheEntryReferenceByCesium137HalfLife() {
		// Puts R2 and R3 one and two Cesium 137 half-lives after R1, in ms with 365.25-day years.
		long halfLife = Math.round(30.17 * 365.25 * 24 * 60 * 60 * 1000);
		tap("1", "0", "0");
		long ref1 = prefs().getLong("RefDate1", 0);
		longPress("R2");
		pickDate(ref1 + halfLife);
		longPress("R3");
		pickDate(ref1 + 2 * halfLife);
		// 100 GBq at R1 halves to 50 at one half-life and to 25 at two.
		tap("R2");
		assertEquals("50.0 GBq", display());
		tap("R3");
		assertEquals("25.0 GBq", display());
		tap("R1");
		assertEquals("100.0 GBq", display());
		// A value entered at R3 decays forward from R3's date.
		tap("R3", "8", "R2");
		assertEquals("16.0 GBq", display());
	}

	@Test
	public void referenceDatesAreSetByLongPressAndTheDateDialog() {
		// Zeroing RefDate1 first lets the five-second check below prove that the long press wrote
		// the current time.
		prefs().edit().putLong("RefDate1", 0).commit();
		longPress("R1");
		assertTrue(System.currentTimeMillis() - prefs().getLong("RefDate1", 0) < 5000);

		longPress("R2");
		AlertDialog d = dialog();
		TextView month = (TextView) d.findViewById(R.id.dtpMonth);
		TextView day = (TextView) d.findViewById(R.id.dtpDay);
		((TextView) d.findViewById(R.id.dtpYear)).setText("2023");
		month.setText("12");
		day.setText("01");
		// Month plus on 12 wraps to 01, and day minus on 01 wraps to 31.
		d.findViewById(R.id.dtpMonthPlus).performClick();
		d.findViewById(R.id.dtpDayMinus).performClick();
		assertEquals("01", month.getText().toString());
		assertEquals("31", day.getText().toString());
		d.findViewById(R.id.dtpMonthPlus).performClick();
		// A second month plus gives 02 with day 31, not a real date, so OK stays disabled until
		// the day becomes 28.
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		day.setText("28");
		((TextView) d.findViewById(R.id.dtpHour)).setText("13");
		((TextView) d.findViewById(R.id.dtpMinute)).setText("14");
		((TextView) d.findViewById(R.id.dtpSecond)).setText("15");
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		press(AlertDialog.BUTTON_POSITIVE);
		tap("R2");
		assertTrue(status().endsWith(" @ 2023-02-28 13:14:15"));
		// The shown date follows OK at the next key, and Cancel leaves it as it was.
		longPress("R2");
		((TextView) dialog().findViewById(R.id.dtpYear)).setText("2020");
		press(AlertDialog.BUTTON_POSITIVE);
		tap("1");
		assertTrue(status().endsWith(" @ 2020-02-28 13:14:15"));
		longPress("R2");
		((TextView) dialog().findViewById(R.id.dtpYear)).setText("2021");
		press(AlertDialog.BUTTON_NEGATIVE);
		tap("2");
		assertTrue(status().endsWith(" @ 2020-02-28 13:14:15"));
	}

	@Test
	public void recreatingTheScreenKeepsValueUnitModeAndDates() {
		// 3 GBq stored at R2 and shown in TBq is 0.003.
		tap("3", "R2", "U1");
		String date = status().substring(status().indexOf(" @ "));
		RuntimeEnvironment.setQualifiers("+land");
		main.recreate();
		// In landscape the expected layout leaves only the name in status and moves the " @ date"
		// after the value in the display line.
		assertEquals("Cesium 137", status());
		assertEquals("0.003 TBq" + date, display());
	}
}
