package v;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A 3D model: triangles of one colour. The raw file holds a count, then per model its name, family,
 * colour (0xRRGGBB), texture picture (-1 for none), place on its vehicle (wx, wy, wz), vertices
 * (x, y, z) and triangles (three vertex indices), all big-endian ints but the two UTF names.
 */
public class V3dModel {
    static final Hashtable<String, V3dModel> m_models = new Hashtable<String, V3dModel>();

    public int m_wx, m_wy, m_wz;
    public boolean m_scaled;
    String m_family;
    int m_color, m_tex;
    Vpicture m_texture;
    int[] m_verts, m_faces;

    public static void init() {
        m_models.clear();
    }

    public static void open(final Vdisplay display, final String name, final Vilib lib) {
        try {
            final DataInputStream in = new DataInputStream(display.open("/" + name + ".bin"));
            for (int n = in.readInt(); n > 0; n--) {
                final V3dModel m = new V3dModel();
                final String s = in.readUTF();
                m.m_family = in.readUTF();
                m.m_color = in.readInt();
                m.m_tex = in.readInt();
                m.m_wx = in.readInt();
                m.m_wy = in.readInt();
                m.m_wz = in.readInt();
                m.m_verts = readInts(in, 3 * in.readInt());
                m.m_faces = readInts(in, 3 * in.readInt());
                m_models.put(s, m);
            }
            in.close();
        } catch (final IOException e) {
            Vsprite.error(name);
        }
    }

    static int[] readInts(final DataInputStream in, final int n) throws IOException {
        final int[] a = new int[n];
        for (int i = 0; i < n; i++)
            a[i] = in.readInt();
        return a;
    }

    public static V3dModel lookupModel(final String name) {
        return m_models.get(name);
    }

    // Loads the textures of the models, but for the family named
    public static void textureLoad(final Vilib lib, final String except) {
        for (final V3dModel m : m_models.values())
            m.m_texture = m.m_tex >= 0 && !m.m_family.equalsIgnoreCase(except) ? lib.loadPicture(m.m_tex) : null;
    }

    // Scales the vertices and the place by s / 1024
    public void scale(final int s) {
        for (int i = 0; i < m_verts.length; i++)
            m_verts[i] = (int) ((long) m_verts[i] * s >> 10);
        m_wx = (int) ((long) m_wx * s >> 10);
        m_wy = (int) ((long) m_wy * s >> 10);
        m_wz = (int) ((long) m_wz * s >> 10);
        m_scaled = true;
    }

    // The face colour: the texture's centre, or the model's colour
    int color() {
        final Vpicture t = m_texture;
        return t != null ? t.m_rgb[(t.m_height >> 1) * t.m_width + (t.m_width >> 1)] : m_color;
    }

    /**
     * Fills the triangle a, b, c (screen pixels with 4 fraction bits) inside the clip, where its
     * depth byte zb is not behind the depth in the alpha byte, and writes zb there.
     */
    static void fillTriangle(final int[] rgb, final int width, final int x0, final int y0, final int x1, final int y1,
                             final int ax, final int ay, final int bx, final int by, final int cx, final int cy,
                             final int color, final int zb) {
        final long area = (long) (bx - ax) * (cy - ay) - (long) (by - ay) * (cx - ax);
        if (area == 0)
            return;
        final int xa = Math.max(x0, Math.min(ax, Math.min(bx, cx)) >> 4);
        final int xb = Math.min(x1, (Math.max(ax, Math.max(bx, cx)) >> 4) + 1);
        final int ya = Math.max(y0, Math.min(ay, Math.min(by, cy)) >> 4);
        final int yb = Math.min(y1, (Math.max(ay, Math.max(by, cy)) >> 4) + 1);
        final int c = zb << 24 | color & 0xffffff;
        for (int y = ya; y < yb; y++) {
            final int py = (y << 4) + 8;
            for (int x = xa, i = y * width + xa; x < xb; x++, i++) {
                final int px = (x << 4) + 8;
                final long e0 = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
                final long e1 = (long) (cx - bx) * (py - by) - (long) (cy - by) * (px - bx);
                final long e2 = (long) (ax - cx) * (py - cy) - (long) (ay - cy) * (px - cx);
                final boolean in = area > 0 ? e0 >= 0 && e1 >= 0 && e2 >= 0 : e0 <= 0 && e1 <= 0 && e2 <= 0;
                if (in && zb <= rgb[i] >>> 24)
                    rgb[i] = c;
            }
        }
    }
}
