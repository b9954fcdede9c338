package v;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A numbered picture library. Picture i is in the raw file name + min(i / 10, 4), a run of records
 * (int index, int width, int height, int length, then length bytes of PNG) until the end.
 */
public class Vilib {
    final Vdisplay m_display;
    final String m_name;
    final Vpicture[] m_pictures = new Vpicture[64];

    public Vilib(final Vdisplay display, final String name) {
        m_display = display;
        m_name = name;
    }

    public void deletePicture(final int i) {
        m_pictures[i] = null;
    }

    // Decodes picture i once and keeps it; null when the library has no such picture
    Vpicture loadPicture(final int i) {
        Vpicture p = m_pictures[i];
        if (p != null)
            return p;
        try {
            final DataInputStream in = new DataInputStream(m_display.open("/" + m_name + Math.min(i / 10, 4) + ".bin"));
            try {
                while (true) {
                    final int index = in.readInt(), w = in.readInt(), h = in.readInt();
                    final byte[] png = new byte[in.readInt()];
                    in.readFully(png);
                    if (index == i) {
                        p = new Vpicture();
                        p.m_width = w;
                        p.m_height = h;
                        p.m_rgb = new int[w * h];
                        if (!m_display.getImage(png, 0, png.length, w, h, p.m_rgb, 0))
                            return null;
                        return m_pictures[i] = p;
                    }
                }
            } finally {
                in.close();
            }
        } catch (final EOFException e) {
            return null;
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Draws picture libi with its top-left at the 15-bit (x, y), scaled by the 15-bit scale, inside
     * the pixel clip cx0..cx1 x cy0..cy1, blended by alpha (0x8000 opaque), leaving transparent
     * pixels out. A depth z above 0 hides it behind nearer pixels (a smaller alpha byte) and is
     * written as the new depth.
     */
    void drawPicture(final int libi, final int[] rgb, final int width, final int height, final int cx0, final int cy0,
                     final int cx1, final int cy1, final int x, final int y, final int scale, final int z, final int alpha) {
        final Vpicture p = loadPicture(libi);
        if (p == null || scale <= 0)
            return;
        final int[] src = p.m_rgb;
        final int[] us = new int[cx1 - cx0];
        for (int i = cx0; i < cx1; i++)
            us[i - cx0] = (int) ((((long) i << 15) + 16384 - x) / scale);
        for (int j = cy0; j < cy1; j++) {
            final int v = (int) ((((long) j << 15) + 16384 - y) / scale);
            if (v < 0 || v >= p.m_height)
                continue;
            for (int i = cx0, d = j * width + cx0; i < cx1; i++, d++) {
                final int u = us[i - cx0];
                if (u < 0 || u >= p.m_width)
                    continue;
                final int s = src[v * p.m_width + u];
                final int dst = rgb[d];
                int a = (s >>> 24) * alpha >> 15;
                if (a == 0 || z > (dst >>> 24))
                    continue;
                if (a > 255)
                    a = 255;
                final int da = z > 0 ? z << 24 : dst & 0xff000000;
                rgb[d] = da | Vsprite.bilurpRgb(dst, s, (a << 15) / 255) & 0xffffff;
            }
        }
    }
}
