/*
 * Robolectric tests walk the account screens against a local MusicServer: registering and
 * completing a profile, logging in and out from the settings, a new avatar from the gallery or the
 * camera, music cards of most played songs, and finding a listener of similar taste by a simulated
 * shake. Each test builds MainActivity, clicks through views by id, follows each newly started
 * screen with Screens.next and checks toasts, screen texts and the stored user from UserUtils.
 * Helpers such as type, login, list, count and returnResult come from Jobs; logIn and edit below
 * group repeated steps. The server is started before each test and stopped after it, followed by
 * Jobs.cleanUp.
 */
package com.fennelin.music.jobs;

import static com.fennelin.music.jobs.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennelin.music.MainActivity;
import com.fennelin.music.R;
import com.fennelin.music.Screens;
import com.fennelin.music.activity.MyAccountNagActivity;
import com.fennelin.music.activity.PlayActivity;
import com.fennelin.music.utils.UserUtils;
import com.google.common.base.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import musicserver.MusicServer;

/** Issue 11: accounts and profiles, music cards and people of similar taste. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private MusicServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.startForApp();
	}

	@After
	public void tearDown() {
		mServer.stop();
		cleanUp();
	}

	/** A new account from the login screen, then the profile: nick, sex, signature and avatar. */
	@Test
	public void registerThenCompleteProfile() throws Exception {
		// setup() runs the activity through create, start and resume, so its views can be clicked
		// at once.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboUser).performClick();
		main.findViewById(R.id.viewLogin).performClick();
		Activity login = Screens.next(main, 3000);
		login.findViewById(R.id.right).performClick();
		Activity register = Screens.next(login, 3000);
		type(register, R.id.etPhone, "13900000009");
		type(register, R.id.etPwd, "secret99");
		register.findViewById(R.id.btnLogin).performClick();
		// one answer at a time: the dialog stays up until the profile is made too
		long end = System.currentTimeMillis() + 5000;
		// Runs the main looper one task at a time until the success toast shows or 5 s pass,
		// checking before each task that the progress dialog is still up; when the looper is idle
		// it sleeps 10 ms so that background answers can be posted.
		while (!"注册成功".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// A timeout in the loop above fails here.
		assertToast("注册成功");
		returnResult(register, login);
		// Handing the register result back finishes the login screen as well.
		assertTrue(login.isFinishing());
		// The screen that register starts next is the profile screen.
		Activity nag = Screens.next(register, 3000);
		assertTrue(nag instanceof MyAccountNagActivity);
		// The expected default nick carries 0009, the last four digits of the phone number typed
		// above.
		assertTrue(Screens.texts(nag).toString(), Screens.texts(nag).contains("乐迷0009"));

		edit(nag, R.id.viewNick, R.id.etNickName, "周末听众");
		nag.findViewById(R.id.viewSex).performClick();
		Activity sex = Screens.next(nag, 3000);
		sex.findViewById(R.id.viewGirl).performClick();
		sex.findViewById(R.id.right).performClick();
		assertToast("修改成功");
		returnResult(sex, nag);
		edit(nag, R.id.viewSignature, R.id.etSignature, "早起听歌");
		// Saving before an avatar is set shows the incomplete-profile toast and keeps the screen
		// open.
		nag.findViewById(R.id.right).performClick();
		assertToast("还有资料没有完善哦");

		// the avatar from the gallery
		nag.findViewById(R.id.viewLogo).performClick();
		// The dialog's left button starts the gallery pick for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
		Intent pick = shadowOf(nag).getNextStartedActivityForResult().intent;
		Uri picture = Uri.parse("content://media/picture/1");
		// The content resolver gets a four-byte stream for this Uri, so reading the picked picture
		// succeeds.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picture,
				new Supplier<InputStream>() {
					public InputStream get() {
						return new ByteArrayInputStream(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
					}
				});
		// The pick result carries the picture's Uri as its data.
		shadowOf(nag).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		Screens.settle(1000);
		// The avatar is uploaded and the stored user's picture URL then points under /app/avatar/.
		assertTrue(UserUtils.getUserInfo(nag, false).getPicUrl().contains("/app/avatar/"));
		assertEquals("周末听众", UserUtils.getUserInfo(nag, false).getNickName());
		assertTrue(Screens.texts(nag).containsAll(Arrays.asList("周末听众", "女", "早起听歌")));
		// With every field filled in, saving now finishes the profile screen.
		nag.findViewById(R.id.right).performClick();
		assertTrue(nag.isFinishing());
	}

	/** Log in from the Me tab, out and in again in the settings; a new avatar from the camera. */
	@Test
	public void loginLogoutAndAvatar() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboUser).performClick();
		main.findViewById(R.id.viewLogin).performClick();
		logIn(Screens.next(main, 3000));
		Screens.settle(500);
		// After login the Me tab shows the account's nick.
		assertTrue(Screens.texts(main).contains("晚风听众"));

		main.findViewById(R.id.left).performClick();
		Activity settings = Screens.next(main, 3000);
		TextView name = (TextView) settings.findViewById(R.id.tvNickName);
		View logout = settings.findViewById(R.id.btnExitLogin);
		// The settings show the phone number in the name field.
		assertEquals("13800000001", name.getText().toString());
		logout.performClick();
		assertToast("已经退出登陆");
		// Logging out puts a placeholder in the name field and hides the logout button.
		assertEquals("未登录", name.getText().toString());
		assertEquals(View.GONE, logout.getVisibility());
		settings.findViewById(R.id.reAccount).performClick();
		logIn(Screens.next(settings, 3000));
		Screens.settle(500);
		assertEquals("13800000001", name.getText().toString());
		assertEquals(View.VISIBLE, logout.getVisibility());

		settings.findViewById(R.id.reAccount).performClick();
		Activity account = Screens.next(settings, 3000);
		String before = UserUtils.getUserInfo(account, false).getPicUrl();
		account.findViewById(R.id.viewLogo).performClick();
		// The right button of the dialog starts the camera for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
		Intent camera = shadowOf(account).getNextStartedActivityForResult().intent;
		// A camera result carries a 160×120 bitmap in the "data" extra.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		shadowOf(account).receiveResult(camera, Activity.RESULT_OK, photo);
		Screens.settle(1000);
		String after = UserUtils.getUserInfo(account, false).getPicUrl();
		// The new URL must lie under /app/avatar/1_ and differ from the URL before.
		assertTrue(after, after.contains("/app/avatar/1_") && !after.equals(before));

		// the login name saved before the stored user is read keeps that user
		login(2, "雨季");
		// Saving user 2's phone number after user 2 has been stored keeps user 2 as the stored
		// user, with that name.
		UserUtils.saveUserName("13800000002");
		assertEquals(2, UserUtils.getUserInfo(account, false).getUserId());
		assertEquals("13800000002", UserUtils.getUserInfo(account, false).getUserName());
	}

	/** My music card lists my most played songs, plays one and shares the first three; another user's card too. */
	@Test
	public void musicCards() throws Exception {
		login(1, "晚风听众");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboUser).performClick();
		main.findViewById(R.id.reMyCard).performClick();
		Activity mine = Screens.next(main, 3000);
		ListView songs = list(mine);
		// My card lists 8 songs.
		assertEquals(8, count(songs, 8));
		clickRow(songs, 0);
		assertEquals(PlayActivity.class.getName(), nextIntent(mine).getComponent().getClassName());
		// Tapping a row starts PlayActivity and makes that row's song the one playing.
		assertEquals(song(songs, 0), playing());
		mine.findViewById(R.id.right).performClick();
		String shared = nextIntent(mine).getStringExtra("KEY_SONGS");
		// The shared text starts with the first song, quoted, and its play count of 21, and has no
		// trailing comma after the last song.
		assertTrue(shared, shared.startsWith("“" + playing() + "”21次,“") && !shared.endsWith(","));

		// the card of a topic's creator
		Activity topic = topic(2);
		// Clicks the creator's picture in row 1 of topic 2's list to open that user's card.
		list(topic).getAdapter().getView(1, null, list(topic)).findViewById(R.id.imgAuth).performClick();
		Activity his = Screens.next(topic, 3000);
		assertTrue(Screens.texts(his).contains("雨季"));
		ListView hisSongs = list(his);
		// The other user's card lists 4 songs, and tapping row 1 plays that row's song.
		assertEquals(4, count(hisSongs, 4));
		clickRow(hisSongs, 1);
		nextIntent(his);
		assertEquals(song(hisSongs, 1), playing());
	}

	/** Shaking the phone finds a listener of similar taste, plays their songs and lists the songs both like. */
	@Test
	public void similarTaste() throws Exception {
		login(1, "晚风听众");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rboUser).performClick();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric has no accelerometer by default; one is added so that the shake screen can
		// register a listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		main.findViewById(R.id.reRock).performClick();
		Activity rock = Screens.next(main, 3000);
		// A resting reading with gravity on z alone, then a reading with large x and y, so the
		// listeners see a sudden change between two events.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, 9.8f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 14, 12, 9.8f }).build());
		Activity match = Screens.next(rock, 3000);
		// The match screen shows the other listener and a 16% similarity.
		assertTrue(Screens.texts(match).containsAll(Arrays.asList("雨季", "相似度16%")));
		ListView songs = list(match);
		clickRow(songs, 0);
		nextIntent(match);
		assertEquals(song(songs, 0), playing());

		match.findViewById(R.id.llSimilar).performClick();
		Activity similar = Screens.next(match, 3000);
		// The screen of songs both like shows the same 16%, lists 2 songs and plays the one
		// tapped.
		assertEquals("16%", ((TextView) similar.findViewById(R.id.tvNum)).getText().toString());
		ListView both = list(similar);
		assertEquals(2, count(both, 2));
		clickRow(both, 1);
		nextIntent(similar);
		assertEquals(song(both, 1), playing());
	}

	private static void logIn(Activity login) throws Exception {
		// Fixed phone number and password of user 1 on the local server.
		type(login, R.id.etPhone, "13800000001");
		type(login, R.id.etPwd, "fennelin1");
		login.findViewById(R.id.btnLogin).performClick();
		assertToast("登录成功");
		// A successful login closes the login screen.
		assertTrue(login.isFinishing());
	}

	/** Opens a setting screen of the profile, types the new value and saves it. */
	private static void edit(Activity profile, int row, int field, String value) throws Exception {
		profile.findViewById(row).performClick();
		Activity setting = Screens.next(profile, 3000);
		type(setting, field, value);
		setting.findViewById(R.id.right).performClick();
		assertToast("修改成功");
		// Hands the finished setting screen's result back to the profile screen, where the new
		// value appears.
		returnResult(setting, profile);
	}
}
