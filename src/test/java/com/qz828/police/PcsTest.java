package com.qz828.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qz828.common.JsonHttp;
import com.qz828.model.PicSelectModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webservice.StandInService;

public class PcsTest extends Host {

	/**
	 * Gives the text of the view with id on screen; the id must name a TextView or the cast fails.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the station tile of a fresh home screen; gives the screen it opens. */
	static <T extends Activity> T tile(Class<T> cls) {
		// A new home screen is built per call, so a favourite station stored since the last call
		// decides which screen the tile opens.
		final HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		// ll_items may be null or hidden at first, so both are checked before the tile is tapped.
		assertTrue(waitUntil(() -> home.findViewById(R.id.ll_items) != null && home.findViewById(R.id.ll_items).isShown()));
		home.findViewById(R.id.layout_baseplice).performClick();
		return next(home, cls);
	}

	/** Home tile, then the station in row of the unit's tab. */
	static PcsActivity station(int unit, int row) {
		PcsSelectActivity select = tile(PcsSelectActivity.class);
		final LinearLayout tabs = (LinearLayout) select.findViewById(R.id.layout_unit);
		// The unit tabs arrive after setup; three are expected, and unit must index one of them.
		assertTrue(waitUntil(() -> tabs.getChildCount() == 3));
		tabs.getChildAt(unit).performClick();
		// The station lists sit in layout_police in the same order as the tabs, so unit picks both
		// the tab and its list.
		ListView list = (ListView) ((LinearLayout) select.findViewById(R.id.layout_police)).getChildAt(unit);
		list.performItemClick(list.getChildAt(row), row, row);
		return next(select, PcsActivity.class);
	}

