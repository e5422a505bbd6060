/*
 * Holds the main layout and acts as a router. Each forwarding method looks up the TopFragment in
 * fragment_top and passes the call on, doing nothing or returning false when that fragment is
 * absent. It also shows a blurred, brightened copy of the cover art as the background. This
 * happens only for the URL last given to setPrimaryUrl, and only once per URL.
 */
package com.velrinix.radiohaugaland;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrinix.radiohaugaland.RadioListenerService.ListenerState;
import com.velrinix.radiohaugaland.utils.Utils;

public class PlaceholderFragment extends Fragment {
	
	private static final String TAG = "PlaceholderFragment";
	
	private FragmentManager mFm;
	
	private ImageView background;
	
	/**
	 * Returns a new instance of this fragment.
	 */
	public static Fragment newInstance() {
		Fragment fragment = new PlaceholderFragment();
		return fragment;
	}

	public PlaceholderFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);

		background = (ImageView) rootView.findViewById(R.id.cover);

		return rootView;
	}
	
	
	public void updatePlayButton(ListenerState listenerState) {
		// The top fragment is looked up again on every call instead of being cached, because it
		// may be removed and recreated.
		TopFragment tf = (TopFragment) getFragmentManager().findFragmentById(R.id.fragment_top);
		if (tf != null) {
			tf.updatePlayButton(listenerState);
		}
	}
	
	public void openMainMenu() {
		TopFragment tf = (TopFragment) getFragmentManager().findFragmentById(R.id.fragment_top);
		if (tf != null) {
			tf.openMainMenu();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TopFragment tf = (TopFragment) getFragmentManager().findFragmentById(R.id.fragment_top);
		if (tf != null) {
			return tf.onMenuItemClick(item);
		} else {
			return false;
		}
	}
	
	public void closeOpenedFragment() {
		TopFragment tf = (TopFragment) getFragmentManager().findFragmentById(R.id.fragment_top);
		if (tf != null) {
			tf.closeOpenedFragment();
		}
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		TopFragment tf = (TopFragment) getFragmentManager().findFragmentById(R.id.fragment_top);
		if (tf != null) {
			return tf.dispatchTouchEvent(ev);
		} else {
			return false;
		}
	}
	
	public void startYoutube(String youtubeId) {
		TopFragment tf = (TopFragment) getFragmentManager().findFragmentById(R.id.fragment_top);
		if (tf != null) {
			tf.startYoutube(youtubeId);
		}
	}
	
	public void setLiked(int id, int liked) {
		TopFragment tf = (TopFragment) getFragmentManager().findFragmentById(R.id.fragment_top);
		if (tf != null) {
			tf.setLiked(id, liked);
		}		
	}
	
	public void updateCover(String loadedUrl, Bitmap bitmap) {
		Log.d(TAG, "updateCover (" + primaryUrl + "): " + loadedUrl);
		// Only a bitmap whose URL matches the primary URL, ignoring case, is used. currentUrl
		// skips repeats: with primary "A", a load of "a" is blurred, and a second "a" is ignored.
		if (background != null && primaryUrl != null && primaryUrl.equalsIgnoreCase(loadedUrl)) {
			if (currentUrl == null || !currentUrl.equalsIgnoreCase(loadedUrl)) {
				blur(bitmap, background);
				currentUrl = loadedUrl;
			}
		}
	}

	/**
	 * Set by setPrimaryUrl; until then updateCover ignores every image.
	 */
	private String primaryUrl = null;
	private String currentUrl;
	public void setPrimaryUrl(String url) {
		Log.d(TAG, "SetPrimaryBitmap: " + url);
		primaryUrl = url;
	}
	
	
	/**
	 * Shrinks the source by 20 in each dimension with filtering (600x600 becomes 30x30), blurs it
	 * with radius 2 and brightens it by 65. A side under 20 px would round to 0, which
	 * createBitmap rejects.
	 */
	private void blur (Bitmap bkg, ImageView view) {
		 float scaleFactor = 20;
		 float radius = 2;
		 
		 Bitmap overlay = Bitmap.createBitmap((int) (bkg.getWidth()/scaleFactor), (int) (bkg.getHeight()/scaleFactor), Bitmap.Config.RGB_565);
		 Canvas canvas = new Canvas(overlay);
		 canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		 Paint paint = new Paint();
		 paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		 canvas.drawBitmap(bkg, 0, 0, paint);
		 
		 Bitmap blurred = Utils.fastblur(overlay, (int) radius);
		
		 Bitmap brightened = Utils.changeBrightness(blurred, 65);
		 // The intermediate bitmaps are recycled once the brightened copy exists; the source
		 // bitmap is left to its owner.
		 blurred.recycle();

		 view.setImageBitmap(brightened);
		 
		 overlay.recycle();
	}

}
