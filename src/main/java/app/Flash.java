/*
 * Pooled one-shot animation: prestep steps the image index once per EXPLTIME of elapsed time, and
 * at index 29 turns off and rejoins the free list that create pops from.
 */
package app;

import v.Vmat;
import v.Vphob;

public class Flash extends Vphob
{
	static final int SCALE		= 1024;
	static final int EXPLTIME	= 2048;

	static Flash m_free;

	Flash m_freeNext;
	int m_t;

	static Flash create ()
	{
		Flash p = m_free;
		if (p == null)
			p = new Flash();
		else
			m_free = p.m_freeNext;
		p.m_t = 0;
		return p;
	}

	Flash ()
	{
		m_gravity = 0;
		setScale(SCALE);
		m_mt = new Vmat();
	}

	public boolean prestep (int dt)
	{
		m_t += dt;
		// Starting from m_t 0, a dt of 5000 advances three frames.
		while (m_t > 0)
		{
			m_t -= EXPLTIME;
			if (m_libi == 29)
			{
				off();
				m_freeNext = m_free;
				m_free = this;
				return false;
			}
			else
				setImage(m_lib, m_libi+1);
		}
		return true;
	}
}
