/*
 * Shows the list of songs the user has liked, downloaded as JSON from a URL built from the id
 * argument. onCreateView builds the list and its adapter, then starts a background download. When
 * the download finishes, update parses the JSON into the items field, and the adapter reads that
 * field on every bind. A failed download is retried every 3000 ms while the fragment is added. Row
 * buttons (YouTube, like) and the close event are passed to the host activity, so the host must
 * implement both listener interfaces checked in onAttach.
 */
package com.velrinix.radiohaugaland;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrinix.radiohaugaland.WikiFragment.OnInfoFragmentInteractionListener;
import com.velrinix.radiohaugaland.json.JSONParser;
import com.velrinix.radiohaugaland.model.LikesAnswer;
import com.velrinix.radiohaugaland.model.Song;
import com.velrinix.radiohaugaland.utils.ImageLoaderSettings;
import com.velrinix.radiohaugaland.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;

public class FavoritesFragment extends Fragment {

	// the fragment initialization parameter
	private static final String ARG_FACEBOOK_ID = "facebook_id";

    private OnFavoritesFragmentInteractionListener mListener;
    /**
     * Shared between update, which swaps in a new list, and the adapter, which reads the field on
     * each call. It starts empty, so the list shows no rows until the first successful download.
     */
    private ArrayList<Song> items = new ArrayList<Song>();
    /**
     * Appended to the likes URL in the download task. It stays null if the fragment was created
     * without arguments.
     */
    private String facebookId;
    
