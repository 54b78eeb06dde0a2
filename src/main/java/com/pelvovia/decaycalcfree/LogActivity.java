/*
 * Lists every stored log reading through a cursor-backed adapter and lets the user empty the log.
 * onCreate takes the shared CalcDbAdapter and calls fillData, which queries all logs and binds a
 * new adapter. doClear asks for confirmation, and a yes deletes all logs and then calls fillData
 * again.
 */
package com.pelvovia.decaycalcfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the readings stored by a tap on LOG, oldest first. Clear empties the log after a yes.
 */
public class LogActivity extends ListActivity 
{
	private CalcDbAdapter mDb;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logscreen);

		mDb = CalcDbAdapter.getInstance();

		fillData();
	}

	public void fillData() {
		Cursor c = mDb.fetchAllLogs();
		// The activity manages this cursor's life, deactivating and requerying it as the activity
		// stops and restarts.
		startManagingCursor(c);

		// Columns and view ids pair by position, so the entry text goes to logvalue and its date
		// to logdate.
		String[] from = new String[] { CalcDbAdapter.KEY_entry, CalcDbAdapter.KEY_entryDate };
		int[] to = new int[] { R.id.logvalue, R.id.logdate };

		setListAdapter(new SimpleCursorAdapter(this, R.layout.log_row, c, from, to));
	}

	public void doClear(View v) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // Only yes clears; no just dismisses the dialog.
		        if (which == DialogInterface.BUTTON_POSITIVE) {
		        	mDb.deleteAllLogs();
		        	// Rebinding makes the list read the emptied table after the delete.
		        	LogActivity.this.fillData();
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ConfirmClear)
			.setPositiveButton(R.string.yes, dialogClickListener)
		    .setNegativeButton(R.string.no, dialogClickListener).show();
	}
}
