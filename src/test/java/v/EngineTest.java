package v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;

// The rules the game's jobs rest on: fixed point, matrices, physics, rendering, keys and menus
public class EngineTest {
    @Test
    public void fixedPointAgreesWithMath() {
        for (final int a : new int[] {0, 1000, 4096, 8192, 12345, -20000}) {
            assertEquals(Math.sin(a * Math.PI / 16384) * 32768, Vsprite.fsin(a), 1);
            assertEquals(Math.cos(a * Math.PI / 16384) * 32768, Vsprite.fcos(a), 1);
        }
        assertEquals(8192, Vsprite.fatan2(5, 0));
        assertEquals(16384, Math.abs(Vsprite.fatan2(0, -5)));
        assertEquals(4096, Vsprite.fatanh(3, 3));
        assertEquals(Math.asin(0.5) * 16384 / Math.PI, Vsprite.fasin(16384), 1);
        assertEquals(50000, Vsprite.fdist(30000, 40000));
        assertEquals(32768, Vsprite.fsqrtl(32768));
        assertEquals(0, Vsprite.fsqrtl(-5));
        assertEquals(3 << 15, Vsprite.fmul(6 << 15, 16384));
        assertEquals(12 << 15, Vsprite.fdiv(6 << 15, 16384));
        assertEquals(0xff004000, Vsprite.bilurpRgb(0xff000000, 0xff008000, 16384));
        assertEquals(0x40, Vsprite.bilurpRgb(0, 0x80, 16384));
        for (int i = 0; i < 100; i++) {
            final int r = Vsprite.franRange(-3, 3);
            assertTrue(r >= -3 && r <= 3);
        }
    }

    @Test
    public void matricesApplyEachTransformAfterThoseBefore() {
        final Vmat m = new Vmat();
        final Vector v = new Vector();
        m.rotateX(2048);   // a positive pitch tips the nose (-z) down, and m_32 is its sine
        v.set(0, 0, -32768);
        m.rotate(v);
        assertTrue(v.m_y < 0);
        assertEquals(Vsprite.fsin(2048), m.m_32);
        m.identity();
        m.rotateY(8192);   // heading 8192 faces +x
        m.translate(1 << 16, 0, 0);
        v.set(0, 0, -32768);
        m.transform(v);
        assertEquals((1 << 16) + 32768, v.m_x, 1);
        m.rotateInverse(v, v);
        final Vmat barrel = new Vmat(), tank = new Vmat(), both = new Vmat();
        barrel.rotateX(1000);
        tank.rotateY(3000);
        both.set(barrel);
        both.multiply(tank);
        final Vmat direct = new Vmat();
        direct.rotateX(1000);
        direct.rotateY(3000);
        assertEquals(direct.m_32, both.m_32);
        assertEquals(direct.m_13, both.m_13);
        v.set(3000, 4000, 0);
        v.normalize();
        assertEquals(32768 * 3 / 5, v.m_x, 1);
        assertEquals(32768, v.dotProduct(v), 8);
    }

    static class Ball extends Vphob {
        boolean m_done, m_hit, m_post;

        @Override
        public void poststep() {
            m_post = true;
        }

        @Override
        public boolean prestep(final int dt) {
            return !m_done;
        }

        @Override
        public int collisionCheckObject(final Vphob other, final int dt) {
            m_hit = true;
            return dt;
        }
    }

    @Test
    public void physicsStepsMovesCollidesAndDrops() {
        final Vphysics ph = new Vphysics();
        final Ball a = new Ball(), b = new Ball(), c = new Ball();
        a.m_gravity = -(2 << 16);
        a.setVelocity(1 << 16, 0, 0);
        a.m_radius = b.m_radius = 1 << 16;
        b.m_wx = 1 << 16;
        c.m_wx = 10 << 16;
        c.m_radius = 1 << 16;
        ph.add(a);
        ph.add(b);
        ph.add(b);
        ph.add(c);
        assertSame(c, ph.m_all);   // newest first, each once
        ph.step(1000);   // one second
        assertEquals(-(2 << 16), a.m_velocity.m_y);
        assertEquals(1 << 16, a.m_wx);
        assertEquals(-(2 << 16), a.m_wy);
        assertTrue(b.m_hit && !a.m_hit && !c.m_hit);   // the newer of a close pair is told
        final Ball parked = new Ball();
        parked.setWxyz(Integer.MAX_VALUE, 5, 5);
        parked.m_gravity = -(2 << 16);
        ph.add(parked);
        ph.step(10);
        assertTrue(a.m_post && !parked.m_post);   // parked objects wait untouched
        assertEquals(5, parked.m_wy);
        c.m_done = true;
        parked.m_done = true;
        ph.step(10);
        assertSame(b, ph.m_all);
        ph.removeAll(a);
        assertSame(a, ph.m_all);
        assertNull(a.m_next);
    }

