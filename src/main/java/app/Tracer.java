/*
 * Fading trail sprite, pooled like Shell; init must run after create, since create resets nothing.
 */
package app;

import v.Vilib;
import v.Vmat;
import v.Vphob;

public class Tracer extends Vphob
{
	static Tracer m_free;

	Tracer m_freeNext;

	static Tracer create ()
	{
		Tracer p = m_free;
		if (p == null)
			p = new Tracer();
		else
			m_free = p.m_freeNext;
		return p;
	}

	Tracer ()
	{
		m_mt = new Vmat();
	}

	void init (int x, int y, int z, Vilib lib, int scale)
	{
		m_alpha = 0x7000;
		m_gravity = 0;
		setWxyz(x, y, z);
		setImage(lib, 17);
		setScale(scale);
	}

	public boolean prestep (int dt)
	{
		// Starting from 0x7000, the alpha drops below 4096 once the total dt passes 12288.
		m_alpha -= dt<<1;
		if (m_alpha < 4096)
		{
			off();
			m_freeNext = m_free;
			m_free = this;
			return false;
		}
		return true;
	}
}
