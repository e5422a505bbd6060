package com.velrinix.radiohaugaland.model;

/**
 * One track of the station's play list, as sent by nowplaying.json and userlikes.json. The wiki
 * fields are filled on the device by TopFragment.CheckWikiLink.
 */
public class Song {

	private int id;
	private String artistName;
	private String title;
	/**
	 * Unix seconds, so times are multiplied by 1000 before use as a Date.
	 */
	private long playedTime;
	private String coverArtUrl;
	private String youtubeId;
	private int likedByUser;

	/**
	 * Both wiki fields stay null until the wiki lookup sets them. copyTo never touches them.
	 */
	private String wikiLanguage = null;
	private String wikiImage = null;

	public Song(int id, String artistName, String title, long playedTime,
			String coverArtUrl, String youtubeId, int likedByUser) {
		this.id = id;
		this.artistName = artistName;
		this.title = title;
		this.playedTime = playedTime;
		this.coverArtUrl = coverArtUrl;
		this.youtubeId = youtubeId;
		this.likedByUser = likedByUser;
	}

	/**
	 * Writes this song's server fields into the song already held, so the held object (and its
	 * wiki fields) stays in place.
	 */
	public void copyTo(Song song) {
		song.id = id;
		song.artistName = artistName;
		song.title = title;
		song.playedTime = playedTime;
		song.coverArtUrl = coverArtUrl;
		song.youtubeId = youtubeId;
		song.likedByUser = likedByUser;
	}

	public int getId() {
		return id;
	}

	public String getArtistName() {
		return artistName;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Start of the song on air, in Unix seconds.
	 */
	public long getPlayedTime() {
		return playedTime;
	}

	public String getCoverArtUrl() {
		return coverArtUrl;
	}

	public String getYoutubeId() {
		return youtubeId;
	}

	public int getLikedByUser() {
		return likedByUser;
	}

	public void setLikedByUser(int likedByUser) {
		this.likedByUser = likedByUser;
	}

	public String getWikiLanguage() {
		return wikiLanguage;
	}

	public void setWikiLanguage(String wikiLanguage) {
		this.wikiLanguage = wikiLanguage;
	}

	public String getWikiImage() {
		return wikiImage;
	}

	public void setWikiImage(String wikiImage) {
		this.wikiImage = wikiImage;
	}
}