    private ListView favorites;
    private ProgressBar spinner;
    private FavoritesAdapter adapter;
    private static final String TAG = "FavoritesFragment"; 
    
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FavoritesFragment.
	 */
	public static FavoritesFragment newInstance(String facebookId) {
		// The id goes into the arguments bundle rather than a field, so the framework hands it
		// back in onCreate after the fragment is recreated.
		FavoritesFragment fragment = new FavoritesFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FACEBOOK_ID, facebookId);
		fragment.setArguments(args);
		return fragment;
	}
	
	public FavoritesFragment() {
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			facebookId = getArguments().getString(ARG_FACEBOOK_ID);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
		
		// The spinner must be found before downloadItems runs below, because downloadItems makes
		// it visible.
		spinner = (ProgressBar) rootView.findViewById(R.id.loading);
		
		favorites = (ListView) rootView.findViewById(R.id.list_favorites);
		adapter = new FavoritesAdapter(getActivity());
		favorites.setAdapter(adapter);
		
		downloadItems();
		
		return rootView;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts share one try, so a host that lacks either interface gets the same exception
        // naming both.
        try {
            mInfoListener = (OnInfoFragmentInteractionListener) activity;
            mListener = (OnFavoritesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInfoFragmentInteractionListener and OnFavoritesFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    /**
     * A new task is made on every call, because an AsyncTask instance can be executed only once;
     * the retry path calls this again.
     */
    private void downloadItems() {
		spinner.setVisibility(View.VISIBLE);
		FavoritesDownloadTask task = new FavoritesDownloadTask();
		task.execute();
    }
    
    private class FavoritesDownloadTask extends AsyncTask<Void, Void, String> {
		
    	@Override
    	protected String doInBackground(Void... params) {
			String json = null;
    		try {
    			String url = AppConstants.URL_GET_LIKES + facebookId;
    			// Only the api_key value is masked in the log: the regex replaces the first
    			// "api_key=" and everything up to the next "&", so "...?api_key=abc&u=5" logs as
    			// "...?api_key=***&u=5".
    			Log.d(TAG, "URL: " + url.replaceFirst("api_key=[^&]*", "api_key=***"));
    			// Any exception here becomes a null result, which onPostExecute treats as a failed
    			// download.
    			json = Utils.downloadUrl(getActivity(), url, 7000);  
    		} catch (Exception e) {
				e.printStackTrace();
				json = null;
			}
    		return json;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		// A null result means the download failed; the task is rerun after 3000 ms, and this
    		// repeats with no upper limit until one download succeeds or the fragment is gone.
    		if (result != null) {
    			update(result);
    		} else {
    			// try to reconnect
    			Handler handler = new Handler();
    			// The Handler is created in onPostExecute, which runs on the UI thread, so the
    			// retry also runs there.
    			handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Once the fragment is no longer added, the retry does nothing and the
						// chain stops.
						if (isAdded())
							downloadItems();
					}
				}, 3000);
    			
    		}
    		
    		// The spinner is hidden in both branches; a retry shows it again through
    		// downloadItems.
    		spinner.setVisibility(View.GONE);
    	}
    	
    }
    
    /**
     * Runs on the UI thread from onPostExecute. A parse error returns early, so the previous items
     * stay shown and no retry is scheduled.
     */
    private void update(String json) {
    	LikesAnswer answer = null;
    	try {
    		answer = JSONParser.parseLikes(json);
    	} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
    	// The field now points at a new list; the adapter reads the field, so the notify call
    	// below makes it pick up the new rows.
    	items = answer.getTracks();
    	
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /* LIFECYCLE */
    
    private OnInfoFragmentInteractionListener mInfoListener;
    @Override
    public void onDestroy() {
    	// The host turns this into a request to close the currently opened fragment.
    	if (mInfoListener != null) {
    		mInfoListener.onFragmentClose();
    	}
    	super.onDestroy();
    }
    
    
    /**
     * The context must be an Activity, because getView casts it to get a layout inflater.
     */
    private class FavoritesAdapter extends BaseAdapter {
    	Context context;
    	
    	public FavoritesAdapter(Context context) {
    		super();
    		this.context = context;
    	}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int pos) {
			// A position past the end gives null instead of throwing.
			return items != null && pos < items.size() ? items.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			// Row ids are positions, so they change whenever the list is replaced.
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			if (items == null) {
				return null;
			} 
			
			View row = convertView;
			FavoritesHolder holder = null;
			
			// Recycled rows reuse the holder stored in their tag. New rows inflate the layout once
			// and cache their child views.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(R.layout.favorites_item, parent, false);
				
				holder = new FavoritesHolder();
				holder.cover = (ImageView) row.findViewById(R.id.cover);
				holder.title = (TextView) row.findViewById(R.id.title);
				holder.artist = (TextView) row.findViewById(R.id.artist);
				holder.youtube = (ImageButton) row.findViewById(R.id.youtube);
				holder.like = (ImageButton) row.findViewById(R.id.like);
				
				row.setTag (holder);
			} else {
				holder = (FavoritesHolder) row.getTag();
			}
			
			final Song item = items.get(pos);
			Log.d(TAG, "Item: " + item.getArtistName() + ", " + item.getLikedByUser());
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The placeholder cover is shown at start, on failure and on cancel. On completion
			// nothing is done here, so the image shown is the one the loader set.
			imageLoader.displayImage(item.getCoverArtUrl(), holder.cover, ImageLoaderSettings.getOptions(), new SimpleImageLoadingListener() {
		        @Override
		        public void onLoadingStarted(String imageUri, View view) {
		            ImageView imageView = (ImageView) view;
		            imageView.setImageResource(R.drawable.empty_cover);
		        }

		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		            ImageView imageView = (ImageView) view;
		            imageView.setImageResource(R.drawable.empty_cover);
		        }

		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        }

		        @Override
		        public void onLoadingCancelled(String imageUri, View view) {
		            ImageView imageView = (ImageView) view;
		            imageView.setImageResource(R.drawable.empty_cover);
		        }
		    });

			holder.artist.setText(item.getArtistName());
			holder.title.setText(item.getTitle());
			
			final String youtubeId = item.getYoutubeId();
			// Visibility is set in both branches because a recycled row may still carry the
			// previous song's state.
			if (youtubeId == null || youtubeId.length() == 0) {
				holder.youtube.setVisibility(View.GONE);
			} else {
				holder.youtube.setVisibility(View.VISIBLE);
				holder.youtube.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View image) {
						if (youtubeId != null && youtubeId.length() != 0 && mListener != null) {
							// The captured id of this row's song is sent to the host, which routes
							// it to the top fragment.
							mInfoListener.startYoutube(youtubeId);
						}
					}
				});
			}
			
			// Only the value 1 counts as liked; any other value shows the button unselected.
			if (item.getLikedByUser() == 1) {
				holder.like.setSelected(true);
			} else {
				holder.like.setSelected(false);
			}
			
			// The listener is set on every bind because it captures this row's song and the row
			// may be reused.
			holder.like.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles between 1 and 0 (1 - 1 = 0, 1 - 0 = 1) on the song object itself, so
					// a later rebind shows the new state. The song id and the new value are then
					// sent to the host.
					item.setLikedByUser(1 - item.getLikedByUser());
					v.setSelected(item.getLikedByUser() == 1);
					if (mInfoListener != null) {
						mInfoListener.setLiked(item.getId(), item.getLikedByUser());
					}
				}
			});

			return row;
		}
    	
		/**
		 * Caches a row's child views so that binding skips repeated findViewById calls.
		 */
		private class FavoritesHolder {
			public ImageView cover;
			public TextView title;
			public TextView artist;
			public ImageButton like;
			public ImageButton youtube;
		}
    }
    

    /**
     * Has no methods, but onAttach still requires the host activity to implement it.
     */
    public interface OnFavoritesFragmentInteractionListener {
    }

}
