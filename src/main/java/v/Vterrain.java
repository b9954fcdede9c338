/*
 * Renders a first-person landscape by casting rays through a 256x256 byte height map held by
 * m_contour. It writes textured, shaded terrain pixels with a depth value in their alpha byte,
 * then fills the rows above with a precomputed sky gradient. Camera state is m_wx, m_wy, m_wz and
 * a 15-bit heading whose cosine and sine are cached in m_hcos and m_hsin, with 32768 standing for
 * 1. renderChangeDetect compares weighted sums of camera and sprite fields to decide what to
 * redraw and reprojects sprites through setScreenCoords. draw then paints terrain, through the
 * m_rgb cache when present, and sprites on top.
 */
package v;

// Terrain viewport, which uses much of Viewport functionality
public class Vterrain extends Viewport {
    final static int ZHB = 4;
    final static int ZMAG = 3;
    /**
     * Texture coordinates take 6 bits from bit 13 of a 16.16 position, so one height cell of 1<<16
     * spans 8 texels of a 64x64 texture.
     */
    final static int TEXSHIFT = 13;
    final static int TEXFRACMASK = (1 << TEXSHIFT) - 1;

    final static boolean SMOOTH = false;
    final static boolean ZGH = false;
    /**
     * Steps skipped at the start of every ray; four times as many are skipped when the camera is
     * near or below ground.
     */
    final static int ZSKIP = 32;
    /**
     * Rays stop after this many unit steps, so the depth alpha (zi>>3)+2 is at most 193.
     */
    final static int ZMAX = 0x600; // terrain max visual distance
    /**
     * Upper bound on the step multiplier, which doubles from 1 to 16 while the ray keeps missing.
     */
    final static int ZSTEPMAX = 16;
    /**
     * Shift applied to ray height and to the forward parts of the ray direction.
     */
    final static int ZDSHIFT = 3;
    /**
     * Height map bytes are shifted left by this many bits to reach world height units; makeSpire
     * shifts down by the same amount.
     */
    final static int ZHS = 12;
    final static int SHADOWSKEWBITS = 2;

    //=====================================================================
    // Math
    public int getHeading() {
        return m_heading;
    }

    public int getHeight(final int xi, final int zi) {
        return m_contour.getHeight(xi, zi);
    }

    /**
     * Scales the low byte of out by 1 + z/32768 and clamps the result to 0..255; for example, e =
     * 200 and z = 16384 give 300, which is clamped to 255.
     */
    final private int light(final int out, final int z) {
        final int e = out & 0xff;
        int l = e + ((e * z) >> 15);
        if (l < 0)
            l = 0;
        else if (l > 255)
            l = 255;
        return l;
    }

    public void lookAt(final int xa, final int za) {
        // The z difference is negated because forward motion decreases z, as in move.
        m_heading = fatan2(xa - m_wx, m_wz - za);
        m_hcos = fcos(m_heading);
        m_hsin = fsin(m_heading);
    }

    public void makeHole(final int wx, final int h0, final int wz, final int r) {
        if (m_contour.makeHole(wx, h0, wz, r))
            m_render = true;
    }

    public void makeSpire(final int xi, final int zi, final int zadd) {
        // xi and zi are 16.16 positions whose integer parts select a height cell; positions
        // outside 0..255 are ignored.
        final int xidiv = xi >> 16;
        final int zidiv = zi >> 16;
        // 256x256 height cache
        if (xidiv >= 0 && xidiv < 256 && zidiv >= 0 && zidiv < 256) {
            final int i = (zidiv << 8) + xidiv;
            // zadd is in world height units; for example, 0x5000 >> 12 raises the cell by 5.
            final int zadddiv = zadd >> ZHS;
            int z = (m_contour.m_zcache[i] & 255) + zadddiv;
            // The stored height is an unsigned byte, so it is capped at 255.
            if (z > 255)
                z = 255;
            m_contour.m_zcache[i] = (byte) z;
            m_render = true;
        }
    }

    public void move(final int z) {
        // Forward is (sin, -cos) times z, so heading 0 moves toward decreasing z.
        setWxyz(m_wx + fmul(z, m_hsin), m_wy, m_wz - fmul(z, m_hcos));
    }

