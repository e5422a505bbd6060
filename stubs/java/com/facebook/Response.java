/*
 * Stand-in for the Facebook SDK's request response (sign-in service, not rebuilt); it carries nothing.
 */
package com.facebook;

public class Response {
}
