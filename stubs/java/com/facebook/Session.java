/*
 * Stand-in for the Facebook SDK's Session (Facebook Login is a sign-in service, not rebuilt here).
 * A login with the UI allowed opens a session for one stand-in user at once; no network is used.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession = null;

	private SessionState state = SessionState.OPENING;

	/**
	 * With allowLoginUI a session is opened for the stand-in user and the callback is told;
	 * without, the active session (or null) is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) {
			return activeSession;
		}
		Session session = new Session();
		session.state = SessionState.OPENED;
		activeSession = session;
		if (callback != null) {
			callback.call(session, session.state, null);
		}
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	/**
	 * Always false here, whereas the SDK's Session handles its own login result and returns true.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