    @Override
    void renderChangeDetect(final int viewi, final int viewj, final int vz) {
        // A change is seen when a weighted sum of these fields differs from the stored one, so that
        // x rising as z falls by as much is a change too.
        int csum = m_wx + 3 * m_wy + 5 * m_wz + 7 * m_heading + 11 * m_horizon + 13 * m_width + 17 * m_height;
        if (csum != m_csum) {
            m_csum = csum;
            m_render = true;

            // A camera change invalidates the whole viewport, so the sprites below are only
            // reprojected, without redrawing their own rectangles.
            rescale(viewi, viewj, vz);
            redraw(m_sx0, m_sy0, m_sx1, m_sy1);

            for (Vsprite p = m_child; p != null; p = p.m_sibling) {
                p.m_csum = p.m_wx + 3 * p.m_wy + 5 * p.m_wz + 7 * p.m_libi + 11 * p.m_heading + 13 * p.m_bank + 17 * p.m_pitch;
                setScreenCoords(p);
            }
        } else
            for (Vsprite p = m_child; p != null; p = p.m_sibling) {
                csum = p.m_wx + 3 * p.m_wy + 5 * p.m_wz + 7 * p.m_libi + 11 * p.m_heading + 13 * p.m_bank + 17 * p.m_pitch;
                if (csum != p.m_csum) {
                    p.m_csum = csum;
                    // The old rectangle is redrawn before reprojection and the new one after, so
                    // both the vacated area and the newly covered area are refreshed.
                    p.redraw();
                    setScreenCoords(p);
                    p.redraw();
                }
            }
    }

    public void renderTerrain() {
        // Only the cached m_rgb buffer is rendered here, and only after something has flagged a
        // change.
        if (!m_render || m_rgb == null)
            return;

        m_render = false;
        drawTerrain(m_rgb, m_width, m_height, 0, 0, m_width, m_height);
    }

    public int rotateX(final int wx, final int wz) {
        // Rotates a world offset into view space; rotateZ gives the depth along the heading.
        return fmul(wx, m_hcos) - fmul(wz, m_hsin);
    }

    public int rotateZ(final int wx, final int wz) {
        return fmul(wz, m_hcos) + fmul(wx, m_hsin);
    }

    public void setHeading(final int z) {
        // Angles wrap at 32768; trig is recomputed only when the masked heading changes.
        final int zz = z & 0x7fff;
        if (zz != m_heading) {
            m_hcos = fcos(m_heading = zz);
            m_hsin = fsin(zz);
        }
    }

    public void setHeight(final int height) {
        if (m_contour != null)
            setWxyz(m_wx, m_contour.getHeight(m_wx, m_wz) + height, m_wz);
    }

    public void setHorizon(final int horizon) {
        m_horizon = horizon;
    }

    public void setScreenCoords(final Vsprite p) {
        final int xt = p.m_wx - m_wx;
        final int zt = m_wz - p.m_wz;
        // zz is the depth along the heading, built from the negated z offset because forward
        // points toward decreasing z.
        final int zz = fmul(zt, m_hcos) + fmul(xt, m_hsin);

        // Sprites nearer than 4 cells (1<<18), or 768 cells (768<<16) away or further, are hidden
        // by collapsing their rectangle to zero.
        if (zz <= (1 << 18) || zz >= 50331648)
            p.m_sx0 = p.m_sx1 = p.m_sy0 = p.m_sy1 = 0;
        else {
            final int xx = fmul(xt, m_hcos) - fmul(zt, m_hsin);
            final int yy = p.m_wy - m_wy;
            final int vs = p.m_scale;
            // dozz is m_D over depth in 15-bit fixed point; with m_D = 256 and zz = 1<<20 it is
            // 262144, a magnification of 8.
            final long dozz = ((long) m_D << 30) / zz;
            final int scale = (int) ((vs * dozz) >> 15);
            // Screen coordinates are in 15-bit fixed point: m_width << 14 is the centre column,
            // and the row moves up from the horizon as the sprite rises above the camera.
            final int viewi = (m_width << 14) + (int) ((xx * dozz) >> 15);
            final long dzz = (yy * dozz) >> 15;
            final int viewj = (m_horizon << 15) - (int) dzz;
            p.rescale(viewi, viewj, scale);
            p.setZ(zz);
        }
    }

