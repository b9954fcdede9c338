/*
 * Android activity that hosts a full-screen Vview built for app.App. It forwards key events to the
 * view and maps pause, resume and destroy onto the view's pause and stop.
 */
package com.telbevex.tankace;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class Vapp extends Activity
{
	Vview m_view;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_view = new Vview(this, "app.App");
		setContentView(m_view);
	}

	@Override
	protected void onDestroy ()
	{
		// This has an effect only while the game thread is running.
		m_view.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		return m_view.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		return m_view.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
		m_view.pause(true);
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume();
		m_view.pause(false);
	}
}
