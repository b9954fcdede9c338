package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.telbevex.tankace.Game;

import org.junit.Test;

import v.V3dModel;
import v.Vmenu;
import v.Vphob;
import v.Vsprite;
import v.Vtext;

// Each job of the game, played through Vapp as a user would
public class GameTest extends Game {
    App app() {
        return (App) viewport();
    }

    // The menu the game shows that is not one of the battle's key menus
    Vmenu menu() {
        for (Vsprite p = app().m_child; p != null; p = p.m_sibling)
            if (p instanceof Vmenu && p != app().m_menu && p != app().m_menuAim)
                return (Vmenu) p;
        return null;
    }

    static int items(Vsprite p) {
        int n = 0;
        for (p = p.m_child; p != null; p = p.m_sibling)
            n++;
        return n;
    }

    // A new game as the Allied ace, into the battle
    App battle() throws Exception {
        start(null);
        play("5000 n 500 a 3000 5 3000");
        return app();
    }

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
        final int title = pixel(a.m_width / 2, a.m_height / 2 - 70);   // the olive title picture
        assertTrue((title >> 8 & 0xff) > (title & 0xff) + 16);
        run(4000);
        int flags = 0;
        for (Vsprite p = a.m_maps.m_child; p != null; p = p.m_sibling)
            if (p.m_libi >= 30 && p.m_libi <= 32)
                flags++;
        assertTrue(flags >= 3);
        assertNotNull(menu());
        play("n 500 a 1000");
        final Vsprite prompt = a.m_maps.m_sibling;
        final int x = prompt.m_sx;
        final StringBuilder alphas = new StringBuilder();
        for (Vsprite p = a.m_maps.m_child; p != null; p = p.m_sibling)
            alphas.append(p.m_alpha).append(' ');
        run(300);
        assertTrue(prompt.m_sx < x);
        for (Vsprite p = a.m_maps.m_child; p != null; p = p.m_sibling)
            alphas.append(p.m_alpha).append(' ');
        final String s = alphas.toString(), half = s.substring(0, s.length() / 2);
        assertNotEquals(half, s.substring(s.length() / 2));   // the front's flags blink
    }

    @Test
    public void mainMenuSetsSoundLevelSideHelpAndExit() throws Exception {
        start(null);
        run(5000);
        final App a = app();
        play("s 300");
        assertEquals(1, a.prefRead(App.PREFS_SOUND));
        play("h 500");
        Vtext help = null;
        for (Vsprite p = a.m_child; p != null; p = p.m_sibling)
            if (p instanceof Vtext && p.m_height > a.m_height)
                help = (Vtext) p;
        final int y = help.m_sy;
        play("8 300");
        assertTrue(help.m_sy < y);
        play("5 300 a 300 5 300");
        assertFalse(help.isLinked());
        play("n 300 l 300 l 300 s 3000");
        assertEquals(2, a.m_difficulty);
        assertEquals(App.ACE_SOVIET, a.m_ace);
        assertSame(V3dModel.lookupModel("Turret2"), a.m_tank.m_turret.m_3dmodel);
        play("0 500");
        assertEquals(6, items(menu()));   // with Resume
        play("e 500");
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
        final int sky = pixel(160, 70), tank = pixel(a.m_tank.m_sx0 + a.m_tank.m_sx1 >> 1, a.m_tank.m_sy0 + a.m_tank.m_sy1 >> 1);
        assertTrue((sky & 0xff) > (sky >> 16 & 0xff));
        assertTrue((tank >> 16 & 0xff) > (tank >> 8 & 0xff) - 8);   // olive, not the grass around it
    }

    @Test
    public void drivingFollowsTheGroundAndBurnsFuel() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank;
        final int x = t.m_wx, z = t.m_wz, fuel = t.m_fuel, h = t.m_heading;
        hold(KeyEvent.KEYCODE_DPAD_UP, 2000);
        assertTrue(Vsprite.fdist(t.m_wx - x, t.m_wz - z) > 0x10000);
        assertTrue(t.m_fuel < fuel);
        assertTrue(Math.abs(t.m_wy - Vphob.m_ground.getHeight(t.m_wx, t.m_wz)) < 0x4000);
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 500);
        assertTrue(t.m_heading < h);
    }

    @Test
    public void aimTurnsTheTurretAndRaisesTheGun() throws Exception {
        final App a = battle();
        final Tank t = a.m_tank;
        play("9 300");   // the turret turns far enough for the camera to follow
        assertTrue(t.m_aim);
        hold(KeyEvent.KEYCODE_DPAD_LEFT, 1500);
        hold(KeyEvent.KEYCODE_DPAD_UP, 500);
        assertTrue(t.m_turret.m_heading < -5460);
        assertTrue(t.m_gun.m_pitch < 0);
        run(500);
        assertTrue(Math.abs(a.m_heading + t.m_heading + t.m_turret.m_heading) < App.SPINMAX);   // the camera follows the turret
        play("9 300");
        assertFalse(t.m_aim);
    }
}
