/*
 * Runs the whole game under Robolectric: launch() builds MainActivity and calls the surface
 * callbacks by hand, and the tests then send touches and keys, poll the static gameState and
 * private fields through ReflectionHelpers, and read pixels of the last posted frame. After each
 * test, stop() destroys the surface, which must end the process with status 0, and joins the game
 * thread so that no loop outlives its test.
 */
package com.example.ballsavoiding;

import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import host.DeviceSurface;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final int YELLOW = 0xffeeee00;
	private MainActivity activity;
	private MySurfaceView view;
	private DeviceSurface.Holder holder;
	private int w, h;

	/** Starts MainActivity and creates its surface, as the device does, then waits for a frame. */
	private void launch() throws Exception {
		// gameState is static, so a previous test may have left it at PLAYING or OVER.
		MySurfaceView.gameState = MySurfaceView.STATE_MENU;
		activity = Robolectric.setupActivity(MainActivity.class);
		view = (MySurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		holder = (DeviceSurface.Holder) view.getHolder();
		// Each callback gets surfaceCreated with the shadow's holder, as the device would call it.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		w = MySurfaceView.screenW;
		h = MySurfaceView.screenH;
		await(() -> holder.frame != null);
	}

	private void play() throws Exception {
		launch();
		touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
		await(() -> state() == MySurfaceView.STATE_PLAYING);
	}

	/** Drags the green ball past the right edge, where no enemy reaches it. */
	private void dragAway() {
		Player player = ReflectionHelpers.getField(view, "player");
		// The finger lands w/8 + w/16 right and w/8 below the ball, which then sits w/8 up and
		// left of it, so each move shifts the ball w/16 right: 30 px when w = 480.
		for (int i = 0; i < 12; i++)
			touch(MotionEvent.ACTION_MOVE, player.getPlayerX() + w / 8 + w / 16,
					player.getPlayerY() + w / 8);
	}

	@After
	public void stop() throws Exception {
		if (view == null)
			return;
		// catchSystemExit keeps the exit from ending the JVM and returns its status.
		assertEquals(0, catchSystemExit(() -> view.surfaceDestroyed(holder)));
		ReflectionHelpers.<Thread>getField(view, "th").join();
	}

	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private boolean key(int code) {
		boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// Running the main looper lets posted work, such as a toast, happen before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return consumed;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every millisecond and fails after 20 seconds, since the game thread changes the
		// values.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	/** Whether the last frame has a white pixel in the rows from top to bottom. */
	private boolean white(int top, int bottom) {
		// frame is read once, because the game thread can post a new Bitmap between reads.
		Bitmap frame = holder.frame;
		int[] pixels = new int[w * (bottom - top)];
		frame.getPixels(pixels, 0, w, 0, top, w, bottom - top);
		for (int pixel : pixels)
			if (pixel == Color.WHITE)
				return true;
		return false;
	}

	private int state() {
		return MySurfaceView.gameState;
	}

	@Test
	public void launchDrawsMenu() throws Exception {
		launch();
		assertEquals("com.example.ballsavoiding", activity.getPackageName());
		// White must appear in the middle fifth of the height, and also outside it.
		await(() -> white(h * 2 / 5, h * 3 / 5));
		await(() -> white(0, h * 2 / 5) || white(h * 3 / 5, h));
	}

	@Test
	public void touchOnTextStartsPlay() throws Exception {
		launch();
		// A tap on the top row misses the start text; a centre tap sets MENU_POST at once, and the
		// loop later sets PLAYING.
		touch(MotionEvent.ACTION_DOWN, w / 2, 1);
		assertEquals(MySurfaceView.STATE_MENU, state());
		touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
		assertEquals(MySurfaceView.STATE_MENU_POST, state());
		await(() -> state() == MySurfaceView.STATE_PLAYING);
	}

	@Test
	public void playSpawnsEnemiesDragsBallAndCountsSeconds() throws Exception {
		play();
		Player player = ReflectionHelpers.getField(view, "player");
		int x = player.getPlayerX(), y = player.getPlayerY();
		// A touch h/8 above the ball leaves it still, while a touch 10 px down and right puts the
		// ball w/8 up and left of the finger, so with w = 480, x + 10 gives x - 50.
		touch(MotionEvent.ACTION_MOVE, x, y - h / 8);
		assertEquals(x, player.getPlayerX());
		assertEquals(y, player.getPlayerY());
		touch(MotionEvent.ACTION_MOVE, x + 10, y + 10);
		assertEquals(x + 10 - w / 8, player.getPlayerX());
		assertEquals(y + 10 - w / 8, player.getPlayerY());
		dragAway();
		List<?> enemies = ReflectionHelpers.getField(view, "enemyArray");
		await(() -> enemies.size() > 2);
		await(() -> ReflectionHelpers.<Long>getField(view, "currentScore") >= 1);
		assertEquals(MySurfaceView.STATE_PLAYING, state());
	}

	@Test
	public void hitEndsPlayAndDialogSlidesUp() throws Exception {
		play();
		// With the ball left in place, the state must reach OVER and dialog_y must settle at h /
		// 4, with yellow 2 px above that row at mid-width and 2 px left of column w / 8.
		await(() -> state() == MySurfaceView.STATE_OVER);
		await(() -> ReflectionHelpers.<Integer>getField(view, "dialog_y") == h / 4);
		await(() -> holder.frame.getPixel(w / 2, h / 4 - 2) == YELLOW
				&& holder.frame.getPixel(w / 8 - 2, h * 3 / 8) == YELLOW);
	}

	@Test
	public void newBestIsStoredAndReadBackAtNextLaunch() throws Exception {
		play();
		dragAway();
		SharedPreferences prefs = activity.getSharedPreferences("bestScore", Context.MODE_PRIVATE);
		await(() -> prefs.getInt("bestScore", 0) >= 2);
		// A second launch must load the stored best into the field, and a run that reaches 1 must
		// leave the stored value unchanged.
		stop();
		int best = prefs.getInt("bestScore", 0);
		play();
		assertEquals(best, (long) ReflectionHelpers.<Long>getField(view, "bestScore"));
		dragAway();
		await(() -> ReflectionHelpers.<Long>getField(view, "currentScore") >= 1);
		assertEquals(best, prefs.getInt("bestScore", 0));
	}

	@Test
	public void startRestartsPlay() throws Exception {
		play();
		await(() -> state() == MySurfaceView.STATE_OVER);
		// Pressing at (w/4, 3h/4) only raises offSet_start_y above 0; releasing there restarts
		// play with no enemies and the ball back at (w/2, 3h/4).
		touch(MotionEvent.ACTION_DOWN, w / 4, h * 3 / 4);
		assertTrue(ReflectionHelpers.<Integer>getField(view, "offSet_start_y") > 0);
		touch(MotionEvent.ACTION_UP, w / 4, h * 3 / 4);
		assertEquals(MySurfaceView.STATE_PLAYING, state());
		assertEquals(0, ReflectionHelpers.<List<?>>getField(view, "enemyArray").size());
		Player player = ReflectionHelpers.getField(view, "player");
		assertEquals(w / 2, player.getPlayerX());
		assertEquals(h * 3 / 4, player.getPlayerY());
	}

	@Test
	public void startWhileTheLoopMovesEnemiesKeepsItRunning() throws Exception {
		play();
		await(() -> state() == MySurfaceView.STATE_OVER);
		// Holds the tap after it sets PLAYING, until the loop is inside an enemy's move, and holds
		// that move until the tap is done.
		CountDownLatch moving = new CountDownLatch(1), tapped = new CountDownLatch(1);
		ReflectionHelpers.<List<Enemy>>getField(view, "enemyArray").add(0, new Enemy(0, 0, w / 60) {
			public void logic() {
				moving.countDown();
				try { tapped.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
			}
		});
		// The tap's restart is held in setPlayerX until the enemy's logic() has begun.
		ReflectionHelpers.setField(view, "player", new Player(w / 2, h * 3 / 4, w / 30) {
			public void setPlayerX(int x) {
				try { moving.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
				super.setPlayerX(x);
			}
		});
		touch(MotionEvent.ACTION_UP, w / 4, h * 3 / 4);
		tapped.countDown();
		Thread th = ReflectionHelpers.getField(view, "th");
		// Within 200 ms the loop must still be alive after a restart during its enemy pass.
		th.join(200);
		assertTrue(th.isAlive());
	}

	@Test
	public void quitEndsProcess() throws Exception {
		play();
		await(() -> state() == MySurfaceView.STATE_OVER);
		// Releasing at mid-width on the button row does nothing; releasing at 3w/4 ends the
		// process with status 0.
		touch(MotionEvent.ACTION_UP, w / 2, h * 3 / 4);
		assertEquals(MySurfaceView.STATE_OVER, state());
		assertEquals(0, catchSystemExit(() -> touch(MotionEvent.ACTION_UP, w * 3 / 4, h * 3 / 4)));
	}

	@Test
	public void backTwiceEndsProcessAndMenuDoesNothing() throws Exception {
		launch();
		// MENU is consumed without a toast; the first BACK is consumed, shows a toast and keeps
		// the menu and thread running, and the second BACK exits with status 0.
		assertTrue(key(KeyEvent.KEYCODE_MENU));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertEquals(MySurfaceView.STATE_MENU, state());
		assertTrue(ReflectionHelpers.<Thread>getField(view, "th").isAlive());
		assertEquals(0, catchSystemExit(() -> key(KeyEvent.KEYCODE_BACK)));
	}
}
