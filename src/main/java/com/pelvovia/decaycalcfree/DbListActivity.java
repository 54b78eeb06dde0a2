/*
 * Lists every isotope row, sorted by the column named in the SortPreference setting, with a radio
 * button per row for choosing an isotope. The chosen row id lives in isotopePreferenceId while the
 * screen is open. It is written to the IsotopePreference setting as text only by setIsotope, which
 * save and the delete path call, while cancel rereads the stored value and closes. Edit and add
 * open DbEditActivity with the chosen id or -1, and delete asks for confirmation before removing
 * the chosen row.
 */
package com.pelvovia.decaycalcfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class DbListActivity extends ListActivity 
{
	/**
	 * Must equal a row's _id for that row's radio button to show as checked; see bindView.
	 */
	Long isotopePreferenceId = 0L; 
	private CalcDbAdapter mDb;
	private dbEditCursorAdapter isotopes;
	public static final String EXTRA_ID = "id";
	private static final String EXTRA_ISOTOPE = "isotopePreferenceId";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dbeditlist);
        
        if (savedInstanceState != null) {
        	this.onRestoreInstanceState(savedInstanceState);
        } else {
            // The setting holds the id as text, defaulting to "1"; a non-numeric value makes
            // parseLong throw.
            isotopePreferenceId = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("IsotopePreference", "1"));        
        }

        mDb = CalcDbAdapter.getInstance();
		
		fillData();		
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
		fillData();
		super.onPrepareDialog(id,dialog);
	}
	
    public void fillData() {
    	// The setting's value is passed straight to the query as its ORDER BY clause, so it must
    	// name a column of the isotope table; the default sorts by name.
    	String orderBy = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("SortPreference", "name");
    	
        Cursor c = mDb.fetchAllIsotopes(orderBy);
        // Each call builds a new cursor and adapter; the activity handles the managed cursor over
        // its lifecycle.
        startManagingCursor(c);
        
        String[] from = new String[] { CalcDbAdapter.KEY_weight, CalcDbAdapter.KEY_element ,CalcDbAdapter.KEY_name, CalcDbAdapter.KEY_halflife, CalcDbAdapter.KEY_unit };
        int[] to = new int[] { R.id.dbWeight,R.id.dbElement, R.id.dbName, R.id.dbHalfLife, R.id.dbUnit };
        
        isotopes = 
                new dbEditCursorAdapter(this,R.layout.dbedit_row, c, from, to);
                
        setListAdapter(isotopes);
    }
    
	public void doSelect(View v){
		// The tag is the row id that bindView stored on this radio button; redrawing rebinds every
		// row so only the matching button stays checked.
		isotopePreferenceId = (Long) v.getTag();
		
		getListView().invalidateViews();
	}

	public void doCancel(View v){
		// Dropping the unsaved choice leaves the stored setting unchanged.
		isotopePreferenceId = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("IsotopePreference", "1"));
		finish();
	}

	public void doEdit(View v) {
		Intent i = new Intent(this, DbEditActivity.class);
		i.putExtra(EXTRA_ID, isotopePreferenceId);
		startActivity(i);
	}
	
	public void doAdd(View v) {
		Intent i = new Intent(this, DbEditActivity.class);
		i.putExtra(EXTRA_ID, -1);
		startActivity(i);
		fillData();
		getListView().invalidateViews();
	}

	public void doDelete(View v) {
		// With a single row left nothing happens, so the table never becomes empty through this
		// screen.
		if (mDb.IsotopeCount()>1){
			String isotopeName = mDb.getIsotopeName(isotopePreferenceId);
			
			String ConfirmationString = getString(R.string.ConfirmDelete) + " " + isotopeName +"?";
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	if (mDb.deleteIsotope(isotopePreferenceId)){
			        		Toast.makeText(getApplicationContext(), R.string.deletecomplete,Toast.LENGTH_SHORT).show();
			        	} else {
			        		Toast.makeText(getApplicationContext(),R.string.cannotdelete,Toast.LENGTH_SHORT).show();
			        	}
						// The list is rebuilt before the check below so that getItemId(0) reads
						// the refreshed rows; since more than one row existed, at least one
						// remains at position 0.
						DbListActivity.this.fillData();
						// When the checked id is no longer a row, the selection and the stored
						// preference move to the first isotope listed
						Cursor checked = mDb.fetchIsotope(isotopePreferenceId);
						if (checked.getCount() == 0){
							// Writes the new id to the setting at once, without waiting for save.
							setIsotope(isotopes.getItemId(0));
						}
						checked.close();
						DbListActivity.this.getListView().invalidateViews();
			        	break;
			
			        case DialogInterface.BUTTON_NEGATIVE:
			            // Do nothing
			            break;
			        }
			    }
			};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(ConfirmationString)
				.setPositiveButton(R.string.yes, dialogClickListener)
			    .setNegativeButton(R.string.no, dialogClickListener).show();
		}
	}

	private void setIsotope(long isotope) {
		isotopePreferenceId = isotope;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// commit writes the preference synchronously, before finish can close the screen.
		prefs.edit().putString("IsotopePreference", Long.toString(isotope)).commit() ;
	}

	public void doSave(View v){
		setIsotope(isotopePreferenceId);

		getListView().invalidateViews();
		finish();
	}
	
	public class dbEditCursorAdapter extends SimpleCursorAdapter {

	      public dbEditCursorAdapter(Context context, int layout, Cursor c,String[] from, int[] to) {
	              super(context, layout, c, from, to);
	      }

	      @Override
	      public void bindView(View view, Context context, Cursor cursor) 
	      {
	              super.bindView(view, context, cursor);

	              // For example, with isotopePreferenceId 3 only the row whose _id is 3 gets a
	              // checked button; Long.equals compares values, not references.
	              Long id = cursor.getLong(cursor.getColumnIndex(CalcDbAdapter.KEY_ROWID));
	              RadioButton rb = (RadioButton) view.findViewById(R.id.selectButton);
	              if (rb != null) {
	            	  rb.setChecked(id.equals(isotopePreferenceId));
	            	  rb.setTag(id);
	              }
	              
	              String halfLifeUnit = cursor.getString(cursor.getColumnIndex(CalcDbAdapter.KEY_unit));
	              TextView unit = (TextView) view.findViewById(R.id.dbUnit);
	              if (unit != null) {
	            	  // Replaces the stored unit code that super.bindView put in this view with
	            	  // its display name.
	            	  unit.setText(getHalfLifeUnit(halfLifeUnit));
	              }
	           
	            }
	      
	      private String getHalfLifeUnit(String value)
	      {
	    	  Resources res = DbListActivity.this.getResources();
	  
	    	  String[] names = res.getStringArray(R.array.HalfLifeUnitNames);
	    	  String[] values = res.getStringArray(R.array.HalfLifeUnitValues); 
	    	  // HalfLifeUnitNames and HalfLifeUnitValues are parallel arrays, so values must be at
	    	  // least as long as names; an unmatched code is shown as stored.
	    	  for (int i = 0 ; i < names.length; i++)
	    	  {
	    		  if (values[i].equalsIgnoreCase(value))
	    		  {
	    			  return names[i];
	    		  }
	    	  }
	    	  return value;
	      }
	}	
}
