/*
 * Tests five app widgets (wifi, bluetooth, vibrate, brightness and rotate) by placing two
 * instances of each and then driving three paths. Placement delivers the update broadcast, a tap
 * starts the widget's toggle service, and a refresh broadcast starts its update service. Each
 * service is built by Robolectric and its onHandleIntent is called directly on the test thread, so
 * its effects are visible at once. The services update the widget by provider, ShadowManager
 * spreads that update to every bound id, and assertShown checks both instances and that their tap
 * still starts the toggle.
 */
package com.dorriza.klink.onetapcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowManager.class)
public class WidgetTest {

	/** Hands the services' update by provider on to every widget bound to it. */
	@Implements(AppWidgetManager.class)
	public static class ShadowManager extends ShadowAppWidgetManager {
		/**
		 * This routes the provider-wide overload to the id-array overload, so the views are stored
		 * under every id bound to the provider, where getViewFor reads them.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		/**
		 * Robolectric calls the resetter between tests. It delegates to the base reset so bound
		 * ids and views do not carry over into the next test.
		 */
		@Resetter
		public static void reset() {
			ShadowAppWidgetManager.reset();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	/**
	 * Two instances are used so each check proves an update reaches both widgets, not only the one
	 * that was tapped.
	 */
	private final int[] ids = { 1, 2 };

	/**
	 * Places two instances of the widget and hands them the update broadcast, through the receiver
	 * that the manifest declares for it. Robolectric would hand an explicit broadcast to every
	 * receiver whose filter matches too, so the test delivers it as Android does, to that one alone.
	 */
	private void place(Class<? extends AppWidgetProvider> provider, int info) throws Exception {
		// Both ids are bound to the provider before the broadcast, so the provider sees them as
		// placed.
		ComponentName name = new ComponentName(app, provider);
		for (int id : ids) {
			shadowOf(manager).bindAppWidgetId(id, name);
		}
		// setPackage limits the receiver query to this app's receivers.
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
		ActivityInfo receiver = null;
		// GET_META_DATA is needed for activityInfo.metaData to be filled. The loop keeps the
		// receiver whose class name matches the provider.
		for (ResolveInfo found : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
			if (found.activityInfo.name.equals(provider.getName())) {
				receiver = found.activityInfo;
			}
		}
		// This checks that the manifest points the receiver at the expected widget info XML.
		assertEquals(info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// The ids extra hands both instances to the provider. The receiver is then created by
		// reflection and its onReceive is called directly, so the update runs before place
		// returns.
		update.setComponent(name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		((BroadcastReceiver) Class.forName(receiver.name).newInstance()).onReceive(app, update);
	}

	/**
	 * Returns the views last set for that id, as a View the test can inspect or click.
	 */
	private View view(int id) {
		return shadowOf(manager).getViewFor(id);
	}

	/**
	 * Clicking fires the view's pending intent. Idling the main looper runs the queued work before
	 * the next started service is read. Reading it consumes that intent, so each tap sees only its
	 * own.
	 */
	private Intent tap(View view) {
		view.performClick();
		idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * This is an explicit broadcast to the provider with no update action, which the tests expect
	 * to start the widget's update service.
	 */
	private Intent refresh(Class<? extends AppWidgetProvider> provider) {
		app.sendBroadcast(new Intent(app, provider));
		idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Checks that the started intent resolves to a declared service of the expected class, then
	 * builds and creates a fresh instance. Callers invoke onHandleIntent themselves, with the
	 * started intent.
	 */
	private <T extends IntentService> T service(Class<T> cls, Intent started) throws Exception {
		assertEquals(cls.getName(), app.getPackageManager().getServiceInfo(started.getComponent(), 0).name);
		return Robolectric.buildService(cls, started).create().get();
	}

	/** Every instance shows the icon, and its tap still starts the toggle. */
	private void assertShown(int icon, Class<?> toggle) {
		// Tapping each instance here also consumes the service intents those taps start, so the
		// next tap in a test reads a new one.
		for (int id : ids) {
			assertEquals(icon, shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId());
			assertEquals(toggle.getName(), tap(view(id)).getComponent().getClassName());
		}
	}

	private void putSystem(String name, int value) {
		Settings.System.putInt(app.getContentResolver(), name, value);
	}

	/**
	 * A default of -1 lets tests tell a setting that was never written apart from 0.
	 */
	private int system(String name) {
		return Settings.System.getInt(app.getContentResolver(), name, -1);
	}

	@Test
	public void wifiWidgetIsPlaced() throws Exception {
		place(AppWidgetWifi.class, R.xml.wifiwidget_info);
		// Placement shows wifi_off, although the shadow's wifi starts enabled, as the refresh test
		// shows with wifi_on.
		assertShown(R.drawable.wifi_off, AppWidgetWifi.ToggleService.class);
	}

	@Test
	public void wifiWidgetTapTogglesWifi() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		place(AppWidgetWifi.class, R.xml.wifiwidget_info);
		Intent started = tap(view(1));
		// The tap only toasts and starts the service. Nothing changes until onHandleIntent runs.
		assertEquals("Toggling WiFi State", ShadowToast.getTextOfLatestToast());
		// Wifi starts enabled, so the first toggle disables it and the second enables it again.
		service(AppWidgetWifi.ToggleService.class, started).onHandleIntent(started);
		assertEquals(false, wifi.isWifiEnabled());
		assertShown(R.drawable.wifi_off, AppWidgetWifi.ToggleService.class);
		service(AppWidgetWifi.ToggleService.class, started).onHandleIntent(started);
		assertEquals(true, wifi.isWifiEnabled());
		assertShown(R.drawable.wifi_on, AppWidgetWifi.ToggleService.class);
	}

	@Test
	public void wifiWidgetRefreshShowsWifiState() throws Exception {
		place(AppWidgetWifi.class, R.xml.wifiwidget_info);
		Intent started = refresh(AppWidgetWifi.class);
		// Refresh reads the real wifi state, so the icon becomes wifi_on.
		service(AppWidgetWifi.UpdateService.class, started).onHandleIntent(started);
		assertShown(R.drawable.wifi_on, AppWidgetWifi.ToggleService.class);
	}

	@Test
	public void bluetoothWidgetIsPlaced() throws Exception {
		place(AppWidgetBluetooth.class, R.xml.bluetoothwidget_info);
		assertShown(R.drawable.bluetooth_off, AppWidgetBluetooth.ToggleService.class);
	}

	@Test
	public void bluetoothWidgetTapTogglesBluetooth() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// As in the activity test, the adapter state is set by hand before each toggle.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		place(AppWidgetBluetooth.class, R.xml.bluetoothwidget_info);
		Intent started = tap(view(1));
		assertEquals("Toggling Bluetooth State", ShadowToast.getTextOfLatestToast());
		service(AppWidgetBluetooth.ToggleService.class, started).onHandleIntent(started);
		assertEquals(true, adapter.isEnabled());
		assertShown(R.drawable.bluetooth_on, AppWidgetBluetooth.ToggleService.class);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		service(AppWidgetBluetooth.ToggleService.class, started).onHandleIntent(started);
		assertEquals(false, adapter.isEnabled());
		assertShown(R.drawable.bluetooth_off, AppWidgetBluetooth.ToggleService.class);
	}

	@Test
	public void bluetoothWidgetRefreshShowsBluetoothState() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		place(AppWidgetBluetooth.class, R.xml.bluetoothwidget_info);
		Intent started = refresh(AppWidgetBluetooth.class);
		service(AppWidgetBluetooth.UpdateService.class, started).onHandleIntent(started);
		// Refresh only redraws; the adapter stays enabled.
		assertEquals(true, adapter.isEnabled());
		assertShown(R.drawable.bluetooth_on, AppWidgetBluetooth.ToggleService.class);
	}

	@Test
	public void vibrateWidgetIsPlaced() throws Exception {
		place(AppWidgetVibrate.class, R.xml.vibratewidget_info);
		assertShown(R.drawable.vibrate_off, AppWidgetVibrate.ToggleService.class);
	}

	@Test
	public void vibrateWidgetTapSwitchesRinger() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		place(AppWidgetVibrate.class, R.xml.vibratewidget_info);
		Intent started = tap(view(1));
		assertEquals("Toggling Ringer Mode", ShadowToast.getTextOfLatestToast());
		// The ringer starts in normal mode, so the first toggle switches it to vibrate.
		service(AppWidgetVibrate.ToggleService.class, started).onHandleIntent(started);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertShown(R.drawable.vibrate_on, AppWidgetVibrate.ToggleService.class);
		service(AppWidgetVibrate.ToggleService.class, started).onHandleIntent(started);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertShown(R.drawable.vibrate_off, AppWidgetVibrate.ToggleService.class);
	}

	@Test
	public void vibrateWidgetRefreshKeepsVibrate() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		place(AppWidgetVibrate.class, R.xml.vibratewidget_info);
		Intent started = refresh(AppWidgetVibrate.class);
		service(AppWidgetVibrate.UpdateService.class, started).onHandleIntent(started);
		// Refresh keeps vibrate mode and only redraws.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertShown(R.drawable.vibrate_on, AppWidgetVibrate.ToggleService.class);
	}

