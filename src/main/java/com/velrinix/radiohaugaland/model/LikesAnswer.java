package com.velrinix.radiohaugaland.model;

import java.util.ArrayList;

/**
 * The answer of userlikes.json: the tracks the user liked.
 */
public class LikesAnswer {

	private final ArrayList<Song> tracks;

	/**
	 * Holds the caller's list itself, so later changes to that list show here.
	 */
	public LikesAnswer(ArrayList<Song> tracks) {
		this.tracks = tracks;
	}

	public ArrayList<Song> getTracks() {
		return tracks;
	}
}
