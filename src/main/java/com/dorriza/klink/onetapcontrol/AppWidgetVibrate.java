/*
 * Drives a widget that switches the phone's ringer between vibrate and normal through
 * AudioManager. A tap broadcasts "click" back to this provider, which starts ToggleService. A
 * broadcast with no action starts UpdateService, which resets the ringer so it matches one of the
 * widget's two icons. Each service sets the ringer mode, builds the full widget view with the icon
 * and a rewired tap, and pushes it to every instance of the provider. Other broadcasts reach the
 * base class, which calls onUpdate to wire the tap for each placed id.
 */
package com.dorriza.klink.onetapcontrol;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class AppWidgetVibrate extends AppWidgetProvider {
	
	Boast boast;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Checked first because equals on a null action would throw.
		if (intent.getAction()==null)
		{
			Intent serviceIntent = new Intent(context, UpdateService.class);
	        context.startService(serviceIntent);
		}
		else if (intent.getAction().equals("click"))
		{
			boast.makeText(context, "Toggling Ringer Mode", Toast.LENGTH_SHORT).show();
			Intent serviceIntent = new Intent(context, ToggleService.class);
			context.startService(serviceIntent);
		}
		else
		{
			super.onReceive(context, intent);
		}		
	}
	
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		// Wires only the tap, so the icon stays at the layout default until one of the services
		// runs.
		for (int i = 0; i < appWidgetIds.length; i++){
			
			int appWidgetId = appWidgetIds[i];
			
			Intent clickIntent = new Intent(context, AppWidgetVibrate.class);   
	        clickIntent.setAction("click");
	        // Identical intent, request code 0 and flags 0 give one shared PendingIntent for all
	        // ids; the tap carries no widget id.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,0);
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vibratewidget);
	        views.setOnClickPendingIntent(R.id.vibratewidget, pendingIntent);
	        appWidgetManager.updateAppWidget(appWidgetId, views); 	 
		}
	}
	
public static class UpdateService extends IntentService {
		
		public UpdateService() {
			super("AppWidgetVibrate$-UpdateService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			ComponentName me = new ComponentName(this, AppWidgetVibrate.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// Updating by ComponentName redraws every placed instance with the same views.
			mgr.updateAppWidget(me, buildUpdate(this));	
		}
		
		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.vibratewidget);			
			
	        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    // getRingerMode reports one of three modes: normal, silent or vibrate.
		    int mode = audio.getRingerMode();
		    
		    // Vibrate stays vibrate, while normal and silent are both set to normal, so the icon
		    // always matches one of the two modes.
		    if (mode == AudioManager.RINGER_MODE_VIBRATE) {	    	    	
		        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		        updateViews.setImageViewResource(R.id.vibratewidget, R.drawable.vibrate_on);
		    } else{
		    	audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		        updateViews.setImageViewResource(R.id.vibratewidget, R.drawable.vibrate_off);
		    }
	    
		// updateAppWidget replaces the whole view tree, so the tap is wired again on each rebuild.
		Intent intent = new Intent(this, AppWidgetVibrate.class);
		intent.setAction("click");
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.vibratewidget, pIntent);
						
		return updateViews;
		}
		
	}

	
public static class ToggleService extends IntentService {
		
		public ToggleService() {

			super("AppWidgetVibrate$-ToggleService");
			
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			
			ComponentName me = new ComponentName(this, AppWidgetVibrate.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// Runs on the IntentService worker thread, so the ringer change and the redraw happen
			// off the broadcast receiver.
			mgr.updateAppWidget(me, buildUpdate(this));	
		
		}
		
		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.vibratewidget);			
			
		        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			    int mode = audio.getRingerMode();
			    

			    // Normal and silent both become vibrate with the on icon, and only vibrate goes to
			    // normal, so a toggle never returns the ringer to silent.
			    if (mode != AudioManager.RINGER_MODE_VIBRATE) {	    	    	
			        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			        updateViews.setImageViewResource(R.id.vibratewidget, R.drawable.vibrate_on);
			    } else{
			    	audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			        updateViews.setImageViewResource(R.id.vibratewidget, R.drawable.vibrate_off);
			    }

		    
			// Reattached for the same reason as in UpdateService: new views carry no click handler
			// of their own.
			Intent intent = new Intent(this, AppWidgetVibrate.class);
				intent.setAction("click");
				PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				updateViews.setOnClickPendingIntent(R.id.vibratewidget, pIntent);
							
			return updateViews;
		}
		
	}	
}
