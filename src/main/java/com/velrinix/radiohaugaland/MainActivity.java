/*
 * Hosts one PlaceholderFragment and controls the streaming service only through intents. On create
 * it registers a ResultReceiver with the service, then asks the service to start streaming one
 * second later; on destroy it unregisters. The service reports its state through that receiver,
 * which caches the state and pushes it to the play button on the UI thread. Callbacks from the
 * child fragments (play, close, YouTube, like, cover image, primary URL) are forwarded to the
 * PlaceholderFragment. A configuration change removes the fragments, rebuilds the view and asks
 * the service for its state again.
 */
package com.velrinix.radiohaugaland;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.facebook.Session;
import com.velrinix.radiohaugaland.RadioListenerService.ListenerState;
import com.velrinix.radiohaugaland.utils.ImageLoaderSettings;
import com.velrinix.radiohaugaland.utils.Utils;

public class MainActivity extends FragmentActivity 
	implements TopFragment.OnTopFragmentInteractionListener,
			   WikiFragment.OnInfoFragmentInteractionListener,
			   FavoritesFragment.OnFavoritesFragmentInteractionListener,
			   CoverArtFragment.OnCoverArtFragmentInteractionListener {

    private static final String TAG = MainActivity.class.getName();
    /**
     * A static counter shared by every instance in the process.
     */
    private static int mServiceStateListenerUid = 0;
    /**
     * This instance's id, sent as the listener id when registering and unregistering.
     */
    private final int mServiceStateListenerId = getServiceStateListenerUid();
    
    /**
     * Every forwarding method checks this for null, because onConfigurationChanged clears it
     * briefly before rebuilding.
     */
    PlaceholderFragment fragment;
    
    private Handler handler;
    
    /**
     * Stays IDLE until the service reports a state; it decides whether the play button starts or
     * stops streaming.
     */
    private ListenerState listenerState = ListenerState.IDLE;
    
    /**
     * With a null handler, onReceiveResult runs on whatever thread sends the result, which is why
     * the UI update below goes through runOnUiThread.
     */
    private final ResultReceiver mServiceStateListener = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
            // Only RESULT_SERVICE_STATE carries a state; a missing bundle is ignored, and a missing
            // key falls back to IDLE.
            case RadioListenerService.RESULT_SERVICE_STATE:
            	Log.d(TAG, "Receiver: " + resultData);
                if (resultData == null) {
                    return;
                }
                // The int in the bundle is turned back into a state through ListenerState.fromInt.
                listenerState = ListenerState.fromInt(resultData.getInt(RadioListenerService.EXTRA_SERVICE_STATE, ListenerState.IDLE.getValue()));
                Log.d(TAG, "Receiver: " + listenerState);

            	// update UI
            	runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (fragment != null) {
							fragment.updatePlayButton(listenerState);
						}
					}
				});
            	
                break;
            }
        }
    };

    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoaderSettings.init(this);
        
        // Phones are held in portrait. Sensor portrait is requested only from API 9 up, since that
        // constant does not exist earlier.
        if (!Utils.isTablet(this)) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	        } else {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
        }
        
        // The register request is sent before the delayed start request, so the receiver is
        // already known to the service when streaming begins.
        registerListener();
        
        createMainView(savedInstanceState);
        
        handler = new Handler();
        // The start request waits 1000 ms; onDestroy removes it if the activity goes away first.
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
		        startStreaming();				
			}
		}, 1000);
    }
    
    private void createMainView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);

		// On recreation the fragment manager restores the fragment itself, so only a fresh start
		// adds one; otherwise the restored one is taken.
		if (savedInstanceState == null) {
			fragment = (PlaceholderFragment) PlaceholderFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, fragment).commit();
		} else {
			fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
    }

    @Override
    protected void onDestroy() {
        // A start still waiting is dropped with the activity.
        handler.removeCallbacksAndMessages(null);
        // Uses the same receiver and id that were registered in onCreate.
        unregisterListener();
    	super.onDestroy();
    }
    
    private void toggleStreaming() {
    	// Any state other than IDLE counts as active, so a click in that state stops streaming.
    	if (listenerState == ListenerState.IDLE) {
    		startStreaming();
    	} else {
    		stopStreaming();
    	}
    }
    
    private void startStreaming() {
        Intent intent = new Intent(RadioListenerService.ACTION_START_STREAMING, null, this, RadioListenerService.class);
        startService(intent);
    }
    
    private void stopStreaming() {
        Intent intent = new Intent(RadioListenerService.ACTION_STOP_STREAMING, null, this, RadioListenerService.class);
        startService(intent);
    }

    private void registerListener() {
        Intent intent = new Intent(RadioListenerService.ACTION_REGISTER_SERVICE_LISTENER, null, this, RadioListenerService.class);
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER, mServiceStateListener);
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER_ID, mServiceStateListenerId);
        startService(intent);
    }
    
    private void unregisterListener() {
        Intent intent = new Intent(RadioListenerService.ACTION_UNREGISTER_SERVICE_LISTENER, null, this, RadioListenerService.class);
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER, mServiceStateListener);
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER_ID, mServiceStateListenerId);
        startService(intent);
    }
    
    private static int getServiceStateListenerUid() {
        // Post-increment returns the current value, then advances the counter.
        return mServiceStateListenerUid++;
    }
    
    
    
	/* INTERFACE METHODS */
	
	@Override
	public void onButtonPlayClick() {
		toggleStreaming();
	}
	
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
    	// Lets an active Facebook session consume results from its own login activity.
    	Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
    }
    
    
    
    /* MENU */
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.old_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (fragment != null) {
    		// Menu handling goes through the placeholder to the top fragment; without a
    		// placeholder nothing is handled.
    		return fragment.onOptionsItemSelected(item);
    	} else {
    		return false;
    	}
    }

    
    /* TOUCH EVENTS */
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		  Log.d(TAG, "touch!");
	        return super.onTouchEvent(event);
	}   
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean touchConsumed = false;
    	if (fragment != null) {
    		// The fragment sees every touch first; normal dispatch runs only when it did not
    		// consume the event.
    		touchConsumed = fragment.dispatchTouchEvent(ev);
    	}
    	if (touchConsumed) {
    		return true;
    	}
    	
		return super.dispatchTouchEvent(ev);
	}
 
    
    /* PASSTHROUGH CALLBACKS */
    
    @Override
    public void onFragmentClose() {
    	if (fragment != null) {
    		fragment.closeOpenedFragment();
    	}
    }

	@Override
	public void startYoutube(String youtubeId) {
    	if (fragment != null) {
    		fragment.startYoutube(youtubeId);
    	}
	}

	@Override
	public void setLiked(int id, int liked) {
		if (fragment != null) {
			fragment.setLiked(id, liked);
		}
	}

	@Override
	public void onImageSet(String loadedUrl, Bitmap loadedImage) {
		Log.d(TAG, "onImageSet: " + loadedUrl);
		if (fragment != null) {
			fragment.updateCover(loadedUrl, loadedImage);
		}
	}

	@Override
	public void setPrimaryUrl(String url) {
		Log.d(TAG, "setPrimaryUrl: " + url);
		if (fragment != null) {
			fragment.setPrimaryUrl(url);
		}
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	    // Removes the bottom and top child fragments, then the main one, before rebuilding the
	    // layout.
	    FragmentManager fm = getSupportFragmentManager();
	    
	    Fragment f = fm.findFragmentById(R.id.fragment_bottom);
	    if (f != null) {
	    	Log.d(TAG, "free bottom fragment");
	    	fm.beginTransaction().remove(f).commit();
	    }
	    
	    f = fm.findFragmentById(R.id.fragment_top);
	    if (f != null) {
	    	Log.d(TAG, "free top fragment");
	    	fm.beginTransaction().remove(f).commit();
	    }
	    
	    if (fragment != null) {
	    	Log.d(TAG, "free main fragment");
	    	fm.beginTransaction().remove(fragment).commit();
	    }
	    fragment = null;
	    
	    System.gc();
	    
	    // Passing null forces the fresh-start path, which adds a new PlaceholderFragment.
	    createMainView(null);
	    
	    // The new play button needs the current state, so the service is asked to report it to the
	    // same receiver.
	    requestServiceState();
	}
	
	private void requestServiceState() {
        // Unlike register and unregister, this request carries no listener id.
        Intent intent = new Intent(RadioListenerService.ACTION_GET_STATUS, null, this, RadioListenerService.class);
        intent.putExtra(RadioListenerService.EXTRA_SERVICE_LISTENER, mServiceStateListener);
        startService(intent);
	}

	@Override
	public ListenerState getListenerState() {
		// Returns the last state the receiver cached, or IDLE if none has arrived.
		return listenerState;
	}
	
}
