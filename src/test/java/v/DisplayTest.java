/*
 * Checks that the bundled pictures, a font and the help text load through an Android-backed
 * display under Robolectric. Pictures are judged by their size and by the colour or alpha of
 * single pixels. The font is then made the text default before the help text is read, and the
 * help's height is measured in lines of that font.
 */
package v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telbevex.tankace.Vview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The data the engine opens, decoded through the Android display
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /**
     * Reads one 8-bit channel of the centre pixel, where shift 16, 8 and 0 pick red, green and
     * blue. For a 64x64 picture the index is 32*64+32 = 2080.
     */
    static int channel(final Vpicture p, final int shift) {
        return p.m_rgb[(p.m_height >> 1) * p.m_width + (p.m_width >> 1)] >> shift & 0xff;
    }

    @Test
    public void picturesFontsAndHelpLoadThroughVview() {
        final Vdisplay d = new Vview(Robolectric.buildActivity(Activity.class).get(), "v.Viewport");
        final Vilib lib = new Vilib(d, "app");
        final Vpicture water = lib.loadPicture(0), grass = lib.loadPicture(2), shell = lib.loadPicture(17);
        assertEquals(64, water.m_width);
        assertEquals(64, water.m_height);
        assertTrue(channel(water, 0) > channel(water, 16) + 64);   // blue
        assertTrue(channel(grass, 8) > channel(grass, 16) + 32);   // green
        assertEquals(16, shell.m_width);
        assertEquals(0, shell.m_rgb[0] >>> 24);                    // transparent around the dot
        // Index 8*16+8 is the centre of the 16-pixel-wide shell. The unsigned shift keeps the
        // alpha byte in the range 0..255.
        assertEquals(255, shell.m_rgb[8 * 16 + 8] >>> 24);
        assertEquals(320, lib.loadPicture(42).m_width);
        assertEquals(160, lib.loadPicture(50).m_height);
        assertNull(lib.loadPicture(47));
        final Vfont f = new Vfont();
        assertTrue(f.open(d, "f13.bin"));
        Vtext.setFontDefault(f);
        final Vtext help = new Vtext();
        // The help text is given a width of 228 and a height of 0. The check below expects the
        // file to fill more than 20 lines of the font's height.
        help.setWidthHeight(228, 0);
        help.setFile(d, "help.txt");
        assertTrue(help.getHeight() > 20 * f.getHeight());
    }
}
