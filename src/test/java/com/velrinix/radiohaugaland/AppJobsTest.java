/*
 * Robolectric tests that each drive one user job of the app through MainActivity. Each test gets a
 * fresh AppHost, which starts the test server and resets the service and Facebook state, and the
 * host is closed afterwards so no stream keeps running. Most tests call startApp, act on views,
 * then poll with host.runUntil, because downloads and the stream run on other threads in real
 * time. Helpers read view state, search the server's request log, click and advance, or log in
 * through the confirmation dialog.
 */
package com.velrinix.radiohaugaland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job of the app, started as the README starts it: MainActivity against the
 * replacement servers, with the service intents handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * The user id that a login yields here; the tests compare the stored preference and the
	 * server's likes against it.
	 */
	private static final String FACEBOOK_USER = Request.STAND_IN_USER_ID;

	private AppHost host;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// A new host per test means each test starts with an idle service, no Facebook session and
		// an empty request log.
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		// close sends a stop only if the service was ever built.
		host.close();
	}

	private void startApp() throws InterruptedException {
		controller = host.startApp();
		// activity is the controller's current instance; after recreate it must be read again, as
		// at 1197.
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String playShows() {
		return AppHost.playButtonShows((ImageButton) activity.findViewById(R.id.button_play));
	}

	/**
	 * A substring match on every request URI the server logged, made while holding the list's
	 * lock.
	 */
	private boolean requested(String part) {
		synchronized (host.server.requests) {
			for (String uri : host.server.requests) {
				if (uri.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The step after the click hands on any service intents the click started and runs posted
	 * main-looper work.
	 */
	private void click(int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		host.step();
	}

	/**
	 * Confirms the login dialog, then waits until the My likes button appears, which marks the
	 * login as done.
	 */
	private void loginToFacebook() throws InterruptedException {
		click(R.id.button_facebook);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> visible(R.id.button_mylikes), 5000));
	}

	private PopupMenu openSettings() throws InterruptedException {
		click(R.id.button_settings);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void choose(PopupMenu popup, int itemId) {
		// The popup's listener is called directly with the found item, just as a tap on that item
		// would call it.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	/** The date and time a news item shows, in the device's formats. */
	private String rssTime(String pubDate) throws Exception {
		// The pattern is RssNews.PUB_DATE_FORMAT. The date and time are formatted with the
		// device's own formats and joined by a space, to match text_rss_time.
		Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate);
		return android.text.format.DateFormat.getDateFormat(activity).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(activity).format(date);
	}

	@Test
	public void startShowsTheScreenAndStartsTheStreamASecondLater() throws Exception {
		// The activity is built directly instead of through startApp, so the state before the
		// stream begins can be checked.
		controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// After 300 ms the service is still idle and the button still offers play, so the stream
		// has not started yet.
		host.runFor(300);
		assertEquals(RadioListenerService.ListenerState.IDLE, RadioListenerService.getListenerState());
		assertEquals("play", playShows());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_top) instanceof TopFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_bottom) instanceof BottomFragment);

		assertTrue(host.runUntil(() -> "pause".equals(playShows()), 10000));
		assertEquals(RadioListenerService.ListenerState.LISTENING, RadioListenerService.getListenerState());
		// the primary cover, shrunk by 20 and blurred, is the background
		ImageView background = (ImageView) activity.findViewById(R.id.cover);
		// 64 / 20 is 3 in integer division, so a 64-pixel-wide cover must end up 3 pixels wide.
		assertTrue(host.runUntil(() -> background.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() == 64 / 20, 10000));
	}

	@Test
	public void playButtonAndNotificationDriveTheStream() throws Exception {
		startApp();
		click(R.id.button_play);
		// The first click pauses the stream; the button both offers play again and is re-enabled.
		assertTrue(host.runUntil(() -> "play".equals(playShows()) && activity.findViewById(R.id.button_play).isEnabled(), 5000));
		assertEquals(RadioListenerService.ListenerState.IDLE, RadioListenerService.getListenerState());

		click(R.id.button_play);
		// The button is disabled right after a play click, until the stream has started.
		assertFalse(activity.findViewById(R.id.button_play).isEnabled());
		assertTrue(host.runUntil(() -> "pause".equals(playShows()), 5000));

		Notification notification = shadowOf(host.service()).getLastForegroundNotification();
		// Action 0 toggles between pause and play and action 1 stops; the title of action 0
		// follows the state.
		assertEquals("Pause", notification.actions[0].title.toString());
		assertEquals("Stop", notification.actions[1].title.toString());
		// Sending the pending intent starts the service, and runUntil's steps hand that intent on.
		notification.actions[0].actionIntent.send();
		assertTrue(host.runUntil(() -> "play".equals(playShows()), 5000));
		notification = shadowOf(host.service()).getLastForegroundNotification();
		assertEquals("Play", notification.actions[0].title.toString());

		notification.actions[1].actionIntent.send();
		assertTrue(host.runUntil(() -> shadowOf(host.service()).isForegroundStopped(), 5000));
		assertEquals(RadioListenerService.ListenerState.IDLE, RadioListenerService.getListenerState());
	}

	@Test
	public void nowPlayingShowsTheSongOnAirAndMovesBetweenSongs() throws Exception {
		startApp();
		// song(i) gives [artist, title, YouTube id], and song 6 is the one on air.
		String[] onAir = host.server.song(6);
		assertEquals(onAir[0], text(R.id.text_artist_value));
		assertEquals(onAir[1], text(R.id.text_title_value));
		assertEquals("On air", text(R.id.text_position));
		// played_time is in Unix seconds, so it is multiplied by 1000 to get milliseconds for
		// Date.
		assertEquals(java.text.DateFormat.getTimeInstance().format(new Date(host.server.playedTime(6) * 1000L)),
				text(R.id.text_song_time));
		assertTrue(visible(R.id.button_youtube));

		click(R.id.button_top_prev);
		assertEquals("Previous", text(R.id.text_position));
		assertEquals(host.server.song(5)[1], text(R.id.text_title_value));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.cover_image);
		// Of the 7 pages, page 6 is the last and holds song 7, one after the song on air.
		pager.setCurrentItem(6, false);
		host.step();
		assertEquals("Next", text(R.id.text_position));
		assertEquals(host.server.song(7)[0], text(R.id.text_artist_value));
		assertFalse("no YouTube id", visible(R.id.button_youtube));
		// Next is disabled on the last page.
		assertFalse(activity.findViewById(R.id.button_top_next).isEnabled());

		// dragging against the end asks for the songs since the newest one
		Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_top);
		// lastJsonUpdate is private, so reflection sets it to 0, as if no update had come yet,
		// before the drag.
		java.lang.reflect.Field last = TopFragment.class.getDeclaredField("lastJsonUpdate");
		last.setAccessible(true);
		last.setLong(top, 0L);
		pager.beginFakeDrag();
		// Five drags of -10 pixels pull past the end of the last page.
		for (int i = 0; i < 5; i++) {
			pager.fakeDragBy(-10);
		}
		pager.endFakeDrag();
		// 7 is the newest track id shown.
		assertTrue(host.runUntil(() -> requested("since_id=7"), 5000));
	}

	@Test
	public void updatesMergeTracksByPlayedTimeAndKeepTheSinceId() throws Exception {
		startApp();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.cover_image);
		assertEquals(7, pager.getAdapter().getCount());
		// update(String) is private, so the test feeds it a crafted answer by reflection.
		java.lang.reflect.Method update = TopFragment.class.getDeclaredMethod("update", String.class);
		update.setAccessible(true);
		long onAir = host.server.playedTime(6);
		// This entry has the same id and played_time as the song on air but a new title and no
		// youtube_id, so it rewrites that song rather than adding one.
		String rewritten = "{\"id\": 6, \"artist_name\": \"Fjordbandet\", \"title\": \"Vinterveg (live)\", \"played_time\": " + onAir + "}";
		// Played 9000 s after the song on air, this entry is new, so the page count goes from 7 to
		// 8.
		String added = "{\"id\": 99, \"artist_name\": \"Nordlys\", \"title\": \"Ny\", \"played_time\": " + (onAir + 9000) + "}";
		update.invoke(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_top),
				"{\"since_id\": 0, \"tracks\": [" + rewritten + ", " + added + "]}");
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals("Vinterveg (live)", text(R.id.text_title_value));
		// The rewritten song now has the default empty YouTube id, so the button is hidden.
		assertFalse(visible(R.id.button_youtube));

		controller.pause().resume();
		// The answer's since_id of 0 did not replace the kept 7; the fetch after resume still asks
		// since_id=7.
		assertTrue(host.runUntil(() -> requested("since_id=7"), 5000));
	}

	@Test
	public void likeSendsTheLikeAndConfirms() throws Exception {
		startApp();
		click(R.id.button_like);
		// Without a login, the like is still marked at once and a toast suggests logging in.
		assertTrue(ShadowToast.showedToast("Log in with Facebook to keep your likes"));
		assertTrue(activity.findViewById(R.id.button_like).isSelected());

		assertTrue(host.runUntil(() -> "Liked!".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		// The server received a like for track 6, the song on air.
		assertTrue(requested("like.json") && requested("track_id=6"));
	}

	@Test
	public void wikiButtonOpensTheArticleAndATouchOutsideOrBackClosesIt() throws Exception {
		startApp();
		// The wiki button shows only after the song's wiki link has been found, hence the wait.
		assertTrue(host.runUntil(() -> visible(R.id.button_wiki), 5000));
		click(R.id.button_wiki);
		assertTrue(host.runUntil(() -> activity.findViewById(R.id.text) != null
				&& ((TextView) activity.findViewById(R.id.text)).getText().toString().startsWith("Fjordbandet er et norsk band"), 5000));
		assertEquals("Fjordbandet", text(R.id.name));
		assertTrue(requested("no.wikipedia.org"));
		assertFalse(visible(R.id.cover_image));

		// A touch down at (0, 0) falls outside the article, which closes it and removes the "wiki"
		// fragment.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(host.runUntil(() -> visible(R.id.cover_image), 5000));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("wiki"));

		click(R.id.button_wiki);
		assertFalse(visible(R.id.cover_image));
		// Back closes the article too and shows the cover pager again.
		activity.onBackPressed();
		assertTrue(host.runUntil(() -> visible(R.id.cover_image), 5000));
	}

	@Test
	public void myLikesListsTheLikedSongsAndTheirLikeReachesTheServer() throws Exception {
		startApp();
		loginToFacebook();
		click(R.id.button_like);
		// The like is confirmed on the server before the list is opened.
		assertTrue(host.runUntil(() -> host.server.likesOf(FACEBOOK_USER).contains(6), 5000));
		// Moving off the song on air shows that the list comes from the user's likes, not from the
		// current page.
		click(R.id.button_top_prev);

		click(R.id.button_mylikes);
		assertTrue(host.runUntil(() -> activity.findViewById(R.id.list_favorites) != null
				&& ((ListView) activity.findViewById(R.id.list_favorites)).getChildCount() == 1, 5000));
		View row = ((ListView) activity.findViewById(R.id.list_favorites)).getChildAt(0);
		assertEquals(host.server.song(6)[1], ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(host.server.song(6)[0], ((TextView) row.findViewById(R.id.artist)).getText().toString());
		assertTrue(row.findViewById(R.id.like).isSelected());
		row.findViewById(R.id.youtube).performClick();
		// The row's YouTube button opens the watch URL for the song's id and expects a result.
		assertEquals("http://www.youtube.com/watch?v=" + host.server.song(6)[2],
				shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

		row.findViewById(R.id.like).performClick();
		// Tapping the selected like again removes the like on the server.
		assertTrue(host.runUntil(() -> !host.server.likesOf(FACEBOOK_USER).contains(6), 5000));
	}

	@Test
	public void myLikesRetriesAFailedLoad() throws Exception {
		startApp();
		loginToFacebook();
		String port = System.getProperty("http.proxyPort");
		// With the proxy port switched to 9, the first load fails; restoring the port lets a retry
		// through.
		System.setProperty("http.proxyPort", "9");
		click(R.id.button_mylikes);
		// The hidden spinner marks the failed load as finished.
		assertTrue(host.runUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
		System.setProperty("http.proxyPort", port);
		assertTrue(host.runUntil(() -> requested("userlikes.json"), 10000));
	}

	@Test
	public void myLikesClosedBeforeAnySongLoadedStopsRetrying() throws Exception {
		// The stored id makes the app start as logged in without going through Facebook, and
		// without startApp no song is loaded.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_facebook_id", FACEBOOK_USER).commit();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "9");
		// The finally block restores the proxy port even if an assertion fails.
		try {
			controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
			activity = controller.get();
			click(R.id.button_mylikes);
			assertTrue(host.runUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
			activity.onBackPressed();
			host.step();
			// Back has closed the list.
			assertTrue(visible(R.id.cover_image));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		host.runFor(4000);
		// During 4 s with a working connection no userlikes.json request reaches the server, so a
		// closed list stops retrying.
		assertFalse(requested("userlikes.json"));
	}

	@Test
	public void youtubeStopsTheStreamAndStartsItAgainOnReturn() throws Exception {
		startApp();
		click(R.id.button_youtube);
		// Opening YouTube stops the stream first.
		assertTrue(host.runUntil(() -> RadioListenerService.getListenerState() == RadioListenerService.ListenerState.IDLE, 5000));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("http://www.youtube.com/watch?v=" + host.server.song(6)[2], started.intent.getDataString());

		// Coming back from the video with a result starts the stream again.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(host.runUntil(() -> "pause".equals(playShows()), 5000));
	}

	@Test
	public void facebookLoginStoresTheUserAndLogoutClearsIt() throws Exception {
		startApp();
		loginToFacebook();
		assertTrue(ShadowToast.showedToast("Logged in with Facebook"));
		assertFalse(visible(R.id.button_facebook));
		assertEquals(FACEBOOK_USER, PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_facebook_id", ""));
		// With the login, later requests carry count=8 and the user id.
		assertTrue(host.runUntil(() -> requested("count=8&user_id=" + FACEBOOK_USER), 5000));

		// a screen rebuilt while logged in still lets the button log in again after a logout
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		host.runFor(300);
		PopupMenu popup = openSettings();
		// The logoff item appears only while logged in; 1141 checks that it is hidden otherwise.
		assertTrue(popup.getMenu().findItem(R.id.item_facebook_logoff).isVisible());
		choose(popup, R.id.item_facebook_logoff);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		// Logout leaves "" in the preference, not a missing key, so the null default is not
		// returned.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_facebook_id", null));
		assertTrue(visible(R.id.button_facebook));
		click(R.id.button_facebook);
		// The button asks to log in again, which shows the state was cleared on the rebuilt
		// screen.
		assertEquals("Log in with Facebook?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void settingsMenuOpensTheSiteAboutAndTheOldMenuToo() throws Exception {
		startApp();
		PopupMenu popup = openSettings();
		assertFalse(popup.getMenu().findItem(R.id.item_facebook_logoff).isVisible());
		choose(popup, R.id.item_openlink);
		assertEquals("https://station-site.example", shadowOf(activity).getNextStartedActivity().getDataString());

		choose(openSettings(), R.id.item_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(about).getView();
		assertTrue(((TextView) view.findViewById(R.id.text)).getText().toString().startsWith("Radio Haugaland"));
		view.findViewById(R.id.button_email).performClick();
		Intent email = shadowOf(activity).getNextStartedActivity();
		// The email button starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		view.findViewById(R.id.button_phone).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+4752000000", call.getDataString());

		// the options menu (old_menu) reaches the same items
		shadowOf(activity).clickMenuItem(R.id.item_about);
		// The options menu builds a new about dialog rather than reusing the one from the popup.
		assertNotSame(about, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newsStripShowsTheNewestItemAndPagesThroughTheFeeds() throws Exception {
		startApp();
		assertTrue(host.runUntil(() -> AppHost.newsShown(activity) != null, 10000));
		// The newest item of all the feeds is shown first.
		assertTrue(AppHost.newsShown(activity).startsWith("NY KULTURHALL I SENTRUM: Bystyret sa ja til kulturhallen"));
		assertEquals(rssTime("Sat, 12 Dec 2026 08:30:00 +0100"), text(R.id.text_rss_time));
		// Both Facebook pages are fetched, along with two news sites.
		assertTrue(requested("id=304220193731") && requested("id=366991090037988"));
		assertTrue(requested("news.station.example") && requested("station-alt.example"));
		assertFalse("the first news site with items is taken", requested("//station.example"));

		// The newest item sits on the last page, so only prev is enabled.
		assertTrue(activity.findViewById(R.id.button_bottom_prev).isEnabled());
		assertFalse(activity.findViewById(R.id.button_bottom_next).isEnabled());
		click(R.id.button_bottom_prev);
		assertTrue(host.runUntil(() -> AppHost.newsShown(activity) != null
				&& AppHost.newsShown(activity).startsWith("RADIO HAUGALAND: Vinn billetter"), 5000));
		assertEquals(rssTime("Sat, 12 Dec 2026 08:05:00 +0100"), text(R.id.text_rss_time));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.facebook_pager);
		RssFragment page = (RssFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		page.getView().findViewById(R.id.text).performClick();
		// Tapping the item's text opens its link.
		assertEquals("http://www.facebook.com/radiohaugaland/posts/1002", shadowOf(activity).getNextStartedActivity().getDataString());

		// shown again, it downloads again and adds only newer items
		controller.pause().resume();
		int count = pager.getAdapter().getCount();
		int downloads = host.server.requests.size();
		// More than 3 new requests after resume show that the feeds are fetched again.
		assertTrue(host.runUntil(() -> host.server.requests.size() > downloads + 3, 5000));
		host.runFor(300);
		// The feeds hold no newer items, so the page count stays the same.
		assertEquals(count, pager.getAdapter().getCount());
	}

	@Test
	public void aRecreatedScreenRegistersAgainAndShowsTheState() throws Exception {
		startApp();
		controller.recreate();
		// recreate gives a new activity, so the field is read again.
		activity = controller.get();
		assertTrue(host.runUntil(() -> "pause".equals(playShows()), 5000));
		// The new screen's play button still drives the stream, so it is registered with the
		// service again.
		click(R.id.button_play);
		assertTrue(host.runUntil(() -> "play".equals(playShows()), 5000));
	}

	@Test
	public void rotationRebuildsTheScreenAndAsksTheServiceForItsState() throws Exception {
		startApp();
		Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_top);
		// The "+land" qualifier turns the device to landscape, so the configuration change
		// rebuilds the fragments.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		assertTrue(host.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_top) != top
				&& activity.findViewById(R.id.button_play) != null && "pause".equals(playShows())
				&& text(R.id.text_artist_value).length() > 0, 10000));
		// The rebuilt screen shows the same song on air.
		assertEquals(host.server.song(6)[0], text(R.id.text_artist_value));
	}
}
