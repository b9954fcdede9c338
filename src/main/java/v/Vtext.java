package v;

/**
 * A line or block of text, sized to fit it, drawn over its background colour if it has one.
 * Lines break at '\n'; a tab moves to the font's next tab stop. An optional field follows the
 * text: a number right-aligned in m_field digits (status lines), or the text of an input field.
 */
public class Vtext extends Vsprite {
    static Vfont m_fontDefault;
    static int m_colorDefault = 0xFFFFFFFF;

    Vfont m_font;
    int m_textColor;        // ARGB
    String m_text = "";
    int[] m_lines = new int[2];   // start and end of each line in m_text
    int m_linen;
    int m_wrap;             // width to wrap lines at, pixels; 0 = no wrapping
    int m_ix, m_iy;         // inset of the text from the sprite's top-left, pixels
    int m_textWidth;        // width the text needs, with its inset and field, pixels
    boolean m_center;       // lines centred in the width (menu items)
    int m_number;
    int m_field;            // field width in digits; 0 = none
    String m_value;         // what the field shows; null = nothing
    boolean m_input;        // input field: left-aligned

    public Vtext() {
        this(m_fontDefault, "");
    }

    public Vtext(String s) {
        this(m_fontDefault, s);
    }

    public Vtext(Vfont font, String s) {
        m_font = font;
        m_textColor = m_colorDefault;
        setText(s);
    }

    public static Vfont getFontDefault() {
        return m_fontDefault;
    }

    public static void setFontDefault(Vfont font) {
        m_fontDefault = font;
    }

    public static void setTextColorDefault(int argb) {
        m_colorDefault = argb;
    }

    public void setText(String s) {
        m_text = s == null ? "" : s;
        layout();
    }

    /**
     * Reads a text file through the display and wraps it to the width set before, less a small
     * inset; the height becomes that of the wrapped text.
     */
    public void setFile(Vdisplay d, String name) {
        String s;
        try {
            s = new String(Vfont.read(d, name), "ISO-8859-1");
        } catch (Exception e) {
            s = "";
        }
        s = s.replace("\r", "");
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '\n')
            end--;
        m_ix = 4;
        m_iy = 2;
        m_wrap = m_width - (m_ix << 1);
        if (m_wrap < 1)
            m_wrap = 1;
        setText(s.substring(0, end));
    }

    public void setFieldWidth(int digits) {
        m_field = digits;
        layout();
    }

    public void setNumber(int n) {
        if (n != m_number || m_value == null) {
            m_number = n;
            m_value = String.valueOf(n);
            m_input = false;
            layout();
        }
    }

    public int getNumber() {
        return m_number;
    }

    /** Shows the buffer's text as an input field after the label. */
    public void setField(StringBuffer sb) {
        m_value = sb.toString();
        m_input = true;
        layout();
    }

    void setTextColor(int argb) {
        if (argb != m_textColor) {
            m_textColor = argb;
            m_csum++;
        }
    }

    /** Breaks the text into lines and sizes the sprite to them. */
    void layout() {
        m_csum++;
        m_linen = 0;
        Vfont f = m_font;
        if (f == null || f.m_count == 0) {
            m_width = m_height = m_textWidth = 0;
            return;
        }
        String s = m_text;
        int len = s.length();
        int w = 0;
        for (int i = 0; i <= len; ) {
            int e = s.indexOf('\n', i);
            if (e < 0)
                e = len;
            int b = i;
            do {
                int end = m_wrap > 0 ? fit(b, e) : e;
                if ((m_linen << 1) == m_lines.length) {
                    int[] grown = new int[m_lines.length << 1];
                    System.arraycopy(m_lines, 0, grown, 0, m_lines.length);
                    m_lines = grown;
                }
                m_lines[m_linen << 1] = b;
                m_lines[(m_linen << 1) + 1] = end;
                m_linen++;
                int lw = f.stringWidth(s, b, end);
                if (lw > w)
                    w = lw;
                for (b = end; b < e && s.charAt(b) == ' '; b++)
                    ;
            } while (b < e);
            i = e + 1;
        }
        int lw = lastWidth();
        if (lw > w)
            w = lw;
        m_textWidth = m_ix + w;
        if (m_wrap == 0)
            m_width = m_textWidth;
        m_height = (m_iy << 1) + m_linen * f.m_height;
    }

    /** @return the end of the longest part of [b,e) that fits m_wrap, broken after a word if it can be */
    private int fit(int b, int e) {
        Vfont f = m_font;
        String s = m_text;
        int x = 0, space = -1;
        for (int i = b; i < e; i++) {
            char c = s.charAt(i);
            if (c == ' ')
                space = i;
            x = c == '\t' ? f.tab(x) : x + f.charWidth(c);
            if (x > m_wrap && c != ' ')
                return space > b ? space : (i > b ? i : i + 1);
        }
        return e;
    }

    /** @return the width of the last line with its field */
    private int lastWidth() {
        int i = (m_linen - 1) << 1;
        return m_font.stringWidth(m_text, m_lines[i], m_lines[i + 1]) + fieldWidth();
    }

    private int fieldWidth() {
        int w = m_field * m_font.charWidth('0');
        if (m_value != null) {
            int vw = m_font.stringWidth(m_value, 0, m_value.length());
            if (vw > w)
                w = vw;
        }
        return w;
    }

    @Override
    protected void draw(int[] rgb, int width, int height, int x0, int y0, int x1, int y1) {
        super.draw(rgb, width, height, x0, y0, x1, y1);
        Vfont f = m_font;
        if (f == null || f.m_count == 0 || m_linen == 0)
            return;
        int fh = f.m_height;
        int top = m_sy0 + m_iy;
        int n = m_linen;
        int x = 0, y = 0;
        boolean last = false;
        for (int i = top < y0 ? (y0 - top) / fh : 0; i < n; i++) {
            y = top + i * fh;
            if (y >= y1)
                return;
            int b = m_lines[i << 1], e = m_lines[(i << 1) + 1];
            x = m_sx0 + m_ix;
            if (m_center)
                x += (m_width - m_ix - (i == n - 1 ? lastWidth() : f.stringWidth(m_text, b, e))) >> 1;
            drawString(rgb, width, m_text, b, e, x, y, x0, y0, x1, y1);
            x += f.stringWidth(m_text, b, e);
            last = i == n - 1;
        }
        String v = m_value;
        if (v != null && last) {   // the field, after the last line
            if (!m_input)
                x += fieldWidth() - f.stringWidth(v, 0, v.length());
            drawString(rgb, width, v, 0, v.length(), x, y, x0, y0, x1, y1);
        }
    }

    /** Draws s[b,e) from x, with tab stops counted from x. */
    private void drawString(int[] rgb, int width, String s, int b, int e, int x, int y,
                            int x0, int y0, int x1, int y1) {
        Vfont f = m_font;
        int line = x;
        for (int i = b; i < e && x <= x1; i++) {
            char c = s.charAt(i);
            if (c == '\t')
                x = line + f.tab(x - line);
            else
                x += f.drawChar(rgb, width, x, y, c, m_textColor, m_alpha, x0, y0, x1, y1);
        }
    }
}
