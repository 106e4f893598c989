/*
 * Handles ad show and hide requests posted by Game, toggling the activity's ad view.
 */
package com.draledex.zombietombs;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler
{
	@Override
	public final void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case Game.SHOW_AD:
			{
				((ZombieTombsActivity)Game.context).setAdVisible(true);
				break;
			}
			case Game.HIDE_AD:
			{
				((ZombieTombsActivity)Game.context).setAdVisible(false);
				break;
			}
			case Game.ORIENTATION_CHANGE:
			{
				break;
			}
		}
		// Drops queued copies of this code, so bursts collapse.
		Game.handler.removeMessages(msg.what);
	}
}
