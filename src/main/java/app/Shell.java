/*
 * Pooled falling projectile. While m_gravity is nonzero the shell is in flight and each prestep
 * leaves a Tracer behind. Hitting the ground or another object zeroes m_gravity and enlarges the
 * shell. After that, prestep plays explosion frames, may cut a ground hole at frame 20, and at
 * frame 29 turns off and rejoins the free list that create pops from.
 */
package app;

import v.V3dView;
import v.Vphob;
import v.Vsprite;

public class Shell extends Vphob
{
	static final int EXPL_TIME	= 2048;
	static final int EXPL_SCALE	= 4096;

	static Shell m_free;

	Shell m_freeNext;
	int m_t;
	V3dView m_vp;

	Vsprite m_origin;
	boolean m_grounded;

	// check for collision with the ground
	public int collisionCheckEnvironment (int dt)
	{
		int y = m_ground.getHeight(m_wx, m_wz);
		if (m_wy < y)
		{
			m_grounded = true;
			m_wy = y;
			setVelocity(0, 0, 0);
			m_gravity = 0;
			setScale(EXPL_SCALE);
			soundBkg("miss", 100);
		}
		return dt;
	}

	public int collisionCheckObject (Vphob that, int dt)
	{
		// Only an in-flight shell reacts, never to itself or its firer, and only when it is below
		// the top of the other object's radius.
		if (m_gravity != 0 && m_origin != that && that != this && m_wy < that.m_wy + that.m_radius)
		{
			m_wx = m_position0.m_x;
			m_wy = m_position0.m_y;
			m_wz = m_position0.m_z;
			setVelocity(0, 0, 0);
			m_gravity = 0;
			setScale(EXPL_SCALE);
			// Lets the hit object react to the shell in turn.
			that.collisionCheckObject(this, dt);
		}
		return dt;
	}

	static Shell create ()
	{
		Shell p = m_free;
		if (p == null)
			p = new Shell();
		else
			m_free = p.m_freeNext;
		p.m_t = 0;
		p.m_gravity = -359834;
		p.m_grounded = false;
		p.m_scalemax = 32768;
		return p;
	}

	public boolean prestep (int dt)
	{
		if (m_gravity == 0)
		{
			m_t += dt;
			while (m_t > 0)
			{
				m_t -= EXPL_TIME;
				if (m_libi == 29)
				{
					off();
					m_freeNext = m_free;
					m_free = this;
					return false;
				}
				if (m_grounded && m_libi == 20 && m_vp.visible(this) && m_ground.m_contour.getTexture(m_wx, m_wz) != m_water)
				{
					m_vp.render();
					setImage(m_libi+1);
					m_ground.makeHole(m_wx, m_wy, m_wz, 0xfffc);
					m_vp.render();
					m_ground.m_render = false;
				}
				setImage(m_libi+1);
			}
		}
		else
		{
			// Each in-flight step adds one Tracer to both the view and the physics list.
			Tracer p = Tracer.create();
			p.init(m_wx, m_wy, m_wz, m_lib, m_scale);
			m_vp.add(p);
			m_vp.m_physics.add(p);
		}
		return true;
	}

	Shell ()
	{
		m_radius = 2730;
	}
}
