/*
 * Hosts the OpenGL surface and installs a new Game as both the activity's engine and this view's
 * renderer. It also turns touches into GameFlags state for that engine. A press stores its time
 * and raw screen position on the activity, and the release compares against them to classify a
 * swipe or a short tap.
 */
package com.draledex.zombietombs;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.draledex.zombietombs.engine.GameFlags;

final class GameSurfaceView extends GLSurfaceView
{
	final ZombieTombsActivity activity;
	
	public GameSurfaceView(ZombieTombsActivity activity, Context context)
	{
		super(context);
		this.activity = activity;

		this.activity.engine = new Game(context);
		setRenderer(this.activity.engine);
		setFocusable(true);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		boolean result = false;
		if (this.activity.engine != null)
		{
			result = true;
			synchronized (event)
			{
				try
				{
					// Waits up to 16 ms on the event's monitor before handling it. If that wait is
					// interrupted, the event is skipped but still reported as handled.
					event.wait(16);

					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						this.activity.lastTouchTime = System.currentTimeMillis();
						// Raw screen coordinates are kept for measuring displacement on release,
						// while GameFlags.pointerX/Y receive view-local coordinates.
						this.activity.touchX = event.getRawX();
						this.activity.touchY = event.getRawY();
						GameFlags.unset(512);
						GameFlags.set(256);
						GameFlags.pointerX = (int) event.getX();
						GameFlags.pointerY = (int) event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						float dx = event.getRawX() - this.activity.touchX;
						float dy = event.getRawY() - this.activity.touchY;
						GameFlags.holdTime = System.currentTimeMillis() - this.activity.lastTouchTime;
						GameFlags.pointerX = (int) event.getX();
						GameFlags.pointerY = (int) event.getY();
						// A move of at least 32 px on either axis is a swipe. Right sets 8, left
						// 4, down 2, up 1, and one bit per axis can combine: dx=40, dy=-50 sets 8
						// and 1. Exactly 32 px counts as a swipe but sets no bit on that axis,
						// because the inner tests are strict. A smaller move released within 300
						// ms is a tap.
						if ((Math.abs(dx) >= 32.0F) || (Math.abs(dy) >= 32.0F))
						{
							GameFlags.clear();
							if (dx > 32.0F)
								GameFlags.set(8);
							else if (dx < -32.0F)
								GameFlags.set(4);
							if (dy > 32.0F)
								GameFlags.set(2);
							else if (dy < -32.0F)
								GameFlags.set(1);
						} else if (GameFlags.holdTime < 300L)
						{
							GameFlags.tapX = (int) event.getX();
							GameFlags.tapY = (int) event.getY();
							GameFlags.set(64);
						}
						GameFlags.set(512);
						GameFlags.unset(256);
					}
				} catch (InterruptedException ie)
				{
				}
			}
		}
		return result;
	}
}
