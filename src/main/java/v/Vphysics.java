/*
 * Keeps the physics objects in a singly linked list through m_next. add puts new objects at the
 * head, so they come first. Each step moves every live object by its velocity and gravity, removes
 * the objects whose prestep reports them finished, runs the pair collision checks, and calls
 * poststep on each object that is not parked. Removal happens only after the movement loop, so
 * that loop can follow m_next without the links changing under it.
 */
package v;

import java.util.ArrayList;

// Steps the physics objects, newest first, in the list m_all linked through m_next
public class Vphysics {
    public Vphob m_all;

    public void add(final Vphob p) {
        // Adding an object already in the list does nothing, so no object appears twice and the
        // list never loops.
        for (Vphob q = m_all; q != null; q = q.m_next)
            if (q == p)
                return;
        p.m_next = m_all;
        m_all = p;
    }

    // Empties the list but for keep
    public void removeAll(final Vphob keep) {
        m_all = keep;
        if (keep != null)
            keep.m_next = null;
    }

    public void step(final int ms) {
        // Converts milliseconds to 1/32768 s. For example, 20 ms gives (20 << 15) / 1000 = 655.
        final int dt = (ms << 15) / 1000;
        final ArrayList<Vphob> done = new ArrayList<Vphob>();
        for (Vphob p = m_all; p != null; p = p.m_next) {
            // Recorded before prestep, so the field holds the start-of-step position even for
            // objects that finish or stay parked.
            p.m_position0.set(p.m_wx, p.m_wy, p.m_wz);
            if (!p.prestep(dt)) {
                done.add(p);
                continue;
            }
            // Parked objects (at Integer.MAX_VALUE) wait where they are.
            if (p.m_wx == Integer.MAX_VALUE)
                continue;
            final Vector v = p.m_velocity;
            // Gravity changes the velocity before the position moves, so this step's movement
            // already includes this step's gravity.
            v.m_y += Vsprite.fmul(p.m_gravity, dt);
            p.m_wx += Vsprite.fmul(v.m_x, dt);
            p.m_wy += Vsprite.fmul(v.m_y, dt);
            p.m_wz += Vsprite.fmul(v.m_z, dt);
            // Computed in double so the squared components cannot overflow an int.
            p.m_speed = (int) Math.sqrt((double) v.m_x * v.m_x + (double) v.m_y * v.m_y + (double) v.m_z * v.m_z);
            p.collisionCheckEnvironment(dt);
        }
        for (final Vphob p : done) {
            if (m_all == p)
                m_all = p.m_next;
            else
                for (Vphob q = m_all; q != null; q = q.m_next)
                    if (q.m_next == p) {
                        q.m_next = p.m_next;
                        break;
                    }
        }
        // Each pair within their radii, the newer object first
        for (Vphob p = m_all; p != null; p = p.m_next)
            for (Vphob q = p.m_next; q != null && p.m_radius != 0; q = q.m_next) {
                // Uses long differences so that coordinates far apart cannot overflow. The
                // per-axis box test rejects most pairs before the squared distance is computed.
                final long dx = (long) p.m_wx - q.m_wx, dy = (long) p.m_wy - q.m_wy, dz = (long) p.m_wz - q.m_wz;
                final long r = (long) p.m_radius + q.m_radius;
                if (q.m_radius != 0 && Math.abs(dx) <= r && Math.abs(dy) <= r && Math.abs(dz) <= r
                    && dx * dx + dy * dy + dz * dz <= r * r)
                    p.collisionCheckObject(q, dt);
            }
        // Runs after all collisions, on the list with the finished objects already gone.
        for (Vphob p = m_all; p != null; p = p.m_next)
            if (p.m_wx != Integer.MAX_VALUE)
                p.poststep();
    }
}
