package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.StandInService;

/**
 * The host's part for the tests and the start command: the web-service stand-in, and the main
 * looper run while the app's worker threads answer through their Handlers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	/** What the stand-in's SMS gateway printed, as a person reads it off the output. */
	private static final StringBuffer printed = new StringBuffer();

	@BeforeClass
	public static void startService() {
		// @BeforeClass runs once per test class. The check keeps a second Tee from wrapping the
		// first, which would record each line twice.
		if (!(System.out instanceof Tee)) {
			System.setOut(new Tee(System.out));
		}
		StandInService.start();
	}

	/** The last SMS printed for mobile: its code, or the new password it carried. */
	public static String lastSms(String mobile) {
		// Matches "[SMS] to <mobile>: <word> <value>" and keeps the value. The last match wins, or
		// null if there is none. mobile is used in the pattern as written.
		Matcher m = Pattern.compile("\\[SMS\\] to " + mobile + ": \\S+ (\\S+)").matcher(printed);
		String last = null;
		while (m.find()) {
			last = m.group(1);
		}
		return last;
	}

	private static class Tee extends PrintStream {
		Tee(PrintStream out) {
			// Flushes on every println.
			super(out, true);
		}

		@Override
		public void println(String line) {
			printed.append(line).append('\n');
			super.println(line);
		}
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	public static boolean waitUntil(BooleanSupplier done) {
		// At most 200 rounds of 50 ms, about ten seconds plus the idling. The check follows each
		// idle, so a condition already met returns without sleeping.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The screen that from started last, of class cls, created and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// This takes the intent off the queue, so a second call sees the one started before it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
