/*
 * Checks single rules on objects the tests build themselves: a Stage made with new Stage(canvas)
 * but never placed in canvas.stage, loose Sprites and a byte stream.
 */
package magic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends Emulator
{
	@Test
	public void insertScoreRanksTiesBelowShiftsTheTableAndDropsTheLast()
	{
		Stage stage = new Stage(canvas);
		int[] scores = { 900, 500, 500, 100, 90, 80, 70, 60 };
		for (int i = 0; i < 8; i++)
		{
			MainCanvas.highScores[i] = scores[i];
			MainCanvas.highScoreNames[i] = "AB" + i;
		}
		set(stage, "score", 50);
		// 50 is below the last place, 60, so insertScore returns -1 and changes nothing.
		assertEquals(-1, stage.insertScore());
		assertArrayEquals(scores, MainCanvas.highScores);

		set(stage, "score", 500);
		// A tie ranks below equal scores: 500 lands at 3 after the two 500s, places 3 to 6 move
		// down one, and 60 drops out.
		assertEquals(3, stage.insertScore());
		assertArrayEquals(new int[] { 900, 500, 500, 500, 100, 90, 80, 70 }, MainCanvas.highScores);
		assertEquals("AB3", MainCanvas.highScoreNames[4]);
		assertEquals("AB6", MainCanvas.highScoreNames[7]);
		assertEquals(1, MainCanvas.highScoreLevels[3]);
		// The initials entry starts from the name that held place 3, at its first letter.
		assertEquals("AB3", new String(stage.initials));
		assertEquals(0, stage.initialIndex);
	}
	@Test
	public void anAttackingEnemyLeavesTheSpritesAfterItDrawn() throws Exception
	{
		Stage stage = new Stage(canvas);
		stage.images[4] = Image.createImage("/4.png");
		stage.images[9] = Image.createImage("/9.png");
		Sprite enemy = new Sprite(40, 140, 70, 48, 3);
		enemy.attacking = 1;
		Sprite coin = new Sprite(150, 160, 22, 17, 4);
		coin.index = 4;
		Method add = Stage.class.getDeclaredMethod("addSprite", int.class, Sprite.class);
		add.setAccessible(true);
		add.invoke(stage, 5, enemy);
		add.invoke(stage, 6, coin);
		Method draw = Stage.class.getDeclaredMethod("drawSpriteRange", Graphics.class, int.class, int.class);
		draw.setAccessible(true);
		draw.invoke(stage, graphics, 0, 30);
		// Gold at 150, 150 shows that the coin in lane 6 was drawn after the attacking enemy in
		// lane 5.
		assertTrue(shows(0xffd700, 150, 150, 1, 1));
	}
	@Test
	public void spritesOfAnySizeCollideWhenTheirBoxesTouch()
	{
		Sprite a = new Sprite(100, 100, 20, 20, 1);
		Sprite b = new Sprite(120, 100, 20, 20, 1);
		// Boxes 20 wide and 20 apart just touch; one more pixel parts them, and a 300 wide box
		// reaches one at 140.
		assertTrue(a.collidesWith(b));
		b.move((short) 1, (short) 0);
		assertFalse(a.collidesWith(b));
		assertTrue(a.overlaps(a.posX + 10, 0, 5, a.posY - 10));
		assertFalse(a.overlaps(a.posX + 11, 0, 5, a.posY - 10));
		assertTrue(new Sprite(0, 100, 300, 20, 1).collidesWith(new Sprite(140, 100, 20, 20, 1)));
	}
	@Test
	public void mapNumbersAreReadBigEndianAndBytesSigned() throws IOException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 0x02, (byte) 0xC0, (byte) 0xFF });
		// 0x02, 0xC0 give 2 * 256 + 192 = 704, and 0xFF reads as -1.
		assertEquals(704, Stage.readShort(in));
		assertEquals(-1, Stage.readByte(in));
	}
}
