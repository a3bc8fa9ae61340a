/*
 * Drives the main activity under Robolectric and checks that each of its eight grid cells shows
 * and changes one device setting. Each test seeds device state through shadows or system settings
 * before open() builds the activity, so the icons drawn at setup already reflect that state. tap()
 * clicks a cell by its position, and the test then reads back the setting, the latest toast text
 * and the cell's icon resource. Cell positions are fixed: 0 wifi, 1 bluetooth, 2 vibrate, 3 flash,
 * 4 brightness, 5 airplane, 6 gps, 7 rotate.
 */
package com.dorriza.klink.onetapcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Under Robolectric, settings and system services reached through this application context are
	 * the same ones the activity reads and writes.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private GridView grid;

	/**
	 * setup() creates, starts and resumes the activity, so its views exist. tap and icon read the
	 * grid, so this must run first in every test.
	 */
	private void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		grid = (GridView) activity.findViewById(R.id.gridview);
	}

	/**
	 * The position is passed as both the adapter position and the id. The child index equals the
	 * position because all eight cells are laid out at once, as the first test checks.
	 */
	private void tap(int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	/**
	 * Robolectric's drawable shadow records the resource the drawable came from, so tests can
	 * compare it against R.drawable constants.
	 */
	private int icon(int position) {
		ImageView image = (ImageView) grid.getChildAt(position).findViewById(R.id.image);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Only the most recent toast is compared, so earlier toasts in the same test go unchecked.
	 */
	private void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Without a default, getInt throws SettingNotFoundException when brightness was never written,
	 * which is the state the missing-brightness test depends on.
	 */
	private int brightness() throws Exception {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	@Test
	public void opensWithTitleOptionsAndEightCellsShowingDeviceState() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// A value of 127 shows as brightness_on below, while an unwritten setting shows
		// brightness_off in the next test.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
		// Wifi is not seeded, and it shows wifi_on because the shadow's wifi starts enabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		open();

		Typeface title = ((TextView) activity.findViewById(R.id.mainname)).getTypeface();
		assertEquals("Glegoo.ttf", shadowOf(title).getFontDescription().getFamilyName());
		assertEquals("About", ((TextView) activity.findViewById(R.id.options)).getText().toString());
		assertEquals(8, grid.getChildCount());
		// The expected icons are listed in cell order.
		int[] expected = { R.drawable.wifi_on, R.drawable.bluetooth_off, R.drawable.vibrate_on,
				R.drawable.flash_off, R.drawable.brightness_on, R.drawable.flight_off,
				R.drawable.gps_off, R.drawable.rotate_off };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("cell " + i, expected[i], icon(i));
		}
	}

	@Test
	public void missingBrightnessSettingIsReportedOnOpenAndOnTap() {
		// No brightness is written, so the read fails. The activity reports this when it opens and
		// draws the cell as off.
		open();
		assertToast("Cannot access brightness settings");
		assertEquals(R.drawable.brightness_off, icon(4));
		// The toast record is cleared so the next assertion proves the tap raised the message
		// again.
		ShadowToast.reset();
		tap(4);
		assertToast("Cannot access brightness settings");
	}

	@Test
	public void optionsOpensAboutDialog() {
		open();
		activity.findViewById(R.id.options).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About One Tap Control", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Created and Designed by"));
	}

	@Test
	public void wifiCellTogglesWifiAndBuzzes() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		open();
		tap(0);
		// Wifi starts enabled, so the first tap turns it off.
		assertEquals(false, wifi.isWifiEnabled());
		assertToast("Wifi turned OFF");
		assertEquals(R.drawable.wifi_off, icon(0));
		// Each toggle also vibrates for 50 ms.
		assertEquals(50, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		tap(0);
		assertEquals(true, wifi.isWifiEnabled());
		assertToast("Wifi turned ON");
		assertEquals(R.drawable.wifi_on, icon(0));
	}

	@Test
	public void bluetoothCellTogglesAndWaitsWhileTurning() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter state is set by hand before each tap. The third tap shows that a
		// transitional state makes the cell answer with a wait message instead of toggling.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		open();
		tap(1);
		assertEquals(true, adapter.isEnabled());
		assertToast("Bluetooth turned ON");
		assertEquals(R.drawable.bluetooth_on, icon(1));

		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		tap(1);
		assertEquals(false, adapter.isEnabled());
		assertToast("Bluetooth turned OFF");
		assertEquals(R.drawable.bluetooth_off, icon(1));

		shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
		tap(1);
		assertToast("Please wait...");
	}

	@Test
	public void vibrateCellSwitchesRingerBetweenVibrateAndNormal() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		open();
		// The ringer starts in normal mode, so the first tap switches it to vibrate.
		tap(2);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertToast("Ringer mode set to VIBRATE");
		assertEquals(R.drawable.vibrate_on, icon(2));
		tap(2);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertToast("Ringer mode set to NORMAL");
		assertEquals(R.drawable.vibrate_off, icon(2));
	}

	@Test
	public void flashCellNeedsAFlash() {
		open();
		// No flash feature is declared by default, so the tap is refused and the icon stays off.
		tap(3);
		assertToast("No flash in device");
		assertEquals(R.drawable.flash_off, icon(3));

		// Declaring the feature mid-test is enough, because the check is made again on each tap.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		tap(3);
		assertToast("Flash turned ON");
		assertEquals(R.drawable.flash_on, icon(3));
		tap(3);
		assertToast("Flash turned OFF");
		assertEquals(R.drawable.flash_off, icon(3));
	}

	/** A camera that another app holds, which Camera.open refuses as a device does. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Camera.open is replaced so that it throws, as the real call does when the camera is held
		 * elsewhere.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void flashCellReportsBusyCamera() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		open();
		tap(3);
		assertToast("Camera not available");
		assertEquals(R.drawable.flash_off, icon(3));
	}

	@Test
	public void brightnessCellAlternatesHighAndLow() throws Exception {
		// Starting from 100, the first tap sets 191 and the second sets 63. The cell alternates
		// between two presets rather than stepping.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		open();
		tap(4);
		assertEquals(191, brightness());
		assertToast("Brightness set to HIGH");
		assertEquals(R.drawable.brightness_on, icon(4));
		tap(4);
		assertEquals(63, brightness());
		assertToast("Brightness set to LOW");
		assertEquals(R.drawable.brightness_off, icon(4));
	}

	@Test
	public void flightCellOpensAirplaneSettingsAndTellsMode() {
		open();
		tap(5);
		// The cell does not change airplane mode itself. It opens the system settings screen and
		// toasts the mode it reads from Settings.Global.
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertToast("Airplane Mode is currently OFF");
		// Writing 1 makes the next tap report ON.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		tap(5);
		assertToast("Airplane Mode is currently ON");
	}

	@Test
	public void gpsCellOpensLocationSettings() {
		open();
		tap(6);
		// This cell only opens location settings, so no toast or icon is asserted.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void rotateCellFlipsAutoRotate() {
		open();
		tap(7);
		// The setting is read with a default of 0, so an unwritten value counts as off; the first
		// tap writes 1.
		assertEquals(1, Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertToast("Rotation turned ON");
		assertEquals(R.drawable.rotate_on, icon(7));
		tap(7);
		assertEquals(0, Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertToast("Rotation turned OFF");
		assertEquals(R.drawable.rotate_off, icon(7));
	}
}
