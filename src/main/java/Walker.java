/**
 * Racer on the track, moved each tick by update and paired with other walkers through collide.
 * update eases velocityY toward -speed, or toward one lower while stunTimer runs, keeps x inside
 * the road margins and plays out a fall while fallDepth is negative. Once
 * RacingCanvas.finishProgress passes finishTarget, update only brakes velocityY toward zero,
 * dropping a kind-7 spark each tick. worldY grows as velocityY is subtracted, and collide compares
 * the worldY and x boxes of two walkers to push them apart and trade speed.
 */
public final class Walker
{
	int x;
	int y;
	int worldY;
	int shiftX;
	int shiftY;
	int fallDepth;
	int fallStep;
	int wheelAngle;
	int speed;
	int velocityY;
	int stunTimer;
	int finishCount;
	int lastFinishMark;
	boolean steerBoost;
	int dx;
	byte kind;
	int imageSlot;

	public Walker(int x, int y, byte kind, int imageSlot, int speed)
	{
		this.kind = kind;
		this.imageSlot = imageSlot;
		this.speed = speed;
		this.x = x;
		this.y = y;
		worldY = 0;
		shiftX = 0;
		shiftY = 0;
		fallDepth = 0;
		fallStep = 0;
		steerBoost = false;
		velocityY = -this.speed;
		wheelAngle = 20;
		stunTimer = 0;
		// worldY is 0 here, so lastFinishMark always starts at -81.
		lastFinishMark = worldY - 81;
		dx = 0;
		finishCount = 0;
	}

	public final void update()
	{
		if(RacingCanvas.finishProgress > RacingCanvas.finishTarget)
		{
			if(velocityY < 0)
			{
				velocityY++;
				RacingCanvas.sparkList.add(new Projectile(x + 2, worldY + 22, (byte)7));
				wheelAngle = 0;
				dx = 0;
			}
		} else
		{
			if(stunTimer > 0)
			{
				stunTimer--;
				if(velocityY > -(speed + 1))
					velocityY--;
				else
				if(velocityY < -(speed + 1))
					velocityY++;
			} else
			{
				if(velocityY > -speed)
					velocityY--;
				else
				if(velocityY < -speed)
					velocityY++;
			}
			x += dx;
			if(x < RacingCanvas.roadLeft + 8)
			{
				x = RacingCanvas.roadLeft + 8;
				if(dx < 0)
					dx = 1;
			}
			if(x > RacingCanvas.roadRight - 20)
			{
				x = RacingCanvas.roadRight - 20;
				if(dx > 0)
					dx = -1;
			}
			if(fallDepth < 0)
			{
				fallDepth += fallStep;
				// Once fallDepth goes below -15, fallStep becomes 1 and it climbs back; the
				// offsets are half of it, so -16 gives -8.
				if(fallDepth < -15)
					fallStep = 1;
				shiftY = fallDepth >> 1;
				shiftX = fallDepth >> 1;
			} else
			{
				shiftY = 0;
			}
			// While y is above 108, pulls it back up by 4 per tick.
			if(y > 108)
				y -= 4;
		}
		worldY -= velocityY;
		y += -RacingCanvas.maxSpeed - RacingCanvas.roadSpeed;
		y += velocityY - RacingCanvas.roadSpeed;
	}

	public final void collide(Walker other)
	{
		int myX = this.x;
		int myY = this.worldY;

		// No collision when much lower than the other
		if(this.fallDepth < other.fallDepth - 4)
			return;

		// Overlap along worldY: trade speed and push apart
		if(myX + 24 >= other.x && myX <= other.x + 24)
		{
			if(other.worldY > myY + 12 && other.worldY < myY + 24)
			{
				this.velocityY -= 2;
				other.velocityY += 2;
				// Places the other walker exactly 24 further along worldY, so the boxes no longer
				// overlap.
				other.worldY = this.worldY + 24;
			} 
			else if(myY > other.worldY + 12 && myY < other.worldY + 24)
			{
				this.velocityY += 2;
				other.velocityY -= 2;
				myY = this.worldY = other.worldY + 24;
			}
		}

		// Side by side: push apart and exchange sideways speed
		if(myY + 22 >= other.worldY && myY <= other.worldY + 24)
		{
			// Other is on my right
			if(myX + 16 > other.x - 6 && myX + 24 < other.x + 24)
			{
				// Snaps this walker to 24 pixels left of the other one.
				myX = this.x = other.x - 24;

				if(other.dx < 0)
				{ // other going left
					if(dx > 0)
					{
						this.dx = -2;
						other.dx = 2;
					} 
					else if(this.dx > other.dx)
					{
						this.dx = -4;
					}
				} 
				else if(this.dx > 0)
				{
					other.dx = 4;
				}
			}

			// Other is on my left
			if(other.x + 22 > myX - 7 && other.x + 22 < myX + 8)
			{
				// Snaps this walker to 24 pixels right of the other one.
				this.x = other.x + 24;

				if(other.dx > 0)
				{
					if(this.dx < 0)
					{
						this.dx = 2;
						other.dx = -2;
					} 
					else if(this.dx < other.dx)
					{
						this.dx = 6;
					}
				} 
				else if(this.dx < 0)
				{
					other.dx = -6;
				}
			}
		}
	}

}
