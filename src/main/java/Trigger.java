/**
 * Road hazard or zone that scrolls with roadSpeed. On each update it tests a box against the
 * player and applies an effect chosen by type, through RacingCanvas statics. Collisions count only
 * while RacingCanvas.crashPhase is 0. The triggered flag marks the trigger for removal: type 1
 * sets it on contact, and any type sets it once it scrolls below screenHeight.
 */
public final class Trigger
{
    int x;
    int y;
    int height;
    int width;
    int dx;
    int dy;
    boolean triggered;
    byte type;
    byte interval;
    byte timer;
    int frameX;
    int firstFrameX;
    int lastFrameX;
    int frameStep;
    int frameY;
    int param;

    public Trigger(int x, int y, byte type, int param)
    {
        this.type = type;
        this.param = param;
        // The box defaults to 24 by 24; types 0, 3 and 5 resize it, and the collision test uses
        // width and height.
        width = 24;
        height = 24;
        this.x = x;
        this.y = y;
        dx = 0;
        dy = 0;
        interval = 3;
        timer = 0;
        firstFrameX = 0;
        frameStep = 0;
        lastFrameX = 0;
        triggered = false;
        switch(this.type)
        {
        case 0:
            width = 20;
            height = 20;
            break;

        case 3:
            width = 32;
            break;

        case 4:
            // This value is overwritten by frameX = firstFrameX right after the switch, so param
            // has no lasting effect.
            frameX = param * 19;
            break;

        case 5:
            width = 22;
            height = 22;
            break;
        }
        frameX = firstFrameX;
    }

    public final void update()
    {
        int playerY = RacingCanvas.playerY;
        int playerX = RacingCanvas.playerX;
        int collision = 0;
        if(timer > 0)
        {
            timer--;
        } else
        {
            timer = interval;
            frameX += frameStep;
            // With frameStep and lastFrameX both 0, frameX stays at firstFrameX and every expiry
            // only resets the timer.
            if(frameX >= lastFrameX)
            {
                frameStep = -frameStep;
                frameX = lastFrameX;
            } else
            if(frameX <= firstFrameX)
            {
                frameStep = -frameStep;
                frameX = firstFrameX;
            }
        }
  
        // The player box is 20 wide and 22 tall from (playerX, playerY), and edges that only touch
        // still count.
        if(RacingCanvas.crashPhase == 0 && playerY + 22 >= y && playerY <= y + height && playerX + 20 >= x && playerX <= x + width)
            collision = 1;
        switch(type)
        {
        case 3:
            // Type 3 fires only while jumpOffset is 0. Setting crashPhase to -1 blocks collisions
            // for every trigger while it stays nonzero, and -1 >> 1 is still -1, so jumpOffset and
            // playerBobOffset both become -1.
            if(collision != 0 && RacingCanvas.jumpOffset == 0)
            {
                RacingCanvas.crashStep = -1;
                RacingCanvas.crashPhase = -1;
                RacingCanvas.jumpOffset = RacingCanvas.crashPhase >> 1;
                RacingCanvas.playerBobOffset = RacingCanvas.crashPhase >> 1;
                RacingCanvas.jumpCount++;
            }
            break;

        case 1:
            if(collision != 0)
            {
                // Type 1 spawns six kind-6 sparks in a 2 by 3 grid, 8 pixels apart across and 3
                // apart down, cuts roadSpeed to 3 and is then removed.
                RacingCanvas.sparkList.add(new Projectile(x, y, (byte)6));
                RacingCanvas.sparkList.add(new Projectile(x, y + 3, (byte)6));
                RacingCanvas.sparkList.add(new Projectile(x, y + 6, (byte)6));
                RacingCanvas.sparkList.add(new Projectile(x + 8, y, (byte)6));
                RacingCanvas.sparkList.add(new Projectile(x + 8, y + 3, (byte)6));
                RacingCanvas.sparkList.add(new Projectile(x + 8, y + 6, (byte)6));
                RacingCanvas.roadSpeed = 3;
                RacingCanvas.hitCount++;
                triggered = true;
            }
            break;

        case 5:
            if(collision != 0)
            {
                // Type 5 is not removed, so it sets roadSpeed to 6 and counts a hit on every tick
                // of overlap.
                RacingCanvas.roadSpeed = 6;
                RacingCanvas.hitCount++;
            }
            break;

        case 0:
            if(collision != 0)
            {
                // Type 0 flips the sign of playerBobOffset on each overlapping tick, starting from
                // 1, and sets roadSpeed to -6, which moves this trigger 6 pixels down per tick.
                if(RacingCanvas.playerBobOffset == 0)
                    RacingCanvas.playerBobOffset = 1;
                else
                    RacingCanvas.playerBobOffset = -RacingCanvas.playerBobOffset;
                RacingCanvas.roadSpeed = -6;
            }
            break;

        case 2:
            if(collision != 0)
            {
                RacingCanvas.steerBoost = true;
                // Type 2 lowers lateralSpeed when playerX is left of x + 12 and raises it when
                // right, keeping it within -12 to 12; a player exactly at x + 12 is left alone.
                if(playerX < x + 12 && RacingCanvas.lateralSpeed > -12)
                    RacingCanvas.lateralSpeed--;
                if(playerX > x + 12 && RacingCanvas.lateralSpeed < 12)
                    RacingCanvas.lateralSpeed++;
            }
            break;
        }
        x += dx;
        y += dy - RacingCanvas.roadSpeed;
        if(y > RacingCanvas.screenHeight)
            triggered = true;
    }
}
