/*
 * Runs a touch game on a SurfaceView: a thread started in surfaceCreated calls myDraw and then
 * myLogic over and over until flag clears. The static gameState goes from the menu, through a
 * sliding transition, to play, and then to a game-over dialog whose buttons restart or exit.
 * myLogic and onTouchEvent are synchronized on the view, so a touch and an update step never
 * interleave, while myDraw reads and changes the same state without the lock. Enemy and Player
 * read the static screenW and screenH, so surfaceCreated must set them before anything moves. The
 * best score is kept in private SharedPreferences.
 */
package com.example.ballsavoiding;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.Random;
import java.util.Vector;

public class MySurfaceView extends SurfaceView implements
		android.view.SurfaceHolder.Callback, Runnable {
	private Thread th;
	private SurfaceHolder sfh;
	private Canvas canvas;
	private boolean flag = false;
	/**
	 * Starting at 1 ms after the epoch makes the first back press always more than two seconds
	 * later, so it only shows the hint.
	 */
	private long backCount = 1;
	private DisplayMetrics displayMetrics;
	/**
	 * Text scale factor taken from scaledDensity and multiplied into every text size and small
	 * pixel offset below.
	 */
	private float value;
	/**
	 * Set in surfaceCreated and static so that Enemy and Player can bound their movement by the
	 * surface size.
	 */
	public static int screenW, screenH;
	/**
	 * Enemy radius, one sixtieth of the width; the player uses twice this, so 720 px gives 12 and
	 * 24.
	 */
	private int r;
	private Player player;
	private Random random;
	private Vector<Enemy> enemyArray;
	/**
	 * Frame counter while playing; a restart does not reset it, so spawn timing carries over from
	 * the previous game.
	 */
	private int count = 1;
	// enemy appears every 80 frames
	private int timeToCreate = 80;
	private long oriTime,overTime;
	private long currentScore,bestScore;
	public static int gameState = 1;
	public static final int STATE_MENU = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_OVER = 3;
	public static final int STATE_MENU_POST = 4;
	/**
	 * offSet_x slides the menu text left during STATE_MENU_POST; the two y offsets push a pressed
	 * game-over button down.
	 */
	private int offSet_x = 0,offSet_start_y = 0,offSet_quit_y = 0;
	/**
	 * Top-left corners of START and QUIT, matching the white rectangles drawn in STATE_OVER; each
	 * hit box is screenW/4 wide and screenH/10 tall.
	 */
	private int bmpStart_x, bmpStart_y, bmpQuit_x, bmpQuit_y;
	private int dialog_x, dialog_y, dialogW, dialogH;
	/**
	 * Baseline of the menu text, set in myDraw and reused by onTouchEvent to test whether a tap
	 * hit it.
	 */
	private float baseY;
	private SharedPreferences sharedPre;

	private Paint paint = new Paint();

	public MySurfaceView(Context context) {
		super(context);

		paint.setColor(Color.WHITE);

		sfh = this.getHolder();
		sfh.addCallback(this);

		sharedPre=context.getSharedPreferences("bestScore", Context.MODE_PRIVATE);
		// Falls back to 0 when no score has been saved yet.
		bestScore=sharedPre.getInt("bestScore", 0);

		// Focus lets onKeyDown receive the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);

	}

	public synchronized void myLogic() {
		if (gameState == STATE_PLAYING) {
			count++;
			// create a new enemy according to timer, up to largestSize
			int largestSize = 777;
			// With timeToCreate at 80, enemies are added at frames 80, 160, 240 and so on, each at
			// the left edge at a random height shifted up by r.
			if (count % timeToCreate == 0 && enemyArray.size() < largestSize) {
				Enemy en = new Enemy(0, random.nextInt(screenH) - r, r);
				enemyArray.addElement(en);
			}
			// Each enemy moves first and is then tested against every other one; the loop does not
			// stop after a collision, so all enemies finish this step.
			for (int i = 0; i < enemyArray.size(); i++) {
				enemyArray.elementAt(i).logic();
				for (int j = 0; j < enemyArray.size(); j++) {
					if (j != i)
						enemyArray.elementAt(i).isDoubled(enemyArray.elementAt(j));
				}
				if (player.isCollision(enemyArray.elementAt(i))) {
					gameState = STATE_OVER;
					// The dialog starts just below the bottom edge, an eighth of the width from
					// the left; the STATE_OVER branch then raises it.
					dialog_x = screenW / 8;
					dialog_y = screenH;
					overTime = System.currentTimeMillis();
				}
			}
		}
		else if (gameState == STATE_OVER) {
			// Raises the dialog by a thirtieth of the height per frame and clamps it at a quarter.
			// With screenH 1200 it steps by 40 from 1200 to 320, then 280 is clamped to 300.
			if(dialog_y > screenH/4){
				dialog_y -= screenH/30;
				if(dialog_y < screenH/4)
					dialog_y = screenH/4;
			}
		}
	}

	public void myDraw() {
		try {
			// lockCanvas can return null when the surface is not ready, and the frame is then
			// skipped.
			canvas = sfh.lockCanvas();
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);
				switch (gameState){
				case STATE_MENU:
					// Only the first enemy is drawn and moved here, since myLogic does nothing in
					// the menu state.
					enemyArray.elementAt(0).draw(canvas, paint);
					enemyArray.elementAt(0).logic();
					String str = "Click to start!";
					paint.setTextSize(30*value);
					paint.setTextAlign(Align.CENTER);
					FontMetrics fontMetrics = paint.getFontMetrics();
					float fontHeight = fontMetrics.bottom - fontMetrics.top;
					// Centers the font's full height on the screen; baseY is the baseline, the
					// bottom metric above that box's lower edge.
					baseY = screenH - (screenH - fontHeight) / 2 - fontMetrics.bottom;
					canvas.drawText(str, screenW/2, baseY, paint);
					paint.setTextAlign(Align.LEFT);
					break;

				case STATE_MENU_POST:
					// The text moves 17 px left per frame; once it has travelled a full width,
					// play starts with the clock reset and the first enemy moved to the left edge
					// near the top.
					offSet_x += 17;
					if(offSet_x >= screenW){
						gameState = STATE_PLAYING;
						oriTime = System.currentTimeMillis();
						enemyArray.elementAt(0).setEnemyX(0);
						enemyArray.elementAt(0).setEnemyY(screenH/10);
					}else{
						paint.setTextAlign(Align.CENTER);
						FontMetrics fontMetr = paint.getFontMetrics();
						float fontHei = fontMetr.bottom - fontMetr.top;
						baseY = screenH - (screenH - fontHei) / 2 - fontMetr.bottom;
						canvas.drawText("Click to start!", screenW/2-offSet_x, baseY, paint);
						paint.setTextAlign(Align.LEFT);
					}
					break;
					
				case STATE_PLAYING:
					paint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, screenW, screenH, paint);
					paint.setColor(Color.GREEN);
					player.draw(canvas, paint);
					paint.setColor(Color.WHITE);
					
					// Whole seconds since oriTime. The best score is written only when this
					// exceeds it, so at most once per second.
					currentScore = (System.currentTimeMillis() - oriTime) / 1000;
					if(currentScore > bestScore){
						bestScore = currentScore;
						sharedPre.edit().putInt("bestScore", (int)bestScore).commit();
					}
					paint.setTextAlign(Align.RIGHT);
					FontMetrics fontMe = paint.getFontMetrics();
					// Right-aligned ten scaled pixels from the right edge, with the baseline one
					// font height down.
					canvas.drawText(currentScore + "秒", screenW - 10 * value,
							fontMe.bottom - fontMe.top, paint);
					paint.setTextAlign(Align.LEFT);
					for (int i = 0; i < enemyArray.size(); i++) {
						enemyArray.elementAt(i).draw(canvas, paint);
					}
					break;
					
				case STATE_OVER:
					paint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, screenW, screenH, paint);
					paint.setColor(0xffeeee00);
					player.draw(canvas, paint);
					paint.setColor(Color.WHITE);
					paint.setTextAlign(Align.RIGHT);
					FontMetrics fontMet = paint.getFontMetrics();
					
					// Uses overTime so the shown time stays at the moment of the collision.
					canvas.drawText((overTime-oriTime) / 1000 + "秒", screenW - 10 * value, fontMet.bottom - fontMet.top, paint);
					paint.setTextAlign(Align.LEFT);
					//enemy ball
					for (int i = 0; i < enemyArray.size(); i++) {
						enemyArray.elementAt(i).draw(canvas, paint);
					}
					//Dialog
					paint.setTextAlign(Align.LEFT);
					
					paint.setColor(0xffeeee00);
					// Yellow rect larger by 4 and 3 scaled px, then white at the dialog size, then
					// black inset by the same amounts, leaving a yellow and a white frame around a
					// black panel.
					canvas.drawRoundRect(new RectF(dialog_x - 4*value, dialog_y - 3*value, dialog_x + screenW*3/4 + 4*value, dialog_y + screenH/4  + 3*value), 30, 30, paint);
					paint.setColor(Color.WHITE);
					canvas.drawRoundRect(new RectF(dialog_x, dialog_y, dialog_x + screenW*3/4, dialog_y + screenH/4), 30, 30, paint);
					paint.setColor(Color.BLACK);
					canvas.drawRoundRect(new RectF(dialog_x + 4*value, dialog_y +3*value, dialog_x + screenW*3/4 - 4*value, dialog_y + screenH/4 - 3*value), 30, 30, paint);
					
					paint.setTextAlign(Align.CENTER);
					paint.setTextSize(30*value);
					paint.setColor(0xffeeee00);
					// Lines are spaced by multiples of the height in fontMet, which was measured
					// at the text size in effect before this frame set 30 and 23.
					canvas.drawText("GAME OVER", screenW/2, dialog_y + 3*value + fontMet.bottom - fontMet.top + 10*value, paint);
					//scores
					paint.setTextSize(23*value);
					paint.setColor(Color.WHITE);
					canvas.drawText("SCORE: "+currentScore+" 秒", screenW/2, dialog_y + 3*value + 2*(fontMet.bottom - fontMet.top) + 5*value, paint);
					canvas.drawText("BEST: "+bestScore+" 秒", screenW/2, dialog_y + 3*value + 3*(fontMet.bottom - fontMet.top) + 2*value, paint);
					//buttons
					paint.setColor(0xffeeee00);
					// Each button has a yellow copy shifted 4 scaled px left and 3 down, and both
					// move down by that button's press offset.
					canvas.drawRoundRect(new RectF(screenW/8 - 4*value, screenH*7/10 + offSet_start_y + 3*value, screenW*3/8 - 4*value, screenH*4/5  + offSet_start_y + 3*value), 30, 30, paint);
					paint.setColor(Color.WHITE);
					canvas.drawRoundRect(new RectF(screenW/8, screenH*7/10  + offSet_start_y, screenW*3/8, screenH*4/5  + offSet_start_y), 30, 30, paint);
					paint.setTextAlign(Align.CENTER);
					paint.setColor(Color.BLACK);
					canvas.drawText("START", screenW/4, screenH*77/100 + offSet_start_y, paint);
					
					paint.setColor(0xffeeee00);
					canvas.drawRoundRect(new RectF(screenW*5/8 - 4*value, screenH*7/10 + offSet_quit_y + 3*value, screenW*7/8 - 4*value, screenH*4/5 + offSet_quit_y + 3*value), 30, 30, paint);
					paint.setColor(Color.WHITE);
					canvas.drawRoundRect(new RectF(screenW*5/8, screenH*7/10 + offSet_quit_y, screenW*7/8, screenH*4/5 + offSet_quit_y), 30, 30, paint);
					paint.setColor(Color.BLACK);
					canvas.drawText("QUIT", screenW*3/4, screenH*77/100 + offSet_quit_y, paint);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null)
				sfh.unlockCanvasAndPost(canvas);
		}
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		switch(gameState){
		case STATE_MENU:
			int tempY = (int) event.getY();
			FontMetrics fontM = paint.getFontMetrics();
			if(tempY>(baseY+fontM.top*2)&&tempY<(baseY+fontM.bottom*2)){
				gameState = STATE_MENU_POST;
			}
			break;
			
		case STATE_PLAYING:
			player.onTouchEvent(event);
			break;
			
		case STATE_OVER:
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_MOVE) {
				int touchX = (int) event.getX();
				int touchY = (int) event.getY();
				// Start button press effect
				if (touchX > bmpStart_x && touchX < bmpStart_x + screenW / 4
						&& touchY > bmpStart_y && touchY < bmpStart_y + screenH / 10) {
					// The cast comes before doubling, so a density of 2.75 gives 4 px.
					offSet_start_y = (int) value * 2;
				} else if (touchX > bmpQuit_x
						&& touchX < bmpQuit_x + screenW / 4
						&& touchY > bmpQuit_y
						&& touchY < bmpQuit_y + screenH / 10) {
					// Quit button press effect
					offSet_quit_y = (int) value * 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int touchX = (int) event.getX();
				int touchY = (int) event.getY();
				// Start button on touch screen
				if (touchX > bmpStart_x && touchX < bmpStart_x + screenW / 4
						&& touchY > bmpStart_y && touchY < bmpStart_y + screenH / 10) {
					offSet_start_y = 0;
					// Start over
					gameState = STATE_PLAYING;
					oriTime = System.currentTimeMillis();
					player.setPlayerX(screenW/2);
					player.setPlayerY(screenH*3/4);
					// With the list empty, enemies return only when count next reaches a multiple
					// of timeToCreate.
					enemyArray.clear();
				}else if(touchX > bmpQuit_x && touchX < bmpQuit_x + screenW / 4
						&& touchY > bmpQuit_y && touchY < bmpQuit_y + screenH / 10) {
					offSet_quit_y = 0;
					// stop the loop and exit
					surfaceDestroyed(sfh);
				}
			}
			break;
		}
		
		// Returning true consumes each event, so move and up events keep arriving after a down.
		return true;
	}

	public void run() {
		// There is no sleep between passes, so game speed follows how fast each frame completes.
		while (flag) {
			myDraw();
			myLogic();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// exit the game (click back twice to exit)
			if (System.currentTimeMillis() - backCount > 2 * 1000) {
				// first press only shows a hint
				Toast.makeText(MainActivity.con, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				// A second back press within two seconds of this time exits.
				backCount = System.currentTimeMillis();
			} else {
				// stop the loop and exit
				surfaceDestroyed(sfh);
			}
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is consumed and does nothing.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		screenW = this.getWidth();
		screenH = this.getHeight();
		r = screenW / 60;
		random = new Random();
		enemyArray = new Vector<Enemy>();
		// The game starts with one enemy, which also animates the menu screen.
		Enemy en = new Enemy(0, random.nextInt(screenH) - r, r);
		enemyArray.addElement(en);
		player = new Player(screenW / 2, screenH * 3 / 4, 2 * r);
		bmpStart_x = screenW / 8;
		bmpStart_y = screenH*7/10;
		bmpQuit_x = screenW*5/8;
		bmpQuit_y = screenH*7/10;
		dialogW = screenW*3/4;
		dialogH = screenH/4;

		displayMetrics = getResources().getDisplayMetrics();
		value = displayMetrics.scaledDensity;
		Log.v("value", "value" + value);

		paint.setTextSize(20*value);

		// flag must be true before the thread starts, or run would return at once.
		flag = true;

		th = new Thread(this);
		th.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		flag = false;
		// Ends the whole process, so the game thread stops with it whatever flag holds.
		System.exit(0);
	}
}
