/*
 * Opens the isotope list from the main menu before each test and drives its radio buttons and its
 * Save, Cancel, Delete, Edit and Add buttons. radio finds a shown row by its name text, and click
 * presses a button and then idles, so dialogs and list refreshes exist before the asserts. back
 * returns to the main screen to check which isotope became current.
 */
package com.pelvovia.decaycalcfree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DbListTest extends AppTest {
	DbListActivity list;

	@Before
	public void openList() {
		menu(R.id.MenuDbList);
		list = next(calc(), DbListActivity.class);
	}

	/** The radio button of the shown row whose name is given, or of the first row for null. */
	private RadioButton radio(String name) {
		// Rows become child views only after layout runs on the looper, and only laid-out children
		// are searched, so a row that is not shown ends in the AssertionError.
		idle();
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (name == null || name.equals(((TextView) row.findViewById(R.id.dbName)).getText().toString())) {
				return (RadioButton) row.findViewById(R.id.selectButton);
			}
		}
		throw new AssertionError(name + " is not shown");
	}

	private void click(int id) {
		list.findViewById(id).performClick();
		idle();
	}

	@Test
	public void saveMakesTheCheckedIsotopeCurrent() {
		assertTrue(radio("Cesium 137").isChecked());
		radio("Iodine 131").performClick();
		assertFalse(radio("Cesium 137").isChecked());
		click(R.id.dbSave);
		assertTrue(list.isFinishing());
		back();
		assertTrue(status().startsWith("Iodine 131 @ "));
		assertEquals("I", text(calc(), R.id.dbElement));
		assertEquals("131", text(calc(), R.id.dbWeight));
	}

	@Test
	public void cancelLeavesTheCurrentIsotope() {
		radio("Iodine 131").performClick();
		click(R.id.dbCancel);
		assertTrue(list.isFinishing());
		back();
		assertTrue(status().startsWith("Cesium 137 @ "));
		assertEquals("Cs", text(calc(), R.id.dbElement));
	}

	@Test
	public void deleteAsksFirstAndNeverDeletesTheLastIsotope() {
		CalcDbAdapter db = CalcDbAdapter.getInstance();
		// The name is spelled as the seeded data spells it.
		radio("Cobolt 60").performClick();
		click(R.id.dbDelete);
		assertEquals("Delete Cobolt 60?", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(14, db.IsotopeCount());
		click(R.id.dbDelete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(13, db.IsotopeCount());
		assertEquals(13, list.getListAdapter().getCount());
		// radio(null) takes whatever row comes first after each refresh, so this deletes rows
		// until one is left.
		while (db.IsotopeCount() > 1) {
			radio(null).performClick();
			click(R.id.dbDelete);
			press(AlertDialog.BUTTON_POSITIVE);
		}
		// At one isotope Delete opens no new dialog: the latest dialog is still the earlier one,
		// and the count stays 1.
		AlertDialog last = dialog();
		click(R.id.dbDelete);
		assertSame(last, dialog());
		assertEquals(1, db.IsotopeCount());
	}

	@Test
	public void deletingTheCheckedIsotopeMovesTheChoiceToOneThatRemains() {
		radio("Iodine 131").performClick();
		click(R.id.dbDelete);
		press(AlertDialog.BUTTON_POSITIVE);
		click(R.id.dbSave);
		back();
		String name = status().split(" @ ")[0];
		// After the checked row is deleted, the isotope that status names as current must be the
		// one checked in the list.
		assertTrue(radio(name).isChecked());
		// Typing 100 and showing it at R3 checks that the calculator still shows 100.0 with the
		// isotope chosen in its place.
		tap("1", "0", "0", "R3");
		assertEquals("100.0 GBq", display());
	}

	@Test
	public void editAndAddOpenTheEditor() {
		radio("Iodine 131").performClick();
		click(R.id.dbEdit);
		DbEditActivity edit = next(list, DbEditActivity.class);
		assertEquals("Iodine 131", text(edit, R.id.dbName));
		click(R.id.dbAdd);
		DbEditActivity add = next(list, DbEditActivity.class);
		// Add opens the editor with an empty name.
		assertEquals("", text(add, R.id.dbName));
	}
}
