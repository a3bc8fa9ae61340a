package com.dorriza.klink.onetapcontrol;

import android.content.Context;
import android.widget.Toast;

/**
 * Wraps a Toast. makeText is static, as Toast's is, so callers may reach it through a field that
 * is never set.
 */
public class Boast {

	private Toast toast;

	private Boast(Toast toast) {
		this.toast = toast;
	}

	public static Boast makeText(Context context, CharSequence text, int duration) {
		return new Boast(Toast.makeText(context, text, duration));
	}

	public void show() {
		toast.show();
	}
}
