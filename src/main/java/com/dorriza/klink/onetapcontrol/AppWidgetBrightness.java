/*
 * Drives a widget that switches screen brightness between two fixed system levels, 191 and 63, on
 * the 0 to 255 scale. onReceive sends a "click" broadcast to ToggleService, which flips the level.
 * It sends an action-less broadcast to UpdateService, which snaps the current level to one of the
 * two and draws the matching icon. Each service writes the system setting, builds the full widget
 * view with the tap rewired, and pushes it to all instances of the provider. Other broadcasts go
 * to the base class, which calls onUpdate to wire the tap on each placed id.
 */
package com.dorriza.klink.onetapcontrol;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

public class AppWidgetBrightness extends AppWidgetProvider {
	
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
			boast.makeText(context, "Toggling Brightness", Toast.LENGTH_SHORT).show();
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
		for (int i = 0; i < appWidgetIds.length; i++){
			
			int appWidgetId = appWidgetIds[i];			
	        Intent clickIntent = new Intent(context, AppWidgetBrightness.class);   
	        clickIntent.setAction("click");
	        // The click intent carries no widget id, so every instance shares one PendingIntent
	        // and one brightness setting.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,0);
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.brightnesswidget);
	        views.setOnClickPendingIntent(R.id.brightnesswidget, pendingIntent);
	        appWidgetManager.updateAppWidget(appWidgetId, views); 	 
		}
	}
	
	public static class UpdateService extends IntentService {
		
		public UpdateService() {
			super("AppWidgetBrightness$-UpdateService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			
			ComponentName me = new ComponentName(this, AppWidgetBrightness.class);
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// Updating by ComponentName redraws every placed instance with the same views.
			mgr.updateAppWidget(me, buildUpdate(this));		
		}
		
		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.brightnesswidget);			
			// Brightness is read and written through Settings.System. A missing setting or a
			// failed write lands in the empty catch below.
			ContentResolver cResolver = getContentResolver();
			
	 		try {
	 			int brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
	 		// Snaps to a level instead of toggling: 200 is rewritten as 191 with the on icon,
	 		// while 127 or 90 becomes 63 with the off icon.
	 		if (brightness>127){
	 			Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 191);
	 			updateViews.setImageViewResource(R.id.brightnesswidget, R.drawable.brightness_on);
	 		}
	 		else
	 		{    
	 			Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 63);
	 			updateViews.setImageViewResource(R.id.brightnesswidget, R.drawable.brightness_off);			
	 		} 
	 		
	 		} catch (Exception e){} 
		
		Intent intent = new Intent(this, AppWidgetBrightness.class);
		intent.setAction("click");
		// updateAppWidget replaces the whole view tree, so the click handler is attached again on
		// every rebuild.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        updateViews.setOnClickPendingIntent(R.id.brightnesswidget, pIntent);	
			
		return updateViews;
		}
	}	

	public static class ToggleService extends IntentService {
		
		public ToggleService() {		
			super("AppWidgetBrightness$-ToggleService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			
			ComponentName me = new ComponentName(this, AppWidgetBrightness.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			mgr.updateAppWidget(me, buildUpdate(this));				
		}
		
		private RemoteViews buildUpdate(Context context) {
			
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.brightnesswidget);	
			ContentResolver cResolver = getContentResolver();
			
			try {
	 			int brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);	 		      
	 			
				// Flips around 127: 63 becomes 191 with the on icon and 191 becomes 63 with the
				// off icon. Exactly 127 goes to 63, matching UpdateService, which also treats 127
				// as off.
				if (brightness<127){
					Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 191);
					updateViews.setImageViewResource(R.id.brightnesswidget, R.drawable.brightness_on);
				}
				else
				{    
					Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 63);
					updateViews.setImageViewResource(R.id.brightnesswidget, R.drawable.brightness_off);
				
				}			
	 		} catch (Exception e) {}		 	 
		
		Intent intent = new Intent(this, AppWidgetBrightness.class);
		intent.setAction("click");    
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        updateViews.setOnClickPendingIntent(R.id.brightnesswidget, pIntent);	
			
		return updateViews;		      
		}		
	}
}
