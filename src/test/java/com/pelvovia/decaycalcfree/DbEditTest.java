/*
 * Opens the isotope editor through the main screen's isotope button before each test. The tests
 * check the fields shown for the current isotope, that Cancel toasts and finishes, and that Save
 * in this app offers the paid app's store page instead of writing the change.
 */
package com.pelvovia.decaycalcfree;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DbEditTest extends AppTest {
	DbEditActivity edit;

	@Before
	public void openEditor() {
		calc().findViewById(R.id.buttonIsotope).performClick();
		edit = next(calc(), DbEditActivity.class);
	}

	@Test
	public void isotopeButtonOpensTheCurrentIsotope() {
		assertEquals("137", text(edit, R.id.dbWeight));
		assertEquals("Cs", text(edit, R.id.dbElement));
		assertEquals("Cesium 137", text(edit, R.id.dbName));
		assertEquals("30.17", text(edit, R.id.dbHalfLife));
		// The half-life unit is the spinner's selected item, here Years.
		assertEquals("Years", ((Spinner) edit.findViewById(R.id.dbUnit)).getSelectedItem());
	}

	@Test
	public void cancelSaysSoAndCloses() {
		edit.findViewById(R.id.dbCancel).performClick();
		assertEquals(edit.getString(R.string.updatecancelled), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void saveOnlyOffersThePaidAppsStorePage() {
		((TextView) edit.findViewById(R.id.dbName)).setText("Changed");
		edit.findViewById(R.id.dbSave).performClick();
		assertEquals(edit.getString(R.string.paidonly), shadowOf(dialog()).getMessage().toString());
		// Yes on the paid-only dialog starts a VIEW intent for the paid app's store page.
		press(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.pelvovia.decaycalc", store.getDataString());
		// Row 1 is the seeded Cesium 137, and its unchanged name shows that the typed name was not
		// written.
		assertEquals("Cesium 137", CalcDbAdapter.getInstance().getIsotopeName(1));
	}
}
