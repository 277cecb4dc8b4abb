package com.example.ballsavoiding;

import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import host.DeviceSurface;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private MySurfaceView view;
	private DeviceSurface.Holder holder;
	private int w, h;

	/** Starts MainActivity and creates its surface, as the device does, then waits for a frame. */
	private void launch() throws Exception {
		MySurfaceView.gameState = MySurfaceView.STATE_MENU;
		activity = Robolectric.setupActivity(MainActivity.class);
		view = (MySurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		holder = (DeviceSurface.Holder) view.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		w = MySurfaceView.screenW;
		h = MySurfaceView.screenH;
		await(() -> holder.frame != null);
	}

	@After
	public void stop() throws Exception {
		if (view == null)
			return;
		assertEquals(0, catchSystemExit(() -> view.surfaceDestroyed(holder)));
		ReflectionHelpers.<Thread>getField(view, "th").join();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	/** Whether the last frame has a white pixel in the rows from top to bottom. */
	private boolean white(int top, int bottom) {
		Bitmap frame = holder.frame;
		int[] pixels = new int[w * (bottom - top)];
		frame.getPixels(pixels, 0, w, 0, top, w, bottom - top);
		for (int pixel : pixels)
			if (pixel == Color.WHITE)
				return true;
		return false;
	}

	@Test
	public void launchDrawsMenu() throws Exception {
		launch();
		assertEquals("com.example.ballsavoiding", activity.getPackageName());
		await(() -> white(h * 2 / 5, h * 3 / 5));
		await(() -> white(0, h * 2 / 5) || white(h * 3 / 5, h));
	}
}
