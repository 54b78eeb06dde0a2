package com.pelvovia.decaycalcfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the UnitPreference and SortPreference settings that DecaycalcFree and DbListActivity read.
 */
public class DecayCalcSettings extends PreferenceActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
