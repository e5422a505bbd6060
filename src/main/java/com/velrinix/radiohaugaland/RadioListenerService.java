/*
 * Runs radio playback as a started service that clients drive with action intents: start, pause
 * and stop streaming, report status, and register or unregister ResultReceiver listeners.
 * Streaming goes through a MultiPlayer whose callbacks move the shared static state from IDLE
 * through PREPEARING to LISTENING and back. Every change is pushed to the given or registered
 * receivers and rebroadcast as a widget update. The state is also saved in the default
 * SharedPreferences, so a sticky restart with no intent can resume playback. While playing, the
 * service holds a Wi-Fi lock, stays in the foreground with a control notification, and pauses for
 * phone calls, resuming when the call ends.
 */
package com.velrinix.radiohaugaland;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class RadioListenerService extends Service {

	/**
	 * Prefix for the action and extra keys below, which keeps them unique to this class's fully
	 * qualified name.
	 */
	private static final String CLASSPATH = RadioListenerService.class.getName();

	/**
	 * Actions understood by handleCommand; each arrives as the action of a start intent delivered
	 * to onStartCommand.
	 */
	public static final String ACTION_START_STREAMING = CLASSPATH + ".start_listener";
	public static final String ACTION_STOP_STREAMING = CLASSPATH + ".stop_listener";
	public static final String ACTION_PAUSE_STREAMING = CLASSPATH + ".pause_listener";
	public static final String ACTION_GET_STATUS = CLASSPATH + ".get_status";

	/**
	 * Extras of the status protocol: a ResultReceiver to answer, an int id the caller registers it
	 * under, and the Bundle key holding ListenerState.getValue(), which is sent with result code
	 * RESULT_SERVICE_STATE.
	 */
	public static final String EXTRA_SERVICE_LISTENER = CLASSPATH + ".service_listener";
	public static final String EXTRA_SERVICE_LISTENER_ID = CLASSPATH + ".service_listener_id";
	public static final String EXTRA_SERVICE_STATE = CLASSPATH + ".service_state";
	public static final int RESULT_SERVICE_STATE = 0;

	public static final String ACTION_REGISTER_SERVICE_LISTENER = CLASSPATH + ".register_service_listener";
	public static final String ACTION_UNREGISTER_SERVICE_LISTENER = CLASSPATH + ".unregister_service_listener";
	
	/**
	 * Stream played by startStreaming unless DEBUG_LIST_LINK is set, in which case
	 * STREAM_LIST[index] is played instead.
	 */
	private static final String RADIO_STREAMING_URL = "http://stream.broadcaster.example:443/live.acc";

	private static final String[] STREAM_LIST = {
			"http://stream.broadcaster.example:443/live.mp3",
			"http://stream.broadcaster.example:443/m.live.mp3",
			"http://broadcaster.example:82/broadwavehigh.mp3?src=1",
			"http://broadcaster.example:82/broadwavelow.mp3?src=1",
			RADIO_STREAMING_URL,
			"http://stream.broadcaster.example:443/live.aac1",
			"http://stream.broadcaster.example:443/live.aac2"
	};

	/**
	 * Both buffer sizes, in milliseconds, are handed to the MultiPlayer constructor in
	 * prepareStreaming.
	 */
	private static final int BUFFER_SIZE_DECODER_MS = 2000;
	private static final int BUFFER_SIZE_PLAYER_MS = 2000;

	public static final int NOTIFICATION_ID = 1;

	private static final String TAG = "RadioListenerService";

	/**
	 * SharedPreferences key holding the last saved ListenerState value, read back when the system
	 * restarts the service with no intent.
	 */
	private static final String PREF_SAVE_LISTENER_STATE = CLASSPATH
			+ ".listener_state";
	/**
	 * Tag of the Wi-Fi lock taken in setWakelock.
	 */
	private static final String TAG_WIFI = CLASSPATH + ".wifi";

	private static final boolean DEBUG_LIST_LINK = false;

	/**
	 * Playback states shared with clients as their int value; PREPEARING covers the time between
	 * playAsync and the player's start callback.
	 */
	public enum ListenerState {
		IDLE(0), PREPEARING(1), LISTENING(2);

		private final int value;

		private ListenerState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Indexes values() by position, so it relies on each value equalling its ordinal; an int
		 * outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		 */
		public static ListenerState fromInt(int i) {
			return ListenerState.values()[i];
		}
	};

	/**
	 * Static so RhControlWidget can read it through getListenerState without binding; it starts as
	 * IDLE whenever the class is loaded afresh, which is why handleCommand restores it from
	 * preferences.
	 */
	private static ListenerState mState = ListenerState.IDLE;
	private SharedPreferences mSettings;
	private WifiManager.WifiLock mWifiLock = null;

	/**
	 * Position in STREAM_LIST, used only when DEBUG_LIST_LINK is true; nothing in this class
	 * changes it from 0.
	 */
	private int index = 0;

	/**
	 * Registered receivers keyed by the caller's id; put, remove and iteration happen inside
	 * synchronized blocks on the map.
	 */
	private final SparseArray<ResultReceiver> mServiceListeners = new SparseArray<ResultReceiver>();

	public static ListenerState getListenerState() {
		return mState;
	}

	@Override
	public void onCreate() {
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		super.onCreate();
	}

	/**
	 * START_STICKY lets the system recreate the service after it is killed and call this with a
	 * null intent, which handleCommand treats as a restore from saved state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);

		return START_STICKY;
	}

	private void handleCommand(Intent intent) {

		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();

			if (ACTION_START_STREAMING.equals(action)) {
				startStreaming();
			} else if (ACTION_STOP_STREAMING.equals(action)) {
				stopStreaming();
			} else if (ACTION_PAUSE_STREAMING.equals(action)) {
				pauseStreaming();
			} else if (ACTION_GET_STATUS.equals(action)) {
				// A status request answers only the receiver in the intent and does not register
				// it.
				ResultReceiver receiver = intent
						.getParcelableExtra(EXTRA_SERVICE_LISTENER);
				notifyServiceState(receiver);
			} else if (ACTION_REGISTER_SERVICE_LISTENER.equals(intent.getAction())) {
				// A missing id extra reads as 0, and an id that is already registered is ignored:
				// the first receiver is kept and no state is sent.
				int id = intent.getIntExtra(EXTRA_SERVICE_LISTENER_ID, 0);
				if ( mServiceListeners.indexOfKey(id) < 0) {
					ResultReceiver receiver = intent
						.getParcelableExtra(EXTRA_SERVICE_LISTENER);
					synchronized (mServiceListeners) {
						mServiceListeners.put(id, receiver);
					}

					// A new listener gets the current state at once, so it does not have to wait
					// for the next change.
					notifyServiceState(receiver);
				}
			} else if (ACTION_UNREGISTER_SERVICE_LISTENER.equals(intent
					.getAction())) {
				int id = intent.getIntExtra(EXTRA_SERVICE_LISTENER_ID, 0);
				synchronized (mServiceListeners) {
					mServiceListeners.remove(id);
				}

				// Dropping the last listener while idle stops the service.
				checkForShutdownService();
			}
		} else {
			// start service from system
			mState = ListenerState.fromInt(mSettings.getInt(
					PREF_SAVE_LISTENER_STATE, ListenerState.IDLE.getValue()));

			// A saved PREPEARING or LISTENING state resumes playback after a restart;
			// startStreaming only starts from IDLE, so the state is reset before it.
			if (mState != ListenerState.IDLE) {
				mState = ListenerState.IDLE;
				startStreaming();
				notifyServiceState();
			}
		}
	}

	/**
	 * Sends the state to the given receivers only, or to every registered one when called with
	 * none, and then always refreshes the widgets. Example: notifyServiceState(r) reaches just r,
	 * while notifyServiceState() walks mServiceListeners.
	 */
	private void notifyServiceState(ResultReceiver... listeners) {
		Bundle data = new Bundle();
		data.putInt(EXTRA_SERVICE_STATE, mState.getValue());

		Log.d(TAG, "Receiver: " + mState);

		if (listeners.length > 0) {
			for (ResultReceiver l : listeners) {
				l.send(RESULT_SERVICE_STATE, data);
			}
		} else {
			synchronized (mServiceListeners) {
				for (int i = 0; i < mServiceListeners.size(); ++i) {
					mServiceListeners.valueAt(i).send(RESULT_SERVICE_STATE,
							data);
				}
			}
		}

		notifyWidgetState();
	}
	
	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE carrying every RhControlWidget id, so each widget redraws
	 * from the static state.
	 */
	private void notifyWidgetState() {
		Log.d(TAG, "notifyWidgetState: " + mState);
		// Get all ids
		Intent intent = new Intent(this, RhControlWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this,
				RhControlWidget.class));
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}

	/**
	 * Runs only from IDLE or from a pause, so a second start while preparing or playing does
	 * nothing. Any old player is stopped and a fresh one built, PREPEARING is saved before
	 * playAsync and sent after it, and the player's start callback later moves the state to
	 * LISTENING.
	 */
	private void startStreaming() {
		if (mState == ListenerState.IDLE || mIsPause){

			if (mMultiPlayer != null) {
				mMultiPlayer.stop();
			}

			prepareStreaming();
			mState = ListenerState.PREPEARING;
			saveState();
			mMultiPlayer.playAsync(!DEBUG_LIST_LINK ? RADIO_STREAMING_URL
					: STREAM_LIST[index]);

			notifyServiceState();
			
			// Called on every start, but the listener is created only once, so a pause followed by
			// a resume keeps a single listener.
			registerPhoneStateListener();
		}
	}

	/**
	 * Clears the pause first, so removeNotification and unregisterPhoneStateListener, which both
	 * skip while paused, take effect. The saved IDLE state stops a later sticky restart from
	 * resuming playback.
	 */
	private void stopStreaming() {

		if (mMultiPlayer != null) {
			mIsPause = false;
			mMultiPlayer.stop();
			mMultiPlayer = null;

			releaseWakelock();

			removeNotification();
		}
		
		unregisterPhoneStateListener();

		mState = ListenerState.IDLE;
		notifyServiceState();
		saveState();

		checkForShutdownService();
	}

	/**
	 * Null while no call listener is registered; it is kept across a pause so the end of a call
	 * can resume playback.
	 */
	PhoneStateListener mPhoneStateListener = null;
	
	private void registerPhoneStateListener() {
		if (mPhoneStateListener == null) {
			mPhoneStateListener = new PhoneStateListener() {
				// Ringing or off-hook pauses a playing stream; CALL_STATE_IDLE resumes whenever
				// mIsPause is set, including a pause started from the notification.
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					if (state == TelephonyManager.CALL_STATE_RINGING
							&& !mIsPause) {
						pauseStreaming();
					} else if (state == TelephonyManager.CALL_STATE_IDLE
							&& mIsPause) {
						resumeStreaming();
					} else if (state == TelephonyManager.CALL_STATE_OFFHOOK
							&& !mIsPause) {
						pauseStreaming();
					}

					super.onCallStateChanged(state, incomingNumber);
				}
			};

			TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}
	
	/**
	 * Skipped while paused, so the call that caused the pause can still resume it.
	 */
	private void unregisterPhoneStateListener() {
		if (!mIsPause && mPhoneStateListener != null) {
			TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			mPhoneStateListener = null;
		}
	}

	/**
	 * Builds the player whose callbacks drive the state changes.
	 */
	private void prepareStreaming() {
		mMultiPlayer = new MultiPlayer(
				new PlayerCallback() {
					@Override
					public void playerStarted() {
						// The stream is playing: clear any pause, hold Wi-Fi, save LISTENING for
						// restarts, and go foreground with the pause and stop actions.
						mState = ListenerState.LISTENING;
						mIsPause = false;
						setWakelock();
						saveState();
						addNotification();
						notifyServiceState();
					}

					@Override
					public void playerPCMFeedBuffer(boolean isPlaying,
							int audioBufferSizeMs, int audioBufferCapacityMs) {
					}

					@Override
					public void playerException(Throwable t) {
						// stopStreaming repeats the IDLE update and also releases the player,
						// lock, notification and call listener, then may stop the service.
						mState = ListenerState.IDLE;
						notifyServiceState();

						stopStreaming();

						t.printStackTrace();
					}

					@Override
					public void playerMetadata(String key, String value) {
					}

					@Override
					public void playerStopped(int perf) {
						// pauseStreaming stops the player with mIsPause set, so that stop callback
						// is ignored here and the paused notification stays; any other stop tears
						// playback down.
						if (!mIsPause) {
							if (mMultiPlayer != null) {
								stopStreaming();
							}

							mState = ListenerState.IDLE;
							notifyServiceState();
						}
					}

					@Override
					public void playerAudioTrackCreated(AudioTrack atrack) {
					}
				}, BUFFER_SIZE_DECODER_MS, BUFFER_SIZE_PLAYER_MS);
	}

	/**
	 * Null while nothing is streaming or after stopStreaming; a paused stream keeps its stopped
	 * player until the next start replaces it.
	 */
	private MultiPlayer mMultiPlayer = null;

	/**
	 * Binding is not supported; clients reach the service only through start intents and
	 * ResultReceiver replies.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

		releaseWakelock();

		// A paused player and its call listener go with the service, so a call can't resume it.
		if (mMultiPlayer != null) {
			mMultiPlayer.stop();
			mMultiPlayer = null;
		}
		// Clearing the flag first lets unregisterPhoneStateListener run, since it keeps the
		// listener while paused.
		mIsPause = false;
		unregisterPhoneStateListener();

		super.onDestroy();
	}

	/**
	 * True between pauseStreaming and the next start or stop. The state is IDLE meanwhile, so
	 * within this class only this flag tells a pause from a full stop.
	 */
	private boolean mIsPause = false;

	/**
	 * Stops audio but keeps the player object, call listener, Wi-Fi lock and foreground
	 * notification, which is rebuilt with a play action. The saved state is not updated, so it
	 * still holds the last saved value.
	 */
	private void pauseStreaming() {
		if (mMultiPlayer != null && !mIsPause) {
			mIsPause = true;
			mState = ListenerState.IDLE;
			mMultiPlayer.stop();
			
			addNotification();
			
			notifyServiceState();
		}
	}

	/**
	 * startStreaming accepts the paused state, so resuming builds a fresh player; the flag is
	 * cleared afterward, and playerStarted clears it again once audio starts.
	 */
	private void resumeStreaming() {
		startStreaming();
		mIsPause = false;
	}

	/**
	 * commit writes synchronously, so the state is stored before the next step runs.
	 */
	private void saveState() {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt(PREF_SAVE_LISTENER_STATE, mState.getValue());
		editor.commit();
	}

	private void setWakelock() {
		// a lock kept over a pause is dropped before taking a new one
		releaseWakelock();
		// A full Wi-Fi lock keeps the connection up for the stream; stopStreaming and onDestroy
		// release it.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG_WIFI);
		mWifiLock.acquire();
	}

	private void releaseWakelock() {
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
	}

	/**
	 * Builds the ongoing notification and makes the service foreground with it; calling it again
	 * with the same NOTIFICATION_ID replaces the shown notification. The middle action follows the
	 * pause flag, play while paused and pause otherwise, and a stop action always follows it.
	 */
	@SuppressLint("InlinedApi")
	private void addNotification() {

		Resources res = getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(res.getString(R.string.app_name));
		builder.setContentText(res.getString(R.string.text_streaming_radio));

		// intent to open app from notification
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		builder.setContentIntent(pIntent);

		builder.setOngoing(true);

		if (mIsPause) {
			// All service PendingIntents here share request code 0 but differ by action, so each
			// keeps its own target.
			intent = new Intent(ACTION_START_STREAMING, null, this,
					RadioListenerService.class);
			pIntent = PendingIntent.getService(this, 0, intent, 0);
			builder.addAction(R.drawable.ic_n_play,
					res.getString(R.string.text_button_play), pIntent);
		} else {
			intent = new Intent(ACTION_PAUSE_STREAMING, null, this,
					RadioListenerService.class);
			pIntent = PendingIntent.getService(this, 0, intent, 0);
			builder.addAction(R.drawable.ic_n_pause,
					res.getString(R.string.text_button_pause), pIntent);
		}

		intent = new Intent(ACTION_STOP_STREAMING, null, this,
				RadioListenerService.class);
		pIntent = PendingIntent.getService(this, 0, intent, 0);

		builder.addAction(R.drawable.ic_n_stop,
				res.getString(R.string.text_button_stop), pIntent);

		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * While paused, the foreground notification stays so its play action remains available.
	 */
	private void removeNotification() {
		if (!mIsPause) {
			stopForeground(true);
		}
	}
	
	/**
	 * A paused service also counts as IDLE here, so unregistering the last listener during a pause
	 * stops the service.
	 */
	private void checkForShutdownService() {
		if (mState == ListenerState.IDLE && mServiceListeners.size() == 0) {
			stopSelf();
		}
	}
}
