/*
 * Stand-in for the Facebook SDK's GraphUser (sign-in service, not rebuilt): only the id is used.
 */
package com.facebook.model;

public interface GraphUser {
	String getId();
}
