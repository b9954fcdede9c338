/*
 * Rasterizes polygons into a row-bucketed edge table, then draws or queries the resulting color
 * regions. After init, line splits each polygon side into one packed edge per row, and addEdge
 * inserts each edge in x order into its row's bucket, using a movable gap of free slots. finish
 * closes the gap and seeds the per-row lookup cursor. draw scans each row's edges to fill spans
 * with blended borders, while getXy and getXy2 find the color index at a point and cache the span
 * around it in m_cachey, m_cachex0, m_cachex1 and m_cachet.
 */
package v;

public class Vpolyn extends Vsprite {

	/**
	 * Color per region index; in draw a zero color leaves the existing pixel.
	 */
	public int [] m_color;
	public int m_colorn;
	/**
	 * Row y owns m_et from m_ybucket[y] up to m_ybucket[y+1], and m_ylast[y] holds the last edge
	 * getXy2 hit in that row.
	 */
	int [] m_et, m_ybucket, m_ylast;
	/**
	 * While edges are being added, m_etgapn free slots sit just before m_ybucket[m_etgapy]; they
	 * are counted in that bucket start but belong to no row.
	 */
	int m_etn, m_etgapn, m_etgapy;
	Vilib m_texlib;
	int [] m_texlibi;
	public int m_rotate;
	int m_widthf;
	int m_heightf;
	/**
	 * Last getXy2 result: row m_cachey, columns from m_cachex0 up to m_cachex1 in edge units, all
	 * mapping to index m_cachet.
	 */
	int m_cachet, m_cachey, m_cachex0, m_cachex1;
	int m_cachehit, m_cachen;

	public int addColor (int color) {
		int color_i;
		// Returns the index of an equal color, otherwise appends the color; the search includes
		// slot 0, which setNcolors reserves by starting m_colorn at 1, and nothing checks the
		// array's length.
		for (color_i = 0; color_i < m_colorn; color_i++) if (m_color [color_i] == color) {
			return color_i;
			}
		m_colorn++;
		m_color [color_i] = color;
		return color_i;
		}

	void addEdge (int x0, int y0, int x1, int lefti, int righti, boolean vertex) {
		if (x0 > X0MAX)
			error ("addEdge x out of range");
		int xstep = x1 - x0;
		if (xstep < -XSTEPMAX)
			xstep = -XSTEPMAX;
		else if (xstep > XSTEPMAX)
			xstep = XSTEPMAX;
		int [] ybucket = m_ybucket;
		// Scans row y0 for the first edge further right; on a tied x0 at a vertex the edge with
		// the smaller xstep goes first, so both sides leaving a vertex stay ordered.
		int e = ybucket [y0];
		int y1 = y0 + 1;
		int elast = ybucket [y1];
		// When the gap follows this row it is inside m_ybucket[y1], so it is left out of the row's
		// end.
		if (y1 == m_etgapy)
			elast -= m_etgapn;
		boolean del = false;
		int [] et = m_et;
		for (; e < elast; e++) {
			int w = m_et [e];
			int ex = w & X0MAX;
			if (x0 < ex)
				break;
			else if (x0 == ex && vertex) {
				int exstep = w >> (X0BITS+TBITS);
				if (xstep < exstep)
					break;
			}
		}
		int n = m_etgapn;
		// With no free slots the table grows by 2048, and the new gap opens right after row y0,
		// pushing later bucket starts up.
		if (n == 0) {
			n = 2048;
			m_etn += n;
			m_et = allocInt (m_etn);
			System.arraycopy (et, 0, m_et, 0, elast);
			System.arraycopy (et, elast, m_et, elast+n, m_etn-elast-n);
			deleteInt (et);
			et = m_et;
			for (int y = y1; y <= m_height; y++)
				ybucket [y] += n;
		}
		else if (y1 < m_etgapy) {
			// The gap lies further on, so the edges between this row's end and the gap move up by
			// n and the gap now follows row y0.
			int gapstart = ybucket [m_etgapy] - n;
			System.arraycopy (et, elast, et, elast+n, gapstart-elast);
			for (int y = y1; y < m_etgapy; y++)
				ybucket [y] += n;
		}
		else if (m_etgapy < y1) {
			// The gap lies earlier, so the rows between it and y1 move down by n and the gap ends
			// at m_ybucket[y1]; this row's positions shift with them.
			int gapend = ybucket [m_etgapy];
			System.arraycopy (et, gapend, et, gapend-n, ybucket[y1]-gapend);
			for (int y = m_etgapy; y < y1; y++)
				ybucket [y] -= n;
			if (y0 >= m_etgapy) {
				e -= n;
				elast -= n;
			}
		}
		m_etgapy = y1;
		if (del) {
			m_etgapn = n+1;
			System.arraycopy (et, e+1, et, e, elast-e-1);
		}
		else {
			// The insert takes the gap's first slot, and the row's edges from e onward shift up by
			// one.
			m_etgapn = n-1;
			System.arraycopy (et, e, et, e+1, elast-e);
		}
		// packed edge: xstep | color index | x0
		et [e] = xstep << (X0BITS+TBITS) | righti << X0BITS | x0;
		}

