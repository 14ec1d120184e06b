/*
 * Holds a game object's state as public fields that other code reads and writes directly: a box
 * with a centre point and a left/top anchor kept in step, plus speed, animation, life and
 * inventory values. The constructor sets size and anchor offsets, then places the sprite through
 * setPosition. move shifts both coordinate pairs together, so they stay consistent. The two
 * overlap tests use only the centre and half sizes.
 */
package magic;

public class Sprite
{
	public int framesPerRow = 1;
	public int alive = 1;


	public int counter = 0;
	public int timer = 0;

	public int width = 1;
	public int height = 1;

	public short index = -1;
	public byte kind = 0;

	public byte phase = 0;
	public byte layer = 0;
	public byte anim = 0;
	public byte power = 0;


	public short left = 0;
	public short top = 0;

	/**
	 * posY lies offsetY above top, so it is the vertical centre while offsetY keeps its default of
	 * half the height.
	 */
	public short posX = 0;//center x
	public short posY = 0;

	//half of the bounds
	public short halfWidth = 0;//half width
	public short halfHeight = 0;//half height

	//position offset
	public short offsetX = 0;
	public short offsetY = 0;

	public short speedX = 0;
	public short speedY = 0;

	public short accelX = 0;
	public short accelY = 0;

	public short maxSpeed = 0;

	public short gravity = 0;

	public boolean hit = false;
	public boolean moving = false;

	public short frame = 0;
	public byte direction = 1;
	public byte shootTimer = 0;

	public byte team;

	public boolean defeated = false;
	public byte mode = 0;

	public short scaleX = 1;
	public short damage = 1;

	public byte lives = 0;
	public byte action = 0;
	public byte actionRepeats = 1;

	public byte maxLife = 4;
	public byte hitTimer = 0;
	public byte attacking = 0;
	public boolean invincible = false;
	public boolean facingLeft = false;
	public boolean struckByMagic = false;
	public boolean hasShadow = false;
	public boolean enemy = false;
	public boolean active = false;

	public short cooldown = 0;
	public short slotIndex = 0;
	public byte count = 0;
	public byte books = 0;
	public byte keys = 0;
	public byte smallPotions = 0;
	public byte bigPotions = 0;

	public short life = 0;
	public byte energy = 0;
	public byte magicType = 0;
	public byte lane = 0;
	public byte status = 0;

	public Sprite(int centerX, int baseY, int width, int height, int framesPerRow)
	{
		this.width = width;
		this.height = height;
		// Shifting halves with rounding down, so width 15 gives 7.
		this.offsetX = this.halfWidth = (short) (width >> 1);
		this.offsetY = this.halfHeight = (short) (height >> 1);

		this.framesPerRow = framesPerRow;
		setPosition((short) centerX, (short) baseY);
	}
	/**
	 * Centre and anchor move by the same amount, keeping them consistent without rereading the
	 * offsets.
	 */
	public void move(short deltaX, short deltaY)
	{
		this.posX += deltaX;
		this.posY += deltaY;
		this.left += deltaX;
		this.top += deltaY;
	}
	/**
	 * x is taken as the centre and y as the bottom edge, which top holds; sprites are drawn from
	 * top - height down to top. The other value of each pair is derived through offsetX or offsetY.
	 */
	public void setPosition(short x, short y)
	{
		posX = x;
		left = (short) (posX - offsetX);
		top = y;
		posY = (short) (top - offsetY);
	}
	/**
	 * Inclusive on every edge, so boxes that only touch count as colliding; half sizes round down,
	 * so odd widths test one pixel narrower.
	 */
	public boolean collidesWith(Sprite s)
	{
		return this.posX - this.halfWidth <= s.posX + s.halfWidth
				&& this.posX + this.halfWidth >= s.posX - s.halfWidth
				&& this.posY - this.halfHeight <= s.posY + s.halfHeight
				&& this.posY + this.halfHeight >= s.posY - s.halfHeight;
	}
	/**
	 * Same inclusive test against a rectangle given by its top-left corner and size.
	 */
	public boolean overlaps(int x, int y, int w, int h)
	{
		return this.posX - this.halfWidth <= x + w
				&& this.posX + this.halfWidth >= x
				&& this.posY - this.halfHeight <= y + h
				&& this.posY + this.halfHeight >= y;
	}
}
