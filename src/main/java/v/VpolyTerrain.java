/*
 * Renders a textured, height-shaded terrain and answers height queries against a ZCDIM by ZCDIM
 * byte height map. makeHeight fills that map by walking the inherited edge table and turning each
 * region's color entry into a height byte, then smooths it. draw picks each pixel's texture
 * through the inherited getXy2 region lookup and brightens or darkens it by the height step to the
 * diagonal neighbour. getHeight and getHeightFast read the same m_zcache with wrap-around
 * indexing, and makeHole lowers it in place; makeHeight allocates the map when it is absent.
 */
package v;

public class VpolyTerrain extends Vpolyn {

	/**
	 * Per color index, sized by setNcolors and filled by setFrictionRestitution, as is
	 * m_restitution.
	 */
	int [] m_friction;
	/**
	 * Row-major height map of ZCDIM rows of ZCDIM cells, each byte an unsigned height.
	 */
	public byte [] m_zcache;
	/**
	 * Height of the first cell before smoothing, with ZHS fractional bits.
	 */
	public int m_zout;
	int [] m_restitution;

	/**
	 * Each blur2 pass filters along rows and writes the result transposed, so two passes smooth
	 * both axes and leave the result in inout in its original orientation; temp must hold ZCSIZE
	 * bytes.
	 */
	void blur (byte [] inout, byte [] temp, int diabits) {
		blur2 (temp, inout, ZCDIM, ZCDIM, diabits);
		blur2 (inout, temp, ZCDIM, ZCDIM, diabits);
		}

	// 1-2-1 filter along each row, written transposed into out
	void blur2 (byte [] out, byte [] in, int width, int height, int diabits) {
		int radbits = diabits - 1;
		int radius = 1 << radbits;

		for (int y = 0, i = 0; y < height; y++) {
			// o starts at column y of the output and steps by height, so row y of in becomes
			// column y of out.
			int o = y;
			int ilast = in [i] & 255;
			int ithis = in [i+1] & 255;

			// Edge cells count themselves in place of the missing neighbour: for a row 0, 4, 8 the
			// outputs are (0*3+4)>>2 = 1, (8+0+8)>>2 = 4 and (4+8*3)>>2 = 7.
			int isum = ilast + (ilast << 1);
			out [o] = (byte) ((isum + ithis) >> 2);  //  first column
			o += height;
			int ihi = i + width - 1;
			for (int x = i + 1; x < ihi; x++) {
				int inext = in [x+1] & 255;
				out [o] = (byte) (((ithis << 1) + ilast + inext) >> 2);
				ilast = ithis;
				ithis = inext;
				o += height;
				}
			isum = in [ihi] & 255;
			isum += isum << 1;
			out [o] = (byte) ((ilast + isum) >> 2);  //  last column
			i += width;
			}
		}

	@Override
	protected void draw (int [] rgb, int width, int height, int x0, int y0, int x1, int y1) {
		int scale = m_sscale;
		// World coordinates carry 16 fractional bits per height cell, and scaleinv is the world
		// step per screen pixel; a texel is 1 << TEXSHIFT wide, so a 64-texel texture repeats
		// every 16 cells.
		int scaleinv = (1 << 30) / scale;
		int pixel = scale >> 4;
		int di = y0 * width +  x0;
		int skew = width - (x1 - x0);
		int sx0 = m_sx0;
		int sy0 = m_sy0;
		byte [] zcache = m_zcache;

		// Invalidates the region cache left by earlier calls; getXy2 refills it, and texrgb is
		// reloaded only when a pixel leaves the cached span.
		m_cachey = -1;

		int [] texrgb = null;

		for (int y = y0; y < y1; y++) {
			int wy = (y - sy0) * scaleinv;
			int hy = ((wy >> 16) << ZCBITS);
			int ty = ((wy >> TEXSHIFT) & TEXMASK) << TEXBITS;
			int wx = (x0 - sx0) * scaleinv;
			for (int x = x0; x < x1; x++) {
				int ex = wx >> EXSHIFT;
				if (m_cachey != wy >> EYSHIFT || m_cachex0 > ex || ex >= m_cachex1) {
					int t = getXy2 (wx, wy);
					int tex = m_texlibi [t];
					Vpicture texp = m_texlib.loadPicture (tex);
					texrgb = texp.m_rgb;
					}
				int tx = (wx >> TEXSHIFT) & TEXMASK;
				int c = texrgb [ty + tx];
				int hi = hy + (wx >> 16);
				// The bound keeps the diagonal neighbour hi + ZCDIM + 1 inside the map; a height
				// step d gives lighting d << 11, so d = 4 reaches LIGHTMAX and d below -8 takes
				// the halving path in shade.
				if (hi < ZCSIZE - ZCDIM - 1) {
					int lighting = (zcache[hi] & 255) - (zcache[hi + ZCDIM + 1] & 255);
					if (lighting != 0)
						c = shade (c, lighting << 11);
					}
				rgb[di++] = c;
				wx += scaleinv;
				}
			di += skew;
			}
		}
	

