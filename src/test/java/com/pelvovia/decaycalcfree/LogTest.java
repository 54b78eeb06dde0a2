/*
 * Checks that the LOG key stores readings, that the log screen lists them in the order they were
 * taken, and that Clear empties the log only after yes. row builds an adapter view for a position
 * directly, so a row can be read whether or not the list has laid it out.
 */
package com.pelvovia.decaycalcfree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LogTest extends AppTest {

	private static String row(LogActivity log, int position) {
		View v = log.getListAdapter().getView(position, null, log.getListView());
		return ((TextView) v.findViewById(R.id.logvalue)).getText() + " " + ((TextView) v.findViewById(R.id.logdate)).getText();
	}

	@Test
	public void logKeyStoresReadingsThatTheLogScreenListsOldestFirst() {
		// 12 is logged in GBq, then in MBq; per the expected rows the same 12 is stored again
		// under the new unit.
		tap("1", "2", "LOG", "U3", "LOG");
		// The +1 skips the leading space, so a row reads "12 GBq @ date".
		String date = status().substring(status().indexOf(" @ ") + 1);
		// A long press on LOG opens the log screen; the next test reaches it through the menu.
		longPress("LOG");
		LogActivity log = next(calc(), LogActivity.class);
		assertEquals(2, log.getListAdapter().getCount());
		assertEquals("12 GBq " + date, row(log, 0));
		assertEquals("12 MBq " + date, row(log, 1));
	}

	@Test
	public void clearEmptiesTheLogOnlyAfterYes() {
		tap("5", "LOG", "6", "LOG");
		menu(R.id.MenuLog);
		LogActivity log = next(calc(), LogActivity.class);
		log.findViewById(R.id.btn_clear).performClick();
		assertEquals(log.getString(R.string.ConfirmClear), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, log.getListAdapter().getCount());
		log.findViewById(R.id.btn_clear).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, log.getListAdapter().getCount());
		// An empty list shows the view with id android.R.id.empty, carrying the no_entries text.
		assertEquals(View.VISIBLE, log.findViewById(android.R.id.empty).getVisibility());
		assertEquals(log.getString(R.string.no_entries), text(log, android.R.id.empty));
	}
}
