package v;

/**
 * A viewport with a camera (m_wx, m_wy, m_wz, m_heading, m_pitch) that projects its physics
 * children into the world view, as Vterrain projects the ground: their models' faces or their
 * pictures, with depth in the alpha byte. Its other children are drawn as 2D sprites.
 */
public class V3dView extends Viewport {
    static final int NEAR = 1 << 14;
    static final long SCREENMAX = 1L << 28;

    public Vphysics m_physics;
    public final Vector m_tv = new Vector();
    public final Vmat m_mt = new Vmat();
    protected int m_D = 256;                    // projection distance
    protected int m_zmax = Integer.MAX_VALUE;   // far clip
    protected int m_sox0, m_soy0;               // 15-bit screen origin
    int m_horizon = 16384;
    int m_hcos, m_hsin, m_pcos, m_psin, m_camsum;
    int m_cx, m_cy, m_cz;                       // the last point projected: 15-bit x, y and depth
    final Vector m_p = new Vector();
    int[] m_ux = new int[0], m_uy, m_uz, m_vx, m_vy, m_vz;  // vertices: world, then screen
    int[] m_faces = new int[0];

    @Override
    public void setWidthHeight(final int width, final int height) {
        super.setWidthHeight(width, height);
        m_D = Math.max(1, (width << 8) / 320);
        m_sox0 = width << 14;
        setHorizon(m_horizon);
    }

    // The horizon as a 15-bit share of the height: 4096 puts it an eighth down
    protected void setHorizon(final int horizon) {
        m_horizon = horizon;
        m_soy0 = (m_height * horizon >> 15) << 15;
    }

    // On the screen at the last render
    public boolean visible(final Vsprite p) {
        return p.m_sx0 < p.m_sx1 && p.m_sx1 > 0 && p.m_sx0 < m_width && p.m_sy1 > 0 && p.m_sy0 < m_height;
    }

    @Override
    void renderDraw() {
        // The camera turns the other way from the terrain: a heading -h looks where the terrain's h does.
        m_hcos = fcos(m_heading);
        m_hsin = -fsin(m_heading);
        m_pcos = fcos(m_pitch);
        m_psin = fsin(m_pitch);
        m_camsum = m_wx + 3 * m_wy + 5 * m_wz + 7 * m_heading + 11 * m_pitch + 13 * m_D + 17 * m_soy0 + 19 * m_zmax + 23 * m_width;
        super.renderDraw();
    }

    // Projects a world point into m_cx, m_cy, m_cz; false when it is too near, behind or too far
    boolean toScreen(final int x, final int y, final int z) {
        final int dx = x - m_wx, dy = y - m_wy, dz = m_wz - z;
        final int zz = fmul(dz, m_hcos) + fmul(dx, m_hsin);
        final int xx = fmul(dx, m_hcos) - fmul(dz, m_hsin);
        // A pitch of -8192 looks straight down.
        m_cz = fmul(zz, m_pcos) + fmul(dy, m_psin);
        final int yy = fmul(dy, m_pcos) - fmul(zz, m_psin);
        if (m_cz < NEAR || m_cz > m_zmax)
            return false;
        m_cx = m_sox0 + (int) Math.max(-SCREENMAX, Math.min(SCREENMAX, ((long) xx * m_D << 15) / m_cz));
        m_cy = m_soy0 - (int) Math.max(-SCREENMAX, Math.min(SCREENMAX, ((long) yy * m_D << 15) / m_cz));
        return true;
    }

    // Places a physics child on the screen when it or the camera changed
    void project(final Vphob p) {
        int csum = p.m_wx + 3 * p.m_wy + 5 * p.m_wz + 7 * p.m_heading + 11 * p.m_pitch + 13 * p.m_bank + 17 * p.m_libi
            + 19 * p.m_alpha + 23 * p.m_scale + m_camsum;
        for (Vsprite q = p.m_child; q != null; q = q.m_sibling)
            csum += 29 * q.m_heading + 31 * q.m_pitch;
        if (csum == p.m_csum)
            return;
        p.redraw();
        p.m_csum = csum;
        p.m_sx0 = p.m_sy0 = p.m_sx1 = p.m_sy1 = 0;
        final boolean seen = toScreen(p.m_wx, p.m_wy, p.m_wz);
        p.m_sz = m_cz;
        if (p.m_child != null && p.m_child.m_3dmodel != null)
            transformModels(p);
        else if (seen) {
            // Pictures are centred on their place and scaled as Vterrain scales its sprites.
            final int scale = (int) Math.min(p.m_scalemax, ((long) p.m_scale * m_D << 15) / m_cz);
            p.rescale(m_cx - (int) ((long) p.m_width * scale >> 1), m_cy - (int) ((long) p.m_height * scale >> 1), scale);
        }
        p.redraw();
    }