    public void setAboveGround() {
        // Lifts the camera to ground height if it has sunk below it; no redraw is flagged.
        final int h = m_contour.getHeight(m_wx, m_wz);
        if (m_wy < h)
            m_wy = h;
    }

    public void setSkyGradient(final int topRgb, final int botRgb) {
        m_sky = new int[m_height];
        // The gradient reaches further down as the camera rises, capped at the viewport height;
        // rows below it take the bottom colour.
        int vlimit = m_horizon + fmul(m_D, m_wy) / 192;
        if (vlimit > m_height)
            vlimit = m_height;

        // Spreads the blend weight from 0 to about 32768 over the gradient rows; for vlimit = 128
        // the weight grows by 256 per row.
        final int vshift = 32768 / vlimit;
        for (int j = 0; j < vlimit; ++j)
            m_sky[j] = bilurpRgb(topRgb, botRgb, j * vshift) | 0xff000000;
        for (int j = vlimit; j < m_height; ++j)
            m_sky[j] = botRgb | 0xff000000;
        // One entry per column, recording the row where terrain drawing stopped, so that later
        // frames can limit the sky fill.
        m_skywrite = allocShort(m_width);
    }

    public void setWxhz(final int wx, final int height, final int wz) {
        setWxyz(wx, m_contour.getHeight(wx, wz) + height, wz);
    }

    int[] m_sky, m_texi;
    short[] m_skywrite;
    /**
     * Set when terrain must be re-rendered into m_rgb; it is cleared by renderTerrain and by a
     * full-viewport draw.
     */
    public boolean m_render;
    /**
     * Projection distance; drawTerrain divides 32768 by it, so it must be nonzero.
     */
    public int m_D;
    public Vilib m_lib;
    /**
     * Heading starts at 0, with cosine 32768 and sine 0.
     */
    public int m_hcos = 32768, m_hsin;
    public VpolyTerrain m_contour;
    int m_horizon;

    //=====================================================================
    // Constructor
    public Vterrain(final int width, final int height, final boolean render) {
        // Only the size is set here; m_contour, m_lib, m_D and the sky must be assigned before
        // drawing.
        setWidthHeight(width, height);
    }

