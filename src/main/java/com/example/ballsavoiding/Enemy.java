package com.example.ballsavoiding;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class Enemy {
	private int x, y, r;
	private int count = 1;
	private int doubledCount = 10;
	private boolean isDou = false;
	private double speed_x, speed_y;
	private int speed;
	private int dir_x, dir_y;
	private int ratio_x,ratio_y;
	private Random random;

	public Enemy(int x, int y, int r) {
		this.x = x;
		this.y = y;
		this.r = r;
		speed_x = 0;
		speed_y = 0;
		speed = 4;
		random = new Random();
		dir_x = 1;
		dir_y = random.nextInt(10);
		if (dir_y < 5)
			dir_y = 1;
		else
			dir_y = -1;
		// Direction ratio, each value from 1 to 10. logic() rescales it so the step length equals
		// speed.
		ratio_x=random.nextInt(10)+1;
		ratio_y=random.nextInt(10)+1;
		System.out.println(ratio_x+" "+ratio_y);
	}

	public void draw(Canvas canvas, Paint paint) {
		canvas.drawCircle(x, y, r, paint);
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int s) {
		this.speed = s;
	}

	public void logic() {
		// After turning from another enemy, isDoubled waits doubledCount steps before it turns
		// again, so an overlapping pair moves apart.
		if (isDou && count++ == doubledCount) {
			isDou = false;
			count = 1;
		}
		// Recomputed on every call, so setSpeed takes effect on the next step. For example, ratio 3
		// and 4 at speed 4 give 2.4 and 3.2, which move by their ceilings, 3 and 4 pixels.
		speed_x=speed*ratio_x/Math.sqrt(Math.pow(ratio_x,2)+Math.pow(ratio_y,2));
		speed_y=speed*ratio_y/Math.sqrt(Math.pow(ratio_x,2)+Math.pow(ratio_y,2));
		if (dir_x == 1) {
			if (x < MySurfaceView.screenW - r)
				x += Math.ceil(speed_x);
			else {
				x -= Math.ceil(speed_x);
				dir_x = -1;
			}
		} else {
			if (x > r)
				x -= Math.ceil(speed_x);
			else {
				x += Math.ceil(speed_x);
				dir_x = 1;
			}
		}
		// dir_y 1 means moving up, with y decreasing. At an edge the ball steps back and flips its
		// direction.
		if (dir_y == 1) {
			if (y > r)
				y -= Math.ceil(speed_y);
			else {
				y += Math.ceil(speed_y);
				dir_y = -1;
			}
		} else {
			if (y < MySurfaceView.screenH - r)
				y += Math.ceil(speed_y);
			else {
				y -= Math.ceil(speed_y);
				dir_y = 1;
			}
		}
	}

	public void isDoubled(Enemy en) {
		// Overlapping when the centers are closer than the sum of the radii, as in
		// Player.isCollision. Only this enemy turns back; myLogic calls it for the other one too.
		double distance = Math.sqrt(Math.pow(en.getEnemyX() - x, 2) + Math.pow(en.getEnemyY() - y, 2));
		if (!isDou && distance < r + en.getEnemyR()) {
			dir_x = -dir_x;
			dir_y = -dir_y;
			isDou = true;
		}
	}

	public int getEnemyX() {
		return x;
	}

	public int getEnemyY() {
		return y;
	}

	public int getEnemyR() {
		return r;
	}

	public void setEnemyX(int ex) {
		x = ex;
	}

	public void setEnemyY(int ey) {
		y = ey;
	}
}
