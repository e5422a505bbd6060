/*
 * Shows one news item in a single TextView. The item and two colors come in as fragment arguments,
 * and once the activity exists the title and description are stripped of markup, recolored and
 * joined into HTML for the view. Items marked as Facebook take their title from the description
 * text before the first colon. After layout the view is sized to as many whole lines as fit its
 * height, and tapping the text hands the hosting activity to the item's openLink.
 */
package com.velrinix.radiohaugaland;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velrinix.radiohaugaland.model.RssNews;

import java.util.Locale;

public class RssFragment extends Fragment {
	
	private static final String ARG_RSS_NEWS = "rss_news";
	private static final String ARG_COLOR_TITLE = "color_title";
	private static final String ARG_COLOR_DESCRIPTION = "color_description";
	
	private static final String TAG = RssFragment.class.getName();

	private RssNews item;
	private TextView textView;
	private int colorTitle;
	private int colorDescription;

	 /**
	  * Arguments survive fragment recreation, so the item and colors go in the bundle rather than
	  * in fields; the item must be Serializable for putSerializable.
	  */
	 static RssFragment newInstance(RssNews item, int colorTitle, int colorDescription) {
		RssFragment f = new RssFragment();

		// Supply the news item and colors as arguments.
		Bundle args = new Bundle();
		args.putSerializable(ARG_RSS_NEWS, item);
		args.putInt(ARG_COLOR_TITLE, colorTitle);
		args.putInt(ARG_COLOR_DESCRIPTION, colorDescription);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments the item stays null and setNews shows nothing.
		Bundle bundle = getArguments();
		if (bundle != null) {
			item = (RssNews) bundle.getSerializable(ARG_RSS_NEWS);
			colorTitle = bundle.getInt(ARG_COLOR_TITLE);
			colorDescription = bundle.getInt(ARG_COLOR_DESCRIPTION);
		} else {
			item = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rss_fragment, container, false);
		textView = (TextView) v.findViewById(R.id.text);

		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				item.openLink(getActivity());
				
			}
		});
		
		return v;
	}

	/**
	 * The text is set here, once both the item from onCreate and the view from onCreateView exist.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setNews();
	}

	/**
	 * Strips markup with regexes in order: whole tags, tags cut off at a line end, the first text
	 * up to a leftover '>', the two entities, and links followed by a space, each replaced by a
	 * space. Example: "a>b <i>c</i>" becomes "a>b  c " and then " b  c ".
	 */
	public static String removeHtmlTags(String str) {
		return str
				.replaceAll("<(.*?)\\>", " ")
				.replaceAll("<(.*?)\\\n", " ")
				.replaceFirst("(.*?)\\>", " ")
				.replaceAll("&nbsp;", " ")
				.replaceAll("&amp;", " ")
				.replaceAll("http(.*?)\\ ", " ");
	}

	private void setNews() {
		
		if (item != null && textView != null) {
			String title = item.getTitle();
			title = removeHtmlTags(title);

			String description = item.getDescription();
			description = removeHtmlTags(description);
			
			Log.d(TAG, "RSS title: " + title);
			Log.d(TAG, "RSS description: " + description);
			
			// Drops the first two hex digits, the alpha byte, to form the HTML font color:
			// 0xFF336699 gives "ff336699" and then "336699".
			String colorTitleStr = Integer.toHexString(colorTitle).substring(2);
			String colorDescriptionStr = Integer.toHexString(colorDescription).substring(2);
			
			// Example: "Page: hello" gives the title "Page" and the description " hello"; with no
			// colon, the whole text becomes the title.
			if (item.getIsFacebook()) {
				int pos = description.indexOf(':');
				if (pos >= 0) {
					title = description.substring(0, pos);
					description = description.substring(pos + 1);
				} else {
					title = description;
					description = "";
				}
			}

			// With a description, the title gains ": " and a trailing colon is cut from the
			// description. Without one, a trailing colon is cut from the title, so "News:" alone
			// ends up as "NEWS".
			if (description != null && description.length() != 0) {
				title += ": ";
				
				description = description.trim();
				if (description.endsWith(":")) {
					description = description.substring(0, description.length() - 1);
				}
			} else {
				title = title.trim();
				if (title.endsWith(":")) {
					title = title.substring(0, title.length() - 1);
				}
			}

			// Title and description are cleaned again after the split and uppercasing, then
			// wrapped in colored font tags inside one paragraph for Html.fromHtml.
			title = removeHtmlTags(title.toUpperCase(Locale.getDefault()));
			title = "<p><font color=\"#" + colorTitleStr + "\">" + title + "</font>";
			description = removeHtmlTags(description);
			description = "<font color=\"#" + colorDescriptionStr + "\">" + description + "</font></p>";
			
			String out = title + description;
			textView.setText(Html.fromHtml(out));

			updateLinesMaxCount();
			
			Log.d(TAG, "RSS: " + title + description);
			textView.invalidate();
		}
	}
	
	public RssNews getItem() {
		return item;
	}
	
	/**
	 * Waits for the next layout, when the view has a height, and runs once because the listener
	 * removes itself. Example: height 200 and line height 48 give 4 lines; a zero line height
	 * falls back to the current line count, and a count of 0 leaves the view unchanged.
	 */
	private void updateLinesMaxCount() {

		ViewTreeObserver vto = textView.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = textView.getViewTreeObserver();

				obs.removeGlobalOnLayoutListener(this);

				int viewHeight = textView.getHeight();
				int linesCount = textView.getLineCount();
				int lineHeight = textView.getLineHeight();
				
				if (lineHeight > 0) {
					linesCount = (int) ((float) viewHeight / lineHeight);
				}
				
				if (linesCount > 0) {
					textView.setMaxLines(linesCount);
					textView.setLines(linesCount);
				}
			}
		});
	}
}
