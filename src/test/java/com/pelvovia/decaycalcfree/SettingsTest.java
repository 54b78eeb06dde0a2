/*
 * Changes preferences through the settings screen as a user would and checks that the main screen
 * follows them. choose opens settings from the menu, clicks a preference row, picks an entry in
 * its list dialog, closes settings and returns to the main screen.
 */
package com.pelvovia.decaycalcfree;

import android.app.AlertDialog;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingsTest extends AppTest {

	/** Opens the settings screen from the menu and picks an entry of the preference at the given row. */
	private void choose(int row, int entry) {
		menu(R.id.MenuPreferences);
		DecayCalcSettings settings = next(calc(), DecayCalcSettings.class);
		idle();
		// Rows count from 0 in the settings list; these tests use row 1 for units and row 2 for
		// sort.
		settings.getListView().performItemClick(null, row, row);
		idle();
		AlertDialog list = dialog();
		list.getListView().performItemClick(null, entry, entry);
		idle();
		settings.finish();
		back();
	}

	@Test
	public void curieUnitsConvertTheShownValueBy27() {
		tap("1");
		choose(1, 1);
		// Entry 1 of the units row switches to curies: 1 GBq / 37 MBq per mCi ≈ 27.0 mCi. Entry 0
		// switches back.
		assertEquals("27.0 mCi", display());
		assertEquals("Ci mCi \u00B5Ci", text(calc(), R.id.buttonU1) + " " + text(calc(), R.id.buttonU2) + " " + text(calc(), R.id.buttonU3));
		choose(1, 0);
		assertEquals("1.0 GBq", display());
	}

	@Test
	public void isotopeListFollowsTheSortSetting() {
		choose(2, 1);
		menu(R.id.MenuDbList);
		DbListActivity list = next(calc(), DbListActivity.class);
		android.database.Cursor first = (android.database.Cursor) list.getListAdapter().getItem(0);
		// With sort entry 1, the first row's element is Co.
		assertEquals("Co", first.getString(first.getColumnIndex(CalcDbAdapter.KEY_element)));
	}
}
