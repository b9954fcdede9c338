package v;

import java.util.Hashtable;

/**
 * A sprite with its own ARGB buffer (m_rgb, stride m_width) that the tree is drawn into. The root
 * viewport is the screen: it takes the keys and pointer from the display, renders what changed and
 * hands the dirty rectangles (m_up, four ints each) to the display.
 */
public class Viewport extends Vsprite {
    static final int FRAMEMS = 40;

    protected Vdisplay m_display;
    public int[] m_rgb;
    public int[] m_up = new int[64];
    public int m_upn;
    public int m_mousex, m_mousey, m_dragx, m_dragy, m_wheelx, m_wheely;
    public boolean m_pause, m_stop;
    protected boolean m_soundOff;
    protected int m_tlast;
    int m_time;
    int m_background;
    boolean m_resized;
    final char[] m_keys = new char[64];
    int m_keyr, m_keyw;
    final boolean[] m_held = new boolean[128];
    final Hashtable<String, Integer> m_soundTimes = new Hashtable<String, Integer>();   // when soundBkg last played each

    public void init(final Vdisplay display) {
        m_display = display;
        m_root = this;
        m_time = display.time();
    }

    public void run() {
    }

    public void destroy() {
    }

    protected boolean isRunning() {
        return !m_stop;
    }

    @Override
    public void setWidthHeight(final int width, final int height) {
        super.setWidthHeight(width, height);
        m_rgb = new int[width * height];
        m_resized = true;
        redraw(0, 0, width, height);
    }

    // True once after each change of size
    public boolean screenResize() {
        if (!m_resized)
            return false;
        m_resized = false;
        redraw(0, 0, m_width, m_height);
        return true;
    }

    //=====================================================================
    // Keys: the display queues them; the game reads them
    public synchronized void keyDownSys(final char ch) {
        if (ch < m_held.length)
            m_held[ch] = true;
        keyAddSys(ch);
    }

    public synchronized void keyUpSys(final char ch) {
        if (ch < m_held.length)
            m_held[ch] = false;
    }

    public synchronized void keyAddSys(final char ch) {
        if (m_keyw - m_keyr < m_keys.length)
            m_keys[m_keyw++ % m_keys.length] = ch;
    }

    // The next key, or '\0'
    protected synchronized char keyGet() {
        return m_keyr == m_keyw ? '\0' : m_keys[m_keyr++ % m_keys.length];
    }

    public synchronized boolean keyDown(final char ch) {
        return ch < m_held.length && m_held[ch];
    }

    //=====================================================================
    // Rendering
    public void redraw(int l, int t, int r, int b) {
        final Viewport v = viewport();
        if (v != this) {
            if (v != null)
                v.redraw(l, t, r, b);
            return;
        }
        // Even edges keep the terrain's column pairs inside the rectangle and the row; on an odd
        // width the last column stays undrawn.
        l = Math.max(l & ~1, 0);
        t = Math.max(t, 0);
        r = Math.min(r + 1 & ~1, m_width & ~1);
        b = Math.min(b, m_height);
        if (l >= r || t >= b)
            return;
        final int[] up = m_up;
        int i = 0;
        while (i < m_upn && (l > up[i + 2] || r < up[i] || t > up[i + 3] || b < up[i + 1]))
            i += 4;
        if (i == up.length)
            i -= 4;
        if (i < m_upn) {
            l = Math.min(l, up[i]);
            t = Math.min(t, up[i + 1]);
            r = Math.max(r, up[i + 2]);
            b = Math.max(b, up[i + 3]);
        } else
            m_upn += 4;
        up[i] = l;
        up[i + 1] = t;
        up[i + 2] = r;
        up[i + 3] = b;
    }

    // Draws the changed parts of the tree into m_rgb
    void renderDraw() {
        final int[] rgb = m_rgb;
        final int w = m_width, h = m_height;
        if (rgb == null || rgb.length < w * h)
            return;
        if (m_color != m_background) {
            m_background = m_color;
            redraw(0, 0, w, h);
        }
        for (Vsprite p = m_child; p != null; p = p.m_sibling)
            p.renderChangeDetect(p.m_sx, p.m_sy, p.m_scale);
        final int bg = m_color | 0xff000000;
        for (int i = 0; i < m_upn; i += 4) {
            final int x0 = m_up[i], y0 = m_up[i + 1], x1 = m_up[i + 2], y1 = m_up[i + 3];
            for (int y = y0; y < y1; y++)
                java.util.Arrays.fill(rgb, y * w + x0, y * w + x1, bg);
            drawChildren(rgb, w, h, x0, y0, x1, y1);
        }
    }

    public void render() {
        renderDraw();
        if (m_upn == 4)
            m_display.redraw(m_up[0], m_up[1], m_up[2], m_up[3]);
        else if (m_upn != 0)
            m_display.redrawAll();
        m_upn = 0;
    }

    // Renders, then waits for the next frame
    protected void renderWait() {
        render();
        final int dt = m_display.time() - m_time;
        waitMs(dt < FRAMEMS ? FRAMEMS - dt : 0);
    }

    protected void waitMs(final int ms) {
        if (ms > 0)
            m_display.waitMs(ms);
        final int t = m_display.time();
        m_tlast = t - m_time;
        m_time = t;
    }

    // Shows the whole frame in eight strips, left to right or top to bottom
    void wipe(final boolean vertical) {
        renderDraw();
        m_upn = 0;
        for (int i = 1; i <= 8; i++)
            if (vertical)
                m_display.redraw((i - 1) * m_width >> 3, 0, i * m_width >> 3, m_height);
            else
                m_display.redraw(0, (i - 1) * m_height >> 3, m_width, i * m_height >> 3);
        waitMs(FRAMEMS);
    }

    protected void wipeLeftToRight() {
        wipe(true);
    }

    protected void wipeTopToBottom() {
        wipe(false);
    }

    protected void fadeToBlack(final int ms) {
        final int[] rgb = m_rgb;
        for (int t = 0; t < ms; t += FRAMEMS) {
            for (int i = 0; i < rgb.length; i++)
                rgb[i] -= rgb[i] >> 3 & 0x1f1f1f;
            m_display.redraw(0, 0, m_width, m_height);
            waitMs(FRAMEMS);
        }
        redraw(0, 0, m_width, m_height);
    }

    // As a sprite inside another: copies its own buffer
    @Override
    protected void draw(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        for (int y = y0; y < y1; y++)
            System.arraycopy(m_rgb, (y - m_sy0) * m_width + x0 - m_sx0, rgb, y * width + x0, x1 - x0);
    }

    // Its own children are drawn by its draw
    @Override
    void drawTree(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        final int xa = Math.max(x0, m_sx0), ya = Math.max(y0, m_sy0);
        final int xb = Math.min(x1, m_sx1), yb = Math.min(y1, m_sy1);
        if (xa < xb && ya < yb)
            draw(rgb, width, height, xa, ya, xb, yb);
    }
}
