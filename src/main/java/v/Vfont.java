package v;

import java.io.IOException;
import java.io.InputStream;

/**
 * An anti-aliased bitmap font, read from a raw file (f10, f13, f16).
 *
 * File format, bytes unsigned unless noted: a header of height, ascent (the baseline row),
 * first character and count; then, for each character in turn, its advance, x offset (signed),
 * bitmap width w, and height*w alpha bytes, row by row.
 */
public class Vfont {
    public int m_tab;       // tab stop, pixels
    int m_height;           // line height, pixels
    int m_first;            // first character
    int m_count;            // number of characters
    int[] m_offset;         // per character: where its record starts in m_data
    byte[] m_data;          // the file

    /**
     * Loads a font through the display, as "/" + name.
     *
     * @return false if the file is missing or malformed
     */
    public boolean open(Vdisplay d, String name) {
        m_count = 0;
        try {
            byte[] data = read(d, name);
            int h = data[0] & 0xff;
            int n = data[3] & 0xff;
            int[] offset = new int[n];
            int p = 4;
            for (int i = 0; i < n; i++) {
                offset[i] = p;
                p += 3 + (data[p + 2] & 0xff) * h;
            }
            if (p > data.length)
                return false;
            m_data = data;
            m_offset = offset;
            m_height = h;
            m_first = data[2] & 0xff;
            m_count = n;
            m_tab = 7 * charWidth('0');
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads the whole of file "/" + name through the display. */
    static byte[] read(Vdisplay d, String name) throws IOException {
        InputStream in = d.open("/" + name);
        try {
            byte[] buf = new byte[4096];
            int n = 0, r;
            while ((r = in.read(buf, n, buf.length - n)) > 0)
                if ((n += r) == buf.length) {
                    byte[] grown = new byte[n << 1];
                    System.arraycopy(buf, 0, grown, 0, n);
                    buf = grown;
                }
            byte[] result = new byte[n];
            System.arraycopy(buf, 0, result, 0, n);
            return result;
        } finally {
            in.close();
        }
    }

    /** @return the line height in pixels */
    public int getHeight() {
        return m_height;
    }

    /** @return the advance of c in pixels; 0 if the font has no glyph for it */
    int charWidth(char c) {
        int i = c - m_first;
        if (i < 0 || i >= m_count)
            return 0;
        return m_data[m_offset[i]] & 0xff;
    }

    /** @return the width of s in pixels, with tab stops counted from its start */
    int stringWidth(String s, int start, int end) {
        int x = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\t')
                x = tab(x);
            else
                x += charWidth(c);
        }
        return x;
    }

    /** @return the next tab stop after x (pixels from the line start) */
    int tab(int x) {
        if (m_tab <= 0)
            return x;
        return (x / m_tab + 1) * m_tab;
    }

    /**
     * Draws c with its line's top-left at (x, y), blending color by the glyph's alpha times
     * alpha (15-bit) and the colour's own alpha byte, clipped to [x0,x1) x [y0,y1). The
     * destination's alpha byte (its depth) is kept.
     *
     * @return the advance in pixels
     */
    int drawChar(int[] rgb, int stride, int x, int y, char c, int color, int alpha,
                 int x0, int y0, int x1, int y1) {
        int i = c - m_first;
        if (i < 0 || i >= m_count)
            return 0;
        byte[] data = m_data;
        int p = m_offset[i];
        int gx = x + data[p + 1];
        int w = data[p + 2] & 0xff;
        int a = (((color >>> 24) * alpha) >> 15) + 1;   // 1..256
        int xa = gx < x0 ? x0 : gx;
        int xb = gx + w > x1 ? x1 : gx + w;
        int ya = y < y0 ? y0 : y;
        int yb = y + m_height > y1 ? y1 : y + m_height;
        for (int yy = ya; yy < yb; yy++) {
            int src = p + 3 + (yy - y) * w + (xa - gx);
            int dst = yy * stride + xa;
            for (int xx = xa; xx < xb; xx++, src++, dst++) {
                int g = data[src] & 0xff;
                if (g == 0)
                    continue;
                int f = (g * a + 128) >> 8;
                f += f >> 7;    // 0..256
                int d = rgb[dst];
                rgb[dst] = (d & 0xff000000) | Vsprite.bilurpRgb(d, color, f << 7) & 0xffffff;
            }
        }
        return data[p] & 0xff;
    }
}
