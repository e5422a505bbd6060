/*
 * Shows one cover-art image loaded by URL through Universal Image Loader, with a spinner while it
 * loads and a placeholder when loading starts, fails or is cancelled. newInstance stores the URL
 * and play time in the arguments, onCreate reads them back and chooses decode options, and
 * onActivityCreated starts the first load once the views exist. A completed load keeps the bitmap
 * and reports it to the host activity, which must implement OnCoverArtFragmentInteractionListener.
 * setToTop reports the bitmap again later, and update reloads only when the URL changes.
 */
package com.velrinix.radiohaugaland;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velrinix.radiohaugaland.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class CoverArtFragment extends Fragment {

	private static final String TAG = "CoverArtFragment";


    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_COVER_ART = "cover_art";
    private static final String ARG_COVER_TIME = "time_played";

	private OnCoverArtFragmentInteractionListener mListener;

	private ImageView image;
	/**
	 * Both fields stay at null and 0 when the fragment was created without arguments.
	 */
	private String urlCoverArt = null;
	private long timePlayed = 0;
	private ProgressBar spinner;
	private Bitmap loadedBitmap;

	private DisplayImageOptions mOptions;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters
     *
     *
     * @param urlCoverArt
     * @return A new instance of fragment CoverArtFragment.
     */
    static CoverArtFragment newInstance(String urlCoverArt, long timePlayed) {
        CoverArtFragment f = new CoverArtFragment();

        Bundle args = new Bundle();
        args.putString(ARG_COVER_ART, urlCoverArt);
        args.putLong(ARG_COVER_TIME, timePlayed);
        f.setArguments(args);

        return f;
    }

	public CoverArtFragment() 
	{
		
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            urlCoverArt = bundle.getString(ARG_COVER_ART);
            timePlayed = bundle.getLong(ARG_COVER_TIME);
        } else {
            urlCoverArt = null;
            timePlayed = 0;
        }
		if (AppConstants.DEBUG)
			Log.d(TAG, "created: " + urlCoverArt);

		// Tablets decode at ARGB_8888 (4 bytes per pixel) and phones at RGB_565 (2 bytes), which
		// halves bitmap memory. Both skip the memory cache, cache on disc, and downsample by
		// powers of two.
		if (Utils.isTablet(getActivity())) {
			mOptions = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.build();
		} else {
			mOptions = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.cacheInMemory(false)
					.cacheOnDisc(true)
					.build();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.image_fragment, container, false);


		image = (ImageView)v.findViewById(R.id.image);
		spinner = (ProgressBar)v.findViewById(R.id.loading);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// setBitmap uses the image and spinner views from onCreateView, so the load starts here
		// rather than in onCreate.
		setBitmap();
	}

	public String getCoverArtUrl()
	{
		return urlCoverArt;
	}

	public long getTimePlayed()
	{
		return timePlayed;
	}
	
	private void setBitmap()
	{
		Log.d(TAG, "Set bitmap");

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(urlCoverArt, image, mOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((ImageView) view).setImageResource(R.drawable.empty_cover);
				spinner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				((ImageView) view).setImageResource(R.drawable.empty_cover);
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				spinner.setVisibility(View.GONE);
				// The bitmap is kept so that setToTop can report it again without reloading.
				loadedBitmap = loadedImage;
				if (mListener != null)
					mListener.onImageSet(urlCoverArt, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				((ImageView) view).setImageResource(R.drawable.empty_cover);
				spinner.setVisibility(View.GONE);
			}
		});
	}

	public void update(String urlNew)
	{
		// An equal URL causes no reload. A null new URL replaces a non-null one, because
		// equals(null) is false.
		if (urlCoverArt == null || !urlCoverArt.equals(urlNew))
		{
			urlCoverArt = urlNew;
			setBitmap();
		}
	}

	public interface OnCoverArtFragmentInteractionListener
	{
		public void onImageSet(String url, Bitmap bitmap);
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (OnCoverArtFragmentInteractionListener)activity;
		}
		catch (ClassCastException e)
		{
			// The failed cast is rethrown with a message naming the interface the host activity
			// must implement.
			throw new ClassCastException(activity.toString()
		            + " must implement OnCoverArtFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the listener stops load callbacks that arrive after detach from reaching the
		// old activity.
		mListener = null;
	}

	public void setToTop()
	{
		// Does nothing until a load has completed, or while the fragment is detached.
		if (loadedBitmap != null && mListener != null)
		{
			mListener.onImageSet(urlCoverArt, loadedBitmap);
		}
	}

	public String getUrl()
	{
		return urlCoverArt;
	}
}
