package com.velrinix.radiohaugaland.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One item of a news or Facebook page feed. Items sort by publication date, oldest first.
 */
public class RssNews implements Serializable, Comparable<RssNews> {

	private static final long serialVersionUID = 1L;

	/**
	 * The RSS pubDate format (RFC 822), e.g. "Tue, 10 Jun 2014 12:00:00 +0200".
	 */
	private static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	/**
	 * These defaults let an item missing a field still show and sort: the texts are empty and the
	 * date is the epoch.
	 */
	private String title = "";
	private String link;
	private String description = "";
	private Date pubDate = new Date(0);
	private boolean isFacebook = false;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Takes the feed's pubDate text; a text that is not an RFC 822 date gives the epoch, so such an
	 * item sorts first.
	 */
	public void setPubDate(String pubDate) {
		try {
			// Locale.US makes day and month names parse as English on any device locale. trim
			// drops whitespace the feed leaves around the date.
			this.pubDate = new SimpleDateFormat(PUB_DATE_FORMAT, Locale.US).parse(pubDate.trim());
		} catch (ParseException e) {
			this.pubDate = new Date(0);
		}
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setIsFacebook(boolean isFacebook) {
		this.isFacebook = isFacebook;
	}

	public boolean getIsFacebook() {
		return isFacebook;
	}

	/**
	 * The copy shares the Date object, which nothing here changes in place, since setPubDate
	 * always replaces it.
	 */
	public RssNews copy() {
		RssNews copy = new RssNews();
		copy.title = title;
		copy.link = link;
		copy.description = description;
		copy.pubDate = pubDate;
		copy.isFacebook = isFacebook;
		return copy;
	}

	/**
	 * Opens the item's link in the browser.
	 */
	public void openLink(Activity activity) {
		// A null or blank link does nothing.
		if (link != null && link.trim().length() > 0) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim())));
		}
	}

	@Override
	public int compareTo(RssNews another) {
		// Equal dates compare as 0, and items with unreadable dates (the epoch) come first.
		return pubDate.compareTo(another.pubDate);
	}
}
