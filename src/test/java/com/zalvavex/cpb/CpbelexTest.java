/*
 * Robolectric tests of the Cpbelex entry points against the HTTP server at SERVER. setUp clears
 * static state by reflection. Each test then calls init and uses settle() to wait for background
 * threads and run the tasks they posted to the main looper before asserting. Offline cases set the
 * http.proxyPort property to 1, which makes requests fail, and restore it in finally so later
 * tests can connect.
 */
package com.zalvavex.cpb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalvavex.cpb.model.Reward;
import com.zalvavex.cpb.model.Userinfo;
import com.zalvavex.util.ClassUtil;
import com.zalvavex.util.HttpUtils;
import com.zalvavex.util.ImageUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CpbelexTest {

	static final String SERVER = "http://cpb.adserver.example/";
	/**
	 * This is read when the test object is created, so an offline test can put it back.
	 */
	final String port = System.getProperty("http.proxyPort");
	/**
	 * Holds the gid of each reward handed to the callback, in order.
	 */
	final List<String> got = Collections.synchronizedList(new ArrayList<String>());
	final Cpbelex.CpbCallback callback = new Cpbelex.CpbCallback() {
		public void onFinish(Reward re) {
			got.add(re.getGid());
		}
	};
	Activity host;

	@Before
	public void setUp() throws Exception {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// Static fields outlive each test in the same JVM, so the app id, the uid and the cached
		// objects are cleared. ImageUtil's instance is also reset, so no bitmap cached by an
		// earlier test is reused.
		Cpbelex.appid = null;
		Userinfo.getInstance().setUserinfo(null);
		for (String name : new String[] { "cpb", "popupAdinfo", "instance", "CPBURL" }) {
			Field f = ("instance".equals(name) ? ImageUtil.class : Cpbelex.class).getDeclaredField(name);
			f.setAccessible(true);
			// Only CPBURL gets a value, SERVER + "api/"; every other listed field is set to null.
			f.set(null, "CPBURL".equals(name) ? SERVER + "api/" : null);	//the stand-in speaks plain HTTP
		}
	}

	/** runs the main looper until the SDK's threads are done */
	static void settle() throws InterruptedException {
		// Each round idles the looper, then looks for live threads named "Thread-", the default
		// name of threads created without a name, as in sendURL, ImageUtil and CpbActivity. It
		// repeats every 20 ms until none remain, then idles once more for tasks posted by the last
		// thread.
		for (boolean busy = true; busy; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t.getName().startsWith("Thread-");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void init(String app, Cpbelex.CpbCallback cb) throws InterruptedException {
		Cpbelex.init(host, app, cb);
		settle();
	}

	/** the stand-in's count of the log's hits, this one included */
	static int hits(String log) {
		return Integer.parseInt(HttpUtils.getStringFromUrl(SERVER + "log/" + log, 3));
	}

	View find(View parent, String id) {
		return parent.findViewById(ClassUtil.getIDfromR(host, "id", id));
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	CpbActivity cpbActivity() {
		// The list activity is built from the intent last started from the host, so it gets
		// whatever extras show() put there.
		return Robolectric.buildActivity(CpbActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	@Test
	public void initLoadsUidRewardsAndAds() throws Exception {
		init("a", callback);
		assertEquals("02:00:00:00:00:00", Userinfo.getInstance().getUserinfo());
		// rewards_all holds the reward answer as text; a list keyed by "b", the ad's target app,
		// shows that init fetched it.
		assertTrue(Cpbelex.rewards_all.contains("\"b\":["));
		Cpbelex.show();
		assertNotNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void tapRegistersRewardsEventAchievesThemCheckHandsThemOnce() throws Exception {
		init("a", callback);
		Cpbelex.show();
		CpbActivity list = cpbActivity();
		((ListView) shadowOf(list).getContentView()).performItemClick(null, 0, 0);
		settle();
		assertEquals(SERVER + "app/b", shadowOf(list).getNextStartedActivity().getDataString());
		// After the tap registered b's rewards, the test switches to app b and finishes event 7;
		// the next init as app a then hands gold and gems to the callback, in that order.
		init("b", null);
		Cpbelex.finishEvent("7");
		settle();
		init("a", callback);
		assertEquals(Arrays.asList("gold", "gems"), got);
		// The count staying at 2 shows that a reward already handed over is not handed over again.
		Cpbelex.check();
		settle();
		assertEquals(2, got.size());
	}

	@Test
	public void showListsAdsOrToastsWithoutServer() throws Exception {
		try {
			// Before init, show throws instead of doing nothing.
			Cpbelex.show();
			fail();
		} catch (RuntimeException e) {
			assertEquals("CPB is not initialized!", e.getMessage());
		}
		System.setProperty("http.proxyPort", "1");
		try {
			init("a", callback);
			Cpbelex.show();
			settle();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// With requests failing, show only toasts; once the port is restored, the next show opens
		// the list with two ads.
		assertEquals("Connect Failed", ShadowToast.getTextOfLatestToast());
		Cpbelex.show();
		settle();
		assertEquals(2, ((ListView) shadowOf(cpbActivity()).getContentView()).getAdapter().getCount());
	}

	@Test
	public void popAdShowsImageSendsLogsAndCloses() throws Exception {
		init("a", callback);
		int imp = hits("a/b/imp"), cpbclk = hits("a/b/cpbclk"), xdclk = hits("a/b/xdclk");
		Cpbelex.popAd();
		settle();
		PopupWindow pop = popup();
		ImageView img = (ImageView) find(pop.getContentView(), "adimage_cpb");
		// The drawable exists only after the image download and its posted callback have run,
		// which settle waited for.
		assertNotNull(img.getDrawable());
		// The count is two more than before: one impression sent by the popup plus this read
		// itself.
		assertEquals(imp + 2, hits("a/b/imp"));
		img.performClick();
		settle();
		// The tap adds one hit to each click log and this read adds another, hence + 2.
		assertEquals(cpbclk + 2, hits("a/b/cpbclk"));
		assertEquals(xdclk + 2, hits("a/b/xdclk"));
		assertEquals(SERVER + "app/b", shadowOf(host).getNextStartedActivity().getDataString());
		find(pop.getContentView(), "adpopcancel_btn").performClick();
		assertFalse(pop.isShowing());
	}

	@Test
	public void popExitAdCancelsOrCallsOk() throws Exception {
		init("a", callback);
		final int[] pressed = { 0 };
		Cpbelex.CpbExitOKListener listener = new Cpbelex.CpbExitOKListener() {
			public void okPressed() {
				pressed[0]++;
			}
		};
		// No settle is needed here, because the popup and its list appear synchronously.
		Cpbelex.popExitAd(listener);
		PopupWindow pop = popup();
		assertEquals(2, ((ListView) find(pop.getContentView(), "elex_cpb_exitlist")).getAdapter().getCount());
		find(pop.getContentView(), "elex_cpb_exitlistcanbtn").performClick();
		assertFalse(pop.isShowing());
		// Cancel closes the popup without calling the listener; OK closes it and calls the
		// listener exactly once.
		assertEquals(0, pressed[0]);
		Cpbelex.popExitAd(listener);
		// popup() must be read again, because the new popExitAd opened a new window.
		pop = popup();
		find(pop.getContentView(), "elex_cpb_exitlistokbtn").performClick();
		assertFalse(pop.isShowing());
		assertEquals(1, pressed[0]);
	}

	@Test
	public void getEventListOrEmptyWithoutServer() throws Exception {
		init("b", null);
		// For app b the server lists events 0 and 7 in that order; without a connection the result
		// is an empty list, not null or an exception.
		assertEquals(Arrays.asList("0", "7"), Cpbelex.getEventList());
		System.setProperty("http.proxyPort", "1");
		try {
			assertTrue(Cpbelex.getEventList().isEmpty());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
