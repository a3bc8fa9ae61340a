/*
 * Launches whichever activity the package's launch intent names, as a home screen would, then
 * prints the title, the options label and the drawable resource name of each grid cell.
 */
package com.dorriza.klink.onetapcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: `mvn -q test -Dtest=StartApp` launches the app's launcher activity in
 * Robolectric, as a home screen would, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The launch intent resolves to the activity the manifest marks as the launcher, so the
		// printout follows the manifest rather than a fixed class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by name from the intent's component and narrowed to Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The launch intent is passed in so the activity receives the same intent a real launch
		// would give it.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println(((TextView) activity.findViewById(R.id.mainname)).getText() + "    ["
				+ ((TextView) activity.findViewById(R.id.options)).getText() + "]");
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.image);
			// The recorded resource id is turned back into its entry name, such as wifi_on, so the
			// output is readable.
			System.out.println("cell " + i + ": " + activity.getResources()
					.getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
		}
	}
}