	@Test
	public void brightnessWidgetIsPlaced() throws Exception {
		place(AppWidgetBrightness.class, R.xml.brightnesswidget_info);
		assertShown(R.drawable.brightness_off, AppWidgetBrightness.ToggleService.class);
	}

	@Test
	public void brightnessWidgetTapAlternatesHighAndLow() throws Exception {
		place(AppWidgetBrightness.class, R.xml.brightnesswidget_info);
		Intent started = tap(view(1));
		assertEquals("Toggling Brightness", ShadowToast.getTextOfLatestToast());
		service(AppWidgetBrightness.ToggleService.class, started).onHandleIntent(started);
		// With no brightness written, the toggle leaves the setting unwritten (-1) and shows the
		// off icon.
		assertShown(R.drawable.brightness_off, AppWidgetBrightness.ToggleService.class);
		assertEquals(-1, system(Settings.System.SCREEN_BRIGHTNESS));

		// Starting from 100, toggles alternate between 191 and 63, as in the activity.
		putSystem(Settings.System.SCREEN_BRIGHTNESS, 100);
		service(AppWidgetBrightness.ToggleService.class, started).onHandleIntent(started);
		assertEquals(191, system(Settings.System.SCREEN_BRIGHTNESS));
		assertShown(R.drawable.brightness_on, AppWidgetBrightness.ToggleService.class);
		service(AppWidgetBrightness.ToggleService.class, started).onHandleIntent(started);
		assertEquals(63, system(Settings.System.SCREEN_BRIGHTNESS));
		assertShown(R.drawable.brightness_off, AppWidgetBrightness.ToggleService.class);
	}