    /**
     * Puts the vertices of p's model parts into the world (part matrix, place on the vehicle, then
     * p's rotation and position) and on the screen, and sets the parts' and p's rectangles.
     */
    int transformModels(final Vphob p) {
        int n = 0;
        for (Vsprite q = p.m_child; q != null; q = q.m_sibling)
            if (q.m_3dmodel != null)
                n += q.m_3dmodel.m_verts.length / 3;
        if (m_ux.length < n) {
            m_ux = new int[n];
            m_uy = new int[n];
            m_uz = new int[n];
            m_vx = new int[n];
            m_vy = new int[n];
            m_vz = new int[n];
        }
        n = 0;
        int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
        for (Vsprite q = p.m_child; q != null; q = q.m_sibling) {
            if (q.m_3dmodel == null)
                continue;
            final int[] v = q.m_3dmodel.m_verts;
            int qx0 = Integer.MAX_VALUE, qy0 = qx0, qx1 = Integer.MIN_VALUE, qy1 = qx1, k = 0;
            long qz = 0;
            for (int i = 0; i < v.length; i += 3, n++) {
                final Vector t = m_p;
                t.set(v[i], v[i + 1], v[i + 2]);
                q.transform(t);
                t.add(q.m_wx, q.m_wy, q.m_wz);
                p.rotate(t);
                t.add(p.m_wx, p.m_wy, p.m_wz);
                m_ux[n] = t.m_x;
                m_uy[n] = t.m_y;
                m_uz[n] = t.m_z;
                m_vz[n] = -1;
                if (toScreen(t.m_x, t.m_y, t.m_z)) {
                    m_vx[n] = m_cx >> 11;
                    m_vy[n] = m_cy >> 11;
                    m_vz[n] = m_cz;
                    qx0 = Math.min(qx0, m_cx >> 15);
                    qy0 = Math.min(qy0, m_cy >> 15);
                    qx1 = Math.max(qx1, (m_cx >> 15) + 1);
                    qy1 = Math.max(qy1, (m_cy >> 15) + 1);
                    qz += m_cz;
                    k++;
                }
            }
            q.m_sx0 = q.m_sy0 = q.m_sx1 = q.m_sy1 = 0;
            if (k != 0) {
                q.m_sx0 = qx0;
                q.m_sy0 = qy0;
                q.m_sx1 = qx1;
                q.m_sy1 = qy1;
                q.m_sz = (int) (qz / k);
                x0 = Math.min(x0, qx0);
                y0 = Math.min(y0, qy0);
                x1 = Math.max(x1, qx1);
                y1 = Math.max(y1, qy1);
            }
        }
        if (x0 < x1) {
            p.m_sx0 = x0;
            p.m_sy0 = y0;
            p.m_sx1 = x1;
            p.m_sy1 = y1;
        }
        return n;
    }

    // Draws the faces of p's parts inside the clip, farthest first, lit by their slope
    void drawModels(final Vphob p, final int[] rgb, final int width, final int x0, final int y0, final int x1, final int y1) {
        transformModels(p);
        int nf = 0, base = 0;
        for (Vsprite q = p.m_child; q != null; q = q.m_sibling) {
            final V3dModel m = q.m_3dmodel;
            if (m == null)
                continue;
            final int[] f = m.m_faces;
            if (m_faces.length < (nf + f.length / 3) * 5) {
                final int[] a = new int[(nf + f.length / 3) * 10];
                System.arraycopy(m_faces, 0, a, 0, nf * 5);
                m_faces = a;
            }
            for (int j = 0; j < f.length; j += 3) {
                final int a = base + f[j], b = base + f[j + 1], c = base + f[j + 2];
                if (m_vz[a] < 0 || m_vz[b] < 0 || m_vz[c] < 0)
                    continue;
                final int key = (m_vz[a] >> 2) + (m_vz[b] >> 2) + (m_vz[c] >> 2);
                int i = nf++ * 5;
                while (i > 0 && m_faces[i - 1] < key) {
                    System.arraycopy(m_faces, i - 5, m_faces, i, 5);
                    i -= 5;
                }
                m_faces[i] = a;
                m_faces[i + 1] = b;
                m_faces[i + 2] = c;
                m_faces[i + 3] = m.color();
                m_faces[i + 4] = key;
            }
            base += m.m_verts.length / 3;
        }
        for (int i = 0; i < nf * 5; i += 5) {
            final int a = m_faces[i], b = m_faces[i + 1], c = m_faces[i + 2];
            final double ex = m_ux[b] - m_ux[a], ey = m_uy[b] - m_uy[a], ez = m_uz[b] - m_uz[a];
            final double fx = m_ux[c] - m_ux[a], fy = m_uy[c] - m_uy[a], fz = m_uz[c] - m_uz[a];
            final double nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
            final double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            final double light = len == 0 ? 0 : Math.abs(0.4 * nx + 0.8 * ny + 0.45 * nz) / len;
            final int zb = Math.min(255, (Math.min(m_vz[a], Math.min(m_vz[b], m_vz[c])) >> 15) + 2);
            V3dModel.fillTriangle(rgb, width, x0, y0, x1, y1, m_vx[a], m_vy[a], m_vx[b], m_vy[b], m_vx[c], m_vy[c],
                bilurpRgb(0, m_faces[i + 3], (int) ((0.55 + 0.45 * light) * 32768)), zb);
        }
    }
}
