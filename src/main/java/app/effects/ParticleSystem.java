/*
 * Runs one particle effect at a time, chosen by an integer kind. init stores the area, allocates
 * the parallel per-particle arrays, loads any sprite the kind needs and seeds the slots through a
 * kind-specific respawn helper. update moves each particle along its heading by its speed, then
 * applies that kind's rules to turn, shrink, fade or recycle it. draw renders each particle as a
 * filled circle, a line, a sprite frame or a sprite blended with a background. These three calls
 * share the arrays, kind and payload, so init must run before update and draw, and reset drops all
 * of it.
 */
package app.effects;

import app.GameTexts;
import app.core.GameUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem
	implements GameTexts
{
	/**
	 * -1 means no effect is set up. update and draw do not test this field; they return early only
	 * when xs is null.
	 */
	private int kind;
	private int offsetX, offsetY;
	private int areaWidth, areaHeight;
	/**
	 * Parallel arrays indexed by particle slot. Kind 8 uses colors as a two-frame index and kind 0
	 * packs fade state into it, while kind 10 uses sizes as a sprite-frame index. The sign of
	 * speeds sets the turn direction for kinds 0, 2 and 8.
	 */
	private int[] xs, ys, colors, sizes, speeds, angles;
	/**
	 * The payload from init. Kinds 0, 1, 2, 3 and 5 take an Integer color, where -1 means random.
	 * Kinds 4 and 6 take the background Image, and kind 7 takes an Object[] holding that Image and
	 * then an Integer layout variant.
	 */
	private Object data;
	private Image sprite;
	private int spriteWidth, spriteHeight;
	/**
	 * spriteSource holds the sprite's pixels and spriteBuffer receives the background under the
	 * sprite. scratchBuffer receives the blended result and is one row taller than the sprite.
	 */
	private int[] spriteBuffer, spriteSource, scratchBuffer;
	private ImageEffects renderer;
	private GameUtil util;

	public ParticleSystem()
	{
		this.renderer = ImageEffects.getInstance();
		this.util = GameUtil.getInstance();
		this.kind = -1;
	}

	/** Release every attached buffer and request a GC. */
	public final void reset()
	{
		this.kind = -1;
		this.xs = this.ys = this.colors = this.sizes = this.speeds = this.angles = null;
		this.data = null;
		// Clearing spriteBuffer matters because init builds the sprite buffers only while it is
		// null, so without reset the next init keeps the old sprite.
		this.spriteBuffer = this.spriteSource = this.scratchBuffer = null;
		this.sprite = null;
		System.gc();
	}

	/**
	 * Bootstrap an effect. {@code payload} is the data required by the chosen
	 * {@code effectId}; see the switch below for details.
	 */
	public final void init(int effectId, int count,
		int offsetX, int offsetY, int areaWidth,
		int areaHeight, Object payload)
	{
		this.kind = effectId;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;

		// The arrays are reallocated on every init, so any earlier particles are discarded.
		this.xs = new int[count];
		this.ys = new int[count];
		this.colors = new int[count];
		this.sizes = new int[count];
		this.speeds = new int[count];
		this.angles = new int[count];
		this.data = payload;

		try
		{
			// A failed image load is caught and printed below, and seeding still goes ahead with
			// the sprite left unset.
			switch (effectId)
			{
				case 8:
					this.sprite = Image.createImage("/butterfly.png");
					break;
				case 9:
					this.sprite = Image.createImage("/cloud.png");
					break;
				case 10:
					this.sprite = Image.createImage("/petal.png");
					break;
				default:
					// The buffers are built only when spriteBuffer is null. After an earlier init
					// of kind 4, 6 or 7 without reset, the old sprite pixels and size stay in use.
					if (this.spriteBuffer == null)
					{
						Image src = null;
						switch (effectId)
						{
							case 4:
								src = Image.createImage("/shadow.png");
								break;
							case 6:
								src = Image.createImage("/bubble.png");
								break;
							case 7:
								src = Image.createImage("/ray.png");
								break;
						}
						if (src != null)
						{
							this.spriteWidth = src.getWidth();
							this.spriteHeight = src.getHeight();
							this.spriteBuffer = new int[this.spriteWidth * this.spriteHeight];
							this.spriteSource = new int[this.spriteWidth * this.spriteHeight];
							this.scratchBuffer = new int[this.spriteWidth * (this.spriteHeight + 1)];
							// Copies the whole sprite row by row into spriteSource, using the
							// sprite width as the scan length.
							src.getRGB(this.spriteSource, 0, src.getWidth(),
								0, 0, src.getWidth(), src.getHeight());
						}
					}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// The loop counts down, so slot 0 is handled last. Kind 7 relies on this to swap in its
		// fixed layout after every other slot is set.
		for (int i = count - 1; i >= 0; i--)
		{
			switch (effectId)
			{
				case 2:
					this.respawnDrop(i, ((Integer) this.data).intValue());
					break;

				case 9:
					this.respawnCloud(i, true);
					break;

				case 8:
					this.respawnSpin(i);
					break;

				case 4:
					// Streaks draw from the sprite buffers, so their color and size arrays are
					// dropped.
					this.colors = null;
					this.sizes = null;
					this.respawnStreak(i, true);
					break;

				case 5:
					this.respawnSpark(i, ((Integer) this.data).intValue());
					break;

				case 6:
					this.respawnSide(i, true);
					break;

				case 10:
					this.respawnPetal(i, true);
					break;

				case 1:
					this.respawnLeaf(i, ((Integer) this.data).intValue(), true);
					break;

				case 0:
					this.respawnFlake(i, ((Integer) this.data).intValue());
					break;

				case 7:
				{
					// payload is an Object[] whose second slot selects a fixed layout
					int variant = ((Integer) ((Object[]) payload)[1]).intValue();
					// On the final pass, xs and ys are replaced by a fixed layout whose length
					// sets how many particles update and draw visit; variant 4 gives six. speeds
					// and angles keep count entries, and a variant not listed keeps count
					// positions at zero.
					if (i == 0)
					{
						switch (variant)
						{
							case 4:
								this.xs = new int[] { 24, 72, 120, 168, 216, 264 };
								this.ys = new int[] { 25, 17, 25, 20, 15, 28 };
								break;
							case 14:
								this.xs = new int[] { 56, 88, 120, 152 };
								this.ys = new int[] { 25, 25, 25, 25 };
								break;
							case 2:
								this.xs = new int[] { 200, 248 };
								this.ys = new int[] { 17, 25 };
								break;
							case 1:
								this.xs = new int[] { 168, 232 };
								this.ys = new int[] { 17, 25 };
								break;
						}
					}
					// Zero speed keeps these sprites fixed at their layout positions.
					this.speeds[i] = 0;
					this.angles[i] = 0;
					break;
				}

				case 3:
				{
					// burst starts from the centre of the area
					int color = ((Integer) this.data).intValue();
					this.ys[i] = this.areaHeight / 2;
					this.xs[i] = this.areaWidth / 2;
					if (color != -1)
					{
						this.colors[i] = color;
					}
					else
					{
						// ORing in 0xff000000 makes the random color fully opaque.
						this.colors[i] = this.util.randomInt(0xffffff) | 0xff000000;
					}
					this.sizes[i] = 5 + this.util.randomInt(3);
					this.speeds[i] = 4 + this.util.randomInt(6);
					// update never respawns burst particles, so the burst plays once and its
					// circles shrink toward size 0.
					this.angles[i] = this.util.randomInt(360);
					break;
				}
			}
		}
	}

	/** Advance every particle by one tick (physics only). */
	public final void update()
	{
		if (this.xs == null)
		{
			return;
		}

		// Movement uses the absolute speed because the sign only marks which way the heading
		// turns. The product is divided by 1000 with integer truncation, so a speed of 4 with a
		// trig value of 500 moves 2 pixels.
		for (int i = this.xs.length - 1; i >= 0; i--)
		{
			this.xs[i] += Math.abs(this.speeds[i]) * this.util.cos(this.angles[i]) / 1000;
			this.ys[i] += Math.abs(this.speeds[i]) * this.util.sin(this.angles[i]) / 1000;

			switch (this.kind)
			{
				case 5:
				{
					// While the heading is strictly between 135 and 175, a random hit nudges it 5
					// degrees, so sparks slowly bend.
					if ((this.util.randomInt(5) == 1)
						&& this.angles[i] > 135 && this.angles[i] < 175)
					{
						this.angles[i] += 5;
					}
					// Because of short-circuiting, the size drops only on a random hit. A spark of
					// size 3 that shrinks to 2 is then respawned.
					if ((this.util.randomInt(5) == 1) && ((--this.sizes[i]) < 3))
					{
						this.respawnSpark(i, ((Integer) this.data).intValue());
					}
					break;
				}

				case 6:
				{
					// Recycled once past the right edge or once the sprite has risen fully above
					// the top.
					if (this.xs[i] > this.areaWidth
						|| this.ys[i] + this.spriteHeight < 0)
					{
						this.respawnSide(i, false);
					}
					break;
				}

				case 8:
				{
					if (this.util.randomInt(8) == 1)
					{
						this.speeds[i] = -this.speeds[i];
					}
					// Turning 10 degrees per tick with occasional reversals makes the particle
					// flutter.
					this.angles[i] += this.speeds[i] > 0 ? 10 : -10;
					if (this.xs[i] < 0 || this.xs[i] > this.areaWidth
						|| this.ys[i] < 0 || this.ys[i] > this.areaHeight)
					{
						this.respawnSpin(i);
					}
					break;
				}

				case 9:
				{
					// A cloud is recycled only once its whole sprite has passed the left edge.
					if (this.xs[i] + this.sprite.getWidth() <= 0)
					{
						this.respawnCloud(i, false);
					}
					break;
				}

				case 2:
				{
					if (this.util.randomInt(15) == 1)
					{
						if (--this.sizes[i] < 3)
						{
							this.respawnDrop(i, ((Integer) this.data).intValue());
						}
					}
					if (this.util.randomInt(15) == 1)
					{
						this.speeds[i] = -this.speeds[i];
					}
					// wander the heading within 225..315 degrees
					this.angles[i] += this.speeds[i] > 0 ? 4 : -4;
					// For example, a heading of 313 with positive speed becomes 317 and is clamped
					// back to 315.
					if (this.angles[i] < 225)
					{
						this.angles[i] = 225;
					}
					else if (this.angles[i] > 315)
					{
						this.angles[i] = 315;
					}
					if (this.xs[i] < 0 || this.xs[i] > this.areaWidth
						|| this.ys[i] < 0 || this.ys[i] > this.areaHeight)
					{
						this.respawnDrop(i, ((Integer) this.data).intValue());
					}
					break;
				}

				case 4:
				{
					if (this.xs[i] > this.areaWidth || this.ys[i] > this.areaHeight)
					{
						this.respawnStreak(i, false);
					}
					break;
				}

				case 0:
				{
					// bit 28 is the fade direction, bits 24-27 a step counter
					int phase = this.colors[i] & 0x10000000;
					// The mask 0x0F000000 isolates the four counter bits.
					int counter = (this.colors[i] & 251658240) >>> 24;
					if (phase == 0)
					{
						this.colors[i] = ImageEffects.brighten(this.colors[i], -10);
						if (counter < 2)
						{
							this.sizes[i]--;
						}
					}
					else
					{
						this.colors[i] = ImageEffects.brighten(this.colors[i], 10);
						if (counter < 2)
						{
							this.sizes[i]++;
						}
					}
					// Keeps the RGB bits and bit 28 and clears the counter and other top bits
					// before the counter is rewritten. MIDP setColor ignores the high byte, so
					// this packing does not change the drawn color.
					this.colors[i] &= 0x10ffffff;
					// The counter runs up to 10 while dimming and up to 15 while brightening, and
					// the size changes only during its first two steps.
					if (((phase != 0) || (counter != 10))
						&& ((phase == 0) || (counter != 15)))
					{
						this.colors[i] |= counter + 1 << 24;
					}
					else
					{
						// At the end of a run the direction bit flips and the counter restarts at
						// 0. For example, phase 0 with counter 10 becomes phase 1 with counter 0.
						this.colors[i] ^= 0x10000000;
					}
					if (this.util.randomInt(8) == 1)
					{
						this.speeds[i] = -this.speeds[i];
					}
					this.angles[i] += this.speeds[i] > 0 ? 10 : -10;
					if (this.xs[i] < 0 || this.xs[i] > this.areaWidth
						|| this.ys[i] < 0 || this.ys[i] > this.areaHeight)
					{
						this.respawnFlake(i, ((Integer) this.data).intValue());
					}
					break;
				}

				case 1:
				{
					// random size decay
					if ((this.util.randomInt(15) == 1) && this.sizes[i] > 0)
					{
						this.sizes[i] -= 2;
					}
					// A leaf that has shrunk to zero or below, or has left the area, re-enters
					// from an edge.
					if (this.sizes[i] <= 0 || this.xs[i] < 0
						|| this.xs[i] > this.areaWidth
						|| this.ys[i] < 0 || this.ys[i] > this.areaHeight)
					{
						this.respawnLeaf(i, ((Integer) this.data).intValue(), false);
					}
					break;
				}

				case 3:
				{
					// On about half the ticks a burst circle loses a pixel of size and darkens.
					if ((this.util.randomInt(2) == 1) && this.sizes[i] > 0)
					{
						this.sizes[i]--;
						this.colors[i] = ImageEffects.brighten(this.colors[i], -10);
					}
					break;
				}

				case 10:
				{
					// The 12-pixel margin lets a petal drift past the left edge before it is
					// recycled.
					if (this.xs[i] + 12 < 0 || this.ys[i] > this.areaHeight)
					{
						this.respawnPetal(i, false);
					}
					break;
				}
			}
		}
	}

	/** Render the active particles with the given delta offset. */
	public final void draw(int dx, int dy, Graphics g)
	{
		if (this.xs == null)
		{
			return;
		}

		for (int i = this.xs.length - 1; i >= 0; i--)
		{
			// The offset is added only for drawing and removed at the end of the loop, so stored
			// positions stay in area coordinates for update's bounds checks.
			this.xs[i] += this.offsetX + dx;
			this.ys[i] += this.offsetY + dy;

			switch (this.kind)
			{
				case 3:
				{
					// Circle kinds are culled against a fixed 240 by 320 rectangle, not against
					// the area size.
					if ((this.xs[i] + this.sizes[i]) > 0
						&& this.xs[i] < 240
						&& (this.ys[i] + this.sizes[i]) > 0
						&& this.ys[i] < 320)
					{
						g.setColor(this.colors[i]);
						g.fillArc(this.xs[i], this.ys[i], this.sizes[i],
							this.sizes[i], 0, 360);
					}
					break;
				}

				case 9:
				{
					if ((this.xs[i] + this.sprite.getWidth()) > 0
						&& this.xs[i] < this.areaWidth)
					{
						// Anchor 20 is TOP|LEFT.
						g.drawImage(this.sprite, this.xs[i], this.ys[i], 20);
					}
					break;
				}

				case 10:
				{
					// sizes picks one of three equal-width frames; with a 36-pixel-wide sprite,
					// frame 2 starts at x 24. Anchor 3 is HCENTER|VCENTER.
					g.drawRegion(this.sprite,
						this.sizes[i] * this.sprite.getWidth() / 3, 0,
						this.sprite.getWidth() / 3, this.sprite.getHeight(),
						0, this.xs[i], this.ys[i], 3);
					break;
				}

				case 8:
				{
					if ((this.xs[i] + this.sizes[i]) > 0
						&& this.xs[i] < this.areaWidth
						&& (this.ys[i] + this.sizes[i]) > 0
						&& this.ys[i] < this.areaHeight)
					{
						// Butterflies alternate between two 6 by 7 frames at x 0 and x 6, flipping
						// on each visible draw.
						g.drawRegion(this.sprite, this.colors[i] * 6, 0, 6, 7,
							0, this.xs[i], this.ys[i], 3);
						this.colors[i] = this.colors[i] == 0 ? 1 : 0;
					}
					break;
				}

				case 0:
				case 2:
				{
					if ((this.xs[i] + this.sizes[i]) > 0
						&& this.xs[i] < 240
						&& (this.ys[i] + this.sizes[i]) > 0
						&& this.ys[i] < 320)
					{
						g.setColor(this.colors[i]);
						g.fillArc(this.xs[i], this.ys[i], this.sizes[i],
							this.sizes[i], 0, 360);
					}
					break;
				}

				case 4:
				case 6:
				case 7:
				{
					if ((this.xs[i] + this.spriteWidth) > 0
						&& this.xs[i] < 240
						&& (this.ys[i] + this.spriteHeight) > 0
						&& this.ys[i] < 320)
					{
						// Clips the sprite to the 240 by 320 rectangle. With width 32 at x -10,
						// this gives srcX 10, dstX 0 and clipW 22.
						int srcX = this.xs[i] < 0 ? -this.xs[i] : 0;
						int srcY = this.ys[i] < 0 ? -this.ys[i] : 0;
						int dstX = this.xs[i] < 0 ? 0 : this.xs[i];
						int dstY = this.ys[i] < 0 ? 0 : this.ys[i];
						int clipW = this.spriteWidth;
						int clipH = this.spriteHeight;
						if (this.xs[i] < 0)
						{
							clipW += this.xs[i];
						}
						else if ((this.xs[i] + this.spriteWidth) > 240)
						{
							clipW -= this.xs[i] + this.spriteWidth - 240;
						}
						if (this.ys[i] < 0)
						{
							clipH += this.ys[i];
						}
						else if ((this.ys[i] + this.spriteHeight) > 320)
						{
							clipH -= this.ys[i] + this.spriteHeight - 320;
						}
						/* fetch the background under the sprite, combine it
						   with the sprite pixels, then draw clipped */
						Image sourceImage =
							this.kind == 7 ? (Image) ((Object[]) this.data)[0] : (Image) this.data;
						// Reads the background pixels under the clipped sprite into spriteBuffer,
						// with the sprite width as the row stride.
						sourceImage.getRGB(this.spriteBuffer, 0, this.spriteWidth,
							dstX, dstY, clipW, clipH);
						// Blends the sprite pixels at srcX, srcY with the fetched background into
						// scratchBuffer.
						ImageEffects.blendBuffers(this.spriteSource, this.spriteWidth,
							srcX, srcY, this.spriteBuffer, this.spriteWidth, 0, 0, clipW, clipH, this.scratchBuffer, 0, -1);
						ImageEffects.drawImageClipped(this.scratchBuffer, this.spriteWidth,
							this.xs[i], this.ys[i], this.spriteWidth,
							this.spriteHeight, true, g);
					}
					break;
				}

				case 1:
				{
					g.setColor(this.colors[i]);
					// A leaf is a line whose length is its size, pointing along 180 minus its
					// heading; a heading of 110 draws the line at 70 degrees.
					g.drawLine(this.xs[i], this.ys[i],
						this.xs[i] + this.sizes[i] * this.util.cos(180 - this.angles[i]) / 1000,
						this.ys[i] - this.sizes[i] * this.util.sin(180 - this.angles[i]) / 1000);
					break;
				}

				case 5:
				{
					if ((this.xs[i] + this.sizes[i]) > 0
						&& this.xs[i] < 240
						&& (this.ys[i] + this.sizes[i]) > 0
						&& this.ys[i] < 320)
					{
						g.setColor(this.colors[i]);
						g.fillArc(this.xs[i], this.ys[i], this.sizes[i],
							this.sizes[i], 0, 360);
					}
					break;
				}
			}

			// Undoes the temporary draw offset applied at the top of the loop.
			this.xs[i] -= this.offsetX + dx;
			this.ys[i] -= this.offsetY + dy;
		}
	}

	// -----------------------------------------------------------------------
	// Particle respawn helpers (each recycles slot {@code i})
	//   data: -1 = random color, otherwise the fixed color to use
	// -----------------------------------------------------------------------

	private void respawnFlake(int i, int data)
	{
		this.xs[i] = this.util.randomInt(this.areaWidth);
		this.ys[i] = this.util.randomInt(this.areaHeight);
		if (data != -1)
		{
			this.colors[i] = data;
		}
		else
		{
			this.colors[i] = this.util.randomInt(0xffffff) | 0xff000000;
		}
		this.sizes[i] = 4 + this.util.randomInt(4);
		this.speeds[i] = 2 + this.util.randomInt(2);
		this.angles[i] = this.util.randomAny(360);
	}

	private void respawnLeaf(int i, int data, boolean randomPos)
	{
		if (randomPos)
		{
			this.xs[i] = this.util.randomInt(this.areaWidth);
			this.ys[i] = this.util.randomInt(this.areaHeight);
		}
		else
		{
			// 25% spawn on the right edge, 75% on top edge
			if (this.util.randomInt(4) == 0)
			{
				this.xs[i] = this.areaWidth;
				this.ys[i] = this.util.randomInt(this.areaHeight);
			}
			else
			{
				this.xs[i] = this.util.randomInt(this.areaWidth);
				this.ys[i] = 0;
			}
		}
		if (data != -1)
		{
			this.colors[i] = data;
		}
		else
		{
			this.colors[i] = this.util.randomInt(0xffffff) | 0xff000000;
		}
		// Leaves start long and shorten in steps of 2 as update shrinks them.
		this.sizes[i] = 15 - this.util.randomInt(7);
		this.speeds[i] = 10 + this.util.randomInt(5);
		this.angles[i] = 110;
	}

	private void respawnDrop(int i, int data)
	{
		this.ys[i] = this.util.randomInt(this.areaHeight);
		this.xs[i] = this.util.randomInt(this.areaWidth);
		if (data != -1)
		{
			this.colors[i] = data;
		}
		else
		{
			this.colors[i] = this.util.randomInt(0xffffff) | 0xff000000;
		}
		this.sizes[i] = 4 + this.util.randomInt(3);
		this.speeds[i] = 3 + this.util.randomInt(4);
		this.angles[i] = 270;
	}

	private void respawnStreak(int i, boolean randomPos)
	{
		if (randomPos)
		{
			this.xs[i] = this.util.randomInt(this.areaWidth);
		}
		else
		{
			// A negative x makes the streak slide in from beyond the left edge.
			this.xs[i] = -this.util.randomInt(this.areaWidth);
		}
		// Limits the start to the upper two-thirds of the area; a height of 320 gives a bound of
		// 213.
		this.ys[i] = this.util.randomInt((this.areaHeight << 1) / 3);
		this.speeds[i] = 3;
		this.angles[i] = 20;
	}

	private void respawnSpark(int i, int data)
	{
		this.ys[i] = this.util.randomInt(this.areaHeight);
		this.xs[i] = this.util.randomInt(this.areaWidth);
		if (data != -1)
		{
			this.colors[i] = data;
		}
		else
		{
			this.colors[i] = this.util.randomInt(0xffffff) | 0xff000000;
		}
		this.sizes[i] = 4 + this.util.randomInt(3);
		this.speeds[i] = 3 + this.util.randomInt(2);
		this.angles[i] = 135 + this.util.randomAny(10);
	}

	private void respawnSide(int i, boolean randomPos)
	{
		if (randomPos)
		{
			this.ys[i] = this.util.randomInt(this.areaHeight);
			this.xs[i] = this.util.randomInt(this.areaWidth);
		}
		else
		{
			// 50% left edge, 50% bottom edge
			if (this.util.randomInt(2) == 0)
			{
				this.xs[i] = 0;
				this.ys[i] = this.util.randomInt(this.areaHeight);
			}
			else
			{
				this.xs[i] = this.util.randomInt(this.areaWidth);
				this.ys[i] = this.areaHeight;
			}
		}
		this.speeds[i] = 2;
		// A heading of -45 carries bubbles toward the right and the top, where update recycles
		// them.
		this.angles[i] = -45;
	}

	private void respawnSpin(int i)
	{
		this.xs[i] = this.util.randomInt(this.areaWidth);
		this.ys[i] = this.util.randomInt(this.areaHeight);
		this.sizes[i] = 4 + this.util.randomInt(4);
		this.speeds[i] = 2 + this.util.randomInt(2);
		this.angles[i] = this.util.randomAny(360);
	}

	private void respawnCloud(int i, boolean randomPos)
	{
		if (randomPos)
		{
			this.xs[i] = this.util.randomInt(this.areaWidth);
		}
		else
		{
			// Places the cloud just beyond the right edge so it drifts in as its 180-degree
			// heading moves it left.
			this.xs[i] = this.areaWidth + this.util.randomInt(20);
		}
		this.ys[i] = this.util.randomInt(this.areaHeight);
		this.colors[i] = this.util.randomInt(2);
		this.speeds[i] = 3 + this.util.randomInt(2);
		this.angles[i] = 180;
	}

	private void respawnPetal(int i, boolean data)
	{
		if (data)
		{
			this.xs[i] = this.util.randomInt(this.areaWidth);
			this.ys[i] = this.util.randomInt(this.areaHeight);
		}
		else
		{
			// 25% spawn on the right edge, 75% on top edge
			if (this.util.randomInt(4) == 0)
			{
				this.xs[i] = this.areaWidth;
				this.ys[i] = this.util.randomInt(this.areaHeight);
			}
			else
			{
				this.xs[i] = this.util.randomInt(this.areaWidth);
				this.ys[i] = 0;
			}
		}
		this.sizes[i] = this.util.randomInt(3);
		this.speeds[i] = 4 + this.util.randomInt(2);
		// The heading starts at 100, so petals fall at slightly varied angles.
		this.angles[i] = 100 + this.util.randomInt(35);
	}
}
