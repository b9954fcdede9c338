package com.telbevex.tankace;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import v.Vdisplay;
import v.Viewport;
import v.Vmenu;
import v.Vsprite;

public class Vview extends View implements Runnable, Vdisplay
{
	static final boolean DCACHE = true;
	static final int NSOUNDS = 4;

	Activity m_activity;
	Viewport m_viewport;
	Bitmap m_cacheb;
	Canvas m_cachec;
	boolean m_running;
	boolean m_paint;
	int m_dragx, m_dragy;
	float m_wheelx, m_wheely;
	BitmapFactory.Options m_options;
	Hashtable m_audio = new Hashtable();
	Thread m_thread;

	public Vview (Context context, String startclass)
	{
		super(context);

		setFocusable(true);
		Configuration c = context.getResources().getConfiguration();
		if (c.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH)
			Vmenu.m_mouse = true;
		m_activity = (Activity)context;
		m_viewport = (Viewport)Vsprite.create(startclass);
		m_viewport.init(this);
	}

	public boolean audio (String name, boolean loop/*unused*/)
	{
		try
		{
			MediaPlayer player = (MediaPlayer)m_audio.get(name);
			if (player == null)
			{
				Resources r = m_activity.getResources();
				int id = r.getIdentifier(name, "raw", m_activity.getPackageName());
				player = MediaPlayer.create(m_activity, id);
				m_audio.put(name, player);
				player.start();
			}
			else if (!player.isPlaying())
			{
				player.stop();
				player.prepare();
				player.start();
			}
		}
		catch (Throwable t)
		{
		}
		return true;
	}

	public void exit ()
	{
		stop();
	}

