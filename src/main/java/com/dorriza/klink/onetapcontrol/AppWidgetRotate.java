/*
 * Drives a widget that shows the auto-rotate system setting, ACCELEROMETER_ROTATION, where 1 means
 * on, and flips it. A tap broadcasts "click" back here and starts ToggleService, while a broadcast
 * with no action starts UpdateService. Both services read the setting with a default of 0 and
 * write the chosen value back. They then build the full widget view with the matching icon and a
 * freshly wired tap, and push it to every instance of the provider. Other broadcasts reach the
 * base class, which calls onUpdate to attach the tap to each placed id.
 */
package com.dorriza.klink.onetapcontrol;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

public class AppWidgetRotate extends AppWidgetProvider {
	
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
			boast.makeText(context, "Toggling Rotation", Toast.LENGTH_SHORT).show();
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
		// Sets only the tap handler and no icon, so the layout default shows until a service
		// redraws.
		for (int i = 0; i < appWidgetIds.length; i++){
			
			int appWidgetId = appWidgetIds[i];
			
	        Intent clickIntent = new Intent(context, AppWidgetRotate.class);   
	        clickIntent.setAction("click");
	        // All ids get the same PendingIntent, since the intent, request code 0 and flags 0 are
	        // identical, and taps carry no widget id.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,0);
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rotatewidget);
	        views.setOnClickPendingIntent(R.id.rotatewidget, pendingIntent);
	        appWidgetManager.updateAppWidget(appWidgetId, views); 	 
		}
	}
	
      public static class UpdateService extends IntentService {
		
		public UpdateService() {
			super("AppWidgetRotate$-UpdateService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			
			ComponentName me = new ComponentName(this, AppWidgetRotate.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// Updating by ComponentName redraws every placed instance with the same views.
			mgr.updateAppWidget(me, buildUpdate(this));	
		}
		
		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.rotatewidget);			
			
	        // The getInt default of 0 treats a missing setting as off. Any value other than 1, for
	        // example 2, is rewritten as 0, so the stored value ends as exactly 0 or 1 to match
	        // the icon.
	        if ( Settings.System.getInt(
	        	    getContentResolver(), 
	        	    Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
	        		
		        	Settings.System.putInt(
		        	    getContentResolver(), 
		        	    Settings.System.ACCELEROMETER_ROTATION, 0);
		        	updateViews.setImageViewResource(R.id.rotatewidget, R.drawable.rotate_off);
	        	} 
	        
	        	else {
		        	Settings.System.putInt(
		        	    getContentResolver(), 
		        	    Settings.System.ACCELEROMETER_ROTATION, 1);
		        	updateViews.setImageViewResource(R.id.rotatewidget, R.drawable.rotate_on);
	        	} 
		
			// updateAppWidget swaps in the whole view tree, so the tap must be wired again here.
			Intent intent = new Intent(this, AppWidgetRotate.class);
			intent.setAction("click");
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				updateViews.setOnClickPendingIntent(R.id.rotatewidget, pIntent);	
							
			return updateViews;
		}
		
	}
	
	public static class ToggleService extends IntentService {
		
		public ToggleService() {
			super("AppWidgetRotate$-ToggleService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			
			ComponentName me = new ComponentName(this, AppWidgetRotate.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			mgr.updateAppWidget(me, buildUpdate(this));	
		
		}
		
		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.rotatewidget);			
			
	        // Only 1 counts as on and becomes 0. A value of 0, a missing setting or any other
	        // value becomes 1, with the on icon.
	        if ( Settings.System.getInt(
	        	    getContentResolver(), 
	        	    Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
	        		
		        	Settings.System.putInt(
		        	    getContentResolver(), 
		        	    Settings.System.ACCELEROMETER_ROTATION, 0);
		        	updateViews.setImageViewResource(R.id.rotatewidget, R.drawable.rotate_off);
	        	} 
	        
	        	else {
		        	Settings.System.putInt(
		        	    getContentResolver(), 
		        	    Settings.System.ACCELEROMETER_ROTATION, 1);
		        	updateViews.setImageViewResource(R.id.rotatewidget, R.drawable.rotate_on);
	        	} 
		
			// Rewired on every toggle because the new views replace the old ones entirely.
			Intent intent = new Intent(this, AppWidgetRotate.class);
				intent.setAction("click");
				PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				updateViews.setOnClickPendingIntent(R.id.rotatewidget, pIntent);	
							
			return updateViews;
		}
		
	}
 
}