    // Casts one ray per pair of columns through the height cache, drawing
    // textured terrain from the bottom up and filling the rest with sky
    void drawTerrain(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        final int costhet = m_hcos;
        final int sinthet = m_hsin;

        // Slope change per screen pixel in 15-bit fixed point; m_D = 256 gives 128.
        final int dslope0 = 32768 / m_D;
        final int horizon = y1 - m_horizon;
        // Initial vertical slope of the ray through the region's bottom row, which lies (y1 -
        // m_horizon) rows below the horizon.
        final int j0 = -dslope0 * horizon;
        // One row past the region's bottom; writes pre-decrement by width, so the first pixel
        // painted is in row y1 - 1.
        final int idx1 = y1 * width;
        final int blimit = width * y0;

        final VpolyTerrain p = m_contour;
        final Vilib l = m_lib;
        final int[] sky = m_sky;
        final int[] texlibi = p.m_texlibi;

        // No value of rayz >> 15 can equal this, so the first hit in each call always loads a
        // texture before tex is read.
        p.m_cachey = -Integer.MAX_VALUE;
        int[] tex = null;

        // The camera counts as underground when it is within 0x2aaa height units above the ground.
        final boolean underground = getHeight(m_wx, m_wz) + 0x2aaa > m_wy;

        // Each ray fills two adjacent columns.
        for (int xidx = x0; xidx < x1; xidx += 2) {
            int j = y1;
            int idx = idx1 + xidx;
            // Rows above the top recorded for this column in an earlier frame already hold sky, so
            // refilling stops at that row.
            int jtop0 = m_skywrite[xidx];
            if (jtop0 < y0)
                jtop0 = y0;

            final byte[] zzcache = p.m_zcache;

            if (jtop0 - 3 < y1) {
                final int xf = (xidx - (width >> 1)) * dslope0 >> ZDSHIFT;

                // Direction is forward (sin, -cos) scaled down by ZDSHIFT, plus the sideways slope
                // of this column along (cos, sin).
                int dx = (xf * costhet >> 15) - (-sinthet >> ZDSHIFT);
                int dz = (-costhet >> ZDSHIFT) + (xf * sinthet >> 15);
                int dy = j0;

                int rayx = m_wx;
                int rayy = m_wy << ZDSHIFT;
                int rayz = m_wz;
                // viewScale is how much rayy changes per screen row at the current distance; it
                // grows by dviewScale each step.
                int viewScale = 0;
                int dviewScale = dslope0;
                // same is true after a miss, so a second miss in a row lets the step double.
                boolean same = true;
                int zstep = 1;
                int zi = ZSKIP;

                if (underground) {
                    // Start further out when below the surface
                    zi <<= 2;
                    rayx += dx * ZSKIP * 4;
                    rayy += dy * ZSKIP * 4;
                    rayz += dz * ZSKIP * 4;
                    viewScale += dviewScale * ZSKIP * 4;
                } else {
                    rayx += dx * ZSKIP;
                    rayy += dy * ZSKIP;
                    rayz += dz * ZSKIP;
                    viewScale += dviewScale * ZSKIP;
                }

                for (; zi < ZMAX; zi += zstep) {
                    rayx += dx;
                    rayy += dy;
                    rayz += dz;

                    final int cellx = rayx >> 16;
                    final int cellz = rayz >> 16;
                    // The index is masked to 16 bits, so rays past the map edge wrap instead of
                    // reading out of range; z0..z3 are the cell's four corners.
                    int i = cellz << 8 | cellx & 0xff;
                    final int z0 = (zzcache[0xffff & i] & 0xff) << ZHS;
                    final int z1 = (zzcache[i + 1 & 0xffff] & 0xff) << ZHS;
                    i += 256;
                    final int z2 = (zzcache[0xffff & i] & 0xff) << ZHS;
                    final int z3 = (zzcache[i + 1 & 0xffff] & 0xff) << ZHS;

                    // Bilinear height interpolation
                    final int xfrac = rayx >> 4 & 0xfff;
                    // Fractions come from bits 4 to 15 of the 16.16 position; a low half of 0x8000
                    // gives 0x800, which is halfway across the cell.
                    final int zfrac = rayz >> 4 & 0xfff;
                    int zt = z0;
                    if (z0 != z1)
                        zt += (z1 - z0) * xfrac >> 12;
                    int zt2 = z2;
                    if (z2 != z3)
                        zt2 += (z3 - z2) * xfrac >> 12;
                    if (zt != zt2)
                        zt += (zt2 - zt) * zfrac >> 12;

                    // rayy was scaled by ZDSHIFT, so ZMAG must stay equal to ZDSHIFT for this
                    // comparison to hold.
                    final int zmag = zt << ZMAG;
                    final int d = zmag - rayy;
                    if (d > 0) {
                        same = false;
                        // With a large step, a hit is accepted only if it overshoots by no more
                        // than one screen row; otherwise the ray backs up and refines.
                        if (zstep <= 1 || d <= viewScale) {
                            final int ex = rayx >> 11;
                            // A new texture is fetched only when rayz >> 15 differs from m_cachey
                            // or rayx >> 11 lies outside [m_cachex0, m_cachex1).
                            if (p.m_cachey != rayz >> 15 || p.m_cachex0 > ex || ex >= p.m_cachex1) {
                                final int ti = p.getXy2(rayx, rayz);
                                final int tpici = texlibi[ti];
                                final Vpicture texp = l.loadPicture(tpici);
                                tex = texp.m_rgb;
                            }
                            final int tx = rayx >> TEXSHIFT & 0x3f;
                            final int ty = rayz >> TEXSHIFT & 0x3f;
                            final int tys = ty << 6;
                            int c = tex[tys + tx];
                            // Cells whose four corners are equal keep the plain texel; sloped
                            // cells are shaded by the height difference to a point half a cell
                            // further along in x and z.
                            if (z0 != z3 || z0 != z2 || z0 != z1) {
                                final int lighting = zt - p.getHeight(32768 + rayx, 32768 + rayz);
                                if (lighting != 0)
                                    c = p.shade(c, lighting);
                            }
                            // Depth goes into the alpha byte
                            c = (zi >> 3) + 2 << 24 | 0xffffff & c;
                            // Paints rows upward while the terrain stays above the ray, raising
                            // the ray by one row each time; for example, zi = 800 stores depth 102
                            // in the alpha byte.
                            while (zmag > rayy) {
                                idx -= width;
                                // Passing the region's top ends the whole ray by forcing zi to
                                // ZMAX.
                                if (idx < blimit) {
                                    zi = ZMAX;
                                    break;
                                }
                                rgb[idx] = c;
                                rgb[idx + 1] = c;
                                dy += dviewScale;
                                rayy += viewScale;
                                j--;
                            }
                            viewScale += dviewScale;
                            continue;
                        }
                        // Overshot with a large step; step back and halve it
                        rayx -= dx;
                        rayy -= dy;
                        rayz -= dz;
                        zi -= zstep;
                        zstep >>= 1;
                        dviewScale >>= 1;
                        dx >>= 1;
                        dy >>= 1;
                        dz >>= 1;
                    } else if (same && zstep < ZSTEPMAX) {
                        // Two misses in a row; double the step
                        viewScale += dviewScale;
                        zstep <<= 1;
                        dviewScale <<= 1;
                        dx <<= 1;
                        dy <<= 1;
                        dz <<= 1;
                    } else {
                        same = true;
                        viewScale += dviewScale;
                    }
                }

                // The top is stored only for regions that start at row 0.
                if (y0 == 0)
                    m_skywrite[xidx] = (short) j;
            }

            // Without the m_rgb cache the caller's buffer holds no earlier sky, so the sky is
            // filled all the way up to y0.
            if (m_rgb == null)
                jtop0 = y0;
            while (--j >= jtop0) {
                idx -= width;
                final int skyco = sky[j];
                rgb[idx] = skyco;
                rgb[idx + 1] = skyco;
            }
        }
    }

