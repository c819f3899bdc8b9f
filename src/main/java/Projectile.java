/**
 * Short-lived effect sprite: the constructor picks size, frame offset (phase), phase step and
 * motion from kind, and advance is called once per tick to animate, move and retire it. Kinds 4
 * and 5 are folded into kind 2 after setup, so advance only tells kinds 0, 1, 2, 3, 6, 7 and 8
 * apart. Every time moveTimer runs out, phase grows by phaseStep and some kinds die at a phase
 * limit; then kind-specific motion is applied, x is clamped to the road with a bounce, and falling
 * past screenHeight sets dead. advance returns false only when a phase limit ends the sprite
 * early.
 */
public final class Projectile
{
    public int x;
    public int y;
    public int dy;
    public int bounceDy;
    public int dx;
    public int width;
    public int height;
    /**
     * moveTimer counts down to the next phase step and is reloaded from moveInterval.
     */
    public byte moveTimer;
    public byte moveInterval;
    public int phase;
    public byte phaseStep;
    public int bobStep;
    public boolean dead;
    public int kind;

    public Projectile(int x, int y, byte kind)
    {
        this.x = x;
        this.y = y;
        width = 16;
        height = 16;
        this.kind = kind;
        dy = 0;
        dx = 0;
        moveInterval = 3;
        moveTimer = 3;
        phaseStep = 16;
        switch(this.kind)
        {
        case 0:
            width = 8;
            height = 8;
            moveInterval = 4;
            phase = 0;
            phaseStep = 8;
            bobStep = 0;
            break;

        case 1:
            width = 24;
            height = 24;
            phase = 0;
            phaseStep = 24;
            bobStep = 0;
            dy = -4;
            break;

        case 2:
            width = 13;
            height = 8;
            phase = 24;
            phaseStep = 0;
            moveTimer = 10;
            bobStep = 0;
            dy = -4;
            break;

        case 3:
            width = 15;
            height = 15;


            phase = 0;
            phaseStep = 15;
            bobStep = 8;
            break;

        case 4:
            width = 13;
            height = 8;
            phase = 40;
            phaseStep = 0;
            moveTimer = 10;
            bobStep = 0;
            dy = -4;
           this.kind = 2;
            break;

        case 5:
            width = 13;
            height = 8;
            phase = 56;
            phaseStep = 0;
            moveTimer = 10;
            bobStep = 0;
            dy = -4;
            this.kind = 2;
            break;

        case 6:
            width = 13;
            height = 12;
            // Shifting left then unsigned right clears the sign bit, so the modulo is non-negative
            // and phase ends up 0, 13, 26 or 39.
            phase = RacingCanvas.random.nextInt() << 1 >>> 1;
            phase = phase % 4 * 13;
            phaseStep = 0;
            moveTimer = 20;
            bobStep = 8;
            // Start drift of -4 to -9 per tick, which then relaxes toward bounceDy in advance.
            dy = -(4 + (RacingCanvas.random.nextInt() << 1 >>> 1) % 6);
            bounceDy = -4;
            dx = 1 + (RacingCanvas.random.nextInt() << 1 >>> 1) % 6;
            // Sparks that start on an even row drift left, and odd rows drift right.
            if(this.y % 2 == 0)
                dx = -dx;
            break;

        case 7:
            width = 8;
            height = 8;
            moveInterval = 0;
            phase = 72;
            phaseStep = 0;
            bobStep = 0;
            break;

        case 8:
            width = 20;
            height = 18;
            moveInterval = 0;
            phase = 95;
            phaseStep = 0;
            bobStep = 5;
            // Kind 8 lives for 80 calls of advance: the 80th call brings moveTimer to 0 and marks
            // it dead.
            moveTimer = 80;
            break;
        default:
        	break;
        }
        dead = false;
    }

    public final boolean advance()
    {
        // moveTimer is a byte, so with moveInterval 0 the reload leaves later decrements going
        // negative, and the step branch fires again only after the byte wraps around.
        moveTimer--;
        if(moveTimer == 0)
        {
            moveTimer = moveInterval;
            phase += phaseStep;
            switch(kind)
            {
            case 0:
                // Kind 0 starts with moveTimer 3 and steps every 4 calls, so phase goes 8, 16, 24
                // and the sprite dies on the 11th call.
                if(phase > 16)
                {
                    dead = true;
                    return false;
                }
                break;

            case 1:
                if(phase > 96)
                {
                    dead = true;
                    return false;
                }
                break;

            case 2:
                dead = true;
                break;

            case 3:
                if(phase > 30)
                {
                    dead = true;
                    return false;
                }
                break;

            case 8:
                dead = true;
                break;
            default:
            	break;
            }
        }
        switch(kind)
        {
        case 6:
            // Kind 6: dy climbs by one per tick to 0, then takes bounceDy for a new hop while
            // bounceDy rises from -4 toward 0; after the hop with bounceDy -1, dy reaches 0 and
            // the spark stops.
            if(bounceDy == 0 && dy >= 0)
            {
                dy = 0;
                dx = 0;
            } else
            if(dy < 0)
                dy++;
            else
            {
                dy = bounceDy;
                if(bounceDy < 0)
                    bounceDy++;
            }
            // dx decays one step toward 0 on ticks where dy is even.
            if(dy % 2 == 0)
            {
                if(dx > 0)
                    dx--;
                else
                if(dx < 0)
                    dx++;
            }
            // Only kind 6 scrolls with roadSpeed here; kind 7 does it by setting dy.
            y -= RacingCanvas.roadSpeed;
            break;

        case 7:
            dy = -RacingCanvas.roadSpeed;
            break;

        case 8:
            // Kind 8 is pinned 22 pixels above the player on every tick.
            y = RacingCanvas.playerY - 22;
            x = RacingCanvas.playerX;
            break;
        }
        x += dx;
        y += dy;
        if(x < RacingCanvas.roadLeft)
        {
            x = RacingCanvas.roadLeft;
            dx = -dx;
        }
        // The right bound is 16 pixels left of roadRight whatever the sprite's width.
        if(x > RacingCanvas.roadRight - 16)
        {
            x = RacingCanvas.roadRight - 16;
            dx = -dx;
        }
        if(y > RacingCanvas.screenHeight)
            dead = true;
        return true;
    }

 }
