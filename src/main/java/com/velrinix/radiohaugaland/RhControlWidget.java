/*
 * Draws a home-screen control widget from RadioListenerService's static listener state. Updates
 * arrive from the system or as the broadcasts the service sends on each state change, and each one
 * redraws every widget id of this provider. Depending on the state, the widget shows a play button
 * that starts streaming, a progress indicator while the stream prepares, or a pause image that
 * stops it. A logo that opens MainActivity is always shown.
 */
package com.velrinix.radiohaugaland;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velrinix.radiohaugaland.RadioListenerService.ListenerState;

public class RhControlWidget extends AppWidgetProvider {
	private static final String TAG = "RhControlWidget";

	/**
	 * Besides the superclass's own handling, an update, boot-completed or user-present broadcast
	 * redraws every installed widget from the current state.
	 */
	@Override
	public void onReceive (Context context, Intent intent) {
		super.onReceive(context, intent);
		
		Log.d(TAG, "onReceive: " + intent.getAction() + ", " + RadioListenerService.getListenerState());
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
			intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
			intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			
			Log.d(TAG, "onReceive: " + RadioListenerService.getListenerState());	
			requestUpdateWidgets(context);
		}
	}
	
	/**
	 * Sends the same update broadcast the service sends, for every installed instance; with none
	 * installed it sends nothing.
	 */
	public static void forceUpdateWidget(Context context) {
		ComponentName thisWidget = new ComponentName(context, RhControlWidget.class);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int widgetsInstalled = mgr.getAppWidgetIds(thisWidget).length;
		if (widgetsInstalled != 0) {
			// Broadcast an update request for all instances of this widget
			Intent intent = new Intent(context, RhControlWidget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(thisWidget));
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Redraws in this process by calling onUpdate directly instead of broadcasting; with no
	 * widgets installed it does nothing.
	 */
	private void requestUpdateWidgets(Context context) {
		Log.d(TAG, "requestUpdateWidget: " + RadioListenerService.getListenerState());	
		ComponentName thisWidget = new ComponentName(context, RhControlWidget.class);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int widgetsInstalled = mgr.getAppWidgetIds(thisWidget).length;
		if (widgetsInstalled != 0) {
			onUpdate(context, mgr, mgr.getAppWidgetIds(thisWidget));
		}
	}
	
	/**
	 * Each id is redrawn the same way, because every widget reflects the one shared service state.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Log.d(TAG, "onUpdate: " + RadioListenerService.getListenerState());
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
    public void onEnabled(Context context)
    {
		Log.d(TAG, "onEnable: " + RadioListenerService.getListenerState());
    }

    @Override
    public void onDisabled(Context context)
    {
    	Log.d(TAG, "onDisable: " + RadioListenerService.getListenerState());
    }
    
	/**
	 * Rebuilds the whole layout each time: the waiting layout is hidden, the buttons are shown,
	 * and the play control is then chosen from the state. IDLE gives a play image that starts
	 * streaming, PREPEARING swaps the image for a progress indicator, and any other state shows a
	 * pause image.
	 */
	static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		
		Log.d(TAG, "update widget: " + appWidgetId + ", " + RadioListenerService.getListenerState());	

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.rh_control_widget);
		
		views.setViewVisibility(R.id.layout_waiting, View.GONE);
		views.setViewVisibility(R.id.layout_buttons, View.VISIBLE);
		
		ListenerState state = RadioListenerService.getListenerState();
		
		views.setOnClickPendingIntent(R.id.image_logo, createAppIntent(context));
		
		if (state == ListenerState.IDLE ) {
			views.setImageViewResource(R.id.image_play, R.drawable.button_play);
			views.setOnClickPendingIntent(R.id.image_play, createStartIntent(context));
			views.setViewVisibility(R.id.image_play, View.VISIBLE);
			views.setViewVisibility(R.id.progress_waiting, View.GONE);
		} else if (state == ListenerState.PREPEARING) {
			views.setViewVisibility(R.id.image_play, View.GONE);
			views.setViewVisibility(R.id.progress_waiting, View.VISIBLE);
		} else {
			// The pause image sends ACTION_STOP_STREAMING, so tapping it ends the stream rather
			// than pausing it.
			views.setImageViewResource(R.id.image_play, R.drawable.button_pause);
			views.setOnClickPendingIntent(R.id.image_play, createStopIntent(context));
			views.setViewVisibility(R.id.image_play, View.VISIBLE);
			views.setViewVisibility(R.id.progress_waiting, View.GONE);
		}

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	// An intent to open the app
	private static PendingIntent createAppIntent(Context context) {
		
		Intent appIntent = new Intent(context, MainActivity.class);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// With request code 0 and flags 0, a matching existing PendingIntent is reused.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
				appIntent, 0);

		return pIntent;
	}
	
	// An intent asking the service to stop streaming
	private static PendingIntent createStopIntent(Context context) {
		
		// Shares request code 0 with the start intent, but its different action keeps the two
		// PendingIntents apart.
		Intent intent = new Intent(RadioListenerService.ACTION_STOP_STREAMING, null, context,
				RadioListenerService.class);
		
		PendingIntent pIntent = PendingIntent.getService(context, 0,
				intent, 0);

		return pIntent;
	}
	
	// An intent asking the service to start streaming
		private static PendingIntent createStartIntent(Context context) {
			
			Intent intent = new Intent(RadioListenerService.ACTION_START_STREAMING, null, context,
					RadioListenerService.class);
			
			PendingIntent pIntent = PendingIntent.getService(context, 0,
					intent, 0);

			return pIntent;
		}
}
