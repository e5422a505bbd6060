/*
 * Stand-in for the Facebook SDK's session state (Facebook Login is a sign-in service, not rebuilt).
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's enum has more states, for example CREATED and CLOSED_LOGIN_FAILED.
	 */
	OPENING, OPENED, CLOSED
}
