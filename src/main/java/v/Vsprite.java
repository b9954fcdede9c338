/*
 * Builds a tree of screen rectangles linked by m_child, m_sibling and m_parent. Rendering takes
 * two passes. First, renderChangeDetect walks the tree with 15-bit positions and sums each
 * sprite's look into a checksum; when the sum changes, it marks the old and new rectangles dirty
 * on the root Viewport. Then drawTree paints, clipped to each rectangle, with siblings ordered
 * back to front by m_sz. The class also holds 15-bit fixed-point maths helpers, a shared random
 * source, and sound calls routed through m_root.
 */
package v;

import java.util.Random;

/**
 * A node of the sprite tree: a rectangle on the screen with an optional fill colour and picture,
 * its children drawn after it. It is also a matrix, for the 3D objects.
 */
public class Vsprite extends Vmat {
    public static int m_inset;
    public static int m_water;
    static Viewport m_root;     // the viewport that plays sounds
    static final Random m_random = new Random();

    public int m_wx, m_wy, m_wz;
    public int m_heading, m_pitch, m_bank;
    public int m_width, m_height;
    public int m_sx, m_sy;                      // 15-bit position in the parent
    public int m_sx0, m_sy0, m_sx1, m_sy1;      // screen rectangle in pixels
    int m_sx0f, m_sy0f;                         // 15-bit screen top-left
    public int m_sz;
    int m_sscale = 32768;
    public int m_scale = 32768;
    public int m_alpha = 0x8000;
    public int m_color;
    public int m_id;
    public int m_libi = -1;
    protected Vilib m_lib;
    int m_csum = Integer.MIN_VALUE;
    public Vsprite m_child, m_sibling, m_parent;
    public V3dModel m_3dmodel;

    public Vsprite() {
    }

    /**
     * The image is set first, so the sprite takes the picture's size before it is placed and
     * linked.
     */
    public Vsprite(final Vsprite parent, final Vilib lib, final int libi, final int x, final int y) {
        setImage(lib, libi);
        setXyi(x, y);
        parent.add(this);
    }

