/*
 * Shows an artist's Wikipedia image, name and intro text as an overlay fragment. newInstance puts
 * the artist name, wiki language and image URL into the arguments, and onCreate reads them back
 * into fields. onCreateView shows the image and name at once, then starts WikiDownloadTask, which
 * fills the text view and hides the spinner when it finishes. The host activity must implement
 * OnInfoFragmentInteractionListener: onAttach enforces this and onDestroy uses it to report the
 * close.
 */
package com.velrinix.radiohaugaland;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrinix.radiohaugaland.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the artist's Wikipedia article (image, name and intro) over the cover pager.
 */
public class WikiFragment extends Fragment {

	private static final String TAG = "WikiFragment";

	private static final String ARG_ARTIST_NAME = "artist_name";
	private static final String ARG_WIKI_LANGUAGE = "wiki_language";
	private static final String ARG_WIKI_IMAGE = "wiki_image";

	private static final String WIKI_URL_EXTRACT = "http://%s.wikipedia.org/w/api.php?action=query&prop=extracts&exintro&format=json&titles=%s";

	private OnInfoFragmentInteractionListener mListener;
	private String artistName;
	private String wikiLanguage;
	private String wikiImage;

	private TextView text;
	private ProgressBar spinner;

	/**
	 * The values go into the arguments, not fields, because the framework rebuilds a fragment
	 * through the empty constructor and hands the same arguments back.
	 */
	public static WikiFragment newInstance(String artistName, String wikiLanguage, String wikiImage) {
		WikiFragment fragment = new WikiFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ARTIST_NAME, artistName);
		args.putString(ARG_WIKI_LANGUAGE, wikiLanguage);
		args.putString(ARG_WIKI_IMAGE, wikiImage);
		fragment.setArguments(args);
		return fragment;
	}

	public WikiFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, all three fields stay null.
		if (getArguments() != null) {
			artistName = getArguments().getString(ARG_ARTIST_NAME);
			wikiLanguage = getArguments().getString(ARG_WIKI_LANGUAGE);
			wikiImage = getArguments().getString(ARG_WIKI_IMAGE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wiki, container, false);

		ImageView image = (ImageView) rootView.findViewById(R.id.image);
		// The same empty_cover drawable is shown while the image loads, when the URI is empty or
		// null, and when loading fails.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.empty_cover)
				.showImageForEmptyUri(R.drawable.empty_cover)
				.showImageOnFail(R.drawable.empty_cover)
				.cacheOnDisc(true)
				.build();
		ImageLoader.getInstance().displayImage(wikiImage, image, options);

		((TextView) rootView.findViewById(R.id.name)).setText(artistName);
		text = (TextView) rootView.findViewById(R.id.text);
		spinner = (ProgressBar) rootView.findViewById(R.id.loading);

		// The task starts on every view creation, so a rebuilt view downloads the intro again.
		spinner.setVisibility(View.VISIBLE);
		new WikiDownloadTask().execute();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message that names the offending activity.
			mListener = (OnInfoFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnInfoFragmentInteractionListener");
		}
	}

	/**
	 * Tells the activity the overlay is gone, so the pager is shown again.
	 */
	@Override
	public void onDestroy() {
		// onDetach clears mListener, so a detached fragment skips the callback.
		if (mListener != null) {
			mListener.onFragmentClose();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Downloads the article's intro; a failed download leaves only the name and image shown.
	 */
	private class WikiDownloadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				String url = String.format(WIKI_URL_EXTRACT, wikiLanguage,
						URLEncoder.encode(artistName, "UTF-8"));
				String json = Utils.downloadUrl(getActivity(), url);
				if (json == null) {
					return null;
				}
				// Wikipedia keys the pages by page id. A missing "query" or "pages" throws
				// JSONException, which is logged, and the task then returns null.
				JSONObject pages = new JSONObject(json).getJSONObject("query").getJSONObject("pages");
				Iterator<?> keys = pages.keys();
				// The first page that has an "extract" wins; pages without one are skipped, and if
				// none has one the task falls through to null.
				while (keys.hasNext()) {
					JSONObject page = pages.getJSONObject((String) keys.next());
					if (page.has("extract")) {
						return page.getString("extract");
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "extract: " + e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String extract) {
			// The spinner is hidden on failure as well as on success.
			spinner.setVisibility(View.GONE);
			if (extract != null) {
				// The extract is HTML, so Html.fromHtml turns its tags into styled text.
				text.setText(Html.fromHtml(extract));
			}
		}
	}

	/**
	 * Only onFragmentClose is called from this class.
	 */
	public interface OnInfoFragmentInteractionListener {
		public void onFragmentClose();

		public void startYoutube(String youtubeId);

		public void setLiked(int id, int liked);
	}
}
