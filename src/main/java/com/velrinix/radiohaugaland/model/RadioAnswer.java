package com.velrinix.radiohaugaland.model;

import java.util.ArrayList;

/**
 * The answer of nowplaying.json: the newest track id sent and the tracks, oldest first.
 */
public class RadioAnswer {

	private final int sinceId;
	private final ArrayList<Song> tracks;

	/**
	 * sinceId is 0 when the answer carried none. The list is held as passed, not copied.
	 */
	public RadioAnswer(int sinceId, ArrayList<Song> tracks) {
		this.sinceId = sinceId;
		this.tracks = tracks;
	}

	public int getSinceId() {
		return sinceId;
	}

	public ArrayList<Song> getTracks() {
		return tracks;
	}
}