    /**
     * Needs a public no-argument constructor. Any failure is rethrown with the class name as the
     * message.
     */
    public static Vsprite create(final String className) {
        try {
            return (Vsprite) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (final Exception e) {
            throw new RuntimeException(className, e);
        }
    }

    //=====================================================================
    // Tree
    public void add(final Vsprite p) {
        addTail(p);
    }

    public void addTail(final Vsprite p) {
        // Detaching from any previous parent first keeps a sprite in only one sibling list.
        p.off();
        p.m_parent = this;
        p.m_sibling = null;
        // This value makes the next renderChangeDetect see a change, so the new sprite gets placed
        // and redrawn.
        p.m_csum = Integer.MIN_VALUE;
        if (m_child == null)
            m_child = p;
        else {
            Vsprite q = m_child;
            while (q.m_sibling != null)
                q = q.m_sibling;
            q.m_sibling = p;
        }
    }

    protected void addCenter(final Vsprite p) {
        add(p);
        // Shifting by 14 instead of 15 halves the difference. A 100-pixel parent and a 40-pixel
        // child give 60 << 14, which is 30 pixels.
        p.setXy((m_width - p.m_width) << 14, (m_height - p.m_height) << 14);
    }

    // Stacks a line at the bottom and grows this sprite to hold it
    public void addBottom(final Vsprite p) {
        // The first line sits m_inset down. Later lines start at the current height, which already
        // ends in an inset, so lines are m_inset apart.
        p.setXyi(m_inset, m_height + (m_height == 0 ? m_inset : 0));
        add(p);
        m_height = (p.m_sy >> 15) + p.m_height + m_inset;
        if (m_width < p.m_width + 2 * m_inset)
            m_width = p.m_width + 2 * m_inset;
    }

    public Vtext addBottom(final String label, final int fieldWidth) {
        final Vtext t = new Vtext(label);
        t.setFieldWidth(fieldWidth);
        addBottom(t);
        return t;
    }

    public void addCenterBottom(final Vtext t) {
        addBottom(t);
        // Every child is recentred because the new line may have widened this sprite.
        for (Vsprite p = m_child; p != null; p = p.m_sibling)
            p.setXy((m_width - p.m_width) << 14, p.m_sy);
    }

    public Vtext addCenterBottom(final String label, final int fieldWidth) {
        final Vtext t = new Vtext(label);
        t.setFieldWidth(fieldWidth);
        addCenterBottom(t);
        return t;
    }

    public Vtext addCenterBs(final String s) {
        final Vtext t = new Vtext(s);
        addCenterBottom(t);
        return t;
    }

    protected void remove(final Vsprite p) {
        if (p.m_parent == this)
            p.off();
    }

    public void removeAll() {
        while (m_child != null)
            m_child.off();
    }

    public void removeAllStar() {
        while (m_child != null) {
            // Empties the subtree depth-first before detaching each child.
            m_child.removeAllStar();
            m_child.off();
        }
    }

    public void off() {
        final Vsprite parent = m_parent;
        if (parent == null)
            return;
        // Redraws before unlinking, while viewport() can still reach the root through m_parent to
        // clear the area the sprite covered.
        redraw();
        if (parent.m_child == this)
            parent.m_child = m_sibling;
        else
            for (Vsprite q = parent.m_child; q != null; q = q.m_sibling)
                if (q.m_sibling == this) {
                    q.m_sibling = m_sibling;
                    break;
                }
        m_parent = null;
        m_sibling = null;
    }

    public boolean isLinked() {
        return m_parent != null;
    }

    // The root viewport, or null when this sprite is not on one
    final Viewport viewport() {
        Vsprite p = this;
        while (p.m_parent != null)
            p = p.m_parent;
        return p instanceof Viewport ? (Viewport) p : null;
    }

    //=====================================================================
    // Placement and look
    public void setXy(final int x, final int y) {
        m_sx = x;
        m_sy = y;
    }

    public void setXyi(final int x, final int y) {
        setXy(x << 15, y << 15);
    }

    public int getX() {
        return m_sx;
    }

    public int getY() {
        return m_sy;
    }

    public void setScale(final int scale) {
        m_scale = scale;
    }

    public int getScale() {
        return m_scale;
    }

    public void setWidthHeight(final int width, final int height) {
        m_width = width;
        m_height = height;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public int getId() {
        return m_id;
    }

    public void setZ(final int z) {
        m_sz = z;
    }

    public void setColor(final int argb) {
        m_color = argb;
    }

    public void setAlpha(final int alpha) {
        m_alpha = alpha;
    }

    public void setImage(final Vilib lib, final int libi) {
        m_lib = lib;
        m_libi = libi;
        // The size changes only when the picture loads; otherwise the old size is kept.
        final Vpicture p = lib.loadPicture(libi);
        if (p != null)
            setWidthHeight(p.m_width, p.m_height);
    }

    protected void setImage(final int libi) {
        setImage(m_lib, libi);
    }

    public void setWxyz(final int x, final int y, final int z) {
        m_wx = x;
        m_wy = y;
        m_wz = z;
    }

    public int getWx() {
        return m_wx;
    }

    public int getWy() {
        return m_wy;
    }

    public int getWz() {
        return m_wz;
    }

    public boolean pick(final int x, final int y) {
        return pick(x, y, 0);
    }

    public boolean pick(final int x, final int y, final int margin) {
        // The rectangle is half-open, and margin widens it on every side.
        return x >= m_sx0 - margin && x < m_sx1 + margin && y >= m_sy0 - margin && y < m_sy1 + margin;
    }

    //=====================================================================
    // Rendering

    // Places the screen rectangle at the 15-bit top-left (x, y), scaled by the 15-bit scale
    void rescale(final int x, final int y, final int scale) {
        m_sscale = scale;
        m_sx0f = x;
        m_sy0f = y;
        m_sx0 = x >> 15;
        m_sy0 = y >> 15;
        // The product is taken in long so that a large width times the scale cannot overflow. A
        // width of 40 at scale 16384 gives a right edge 20 pixels from the left.
        m_sx1 = (int) ((x + (long) m_width * scale) >> 15);
        m_sy1 = (int) ((y + (long) m_height * scale) >> 15);
    }

    // Marks the current screen rectangle for redrawing
    void redraw() {
        final Viewport v = viewport();
        if (v != null)
            v.redraw(m_sx0, m_sy0, m_sx1, m_sy1);
    }

    // Called at each render with this sprite's 15-bit screen top-left and scale
    void renderChangeDetect(final int x, final int y, final int scale) {
        // A weighted sum of the values that change what the sprite looks like. Overflow just
        // wraps.
        final int csum = x + 3 * y + 5 * scale + 7 * m_width + 11 * m_height + 13 * m_libi + 17 * m_alpha
            + 19 * m_color + System.identityHashCode(m_lib);
        if (csum != m_csum) {
            // The old rectangle is marked before rescale and the new one after, so both the place
            // the sprite leaves and the place it reaches get repainted.
            redraw();
            rescale(x, y, scale);
            m_csum = csum;
            redraw();
        }
        // Children always recurse, placed relative to this sprite's 15-bit top-left, each with its
        // own m_scale.
        for (Vsprite p = m_child; p != null; p = p.m_sibling)
            p.renderChangeDetect(m_sx0f + p.m_sx, m_sy0f + p.m_sy, p.m_scale);
    }

    // Draws this sprite where it meets the clip rectangle, then its children, farthest first
    void drawTree(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        final int xa = Math.max(x0, m_sx0), ya = Math.max(y0, m_sy0);
        final int xb = Math.min(x1, m_sx1), yb = Math.min(y1, m_sy1);
        if (xa < xb && ya < yb)
            draw(rgb, width, height, xa, ya, xb, yb);
        // Children get the caller's clip, not this sprite's rectangle, so they may draw outside
        // it.
        drawChildren(rgb, width, height, x0, y0, x1, y1);
    }

    final void drawChildren(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        int n = 0;
        for (Vsprite p = m_child; p != null; p = p.m_sibling)
            n++;
        final Vsprite[] a = new Vsprite[n];
        n = 0;
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            int i = n++;
            // An insertion sort, largest m_sz first. The strict comparison keeps sibling order for
            // equal depths: depths 5, 9, 5 draw as 9, the first 5, then the second 5.
            while (i > 0 && a[i - 1].m_sz < p.m_sz) {
                a[i] = a[i - 1];
                i--;
            }
            a[i] = p;
        }
        for (final Vsprite p : a)
            p.drawTree(rgb, width, height, x0, y0, x1, y1);
    }

    // Fills the colour, blended by its alpha byte, then draws the picture; the clip is inside this sprite
    protected void draw(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        final int a = m_color >>> 24;
        if (a != 0)
            for (int y = y0; y < y1; y++)
                for (int i = y * width + x0, e = i + x1 - x0; i < e; i++)
                    rgb[i] = rgb[i] & 0xff000000 | bilurpRgb(rgb[i], m_color, (a << 15) / 255) & 0xffffff;
        if (m_lib != null && m_libi >= 0)
            m_lib.drawPicture(m_libi, rgb, width, height, x0, y0, x1, y1, m_sx0f, m_sy0f, m_sscale, Math.max(0, m_sz >> 15), m_alpha);
    }

    //=====================================================================
    // Sound
    public void sound(final String name) {
        final Viewport v = m_root;
        if (v != null && !v.m_soundOff)
            v.m_display.audio(name, false);
    }

    // Plays name unless this call started it less than ms milliseconds ago
    public void soundBkg(final String name, final int ms) {
        final Viewport v = m_root;
        if (v == null || v.m_soundOff)
            return;
        final int t = v.m_display.time();
        final Integer t0 = v.m_soundTimes.get(name);
        // A name never played has no entry and always plays.
        if (t0 == null || t - t0 >= ms) {
            v.m_soundTimes.put(name, t);
            v.m_display.audio(name, false);
        }
    }

    //=====================================================================
    // Fixed point: 15-bit values (32768 = 1.0) and 15-bit angles (32768 = a full turn)
    public static int fmul(final int a, final int b) {
        // Example: 16384 × 16384 >> 15 = 8192, that is, 0.5 × 0.5 = 0.25. The long product avoids
        // overflow.
        return (int) ((long) a * b >> 15);
    }

    public static int fdiv(final int a, final int b) {
        // A zero b throws ArithmeticException from the long division.
        return (int) (((long) a << 15) / b);
    }

    public static int fsin(final int ang) {
        // A quarter turn, 8192, maps to π/2, so fsin(8192) = 32768.
        return (int) Math.round(StrictMath.sin(ang * Math.PI / 16384) * 32768);
    }

    public static int fcos(final int ang) {
        return (int) Math.round(StrictMath.cos(ang * Math.PI / 16384) * 32768);
    }

    // The angle whose sine side is s and cosine side c: fatan2(1, 0) = 8192
    public static int fatan2(final int s, final int c) {
        // Results lie from -16384 to 16384, half a turn either way.
        return (int) Math.round(StrictMath.atan2(s, c) * 16384 / Math.PI);
    }

    public static int fatan3(final int s, final int c, final int dist) {
        return fatan2(s, c);
    }

    // The angle of a slope that rises rise over run
    public static int fatanh(final int rise, final int run) {
        return fatan2(rise, run);
    }

    public static int fasin(final int x) {
        // The input is clamped to -1..1 so asin cannot return NaN. An input of 16384 (0.5) gives
        // 30°, which is 2731.
        return (int) Math.round(StrictMath.asin(Math.max(-1, Math.min(1, x / 32768.0))) * 16384 / Math.PI);
    }

    public static int fdist(final int dx, final int dz) {
        return (int) Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    public static int fdistApprox(final int dx, final int dz) {
        return fdist(dx, dz);
    }

    // The 15-bit square root of a 15-bit value; 0 for values up to 0
    public static int fsqrtl(final int x) {
        // Shifting by 15 before the root keeps the 15-bit scale: 32768 gives 32768, and 8192
        // (0.25) gives 16384 (0.5).
        return x <= 0 ? 0 : (int) Math.sqrt((double) ((long) x << 15));
    }

    public static int fran() {
        return m_random.nextInt(0x8000);
    }

    public static int franRange(final int lo, final int hi) {
        // lo and hi are both included. The mask keeps the value non-negative, and the long range
        // keeps hi - lo + 1 from overflowing.
        return lo + (int) ((m_random.nextInt() & 0x7fffffffL) % ((long) hi - lo + 1));
    }

    // Blends each channel from c0 (f = 0) to c1 (f = 32768)
    public static int bilurpRgb(final int c0, final int c1, final int f) {
        int c = 0;
        // All four bytes are blended, alpha included. With f = 16384, channels 0 and 255 give 127.
        for (int s = 0; s < 32; s += 8) {
            final int a = c0 >>> s & 0xff, b = c1 >>> s & 0xff;
            c |= (a + ((b - a) * f >> 15)) << s;
        }
        return c;
    }

    static int[] allocInt(final int n) {
        return new int[n];
    }

    static void deleteInt(final int[] a) {
    }

    static byte[] allocByte(final int n) {
        return new byte[n];
    }

    static void deleteByte(final byte[] a) {
    }

    static short[] allocShort(final int n) {
        return new short[n];
    }

    public static void error(final String s) {
        // Always throws, so callers never continue past it.
        throw new RuntimeException(s);
    }
}
