/*
 * Keeps owned product keys as a string set in a private SharedPreferences file, and every reader
 * looks the set up afresh on each call. Only markOwned writes to it, since purchase always returns
 * false. The synchronized methods stop two adds on one instance from losing each other's
 * read-copy-write.
 */
package com.draledex.zombietombs;

// Billing stand-in: there is no store service here. It keeps the owned product keys in
// SharedPreferences and answers every purchase as unpaid, so nothing in the game grants a
// product; only a test's call to markOwned can make one owned.

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Billing
{
	static final String PREFS = "billing";
	static final String OWNED = "owned";
	private final SharedPreferences prefs;

	public Billing(Context context)
	{
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Owned product keys; never null. */
	public synchronized List<String> getOwnedKeys()
	{
		return new ArrayList<String>(prefs.getStringSet(OWNED, new HashSet<String>()));
	}

	public synchronized boolean isOwned(String key)
	{
		return prefs.getStringSet(OWNED, new HashSet<String>()).contains(key);
	}

	public synchronized boolean hasOwnedItems()
	{
		return !prefs.getStringSet(OWNED, new HashSet<String>()).isEmpty();
	}

	/** Asks to buy a product. The stand-in always answers unpaid (false) and grants nothing. */
	public boolean purchase(String key)
	{
		return false;
	}

	/** For tests only: marks a product key as owned. */
	public synchronized void markOwned(String key)
	{
		// The set from getStringSet is copied before the add rather than changed in place; adding
		// a key that is already there leaves the set as it was.
		Set<String> owned = new HashSet<String>(prefs.getStringSet(OWNED, new HashSet<String>()));
		owned.add(key);
		prefs.edit().putStringSet(OWNED, owned).commit();
	}
}