    @Override
    protected void draw(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        if (m_rgb != null) {
            if (m_render) {
                // The flag is cleared only when the whole viewport is drawn, so a partial redraw
                // leaves the terrain still pending.
                if (x0 == 0 && y0 == 0 && x1 == m_width && y1 == m_height)
                    m_render = false;
                drawTerrain(m_rgb, width, height, x0, y0, x1, y1);
            }
            super.draw(rgb, width, height, x0, y0, x1, y1);
        } else
            drawTerrain(rgb, width, height, x0, y0, x1, y1);
        // Sprites are drawn after the terrain so they appear on top.
        drawSprites(rgb, width, height, x0, y0, x1, y1);
    }

    private void drawSprites(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        for (Vsprite p = m_child; p != null; p = p.m_sibling) {
            final Vilib lib = p.m_lib;
            if (lib == null)
                continue;
            final int scale = p.m_sscale;
            int xa = p.m_sx0;
            int ya = p.m_sy0;
            int xb = p.m_sx1;
            int yb = p.m_sy1;
            final int shskew = 0;
            // Each sprite rectangle is clipped to the region; the unclipped origin m_sx0f, m_sy0f
            // is passed alongside, so clipping does not shift the picture.
            if (xa < x0)
                xa = x0;
            if (ya < y0)
                ya = y0;
            if (xb > x1)
                xb = x1;
            if (yb > y1)
                yb = y1;
            if (ya < yb) {
                final int idx = p.m_libi;
                final int x = p.m_sx0f;
                final int y = p.m_sy0f;
                final int z = p.m_sz >> 15;
                if (xa < xb)
                    lib.drawPicture(idx, rgb, width, height, xa, ya, xb, yb, x, y, scale, z, p.m_alpha);
                if (shskew != 0) {
                    xa = p.m_sx0;
                    ya = p.m_sy1 - shskew;
                    if (xa < x0)
                        xa = x0;
                    if (xa < xb) {
                        if (ya < y0)
                            ya = y0;
                        if (ya < yb)
                            lib.loadPicture(idx);
                    }
                }
            }
        }
    }

}