	@Test
	public void brightnessWidgetRefreshSnapsToPreset() throws Exception {
		putSystem(Settings.System.SCREEN_BRIGHTNESS, 200);
		place(AppWidgetBrightness.class, R.xml.brightnesswidget_info);
		Intent started = refresh(AppWidgetBrightness.class);
		service(AppWidgetBrightness.UpdateService.class, started).onHandleIntent(started);
		// The value 200 is rewritten to 191, so refresh writes a preset instead of only reading
		// the level.
		assertEquals(191, system(Settings.System.SCREEN_BRIGHTNESS));
		assertShown(R.drawable.brightness_on, AppWidgetBrightness.ToggleService.class);
	}

	@Test
	public void rotateWidgetIsPlaced() throws Exception {
		place(AppWidgetRotate.class, R.xml.rotatewidget_info);
		assertShown(R.drawable.rotate_off, AppWidgetRotate.ToggleService.class);
	}

	@Test
	public void rotateWidgetTapFlipsAutoRotate() throws Exception {
		place(AppWidgetRotate.class, R.xml.rotatewidget_info);
		Intent started = tap(view(1));
		assertEquals("Toggling Rotation", ShadowToast.getTextOfLatestToast());
		service(AppWidgetRotate.ToggleService.class, started).onHandleIntent(started);
		// An unwritten rotation reads as off, so the first toggle writes 1.
		assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
		assertShown(R.drawable.rotate_on, AppWidgetRotate.ToggleService.class);
		service(AppWidgetRotate.ToggleService.class, started).onHandleIntent(started);
		assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
		assertShown(R.drawable.rotate_off, AppWidgetRotate.ToggleService.class);
	}

	@Test
	public void rotateWidgetRefreshShowsAutoRotate() throws Exception {
		putSystem(Settings.System.ACCELEROMETER_ROTATION, 1);
		place(AppWidgetRotate.class, R.xml.rotatewidget_info);
		Intent started = refresh(AppWidgetRotate.class);
		service(AppWidgetRotate.UpdateService.class, started).onHandleIntent(started);
		// Refresh leaves rotation at 1 and shows the on icon.
		assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
		assertShown(R.drawable.rotate_on, AppWidgetRotate.ToggleService.class);
	}
}
