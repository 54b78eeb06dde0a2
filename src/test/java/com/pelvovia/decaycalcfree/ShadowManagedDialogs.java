package com.pelvovia.decaycalcfree;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host glue, not app code. Robolectric's own showDialog prepares a managed dialog before the dialog
 * is created, and only at its first show. Android creates it first and prepares it at every show,
 * as DecaycalcFree's date dialog expects; this shadow does what Android does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	private final Map<Integer, Dialog> dialogs = new HashMap<>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		try {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				dialog = (Dialog) call("onCreateDialog", new Class<?>[] { int.class, Bundle.class }, id, args);
				if (dialog == null) {
					return false;
				}
				dialog.create();
				dialogs.put(id, dialog);
			}
			call("onPrepareDialog", new Class<?>[] { int.class, Dialog.class, Bundle.class }, id, dialog, args);
			dialog.show();
			return true;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	private Object call(String name, Class<?>[] types, Object... args) throws ReflectiveOperationException {
		Method m = Activity.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(realActivity, args);
	}
}
