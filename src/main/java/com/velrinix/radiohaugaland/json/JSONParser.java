/*
 * Turns the station API's JSON text into model objects. parseAnswer and parseLikes both read the
 * "tracks" array through parseTracks, keeping array order; only parseAnswer also reads since_id.
 */
package com.velrinix.radiohaugaland.json;

import com.velrinix.radiohaugaland.model.LikesAnswer;
import com.velrinix.radiohaugaland.model.RadioAnswer;
import com.velrinix.radiohaugaland.model.Song;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station API's answers; input it cannot read throws JSONException.
 */
public class JSONParser {

	public static RadioAnswer parseAnswer(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		// A missing since_id becomes 0.
		return new RadioAnswer(root.optInt("since_id", 0), parseTracks(root));
	}

	public static LikesAnswer parseLikes(String json) throws JSONException {
		return new LikesAnswer(parseTracks(new JSONObject(json)));
	}

	private static ArrayList<Song> parseTracks(JSONObject root) throws JSONException {
		JSONArray array = root.getJSONArray("tracks");
		ArrayList<Song> tracks = new ArrayList<Song>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject track = array.getJSONObject(i);
			// id and played_time are required and a missing one throws. The text fields default to
			// "", cover_art_url defaults to null, and liked_by_user defaults to 0.
			tracks.add(new Song(track.getInt("id"),
					track.optString("artist_name", ""),
					track.optString("title", ""),
					track.getLong("played_time"),
					track.optString("cover_art_url", null),
					track.optString("youtube_id", ""),
					track.optInt("liked_by_user", 0)));
		}
		return tracks;
	}
}
