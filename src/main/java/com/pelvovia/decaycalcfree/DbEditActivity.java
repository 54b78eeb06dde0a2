/*
 * Shows one isotope row's weight, element, name, half-life and unit in editable fields. It reads
 * the row through the shared CalcDbAdapter instance, using the id passed in the starting intent,
 * and an id below zero leaves the fields empty. Cancel shows a toast and closes the screen. Save
 * only opens a yes/no dialog whose yes choice launches a market link through ACTION_VIEW, so this
 * screen writes no row.
 */
package com.pelvovia.decaycalcfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class DbEditActivity extends Activity 
{
	/**
	 * -1 marks a screen with no existing row to show; the id is saved and restored across
	 * recreation under EXTRA_ISOTOPE.
	 */
	Long isotopePreferenceId = -1L; 
	private CalcDbAdapter mDb;
	private static final String EXTRA_ISOTOPE = "isotopePreferenceId";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dbeditscreen);

        mDb = CalcDbAdapter.getInstance();
        
        // On recreation only the id is restored here; the fields are not refilled from the
        // database, so their contents come from the views' own restored state.
        if (savedInstanceState != null) {
        	this.onRestoreInstanceState(savedInstanceState);
        } else {
			Intent iIntent = getIntent();
		
			// DbListActivity sends -1 as the id when adding, so that path skips fillscreen.
			isotopePreferenceId = iIntent.getLongExtra(DbListActivity.EXTRA_ID, -1);

			if(isotopePreferenceId >= 0){
				fillscreen(isotopePreferenceId);
			}
        }		
	}	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	  isotopePreferenceId = savedInstanceState.getLong(EXTRA_ISOTOPE);
	  
	  mDb = CalcDbAdapter.getInstance();
	  
	  super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		outState.putLong(EXTRA_ISOTOPE, isotopePreferenceId);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id,dialog);
	}
	
	private void fillscreen(Long rowid) {
		try {			
			EditText dbWeight = (EditText) findViewById(R.id.dbWeight);
			EditText dbElement = (EditText) findViewById(R.id.dbElement);
			EditText dbName     = (EditText) findViewById(R.id.dbName);
			EditText dbHalfLife = (EditText) findViewById(R.id.dbHalfLife);
			Spinner dbUnit = (Spinner) findViewById(R.id.dbUnit);
		    
		    // fetchIsotope leaves the cursor on its first row; if no row matches, the getString
		    // calls throw and the catch below only prints the trace, leaving the fields as they
		    // were.
		    Cursor c = mDb.fetchIsotope(rowid); 
		    // The activity then owns the cursor and handles it over its lifecycle, so it is not
		    // closed here.
		    this.startManagingCursor(c);

			dbWeight.setText(c.getString(c.getColumnIndex(CalcDbAdapter.KEY_weight)));
			dbElement.setText(c.getString(c.getColumnIndex(CalcDbAdapter.KEY_element)));
			dbName.setText(c.getString(c.getColumnIndex(CalcDbAdapter.KEY_name)));
			// Half-life is read as a float, so a stored value such as 1925.1 is shown through
			// Float.toString.
			dbHalfLife.setText(Float.toString(c.getFloat(c.getColumnIndex(CalcDbAdapter.KEY_halflife))));
			
			// The stored unit code is matched case-insensitively against HalfLifeUnitValues, so
			// the spinner must list its entries in that array's order.
			int unitIndex = findUnitIndex(c.getString(c.getColumnIndex(CalcDbAdapter.KEY_unit)));
			dbUnit.setSelection(unitIndex);
			
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void doCancel(View v){
		Toast.makeText(getApplicationContext(), R.string.updatecancelled,Toast.LENGTH_SHORT).show();
		finish();
	}

	public void doSave(View v){
		paidOnly();
	}
	
	// Returns the position of the given unit value in the unit list, or -1 if not found
	private int findUnitIndex(String value)
	{
		String[] values = getResources().getStringArray(R.array.HalfLifeUnitValues); 
		for (int i = 0 ; i < values.length; i++)
		{
			if (values[i].equalsIgnoreCase(value))
			{
				return i;
			}
		}
		return -1;
	}
	
	private void paidOnly() 
	{
		String message = getString(R.string.paidonly);
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            // Launching can throw when nothing handles the market URI; the exception is
		            // only printed.
		            try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.pelvovia.decaycalc"));
						startActivity(intent);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
		            break;
		        }
		    }
		};
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(R.string.yes, dialogClickListener)
		    .setNegativeButton(R.string.no, dialogClickListener).show();
	}
}