	@Override
	protected void draw (int [] rgb, int width, int height, int x0, int y0, int x1, int y1) {
		// m_sscale serves directly as the step per screen pixel; one pixel spans 0x8000 in xa, xb
		// and xi units.
		int scaleinv = m_sscale;
		int di = y0 * width + x0;
		int skew = width - (x1 - x0);
		int sx0 = m_sx0;
		int sy0 = m_sy0;
		int xi0 = (x0 - sx0) * scaleinv;
		int yi = (y0 - sy0) * scaleinv;
		int [] et = m_et;
		for (int y = y0; y < y1; y++) {
			int xi = xi0;
			int yb = (yi >> EYSHIFT);
			int e = m_ybucket [yb];
			int elast = m_ybucket [yb + 1];
			// Each row starts in color 0 and takes each crossed edge's color for the span after
			// it.
			int c0 = m_color [0];
			int x = x0;
			for (; e < elast && x < x1; e++) {
				int w = et [e];
				int xa = (w & X0MAX) << EXSHIFT, xstep = (w >> (X0BITS+TBITS)) << EXSHIFT, xb = xa + xstep;
				// Makes xstep positive so that xa is the left end.
				if (xb < xa) {// swap
					int t = xa;
					xa = xb;
					xb = t;
					xstep = -xstep;
					}
				// xal is the left boundary of the pixel where the edge starts; the pixels before
				// it are plain fill.
				int xal = xa & ~0x7fff;
				for (; xi < xal && x < x1; xi += scaleinv, x++) {
					if (c0 != 0)
						rgb [di] = c0;
					di++;
					}
				int c1 = m_color [(w >> TSHIFT) & TMAX];
				int xar = xal + 0x8000;
				// coverage of the edge inside the current pixel
				for (; xi < xb && x < x1; xi += scaleinv, x++) {
					// xfrac, out of 0x8000, follows where the edge crosses the pixel: an edge
					// inside one pixel uses its mean position, its first and last pixels use
					// triangle areas, and the pixels between use the offset of the pixel centre
					// along the slope.
					int xfrac;
					if (xb <= xar)
						xfrac = (xa & 0x7fff) + (xstep >> 1);
					else if (xi < xar)
						xfrac = 0x8000 -  (  ((xar - xa) * (xar - xa)) / xstep  >> 1);
					else if (xi < (xb & ~0x7fff))
						xfrac = 0x8000 - fdiv ((xi & ~0x7fff) + 0x4000 - xa, xstep);
					else
						xfrac = ((xb & 0x7fff) * (xb & 0x7fff)) / xstep >> 1;
					// A zero color blends with the pixel already in rgb, so transparent regions
					// stay see-through along borders.
					int c00 = c1 == 0 ? rgb [di] : c1;
					int c01 = c0 == 0 ? rgb [di] : c0;
					int c = bilurpRgb (c00, c01, xfrac);
					rgb [di++] = c;
					}
				c0 = c1;
				}
			// After the last edge, the rest of the row is filled in the final color, or skipped
			// when that color is zero.
			if (c0 != 0)
				while (x < x1) {
					if (c0 != 0)
						rgb [di] = c0;
					x++;
					di++;
					}
				else {
					int n = x1 - x;
					if (n > 0)
						di += n;
				}
			yi += scaleinv;
			di += skew;
			}
		}

