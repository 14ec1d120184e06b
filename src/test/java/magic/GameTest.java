/*
 * Plays whole games through the shared canvas and checks each rule from the Stage's fields, read
 * and set by reflection. Each test starts a new game from the main menu and steps frames itself.
 * fight, walkIntoEnemies and scrollUntil loop for at most n frames until their condition holds and
 * return it, so assertTrue fails when the bound runs out. Stage's static fields and the high score
 * table carry over between tests.
 */
package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameTest extends Emulator
{
	/**
	 * The Stage of this test's game; canvas.stage can point to a newer one once the game ends and
	 * the menu starts another.
	 */
	Stage stage;
	Sprite player;

	/** Leaves any game through the canvas, then starts a new one from the main menu. */
	@Before
	public void newGame()
	{
		// A Stage left by an earlier test is dropped by clearing Stage.running and painting once,
		// since paint then nulls canvas.stage and runs the menu again.
		if (canvas.stage != null)
		{
			Stage.running = false;
			frames(1);
		}
		// Item 0 stops the menu; the next frame's paint then creates the Stage.
		choose(0);
		assertFalse(canvas.menu.running);
		frames(1);
		stage = canvas.stage;
		player = (Sprite) get(stage, "player");
		assertTrue(until(200, () -> Stage.state == 2));
	}
	private int stageNumber()
	{
		return (Byte) get(stage, "stage");
	}
	private boolean entering()
	{
		return (Boolean) get(stage, "playerEntering");
	}
	private int score()
	{
		return (Integer) get(stage, "score");
	}
	/** The sprites of a team in all lanes. */
	private int count(int team)
	{
		int n = 0;
		for (Sprite[] lane : (Sprite[][]) get(stage, "sprites"))
			for (Sprite s : lane)
				if (s != null && s.team == team)
					n++;
		return n;
	}
	private Sprite nearestEnemy()
	{
		Sprite nearest = null;
		// Nearness is horizontal distance alone; defeated enemies are skipped, and null means none
		// is left.
		for (Sprite[] lane : (Sprite[][]) get(stage, "sprites"))
			for (Sprite s : lane)
				if (s != null && s.enemy && !s.defeated && (nearest == null
						|| Math.abs(s.posX - player.posX) < Math.abs(nearest.posX - player.posX)))
					nearest = s;
		return nearest;
	}
	/** Plays as a player would: turns to the nearest enemy and swings, until the condition holds. */
	private boolean fight(int n, BooleanSupplier condition)
	{
		for (int i = 0; i < n && !condition.getAsBoolean(); i++)
		{
			Sprite enemy = nearestEnemy();
			int key = FIRE;
			// Direction 0 faces left: with the enemy at 60 and the player at 88 facing 1, true !=
			// false, so LEFT turns the player; once it faces the enemy, FIRE swings.
			if (enemy != null && (enemy.posX < player.posX) != (player.direction == 0))
				key = enemy.posX < player.posX ? LEFT : RIGHT;
			hold(key, 1);
		}
		return condition.getAsBoolean();
	}
	/** Walks up to the nearest enemy, which strikes a player that stands next to it. */
	private boolean walkIntoEnemies(int n)
	{
		for (int i = 0; i < n && !player.defeated; i++)
		{
			Sprite enemy = nearestEnemy();
			// Beyond 16 pixels the player walks one frame toward the enemy; within them it waits
			// for the enemy's strike.
			if (enemy != null && Math.abs(enemy.posX - player.posX) > 16)
				hold(enemy.posX < player.posX ? LEFT : RIGHT, 1);
			else
				frames(1);
		}
		return player.defeated;
	}
	/** Starts each scroll segment as enough defeated enemies do, and walks right. */
	private boolean scrollUntil(int n, BooleanSupplier condition)
	{
		player.lives = 99;
		canvas.keyPressed(RIGHT);
		for (int i = 0; i < n && !condition.getAsBoolean(); i++)
		{
			// The counter is set only while neither scrolling nor ending the stage, so a running
			// segment or stage change is left alone.
			if (!(Boolean) get(stage, "scrolling") && !(Boolean) get(stage, "stageEnding"))
				set(stage, "spawnCounter", (short) 8);
			frames(1);
		}
		canvas.keyReleased(RIGHT);
		return condition.getAsBoolean();
	}
	@Test
	public void newGameLoadsImagesSoundsStageImagesAndMap()
	{
		for (int i = 0; i < 28; i++)
			assertNotNull("image " + i, stage.images[i]);
		assertNull(stage.images[28]);
		assertNotNull(stage.loadingImage);
		assertNotNull(stage.headTopImage);
		assertEquals(4, MainCanvas.sounds.length);
		assertEquals(4402, MainCanvas.sounds[2].length);
		assertNotNull(stage.tileImage);
		assertNotNull(stage.topImage);
		assertNotNull(stage.roadImage);
		assertNotNull(stage.bridgeImage);
		short[][] map = (short[][]) get(stage, "tileMap");
		assertEquals(5, map.length);
		assertEquals(44, map[0].length);
	}
	@Test
	public void playWalksInMovesStrikesScoresCastsMagicAndUsesItems()
	{
		// The player enters from x = -56 and stops at 88, half of the 176 pixel screen.
		assertEquals(-56, (int) player.posX);
		assertTrue(until(30, () -> !entering()));
		assertEquals(88, (int) player.posX);
		assertEquals(4, player.energy);
		// Two frames of key 4 turn the player to direction 0 and move it left.
		hold(Canvas.KEY_NUM4, 2);
		assertEquals(0, player.direction);
		assertTrue(player.posX < 88);

		// Magic 0 costs one energy and fires a shot.
		hold(Canvas.KEY_NUM0, 1);
		assertEquals(3, player.energy);
		assertTrue(until(20, () -> count(20) == 1));
		press(Canvas.KEY_STAR);
		assertEquals(1, player.magicType);
		// Magic 1 needs all 4.
		hold(Canvas.KEY_NUM0, 1);
		// With 3 energy, magic 1 costs nothing and starts no attack.
		assertEquals(3, player.energy);
		assertFalse((Boolean) get(stage, "inAttack"));
		// Keys 3 and 1 each spend a key or a book to refill energy to 4.
		player.keys = 1;
		press(Canvas.KEY_NUM3);
		assertEquals(4, player.energy);
		assertEquals(0, player.keys);
		hold(Canvas.KEY_NUM0, 1);
		assertEquals(0, player.energy);
		assertTrue(until(60, () -> !(Boolean) get(stage, "inAttack")));
		player.books = 1;
		press(Canvas.KEY_NUM1);
		assertEquals(4, player.energy);
		// Keys 7 and 9 use a small and a big potion; from 70 and from 10, both end at 85 life.
		player.life = 70;
		player.smallPotions = 1;
		press(Canvas.KEY_NUM7);
		assertEquals(85, player.life);
		player.life = 10;
		player.bigPotions = 1;
		press(Canvas.KEY_NUM9);
		assertEquals(85, player.life);

		int before = score();
		player.lives = 99;
		assertTrue(fight(3000, () -> score() > before));
		// The defeated enemy is counted on its next update.
		frames(1);
		assertTrue((Short) get(stage, "spawnCounter") > 0);
	}
	@Test
	public void defeatedEnemiesStartScrollingStagesFollowAndTheGameEndsAfterTheBoss()
	{
		assertTrue(until(30, () -> !entering()));
		set(stage, "spawnCounter", (short) 4);
		// With the counter at 4, this frame starts scrolling and brings one team 10 sprite, which
		// is gone when the segment ends.
		frames(1);
		assertTrue((Boolean) get(stage, "scrolling"));
		assertEquals(1, count(10));
		hold(RIGHT, 15);
		// The scroll reaches 120 after 15 frames of walking right, 8 per frame on average, and the
		// segment then stops.
		assertEquals(120, (short) (Short) get(stage, "scrollX"));
		assertFalse((Boolean) get(stage, "scrolling"));
		assertEquals(0, count(10));

		// Loading clears the keys, so the right key is pressed again on each stage.
		assertTrue(scrollUntil(400, () -> stageNumber() == 1));
		assertTrue(until(100, () -> Stage.state == 2));
		// Stage 1 has tiles but no top image, and stage 3 has no tiles.
		assertNotNull(stage.tileImage);
		assertNull(stage.topImage);
		assertTrue(scrollUntil(400, () -> stageNumber() == 2));
		assertTrue(until(100, () -> Stage.state == 2));
		assertTrue(scrollUntil(400, () -> stageNumber() == 3));
		assertTrue(until(100, () -> Stage.state == 2));
		assertNull(stage.tileImage);
		assertTrue(scrollUntil(400, () -> count(30) == 1));
		// The boss drops four shots, each 80 wide; a swing takes the last of its life.
		assertEquals(4, count(21));
		for (Sprite[] lane : (Sprite[][]) get(stage, "sprites"))
			for (Sprite s : lane)
				if (s != null && s.team == 21)
					assertEquals(40, s.halfWidth);
				else if (s != null && s.team == 30)
					s.life = 1;
		// After the boss the game ends, in the initials entry if the score places. The fight's keys
		// may then start a new game from the menu.
		assertTrue(fight(5000, () -> canvas.stage != stage || Stage.state == 4));
		assertEquals(4, stageNumber());
	}
	@Test
	public void deathContinuesWhileLivesRemainThenTheGameIsOver()
	{
		assertTrue(until(30, () -> !entering()));
		player.life = 1;
		// With 1 life, a single strike defeats the player.
		assertTrue(walkIntoEnemies(5000));
		frames(20);
		assertTrue(Stage.running);
		// While lives remain the game waits; key 5 continues, and the player re-enters with 85
		// life.
		press(Canvas.KEY_NUM5);
		assertEquals(2, player.lives);
		assertTrue(entering());
		assertTrue(until(30, () -> !entering()));
		assertFalse(player.defeated);
		assertEquals(85, player.life);
		player.lives = 0;
		player.life = 1;
		assertTrue(walkIntoEnemies(5000));
		assertTrue(until(100, () -> !Stage.running));
		// Rank -1: the score took no place in the table.
		assertEquals(-1, Stage.rank);
		frames(1);
		assertNull(canvas.stage);
		assertEquals(1, MenuScreen.screenState);
	}
	@Test
	public void pauseMenuContinuesTogglesSoundShowsHelpAndReturnsToTheMainMenu()
	{
		press(SOFT_LEFT);
		assertTrue(Stage.paused);
		boolean muted = MainCanvas.soundMuted;
		pauseItem(1);
		assertEquals(!muted, MainCanvas.soundMuted);
		pauseItem(2);
		assertEquals(5, Stage.state);
		assertTrue(MenuScreen.lines.size() > 0);
		press(DOWN);
		assertEquals(1, MenuScreen.scrollOffset);
		press(SOFT_RIGHT);
		assertEquals(2, Stage.state);
		assertTrue(Stage.paused);
		pauseItem(0);
		assertFalse(Stage.paused);
		frames(1);
		assertTrue(Stage.running);

		// SOFT_RIGHT also closes the pause menu, and item 3 leaves without asking to exit, so the
		// next frame returns to the menu.
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		assertFalse(Stage.paused);
		press(SOFT_LEFT);
		pauseItem(3);
		assertFalse(Stage.running);
		assertFalse(Stage.exitRequested);
		frames(1);
		assertNull(canvas.stage);
		assertTrue(canvas.menu.running);
	}
	@Test
	public void aPlacingScoreAsksForInitialsAndTheHallOfFameShowsThem()
	{
		assertTrue(until(30, () -> !entering()));
		set(stage, "score", 1000);
		player.lives = 0;
		player.life = 1;
		assertTrue(walkIntoEnemies(5000));
		assertTrue(until(100, () -> Stage.state == 4));
		// 1000 beats the 800 that tops the default table, so the initials entry opens at rank 0.
		assertEquals(0, Stage.rank);
		// From AAA, UP makes B, RIGHT moves on, DOWN wraps A round to Z; the last keys end the
		// entry as BZA.
		press(UP);
		press(RIGHT);
		press(DOWN);
		press(FIRE);
		press(Canvas.KEY_NUM5);
		assertFalse(Stage.running);
		frames(1);
		assertNull(canvas.stage);
		assertEquals(8, MenuScreen.screenState);
		assertEquals("BZA", MainCanvas.highScoreNames[0]);
		assertEquals(1000, MainCanvas.highScores[0]);
		assertEquals(1, MainCanvas.highScoreLevels[0]);
		assertEquals(800, MainCanvas.highScores[1]);
	}
	@Test
	public void recordsSavedOnReturningToTheMenuAreReadBackByANewCanvas()
	{
		// Leaving through pause item 3 saves place 7; the new canvas's constructor reads it back.
		MainCanvas.highScoreNames[7] = "XYZ";
		MainCanvas.highScores[7] = 42;
		press(SOFT_LEFT);
		pauseItem(3);
		frames(1);
		MainCanvas.highScoreNames[7] = "AAA";
		MainCanvas.highScores[7] = 0;
		new MainCanvas();
		assertEquals("XYZ", MainCanvas.highScoreNames[7]);
		assertEquals(42, MainCanvas.highScores[7]);
	}
}
