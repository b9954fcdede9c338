package v;

/**
 * A rotation (15-bit) and a translation (16.16) that act on row vectors: v' = v * R + T, with
 * m_rc the part of input axis r that goes to output axis c (1 = x, 2 = y, 3 = z) and m_41..m_43
 * the translation. Each call adds its transform after those already there.
 */
public class Vmat {
    public int m_11, m_12, m_13, m_21, m_22, m_23, m_31, m_32, m_33, m_41, m_42, m_43;

    public Vmat() {
        identity();
    }

    public void identity() {
        m_11 = m_22 = m_33 = 32768;
        m_12 = m_13 = m_21 = m_23 = m_31 = m_32 = m_41 = m_42 = m_43 = 0;
    }

    // this = this * (a rotation whose rows are q1, q2, q3), translation included
    private void post(final int q11, final int q12, final int q13, final int q21, final int q22, final int q23,
                      final int q31, final int q32, final int q33) {
        final int[] m = {m_11, m_12, m_13, m_21, m_22, m_23, m_31, m_32, m_33, m_41, m_42, m_43};
        for (int i = 0; i < 12; i += 3) {
            final int a = m[i], b = m[i + 1], c = m[i + 2];
            m[i] = Vsprite.fmul(a, q11) + Vsprite.fmul(b, q21) + Vsprite.fmul(c, q31);
            m[i + 1] = Vsprite.fmul(a, q12) + Vsprite.fmul(b, q22) + Vsprite.fmul(c, q32);
            m[i + 2] = Vsprite.fmul(a, q13) + Vsprite.fmul(b, q23) + Vsprite.fmul(c, q33);
        }
        m_11 = m[0]; m_12 = m[1]; m_13 = m[2];
        m_21 = m[3]; m_22 = m[4]; m_23 = m[5];
        m_31 = m[6]; m_32 = m[7]; m_33 = m[8];
        m_41 = m[9]; m_42 = m[10]; m_43 = m[11];
    }

    // A positive angle tips the nose (-z) down.
    public void rotateX(final int ang) {
        final int c = Vsprite.fcos(ang), s = Vsprite.fsin(ang);
        post(32768, 0, 0, 0, c, -s, 0, s, c);
    }

    // A heading turns the nose (-z) toward +x: heading 8192 faces +x.
    public void rotateY(final int ang) {
        final int c = Vsprite.fcos(ang), s = Vsprite.fsin(ang);
        post(c, 0, s, 0, 32768, 0, -s, 0, c);
    }

    // A positive bank lowers the right side (+x).
    public void rotateZ(final int ang) {
        final int c = Vsprite.fcos(ang), s = Vsprite.fsin(ang);
        post(c, -s, 0, s, c, 0, 0, 0, 32768);
    }

    public void translate(final int x, final int y, final int z) {
        m_41 += x;
        m_42 += y;
        m_43 += z;
    }

    public void rotate(final Vector v) {
        final int x = v.m_x, y = v.m_y, z = v.m_z;
        v.set(Vsprite.fmul(x, m_11) + Vsprite.fmul(y, m_21) + Vsprite.fmul(z, m_31),
              Vsprite.fmul(x, m_12) + Vsprite.fmul(y, m_22) + Vsprite.fmul(z, m_32),
              Vsprite.fmul(x, m_13) + Vsprite.fmul(y, m_23) + Vsprite.fmul(z, m_33));
    }

    public void transform(final Vector v) {
        rotate(v);
        v.add(m_41, m_42, m_43);
    }

    // dst = src times the transposed rotation; dst may be src
    public void rotateInverse(final Vector src, final Vector dst) {
        final int x = src.m_x, y = src.m_y, z = src.m_z;
        dst.set(Vsprite.fmul(x, m_11) + Vsprite.fmul(y, m_12) + Vsprite.fmul(z, m_13),
                Vsprite.fmul(x, m_21) + Vsprite.fmul(y, m_22) + Vsprite.fmul(z, m_23),
                Vsprite.fmul(x, m_31) + Vsprite.fmul(y, m_32) + Vsprite.fmul(z, m_33));
    }

    public void set(final Vmat m) {
        m_11 = m.m_11; m_12 = m.m_12; m_13 = m.m_13;
        m_21 = m.m_21; m_22 = m.m_22; m_23 = m.m_23;
        m_31 = m.m_31; m_32 = m.m_32; m_33 = m.m_33;
        m_41 = m.m_41; m_42 = m.m_42; m_43 = m.m_43;
    }

    // this = this, then m
    public void multiply(final Vmat m) {
        post(m.m_11, m.m_12, m.m_13, m.m_21, m.m_22, m.m_23, m.m_31, m.m_32, m.m_33);
        translate(m.m_41, m.m_42, m.m_43);
    }
}
