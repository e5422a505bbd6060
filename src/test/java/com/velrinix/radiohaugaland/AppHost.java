package com.velrinix.radiohaugaland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import replacement.ReplacementServer;

/**
 * The host's part that Robolectric leaves out: it hands each service intent the app starts to
 * RadioListenerService and lets the main looper's clock run with real time. The replacement of the
 * outside servers is started first.
 */
public class AppHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<RadioListenerService> service;
	private int startId = 0;

	public final ReplacementServer server;

	/**
	 * Starts the replacement servers and, as a new process would, begins with the service idle and
	 * no Facebook session.
	 */
	public AppHost() throws Exception {
		server = ReplacementServer.start();
		// Static state outlives a test in the same JVM, so it is reset here, as a new process
		// would have it.
		setStatic(RadioListenerService.class, "mState", RadioListenerService.ListenerState.IDLE);
		// Clearing the session keeps a login from one test from carrying into the next.
		setStatic(com.facebook.Session.class, "activeSession", null);
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts MainActivity and runs until it plays and shows the song on air. */
	public ActivityController<MainActivity> startApp() throws InterruptedException {
		// setup runs the activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The app counts as ready when the play button shows pause and an artist is shown.
		runUntil(() -> "pause".equals(playButtonShows((ImageButton) activity.findViewById(R.id.button_play)))
				&& ((TextView) activity.findViewById(R.id.text_artist_value)).length() > 0, 15000);
		return controller;
	}

	/** Sends a service intent as the app does and hands it on. */
	public void send(String action) throws InterruptedException {
		send(new Intent(action, null, app, RadioListenerService.class));
	}

	public void send(Intent intent) throws InterruptedException {
		app.startService(intent);
		step();
	}

	/** Stops the stream, so that no player is left reading it. */
	public void close() throws InterruptedException {
		// Only a service that was built can hold a stream, so nothing is sent otherwise.
		if (service != null) {
			send(RadioListenerService.ACTION_STOP_STREAMING);
		}
	}

	public RadioListenerService service() {
		if (service == null) {
			service = Robolectric.buildService(RadioListenerService.class).create();
		}
		return service.get();
	}

	/**
	 * Hands on the service intents started so far, then lets the main looper run for a moment. As
	 * the system does, an intent that says it carries file descriptors is refused.
	 */
	public void step() throws InterruptedException {
		Intent intent;
		// Robolectric only records startService calls. Nothing reaches the service until this loop
		// hands the intents on.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.hasFileDescriptors()) {
				throw new IllegalArgumentException("File descriptors passed in Intent");
			}
			// Intents for any other service are taken off the queue and dropped.
			if (RadioListenerService.class.getName().equals(intent.getComponent().getClassName())) {
				// Each start gets a higher startId, as the system gives.
				service().onStartCommand(intent, 0, ++startId);
			}
		}
		// idleFor moves the looper clock on by 10 ms. The real sleep lets background tasks and the
		// server threads catch up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(10);
	}

	public void runFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Runs until the condition holds; false when it still fails after timeoutMs. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so one that holds late still returns
			// true.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** What a play button shows: "play" or "pause". */
	public static String playButtonShows(ImageView button) {
		Application app = RuntimeEnvironment.getApplication();
		android.graphics.drawable.Drawable.ConstantState shown = button.getDrawable().getConstantState();
		// Drawables loaded from the same resource share one ConstantState, so an identity check
		// tells which image is shown. Neither image gives "?".
		if (shown == app.getResources().getDrawable(R.drawable.button_pause).getConstantState()) {
			return "pause";
		}
		return shown == app.getResources().getDrawable(R.drawable.button_play).getConstantState() ? "play" : "?";
	}

	/** The text of the news page the bottom pager shows, or null before one is shown. */
	public static String newsShown(MainActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.facebook_pager);
		if (pager.getAdapter().getCount() == 0) {
			return null;
		}
		// instantiateItem returns the fragment the adapter already holds for that position.
		RssFragment page = (RssFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return page.getView() == null ? null
				: ((TextView) page.getView().findViewById(R.id.text)).getText().toString().trim();
	}
}
