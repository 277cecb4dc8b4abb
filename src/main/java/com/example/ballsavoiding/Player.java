/*
 * Holds the player's circle, moves it when a drag lands near it, and tests overlap with an Enemy;
 * MySurfaceView passes touches here while playing and calls isCollision on each update.
 */
package com.example.ballsavoiding;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class Player {
	private int x, y;
	private int r;

	public Player(int x, int y, int r) {
		this.x = x;
		this.y = y;
		this.r = r;
	}

	public void draw(Canvas canvas, Paint paint) {
		// Only the left and top edges are clamped.
		if (x < r)
			x = r;
		if (y < r)
			y = r;
		canvas.drawCircle(x, y, r, paint);
	}

	public void onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int tempx = (int) event.getX();
			int tempy = (int) event.getY();
			if (Math.abs(tempx - x) < MySurfaceView.screenW / 4
					&& Math.abs(tempy - y) < MySurfaceView.screenH / 8) {
				// Places the centre screenW/8 up and left of the finger on both axes; a 720 px
				// wide screen gives 90 px.
				x = tempx - MySurfaceView.screenW / 8;
				y = tempy - MySurfaceView.screenW / 8;
			}
		}
	}

	public int getPlayerX() {
		return x;
	}

	public int getPlayerY() {
		return y;
	}
	
	public void setPlayerX(int px){
		x = px;
	}
	
	public void setPlayerY(int py){
		y = py;
	}

	public boolean isCollision(Enemy en) {
		double distance = Math.sqrt(Math.pow(en.getEnemyX() - x, 2)
				+ Math.pow(en.getEnemyY() - y, 2));
		if (distance < r + en.getEnemyR())
			return true;
		return false;
	}
}
