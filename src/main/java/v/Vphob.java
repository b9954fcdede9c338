package v;

// A physics object: a sprite that moves in the world, drawn by the 3D view it is added to
public class Vphob extends Vsprite {
    public static Vterrain m_ground;

    protected int m_gravity;                    // 16.16 units per second per second
    public Vmat m_mt;
    public int m_radius;
    public int m_scalemax = Integer.MAX_VALUE;
    public final Vector m_velocity = new Vector();     // 16.16 units per second
    protected final Vector m_position0 = new Vector();
    protected final Vector m_v = new Vector();
    protected final Vector m_collisionNormal = new Vector();
    protected int m_groundContacts;
    protected int m_speed;
    public Vphob m_next;

    public void setVelocity(final int x, final int y, final int z) {
        m_velocity.set(x, y, z);
    }

    // Times are in 1/32768 s; false once the object is finished
    public boolean prestep(final int dt) {
        return true;
    }

    public void poststep() {
    }

    public int collisionCheckEnvironment(final int dt) {
        return dt;
    }

    public int collisionCheckObject(final Vphob other, final int dt) {
        return dt;
    }

    @Override
    void renderChangeDetect(final int x, final int y, final int scale) {
        ((V3dView) m_parent).project(this);
    }

    @Override
    protected void draw(final int[] rgb, final int width, final int height, final int x0, final int y0, final int x1, final int y1) {
        if (m_child != null && m_child.m_3dmodel != null)
            ((V3dView) m_parent).drawModels(this, rgb, width, x0, y0, x1, y1);
        else
            super.draw(rgb, width, height, x0, y0, x1, y1);
    }
}
