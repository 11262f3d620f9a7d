/*
 * Builds each activity through Robolectric's full lifecycle and polls for the intent it starts.
 * The chain ends at the first screen that starts nothing within its wait. That screen's window is
 * then walked for visible text and drawn into a bitmap. Drawing it needs native graphics, which
 * @GraphicsMode turns on, and the @Config qualifiers fix its size.
 */
package com.qz828.police;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the launcher activity of the manifest, or the activity
 * named by -Dactivity=, follows the screens it starts, then prints what the last one shows and
 * saves it as target/screen.png, on a phone's screen.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner extends Host {

	@Test
	public void run() throws Exception {
		String name = System.getProperty("activity");
		Intent intent = name == null
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.qz828.police")
				: new Intent().setClassName("com.qz828.police", name);
		Activity activity = null;
		while (intent != null) {
			System.out.println("== " + intent.getComponent().getClassName());
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			Intent next = null;
			// Each screen gets up to 40 polls. Each poll idles 250 ms of looper time and sleeps 50
			// ms of real time for background threads, about 10 s of simulated time in all.
			for (int i = 0; i < 40 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				Thread.sleep(50);
				next = shadowOf(activity).getNextStartedActivity();
			}
			intent = next;
		}
		View root = activity.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, so the whole window fits.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden view is skipped with its whole subtree. Texts print depth first, in child
		// order.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
