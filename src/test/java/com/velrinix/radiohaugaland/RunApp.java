/*
 * Runs the whole MainActivity for 20000 ms through AppHost and reports what it ended with. It
 * prints the play button, the song fields, the visible buttons, the news and the service state,
 * then draws the window to a PNG file. It asserts nothing and serves as a manual look at the
 * running app.
 */
package com.velrinix.radiohaugaland;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app against the replacement servers, lets it run for 20 seconds, then prints what
 * the screen shows and saves a screenshot to target/screenshot.png. Run it with
 * mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait lets the app load what it can in that time, so the printed values show its
		// settled screen rather than the first layout.
		host.runFor(20000);

		ImageButton play = (ImageButton) activity.findViewById(R.id.button_play);
		// A disabled button is marked as such, since the icon alone does not show it.
		System.out.println("Play button:   " + AppHost.playButtonShows(play) + (play.isEnabled() ? "" : " (disabled)"));
		System.out.println("Position:      " + text(activity, R.id.text_position));
		System.out.println("Artist:        " + text(activity, R.id.text_artist_value));
		System.out.println("Title:         " + text(activity, R.id.text_title_value));
		System.out.println("Time:          " + text(activity, R.id.text_song_time));
		// Only visible buttons are named, each followed by a space, so the line lists them in
		// layout order.
		System.out.println("Buttons shown: " + shown(activity, R.id.button_like, "like") + shown(activity, R.id.button_youtube, "youtube")
				+ shown(activity, R.id.button_wiki, "wiki") + shown(activity, R.id.button_facebook, "facebook"));
		System.out.println("News:          " + AppHost.newsShown(activity));
		System.out.println("News time:     " + text(activity, R.id.text_rss_time));
		System.out.println("Service state: " + RadioListenerService.getListenerState());

		View decor = activity.getWindow().getDecorView();
		// The NATIVE graphics mode is what lets the decor view draw real pixels into this bitmap,
		// which takes the size of the laid-out window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			// PNG is lossless, so the quality value 100 has no effect. The try-with-resources
			// block closes the file even if compress throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot:    target/screenshot.png");
	}

	private static String shown(MainActivity activity, int id, String name) {
		View view = activity.findViewById(id);
		// A view that is INVISIBLE and one that is GONE both give an empty string.
		return view.getVisibility() == View.VISIBLE ? name + " " : "";
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
