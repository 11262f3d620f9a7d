/*
 * Robolectric tests of the user menu that MainActivity's right button opens. The menu's rows are
 * checked in three states: logged out, logging in from the menu, and logged in through the "User"
 * preferences written directly. openRightMenu builds the activity, opens the menu and proves the
 * user row is visible. clickAndNext taps a row and turns the Intent it started into one string to
 * compare. Each click's Intent is taken off the shadow's started-activity queue in turn, so every
 * click that starts something must be read before the next one, or a later assertion sees the
 * wrong Intent.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The right menu of MainActivity (RightUserFragment), the user menu. */
public class MainRightMenuTest extends Host {

	static MainActivity openRightMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_right).performClick();
		MainMenuTest.settle();
		// isShown is true only when the row and all its ancestors are visible, so this proves the
		// menu itself is open, not just that the row exists in the layout.
		assertTrue(main.findViewById(R.id.tr_user).isShown());
		return main;
	}

	/**
	 * Explicit Intents give their class name; implicit ones give the action, a space and the data,
	 * e.g. ACTION_VIEW followed by the page address. If the click started nothing, next is null
	 * and the call throws NullPointerException.
	 */
	static String clickAndNext(MainActivity main, int id) {
		main.findViewById(id).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString();
	}

	@Test
	public void loggedOutMenuOpensLoginAndRecordsAndAsksToLogInForFavouritesAndComments() {
		MainActivity main = openRightMenu();
		assertEquals("1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
		main.findViewById(R.id.tr_user).performClick();
		// Logged out, the user row must start something with isOpen set to true; its target class
		// is not checked here.
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("isOpen", false));
		main.findViewById(R.id.tr_ask).performClick();
		Intent asks = shadowOf(main).getNextStartedActivity();
		assertEquals(AnswerListActivity.class.getName(), asks.getComponent().getClassName());
		// The ask row opens the answer list for type 1, the same typeId the ask tab later passes
		// to AnswerDetailActivity.
		assertEquals(1, asks.getIntExtra("typeId", 0));
		assertEquals(AnswerMailActivity.class.getName(), clickAndNext(main, R.id.tr_mail));
		assertEquals(SettingActivity.class.getName(), clickAndNext(main, R.id.tr_setting));

		// rows and asked are parallel arrays. Each row is tapped twice: the negative button must
		// start nothing, and the positive one must start UserLoginActivity with isOpen set.
		int[] rows = { R.id.tr_fav, R.id.tr_comment };
		String[] asked = { "登录后才能查看收藏，是否登录？", "登录后才能查看评论，是否登录？" };
		for (int i = 0; i < 2; i++) {
			main.findViewById(rows[i]).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(asked[i], shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertNull(shadowOf(main).getNextStartedActivity());
			main.findViewById(rows[i]).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			MainMenuTest.settle();
			Intent login = shadowOf(main).getNextStartedActivity();
			assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
			assertTrue(login.getBooleanExtra("isOpen", false));
		}

		// links and pages are parallel. Each link must open an http address with ACTION_VIEW, and
		// the address must contain its page fragment. The assertion message is the opened string,
		// so a failure shows what was really opened.
		int[] links = { R.id.tr_tongqu, R.id.tr_car, R.id.tr_traffic, R.id.tr_airport, R.id.tr_computer, R.id.tr_higyway };
		String[] pages = { "fid=248", "searchclwf.jsp", "searchwfjf.jsp", "crj.jsp", "secondIdschedule.jsp", "ggdh.aspx" };
		for (int i = 0; i < links.length; i++) {
			String opened = clickAndNext(main, links[i]);
			assertTrue(opened, opened.startsWith(Intent.ACTION_VIEW + " http://") && opened.contains(pages[i]));
		}
	}

	@Test
	public void loggingInFromTheMenuReopensItShowingTheUser() {
		// The account exists before the menu opens. The same phone number is used to log in and is
		// then expected as the shown name.
		UserAccountTest.register(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), "13900010013");
		MainActivity main = openRightMenu();
		main.findViewById(R.id.tr_fav).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainMenuTest.settle();
		UserLoginActivity login = next(main, UserLoginActivity.class);
		assertTrue(UserAccountTest.login(login, "13900010013", "pw"));
		// peekNextStartedActivity reads the Intent without taking it off the queue, so the next
		// call can still use it to build the reopened MainActivity.
		assertTrue((shadowOf(login).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		MainActivity again = next(login, MainActivity.class);
		MainMenuTest.settle();
		assertTrue(again.findViewById(R.id.tr_user).isShown());
		// After this login the name row shows the phone number the account was registered with.
		assertEquals("13900010013", ((TextView) again.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(UserCenterActivity.class.getName(), clickAndNext(again, R.id.tr_user));
	}

	@Test
	public void loggedInMenuShowsNickAndOpensUserCentreFavouritesAndComments() {
		// logged in as the app keeps it after UserLoginActivity
		RuntimeEnvironment.getApplication().getSharedPreferences("User", Context.MODE_PRIVATE).edit()
				.putString("userid", "1001").putString("nick", "警民一家").putString("faceurl", "").commit();
		// commit writes the preferences synchronously before MainActivity is built, so the menu
		// reads the nick and user id at once. The rows that asked to log in before now open their
		// own screens.
		MainActivity main = openRightMenu();
		assertEquals("警民一家", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(UserCenterActivity.class.getName(), clickAndNext(main, R.id.tr_user));
		assertEquals(MyCollectActivity.class.getName(), clickAndNext(main, R.id.tr_fav));
		assertEquals(MyCommentActivity.class.getName(), clickAndNext(main, R.id.tr_comment));
	}
}
