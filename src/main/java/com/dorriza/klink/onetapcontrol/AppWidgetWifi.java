/*
 * Drives a widget that shows whether Wi-Fi is on and switches it through WifiManager. A "click"
 * broadcast starts ToggleService, which inverts the radio state. A broadcast with no action starts
 * UpdateService, which redraws from the current state. Each service builds the full widget view
 * with the matching icon and a rewired tap and pushes it to every instance of the provider. Other
 * broadcasts go to the base class, which calls onUpdate to wire the tap for each placed id.
 */
package com.dorriza.klink.onetapcontrol;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class AppWidgetWifi extends AppWidgetProvider {
	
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
			boast.makeText(context, "Toggling WiFi State", Toast.LENGTH_SHORT).show();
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
			
	        Intent clickIntent = new Intent(context, AppWidgetWifi.class);   
	        clickIntent.setAction("click");
	        // One PendingIntent is shared by all ids, since the intent, request code and flags are
	        // identical and the tap carries no widget id.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,0);
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wifiwidget);
	        views.setOnClickPendingIntent(R.id.wifiwidget, pendingIntent);
	        appWidgetManager.updateAppWidget(appWidgetId, views); 	 
		}
	}
		
	public static class UpdateService extends IntentService {
			
		public UpdateService() {
			super("AppWidgetWifi$-UpdateService");
		}
			
		@Override
		protected void onHandleIntent(Intent intent) {
			
			ComponentName me = new ComponentName(this, AppWidgetWifi.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// Updating by ComponentName redraws every placed instance with the same views.
			mgr.updateAppWidget(me, buildUpdate(this));	
		}
		
		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.wifiwidget);
						
			WifiManager wifiManager = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
		    
		    // isWifiEnabled is true only in the enabled state, so a radio still switching takes
		    // the off branch. Each branch requests again the state it has just read.
		    if (wifiManager.isWifiEnabled()){
		    	updateViews.setImageViewResource(R.id.wifiwidget, R.drawable.wifi_on);
		    	wifiManager.setWifiEnabled(true);
		    } else{
		    	updateViews.setImageViewResource(R.id.wifiwidget, R.drawable.wifi_off);
		    	wifiManager.setWifiEnabled(false);
		    }
		
		Intent intent = new Intent(this, AppWidgetWifi.class);
		intent.setAction("click");
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// updateAppWidget replaces the whole view tree, so the tap must be wired again here.
		updateViews.setOnClickPendingIntent(R.id.wifiwidget, pIntent);
			
		return updateViews;
		}
	}
	
	public static class ToggleService extends IntentService {
		
		public ToggleService() {	
			super("AppWidgetWifi$-ToggleService");
		}
			
		@Override
		protected void onHandleIntent(Intent intent) {
			
			ComponentName me = new ComponentName(this, AppWidgetWifi.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			mgr.updateAppWidget(me, buildUpdate(this));	
		
		}
		
		private RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.wifiwidget);
						
			WifiManager wifiManager = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
			
			// Disabled goes to enabled with the on icon, and enabled goes to disabled with the off
			// icon. The icon shows the requested state before the radio finishes switching.
			if (!(wifiManager.isWifiEnabled())){
			    updateViews.setImageViewResource(R.id.wifiwidget, R.drawable.wifi_on);
			   	wifiManager.setWifiEnabled(true);
			 } else{
			      updateViews.setImageViewResource(R.id.wifiwidget, R.drawable.wifi_off);
			      wifiManager.setWifiEnabled(false);
			 }
		
		Intent intent = new Intent(this, AppWidgetWifi.class);
			intent.setAction("click");
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			// Rewired on every toggle because the new views replace the old ones entirely.
			updateViews.setOnClickPendingIntent(R.id.wifiwidget, pIntent);
							
		return updateViews;
		}
	} 			
}
