/**
 * Road pickup that steps through its frames and disappears when it touches the player or leaves the
 * bottom of the screen.
 */
public final class BouncingSprite
{
    int x;
    int y;
    int dx;
    int dy;
    boolean dead;
    byte kind;
    byte period;
    byte timer;
    int frameX;
    int firstFrameX;
    int lastFrameX;
    int frameStep;
    int frameY;

    public BouncingSprite(int x, int y, byte kind)
    {
        this.kind = kind;
        this.x = x;
        this.y = y;
        dx = 0;
        dy = 0;
        period = 3;
        timer = 0;
        firstFrameX = 0;
        frameStep = 19;
        lastFrameX = 57;
        dead = false;
        frameX = firstFrameX;
    }

    public final void update()
    {
        int playerY = RacingCanvas.playerY;
        int playerX = RacingCanvas.playerX;

        if(timer > 0)
        {
            timer--;
        } else
        {
            timer = period;
            // With frameStep 19 between 0 and 57, frameX runs 0, 19, 38, 57, 38, 19, 0, with one
            // move every period+1 = 4 ticks.
            frameX += frameStep;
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
        // Any kind other than 0 switches to the second sprite row (frameY 20) whenever frameX is
        // back at 0, while kind 0 always stays on row 0.
        if(frameX == 0 && kind != 0)
            frameY = 20;
        else
            frameY = 0;
   
        // Box test against the player, which spans 20 wide and 22 tall from (playerX, playerY),
        // while the pickup spans 24 by 24 from (x, y); edges that only touch still count as a hit.
        if(playerY + 22 >= y && playerY <= y + 24 && playerX + 20 >= x && playerX <= x + 24)
        {
            switch(kind)
            {
            // Only kind 0 has an effect here, but every kind is removed on contact.
            case 0:
                RacingCanvas.nitroTimer = 20;
                break;
            }
            dead = true;
        }
        x += dx;
        // y moves by dy minus roadSpeed, so with dy 0 a roadSpeed of 6 lifts the pickup 6 pixels
        // and a roadSpeed of -6 drops it 6; only dropping past screenHeight removes it.
        y += dy - RacingCanvas.roadSpeed;
        if(y > RacingCanvas.screenHeight)
            dead = true;
    }

}
