/*
 * Tank variant that drives toward random goal points. Touching m_enemy once past the m_bank
 * threshold starts a resupply. Destruction or a fall parks it at Integer.MAX_VALUE with m_damage
 * -1, and prestep later tries redeploy, which picks a spawn point and a first goal.
 */
package app;

import v.Vphob;

public class Truck extends Tank
{
	static final int TRUCK_SPEED = 174752;

	int m_resupply;
	boolean m_collided;

	public int collisionCheckObject (Vphob that, int dt)
	{
		if (that == m_enemy)
		{
			if (m_bank < 8192)
				m_bank += dt;
			// m_resupply is -1 only after redeploy, and m_collided blocks repeats, so this fires
			// at most once per deployment.
			if (m_resupply == -1 && !m_collided && m_bank > 1820)
			{
				m_collided = true;
				m_resupply = 5;
				sound("stinger");
			}
		}
		return super.collisionCheckObject(that, dt);
	}

	public boolean prestep (int dt)
	{
		m_timer += dt;
		if (m_damage == -1)
		{
			m_wx = Integer.MAX_VALUE;
			m_wy = Integer.MAX_VALUE;
			m_wz = Integer.MAX_VALUE;
			// Stays parked until the timer passes 327680 and no resupply is pending.
			if (m_timer < 327680 || m_resupply > 0)
				return true;
			m_timer = 0;
			redeploy();
			// A spawn off the 0..16777215 map, or one made while the enemy state fails these
			// tests, is abandoned and the truck stays parked.
			if (m_wx < 0 || m_wx >= 16777216 || m_wz < 0 || m_wz >= 16777216 ||
				((m_enemyCount <= 2 && m_enemy.m_rounds != 0) || (m_enemy.m_rounds > 15 && m_enemy.m_fuel > 327680 && m_enemy.m_damage < 40)))
			{
				m_damage = -1;
				m_wx = Integer.MAX_VALUE;
				m_wy = Integer.MAX_VALUE;
				m_wz = Integer.MAX_VALUE;
				return true;
			}
			m_vp.add(this);
		}
		
		if (m_damage > 0 || m_wy < -TANKH)
		{
			// Only a damaged truck with no resupply plays the sound and lowers m_enemyCount.
			if (m_damage != 0 && m_resupply == -1)
			{
				sound("stinger");
				if (m_enemyCount > 0)
					m_enemyCount--;
			}
			off();
			m_damage = -1;
			return m_enemyCount != 0;
		}
	
		if (fdistApprox(m_goalx-m_wx, m_goalz-m_wz) < TANKH)
		{
			m_timer = 0;
			ranPosition(16380);
		}

		// Bearing to the goal minus the heading, folded into -16384..16384; for example, 20000
		// becomes -12768.
		int angle = fatan2(m_goalx-m_wx, m_wz-m_goalz)-m_heading;
		if (angle > 16384)
			angle -= 32768;
		else if (angle < -16384)
			angle += 32768;
		if (m_collided)
			m_vel = 0;
		else
		{
			m_vel = TRUCK_SPEED;
			if (angle < -273)
				rotate(this, -dt>>4);
			else if (angle > 273)
				rotate(this, dt>>4);
			// When blocked, the truck reverses, and it chooses a new goal if the goal lies nearly
			// straight ahead.
			if (obstacleCheck(m_heading))
			{
				m_vel = -10922;
				if (angle > -910 && angle < 910)
					ranPosition(16380);
			}
			else if ((m_pitch < -910 || m_pitch > 910 || m_bank < -910 || m_bank > 910) && angle > -910 && angle < 910)
				ranPosition(16380);
		}

		if (m_timer > 327680)
		{
			m_timer = 0;

			// calc 2d distance to enemy
			Tank enemy = m_enemy;
			int dist = fdistApprox(enemy.m_wx-m_wx, m_wz-enemy.m_wz);
			boolean vis = m_vp.visible(this);
			// A truck that is far from the enemy and off screen is parked again.
			if (dist > 2184400 && !vis)
			{
				off();
				m_damage = -1;
				m_wx = Integer.MAX_VALUE;
				m_wy = Integer.MAX_VALUE;
				m_wz = Integer.MAX_VALUE;
				return m_enemyCount > 0;
			}
		}

		int sinyaw = fsin(m_heading);
		int cosyaw = fcos(m_heading);
		if (m_groundContacts > 0)
		{
			int pitch_velocity = fmul(m_vel, 32768+fsin(m_pitch));
			m_velocity.set(fmul(sinyaw, pitch_velocity), m_velocity.m_y, fmul(-cosyaw, pitch_velocity));
		}
		return true;
	}

	void redeploy ()
	{
		m_damage = 0;
		m_damageMax = 1;
		m_collided = false;
		m_resupply = -1;
		// The first ranPosition goal becomes the spawn point; the second becomes the first target.
		ranPosition(16380);
		m_wx = m_goalx;
		m_wz = m_goalz;
		m_wy = m_ground.getHeight(m_wx, m_wz);
		m_timer = 0;
		ranPosition(16380);
	}
}
