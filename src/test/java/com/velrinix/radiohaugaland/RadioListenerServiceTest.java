/*
 * Drives RadioListenerService through an AppHost, which delivers intents and runs the looper until
 * a condition holds or a time limit passes. The service's state is static and read through
 * getListenerState, so each test starts with a new host and closes it afterwards. The tests cover
 * phone calls pausing and resuming the stream, restoring the state saved in the default
 * preferences after a restart, reports to ResultReceiver listeners, the service stopping itself,
 * and a stream that cannot be reached.
 */
package com.velrinix.radiohaugaland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.velrinix.radiohaugaland.RadioListenerService.ListenerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioListenerServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/**
	 * Waits up to five seconds, because reaching LISTENING depends on the player receiving its
	 * first bytes on its own thread.
	 */
	private boolean runUntilState(ListenerState state) throws InterruptedException {
		return host.runUntil(() -> RadioListenerService.getListenerState() == state, 5000);
	}

	/**
	 * The receiver and the same id, 7, go into both the register and the unregister intents, so
	 * both refer to one listener.
	 */
	private Intent listenerIntent(String action, ResultReceiver listener) {
		return new Intent(action, null, app, RadioListenerService.class)
				.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER, listener)
				.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER_ID, 7);
	}

	@Test
	public void phoneCallsPauseTheStreamAndTheIdleStateResumesIt() throws Exception {
		host.send(RadioListenerService.ACTION_START_STREAMING);
		assertTrue(runUntilState(ListenerState.LISTENING));
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(TelephonyManager.class);

		// A ringing phone stops the stream at once, so the state is IDLE without any wait, and the
		// notification's first action now reads Play.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ListenerState.IDLE, RadioListenerService.getListenerState());
		assertEquals("Play", shadowOf(host.service()).getLastForegroundNotification().actions[0].title.toString());
		// When the call ends, playing resumes, but this only shows after waiting for the player.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(runUntilState(ListenerState.LISTENING));

		// Picking up the phone (OFFHOOK) pauses the stream just as ringing does.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(ListenerState.IDLE, RadioListenerService.getListenerState());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(runUntilState(ListenerState.LISTENING));
	}

	@Test
	public void aRestartBySystemRestoresTheSavedStateAndPlaysOn() throws Exception {
		// The state is saved as its int value under the service's class name plus .listener_state.
		// Writing LISTENING here is what a run that was playing would have left behind.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(RadioListenerService.class.getName() + ".listener_state", ListenerState.LISTENING.getValue()).commit();
		// A null intent is what onStartCommand receives when the system restarts the service. The
		// start id here is 1.
		host.service().onStartCommand(null, 0, 1);
		// playing for real: the player has started and the notification is up
		assertTrue(host.runUntil(() -> shadowOf(host.service()).getLastForegroundNotification() != null, 5000));
		assertEquals(ListenerState.LISTENING, RadioListenerService.getListenerState());

		// a stop saves IDLE, and a restart then stays idle
		host.send(RadioListenerService.ACTION_STOP_STREAMING);
		// The stop saved IDLE, so this second restart, with start id 2, must not start the player.
		// runFor(300) gives a wrongly started player time to change the state.
		host.service().onStartCommand(null, 0, 2);
		host.runFor(300);
		assertEquals(ListenerState.IDLE, RadioListenerService.getListenerState());
	}

	@Test
	public void listenersAreToldEachStateAndTheServiceStopsWhenIdleWithoutListeners() throws Exception {
		// The list is synchronized because a ResultReceiver built with a null handler runs
		// onReceiveResult on whichever thread sends the report, including the player's.
		List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
		ResultReceiver listener = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				states.add(resultData.getInt(RadioListenerService.EXTRA_SERVICE_STATE));
			}
		};
		host.send(listenerIntent(RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER, listener));
		// Registering reports the current state at once, which is 0 while idle.
		assertEquals(Collections.singletonList(0), states);

		host.send(RadioListenerService.ACTION_START_STREAMING);
		// Starting reports 1 and then 2. Only 2 is waited for, and 1 must come directly before it
		// in the list.
		assertTrue(host.runUntil(() -> states.contains(2), 5000));
		assertEquals(1, (int) states.get(1));
		host.send(RadioListenerService.ACTION_STOP_STREAMING);
		// The stop is reported without a wait, back to the idle value 0.
		assertEquals(0, (int) states.get(states.size() - 1));
		// While a listener is still registered, the service keeps running even though it is idle.
		assertFalse(shadowOf(host.service()).isStoppedBySelf());

		host.send(listenerIntent(RadioListenerService.ACTION_UNREGISTER_SERVICE_LISTENER, listener));
		// Removing the last listener while idle makes the service stop itself.
		assertTrue(shadowOf(host.service()).isStoppedBySelf());
	}

	@Test
	public void aPausedServiceStoppedForLackOfListenersNoLongerFollowsCalls() throws Exception {
		ResultReceiver listener = new ResultReceiver(null);
		host.send(listenerIntent(RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER, listener));
		host.send(RadioListenerService.ACTION_START_STREAMING);
		assertTrue(runUntilState(ListenerState.LISTENING));
		// The stream is paused rather than stopped before the listener goes, and the service still
		// stops itself.
		host.send(RadioListenerService.ACTION_PAUSE_STREAMING);
		host.send(listenerIntent(RadioListenerService.ACTION_UNREGISTER_SERVICE_LISTENER, listener));
		assertTrue(shadowOf(host.service()).isStoppedBySelf());
		// onDestroy is called directly so that the service's cleanup runs, as it would after a
		// real stop.
		host.service().onDestroy();

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		// On a live service, a ring followed by the end of the call would resume a paused stream.
		// Here, after a second of looping, the state must still be IDLE.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		host.runFor(1000);
		assertEquals(ListenerState.IDLE, RadioListenerService.getListenerState());
	}

	@Test
	public void anUnreachableStreamEndsIdle() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Replacing http.proxyPort is how this test makes the stream unreachable. The old value is
		// put back in the finally block because system properties outlive the test.
		System.setProperty("http.proxyPort", "9");
		try {
			host.send(RadioListenerService.ACTION_START_STREAMING);
			// The failed connection ends in IDLE, and no foreground notification is ever posted.
			assertTrue(runUntilState(ListenerState.IDLE));
			assertNull(shadowOf(host.service()).getLastForegroundNotification());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