	public final int getHeight (int wx, int wz) {
		int x = (wx >> 16);
		int z = (wz >> 16);
		byte [] zcache = m_zcache;
		// The column is masked to ZCDIM and the index by ZCMASK, so the map tiles in both
		// directions.
		int i = (z << ZCBITS) |  (x & (ZCDIM - 1));
		int z0 = zcache [ZCMASK & i];
		int z1 = zcache [ZCMASK & (i+1)];
		i += ZCDIM;
		int z2 = zcache [ZCMASK & i];
		int z3 = zcache [ZCMASK & (i + 1)];

		// Equal signed bytes mean equal heights, so masking and x interpolation are skipped, and
		// four equal corners return at once.
		if (z0 == z1) {
			z0 = ( z0 & 255 ) << ZHS;
			if (z1 == z2 && z1 == z3)
				return z0;
		}
		else {
			z0 = z0 & 255;
			z1 = z1 & 255;
			// xfrac keeps the top 12 of the 16 fractional bits of wx; corners 10 and 20 at half a
			// cell give xfrac 2048 and (10 << 12) + 10 * 2048 = 15 << 12.
			int xfrac = (wx >> 4) & ZHMASK;
			z0 = (z0 << ZHS) + (((z1 - z0) * xfrac));
			}

		if (z2 == z3)
			z2 = (z2 & 255) << ZHS;
		else {
			z2 = z2 & 255;
			z3 = z3 & 255;
			int xfrac = (wx >> 4) & ZHMASK;
			z2 = (z2 << ZHS) + (((z3 - z2) * xfrac));
			}

		// Blends the two row values by the z fraction, keeping ZHS fractional bits.
		if (z0 != z2) {
			int zfrac = (wz >> 4) & ZHMASK;
			z0 += ((z2 - z0) * zfrac) >> ZHS;
			}

		return z0;
		}
	

	/**
	 * Reads only the top-left cell without interpolation, with the same wrap and scale as
	 * getHeight.
	 */
	public final int getHeightFast (int wx, int wz) {
		int x = (wx >> 16);
		int z = (wz >> 16);
		byte [] zcache = m_zcache;
		int i = (z << ZCBITS) |  (x & (ZCDIM - 1));
		int z0 = zcache [ZCMASK & i];
		return ( z0 & 255 ) << ZHS;
		}

	final int getLighting (int wx, int wz, int c) {
		// Compares the height here with the point half a cell further along both axes; a zero
		// difference returns the color untouched.
		int lighting = getHeight (wx, wz) - getHeight (wx + 0x8000, 0x8000 + wz);
		return lighting == 0 ? c : shade (c, lighting);
		}

	public int getTexture (int x, int y) {
		// Maps the point's region color index to its texture library index.
		int t = getXy (x, y);
		return m_texlibi [t];
		}

	public void makeHeight () {
		byte [] z = m_zcache;
		if (z == null)
			z = allocByte (ZCSIZE);

		byte u = (byte) m_color [0];
		int i = 0;
		// one height row per two edge rows
		for (int y = 1, e = m_ybucket[0]; y <= ZCDIM; y++) {
			// Each height row consumes the edges of two edge rows, continuing e from where the
			// previous row stopped; cells up to an edge's x0 with its 5 low bits dropped get the
			// height of the region left of it.
			int elast = m_ybucket [y << 1];
			int [] et = m_et;
			int x;
			byte t = u;
			for (x = 0; e < elast; e++) {
				int w = et [e];
				int x1 = (w & X0MAX) >> 5;
				for (; x < x1; x++)
					z [i++] = t;
				// The height byte is the lowest nonzero one of the color's three low bytes, or 0
				// when all three are zero.
				int co = m_color [((w >> TSHIFT) & TMAX)];
				if ((t = (byte) co) == 0)
					t = (byte) (co >> 8);
				if (t == 0)
					t = (byte) (co >> 16);
				}
			// Pads the row with the last region's height, so each row writes ZCDIM cells.
			for (; x < ZCDIM; x++)
				z [i++] = t;
			}

			m_zout = (z[0]&255) << ZHS;

		// Two blur calls give four 1-2-1 passes, two along each axis.
		byte [] ztemp = allocByte (ZCSIZE);
		blur (z, ztemp, 2);
		blur (z, ztemp, 2);
		deleteByte (ztemp);
		m_zcache = z;
		}

