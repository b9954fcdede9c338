package v;

/**
 * A vertical list of text items on the menu colour, or a grid of touch squares. An item's id
 * is the ASCII code of its first character (text items) or the id given (touch squares).
 * App.mend may turn the items into root sprites, each holding a button and the item.
 */
public class Vmenu extends Vsprite {
    public static boolean m_mouse;      // touch screen
    public static Vilib m_lib;          // icons; null for text menus
    static int m_colorDefault;
    static final int HILITE = 0xFFFFE060;   // text colour of the selected item
    static final int PAD = 3;               // border above, below and beside the text, pixels
    static final int GAP = 2;               // between text items, pixels
    static final int FADE = 0x400;          // alpha step per fade
    /** Touch-square cells by id: four columns a row, the bottom row first. */
    static final String GRID = "0465  98  32";

    public int m_square;                // touch-square size, pixels
    public Vsprite m_selected;
    int m_dim = 0x8000;                 // alpha of unselected items

    public Vmenu() {
        setColor(m_colorDefault);
    }

    public static void setColorDefault(int argb) {
        m_colorDefault = argb;
    }

    /** Appends a text item. */
    public Vtext add(String s) {
        Vtext t = item(s);
        append(t);
        return t;
    }

    /** Appends a text item for picture pic, shown beside the text when m_lib is set. */
    public void addIcon(String s, int pic) {
        Vtext t = item(s);
        t.m_libi = pic;     // for App.mend
        Vilib lib = Vmenu.m_lib;
        Vpicture p = lib == null ? null : lib.loadPicture(pic);
        if (p != null) {
            t.setImage(lib, pic);
            t.m_ix = p.m_width + 2;
            int fh = t.m_font == null ? 0 : t.m_font.m_height;
            if (p.m_height > fh)
                t.m_iy = (p.m_height - fh + 1) >> 1;
            t.layout();
        }
        append(t);
    }

    /** Appends a touch square showing picture pic of m_lib. */
    public void addTouch(int id, int pic) {
        Square q = new Square();
        q.m_id = id;
        if (Vmenu.m_lib != null)
            q.setImage(Vmenu.m_lib, pic);
        q.setWidthHeight(m_square, m_square);
        q.setColor(m_colorDefault);
        super.add(q);
        if (m_selected == null)
            m_selected = q;
        resize(0, 0);
    }

    private Vtext item(String s) {
        Vtext t = new Vtext(s);
        t.m_center = true;
        if (s.length() > 0)
            t.m_id = s.charAt(0);
        return t;
    }

    /** Appends a text item and stacks the items, each as wide as the menu. */
    private void append(Vtext t) {
        super.add(t);
        if (m_selected == null)
            m_selected = t;
        int w = 0;
        Vsprite p;
        for (p = m_child; p != null; p = p.m_sibling)
            if (p instanceof Vtext && ((Vtext) p).m_textWidth > w)
                w = ((Vtext) p).m_textWidth;
        w += PAD << 1;
        int y = PAD;
        for (p = m_child; p != null; p = p.m_sibling) {
            p.setXyi(0, y);
            p.m_width = w;
            y += p.m_height + GAP;
        }
        m_width = w;
        m_height = y - GAP + PAD;
        highlight();
    }

    public void setDim(int alpha) {
        m_dim = alpha;
        highlight();
    }

    public void select(int id) {
        for (Vsprite p = m_child; p != null; p = p.m_sibling)
            if (p.m_id == id) {
                m_selected = p;
                highlight();
                return;
            }
    }

    /** @return the index of the selected item; 0 if none is */
    public int selectedOrdinal() {
        int i = 0;
        for (Vsprite p = m_child; p != null; p = p.m_sibling, i++)
            if (p == m_selected)
                return i;
        return 0;
    }

    public Vsprite getSelected() {
        return m_selected;
    }

    /** @return the selected item's text, also when the item is a root holding it */
    public Vtext getSelectedText() {
        Vsprite p = m_selected;
        if (p == null || p instanceof Vtext)
            return (Vtext) p;
        for (p = p.m_child; p != null; p = p.m_sibling)
            if (p instanceof Vtext)
                return (Vtext) p;
        return null;
    }

    /**
     * Turns a key, or a pick at (mx, my) when mx != 0 and the key is the centre key, into an
     * item's id. Up and down move the selection and give 0; centre, enter and '5' choose the
     * selected item; a letter or digit chooses its item. Other keys come back unchanged. Touch
     * squares answer only picks, letters and digits.
     */
    public char key(char key, int mx, int my) {
        Vsprite p;
        if (key == '\u0005' && mx != 0) {
            for (p = m_child; p != null; p = p.m_sibling)
                if (p.pick(mx, my) && (!(p instanceof Square) || ((Square) p).m_shown))
                    return choose(p);
            return '\0';
        }
        char k = key >= 'a' && key <= 'z' ? (char) (key - 32) : key;
        if ((k >= 'A' && k <= 'Z') || (k >= '0' && k <= '9'))
            for (p = m_child; p != null; p = p.m_sibling)
                if (p.m_id == k)
                    return choose(p);
        if (m_square != 0)
            return key;
        if (key == '\u0003' || key == '\u0004') {
            Vsprite prev = null;
            for (p = m_child; p != null; prev = p, p = p.m_sibling)
                if (p == m_selected) {
                    p = key == '\u0003' ? prev : p.m_sibling;
                    break;
                }
            if (p != null) {
                m_selected = p;
                highlight();
            }
            return '\0';
        }
        if ((key == '\u0005' || key == '\n' || key == '5') && m_selected != null)
            return (char) m_selected.m_id;
        return key;
    }

