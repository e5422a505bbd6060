/*
 * Stand-in for the Facebook SDK's Graph request (sign-in service, not rebuilt). The "me" request
 * answers on the main thread with the stand-in user of an opened session, or null.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	/**
	 * The id of the one stand-in user.
	 */
	public static final String STAND_IN_USER_ID = "100000000000001";

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		// Nothing is sent over the network. The SDK's Graph request fetches the user from the
		// server.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				if (session != null && session.isOpened()) {
					user = new GraphUser() {
						@Override
						public String getId() {
							return STAND_IN_USER_ID;
						}
					};
				}
				callback.onCompleted(user, new Response());
			}
		});
	}
}
