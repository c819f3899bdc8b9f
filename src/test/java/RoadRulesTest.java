/*
 * Checks single road items against RacingCanvas's static race state without starting the game:
 * Trigger road objects, BouncingSprite pickups, Walker rivals and Projectile effects. Each test
 * starts from one fixed scene, a seeded Random, road from x 24 to 152, player at (78,108) at
 * roadSpeed -8 with maxSpeed 8, no crash, jump, bob, sideways speed or nitro, and finishTarget 3.
 * Items are stepped by calling update, collide or advance directly, then the shared fields are
 * read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Road objects, pickups, rivals and effect sprites against the race's shared state.
 */
public class RoadRulesTest
{
    @Before
    public void race()
    {
        // A fresh sparkList starts each effect count at 0, and seed 1 makes every random choice
        // repeat.
        RacingCanvas.sparkList = new ObjectList();
        RacingCanvas.random = new Random(1);
        RacingCanvas.screenHeight = 220;
        RacingCanvas.roadLeft = 24;
        RacingCanvas.roadRight = 152;
        RacingCanvas.playerX = 78;
        RacingCanvas.playerY = 108;
        RacingCanvas.roadSpeed = -8;
        RacingCanvas.maxSpeed = 8;
        RacingCanvas.crashPhase = 0;
        RacingCanvas.jumpOffset = 0;
        RacingCanvas.playerBobOffset = 0;
        RacingCanvas.lateralSpeed = 0;
        RacingCanvas.nitroTimer = 0;
        RacingCanvas.finishProgress = 0;
        RacingCanvas.finishTarget = 3;
    }

    @Test
    public void slowdownShakesTheCarOnlyOnContactAndObjectsLeaveAtTheBottom()
    {
        // A kind 0 object at y 215, away from the car, leaves speed alone and is marked triggered.
        Trigger far = new Trigger(RacingCanvas.roadLeft, 215, (byte)0, 7);
        far.update();
        assertEquals(-8, RacingCanvas.roadSpeed);
        assertTrue(far.triggered);
        // Touching the car, kind 0 takes 2 off the speed (-8 to -6) and bobs the car by 1, then
        // -1.
        Trigger mud = new Trigger(78, 108, (byte)0, 7);
        mud.update();
        assertEquals(-6, RacingCanvas.roadSpeed);
        assertEquals(1, RacingCanvas.playerBobOffset);
        mud.update();
        assertEquals(-1, RacingCanvas.playerBobOffset);
        assertFalse(mud.triggered);
        // crashPhase -1 is the value a ramp sets; kind 0 must then leave speed untouched.
        RacingCanvas.crashPhase = -1;
        RacingCanvas.roadSpeed = -8;
        mud.update();
        assertEquals(-8, RacingCanvas.roadSpeed);
    }

    @Test
    public void crateThrowsSparksBothWaysStopsTheCarAndGoes()
    {
        int hits = RacingCanvas.hitCount;
        // A kind 1 object hit head-on throws six sparks, the first moving left and the second
        // right, sets roadSpeed to 3 and adds one hit.
        Trigger crate = new Trigger(78, 108, (byte)1, 4);
        crate.update();
        assertEquals(6, RacingCanvas.sparkList.size);
        assertTrue(((Projectile)RacingCanvas.sparkList.get(0)).dx < 0);
        assertTrue(((Projectile)RacingCanvas.sparkList.get(1)).dx > 0);
        assertEquals(3, RacingCanvas.roadSpeed);
        assertEquals(hits + 1, RacingCanvas.hitCount);
        assertTrue(crate.triggered);
    }

    @Test
    public void icePushesTowardTheCarsSideUpToTwelve()
    {
        // Kind 2 pushes sideways, capped at 12: at x 70 it reaches -12 in 15 updates, at x 60 it
        // reaches +12, and at x 66 it gives no push.
        RacingCanvas.roadSpeed = 0;
        Trigger left = new Trigger(70, 108, (byte)2, 5);
        for(int i = 0; i < 15; i++)
            left.update();
        assertEquals(-12, RacingCanvas.lateralSpeed);
        assertTrue(RacingCanvas.steerBoost);
        RacingCanvas.lateralSpeed = 0;
        Trigger right = new Trigger(60, 108, (byte)2, 5);
        for(int i = 0; i < 15; i++)
            right.update();
        assertEquals(12, RacingCanvas.lateralSpeed);
        RacingCanvas.lateralSpeed = 0;
        new Trigger(66, 108, (byte)2, 5).update();
        assertEquals(0, RacingCanvas.lateralSpeed);
    }

