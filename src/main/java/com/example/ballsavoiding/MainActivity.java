/*
 * Launches the game: keeps the activity in a static context field, then makes a new MySurfaceView
 * its whole content.
 */
package com.example.ballsavoiding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class MainActivity extends Activity {
	/**
	 * MySurfaceView shows its toasts with this context.
	 */
	public static Context con;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		setContentView(new MySurfaceView(this));
	}
}
