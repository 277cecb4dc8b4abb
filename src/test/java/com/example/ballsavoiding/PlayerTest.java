/*
 * Checks the edge of Player.isCollision: centres 29 apart with radii 20 and 10 collide, and 30
 * apart do not.
 */
package com.example.ballsavoiding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {
	@Test
	public void collisionNeedsCentresCloserThanTheRadiiSum() {
		Player player = new Player(100, 100, 20);
		assertTrue(player.isCollision(new Enemy(129, 100, 10)));
		assertFalse(player.isCollision(new Enemy(130, 100, 10)));
	}
}