    // A screen whose display opens the raw files and counts what it is given to show
    static Viewport screen(final int w, final int h, final int[] shown) {
        final Viewport vp = new Viewport();
        vp.init((Vdisplay) Proxy.newProxyInstance(Vdisplay.class.getClassLoader(), new Class<?>[] {Vdisplay.class},
            (p, m, a) -> {
                if (m.getName().equals("open"))
                    return new FileInputStream("src/main/res/raw/" + ((String) a[0]).substring(1));
                if (m.getName().startsWith("redraw"))
                    shown[0]++;
                return m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == boolean.class ? (Object) false : null;
            }));
        vp.setWidthHeight(w, h);
        return vp;
    }

    @Test
    public void viewportDrawsWhatChangedFarthestFirst() {
        final int[] shown = new int[1];
        final Viewport vp = screen(40, 30, shown);
        assertTrue(vp.screenResize());
        assertFalse(vp.screenResize());
        final Vsprite far = new Vsprite(), near = new Vsprite();
        far.setWidthHeight(20, 20);
        far.setColor(0xffff0000);
        far.setZ(5);
        near.setWidthHeight(10, 10);
        near.setXyi(5, 5);
        near.setColor(0xff00ff00);
        vp.add(near);
        vp.add(far);
        vp.render();
        assertEquals(0xff00ff00, vp.m_rgb[6 * 40 + 6]);
        assertEquals(0xffff0000, vp.m_rgb[1 * 40 + 1]);
        assertEquals(0xff000000, vp.m_rgb[25 * 40 + 30]);
        vp.render();
        assertEquals(1, shown[0]);   // nothing changed, nothing shown
        near.off();
        vp.render();
        assertEquals(0xffff0000, vp.m_rgb[6 * 40 + 6]);
        vp.redraw(0, 0, 4, 4);
        vp.redraw(2, 2, 8, 8);
        vp.redraw(20, 20, 30, 30);
        assertEquals(8, vp.m_upn);   // overlapping rectangles merge
        assertEquals(8, vp.m_up[2]);
        vp.keyDownSys('2');
        vp.keyAddSys('\u0001');
        assertTrue(vp.keyDown('2'));
        vp.keyUpSys('2');
        assertFalse(vp.keyDown('2'));
        assertEquals('2', vp.keyGet());
        assertEquals('\u0001', vp.keyGet());
        assertEquals('\0', vp.keyGet());
    }

    @Test
    public void menuKeysMoveChooseAndPassTheRest() {
        final Viewport vp = screen(200, 200, new int[1]);
        final Vfont f = new Vfont();
        assertTrue(f.open(vp.m_display, "f10.bin"));
        assertFalse(new Vfont().open(vp.m_display, "f99.bin"));
        Vtext.setFontDefault(f);
        final Vmenu m = new Vmenu();
        m.add("New Game");
        m.add("Help");
        m.add("Exit");
        m.select('H');
        assertEquals(1, m.selectedOrdinal());
        assertEquals('\0', m.key('\u0004', 0, 0));
        assertEquals('E', m.key('5', 0, 0));
        assertEquals('N', m.key('n', 0, 0));
        assertEquals('\b', m.key('\b', 0, 0));
        vp.add(m);
        vp.render();
        final Vsprite help = m.m_child.m_sibling;
        assertEquals('H', m.key('\u0005', help.m_sx0 + 2, help.m_sy0 + 2));
        assertEquals("Help", m.getSelectedText().m_text);
    }
}
