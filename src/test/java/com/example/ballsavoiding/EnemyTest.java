/*
 * Checks the direction of Enemy.logic() moves: step() makes one move and returns the sign of the x
 * and y change, so speed never matters.
 */
package com.example.ballsavoiding;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnemyTest {
	/** The directions, -1 or 1, of one step on x and y. */
	private static int[] step(Enemy en) {
		int x = en.getEnemyX(), y = en.getEnemyY();
		en.logic();
		return new int[] {Integer.signum(en.getEnemyX() - x), Integer.signum(en.getEnemyY() - y)};
	}

	@Test
	public void turnsAtTheWalls() {
		MySurfaceView.screenW = 600;
		MySurfaceView.screenH = 800;
		Enemy en = new Enemy(590, 10, 10);
		// Near the right and top edges it must head left and down; at (10, 790) it must head right
		// and up.
		assertArrayEquals(new int[] {-1, 1}, step(en));
		assertArrayEquals(new int[] {-1, 1}, step(en));
		en.setEnemyX(10);
		en.setEnemyY(790);
		assertArrayEquals(new int[] {1, -1}, step(en));
		assertArrayEquals(new int[] {1, -1}, step(en));
	}

	@Test
	public void overlappingEnemyTurnsBackOnceUntilItHasMovedAway() {
		MySurfaceView.screenW = MySurfaceView.screenH = 1000;
		Enemy en = new Enemy(500, 500, 10), other = new Enemy(900, 900, 10);
		int[] course = step(en);
		// A distant enemy leaves the course as it was.
		en.isDoubled(other);
		assertArrayEquals(course, step(en));
		int[] back = {-course[0], -course[1]};
		// With the other enemy kept 5 px away, ten steps must be reversed and the eleventh back on
		// course.
		for (int i = 0; i <= 10; i++) {
			other.setEnemyX(en.getEnemyX() + 5);
			other.setEnemyY(en.getEnemyY());
			en.isDoubled(other);
			assertArrayEquals(i < 10 ? back : course, step(en));
		}
	}
}
