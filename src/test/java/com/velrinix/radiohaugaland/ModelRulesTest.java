/*
 * Checks the model layer without Android. JSONParser turns station API text into a RadioAnswer
 * holding Song objects, or throws JSONException. Song.copyTo updates a held song but keeps its
 * wiki fields. RssNews reads RFC 822 dates and orders items by them, and
 * RssFragment.removeHtmlTags reduces feed text to plain words. Each test builds its input inline
 * and asserts on what comes back.
 */
package com.velrinix.radiohaugaland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.velrinix.radiohaugaland.json.JSONParser;
import com.velrinix.radiohaugaland.model.RadioAnswer;
import com.velrinix.radiohaugaland.model.RssNews;
import com.velrinix.radiohaugaland.model.Song;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/**
 * The rules under the jobs: reading the station API's JSON, the news items' dates and order, and
 * the news text's tag removal.
 */
public class ModelRulesTest {

	/**
	 * One complete track carrying every field the parser maps. The tests below reuse it and alter
	 * it by string replacement, so the exact text of its title and liked_by_user parts matters.
	 */
	private static final String TRACK = "{\"id\": 41, \"artist_name\": \"Nordlys\", \"title\": \"Kveld\", "
			+ "\"played_time\": 1718000000, \"cover_art_url\": \"http://c/1.png\", \"youtube_id\": \"yt1\", \"liked_by_user\": 1}";

	@Test
	public void parserReadsAnswersAndLikesAndRejectsWhatItCannotRead() throws Exception {
		RadioAnswer answer = JSONParser.parseAnswer("{\"since_id\": 42, \"tracks\": [" + TRACK + "]}");
		assertEquals(42, answer.getSinceId());
		Song song = answer.getTracks().get(0);
		// Comparing the fields as one list shows every mismatch at once. played_time is read as a
		// long, so the expected value is written as 1718000000L, while id and liked_by_user stay
		// ints.
		assertEquals(Arrays.asList(41, "Nordlys", "Kveld", 1718000000L, "http://c/1.png", "yt1", 1),
				Arrays.<Object>asList(song.getId(), song.getArtistName(), song.getTitle(), song.getPlayedTime(),
						song.getCoverArtUrl(), song.getYoutubeId(), song.getLikedByUser()));
		// An empty tracks array is valid input and gives an empty list, not an error.
		assertEquals(0, JSONParser.parseAnswer("{\"since_id\": 0, \"tracks\": []}").getTracks().size());
		assertEquals("Kveld", JSONParser.parseLikes("{\"tracks\": [" + TRACK + "]}").getTracks().get(0).getTitle());

		// The three inputs fail in different ways: text that is not JSON at all, an object without
		// the tracks key, and a track missing every field but id.
		for (String unreadable : new String[] {"<html>Bad gateway</html>", "{\"since_id\": 1}", "{\"tracks\": [{\"id\": 1}]}"}) {
			try {
				JSONParser.parseAnswer(unreadable);
				fail(unreadable);
			} catch (JSONException expected) {
				// the caller retries later
			}
		}
	}

	@Test
	public void songCopyRewritesTheHeldSongButKeepsItsWikiFields() throws Exception {
		// This input has no since_id and still parses, so since_id is optional while tracks is
		// required, as the loop above shows.
		Song held = JSONParser.parseAnswer("{\"tracks\": [" + TRACK + "]}").getTracks().get(0);
		held.setWikiLanguage("no");
		Song update = JSONParser.parseAnswer("{\"tracks\": [" + TRACK.replace("Kveld", "Natt").replace("\"liked_by_user\": 1", "\"liked_by_user\": 0") + "]}").getTracks().get(0);
		update.copyTo(held);
		assertEquals("Natt", held.getTitle());
		assertEquals(0, held.getLikedByUser());
		assertEquals("no", held.getWikiLanguage());
	}

	private static RssNews news(String pubDate) {
		RssNews news = new RssNews();
		news.setPubDate(pubDate);
		return news;
	}

	@Test
	public void newsDatesAreReadAsRfc822AndSortOldestFirst() {
		// Both strings name the same instant, since 12:00 at +0200 is 10:00 GMT, so the same
		// millisecond count comes out. The second string also shows that surrounding spaces and a
		// newline are tolerated.
		assertEquals(new Date(1402394400000L), news("Tue, 10 Jun 2014 12:00:00 +0200").getPubDate());
		assertEquals(new Date(1402394400000L), news(" Tue, 10 Jun 2014 10:00:00 GMT\n").getPubDate());
		// Date(0) lies before any real feed date, so an item with an unreadable date goes to the
		// front of a sort.
		assertEquals("an unreadable date sorts first", new Date(0), news("yesterday").getPubDate());

		RssNews newest = news("Sat, 12 Dec 2026 08:30:00 +0100");
		RssNews oldest = news("Thu, 10 Dec 2026 14:00:00 +0100");
		// This item is written in another zone: 22:40 at +0000 is 23:40 at +0100, which still
		// falls between the other two. The sort therefore compares instants, not text.
		RssNews middle = news("Fri, 11 Dec 2026 22:40:00 +0000");
		List<RssNews> items = new ArrayList<RssNews>(Arrays.asList(newest, oldest, middle));
		Collections.sort(items);
		assertEquals(Arrays.asList(oldest, middle, newest), items);

		// copy gives a new object that compares equal to the original, so sorting treats the two
		// as the same date.
		RssNews copy = newest.copy();
		assertNotSame(newest, copy);
		assertEquals(0, copy.compareTo(newest));
	}

	@Test
	public void removeHtmlTagsLeavesTheTextOnly() {
		// Each tag becomes one space, so the words on either side stay apart. In the second case
		// the spaces add up ("ja" plus a space plus the tag's space), and &nbsp; turns into a
		// single space. In the third case a web address is removed while the spaces on both sides
		// of it stay.
		assertEquals("a c", RssFragment.removeHtmlTags("a<b>c"));
		assertEquals("Bystyret sa ja  til  kulturhallen i går", RssFragment.removeHtmlTags("Bystyret sa ja <b>til</b> kulturhallen&nbsp;i går"));
		assertEquals("Les mer:  her", RssFragment.removeHtmlTags("Les mer: http://x.example/a her"));
	}
}