	public int finish () {
		m_csum++;
		int hd = m_ybucket [m_etgapy];
		int n = m_etgapn;
		// Unless the gap is at the tail, the later edges move down over it and the bucket starts
		// after it drop by n, leaving the rows contiguous.
		if (n != 0 && m_etgapy < m_height) {
			System.arraycopy (m_et, hd, m_et, hd-m_etgapn, m_etn - hd);
			for (int y = m_etgapy; y <= m_height; y++)
				m_ybucket [y] -= n;
		}
		// Each row's lookup cursor starts at its first edge.
		for (int y = 0; y < m_height; y++)
			m_ylast [y] = m_ybucket [y];

		// Number of edges stored, since the gap slots are excluded.
		return m_etn-n;
		}

	public int getRgb (int x, int y) {
		return m_color [getXy (x, y)];
		}

	public final int getXy (int xf, int yf) {
		// Coordinates wrap by masking, which matches a modulo only when m_widthf and m_heightf are
		// powers of two.
		xf = xf & (m_widthf - 1);
		yf = yf & (m_heightf - 1);
		int x = (xf >> EXSHIFT);
		int y = (yf >> EYSHIFT);

		// Reuses the last answer while the point stays in the cached row and span.
		if (!(y == m_cachey && x >= m_cachex0 && x < m_cachex1))
			return getXy2 (xf, yf);

		return m_cachet;
		}

	public final int getXy2 (int xf, int yf) {
		xf = xf & (m_widthf - 1);
		yf = yf & (m_heightf - 1);
		int x = (xf >> EXSHIFT);
		int y = (yf >> EYSHIFT);

		m_cachey = y;
		m_cachex0 = 0;
		int elast = m_ybucket[y+1];
		int [] et = m_et;
		// Starts from the last edge hit in this row, so lookups moving along a row touch few
		// edges.
		int e = m_ylast[y];
		if (e < elast) {
			int x0;
			int xstep;
			int x1;
			int t;
			// step back from the last hit until the edge lies left of x
			while (true) {
				int w = et[e];
				x0 = w & X0MAX;
				xstep = w >> (X0BITS+TBITS);
				x1 = x0 + xstep;
				// This edge lies wholly left of x, so its color applies from its right end; if it
				// is the row's last edge, 0 is returned with an unbounded span.
				if (x >= x0 && x > x1) {
					m_cachex0 = xstep < 0 ? x0 : x1;
					t = (w >> TSHIFT) & TMAX;
					if (++e == elast) {
						m_cachex1 = Integer.MAX_VALUE;
						m_cachet = 0;
						return 0;
					}
					break;
				}
				// Reaching the row's first edge without finding one wholly to the left means x
				// lies before all edges, so the index starts at 0.
				if (e == m_ybucket[y]) {
					t = 0;
					break;
				}
				m_ylast[y] = --e;
			}
			for (; e < elast; e++) {
				int w = et[e];
				x0 = w & X0MAX;
				xstep = w >> (X0BITS+TBITS);
				x1 = x0 + xstep;
				// The first edge wholly right of x ends the walk.
				if (x < x0 && x <= x1)
					break;
				// For an edge whose span covers x, its crossing at this sub-row is interpolated
				// with yfrac, and a point left of it stops the walk.
				if (x < x0 || x < x1) {
					int yfrac = yf & ((1 << EYSHIFT) - 1);
					int xf0 = (x0 << EXSHIFT) + (xstep * yfrac >> (EYSHIFT - EXSHIFT));
					if (xf < xf0)
						break;
				}
				m_ylast[y] = e;
				m_cachex0 = xstep < 0 ? x0 : x1;
				t = (w >> TSHIFT) & TMAX;
			}
			m_cachet = t;
			// m_cachex1 is the left end of the last edge examined, which is the one that stopped
			// the walk when it broke early.
			m_cachex1 = xstep < 0 ? x1 : x0;
			return t;
		}
		// No edges from the cursor on, so the whole row maps to index 0.
		m_cachex1 = Integer.MAX_VALUE;
		m_cachet = 0;
		return 0;
		}

