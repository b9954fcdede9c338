/*
 * Holds a mutable three-int vector; every change to it ends in set(int, int, int), and scaling and
 * dot products use Vsprite.fmul fixed point.
 */
package v;

// A 3D vector; positions and velocities are 16.16, directions 15-bit
public class Vector {
    public int m_x, m_y, m_z;

    public void set(final int x, final int y, final int z) {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    public void set(final Vector v) {
        set(v.m_x, v.m_y, v.m_z);
    }

    public void add(final int x, final int y, final int z) {
        set(m_x + x, m_y + y, m_z + z);
    }

    public void add(final Vector v) {
        add(v.m_x, v.m_y, v.m_z);
    }

    public void sub(final Vector v) {
        add(-v.m_x, -v.m_y, -v.m_z);
    }

    // Scales by a 15-bit factor
    public void multiply(final int s) {
        set(Vsprite.fmul(m_x, s), Vsprite.fmul(m_y, s), Vsprite.fmul(m_z, s));
    }

    // Makes the length 32768; a zero vector stays zero
    public void normalize() {
        // The length is taken in double and truncated, so (3, 4, 0) has length 5 and becomes
        // (19660, 26214, 0).
        final long len = (long) Math.sqrt((double) m_x * m_x + (double) m_y * m_y + (double) m_z * m_z);
        if (len != 0)
            set((int) (((long) m_x << 15) / len), (int) (((long) m_y << 15) / len), (int) (((long) m_z << 15) / len));
    }

    public int dotProduct(final Vector v) {
        // Each product goes through fmul, as in multiply, so against a 15-bit direction the sum
        // keeps the other vector's units.
        return Vsprite.fmul(m_x, v.m_x) + Vsprite.fmul(m_y, v.m_y) + Vsprite.fmul(m_z, v.m_z);
    }
}
