package v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import org.junit.Test;

public class VswfTest {
    static final int U = 0x10000; // one world unit: 2 map pixels

    // The shipped layout: a river at x 122..134 units between grassy banks, hills, heights from colours.
    @Test
    public void layoutMapsColoursHeightsAndCraters() {
        Vdisplay d = (Vdisplay) Proxy.newProxyInstance(Vdisplay.class.getClassLoader(),
            new Class<?>[] {Vdisplay.class}, (p, m, a) -> {
                if (!m.getName().equals("open"))
                    throw new UnsupportedOperationException();
                return new FileInputStream("src/main/res/raw/" + ((String) a[0]).substring(1));
            });
        VpolyTerrain map = new VpolyTerrain();
        new Vswf().make(d, map, "layout", 512, 512, 13007, 64, 0);
        map.m_color[0] = map.m_color[1]; // as App.initTerrain
        int grass = 0x003000;
        assertEquals(grass, map.m_color[1] & 0xffffff);
        assertEquals(0x000010, map.getRgb(128 * U, 200 * U) & 0xffffff); // water, blue only
        assertEquals(grass, map.getRgb(40 * U, 200 * U) & 0xffffff); // west start area
        assertEquals(grass, map.getRgb(200 * U, 200 * U) & 0xffffff); // east start area
        // far east: a hill top that the old x mask (32 px wide) read as grass
        assertEquals(0x580000, map.getRgb(215 * U, 140 * U) & 0xffffff);

        map.makeHeight();
        assertEquals(0x30 << 12, map.getHeight(40 * U, 200 * U));
        assertEquals(0x30 << 12, map.getHeight(200 * U, 200 * U));
        assertEquals(0x10 << 12, map.getHeight(128 * U, 200 * U));
        int h0 = map.getHeight(40 * U, 200 * U);
        assertTrue(map.makeHole(40 * U, h0, 200 * U, 2 * U));
        assertEquals(h0 - 2 * U, map.getHeight(40 * U, 200 * U)); // the crater is r deep at its centre
        Vterrain t = new Vterrain(2, 2, true);
        t.m_contour = map;
        t.makeSpire(200 * U, 200 * U, 5 << 12);
        assertEquals(0x35 << 12, map.getHeight(200 * U, 200 * U)); // raised by the added amount
    }
}
