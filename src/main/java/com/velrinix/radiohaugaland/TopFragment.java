/*
 * Shows the station's air list as a swipeable strip of cover art, with the play time, position
 * label, artist and title of the selected song and buttons for like, wiki, YouTube, favorites,
 * Facebook login and settings. startDownloadTask arms a Timer whose callback hops to the main
 * thread through a Handler and starts a RadioDownloadTask. That task fetches the air JSON, and
 * update merges the tracks into mSongs by played time, schedules the next fetch and moves the
 * pager to the song now on air. mSongs, mCurrentSong, mSince, mDeviceId and downloadTask are
 * shared by the UI callbacks, the timer path and the background tasks. onCreateView must have run
 * (isInited) before any panel refresh touches the views, and the hosting activity must implement
 * OnTopFragmentInteractionListener.
 */
package com.velrinix.radiohaugaland;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.velrinix.radiohaugaland.json.JSONParser;
import com.velrinix.radiohaugaland.model.RadioAnswer;
import com.velrinix.radiohaugaland.model.Song;
import com.velrinix.radiohaugaland.utils.Typefaces;
import com.velrinix.radiohaugaland.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Activities that create an instance of this
 * fragment must implement the {@link OnTopFragmentInteractionListener} interface to
 * handle interaction events. Use the {@link TopFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class TopFragment extends Fragment {
    private static final String WIKI_FRAGMENT_NAME = "wiki";
    private static final String FAVORITES_FRAGMENT_NAME = "favorites";
    private static final String TAG = "TopFragment";
    /**
     * Request code used both for the YouTube app and for the browser fallback; onActivityResult
     * does not check it, so returning from either resumes streaming the same way.
     */
    private static final int YOUTUBE_RESULT_CODE = 1;
    /**
     * Both fragments begin with '&', so the base URL they follow must already carry a query
     * string.
     */
    private static final String TRACK_ID="&track_id=";
    private static final String USER_ID="&user_id=";
    /**
     * Preference key for the stored Facebook user id; an empty value means no user is logged in,
     * and getDeviceId then falls back to a hashed device id.
     */
    private static final String PREF_FACEBOOK_ID = "pref_facebook_id";

    private OnTopFragmentInteractionListener mListener;
    private ViewPager mPager;
    private CoverArtFragmentAdapter mAdapter;
    private ProgressBar loading;
    private ImageButton buttonPlay;
    private Drawable mDrawablePlay;
    private Drawable mDrawableStop;

    private ImageButton buttonLike;
    private ImageButton buttonWiki;
    private ImageButton buttonYoutube;
    private ImageButton buttonFavorites;
    private ImageButton buttonFacebook;
    private TextView textSongTime;
    private TextView textPosition;
    private TextView textArtistValue;
    private TextView textTitleValue;

    private ImageButton buttonTopNext;
    private ImageButton buttonTopPrev;
    private ImageButton buttonSettings;
    
    /**
     * Stays null when the resource language is empty or equals the English code, case ignored;
     * CheckWikiLink then skips the localized lookup, because isExistPage(null) returns false.
     */
    private String wikiLocLanguage = null;
    /**
     * Refreshed as a side effect of getDeviceId; a non-empty value shows the favorites button and
     * the Facebook logoff menu item.
     */
    private String facebookId = "";

    /**
     * Non-null only while the wiki overlay is on the back stack; while it or mFavoritesFragment is
     * set, update defers merging and raises mNeedUpdate instead.
     */
    private WikiFragment mWikiFragment = null;
    private FavoritesFragment mFavoritesFragment = null;
    
	public enum SongPosition { NONE, PREVIOUS, CURRENT, NEXT };
	
	/**
	 * Set at the end of onCreateView; updateTopPanel and updateTopPanelButtons do nothing until
	 * then, because the views they touch are not yet bound.
	 */
	private boolean isInited = false;
    /**
     * Songs in merge order, each identified by its played time; update appends unseen tracks at
     * the end, and pager positions map to indexes one to one (getSongIndex returns its input).
     */
    private ArrayList<Song> mSongs = new ArrayList<Song>();
    /**
     * Song shown in the pager; other code locates it in mSongs by played time, and CheckWikiLink
     * compares it by identity.
     */
    private Song mCurrentSong = null;
    /**
     * Since-id from the last answer; when non-zero the next request asks only for newer tracks.
     * Login and logout reset it to 0 so the full list is fetched again for the new user id.
     */
    private int mSince = 0;
    /**
     * Raised while a download runs; a second doInBackground that finds it set returns null at
     * once.
     */
    private boolean isBusy = false;
    private String mYoutubeId;
    private boolean isCurrentPlayed = false;
    private boolean isNextPlayed = false;
    /**
     * Set when an answer arrived while an overlay was open; closeOpenedFragment then restarts the
     * download so the skipped merge happens.
     */
    private boolean mNeedUpdate = false;
    
    /**
     * mState holds the last state given to updatePlayButton; mStateBeforeYoutube is its snapshot
     * taken in startYoutube, so onActivityResult knows whether to resume streaming.
     */
    private RadioListenerService.ListenerState mState;
    private RadioListenerService.ListenerState mStateBeforeYoutube;
    
    /**
     * The Handler is created on the thread that calls startDownloadTask and carries the timer
     * callback back to it; both fields are replaced on every reschedule.
     */
    private Handler mDownloadHandler = null;
    private Timer mDownloadTimer = null;
    
    /**
     * Time a download started; the overscroll refresh in onCreateView fires only if this is more
     * than 15000 ms old.
     */
    private long lastJsonUpdate = 0;
    /**
     * Non-null while a download is pending or running; the timer callback starts a new one only
     * when this is null, and onPostExecute ignores its result once this has been cleared.
     */
    private RadioDownloadTask downloadTask = null;

    /**
     * User id sent with every request: the Facebook id when logged in, otherwise a non-negative
     * hash of a device identifier, or empty.
     */
    private String mDeviceId = "";
    
    /**
     * Each call makes a new adapter bound to the child fragment manager, so the cover fragments
     * live inside this fragment rather than in the activity.
     */
    public CoverArtFragmentAdapter getFragmentAdapter() {
		return new CoverArtFragmentAdapter(getChildFragmentManager());
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment TopFragment.
	 */
	public static TopFragment newInstance() {
		TopFragment fragment = new TopFragment();
		return fragment;
	}

	public TopFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Passing false restores a cached Facebook session without showing the login UI, so
	    // handleFacebookButton can later see whether one is already open.
	    Session.openActiveSession(getActivity(), false, null);
	    
	    // getDeviceId also loads facebookId from preferences; this must happen here, before
	    // onCreateView, because handleImageButtons reads facebookId to show or hide favorites.
	    mDeviceId = getDeviceId();        
	    
        // equalsIgnoreCase returns false for null, so a null resource still falls through to the
        // null check and ends in the else branch.
        String wiki = getActivity().getResources().getString(R.string.wiki_language);
        if (!AppConstants.WIKI_EN_LANGUAGE.equalsIgnoreCase(wiki) && wiki != null && wiki.length() != 0)
        	wikiLocLanguage = wiki;
        else    
        	wikiLocLanguage = null;
    	
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_top, container, false);
		
		mDrawablePlay = getActivity().getResources().getDrawable(R.drawable.button_play);
		mDrawableStop = getActivity().getResources().getDrawable(R.drawable.button_pause);
		buttonPlay = (ImageButton)rootView.findViewById(R.id.button_play);
		buttonPlay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The button stays disabled until the host reports a new service state through
				// updatePlayButton, which blocks double taps while the stream starts or stops.
				buttonPlay.setEnabled(false);
				mListener.onButtonPlayClick();				
			}
		});
        // Syncs the button with the service state at creation; updatePlayButton ignores calls made
        // before buttonPlay is bound, so this must come after the lookup above.
        if (mListener != null) {
        	RadioListenerService.ListenerState state = mListener.getListenerState(); 
        	updatePlayButton(state);
        }
        loading = (ProgressBar) rootView.findViewById(R.id.loading);
        
        textSongTime = (TextView) rootView.findViewById(R.id.text_song_time);
        Typefaces.setCustomFont(getActivity(), textSongTime, "fonts/corbel.ttf");
        textPosition = (TextView) rootView.findViewById(R.id.text_position);
        
        handleTopButton(rootView);
        handleImageButtons(rootView);
        handleFacebookButton(rootView);
        handleTitleViews(rootView);
        
        mPager = (ViewPager)rootView.findViewById(R.id.cover_image);
        // Keeps up to four pages on each side of the visible cover alive, so nearby covers need
        // not be recreated while swiping.
        mPager.setOffscreenPageLimit(4);
        mAdapter = getFragmentAdapter();
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int countLastScroll = 0;
			
			@Override
			public void onPageSelected(int position) {
				onPagerTopChange(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Counts scroll callbacks that arrive while the pager rests on the last page with
				// no offset, which happens when the user drags past the end. For example, with 10
				// songs at position 9, the fourth such callback triggers an immediate fetch if the
				// last download started more than 15 s ago; any other scroll resets the count.
				if (mSongs != null && position == mSongs.size() - 1 && positionOffset == 0 && positionOffsetPixels == 0) {
					countLastScroll++;
					if (countLastScroll > 3 && System.currentTimeMillis() - lastJsonUpdate > 15000) {
						startDownloadTask(null);						
					}
				} else {
					countLastScroll = 0;
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
        handleSettingsButton(rootView);

        // isInited is raised before the first fetch so that update can refresh the pager when the
        // answer arrives; the fetch is scheduled for now.
        isInited = true;
        startDownloadTask(new Date(System.currentTimeMillis()));
        return rootView;
	}

	private void handleSettingsButton(View rootView) {
		buttonSettings = (ImageButton) rootView.findViewById(R.id.button_settings);
		buttonSettings.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openMainMenu();				
			}
		});
	}

	/**
	 * Serves the popup menu and any caller that forwards option items. It opens the station site,
	 * the about dialog or the logoff confirmation, and it always returns false; a null item is
	 * ignored.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		if (item == null)
			return false;
		switch (item.getItemId()) {
		 	case R.id.item_openlink:
		 		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
		 				Uri.parse("https://station-site.example"));
 		        startActivity(browserIntent);
		 		break;
		 	case R.id.item_about:
		 		showAbout();
		 		break;
		 	case R.id.item_facebook_logoff:
		 		askLogoutFromFacebook();
		 		break;
		}
		return false;		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void openMainMenuNew() {
		// Anchors the popup to the settings button; the logoff item is shown only while facebookId
		// is non-empty.
		PopupMenu popup = new PopupMenu(getActivity(), buttonSettings);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return TopFragment.this.onMenuItemClick(item);			
			}
		});
		MenuItem facebook = popup.getMenu().findItem(R.id.item_facebook_logoff);
		if (facebookId != null && facebookId.length() > 0)
			facebook.setVisible(true);
		else
			facebook.setVisible(false);
		popup.show();
	}

	private void openMainMenuOld() {
		// Before API 11 the activity's options menu is shown instead, and its items reach this
		// fragment only if the activity forwards them to onMenuItemClick.
		getActivity().openOptionsMenu();
	}
	
	public void openMainMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			openMainMenuNew();
		} else {
			openMainMenuOld();
		}
	}
	
	private void handleTitleViews(View view) {
		textArtistValue = (TextView) view.findViewById(R.id.text_artist_value);
		textTitleValue = (TextView) view.findViewById(R.id.text_title_value);
	}

	/**
	 * Builds the about dialog from an HTML string resource. Its email button opens a chooser for a
	 * send intent addressed from resources, its phone button starts a call to the resource number,
	 * and each shows a toast when no app handles the intent.
	 */
	private void showAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_about);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_about, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(Html.fromHtml(getActivity().getResources().getString(R.string.message_about)));
		ImageButton buttonEmail = (ImageButton) view.findViewById(R.id.button_email);
		buttonEmail.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);  
				emailIntent.setType("plain/text");  
				emailIntent.putExtra(Intent.EXTRA_EMAIL, 
						new String[] { getActivity().getResources().getString(R.string.about_email) });  
				try {
					getActivity().startActivity(Intent.createChooser(emailIntent, "Send email..."));
				} catch (ActivityNotFoundException ex) {
				    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		ImageButton buttonCall = (ImageButton) view.findViewById(R.id.button_phone);
		buttonCall.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String number = "tel:" + getActivity().getResources().getString(R.string.about_phone);
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
            	try {
            		startActivity(callIntent);
            	} catch (ActivityNotFoundException ex) {
				    Toast.makeText(getActivity(), "There are no phone call clients installed. You can call manualy: " + getActivity().getResources().getString(R.string.about_phone), Toast.LENGTH_SHORT).show();
				}
			}
		});
			
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void handleTopButton(View rootView) {
        buttonTopPrev = (ImageButton)rootView.findViewById(R.id.button_top_prev);
        buttonTopPrev.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			onButtonTopPrevClick();
    		}
    	});
        // Both navigation buttons start disabled; update enables them with updateTopPanelButtons
        // once songs exist and the current position is known.
        buttonTopPrev.setEnabled(false);

        buttonTopNext = (ImageButton)rootView.findViewById(R.id.button_top_next);
        buttonTopNext.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			onButtonTopNextClick();
    		}
    	});
        buttonTopNext.setEnabled(false);
	}
	
	private void handleImageButtons(View rootView) {
		buttonLike = (ImageButton)rootView.findViewById(R.id.button_like);
		buttonLike.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (mCurrentSong != null) {

                    // Without a Facebook id the login hint is shown, but the like still goes
                    // through under the hashed device id in mDeviceId.
                    if(facebookId == null || facebookId.length() == 0 ) {
                        showFacebookToast();
                    }


					// Toggles between 0 and 1, so 0 becomes 1 and 1 becomes 0. setLiked then
					// copies the value to every song with the same id and sends the request before
					// the button is redrawn.
					mCurrentSong.setLikedByUser(1 - mCurrentSong.getLikedByUser());
					setLiked(mCurrentSong.getId(), mCurrentSong.getLikedByUser());
					updateLikedButton();
					updateWikiButton();
				}
			}
		});

		buttonYoutube = (ImageButton)rootView.findViewById(R.id.button_youtube);
		buttonYoutube.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (mYoutubeId != null && mYoutubeId.length() != 0) {
					startYoutube(mYoutubeId);
				}
			}
		});
		
		buttonWiki = (ImageButton)rootView.findViewById(R.id.button_wiki);
		buttonWiki.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				FragmentManager manager = getFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				// The wiki fragment is added into layout_wiki over the pager and put on the back
				// stack, so Back or an outside tap (dispatchTouchEvent) pops it;
				// updatePagerVisibility then hides the pager and disables this button.
				mWikiFragment = WikiFragment.newInstance(mCurrentSong.getArtistName(),
						mCurrentSong.getWikiLanguage(),
						mCurrentSong.getWikiImage());
				ft.add(R.id.layout_wiki, mWikiFragment, WIKI_FRAGMENT_NAME);
				ft.addToBackStack(WIKI_FRAGMENT_NAME);
				ft.commit();
				updatePagerVisibility();
			}
		});
		
		buttonFavorites = (ImageButton)rootView.findViewById(R.id.button_mylikes);
		buttonFavorites.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				FragmentManager manager = getFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				// The favorites list is opened for the Facebook id, and it uses the same
				// container, back stack and hiding rules as the wiki overlay.
				mFavoritesFragment = FavoritesFragment.newInstance(facebookId);
				ft.add(R.id.layout_wiki, mFavoritesFragment, FAVORITES_FRAGMENT_NAME);
				ft.addToBackStack(FAVORITES_FRAGMENT_NAME);
				ft.commit();
				updatePagerVisibility();
			}
		});
		
		// Favorites depend on a Facebook id, so the button is only visible after login;
		// loginToFacebook and logoutFromFacebook toggle it later.
		if (facebookId != null && facebookId.length() != 0)
			buttonFavorites.setVisibility(View.VISIBLE);
		else
			buttonFavorites.setVisibility(View.GONE);
	}

	private void startStreaming() {
		// The service is driven by action strings; the same startService call is used to start and
		// to stop the stream.
		Intent intent = new Intent(RadioListenerService.ACTION_START_STREAMING, null, getActivity(), RadioListenerService.class);
		getActivity().startService(intent);
	}

	private void stopStreaming() {
		Intent intent = new Intent(RadioListenerService.ACTION_STOP_STREAMING, null, getActivity(), RadioListenerService.class);
		getActivity().startService(intent);
	}

	private void openYoutubeInBrowser(String youtubeId) {
		String url = AppConstants.YOUTUBE_OPEN_URL + youtubeId;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Started for a result so that returning from the browser also reaches onActivityResult
		// and resumes streaming.
		startActivityForResult(browserIntent, YOUTUBE_RESULT_CODE);
	}

    private void showFacebookToast() {


        Toast.makeText(getActivity(), R.string.toast_login_facebook, Toast.LENGTH_LONG).show();
    }

	/**
	 * The like button's selected state mirrors getLikedByUser() == 1; any other value shows it as
	 * not liked.
	 */
	private void updateLikedButton() {
		if (mCurrentSong == null)
			return;
		Log.d(TAG, "updateLikeButton: " + mCurrentSong.getArtistName() + ", " + mCurrentSong.getLikedByUser());
		if (mCurrentSong.getLikedByUser() == 1) {
			buttonLike.setSelected(true);
		} else {
			buttonLike.setSelected(false);
		}		
	}
	
	private void updateWikiButton() {
		// Null means the article language was never checked, and "" means CheckWikiLink found no
		// article; the button is hidden in both cases.
		if (mCurrentSong.getWikiLanguage() == null || mCurrentSong.getWikiLanguage().length() == 0) {
			buttonWiki.setVisibility(View.GONE);		
		} else {
			buttonWiki.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Walks the view tree recursively and centers every TextView it reaches; it is used to center
	 * the text of the "liked" toast.
	 */
	void centerText(View view) { 
		if (view instanceof TextView) {
			((TextView) view).setGravity(Gravity.CENTER); 
		} else if (view instanceof ViewGroup) { 
			ViewGroup parent_view = (ViewGroup) view;
			final int N = parent_view.getChildCount(); 
			for (int i = 0; i<N; i++) {
				centerText(parent_view.getChildAt(i));
			} 
		}
	}

	/**
	 * Example: position 0 of 5 songs gives isFirst true and isLast false, so prev is disabled and
	 * next enabled.
	 */
	public void updateTopPanelButtons(boolean isFirst, boolean isLast) {
		if (isInited) {
			buttonTopNext.setEnabled(!isLast);
			buttonTopPrev.setEnabled(!isFirst);

		}
	}

	/**
	 * Scans from the last index down to 1 and returns the newest song whose start time (seconds,
	 * scaled to ms) is already past. Example: with start times in the past for indexes 0 to 2 and
	 * in the future for 3 and 4, it returns 2. If only index 0 or nothing has started, the loop
	 * ends and the last index is returned; an empty list gives -1.
	 */
	private int getPlayedSongIndex() {
		int i;
		for (i = mSongs.size() - 1; i > 0; i--) {
			Song song = mSongs.get(i);
			if (song.getPlayedTime() * 1000L < System.currentTimeMillis()) {
				return i;				
			}
		}
		return mSongs.size() - 1;
	}
	
	/**
	 * Same scan, but it returns the index after the newest started song, clamped to the last
	 * index. Example: of 5 songs, if index 3 started last the result is 4, and if index 4 started
	 * last the result is still 4.
	 */
	private int getNextSongIndex() {
		int i;
		for (i = mSongs.size() - 1; i > 0; i--) {
			Song song = mSongs.get(i);
			if (song.getPlayedTime() * 1000L < System.currentTimeMillis()) {
				if (++i < mSongs.size())
					return i;
				else 
					return mSongs.size() - 1;
			}
		}
		return mSongs.size() - 1;
	}
	
    public void updateTopPanel(Song song) {
    	if (isInited) {
        	// getPlayedTime is in seconds, hence the factor 1000L; the time is formatted in the
        	// default locale's time style.
        	Date date = new Date(song.getPlayedTime() * 1000L);
            DateFormat tf = DateFormat.getTimeInstance();
            String timeStr = tf.format(date);
            textSongTime.setText(timeStr);
            
            mYoutubeId = song.getYoutubeId();
            
            if (mYoutubeId == null || mYoutubeId.length() == 0)
            	buttonYoutube.setVisibility(View.GONE);
            else
            	buttonYoutube.setVisibility(View.VISIBLE);

            updateLikedButton();
            updateWikiButton();

            isCurrentPlayed = false;
            isNextPlayed = false;
            // Compares played times rather than objects; it needs mSongs to be non-empty, which
            // update checks before calling this.
            if (song.getPlayedTime() == mSongs.get(getPlayedSongIndex()).getPlayedTime()) {
            	isCurrentPlayed = true;
            } else if (song.getPlayedTime() == mSongs.get(getNextSongIndex()).getPlayedTime()) {
            	isNextPlayed = true;
            }
            
            setPosition();
            
            // Only a null wiki language starts a lookup; once CheckWikiLink stores a code or "",
            // showing the song again does not repeat the request.
            if (song.getWikiLanguage() == null) {
            	CheckWikiLink task = new CheckWikiLink();
            	task.execute(song);
            }
    	}
    }

	/**
	 * Finds mCurrentSong in mSongs by played time and labels it previous, current or next relative
	 * to the song on air. Example: on air at index 3 and shown at index 1 gives the previous
	 * label; if no song matches, the label is left unchanged.
	 */
	private void setPosition() {
		String out = "";
		int playedSong = getPlayedSongIndex();
		for (int i = 0; i < mSongs.size(); i++) {
			Song song = mSongs.get(i);
			if (song.getPlayedTime() == mCurrentSong.getPlayedTime()) {
				if (i < playedSong) {
					out = getActivity().getResources().getString(R.string.text_song_previous);
				} else if (i == playedSong) {
					out = getActivity().getResources().getString(R.string.text_song_current);
				} else {
					out = getActivity().getResources().getString(R.string.text_song_next);
				}
			}
		}
		
		if (out != null && out.length() > 0)
			textPosition.setText(out);
		
		if (mCurrentSong != null) {
			textArtistValue.setText(mCurrentSong.getArtistName());
			textTitleValue.setText(mCurrentSong.getTitle());
		}
	}	
	
	private void update(String json) {
		// Merges only while no overlay is open; otherwise mNeedUpdate records that an answer was
		// skipped, and closeOpenedFragment starts a fresh download later.
		if (mWikiFragment == null && mFavoritesFragment == null) { 
	        mNeedUpdate = false;
	        
	        RadioAnswer answer;
	        try {
	        	Log.d(TAG, "next start: parse");
	            
	        	answer = JSONParser.parseAnswer(json);
	        } catch (JSONException e) {
	            e.printStackTrace();
	            // A reply that fails to parse is dropped and retried in 10 s, and mSince is left
	            // unchanged.
	            startDownloadTask(new Date(System.currentTimeMillis() + 10 * 1000));
	            return;
	        }
	     
	        // An answer with since-id 0 keeps the previous value, so later requests stay
	        // incremental.
	        if (answer.getSinceId() != 0)
	            mSince = answer.getSinceId();
	        
	        if (answer.getTracks().size() > 0) {
            	Log.d(TAG, "next start: get tracks");
	        	
	            for (int i = 0; i < answer.getTracks().size(); i++) {
	                Song newSong = answer.getTracks().get(i);
	                boolean isFound = false;
	                for (int j = 0; j < mSongs.size(); j++) {
	                    if (mSongs.get(j).getPlayedTime() == newSong.getPlayedTime()) {
	                        // Known tracks are updated in place with copyTo instead of being
	                        // replaced, so mCurrentSong and the other references to list entries
	                        // stay valid.
	                        newSong.copyTo(mSongs.get(j));
	                        isFound = true;
	                        break;
	                    }
	                }
	                if (!isFound) {
	                    mSongs.add(newSong); 
	                }   
	            }
	            
	            // Next fetch is 10 s from now, or 5 s after the last listed song starts if that is
	            // later. Example: now T ms and a last song starting at T/1000 + 60 s gives (T/1000
	            // + 65) × 1000 ms.
	            long nextStart = System.currentTimeMillis() + 10 * 1000;
	            if (mSongs.size() > 0) {
	            	Song lastSong = mSongs.get(mSongs.size() - 1);
	            	if (lastSong.getPlayedTime() * 1000L > nextStart)
	            		nextStart = (lastSong.getPlayedTime() + 5L) * 1000L;
	            }
	            startDownloadTask(new Date(nextStart));
	            
	            if (isInited) {
		            // getItemPosition returns POSITION_NONE, so this rebuilds every cover page
		            // from the merged list.
		            mPager.getAdapter().notifyDataSetChanged();
		            
		            if (mSongs.size() > 0) {
		            	// After each merge the pager jumps to the song now on air, replacing any
		            	// song the user had swiped to.
		            	int position = getPlayedSongIndex();
		            	mCurrentSong = mSongs.get(position);
		            	setPagerCurrentItem(position, false);
		            	updateTopPanelButtons(position == 0, position == mSongs.size() - 1);
		            	updateTopPanel(mCurrentSong);
		            }
	            }
	        } else {
	            long nextStart = System.currentTimeMillis() + 10 * 1000;
	            if (mSongs.size() > 0) {
	            	Song lastSong = mSongs.get(mSongs.size() - 1);
	            	if (lastSong.getPlayedTime() * 1000L > nextStart)
	            		nextStart = (lastSong.getPlayedTime() + 5L) * 1000L;
	            }
	            startDownloadTask(new Date(nextStart));
	        }
		} else {
        	Log.d(TAG, "next start: need update");
			mNeedUpdate = true;
		}
	}
	
	/**
	 * Keeps at most one scheduled fetch by cancelling the previous Timer before arming a new one.
	 * It must run on a thread with a Looper, the main thread here, because new Handler() binds to
	 * the caller's looper. The timer thread only posts to that Handler, and the posted Runnable
	 * starts a RadioDownloadTask unless one is already pending.
	 */
	private void startDownloadTask(Date when) {
		Log.d(TAG, "next start: " + when);
		
		if (mDownloadHandler != null && mDownloadTimer != null) {
			mDownloadTimer.cancel();
			mDownloadTimer.purge();
		}
		
		mDownloadHandler = new Handler();
		// The timer thread posts through its own copy, since stopDownloadTask clears the field.
		final Handler handler = mDownloadHandler;
		mDownloadTimer = new Timer();
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						try {
							if (downloadTask == null) {
								downloadTask = new RadioDownloadTask();
								downloadTask.execute();
							}
						} catch (Exception ex) {}						
					}
				});				
			}
		};
		 
		// A null time means now; Timer runs a task whose time is already past as soon as possible.
		if (when == null)
			when = new Date(System.currentTimeMillis());
		
		mDownloadTimer.schedule(task, when);
	}
	
	/**
	 * Besides stopping the timer, clearing downloadTask makes a task still in flight skip its
	 * result in onPostExecute and lets the next schedule start a new one.
	 */
	private void stopDownloadTask() {
		if (mDownloadHandler != null && mDownloadTimer != null) {
			mDownloadTimer.cancel();
			mDownloadTimer.purge();
		}
		
        mDownloadTimer = null;
        mDownloadHandler = null;
        downloadTask = null;
	}
	
	@Override
	public void onPause() {
		// No fetches run while the fragment is not visible; onResume refreshes the labels and
		// fetches at once.
		stopDownloadTask();			
		super.onPause();
	}	
	
	@Override
	public void onResume() {
		setPosition();		
		startDownloadTask(null);		
		super.onResume();
	}

	private void setPagerCurrentItem(int position, boolean smooth) {
		mPager.setCurrentItem(getSongIndex(position), smooth);
	}
	
    private int getSongIndex(int position) {
    	return position;
	}
	
	private Song getSongAtPosition(int position) {
        if (mSongs != null && mSongs.size() - 1 >= position) {
        	return mSongs.get(position);
        }
        return null;		
	}
	
	/**
	 * "Next" moves to the later song at the higher index, and "Prev" to the earlier one. If the
	 * current song is not in the list, next stays 0 and the pager jumps to the first song.
	 */
	public void onButtonTopNextClick() {
		// Example: with the current song at index 2 of 5, next becomes 3. At index 4, next becomes
		// 5, which fails the bound check below, so nothing changes.
		int next = 0;
    	for (int i = 0; i < mSongs.size(); i++) {
    		Song song = mSongs.get(i);
    		if (song.getPlayedTime() == mCurrentSong.getPlayedTime()) {
    			next = i+1;
    			break;
    		}
    	}
        
        if (next < mSongs.size()) {
            setPagerCurrentItem(next, true);
            Song song = mSongs.get(next);
            mCurrentSong = song; 
            updateTopPanel(song);
            updateTopPanelButtons(next == 0, next < mSongs.size()-1 ? false : true);
        }
	}
	
	public void onButtonTopPrevClick() {
		// If the current song is not found, prev stays 0 and the pager moves to the first song.
		int prev = 0;
    	for (int i = 0; i < mSongs.size(); i++) {
    		Song song = mSongs.get(i);
    		if (song.getPlayedTime() == mCurrentSong.getPlayedTime()) {
    			prev = i-1;
    			break;
    		}
    	}
        
        // Example: with the current song at index 0, prev becomes -1 and the click is ignored; at
        // index 3 the pager moves to 2.
        if (prev >= 0) {
            setPagerCurrentItem(prev, true);
            Song song = mSongs.get(prev);
            mCurrentSong = song; 
            updateTopPanel(song);
            updateTopPanelButtons(prev == 0, prev < mSongs.size()-1 ? false : true);
        }
	}

    /**
     * Called when the pager settles on a page after a swipe or after setCurrentItem; it makes that
     * song current and refreshes the panel and the navigation buttons.
     */
    public void onPagerTopChange(int position) {
        if (position >= 0 && position < mSongs.size()) {
            Song song = getSongAtPosition(position);
            mCurrentSong = song; 
            updateTopPanel(song);
            updateTopPanelButtons(position == 0, position < mSongs.size()-1 ? false : true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mListener = (OnTopFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that setPrimaryItem, which checks for null, stops reporting cover URLs after
        // detach.
        mListener = null;
    }

    /**
     * IDLE enables the play icon, PREPEARING shows the play icon disabled, and LISTENING enables
     * the pause icon; any other state leaves the button as it is. Before the view exists nothing
     * happens, and mState is not recorded either.
     */
    public void updatePlayButton(RadioListenerService.ListenerState state) {
    	Log.d(TAG, "Receiver, updatePlayButton: " + state);
    	if (buttonPlay != null) {
	    	mState = state;
	        if (state == RadioListenerService.ListenerState.IDLE) {
	        	buttonPlay.setEnabled(true);
	        	buttonPlay.setImageDrawable(mDrawablePlay);
	        } else if (state == RadioListenerService.ListenerState.PREPEARING) {
	        	buttonPlay.setEnabled(false);
	        	buttonPlay.setImageDrawable(mDrawablePlay);
	        } else if (state == RadioListenerService.ListenerState.LISTENING) {
	        	buttonPlay.setEnabled(true);
	        	buttonPlay.setImageDrawable(mDrawableStop);
	        }
    	}
    }
    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnTopFragmentInteractionListener {
        public void setPrimaryUrl(String url);
        public void onButtonPlayClick();
        public RadioListenerService.ListenerState getListenerState();
    }
    
    /**
     * Sends the like toggle to the favorites endpoint with the user id and the track id; only the
     * first parameter, the track id, goes into the URL.
     */
    private class CallFavoritesLink extends AsyncTask<Integer, Void, String> {
    	int id;
    	
		@Override
		protected String doInBackground(Integer... params) {
			id = params[0];
			String urlReady = AppConstants.FAVORITE_LINK + USER_ID + mDeviceId + TRACK_ID + id;
			return Utils.downloadUrl(getActivity(), urlReady);
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "Favorites: " + result);
			// A toast is shown only when status is "success" and performed_action is "liked"; any
			// other reply, or a missing key (JSONException), ends silently.
			if (result != null) {
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					String status = obj.getString("status");
					if (status != null && status.equals("success")) {
						String action = obj.getString("performed_action");
						if (action != null && action.equals("liked")) {
							Toast toast = Toast.makeText(getActivity(), R.string.toast_liked, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							centerText(toast.getView());
							toast.show();
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
    }
    
    /**
     * Finds a Wikipedia article for the song's artist, trying the localized language first and
     * English second, and writes the result directly into the Song. It stores "" when neither has
     * an article; otherwise it also stores a thumbnail URL sized by getThumbWidth.
     */
    private class CheckWikiLink extends AsyncTask<Song, Void, Boolean> {
    	private Song song;
    	private final static String WIKI_URL_CHECK = "http://%s.wikipedia.org/w/api.php?action=query&prop=info&format=json&inprop=readable&titles=%s";
    	private final static String WIKI_URL_IMAGE = "http://%s.wikipedia.org/w/api.php?action=mobileview&format=json&page=%s&prop=thumb&thumbsize=%d";

    	private String createCheckUrl(String lang) {
    		String url = null;
			try {
				url = String.format(WIKI_URL_CHECK, lang,
						URLEncoder.encode(song.getArtistName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return url;
    	}
    	
    	@SuppressLint("DefaultLocale")
    	private String createImageUrl(String lang) {
    		String url = null;
			try {
				url = String.format(Locale.getDefault(), WIKI_URL_IMAGE, lang,
						URLEncoder.encode(song.getArtistName(), "UTF-8"),
						getThumbWidth());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return url;    		
    	}
    	
    	/**
    	 * The API keys pages by page id, and a title without an article comes back as an entry
    	 * with a "missing" key. The page exists if any entry lacks that key, and any download or
    	 * parse failure counts as not found.
    	 */
    	private boolean isExistPage(String lang) {
    		if (lang == null)
    			return false;
    		
			String url = createCheckUrl(lang);
			String json = Utils.downloadUrl(getActivity(), url);
			if (json == null || json.length() == 0)
				return false;
			
			try {
				JSONObject root = new JSONObject(json);
				JSONObject query = root.getJSONObject("query");
				JSONObject pages = query.getJSONObject("pages");
				Iterator<?> keys = pages.keys();
				while(keys.hasNext()) {
					Object keyo = keys.next();
					if (keyo instanceof String) {
						String key = (String) keyo;
						JSONObject object = pages.getJSONObject(key);
						if (!object.has("missing")) {
							return true;
						}
					}
				}					
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
    	}
    	
    	/**
    	 * Reads mobileview.thumb.url from the response; an empty response or any missing key gives
    	 * null.
    	 */
    	private String getImageUrl(String lang) {
    		if (lang == null)
    			return null;
    		
			String url = createImageUrl(lang);			
			String json = Utils.downloadUrl(getActivity(), url);
			if (json == null || json.length() == 0)
				return null;
			
			try {
				JSONObject root = new JSONObject(json);
				JSONObject mobileview = root.getJSONObject("mobileview");
				JSONObject thumb = mobileview.getJSONObject("thumb");
				return thumb.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
    	}    	
    	
		@Override
		protected Boolean doInBackground(Song... params) {
			song = params[0];
			if (song == null)
				return false;
			
			// Only a two-letter code counts as already resolved; anything else, including "", is
			// looked up again whenever this task runs.
			if (song.getWikiLanguage() == null || song.getWikiLanguage().length() != 2) {
				if (isExistPage(wikiLocLanguage)) {
					song.setWikiLanguage(wikiLocLanguage);
				} else if (isExistPage(AppConstants.WIKI_EN_LANGUAGE)) {
					song.setWikiLanguage(AppConstants.WIKI_EN_LANGUAGE);
				} else {
					song.setWikiLanguage("");
					return false;
				}
				
				String imageUrl = getImageUrl(song.getWikiLanguage());
				if (imageUrl != null && !imageUrl.startsWith("http:"))
					imageUrl = "http:" + imageUrl;
				song.setWikiImage(imageUrl);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The wiki button is refreshed only if the song shown is still the same object the
			// lookup ran for.
			if (mCurrentSong == song) {
				updateWikiButton();
			}
		}
	}  
    
	/**
	 * Builds one CoverArtFragment per song from its cover URL and played time. The page count
	 * follows mSongs, and POSITION_NONE makes notifyDataSetChanged recreate every page.
	 * setPrimaryItem reports the visible cover's URL to the host and calls setToTop on that cover.
	 */
	public class CoverArtFragmentAdapter extends FragmentStatePagerAdapter {
		public CoverArtFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Song song = getSongAtPosition(position);
			// Positions past the end of the list produce no fragment.
			return song == null ? null : CoverArtFragment.newInstance(song.getCoverArtUrl(), song.getPlayedTime());
		}

		@Override
		public int getCount() {
			return mSongs == null ? 0 : mSongs.size();
		}
		
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
        
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			Log.d(TAG, "instantiateItem: " + object);
			return object;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			Log.d(TAG, "setPrimaryItem: " + object);
			if (object instanceof CoverArtFragment) {
				 CoverArtFragment fragment = (CoverArtFragment) object;
				 String primaryUrl = fragment.getUrl();
				 if (mListener != null)
					 mListener.setPrimaryUrl(primaryUrl);
				 fragment.setToTop();
			}
			
			super.setPrimaryItem(container, position, object);
		}
	}
    
	/**
	 * Also refreshes facebookId from preferences. A stored Facebook id is returned as is;
	 * otherwise ANDROID_ID is used, replaced on API 9+ by Build.SERIAL when that is non-empty, and
	 * then reduced to a non-negative hash. Example: a hash of -12345 gives "12345"; with no
	 * identifier the result is "".
	 */
	@SuppressLint("NewApi")
	private String getDeviceId() {
		facebookId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREF_FACEBOOK_ID, "");        
		if (facebookId != null && facebookId.length() > 0) {
			return facebookId;
		} else {
			String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				String serialId = Build.SERIAL;        		
				if (serialId != null && serialId.length() > 0)
					deviceId = serialId;
			}
			if (deviceId != null && deviceId.length() > 0) {
				int hash = deviceId.hashCode();
				if (hash < 0) hash = -hash;
				return Integer.toString(hash);
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Opens a session with the login UI, and the callback may fire several times. On open it shows
	 * a success toast, hides the login button and requests the user. When that request completes
	 * it stores the id, recomputes mDeviceId, resets mSince so the full list is refetched under
	 * the new id, shows favorites and fetches at once. isLogged keeps a later non-open state from
	 * showing a failure toast after success.
	 */
	private void loginToFacebook() {
        Session.openActiveSession(
        		getActivity(), 
        		true, 
        		new Session.StatusCallback() {
					private boolean isLogged = false;
					
					@Override
					public void call(final Session session, SessionState state, Exception exception) {
						// Callbacks can arrive after the fragment is detached; without an activity
						// there is no context for toasts or preferences.
						if (getActivity() == null)
							return;
			              if (session.isOpened()) {
			            	  showLoggedSuccess();
			            	  isLogged = true;
			            	  buttonFacebook.setVisibility(View.GONE);
			            	  
			            	  Request.newMeRequest(session, new Request.GraphUserCallback() {
			            		    @Override
			            		    public void onCompleted(GraphUser user, Response response) {
			            		    	Activity activity = getActivity();
			            		    	if (activity == null || user == null)
			            		    		return;
			            		    	
			            		    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			            		    	SharedPreferences.Editor editor = settings.edit();
			                			editor.putString(PREF_FACEBOOK_ID, user.getId());
			                			editor.commit();
			                			
			                			mDeviceId = getDeviceId();
			                			
			                	        mSince = 0;
			                			
			                	        if (facebookId != null && facebookId.length() > 0)
			                	        	buttonFavorites.setVisibility(View.VISIBLE);
			                	        else
			                	        	buttonFavorites.setVisibility(View.GONE);
			                	        
			                	        startDownloadTask(null);			                	        
			            		    }
			            		  }).executeAsync();			            
			              } else if (state != SessionState.OPENING && !isLogged) {
			                  showLoggedFail();
			              }
					}
	        });
	}
	
    private void showLoggedSuccess() {
    	Toast.makeText(getActivity(), R.string.toast_facebook_login_success, Toast.LENGTH_LONG).show();
    }
    
    private void showLoggedFail() {
    	Activity activity = getActivity();
    	if (activity != null)
    		Toast.makeText(activity, R.string.toast_facebook_login_failed, Toast.LENGTH_LONG).show();
    }

	private void handleFacebookButton(View rootView) {
		buttonFacebook = (ImageButton) rootView.findViewById(R.id.button_facebook);		
		Session session = Session.getActiveSession();
        // With an open session the login button is hidden; logoutFromFacebook shows it again.
        if (session != null && session.isOpened()) {
        	buttonFacebook.setVisibility(View.GONE);
        }
        // The listener is set either way, so the button works again once a logout shows it.
        buttonFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null) {
					if (session.isOpened()) {
						askLogoutFromFacebook();
					} else {
						askLoginToFacebook();
					}
				} else {
					askLoginToFacebook();
				}
			}
		});
	}

	/**
	 * Asks for confirmation before starting the Facebook login; only the positive button calls
	 * loginToFacebook.
	 */
	private void askLoginToFacebook() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_facebook_login);
		builder.setMessage(R.string.message_facebook_login);

		// Set up the buttons
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	loginToFacebook();
		        dialog.dismiss();
		    }
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Asks for confirmation before logging out; only the positive button calls logoutFromFacebook.
	 */
	private void askLogoutFromFacebook() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_facebook_logout);
		builder.setMessage(R.string.message_facebook_logout);

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	logoutFromFacebook();
		        dialog.dismiss();
		    }
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Closes the session and clears its token, then stores an empty Facebook id so getDeviceId
	 * falls back to the device hash. It shows the login button, hides favorites and refetches the
	 * full list from since 0 under the new id.
	 */
	private void logoutFromFacebook() {
        Session session = Session.getActiveSession();        
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_FACEBOOK_ID, "");
		editor.commit();
		mDeviceId = getDeviceId();
		buttonFacebook.setVisibility(View.VISIBLE);
		buttonFavorites.setVisibility(View.GONE);
        
        mSince = 0;
        startDownloadTask(null);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a pending download so its result is not applied after the fragment is gone.
		if (downloadTask != null) {	
			try {
				downloadTask.cancel(true);
				downloadTask = null;
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		super.onDestroy();
	}

	protected boolean isAppInstalled(String packageName) {
		// The package counts as installed when the package manager offers a launch intent for it.
		Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
		    return true;
		}
	    return false;
	}
	
    @SuppressLint("NewApi")
	private int getThumbWidth() {
    	// The lookup can run on a background thread after detach; without an activity the width is
    	// 0.
    	if (getActivity() != null)
    		return getActivity().getResources().getDimensionPixelSize(R.dimen.wiki_image_width);
    	return 0;
	}
    
    /**
     * Called when an overlay closes. It clears both overlay references, restores the pager and the
     * buttons, and runs the download that update skipped while the overlay was open.
     */
    public void closeOpenedFragment() {
    	Log.d(TAG, "closeOpenedFragment");
    	mWikiFragment = null;
    	mFavoritesFragment = null;
        updateLikedButton();
		updatePagerVisibility();
        if (mNeedUpdate) {
			startDownloadTask(null);
        }
    }

	private void updatePagerVisibility() {
		// The pager is hidden while either overlay is open, and on tablets the navigation buttons
		// are hidden with it. Each overlay's own button is disabled while that overlay is open, so
		// a second copy cannot be added.
		int visibility = (mWikiFragment == null && mFavoritesFragment == null) ? View.VISIBLE : View.GONE;
		mPager.setVisibility(visibility);
		if (Utils.isTablet(getActivity())) {
			buttonTopNext.setVisibility(visibility);
			buttonTopPrev.setVisibility(visibility);
		}
		buttonWiki.setEnabled(mWikiFragment == null);
		buttonFavorites.setEnabled(mFavoritesFragment == null);
	}
	
	/**
	 * Intended for the host to forward touches. On a press outside the open overlay it pops the
	 * back stack, clears both references and returns true to consume the event. It subtracts the
	 * overlay's screen location from the event coordinates and tests the result against the view's
	 * hit rectangle.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		      if (mWikiFragment != null || mFavoritesFragment != null) {
		        FragmentManager manager = getFragmentManager();
		        Fragment fragment = manager.findFragmentByTag(WIKI_FRAGMENT_NAME);
		      
		        if (fragment == null)
		        	fragment = manager.findFragmentByTag(FAVORITES_FRAGMENT_NAME);
		        	
		        if (fragment != null) {
                    Rect r = new Rect(0,0,0,0);
                    fragment.getView().getHitRect(r);
                    
                    int[] location = new int[2];
                    fragment.getView().getLocationOnScreen(location);
                    
		          int eventX = ((int)(event.getX() - location[0]));
		          int eventY = ((int)(event.getY() - location[1]));
		          boolean intersects = r.contains(eventX, eventY);
		          if (!intersects) {
		        	  mWikiFragment = null;
		        	  mFavoritesFragment = null;
				      manager.popBackStack();
				      result = true;
		          }
		        }
		      }
        }
		return result;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		// Any returning result resumes streaming unless the state saved before YouTube was IDLE; a
		// null snapshot also counts as not idle.
		if (mStateBeforeYoutube != RadioListenerService.ListenerState.IDLE)
			startStreaming();
	}
	
	/**
	 * Saves the play state and stops streaming if it was not idle, so audio does not overlap the
	 * video. It prefers the YouTube app through a vnd.youtube URI and falls back to the browser
	 * when the app is missing or cannot handle the intent.
	 */
	public void startYoutube(String youtubeId) {
		mStateBeforeYoutube = mState;
		if (mStateBeforeYoutube != RadioListenerService.ListenerState.IDLE)
			stopStreaming();
		
		if(isAppInstalled(AppConstants.YOUTUBE_PACKAGE_NAME)) {
	        try {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeId));
	            intent.putExtra("VIDEO_ID", youtubeId);
	            startActivityForResult(intent, YOUTUBE_RESULT_CODE);
	        } catch (ActivityNotFoundException ex) {
	        	ex.printStackTrace();
	        	openYoutubeInBrowser(youtubeId);
	        }
    	} else {
    		openYoutubeInBrowser(youtubeId);
    	}		
	}

	/**
	 * Every song with the given id gets the new value, because the same track can appear more than
	 * once in the list (songs are keyed by played time). One request is sent afterwards whatever
	 * the match count.
	 */
	public void setLiked(int id, int liked) {
		for (int i = 0; i < mSongs.size(); i++) {
			if (mSongs.get(i).getId() == id) {
				mSongs.get(i).setLikedByUser(liked);
				Log.d(TAG, "SetLiked: " + mSongs.get(i).getArtistName() + ", " + liked);
			}
		}
		new CallFavoritesLink().execute(id, liked);
	}

    /**
     * Fetches the air list. The spinner is shown in onPreExecute, the URL is built and downloaded
     * in the background, and the result is handed to update on the main thread.
     */
    private class RadioDownloadTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
    	protected void onPreExecute() {
    		Log.d(TAG, "next start: start download");
    		loading.setVisibility(View.VISIBLE);
    		
    		super.onPreExecute();
    	}
    	
        @Override
        protected String doInBackground(Void... params) {
        	// A task that finds another download in progress returns null, which onPostExecute
        	// treats as a failed fetch.
        	if (!isBusy) {
        		synchronized (this) {
        			isBusy = true;
        		}
        	} else {
        		return null;
        	}
        	
        	String result = null;
        	try {
        		lastJsonUpdate = System.currentTimeMillis();
        		String urlReady = AppConstants.URL_GET_AIR;
        		// With no since-id the request asks for at least the default count, or for the
        		// current list size if that is larger. Example: 30 songs held and a smaller
        		// default gives "&count=30".
        		if (mSince != 0) {
        			urlReady += "&since_id=" + mSince;
        		} else {
        			urlReady += "&count=" + ((mSongs.size() > AppConstants.DEFAULT_COUNT) ? mSongs.size() : AppConstants.DEFAULT_COUNT);
        		}
        		
        		if (mDeviceId != null && mDeviceId.length() > 0) {
        			urlReady += USER_ID + mDeviceId;
        		}
        		
        		// The third argument gives this download a timeout of 7000 ms.
        		result = Utils.downloadUrl(getActivity(), urlReady, 7000);    
        	} catch (Exception e) {
                e.printStackTrace();
                // Any failure leaves result null, so onPostExecute schedules a retry in 10 s.
                isBusy = false;
            }
        	return result;
        }
        
        @Override
        protected void onPostExecute(String json) {
        	Log.d(TAG, "next start: post execute");
        	
            // A cleared downloadTask means stopDownloadTask ran meanwhile, and the result is
            // ignored; otherwise the spinner is hidden and pinned to the top-right corner.
            if (downloadTask != null) {
            	loading.setVisibility(View.GONE);
            	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            	params.gravity = Gravity.TOP | Gravity.RIGHT;
            	loading.setLayoutParams(params);
            	
            	if (json != null) {
            		update(json);
            	} else {
            		startDownloadTask(new Date(System.currentTimeMillis() + 10 * 1000));
            	}
            	
            	synchronized (this) {
            		isBusy = false;
            	}
            	// Clearing the field last lets the next timer callback start a new task; update
            	// has already scheduled that callback.
            	downloadTask = null;
            }
        }
    }
}