	public boolean makeHole (int wx, int h0, int wz, int r) {
		boolean changed = false;
		// Scans the bounding square of radius r around (wx, wz) in 16.16 coordinates; cells
		// outside the map are skipped, not wrapped.
		int xi0 = (wx - r) >> 16;
		int xi1 = (wx + r + 0x10000 - 1) >> 16;
		int yi1 = (wz + r + 0x10000 - 1) >> 16;
		byte [] zcache = m_zcache;
		int rsq = fmul (r, r);
		// yf and xf are offsets from the centre to each cell's corner.
		for (int yi = (wz - r) >> 16, yf = (yi << 16) - wz; yi < yi1; yi++, yf += 0x10000) {
			if (yi < 0 || yi >= ZCDIM)
				continue;
			int ysq = fmul (yf, yf);
			for (int xi = (wx - r) >> 16, xf = (xi << 16) - wx; xi < xi1; xi++, xf += 0x10000) {
				if (xi < 0 || xi >= ZCDIM)
					continue;
				int xsq = fmul (xf, xf);
				// Inside the circle the depth is h0 minus the root, shifted down by ZHS and
				// clamped at 0; cells are only ever lowered, and the result reports whether any
				// was.
				if (xsq + ysq <= rsq) {
					int h = h0 - fsqrtl (rsq - (xsq + ysq));
					h = h >> ZHS;
					if (h < 0)
						h = 0;
					int i = (yi << ZCBITS) | xi;
					if ((zcache[i] & 255) > h) {
						zcache[i] = (byte) h;
						changed = true;
						}
					}
				}
			}
		return changed;
		}

	public void setFrictionRestitution (int i, int friction, int restitution) {
		m_friction [i] = friction; m_restitution[i] = restitution;
		}

	/**
	 * Overrides the base so init also sizes the friction and restitution arrays to the color
	 * count.
	 */
	@Override
	void setNcolors (int ncolors) {
		super.setNcolors (ncolors);
		m_friction = new int [ncolors]; m_restitution = new int [ncolors];
		}

	int shade (int c, int lighting) {
		int rgb;
		// Below LIGHTMIN each channel is halved; the mask clears the bit each channel receives
		// from the one above.
		if (lighting < LIGHTMIN
			) rgb = (c >> 1) & ~0x808080;
		else {
			if (lighting > LIGHTMAX) lighting = LIGHTMAX;
			// Otherwise each channel is scaled by 1 + lighting / 32768 and clamped at 255, with
			// alpha set opaque: r 200 becomes 250 at lighting 8192 and 100 at -16384.
			int r = (c >> 16)&255, g = (c >> 8)&255, b = c&255;
			r += (r * lighting) >> 15;
			g += (g * lighting) >> 15;
			b += (b * lighting) >> 15;
			if (r > 255) r = 255;
			if (g > 255) g = 255;
			if (b > 255) b = 255;
			rgb = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		return rgb;
		}

	static final boolean
		HDOUBLE4 = true,
		SMOOTH_SHADING = false;

	static final int
		HDIABITS = 3,
		HDIA = 1 << HDIABITS;

	public static final int
		WORLDBITS = 9, WORLDDIM = 1 << WORLDBITS,
		WORLDDIMF = WORLDDIM << 15;
	/**
	 * Heights carry ZHS fractional bits over the 0 to 255 byte range.
	 */
	public static final int ZHS = 12;
	static final int ZHI = (1 << ZHS);
	static final int ZHMASK = (1 << ZHS) - 1;
	/**
	 * The height map is 256 by 256 cells, and ZCMASK wraps an index into it.
	 */
	static final int ZCBITS = 8, ZCDIM = (1 << ZCBITS), ZCSIZE = ZCDIM * ZCDIM, ZCFRAC = 16, ZCMASK = ZCSIZE - 1;
	static final int ZL		= 0x8000, ZCR	= 1,
		ZCDBITS = 3, ZCDIA = (1 << ZCDBITS);

	/**
	 * Lighting range shade accepts before clamping or halving.
	 */
	final static int 
		LIGHTMAX = 8192,
		LIGHTMIN = -16384,
		LIGHTSHIFT = 0;

	/**
	 * Textures are 64 by 64 texels, and a texel spans 1 << TEXSHIFT world units, a quarter of a
	 * height cell.
	 */
	static final int
		TEXBITS = 6, TEXDIM = (1 << TEXBITS),
		TEXMASK = (1 << TEXBITS) - 1, TEXSIZE = 1 << (TEXBITS*2),
		TEXSHIFT = 14,
		TEXFRACMASK = (1 << TEXSHIFT) - 1;
}