	void init (int width, int height, int nedges, int ncolors) {
		// setNcolors runs first, including any subclass override.
		setNcolors (ncolors);
		setWidthHeight (width, height);
		// On reuse only the bucket starts are cleared and the existing edge table is kept;
		// otherwise the buckets and an nedges-long table are allocated.
		if (m_ybucket != null)
			for (int n = height + 1; n-- != 0;)
				m_ybucket [n] = 0;
		else {
			m_ybucket = allocInt (height + 1);
			m_ylast = allocInt (height + 1);
			m_etn = nedges;
			m_et = allocInt (m_etn);
		}
		// The whole table starts as one gap placed before m_ybucket[height].
		m_etgapy = height;
		m_ybucket [m_etgapy] = m_etn;
		m_etgapn = m_etn;
		}

	public void line (int x0, int y0, int x1, int y1, int left, int right) {
		int y0i = (y0 >> EYSHIFT);
		int y1i = (y1 >> EYSHIFT);
		int dy = y1i - y0i;
		// A side that starts and ends in the same edge row adds nothing.
		if (dy != 0) {
			// Rows are walked top to bottom: an upward side swaps its ends, while a downward side
			// swaps its two colors, so the right argument passed on describes the same side of the
			// edge in both cases.
			if (dy > 0) {
				int t = left;
				left = right;
				right = t;
			}
			else {
				int t = x0;
				x0 = x1;
				x1 = t;
				t = y0i;
				y0i = y1i;
				y1i = t;
				dy = -dy;
			}
			x0 = x0 >> EXSHIFT;
			x1 = x1 >> EXSHIFT;
			// xstep is the per-row x advance with 15 fractional bits: 32 units over 4 rows gives 8
			// << 15, so the edges start at 0, 8, 16 and 24.
			int xstep = x1 - x0;
			xstep = xstep << 15;
			if (dy > 1)
				xstep /= dy;
			x0 = x0 << 15;
			int y = y0i;
			for (; y < y1i; y++) {
				int x2 = x0 + xstep;
				// Only the first row is flagged as a vertex, so ties at the shared endpoint are
				// ordered by slope.
				addEdge (x0 >> 15, y, x2 >> 15,
					left, right, y == y0i);
				x0 = x2;
			}
		}
	}

	public void setColor (int i, int color) {
		m_color [i] = color;
		}

	void setNcolors (int ncolors) {
		// m_colorn restarts at 1, so slot 0 keeps its initial zero color.
		m_color = new int [ncolors];
		m_texlibi = new int [ncolors];
		m_colorn = 1;
		}

	public void setTexture (int i, Vilib lib, int libi) {
		// One library serves all indices, and the last call sets it.
		m_texlib = lib;
		m_texlibi [i] = libi;
		}

	@Override
	public void setWidthHeight (int width, int height) {
		super.setWidthHeight (width, height);
		// Width and height are scaled by 1 << 15, the coordinate scale that getXy and getXy2 take.
		m_widthf = width << (EXSHIFT + EXBITS);
		m_heightf = height << EYSHIFT;
		}

	/**
	 * A packed edge keeps x0 in the low X0BITS bits, the color index in the next TBITS bits, and a
	 * signed xstep above, read by an arithmetic shift of X0BITS + TBITS. x positions are in
	 * sixteenths of a pixel (EXBITS) and shift by EXSHIFT into 0x8000-per-pixel units; rows come
	 * from a shift by EYSHIFT.
	 */
	static final int 
		X0BITS		= 13,
		X0MAX       = (1 << X0BITS) - 1,
		EYSHIFT		= 15,
		EYROUND		= (1 << (EYSHIFT - 1)),
		EYBITS      = 0,
		EXSHIFT		= 11,
		EXROUND		= (1 << (EXSHIFT - 1)),
		EXBITS		= 4,
		XSTEPBITS	= 13,
		TBITS       = 6,
		TSHIFT      = X0BITS,
		XSTEPMAX    = (1 << XSTEPBITS) - 1,
		XSTEPSHIFT  = TBITS + TSHIFT,
		TMAX		= (1 << TBITS) - 1;

	static final boolean
		CACHEON		= true,
		CACHESTAT	= false;
}
