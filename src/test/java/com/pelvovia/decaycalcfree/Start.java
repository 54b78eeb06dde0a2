package com.pelvovia.decaycalcfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test of the app: Robolectric is the app's Android host here. It launches
 * the launcher activity as Android's launcher would, taps the keys whose tags -Dtaps names, prints
 * the display and status lines and writes a screenshot to -Dshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		for (String tag : System.getProperty("taps", "").trim().split("\\s+")) {
			if (!tag.isEmpty()) {
				root.findViewWithTag(tag).performClick();
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println(((android.widget.TextView) activity.findViewById(R.id.textView1)).getText());
		System.out.println(((android.widget.TextView) activity.findViewById(R.id.textViewStatus)).getText());
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		String path = System.getProperty("shot", "target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}
