package v;

import java.io.DataInputStream;

/**
 * Reads a terrain layout from an uncompressed Flash file ("FWS") into a Vpolyn. Only one
 * DefineShape (tag 2, 22 or 32) is read: solid fills, straight edges (a curve is taken as a line to
 * its anchor), and style changes with moveTo and fill 0/1 (no new style arrays). The shape's
 * bounds are scaled to the map, in 15-bit pixels. Fill 0 lies left of an edge as drawn, fill 1
 * right, with y downward, as Vpolyn.line takes them; no fill is colour 0.
 */
public class Vswf {

	byte [] m_buf;
	int m_bit;

	public Vswf () {
		}

	public void make (Vdisplay display, VpolyTerrain map, String name, int width, int height, int nedges, int ncolors, int shape) {
		map.init (width, height, nedges, ncolors);
		try {
			DataInputStream in = new DataInputStream (display.open ("/" + name + ".swf"));
			m_buf = new byte [8];
			in.readFully (m_buf);
			m_bit = 32;
			int length = ui (4);
			if (m_buf [0] != 'F' || m_buf [1] != 'W' || m_buf [2] != 'S')
				throw new Exception ();
			byte [] b = new byte [length];
			System.arraycopy (m_buf, 0, b, 0, 8);
			in.readFully (b, 8, length - 8);
			in.close ();
			m_buf = b;
			rect ();
			ui (4);		// frame rate and count
			while (m_bit < length << 3) {
				int code = ui (2);
				int len = code & 0x3f;
				code >>= 6;
				if (len == 0x3f)
					len = ui (4);
				int next = m_bit + (len << 3);
				if ((code == 2 || code == 22 || code == 32) && shape-- == 0) {
					readShape (map, width, height, code == 32);
					break;
					}
				if (code == 0)
					break;
				m_bit = next;
				}
			}
		catch (Exception e) {
			Vsprite.error ("Vswf " + name);
			}
		map.finish ();
		}

	void readShape (Vpolyn map, int width, int height, boolean rgba) {
		ui (2);		// shape id
		int [] r = rect ();
		int n = ui (1);
		if (n == 255)
			n = ui (2);
		int [] fill = new int [n + 1];
		for (int i = 1; i <= n; i++) {
			if (ui (1) != 0)
				Vsprite.error ("Vswf fill");
			fill [i] = map.addColor (0xff000000 | ui (1) << 16 | ui (1) << 8 | ui (1));
			if (rgba)
				ui (1);
			}
		n = ui (1);
		if (n == 255)
			n = ui (2);
		m_bit += n * (rgba ? 48 : 40);		// line styles
		int fbits = ub (4), lbits = ub (4);
		int x = 0, y = 0, f0 = 0, f1 = 0;
		// twips to 15-bit pixels; x stays below the last edge position Vpolyn can hold
		long xw = (long) width << 15, yh = (long) height << 15;
		int xs = r [1] - r [0], ys = r [3] - r [2];
		while (true) {
			if (ub (1) == 0) {
				int flags = ub (5);
				if (flags == 0 || (flags & 16) != 0)
					break;
				if ((flags & 1) != 0) {
					n = ub (5);
					x = sb (n);
					y = sb (n);
					}
				if ((flags & 2) != 0)
					f0 = fill [ub (fbits)];
				if ((flags & 4) != 0)
					f1 = fill [ub (fbits)];
				if ((flags & 8) != 0)
					ub (lbits);
				}
			else {
				boolean straight = ub (1) != 0;
				n = ub (4) + 2;
				int x1 = x, y1 = y;
				if (!straight) {	// skip the control point
					x1 += sb (n);
					y1 += sb (n);
					}
				if (!straight || ub (1) != 0) {
					x1 += sb (n);
					y1 += sb (n);
					}
				else if (ub (1) == 0)
					x1 += sb (n);
				else
					y1 += sb (n);
				map.line ((int) Math.min (xw * (x - r [0]) / xs, xw - 1), (int) (yh * (y - r [2]) / ys),
					(int) Math.min (xw * (x1 - r [0]) / xs, xw - 1), (int) (yh * (y1 - r [2]) / ys), f0, f1);
				x = x1;
				y = y1;
				}
			}
		}

	// bounds as xmin, xmax, ymin, ymax
	int [] rect () {
		int n = ub (5);
		int [] r = { sb (n), sb (n), sb (n), sb (n) };
		return r;
		}

	int ub (int n) {
		int v = 0;
		for (; n > 0; n--, m_bit++)
			v = v << 1 | (m_buf [m_bit >> 3] >> (7 - (m_bit & 7)) & 1);
		return v;
		}

	int sb (int n) {
		return n == 0 ? 0 : ub (n) << (32 - n) >> (32 - n);
		}

	// byte-aligned little-endian unsigned
	int ui (int nbytes) {
		m_bit = (m_bit + 7) & ~7;
		int v = 0;
		for (int i = 0; i < nbytes; i++, m_bit += 8)
			v |= (m_buf [m_bit >> 3] & 255) << (i << 3);
		return v;
		}
}
