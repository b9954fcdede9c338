/*
 * Tests the game end to end through its Game base. Each test starts the app, feeds a play script
 * of keys, touches, drags and waits, and lets time pass with run. It then checks App state
 * (sprites, tanks, menus, level, preferences, sounds) and, in a few tests, screen pixels. The
 * helpers read the current App, find the menu that is not a battle key menu, count children or
 * physics objects, hold a key down, and find a tank's shell. Tests that use battle first run a
 * fixed script that starts a new game and enters the battle.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.telbevex.tankace.Game;

import java.util.Arrays;

import org.junit.Test;

import v.V3dModel;
import v.Vmenu;
import v.Vphob;
import v.Vsprite;
import v.Vterrain;
import v.Vtext;

// Each job of the game, played through Vapp as a user would
public class GameTest extends Game {
    /**
     * The cast is read afresh on each call because stop followed by start gives a new App, as the
     * preferences test shows by calling app() again.
     */
    App app() {
        return (App) viewport();
    }

    // The menu the game shows that is not one of the battle's key menus
    Vmenu menu() {
        // Only direct children of the App are searched, and the two key menus are skipped; the
        // first other Vmenu wins. With none open the result is null, which the resume test relies
        // on.
        for (Vsprite p = app().m_child; p != null; p = p.m_sibling)
            if (p instanceof Vmenu && p != app().m_menu && p != app().m_menuAim)
                return (Vmenu) p;
        return null;
    }

    /**
     * Counts direct children only, so the items of a root's own children are not included.
     */
    static int items(Vsprite p) {
        int n = 0;
        for (p = p.m_child; p != null; p = p.m_sibling)
            n++;
        return n;
    }

    // A new game as the Allied ace, into the battle
    App battle() throws Exception {
        // The script waits for the title, picks with n and a, then chooses with 5, with a pause
        // after each step.
        start(null);
        play("5000 n 500 a 3000 5 3000");
        return app();
    }

    /**
     * The key stays down for ms of run time, and the release is followed by 40 more so it is
     * handled before the caller's asserts.
     */
    void hold(final int code, final int ms) throws InterruptedException {
        m_view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(ms);
        m_view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        run(40);
    }

    @Test
    public void startShowsTitleThenMapWithFlagsAndOrders() throws Exception {
        start(null);
        run(1000);
        final App a = app();
        // The green byte must exceed the blue by more than 16: the olive the comment names, not a
        // grey or blue point.
        final int title = pixel(a.m_width / 2, a.m_height / 2 - 70);   // the olive title picture
        assertTrue((title >> 8 & 0xff) > (title & 0xff) + 16);
        run(4000);
        int flags = 0;
        // Counts map children whose picture index lies in 30..32; at least three are expected.
        for (Vsprite p = a.m_maps.m_child; p != null; p = p.m_sibling)
            if (p.m_libi >= 30 && p.m_libi <= 32)
                flags++;
        assertTrue(flags >= 3);
        assertNotNull(menu());
        play("n 500 a 1000");
        // The sprite after the maps must move left: its screen x falls within 300 run.
        final Vsprite prompt = a.m_maps.m_sibling;
        final int x = prompt.m_sx;
        // Both readings of every child's alpha go into one buffer, 300 apart, so the two halves
        // can be compared.
        final StringBuilder alphas = new StringBuilder();
        for (Vsprite p = a.m_maps.m_child; p != null; p = p.m_sibling)
            alphas.append(p.m_alpha).append(' ');
        run(300);
        assertTrue(prompt.m_sx < x);
        for (Vsprite p = a.m_maps.m_child; p != null; p = p.m_sibling)
            alphas.append(p.m_alpha).append(' ');
        final String s = alphas.toString(), half = s.substring(0, s.length() / 2);
        // Equal halves would mean no alpha changed between the readings.
        assertNotEquals(half, s.substring(s.length() / 2));   // the front's flags blink
    }

    @Test
    public void mainMenuSetsSoundLevelSideHelpAndExit() throws Exception {
        start(null);
        run(5000);
        final App a = app();
        play("s 300");
        // After s the sound preference reads 1.
        assertEquals(1, a.prefRead(App.PREFS_SOUND));
        play("h 500");
        Vtext help = null;
        // The help text is found as a Vtext taller than the App; if more than one matches, the
        // last one wins.
        for (Vsprite p = a.m_child; p != null; p = p.m_sibling)
            if (p instanceof Vtext && p.m_height > a.m_height)
                help = (Vtext) p;
        final int y = help.m_sy;
        // Key 8 must scroll the help upward, so its screen y falls.
        play("8 300");
        assertTrue(help.m_sy < y);
        play("5 300 a 300 5 300");
        // Closing the help unlinks it from the App.
        assertFalse(help.isLinked());
        play("n 300 l 300 l 300 s 3000");
        // The script that follows should leave difficulty 2 and the Soviet ace, with the Turret2
        // model on the player's turret.
        assertEquals(2, a.m_difficulty);
        assertEquals(App.ACE_SOVIET, a.m_ace);
        assertSame(V3dModel.lookupModel("Turret2"), a.m_tank.m_turret.m_3dmodel);
        play("0 500");
        // With a game running the menu holds six items, one of them Resume.
        assertEquals(6, items(menu()));   // with Resume
        play("e 500");
        // Key e must finish the activity held by the controller.
        assertTrue(m_controller.get().isFinishing());
    }

    @Test
    public void battleShowsTerrainTanksRadarAndStatus() throws Exception {
        final App a = battle();
        assertTrue(a.m_terrain.isLinked() && a.m_tank.isLinked() && a.m_tank2.isLinked());
        assertEquals(4, items(a.m_tank));
        assertEquals(0xFFFFC0C0, a.m_radar.m_child.m_color);
        assertEquals(Tank.m_enemyCount, a.m_oEnemy.getNumber());
        assertEquals(a.m_tank.m_rounds, a.m_oRounds.getNumber());
        // The sky pixel is bluer than it is red. The tank's centre must have red no more than 8
        // below green, which sets it apart from the grass.
        final int sky = pixel(160, 70), tank = pixel(a.m_tank.m_sx0 + a.m_tank.m_sx1 >> 1, a.m_tank.m_sy0 + a.m_tank.m_sy1 >> 1);
        assertTrue((sky & 0xff) > (sky >> 16 & 0xff));
        assertTrue((tank >> 16 & 0xff) > (tank >> 8 & 0xff) - 8);   // olive, not the grass around it
        final Vterrain v = a.m_terrain;
        final int[] ground = v.m_rgb.clone();
        // World units are 16.16, so 4 << 16 moves the view four units in x and back four in z.
        v.setWxyz(v.m_wx + (4 << 16), v.m_wy, v.m_wz - (4 << 16));   // forward where sine equals cosine
        a.render();
        // Moving the view must change the terrain's own pixel buffer.
        assertFalse(Arrays.equals(ground, v.m_rgb));
        v.m_render = true;
        a.redraw(a.m_width >> 1, a.m_height >> 1, a.m_width, a.m_height);
        a.render();
        // After a redraw of only part of the screen, m_render is still set, as the existing
        // comment explains.
        assertTrue(v.m_render);   // only a part of the ground was drawn again
    }

    @Test
    public void drivingFollowsTheGroundAndBurnsFuel() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank;
        final int x = t.m_wx, z = t.m_wz, fuel = t.m_fuel, h = t.m_heading;
        hold(KeyEvent.KEYCODE_DPAD_UP, 2000);
        // In 16.16, 0x10000 is one world unit, so the tank must move more than one unit in two
        // seconds of holding up.
        assertTrue(Vsprite.fdist(t.m_wx - x, t.m_wz - z) > 0x10000);
        assertTrue(t.m_fuel < fuel);
        // The tank must stay within a quarter unit (0x4000) of the ground height under it.
        assertTrue(Math.abs(t.m_wy - Vphob.m_ground.getHeight(t.m_wx, t.m_wz)) < 0x4000);
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 500);
        // Holding left must lower the heading.
        assertTrue(t.m_heading < h);
        t.setWxyz(112 << 16, t.m_wy, 128 << 16);   // facing the river between the fords, which it does not cross
        t.m_heading = 8192;
        hold(KeyEvent.KEYCODE_DPAD_UP, 8000);
        // Eight seconds of driving must leave x below 135 units, so the river is not crossed.
        assertTrue(t.m_wx < 135 << 16);
    }

    @Test
    public void aimTurnsTheTurretAndRaisesTheGun() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank;
        play("9 300");   // the turret turns far enough for the camera to follow
        assertTrue(t.m_aim);
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 1500);
        hold(KeyEvent.KEYCODE_DPAD_UP, 500);
        // Left turns the turret to a negative heading past -5460, and up gives the gun a negative
        // pitch.
        assertTrue(t.m_turret.m_heading < -5460);
        assertTrue(t.m_gun.m_pitch < 0);
        run(500);
        // Camera heading plus hull and turret headings must come within SPINMAX of zero once the
        // camera has followed.
        assertTrue(Math.abs(a.m_heading + t.m_heading + t.m_turret.m_heading) < App.SPINMAX);   // the camera follows the turret
        play("9 300");
        assertFalse(t.m_aim);
    }

    /**
     * Walks the physics list for the first Shell whose origin is the given tank; returns null if
     * none.
     */
    Shell shell(final App a, final Tank from) {
        for (Vphob p = a.m_physics.m_all; p != null; p = p.m_next)
            if (p instanceof Shell && ((Shell) p).m_origin == from)
                return (Shell) p;
        return null;
    }

    /**
     * Counts objects of class c, subclasses included, in the physics list.
     */
    int count(final App a, final Class<?> c) {
        int n = 0;
        for (Vphob p = a.m_physics.m_all; p != null; p = p.m_next)
            if (c.isInstance(p))
                n++;
        return n;
    }

    @Test
    public void fireFliesFallsLeavesTracersExplodesAndDigs() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank;
        // Turning first keeps the shell clear of the enemy, so it lands and digs.
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 1000);   // away from the enemy
        final int rounds = t.m_rounds;
        play("5 80");
        assertEquals(rounds - 1, t.m_rounds);
        final Shell s = shell(a, t);
        assertTrue(count(a, Flash.class) > 0);
        // The vertical speed falls over 200 run, showing gravity at work.
        final int vy = s.m_velocity.m_y;
        run(200);
        assertTrue(s.m_velocity.m_y < vy);
        assertTrue(count(a, Tracer.class) > 0);
        // Polls at most 100 times 40, four seconds of run, until the shell is grounded.
        for (int i = 0; i < 100 && !s.m_grounded; i++)
            run(40);
        final int h = Vphob.m_ground.getHeight(s.m_wx, s.m_wz);
        run(2000);
        assertFalse(s.isLinked());   // exploded
        // The ground under the burst must be lower than before it.
        assertTrue(Vphob.m_ground.getHeight(s.m_wx, s.m_wz) < h);
        // The free flash is taken before the next shot, so the shot must link that same object.
        final Flash f = Flash.m_free;
        play("5 80");
        assertTrue(f.isLinked());   // a finished flash is used again
    }

    @Test
    public void hitsDamageAndDestroyTheEnemy() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank, e = a.m_tank2;
        final int enemies = Tank.m_enemyCount;
        for (int i = 0; i < 2; i++) {
            // The enemy is put 12 units ahead: x gains the sine of the heading and z loses the
            // cosine, the forward direction these tests use throughout.
            e.setWxyz(t.m_wx + Vsprite.fsin(t.m_heading) * 12, t.m_wy, t.m_wz - Vsprite.fcos(t.m_heading) * 12);
            play("5 400");
            if (i == 0)
                assertEquals(1, e.m_damage);
            run(600);
        }
        assertEquals(enemies - 1, Tank.m_enemyCount);
    }

    @Test
    public void theEnemyMovesFiresAndComesBack() throws Exception {
        final App a = battle();
        final Tank e = a.m_tank2;
        final int x = e.m_wx, z = e.m_wz, enemies = Tank.m_enemyCount;
        boolean fired = false;
        // Polls for up to 300 steps of 100 run, thirty seconds in all, for a shell fired by the
        // enemy.
        for (int i = 0; i < 300 && !fired; i++) {
            run(100);
            fired = shell(a, e) != null;
        }
        assertTrue(fired);
        assertTrue(e.m_wx != x || e.m_wz != z);
        // Damage at its maximum must unlink the enemy within 200 run. After six seconds it is
        // linked again, with one fewer enemy in the count.
        e.m_damage = e.m_damageMax;
        run(200);
        assertFalse(e.isLinked());
        run(6000);
        assertTrue(e.isLinked());
        assertEquals(enemies - 1, Tank.m_enemyCount);
    }

    @Test
    public void viewSwitchesToTheOverheadMapAndBack() throws Exception {
        final App a = battle();
        // Key 3 switches to the overhead map, with pitch -8192, and the player's tank still in
        // view; pressing it again returns to the terrain.
        play("3 300");
        assertTrue(a.m_overhead.isLinked() && !a.m_terrain.isLinked());
        assertEquals(-8192, a.m_pitch);
        assertTrue(a.visible(a.m_tank));
        play("3 300");
        assertTrue(a.m_terrain.isLinked() && !a.m_overhead.isLinked());
    }

    @Test
    public void menuKeyOpensTheMainMenuAndResumes() throws Exception {
        final App a = battle();
        // MENU opens the six-item main menu. Key r closes it and hides the key menu; key 0 brings
        // the key menu and overlay back.
        play("MENU 300");
        assertEquals(6, items(menu()));
        play("r 300");
        assertEquals(null, menu());
        assertFalse(a.m_menuShow);
        play("0 300");
        assertTrue(a.m_menuShow && a.m_overlay.isLinked());
    }

    @Test
    public void winningLosingAndTheLastLevelChangeTheLevel() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank, e = a.m_tank2;
        // With three enemies set, destroying one leaves two, and none returns on this bank until
        // the tank crosses the ford.
        Tank.m_enemyCount = 3;
        e.m_damage = e.m_damageMax;
        run(6000);
        assertFalse(e.isLinked());   // two left: none comes back on this bank
        t.setWxyz(112 << 16, t.m_wy, 88 << 16);   // over the first ford onto the far bank
        t.m_heading = 8192;
        hold(KeyEvent.KEYCODE_DPAD_UP, 12000);
        assertTrue(t.m_wx > 150 << 16 && t.isLinked() && t.m_damage < Tank.MAX_DAMAGE);
        // Each pass waits up to ten seconds for the enemy to return, expects it one hit from
        // destruction, then destroys it, so the count reaches 0.
        for (int i = 2; i > 0; i--) {
            for (int j = 0; j < 100 && !e.isLinked(); j++)
                run(100);
            assertEquals(e.m_damageMax - 1, e.m_damage);   // back beyond the far edge, one hit from the end
            e.setWxyz(t.m_wx + Vsprite.fsin(t.m_heading) * 12, t.m_wy, t.m_wz - Vsprite.fcos(t.m_heading) * 12);
            play("5 400");
            assertEquals(i - 1, Tank.m_enemyCount);
        }
        run(5000);
        assertEquals(4, a.m_level);   // the Allied front moves on
        assertNotNull(a.m_maps);
        play("5 3000");
        // The player's tank at MAX_DAMAGE must still move the level on, to 5.
        a.m_tank.m_damage = Tank.MAX_DAMAGE;
        run(5000);
        assertEquals(5, a.m_level);
        play("5 3000");
        a.m_level = 1;
        Tank.m_enemyCount = 0;
        // Level 1 with no enemies leads to the game-over picture 43 as the first child; choosing
        // again resets the level to 0.
        play("5000 5 1000");
        assertEquals(43, a.m_child.m_libi);   // game over
        play("5 1000");
        assertEquals(0, a.m_level);
    }

    @Test
    public void preferencesKeepTheGameAndResumeTheBattleWhereItWas() throws Exception {
        App a = battle();
        // Turns the sound on through the menu and resumes before driving.
        play("0 300 s 300 r 300");
        hold(KeyEvent.KEYCODE_DPAD_UP, 1000);
        // Positions are compared with >> 15, which drops the low bits of the 16.16 values, so
        // small differences after restoring do not count.
        final int x = a.m_tank.m_wx >> 15, z = a.m_tank.m_wz >> 15;
        stop();
        start(null);
        // After a new start, r resumes the saved battle with its sound, ace, level and tank
        // position.
        play("5000 r 3000");
        a = app();
        assertEquals(1, a.prefRead(App.PREFS_SOUND));
        assertEquals(App.ACE_ALLIED, a.m_ace);
        assertEquals(5, a.m_level);
        assertTrue(a.m_tank.isLinked());
        assertEquals(x, a.m_tank.m_wx >> 15);
        assertEquals(z, a.m_tank.m_wz >> 15);
    }

    @Test
    public void pauseHoldsTheGameAndResizeLaysItOut() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank;
        // The tank is set to full speed before the pause, so any movement while paused would show.
        t.m_vel = Tank.SPEEDMAX;
        m_controller.pause();
        final int x = t.m_wx, z = t.m_wz;
        run(1000);
        assertTrue(x == t.m_wx && z == t.m_wz);
        m_controller.resume();
        run(500);
        assertTrue(x != t.m_wx || z != t.m_wz);
        play("size:480,320 300");
        assertEquals(480, a.m_width);
        // After resizing to 480 wide, the radar's left edge in pixels must be 480 - 64 - 4.
        assertEquals(480 - 64 - 4, a.m_radar.m_sx >> 15);
    }

    @Test
    public void touchTrackballDragAndBackKeyReachTheGame() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank;
        final int rounds = t.m_rounds;
        // Finds the fire square, id '5', in the key menu and touches 8 pixels below its centre.
        Vsprite fire = a.m_menu.m_child;
        while (fire.m_id != '5')
            fire = fire.m_sibling;
        play("touch:" + (fire.m_sx0 + fire.m_sx1 >> 1) + "," + ((fire.m_sy0 + fire.m_sy1 >> 1) + 8) + " 300");
        assertEquals(rounds - 1, t.m_rounds);
        // CENTER and ENTER each fire one more round, three rounds in all.
        play("1000 CENTER 1000 ENTER 1000");
        assertEquals(rounds - 3, t.m_rounds);
        // With aim on, a trackball move to negative x turns the turret to a negative heading.
        play("9 300 trackball:-3,0 300");
        assertTrue(t.m_turret.m_heading < 0);
        play("BACK 300");
        assertNotNull(menu());
        play("h 500");
        // Here the help is the first App child taller than the App. A drag of -100 in y must
        // scroll it up.
        Vsprite help = a.m_child;
        while (help.m_height <= a.m_height)
            help = help.m_sibling;
        final int y = help.m_sy;
        play("drag:100,300,0,-100 300");
        assertTrue(help.m_sy < y);
    }

    @Test
    public void soundsPlayOnTheirEventsAndNoneWhenOff() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank, e = a.m_tank2;
        // Both music tracks must have played by the time the battle is on.
        assertTrue(played("music3") && played("music2"));
        for (int i = 0; i < 2; i++) {
            e.setWxyz(t.m_wx + Vsprite.fsin(t.m_heading) * 12, t.m_wy, t.m_wz - Vsprite.fcos(t.m_heading) * 12);
            play("5 1000");
        }
        assertTrue(played("shoot") && played("hit") && played("stinger"));
        // This script must play the turret, motor, miss and stinger5 sounds.
        play("9 300 4 300 2 300 9 300 5 3000");
        assertTrue(played("stinger5") && played("turret2") && played("motor") && played("miss"));
        run(5000);
        // Four units ahead is close enough for driving forward to collide.
        e.setWxyz(t.m_wx + Vsprite.fsin(t.m_heading) * 4, t.m_wy, t.m_wz - Vsprite.fcos(t.m_heading) * 4);
        hold(KeyEvent.KEYCODE_DPAD_UP, 1000);
        assertTrue(played("collide"));
        // Sound is turned off and the record of played sounds cleared, so a shot must play no
        // shoot.
        play("0 300 s 300 r 300");
        forgetSounds();
        play("5 1000");
        assertFalse(played("shoot"));
    }

    @Test
    public void theSupplyTruckStaysBehindTheLiteCheckButKeepsItsRules() throws Exception {
        final App a = battle();
        final Truck k = a.m_truck;
        // eval must be true, and the truck must be absent from the physics list.
        assertTrue(a.eval());
        for (Vphob p = a.m_physics.m_all; p != null; p = p.m_next)
            assertTrue(p != k);
        k.redeploy();
        // After redeploy, m_resupply is -1. It stays -1 after the first contact, becomes 5 after
        // the second, and is left alone once set.
        assertEquals(-1, k.m_resupply);
        k.collisionCheckObject(a.m_tank, 1000);
        assertEquals(-1, k.m_resupply);   // not yet tilted far enough
        k.collisionCheckObject(a.m_tank, 1000);
        assertEquals(5, k.m_resupply);
        k.m_resupply = 4;
        k.collisionCheckObject(a.m_tank, 1000);
        assertEquals(4, k.m_resupply);   // once a deployment
        final Tank t = a.m_tank;
        t.m_rounds = 0;   // the player needs supplies
        // The tank is placed at x 255 units, by the east edge.
        t.m_wx = 255 << 16;   // by the east edge, where the front's side lets spots fall off the map
        k.m_resupply = 0;
        boolean deployed = false;
        // Twenty forced deployments, each with damage -1 and the timer preset. Any that succeeds
        // must land within 0..1 << 24, 256 units in 16.16 on each axis, and is then taken off.
        for (int i = 0; i < 20; i++) {
            k.m_damage = -1;
            k.m_timer = 327680;
            k.prestep(0);
            if (k.m_damage == 0) {
                deployed = true;
                assertTrue(k.m_wx >= 0 && k.m_wx < 1 << 24 && k.m_wz >= 0 && k.m_wz < 1 << 24);
                k.off();
            }
        }
        assertTrue(deployed);
    }

    @Test
    public void theGroundInFrontHidesATankByTheDepthInTheScreen() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank, e = a.m_tank2;
        e.setWxyz(t.m_wx + Vsprite.fsin(t.m_heading) * 12, t.m_wy, t.m_wz - Vsprite.fcos(t.m_heading) * 12);
        run(40);
        final Vsprite p = e.m_turret;
        // i indexes the pixel at the enemy turret's centre in the row-major buffer; x indexes the
        // same column in the top row.
        final int x = p.m_sx0 + p.m_sx1 >> 1, i = a.m_width * (p.m_sy0 + p.m_sy1 >> 1) + x;
        a.m_rgb[x] = 0xff000000;
        a.m_rgb[i] = 0x01000000;   // something near the camera in front of it
        // By the existing comments, a low top byte at the turret's centre means something near the
        // camera, so the enemy is hidden. With 0xff there it shows, and the top-row value is then
        // of no account.
        assertFalse(e.anybodyLooking());
        a.m_rgb[x] = 0x01000000;
        a.m_rgb[i] = 0xff000000;   // sky behind it
        assertTrue(e.anybodyLooking());
    }
}