    private char choose(Vsprite p) {
        m_selected = p;
        if (m_square != 0)
            p.setAlpha(0x8000);
        else
            highlight();
        return (char) p.m_id;
    }

    /** Highlights the selected text item and dims the others to m_dim. */
    private void highlight() {
        if (m_square != 0)
            return;
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            boolean on = p == m_selected;
            if (p instanceof Vtext)
                highlight(p, on);
            else    // a root from App.mend
                for (Vsprite q = p.m_child; q != null; q = q.m_sibling)
                    highlight(q, on);
        }
    }

    private void highlight(Vsprite p, boolean on) {
        p.setAlpha(on ? 0x8000 : m_dim);
        if (p instanceof Vtext)
            ((Vtext) p).setTextColor(on ? HILITE : Vtext.m_colorDefault);
    }

    /** Fades the touch squares toward m_dim, except one under (mx, my) when mx != 0. */
    public void fade(int mx, int my) {
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            int a = p.m_alpha;
            if (mx != 0 && p.pick(mx, my))
                a = 0x8000;
            else if (a > m_dim) {
                a -= FADE;
                if (a < m_dim)
                    a = m_dim;
            }
            p.setAlpha(a);
        }
    }

    /**
     * Lays the touch squares out over w x h: cells w/4 wide, rows from the bottom, each square
     * centred in its cell and shown bright. The menu takes the size of the cells used.
     */
    public void resize(int w, int h) {
        int sq = m_square;
        if (sq == 0)
            return;
        int cw = w >> 2;
        if (cw < sq)
            cw = sq;
        int n = 0;
        Vsprite p;
        for (p = m_child; p != null; p = p.m_sibling)
            n++;
        int[] cell = new int[n];
        boolean[] used = new boolean[GRID.length() + n];
        int i = 0, top = 0;
        for (p = m_child; p != null; p = p.m_sibling, i++) {
            int c = p.m_id > ' ' ? GRID.indexOf((char) p.m_id) : -1;
            if (c < 0 || used[c])
                for (c = 0; used[c]; c++)
                    ;
            used[c] = true;
            cell[i] = c;
            if (c > top)
                top = c;
        }
        int rows = (top >> 2) + 1;
        int ch = h / rows;
        if (ch > cw || h == 0)
            ch = cw;
        if (ch < sq)
            ch = sq;
        int dx = (cw - sq) >> 1, dy = (ch - sq) >> 1;
        for (p = m_child, i = 0; p != null; p = p.m_sibling, i++) {
            p.setXyi((cell[i] & 3) * cw + dx, (rows - 1 - (cell[i] >> 2)) * ch + dy);
            p.setAlpha(0x8000);
        }
        m_width = cw << 2;
        m_height = rows * ch;
    }

    /**
     * A touch square: its colour and centred picture, faded by its alpha. It shows only while it
     * meets the menu's rectangle: App hides the menu by shrinking it to its first square.
     */
    static class Square extends Vsprite {
        boolean m_shown;

        @Override
        void renderChangeDetect(int x, int y, int scale) {
            Vsprite m = m_parent;
            int x0 = x >> 15, y0 = y >> 15;
            int x1 = (int) ((x + (long) m_width * scale) >> 15);
            int y1 = (int) ((y + (long) m_height * scale) >> 15);
            boolean shown = m == null
                || (x0 < m.m_sx1 && x1 > m.m_sx0 && y0 < m.m_sy1 && y1 > m.m_sy0);
            if (shown != m_shown) {
                m_shown = shown;
                m_csum++;
            }
            super.renderChangeDetect(x, y, scale);
        }

        @Override
        protected void draw(int[] rgb, int width, int height, int x0, int y0, int x1, int y1) {
            if (!m_shown)
                return;
            int c = m_color;
            int a = (((c >>> 24) * m_alpha) >> 15) + 1;   // 1..256
            if (a > 1)
                for (int y = y0; y < y1; y++)
                    for (int i = y * width + x0, e = i + x1 - x0; i < e; i++)
                        rgb[i] = (rgb[i] & 0xff000000) | bilurpRgb(rgb[i], c, a << 7) & 0xffffff;
            Vilib lib = this.m_lib;
            Vpicture p = lib == null || m_libi < 0 ? null : lib.loadPicture(m_libi);
            if (p != null)
                lib.drawPicture(m_libi, rgb, width, height, x0, y0, x1, y1,
                                m_sx0f + ((m_width - p.m_width) * m_sscale >> 1),
                                m_sy0f + ((m_height - p.m_height) * m_sscale >> 1),
                                m_sscale, Math.max(0, m_sz >> 15), m_alpha);
        }
    }
}
