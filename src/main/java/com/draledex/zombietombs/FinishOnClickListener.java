/*
 * Ends the activity by calling its finish method whenever the dialog it is attached to reports a
 * button click.
 */
package com.draledex.zombietombs;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener
{
	final ZombieTombsActivity activity;

	FinishOnClickListener(ZombieTombsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog,
			int which)
	{
		activity.finish();
	}
}
