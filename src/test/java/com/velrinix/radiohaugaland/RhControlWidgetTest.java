/*
 * Drives the RhControlWidget home-screen widget under Robolectric. A widget instance is created
 * from its layout, clicks on its views go to the app, and the test reads the redrawn views back.
 * The state behind the widget is RadioListenerService's static state, changed either by real
 * playing through AppHost or by setting the field directly.
 */
package com.velrinix.radiohaugaland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.velrinix.radiohaugaland.RadioListenerService.ListenerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class RhControlWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private ShadowAppWidgetManager widgets;
	private int widgetId;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The id returned here is what view uses to fetch the widget's current views on every
		// call.
		widgetId = widgets.createWidget(RhControlWidget.class, R.layout.rh_control_widget);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private View view(int id) {
		return widgets.getViewFor(widgetId).findViewById(id);
	}

	/**
	 * A hidden play image means the waiting spinner has taken its place, so the helper reports
	 * spinner without looking at the image.
	 */
	private String playShows() {
		return view(R.id.image_play).getVisibility() != View.VISIBLE ? "spinner"
				: AppHost.playButtonShows((ImageView) view(R.id.image_play));
	}

	@Test
	public void widgetPlaysPausesShowsTheSpinnerAndOpensTheApp() throws Exception {
		assertEquals("play", playShows());
		assertEquals(View.GONE, view(R.id.layout_waiting).getVisibility());
		assertEquals(View.GONE, view(R.id.progress_waiting).getVisibility());

		view(R.id.image_play).performClick();
		// The click starts the stream through the service, and the button only turns to pause once
		// playing has started, hence the wait.
		assertTrue(host.runUntil(() -> "pause".equals(playShows()), 5000));
		assertEquals(ListenerState.LISTENING, RadioListenerService.getListenerState());
		view(R.id.image_play).performClick();
		assertTrue(host.runUntil(() -> "play".equals(playShows()), 5000));
		assertEquals(ListenerState.IDLE, RadioListenerService.getListenerState());

		// The logo opens MainActivity; Robolectric records the started activity instead of showing
		// it.
		view(R.id.image_logo).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// unlock and boot broadcasts redraw from the service's state
		AppHost.setStatic(RadioListenerService.class, "mState", ListenerState.PREPEARING);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		host.step();
		assertEquals("spinner", playShows());
		assertEquals(View.VISIBLE, view(R.id.progress_waiting).getVisibility());
		AppHost.setStatic(RadioListenerService.class, "mState", ListenerState.LISTENING);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.step();
		assertEquals("pause", playShows());
		// The static field outlives the test, so it is set back to IDLE for the next one.
		AppHost.setStatic(RadioListenerService.class, "mState", ListenerState.IDLE);
	}
}