	/** Registers phone with the service and logs in on the login screen. */
	static void login(String phone) {
		// Registers through JsonHttp directly, so the account exists before the login screen
		// checks it; the password must match the one typed below.
		new JsonHttp().UserReg("UserReg", phone, "pw1234", "127.0.0.1");
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_mobile)).setText(phone);
		((EditText) login.findViewById(R.id.et_pwd)).setText("pw1234");
		login.findViewById(R.id.btn_login).performClick();
		// A successful login is seen as the login screen finishing.
		assertTrue(waitUntil(login::isFinishing));
	}

	/** The upload to method that the stand-in stored with field = value. */
	static StandInService.Upload uploaded(String method, String field, String value) {
		// Searches an array copy of the stored uploads and returns the first match, so a later
		// upload with the same value is never the one returned.
		for (StandInService.Upload upload : StandInService.uploads.toArray(new StandInService.Upload[0])) {
			if (method.equals(upload.method) && value.equals(upload.fields.get(field))) {
				return upload;
			}
		}
		// No match fails the test, naming the method and value.
		throw new AssertionError("no " + method + " with " + value);
	}

	/** Puts n small PNGs in the gallery as a device holds them: a MediaStore row and the file at its path. */
	static void gallery(int n) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (int i = 0; i < n; i++) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".png");
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			// Inserting returns the new row's URI, and querying DATA on it gives the file path the
			// provider assigned, where the picture is then written.
			Cursor cursor = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			cursor.moveToFirst();
			File file = new File(cursor.getString(0));
			cursor.close();
			// The folders on that path may not exist yet.
			file.getParentFile().mkdirs();
			// These are 40 by 30 pixels; picker relies on the width 40 to tell that a cell shows a
			// loaded picture.
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			// Each picture gets its own red level: i = 2 gives rgb(120, 90, 160).
			bitmap.eraseColor(Color.rgb(60 * i, 90, 160));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** The picker that from started, once its three gallery pictures are loaded. */
	static PicSelectActivity picker(Activity from) {
		PicSelectActivity picker = next(from, PicSelectActivity.class);
		final GridView grid = (GridView) picker.findViewById(R.id.gridview);
		// The third cell must exist and hold a bitmap 40 pixels wide before the picker counts as
		// loaded; the grid's cells are PicSelectModel views.
		assertTrue(waitUntil(() -> grid.getChildCount() == 3 && ((BitmapDrawable) ((PicSelectModel) grid.getChildAt(2))
				.getmImgView().getDrawable()).getBitmap().getWidth() == 40));
		return picker;
	}

	static void tap(PicSelectActivity picker, int position) {
		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	/** Picks the pictures at positions in the picker from started, and hands its result back. */
	static Intent pick(Activity from, int... positions) {
		// Peeking leaves the intent queued for picker to open while keeping it to match the result
		// to this request.
		Intent request = shadowOf(from).peekNextStartedActivity();
		PicSelectActivity picker = picker(from);
		for (int position : positions) {
			tap(picker, position);
		}
		picker.findViewById(R.id.finish).performClick();
		// receiveResult feeds the picker's result code and intent back to from as the answer to
		// request.
		shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The same result intent is returned so callers can inspect what was picked.
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void tileOpensUnitTabsWhoseStationOpensItsPage() {
		PcsSelectActivity select = tile(PcsSelectActivity.class);
		final LinearLayout tabs = (LinearLayout) select.findViewById(R.id.layout_unit);
		assertTrue(waitUntil(() -> tabs.getChildCount() == 3));
		// Tabs 0 and 2 carry the first and last unit names.
		assertEquals("城区分局", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("港区分局", ((TextView) tabs.getChildAt(2)).getText().toString());
		LinearLayout lists = (LinearLayout) select.findViewById(R.id.layout_police);
		// The first unit's list is shown with three stations before any tab is tapped.
		assertEquals(3, ((ListView) lists.getChildAt(0)).getCount());
		tabs.getChildAt(1).performClick();
		assertEquals(View.GONE, lists.getChildAt(0).getVisibility());
		ListView list = (ListView) lists.getChildAt(1);
		assertTrue(list.isShown());
		// The list was only just shown and has no row views yet; populateItems builds them so
		// getChildAt works.
		shadowOf(list).populateItems();
		assertEquals("工业园派出所", ((TextView) list.getChildAt(0).findViewById(R.id.tv_police)).getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(select).peekNextStartedActivity();
		// Row 1 of unit 1 passes station id 105 as a string extra.
		assertEquals("105", intent.getStringExtra("policeid"));
		assertEquals("新区派出所", text(next(select, PcsActivity.class), R.id.tv_police));
	}

	@Test
	public void myStationIsStoredOpenedByTheTileAndReturnedAtLogin() {
		// The user logs in first, since setting a station needs a known user, as the next test
		// checks.
		login("13600000011");
		PcsActivity station = station(1, 0);
		station.findViewById(R.id.pcs_fav).performClick();
		// The toast comes only after the service answers, hence the wait; unit 1 row 0 is station
		// 104.
		assertTrue(waitUntil(() -> "已设为我的派出所".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		SharedPreferences user = station.getSharedPreferences("User", Context.MODE_PRIVATE);
		assertEquals("104", user.getString("favpolice", null));

		// With favpolice stored, the tile skips the unit tabs and opens the station page directly.
		final PcsActivity mine = tile(PcsActivity.class);
		assertEquals("104", mine.getIntent().getStringExtra("policeid"));
		// Only the id is passed, so the name shown must come from loading the station.
		assertNull(mine.getIntent().getStringExtra("policename"));
		assertTrue(waitUntil(() -> "工业园派出所".equals(text(mine, R.id.tv_police))));

		// Clearing the preferences drops the local copy, and logging in again must bring back 104
		// from the service.
		user.edit().clear().commit();
		login("13600000011");
		assertEquals("104", user.getString("favpolice", null));
	}

	@Test
	public void settingMyStationNeedsAKnownLoginAndTheTileTakesZeroAsNone() {
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("User", Context.MODE_PRIVATE);
		// A stored 0 must count as no station, so the tile still opens the unit tabs inside
		// station(2, 0).
		user.edit().putString("favpolice", "0").commit();
		final PcsActivity station = station(2, 0);
		station.findViewById(R.id.pcs_fav).performClick();
		// No userid is stored, so the tap is refused at once and the login screen is started.
		assertEquals("登录后才能设置我的派出所", ShadowToast.getTextOfLatestToast());
		next(station, UserLoginActivity.class);

		// 99999 was never registered, so the request fails and the stored 0 is left as it was.
		user.edit().putString("userid", "99999").commit();
		station.findViewById(R.id.pcs_fav).performClick();
		assertTrue(waitUntil(() -> "设置失败，请稍后再试".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
		assertEquals("0", user.getString("favpolice", null));
	}

	@Test
	public void offlineStationScreensSayNoConnection() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		String none = RuntimeEnvironment.getApplication().getString(R.string.not_connect);
		for (Class<? extends Activity> cls : new Class[] { PcsSelectActivity.class, XstgActivity.class, JzzblActivity.class }) {
			// The toasts are cleared for each screen, so the latest toast belongs to this one.
			ShadowToast.reset();
			Activity screen = Robolectric.buildActivity(cls).create().get();
			// Activity's own lifecycle methods set mCalled, so true here shows the screen called
			// through to its superclass even though it finishes during create.
			assertTrue(cls.getSimpleName(), ReflectionHelpers.<Boolean>getField(screen, "mCalled"));
			assertEquals(none, ShadowToast.getTextOfLatestToast());
			assertTrue(screen.isFinishing());
		}
		// The news list is only checked for that superclass call while offline.
		Activity list = Robolectric.buildActivity(PoliceNewsListActivity.class).create().get();
		assertTrue(ReflectionHelpers.<Boolean>getField(list, "mCalled"));
		// The station page instead stays open and shows the no-connection text in errMsg.
		Activity station = Robolectric.buildActivity(PcsActivity.class, new Intent().putExtra("policeid", "105")).setup().get();
		assertEquals(none, text(station, R.id.errMsg));
		assertFalse(station.isFinishing());
	}
}
