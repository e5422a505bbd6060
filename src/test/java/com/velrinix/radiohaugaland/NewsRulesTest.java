/*
 * Runs the news parsers and RssFragment under Robolectric. BottomFragment's inner SAX parsers turn
 * RSS text into sorted RssNews lists. The shown helper places a fragment in a live activity to
 * read the text a page displays.
 */
package com.velrinix.radiohaugaland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.velrinix.radiohaugaland.model.RssNews;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The news strip's rules: reading feeds with missing fields, and the text each page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

	/**
	 * The newer item comes first and the older one has no description, so one feed tests both the
	 * sort and the carry-over. The entity is written as upper-case &AMP;.
	 */
	private static final String NEWS_FEED = "<rss><channel>"
			+ "<item><title>Late &AMP; new</title><guid>http://n/2</guid><description>Second</description>"
			+ "<pubDate>Sat, 12 Dec 2026 08:30:00 +0100</pubDate></item>"
			+ "<item><title>Early</title><guid>http://n/1</guid><pubDate>Thu, 10 Dec 2026 14:00:00 +0100</pubDate></item>"
			+ "</channel></rss>";

	@Test
	public void feedParsersSortTheItemsAndCarryMissingFieldsOver() {
		BottomFragment bottom = new BottomFragment();
		// The parsers are inner classes, so a BottomFragment instance is needed to build one,
		// although it is never attached to an activity.
		List<RssNews> items = bottom.new SaxNewsFeedParser(NEWS_FEED).parse();
		assertEquals(2, items.size());
		assertEquals("Early", items.get(0).getTitle());
		assertEquals("an item without a description keeps the one before", "Second", items.get(0).getDescription());
		assertEquals("Late & new", items.get(1).getTitle());

		// The Facebook parser reads a link element where the news parser reads guid, and its feed
		// gets the standard &amp; entity.
		String facebookFeed = NEWS_FEED.replace("guid", "link").replace("&AMP;", "&amp;");
		assertTrue(bottom.new SaxFacebookFeedParser(facebookFeed).parse().get(0).getIsFacebook());
		try {
			// A feed cut off after an opening item tag must throw rather than return a partial
			// list.
			bottom.new SaxNewsFeedParser("<rss><channel><item>").parse();
			fail("a broken feed");
		} catch (RuntimeException expected) {
			// the download task shows no items from it
		}
	}

	private static String shown(RssNews item) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		RssFragment fragment = RssFragment.newInstance(item, 0xFFFFD54F, 0xFFFFFFFF);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Idling the main looper runs the committed transaction, so the fragment's view exists
		// before it is read.
		ShadowLooper.idleMainLooper();
		return ((TextView) fragment.getView().findViewById(R.id.text)).getText().toString().trim();
	}

	@Test
	public void facebookItemsTakeTheirTitleFromTheDescription() {
		RssNews item = new RssNews();
		item.setIsFacebook(true);
		item.setDescription("Radio Haugaland: Fredagsmiks i dag:");
		// For a Facebook item, the part of the description before the first colon is upper-cased
		// and the trailing colon is dropped. The rest of the description stays as written.
		assertEquals("RADIO HAUGALAND: Fredagsmiks i dag", shown(item));

		item.setDescription("Fredagsmiks");
		// With no colon in it, the whole description becomes the upper-cased title.
		assertEquals("FREDAGSMIKS", shown(item));

		item.setIsFacebook(false);
		item.setTitle("Sild i havna:");
		item.setDescription("");
		// Other items use their own title, upper-cased with the trailing colon dropped. An empty
		// description adds nothing that survives the trim.
		assertEquals("SILD I HAVNA", shown(item));
	}
}
