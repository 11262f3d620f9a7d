/*
 * Drives the account screens as a user would: registering with an SMS code, logging in, resetting
 * a forgotten password, the user tab and centre, and changing profile, password, phone and avatar.
 * The helpers chain together. userTab builds the home screen into the shared field home, and
 * signIn opens login from there. register goes through the registration screen and comes back to
 * login, and back replays the home screen's lifecycle to show the new state. Codes are read back
 * with lastSms and server records through StandInService. Each test uses its own phone, because a
 * registered phone cannot register again.
 */
package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInService;

/** The account jobs, from the user tab of the home screen. Phones 13900010xxx. */
public class UserAccountTest extends Host {

	/**
	 * Set by every userTab call and read by back, signIn and the tests; it holds only the home
	 * screen built most recently.
	 */
	static ActivityController<HomePageActivity> home;

	/** The home screen, on the user tab a person taps. */
	static HomePageActivity userTab() {
		// setup runs the activity through create, start and resume.
		home = Robolectric.buildActivity(HomePageActivity.class).setup();
		((FragmentTabHost) home.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		assertTrue(home.get().findViewById(R.id.lv_userhome).isShown());
		return home.get();
	}

	/** Back on the home screen from the screens above it. */
	static HomePageActivity back() {
		// Pausing and resuming makes the home screen show the saved user state again; the tests
		// read tv_name after this call to see a login or a logout.
		return home.pause().resume().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static boolean toast(String s) {
		// Returns false when no toast has been shown, since equals on null gives false.
		return s.equals(ShadowToast.getTextOfLatestToast());
	}

	static String dialog() {
		// A dialog must have been shown before this is called.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static SharedPreferences user(Activity a) {
		// Mode 0 is MODE_PRIVATE; login writes Phone, nick, userid and favpolice here.
		return a.getSharedPreferences("User", 0);
	}

	/** Asks the code for phone on the registration screen and types it with the passwords. */
	static void fillReg(UserRegActivity reg, String phone, String pwd) {
		// The code last texted to this phone, if any, so that the wait below accepts only a new
		// one.
		String before = lastSms(phone);
		type(reg, R.id.et_mobile, phone);
		reg.findViewById(R.id.btn_code).performClick();
		assertTrue(waitUntil(() -> lastSms(phone) != null && !lastSms(phone).equals(before)));
		// The code just texted is typed in, so the form holds a valid code.
		type(reg, R.id.et_code, lastSms(phone));
		type(reg, R.id.et_pwd, pwd);
		type(reg, R.id.et_pwd2, pwd);
	}

	/** Logs in on the login screen; true when it closed. */
	static boolean login(UserLoginActivity login, String phone, String pwd) {
		type(login, R.id.et_mobile, phone);
		type(login, R.id.et_pwd, pwd);
		// Cleared so the wait sees the toast of this attempt rather than an older one.
		ShadowToast.reset();
		login.findViewById(R.id.btn_login).performClick();
		// Every attempt, good or bad, ends with a toast.
		assertTrue(waitUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		// Only a successful login closes the screen.
		return login.isFinishing();
	}

	/** Registers phone with password "pw" from the login screen; gives the login screen registration leads to. */
	static UserLoginActivity register(UserLoginActivity login, String phone) {
		login.findViewById(R.id.btn_reg).performClick();
		UserRegActivity reg = next(login, UserRegActivity.class);
		fillReg(reg, phone, "pw");
		reg.findViewById(R.id.btn_submit).performClick();
		// Registration has succeeded once it starts the login screen.
		assertTrue(waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null));
		return next(reg, UserLoginActivity.class);
	}

	/** Registers phone and logs in, from the user tab; gives the home screen resumed. */
	static HomePageActivity signIn(String phone) {
		// For a guest, the user row opens the login screen.
		userTab().findViewById(R.id.tr_user).performClick();
		// The chain registers the phone, logs in with "pw" and requires the login screen to close.
		assertTrue(login(register(next(home.get(), UserLoginActivity.class), phone), phone, "pw"));
		return back();
	}

	@Test
	public void registrationSendsCodeCountsDownAndLeadsToLogin() {
		userTab().findViewById(R.id.tr_user).performClick();
		UserLoginActivity login = next(home.get(), UserLoginActivity.class);
		login.findViewById(R.id.btn_reg).performClick();
		UserRegActivity reg = next(login, UserRegActivity.class);
		// A number beginning 129 is refused on the spot with a dialog, before any code is sent.
		type(reg, R.id.et_mobile, "12900010001");
		reg.findViewById(R.id.btn_code).performClick();
		assertEquals("手机号码不正确！\n", dialog());

		fillReg(reg, "13900010001", "pw");
		// The code button stays disabled while the countdown runs.
		assertTrue(waitUntil(() -> !reg.findViewById(R.id.btn_code).isEnabled()));
		// The label reads 120 or 119 seconds, depending on whether the first tick has passed; the
		// label is also the message shown if the check fails.
		assertTrue(text(reg, R.id.btn_code), text(reg, R.id.btn_code).matches("重新获取验证码\\((120|119)秒\\)"));
		// 120 seconds of looper time end the countdown and restore the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertTrue(reg.findViewById(R.id.btn_code).isEnabled());
		assertEquals("获取验证码", text(reg, R.id.btn_code));
		reg.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> shadowOf(reg).peekNextStartedActivity() != null));
		next(reg, UserLoginActivity.class);

		// the same phone again: the code is right, the user exists
		UserRegActivity again = Robolectric.buildActivity(UserRegActivity.class).setup().get();
		fillReg(again, "13900010001", "pw");
		again.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> again.findViewById(R.id.errMsg) != null));
		assertEquals("该用户已经注册", text(again, R.id.errMsg));
	}

	@Test
	public void registrationChecksFormAndCode() {
		UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class).setup().get();
		reg.findViewById(R.id.btn_submit).performClick();
		// All four checks run at once. Unlike the other dialogs here, the last message has no
		// trailing newline.
		assertEquals("请填写手机号码！\n请填写验证码！\n请输入密码！\n请输入确认密码！", dialog());
		fillReg(reg, "13900010002", "pw");
		// A confirmation that differs from the password is refused before any request.
		type(reg, R.id.et_pwd2, "pw2");
		reg.findViewById(R.id.btn_submit).performClick();
		assertEquals("两次输入密码不一致！", dialog());

		type(reg, R.id.et_pwd2, "pw");
		// Prefixing x makes the code wrong while everything else stays valid.
		type(reg, R.id.et_code, "x" + lastSms("13900010002"));
		reg.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> reg.findViewById(R.id.errMsg) != null));
		assertEquals("验证码错误", text(reg, R.id.errMsg));
		// Back on the error view removes it and keeps the form.
		reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(reg.findViewById(R.id.errMsg));

		// A negative expiry makes every code count as expired. The finally block restores 120
		// seconds for later tests.
		StandInService.smsExpiryMillis = -1;
		try {
			type(reg, R.id.et_code, lastSms("13900010002"));
			reg.findViewById(R.id.btn_submit).performClick();
			assertTrue(waitUntil(() -> reg.findViewById(R.id.errMsg) != null));
			assertEquals("验证码已过期，请重新获取", text(reg, R.id.errMsg));
		} finally {
			StandInService.smsExpiryMillis = 120 * 1000;
		}
		reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(reg.findViewById(R.id.errMsg));
		// The first back only left the error view.
		assertFalse(reg.isFinishing());
		// With the form showing, back closes the screen.
		reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reg.isFinishing());
	}

	@Test
	public void loginStoresUserAndClosesAndLinksToRegistrationAndReset() {
		signIn("13900010003");
		SharedPreferences p = user(home.get());
		assertEquals("13900010003", p.getString("Phone", null));
		// After login the nick equals the phone, and userid parses to a number above 1000.
		assertEquals("13900010003", p.getString("nick", null));
		assertTrue(Integer.parseInt(p.getString("userid", null)) > 1000);
		assertEquals("", p.getString("favpolice", null));

		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// A wrong password leaves the screen open and shows a toast.
		assertFalse(login(login, "13900010003", "wrong"));
		assertTrue(toast("用户名或密码错误"));
		login.findViewById(R.id.btn_reg).performClick();
		next(login, UserRegActivity.class);
		login.findViewById(R.id.btn_getpwd).performClick();
		next(login, UserGetPwdActivity.class);
		// The first back here leaves the screen open, and a second back closes it.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNumericUserIdFromTheServiceLogsIn() throws Exception {
		UserLoginActivity login = register(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), "13900010014");
		// The users list is private and static, so it is reached by reflection.
		Field users = StandInService.class.getDeclaredField("users");
		users.setAccessible(true);
		for (JSONObject u : (List<JSONObject>) users.get(null)) {
			if ("13900010014".equals(u.getString("Phone"))) {
				// getInt parses the stored userid, and put stores it back as a JSON number. The
				// login must then handle a numeric userid as well as a string one.
				u.put("userid", u.getInt("userid"));
			}
		}
		assertTrue(login(login, "13900010014", "pw"));
		// The userid is still saved as a string of digits.
		assertTrue(Integer.parseInt(user(login).getString("userid", null)) > 1000);
	}

	@Test
	public void forgottenPasswordIsResetAndTexted() {
		userTab().findViewById(R.id.tr_user).performClick();
		UserLoginActivity login = register(next(home.get(), UserLoginActivity.class), "13900010004");
		login.findViewById(R.id.btn_getpwd).performClick();
		UserGetPwdActivity reset = next(login, UserGetPwdActivity.class);
		// A phone that was never registered gets a toast, and the screen stays open.
		type(reset, R.id.et_mobile, "13900010999");
		reset.findViewById(R.id.tv_submit).performClick();
		assertTrue(waitUntil(() -> toast("该手机号码尚未注册")));
		assertFalse(reset.isFinishing());

		type(reset, R.id.et_mobile, "13900010004");
		reset.findViewById(R.id.tv_submit).performClick();
		assertTrue(waitUntil(() -> reset.isFinishing()));
		assertTrue(toast("初始化密码成功，初始化后的密码稍候将发送到您的手机。"));
		// After a reset the old password fails, and the one texted to the phone logs in.
		assertFalse(login(login, "13900010004", "pw"));
		assertTrue(login(login, "13900010004", lastSms("13900010004")));
	}

	@Test
	public void userTabInvitesToLogInOrOpensTheCentre() {
		// A guest sees the login hint.
		HomePageActivity tab = userTab();
		assertEquals("点击登录", text(tab, R.id.tv_name));
		ListView rows = (ListView) tab.findViewById(R.id.lv_userhome);
		// Rows 1 and 2 need a login and only show a toast; row 3, settings, opens anyway.
		rows.performItemClick(null, 1, 1);
		assertTrue(toast("登陆后才能查看收藏"));
		rows.performItemClick(null, 2, 2);
		assertTrue(toast("登陆后才能查看评论"));
		rows.performItemClick(null, 3, 3);
		next(tab, SettingActivity.class);
		tab.findViewById(R.id.tr_user).performClick();
		next(tab, UserLoginActivity.class);

		tab = signIn("13900010005");
		assertEquals("13900010005", text(tab, R.id.tv_name));
		// The user row shows the default face drawable.
		assertEquals(R.drawable.u_face, shadowOf(((ImageView) tab.findViewById(R.id.user_face)).getDrawable()).getCreatedFromResId());
		// Once signed in, the user row opens the centre instead of the login screen.
		tab.findViewById(R.id.tr_user).performClick();
		next(tab, UserCenterActivity.class);
		((ListView) tab.findViewById(R.id.lv_userhome)).performItemClick(null, 1, 1);
		next(tab, MyCollectActivity.class);
	}

	@Test
	public void userCentreShowsUserOpensChangesAndLogsOut() {
		signIn("13900010006").findViewById(R.id.tr_user).performClick();
		UserCenterActivity centre = next(home.get(), UserCenterActivity.class);
		assertEquals("13900010006", text(centre, R.id.tv_name));
		assertEquals("13900010006", text(centre, R.id.tv_phone));
		int[] rows = { R.id.tr_info, R.id.tr_pwd, R.id.tr_phone, R.id.tr_face };
		Class<?>[] screens = { UserChangeInfoActivity.class, UserChangePwdActivity.class, UserChangePhoneActivity.class,
				UserChangeFaceActivity.class };
		// rows and screens pair by index. getNextStartedActivity takes each started intent off the
		// queue, so every pass checks the screen its own click started.
		for (int i = 0; i < rows.length; i++) {
			centre.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		}
		centre.findViewById(R.id.btn_logout).performClick();
		assertTrue(centre.isFinishing());
		// Logging out removes every User preference.
		assertTrue(user(centre).getAll().isEmpty());
		// After back, the home screen shows the login hint again.
		assertEquals("点击登录", text(back(), R.id.tv_name));
	}

	@Test
	public void profileIsFilledFromServiceSavedAndNickMustBeFree() throws InterruptedException {
		// This phone is registered first so that its nick, which defaults to the phone, is already
		// taken when 13900010007 tries it below.
		register(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), "13900010012");
		signIn("13900010007");
		UserChangeInfoActivity info = Robolectric.buildActivity(UserChangeInfoActivity.class).setup().get();
		// The form is filled from the service after the screen opens.
		assertTrue(waitUntil(() -> text(info, R.id.et_nick).length() > 0));
		assertEquals("13900010007", text(info, R.id.et_nick));
		type(info, R.id.et_nick, "");
		info.findViewById(R.id.btn_save).performClick();
		// The checks run one at a time: the nick first, then the gender.
		assertEquals("请输入昵称。\n", dialog());
		type(info, R.id.et_nick, "13900010012");
		info.findViewById(R.id.btn_save).performClick();
		assertEquals("请选择性别。\n", dialog());
		info.findViewById(R.id.rb_Female).performClick();
		info.findViewById(R.id.btn_save).performClick();
		// The service refuses a nick that is already in use.
		assertTrue(waitUntil(() -> toast("该昵称已被使用")));
		// Gives any late write a moment, so the check below shows the refused nick was not saved.
		Thread.sleep(300);
		assertEquals("13900010007", user(info).getString("nick", null));

		type(info, R.id.et_nick, "小王139");
		type(info, R.id.et_askname, "王芳");
		info.findViewById(R.id.btn_save).performClick();
		assertTrue(waitUntil(() -> info.isFinishing()));
		assertTrue(toast("修改个人资料成功。"));
		// A successful save also updates the nick in the preferences.
		assertEquals("小王139", user(info).getString("nick", null));
		UserChangeInfoActivity again = Robolectric.buildActivity(UserChangeInfoActivity.class).setup().get();
		// A new screen loads the saved profile back, the gender included.
		assertTrue(waitUntil(() -> text(again, R.id.et_askname).equals("王芳")));
		assertEquals("小王139", text(again, R.id.et_nick));
		assertTrue(((android.widget.RadioButton) again.findViewById(R.id.rb_Female)).isChecked());
	}

	@Test
	public void changedPasswordLogsIn() {
		signIn("13900010008");
		UserChangePwdActivity pwd = Robolectric.buildActivity(UserChangePwdActivity.class).setup().get();
		type(pwd, R.id.et_newpassword1, "new");
		// The mismatch is caught before any request is sent.
		type(pwd, R.id.et_newpasswrod2, "neu");
		pwd.findViewById(R.id.btn_submit).performClick();
		assertEquals("登录密码与确认密码不一致，请重新输入。\n", dialog());
		type(pwd, R.id.et_newpasswrod2, "new");
		pwd.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> pwd.isFinishing()));
		assertTrue(toast("修改密码成功。"));

		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// The old password no longer works.
		assertFalse(login(login, "13900010008", "pw"));
		assertTrue(login(login, "13900010008", "new"));
	}

	@Test
	public void phoneChangesWithItsSmsCode() {
		signIn("13900010009").findViewById(R.id.tr_user).performClick();
		// The centre is built from the intent the home screen started, so its controller can be
		// paused and resumed below.
		ActivityController<UserCenterActivity> centre = Robolectric.buildActivity(UserCenterActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		centre.get().findViewById(R.id.tr_phone).performClick();
		UserChangePhoneActivity phone = next(centre.get(), UserChangePhoneActivity.class);
		type(phone, R.id.et_mobile, "13900010010");
		phone.findViewById(R.id.btn_code).performClick();
		assertTrue(waitUntil(() -> lastSms("13900010010") != null));
		// A wrong code is refused with a toast, and the screen stays open.
		type(phone, R.id.et_code, "x");
		phone.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> toast("验证码错误")));
		type(phone, R.id.et_code, lastSms("13900010010"));
		phone.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitUntil(() -> phone.isFinishing()));
		assertTrue(toast("修改手机号成功。"));
		// Resuming the centre makes it show the new phone.
		assertEquals("13900010010", text(centre.pause().resume().get(), R.id.tv_phone));
		// The account now logs in with the new phone and the old password.
		assertTrue(login(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), "13900010010", "pw"));
	}

	@Test
	public void avatarScreenOpensThePickerAndUploadsNothing() {
		signIn("13900010011");
		ActivityController<UserChangeFaceActivity> face = Robolectric.buildActivity(UserChangeFaceActivity.class).setup();
		assertEquals(R.drawable.u_face, shadowOf(((ImageView) face.get().findViewById(R.id.user_face)).getDrawable()).getCreatedFromResId());
		face.get().findViewById(R.id.btn_uploadface).performClick();
		// The button starts a chooser that wraps a content pick of images.
		Intent chooser = shadowOf(face.get()).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		int uploads = StandInService.uploads.size();
		// Returning a picked file to the screen adds no upload to StandInService.
		shadowOf(face.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("file:///sdcard/face.jpg")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(uploads, StandInService.uploads.size());
	}
}
