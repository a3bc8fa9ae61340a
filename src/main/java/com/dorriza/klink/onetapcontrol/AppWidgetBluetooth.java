/*
 * Drives a home-screen widget that shows the Bluetooth adapter's power and switches it. A tap on
 * the widget broadcasts the "click" action back to this provider, and onReceive then starts
 * ToggleService. A broadcast with no action starts UpdateService, which only redraws. Both
 * services run on their own worker thread, rebuild the whole widget with the icon and the tap
 * wired again, and push it to every placed instance at once. The click carries no widget id, so a
 * tap on any copy acts on the one adapter and all copies are redrawn together.
 */
package com.dorriza.klink.onetapcontrol;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

public class AppWidgetBluetooth extends AppWidgetProvider {
	
	Boast boast;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		// The null check has to come before equals, which would throw on a null action.
		if (intent.getAction()==null)
		{
			Intent serviceIntent = new Intent(context, UpdateService.class);
	        context.startService(serviceIntent);
		}
		else if (intent.getAction().equals("click"))
		{
			boast.makeText(context, "Toggling Bluetooth State", Toast.LENGTH_SHORT).show();
			Intent serviceIntent = new Intent(context, ToggleService.class);
			context.startService(serviceIntent);
		}
		else
		{
			// Platform widget broadcasts such as APPWIDGET_UPDATE go to the base class, which
			// dispatches them to onUpdate below.
			super.onReceive(context, intent);
		}
			
	}
	
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		// Only wires the tap for each given id and sets no icon, so the layout's default image
		// shows until a service redraws the widget.
		for (int i = 0; i < appWidgetIds.length; i++){
			
			int appWidgetId = appWidgetIds[i];			
				
			Intent clickIntent = new Intent(context, AppWidgetBluetooth.class);   
	        clickIntent.setAction("click");
	        // Request code 0, flags 0 and an identical intent give the same PendingIntent for
	        // every id, so one token serves all instances.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,0);
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bluetoothwidget);
	        views.setOnClickPendingIntent(R.id.bluetoothwidget, pendingIntent);
	        appWidgetManager.updateAppWidget(appWidgetId, views); 	 
			

		}
	}
	
	public static class UpdateService extends IntentService {
		
		public UpdateService() {
			super("AppWidgetBluetooth$-UpdateService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			ComponentName me = new ComponentName(this, AppWidgetBluetooth.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			// Passing the provider's ComponentName instead of one id replaces the views of every
			// placed instance.
			mgr.updateAppWidget(me, buildUpdate(this));	
		}
		
		private RemoteViews buildUpdate(Context context) {
			
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.bluetoothwidget);
			
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	
		    // A null adapter means no Bluetooth hardware. The icon is then left unset, but the tap
		    // is still wired below.
		    if (bluetoothAdapter !=null) {
		        // Only redraws: every state other than STATE_ON, including turning on and turning
		        // off, shows as off, and the adapter is left as it is.
		        if (bluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON) {
		        	updateViews.setImageViewResource(R.id.bluetoothwidget, R.drawable.bluetooth_off);		            
		        } 
		        else {
		        	
		        	updateViews.setImageViewResource(R.id.bluetoothwidget, R.drawable.bluetooth_on);
		        }
		    }	
		    
		    // updateAppWidget replaces the whole view tree, so the click handler must be set again
		    // on each rebuild or taps would stop working.
		    Intent intent = new Intent(this, AppWidgetBluetooth.class);
			intent.setAction("click");   
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.bluetoothwidget, pIntent);				 
							
			return updateViews;
		}
		
	}
	
	public static class ToggleService extends IntentService {
		
		public ToggleService() {			
			super("AppWidgetBluetooth$-ToggleService");
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			ComponentName me = new ComponentName(this, AppWidgetBluetooth.class);			
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			mgr.updateAppWidget(me, buildUpdate(this));	
		
		}
		
		private RemoteViews buildUpdate(Context context) {
			
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.bluetoothwidget);
			
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	
		    if (bluetoothAdapter !=null) {
		        // Any state other than STATE_ON, including turning on and turning off, counts as
		        // off and calls enable. The icon shows the target state at once instead of waiting
		        // for the adapter to finish.
		        if (bluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON) {
		        	updateViews.setImageViewResource(R.id.bluetoothwidget, R.drawable.bluetooth_on);		            
		            bluetoothAdapter.enable();
		            Toast.makeText(getBaseContext(), "Bluetooth turned ON" , Toast.LENGTH_SHORT).show(); 
		        } 
		        else {
		        	
		        	updateViews.setImageViewResource(R.id.bluetoothwidget, R.drawable.bluetooth_off);
		        	bluetoothAdapter.disable();
		            Toast.makeText(getBaseContext(), "Bluetooth turned OFF" , Toast.LENGTH_SHORT).show();
		        }
		    }	
		    
		    Intent intent = new Intent(this, AppWidgetBluetooth.class);
			intent.setAction("click");   
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.bluetoothwidget, pIntent);				 
							
			return updateViews;
		}
	}	
}
