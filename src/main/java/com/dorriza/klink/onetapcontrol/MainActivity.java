/*
 * Shows eight quick-setting toggles as a grid: wifi, bluetooth, ringer vibrate, flashlight torch,
 * screen brightness, airplane mode, location and auto-rotate. MyAdapter draws each cell by calling
 * checkMode, which re-reads system state into modeCheck, and then picks the on or off icon.
 * Tapping a cell buzzes briefly and runs the matching changer, which flips the system setting and
 * its modeCheck flag. The click handler then repaints only that cell's icon from the flag.
 * Airplane mode and location open system settings pages instead of changing anything, and the
 * activity finishes on every pause and stop, releasing the camera.
 */
package com.dorriza.klink.onetapcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity{
	/**
	 * Index i of this array and onThumbIds is the same toggle (0 wifi, 1 bluetooth, 2 vibrate, 3
	 * flash, 4 brightness, 5 flight, 6 gps, 7 rotate). The switch in onItemClick and the modeCheck
	 * indices rely on this order.
	 */
	private Integer[] offThumbIds = { R.drawable.wifi_off,
			R.drawable.bluetooth_off, R.drawable.vibrate_off,
			R.drawable.flash_off, R.drawable.brightness_off,
			R.drawable.flight_off, R.drawable.gps_off, R.drawable.rotate_off };

	private Integer[] onThumbIds = { R.drawable.wifi_on,
			R.drawable.bluetooth_on, R.drawable.vibrate_on,
			R.drawable.flash_on, R.drawable.brightness_on, R.drawable.flight_on,
			R.drawable.gps_on, R.drawable.rotate_on };
	/**
	 * Sized from offThumbIds so it has one flag per cell; true shows the onThumbIds icon.
	 * checkMode never sets 3, 5 or 6, so only flashChanger sets 3, and 5 and 6 stay false.
	 */
	protected boolean modeCheck[] = new boolean[offThumbIds.length];
	public Boast boast;
	
	/**
	 * Supplies one cell per entry of offThumbIds; getItem returns the off drawable id and
	 * getItemId the position itself.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext;

		public MyAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return offThumbIds.length;
		}

		public Object getItem(int position) {
			return offThumbIds[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the grid hands one back, inflating row_grid only otherwise.
		 * checkMode runs on every cell draw, so all flags are re-read from the system once per
		 * cell; flag 3 survives because checkMode leaves it alone.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View grid;
			if (convertView == null) {
				grid = getLayoutInflater().inflate(R.layout.row_grid, parent, false);
			} else {
				grid = convertView;
			}

			ImageView imageView = grid.findViewById(R.id.image);

			checkMode();
			if (modeCheck[position]) {
				imageView.setImageResource(onThumbIds[position]);
			} else
				imageView.setImageResource(offThumbIds[position]);
			return grid;
		}
	}

	/**
	 * Refreshes modeCheck from live system state. A bluetooth adapter that is turning on or off
	 * matches neither branch, so flag 1 keeps its prior value.
	 */
	private void checkMode() {
		WifiManager wifi = (WifiManager) getBaseContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wifi != null) {
			if (!wifi.isWifiEnabled()) {
				modeCheck[0] = false;
			} else if (wifi.isWifiEnabled()) {
				modeCheck[0] = true;
			}

		} else
			modeCheck[0] = false;

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null) {
			if (adapter.getState() == BluetoothAdapter.STATE_ON) {
				modeCheck[1] = true;

			} else if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
				modeCheck[1] = false;

			}
		} else {
			modeCheck[1] = false;

		}

		AudioManager audio = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		int mode = audio.getRingerMode();

		switch (mode) {
		case AudioManager.RINGER_MODE_VIBRATE:
			modeCheck[2] = true;
			break;
		default:
			modeCheck[2] = false;
			break;
		}

		ContentResolver cResolver = getContentResolver();
		try {
			int currentBrightness = Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS);
			// Brightness counts as on at 127 or above on the 0 to 255 scale; 100 reads off and 191
			// reads on. If reading fails, flag 4 keeps its previous value and a toast is shown.
			if (currentBrightness < 127) {
				modeCheck[4] = false;
			} else
				modeCheck[4] = true;
		} catch (Exception e) {
			boast.makeText(getApplicationContext(),
					"Cannot access brightness settings", Toast.LENGTH_SHORT)
					.show();
		}

		// The default 0 makes a missing setting read as rotation locked.
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			modeCheck[7] = true;
		} else
			modeCheck[7] = false;

	}

	/**
	 * Held open while the torch is lit; released by onPause, onStop and by flashChanger before it
	 * reopens the camera.
	 */
	private Camera camera;
	/**
	 * Static, so it outlives this activity, which finishes on every pause. Flash state is tracked
	 * only here and is never read back from the camera. onPause clears it, as releasing the camera
	 * turns the torch off.
	 */
	static boolean isFlashOn = false;

	@Override
	protected void onPause() {
		// A null or already released camera throws here and the exception is ignored. Both
		// lifecycle callbacks then call finish, so leaving the screen closes the activity.
		try {
			camera.release();
			isFlashOn = false;
		} catch (Exception e) {
		}
		super.onPause();
		finish();
	}

	@Override
	protected void onStop() {
		try {
			camera.release();
		} catch (Exception e) {
		}
		super.onStop();
		finish();
	}

	/**
	 * Only delegates, so the result for request code 1010 from flightChanger is not used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final GridView gridview = findViewById(R.id.gridview);

		gridview.setAdapter(new MyAdapter(this));
		// Four columns lay the eight cells out as two rows of four.
		gridview.setNumColumns(4);
		
		TextView tv = findViewById(R.id.options);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						MainActivity.this).create();
				alertDialog.setTitle("About One Tap Control");
				alertDialog
						.setMessage("Created and Designed by"
								+ "\nAlex Morgan"
								+ "\n\nVersion 1.0"
								+ "\n\nFor suggestions regarding future updates email me at"
								+ "\nalex.morgan@mail.example"
								+ "\n\nAccess various widgets for the buttons from the home screen."
								+ "\nAirplane Mode and GPS cannot be accessed by non-system apps and hence, direct you to the respective settings page.");
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alertDialog.show();
			}
		});

		// After the changer runs, only the tapped cell's icon is reset from its flag. For cells 5
		// and 6 the flag stays false, so those icons keep showing off.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				vibratePhone();
				switch (position) {
				case 0:
					wifiChanger();
					break;
				case 1:
					bluetoothChanger();
					break;
				case 2:
					vibrateChanger();
					break;
				case 3:
					flashChanger();
					break;
				case 4:
					brightnessChanger();
					break;
				case 5:
					flightChanger();
					break;
				case 6:
					gpsChanger();
					break;
				case 7:
					rotateChanger();
					break;
				}

				ImageView imageview = v.findViewById(R.id.image);
				imageview.setImageResource(modeCheck[position] ? onThumbIds[position]
						: offThumbIds[position]);

			}
		});

		// createFromAsset throws if the font file is not packaged in assets, which would abort
		// onCreate.
		Typeface t = Typeface.createFromAsset(getAssets(), "Glegoo.ttf");
		TextView tex = findViewById(R.id.mainname);
		tex.setTypeface(t);

	}

	/**
	 * Gives a 50 ms buzz as tap feedback on every cell; skipped when no vibrator service is
	 * returned.
	 */
	private void vibratePhone() {
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(50);
		}
	}

	/**
	 * Flips wifi from its current enabled state and sets flag 0 to the requested state at once,
	 * before the radio finishes switching.
	 */
	private void wifiChanger() {
		WifiManager wifi = (WifiManager) getBaseContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wifi != null) {
			if (!wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(true);
				boast.makeText(getApplicationContext(), "Wifi turned ON",
						Toast.LENGTH_SHORT).show();
				modeCheck[0] = true;
			} else if (wifi.isWifiEnabled()) {
				wifi.setWifiEnabled(false);
				boast.makeText(getApplicationContext(), "Wifi turned OFF",
						Toast.LENGTH_SHORT).show();
				modeCheck[0] = false;
			} else
				boast.makeText(getApplicationContext(), "Please wait...",
						Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(),
					"Wifi not supported in device", Toast.LENGTH_SHORT).show();
			modeCheck[0] = false;
		}
	}

	/**
	 * Only the settled STATE_ON and STATE_OFF states are toggled. During a transition it shows a
	 * wait toast and leaves flag 1 unchanged.
	 */
	private void bluetoothChanger() {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null) {
			if (adapter.getState() == BluetoothAdapter.STATE_ON) {
				adapter.disable();
				boast.makeText(getApplicationContext(), "Bluetooth turned OFF",
						Toast.LENGTH_SHORT).show();
				modeCheck[1] = false;
			} else if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
				adapter.enable();
				boast.makeText(getApplicationContext(), "Bluetooth turned ON",
						Toast.LENGTH_SHORT).show();
				modeCheck[1] = true;
			} else
				boast.makeText(getApplicationContext(), "Please wait...",
						Toast.LENGTH_SHORT).show();
		} else {
			boast.makeText(getApplicationContext(),
					"Bluetooth not supported in device", Toast.LENGTH_SHORT)
					.show();
			modeCheck[1] = false;
		}
	}

	private void vibrateChanger() {
		AudioManager audio = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		int mode = audio.getRingerMode();

		// Any mode other than vibrate, silent included, becomes vibrate; vibrate returns to
		// normal, never to silent.
		switch (mode) {
		case AudioManager.RINGER_MODE_VIBRATE:
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			boast.makeText(getApplicationContext(),
					"Ringer mode set to NORMAL", Toast.LENGTH_SHORT).show();
			modeCheck[2] = false;
			break;
		default:
			audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			boast.makeText(getApplicationContext(),
					"Ringer mode set to VIBRATE", Toast.LENGTH_SHORT).show();
			modeCheck[2] = true;
			break;
		}
	}

	/**
	 * Releases any held camera and opens it again on every toggle. The torch stays lit only while
	 * that open camera is kept, so turning off leaves the camera open with FLASH_MODE_OFF until
	 * the next toggle or pause. If opening fails, the method returns with isFlashOn and flag 3
	 * unchanged.
	 */
	private void flashChanger() {
		if (!getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			boast.makeText(getApplicationContext(), "No flash in device",
					Toast.LENGTH_SHORT).show();
		}

		else {
			try {
				camera.release();
			} catch (Exception e) {
			}
			try {
				camera = Camera.open();
			} catch (Exception e) {
				boast.makeText(getApplicationContext(), "Camera not available",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Camera.Parameters p = camera.getParameters();
			if (isFlashOn == true) {
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				modeCheck[3] = false;
				boast.makeText(getApplicationContext(), "Flash turned OFF",
						Toast.LENGTH_SHORT).show();
				isFlashOn = false;
			} else {
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(p);
				modeCheck[3] = true;
				boast.makeText(getApplicationContext(), "Flash turned ON",
						Toast.LENGTH_SHORT).show();
				isFlashOn = true;
			}
		}
	}

	private void brightnessChanger() {
		ContentResolver cResolver = getContentResolver();
		try {
			int currentBrightness = Settings.System.getInt(cResolver,
					Settings.System.SCREEN_BRIGHTNESS);
			// Toggles between two fixed levels on either side of the 127 threshold: 100 becomes
			// 191 and reads on, and 200 becomes 63 and reads off, so checkMode agrees with the
			// flag set here. A failed read or write lands in the catch with flag 4 unchanged.
			if (currentBrightness < 127) {
				Settings.System.putInt(cResolver,
						Settings.System.SCREEN_BRIGHTNESS, 191);
				boast.makeText(getApplicationContext(),
						"Brightness set to HIGH", Toast.LENGTH_SHORT).show();
				modeCheck[4] = true;

			} else {
				Settings.System.putInt(cResolver,
						Settings.System.SCREEN_BRIGHTNESS, 63);
				boast.makeText(getApplicationContext(),
						"Brightness set to LOW", Toast.LENGTH_SHORT).show();
				modeCheck[4] = false;

			}
		} catch (Exception e) {
			boast.makeText(getApplicationContext(),
					"Cannot access brightness settings", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Opens the airplane mode settings instead of switching the mode. The toast reads the setting
	 * right after the launch, so it reports the state before any change the user makes there.
	 */
	private void flightChanger() {
	
		Intent i = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
	    startActivityForResult(i, 1010);
		if (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
			boast.makeText(getApplicationContext(),
					"Airplane Mode is currently ON", Toast.LENGTH_SHORT).show();
		} else
			boast.makeText(getApplicationContext(),
					"Airplane Mode is currently OFF", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only opens the location settings page; flag 6 is never changed.
	 */
	private void gpsChanger() {
		
		Intent a = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(a);

	}

	/**
	 * A missing setting reads as 0, so in that case the first tap turns rotation on.
	 */
	private void rotateChanger() {
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			Settings.System.putInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);
			modeCheck[7] = false;
			boast.makeText(getApplicationContext(), "Rotation turned OFF",
					Toast.LENGTH_SHORT).show();
		} else {
			Settings.System.putInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 1);
			modeCheck[7] = true;
			boast.makeText(getApplicationContext(), "Rotation turned ON",
					Toast.LENGTH_SHORT).show();
		}
	}

}