	public boolean getImage (byte[] src, int p, int length, int w, int h, int[] dst, int pd)
	{
		boolean ret = false;
		if (m_options == null)
		{
			m_options = new BitmapFactory.Options();
			m_options.inDither = false;
			m_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		Bitmap b = BitmapFactory.decodeByteArray(src, p, length, m_options);
		if (b != null)
		{
			w = b.getWidth();
			b.getPixels(dst, pd, w, 0, 0, w, b.getHeight());
			ret = true;
		}
		return ret;
	}

	public String getPin ()
	{
		return "1234";
	}
	
	public String getPlatform ()
	{
		return "android";
	}

	public void gotoUrl (String url)
	{
	}

	public boolean isAudioSupported ()
	{
		return true;
	}

	protected void onDraw (Canvas canvas)
	{
		canvas.drawBitmap(m_cacheb, 0, 0, null);
		m_paint = true;
	}

	char onKeyMap (int keyCode, KeyEvent e)
	{
		char ch = 0;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				m_viewport.m_mousex = 0;
				ch = '\u0001';
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				m_viewport.m_mousex = 0;
				ch = '\u0002';
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				m_viewport.m_mousex = 0;
				ch = '\u0003';
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				m_viewport.m_mousex = 0;
				ch = '\u0004';
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				ch = '\u0005';
				break;
			case KeyEvent.KEYCODE_BACK:
				ch = '\b';
				break;
			case KeyEvent.KEYCODE_MENU:
				ch = '\u0006';
				break;
			case KeyEvent.KEYCODE_ENTER:
				ch = '\n';
				break;
			default:
				ch = (char)e.getUnicodeChar();
				break;
		}
		return ch;
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent e)
	{
		boolean result;
		if (m_viewport == null)
			result = false;
		else
		{
			char ch = onKeyMap(keyCode, e);
			if (ch == 0)
				result = false;
			else
			{
				m_viewport.keyDownSys(ch);
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent e)
	{
		boolean result;
		if (m_viewport == null)
			result = false;
		else
		{
			char ch = onKeyMap(keyCode, e);
			if (ch == 0)
				result = false;
			else
			{
				m_viewport.keyUpSys(ch);
				result = true;
			}
		}
		return result;
	}

	protected void onSizeChanged (int w, int h, int ow, int oh)
	{
		if (m_viewport != null)
		{
			m_cacheb = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			m_viewport.setWidthHeight(w, h);
			if (ow == 0)
				start();
		}
	}

	public boolean onTouchEvent (MotionEvent e)
	{
		boolean result;
		Viewport vp = m_viewport;
		if (vp == null)
			result = false;
		else
		{
			int x = (int)e.getX();
			int y = (int)e.getY();
			y -= 8;
			switch (e.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					m_dragx = x;
					m_dragy = y;
					vp.m_mousex = x;
					vp.m_mousey = y;
					vp.keyDownSys('\u0005');
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					vp.m_mousex = 0;
					vp.m_mousey = 0;
					vp.keyUpSys('\u0005');
					break;
				case MotionEvent.ACTION_MOVE:
					vp.m_mousex = x;
					vp.m_mousey = y;
					vp.m_dragx += x-m_dragx;
					vp.m_dragy += y-m_dragy;
					m_dragx = x;
					m_dragy = y;
					break;
			}
			result = true;
		}
		return result;
	}
	
	public boolean onTrackballEvent (MotionEvent e)
	{
		boolean result;
		if (m_viewport == null)
			result = false;
		else
		{
			switch (e.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					m_viewport.keyDownSys('\u0005');
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					m_viewport.keyUpSys('\u0005');
					break;
				case MotionEvent.ACTION_MOVE:
					m_wheelx += e.getX()*2;
					m_wheely += e.getY()*2;
					int x = (int)m_wheelx;
					int y = (int)m_wheely;
					m_wheelx -= x;
					m_wheely -= y;
					m_viewport.m_wheelx += x;
					m_viewport.m_wheely += y;
					if (x < 0)
						m_viewport.keyAddSys('\u0001');				// left
					else if (x > 0)
						m_viewport.keyAddSys('\u0002');				// right
					if (y < 0)
						m_viewport.keyAddSys('\u0003');				// up
					else if (y > 0)
						m_viewport.keyAddSys('\u0004');				// down
					break;
			}
			result = true;
		}
		return result;
	}

	public InputStream open (String filename)
	{
		InputStream result;
		int ext = filename.substring(1).indexOf('.');
		String res = ext == -1 ? filename.substring(1) : filename.substring(1, 1+ext);
		Resources r = m_activity.getResources();
		int id = r.getIdentifier(res, "raw", m_activity.getPackageName());
		result = r.openRawResource(id);
		return result;
	}

	void pause (boolean state)
	{
		if (m_viewport != null)
			m_viewport.m_pause = state;
	}

	public boolean prefsRead (String filename, byte[] buf)
	{
		boolean result = false;
		try
		{
			InputStream in = m_activity.openFileInput(filename);
			in.read(buf, 0, buf.length);
			in.close();
			result = true;
		}
		catch (IOException e)
		{
		}
		return result;
	}
	
	public boolean prefsWrite (String filename, byte[] buf)
	{
		boolean result = false;
		try
		{
			OutputStream out = m_activity.openFileOutput(filename, 0);
			out.write(buf, 0, buf.length);
			out.close();
			result = true;
		}
		catch (IOException e)
		{
		}
		return result;
	}

	private void redrawCache (int left, int top, int right, int bottom)
	{
		int stride = m_viewport.m_width;
		m_cacheb.setPixels(m_viewport.m_rgb, top*stride+left, stride, left, top, right-left, bottom-top);
	}
	
	public void redraw (int left, int top, int right, int bottom)
	{
		m_paint = false;
		redrawCache(left, top, right, bottom);
		postInvalidate(left, top, right, bottom);
	}

	public void redrawAll ()
	{
		int[] bounds = m_viewport.m_up;
		int n =		   m_viewport.m_upn;
		int t, b, l, r, u;
		l = bounds[0];
		t = bounds[1];
		r = bounds[2];
		b = bounds[3];
		redrawCache(l, t, r, b);
		// redraw each dirty rectangle and grow the union of all of them
		for (int i = 4; i < n; i += 4) 
		{
			if ((u = bounds[i]) < l)
				l = u;
			if ((u = bounds[i+1]) < t)
				t = u;
			if ((u = bounds[i+2]) > r)
				r = u;
			if ((u = bounds[i+3]) > b)
				b = u;
			redrawCache(bounds[i], bounds[i+1], bounds[i+2], u);
		}
		m_paint = false;
		postInvalidate(l, t, r, b);
	}
	
	public void run ()
	{
		m_viewport.run();
		m_viewport.m_stop = false;
		for (Enumeration e = m_audio.elements(); e.hasMoreElements();)
			((MediaPlayer)e.nextElement()).release();
		m_audio.clear();
		m_running = false;
		m_activity.finish();
	}

	public void showUrl (String url)
	{
	}

	// start game
	void start ()
	{
		if (!m_running)
		{
			m_running = true;
			m_thread = new Thread(this);
			m_thread.start();
		}
	}

	// stop game
	void stop ()
	{
		if (m_running)
		{
			m_viewport.m_stop = true;
			m_viewport.m_pause = false;
		}
	}

	public int time ()
	{
		return (int)SystemClock.uptimeMillis();
	}
	
	public void waitMs (int ms)
	{
		SystemClock.sleep(ms);
	}
}