    @Test
    public void rampStartsOneHopAndPadBoosts()
    {
        int jumps = RacingCanvas.jumpCount;
        // A kind 3 object sets crashPhase, crashStep and jumpOffset to -1 and counts one jump;
        // with crashPhase cleared but jumpOffset still -1, a second one counts none.
        Trigger ramp = new Trigger(78, 108, (byte)3, 6);
        ramp.update();
        assertEquals(-1, RacingCanvas.crashPhase);
        assertEquals(-1, RacingCanvas.crashStep);
        assertEquals(-1, RacingCanvas.jumpOffset);
        assertEquals(jumps + 1, RacingCanvas.jumpCount);
        RacingCanvas.crashPhase = 0;
        new Trigger(78, 108, (byte)3, 6).update();
        assertEquals(jumps + 1, RacingCanvas.jumpCount);
        // A kind 5 object then leaves roadSpeed at 6.
        new Trigger(78, 108, (byte)5, 8).update();
        assertEquals(6, RacingCanvas.roadSpeed);
    }

    @Test
    public void pickupGivesNitroOnContactAndLeavesAtTheBottom()
    {
        // A pickup at y 215 dies with no nitro; one on the car gives nitroTimer 20 and dies.
        BouncingSprite far = new BouncingSprite(RacingCanvas.roadLeft, 215, (byte)0);
        far.update();
        assertEquals(0, RacingCanvas.nitroTimer);
        assertTrue(far.dead);
        BouncingSprite nitro = new BouncingSprite(78, 108, (byte)0);
        nitro.update();
        assertEquals(20, RacingCanvas.nitroTimer);
        assertTrue(nitro.dead);
    }

    @Test
    public void rivalEasesTowardItsSpeedFasterWhenStunnedAndBrakesAfterTheRace()
    {
        // velocityY moves by 1 per update toward -5: -1 after one, -5 after eleven. Stunned, it
        // goes to -6 within two updates, and worldY then grows by 6 in one update.
        Walker rival = new Walker(60, 150, (byte)0, 1, 5);
        rival.velocityY = 0;
        rival.update();
        assertEquals(-1, rival.velocityY);
        for(int i = 0; i < 10; i++)
            rival.update();
        assertEquals(-5, rival.velocityY);
        rival.stunTimer = 3;
        rival.update();
        rival.update();
        assertEquals(-6, rival.velocityY);
        int worldY = rival.worldY;
        rival.update();
        assertEquals(worldY + 6, rival.worldY);
        rival.update();
        assertEquals(-5, rival.velocityY);
        // With finishProgress 4 past finishTarget 3, the rival eases to -4 and throws one spark.
        RacingCanvas.finishProgress = 4;
        rival.update();
        assertEquals(-4, rival.velocityY);
        assertEquals(1, RacingCanvas.sparkList.size);
    }

    @Test
    public void rivalsCloseBehindTradeSpeedAndSideBySidePush()
    {
        // Back is 18 behind front: front speeds up to -7, back slows to -3 and drops to worldY
        // 124.
        Walker front = new Walker(60, 0, (byte)0, 1, 5);
        Walker back = new Walker(60, 0, (byte)0, 2, 5);
        front.worldY = 100;
        back.worldY = 118;
        front.collide(back);
        assertEquals(-7, front.velocityY);
        assertEquals(-3, back.velocityY);
        assertEquals(124, back.worldY);
        // Side by side at x 60 and 70, nothing moves while fallDepth is -10; at 0, front moves 14
        // left to 46 and back's dx becomes 4.
        back.worldY = 100;
        back.x = 70;
        front.dx = 2;
        front.fallDepth = -10;
        front.collide(back);
        assertEquals(60, front.x);
        front.fallDepth = 0;
        front.collide(back);
        assertEquals(46, front.x);
        assertEquals(4, back.dx);
    }

    /**
     * Counts advance calls until dead, capped at 1000. Each false from advance negates the count,
     * so -11 fits eleven calls with a false only on the last; a positive count means no false or
     * an even number of them.
     */
    static int lifetime(Projectile effect)
    {
        int calls = 0;
        while(!effect.dead && calls < 1000)
        {
            calls++;
            if(!effect.advance())
                calls = -calls;
        }
        return calls;
    }

    @Test
    public void effectsLiveAsLongAsTheirKind()
    {
        // Kind 0 ends on call 11 and kind 3 on call 9, each with a false on its last call; kind 4
        // lasts 10 calls with a positive count.
        assertEquals(-11, lifetime(new Projectile(78, 50, (byte)0)));
        assertEquals(-9, lifetime(new Projectile(78, 50, (byte)3)));
        assertEquals(10, lifetime(new Projectile(78, 50, (byte)4)));
        // Kind 8 sits 22 pixels above the player after each advance and lives 80 calls, the first
        // one included.
        Projectile follower = new Projectile(0, 0, (byte)8);
        follower.advance();
        assertEquals(RacingCanvas.playerX, follower.x);
        assertEquals(RacingCanvas.playerY - 22, follower.y);
        assertEquals(80, lifetime(follower) + 1);
        // Kind 1 at y 230, below screenHeight 220, ends on its first call.
        assertEquals(1, lifetime(new Projectile(78, 230, (byte)1)));
    }
}
