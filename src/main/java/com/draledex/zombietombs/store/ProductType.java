/*
 * Store product kinds; only purchased MANAGED ones are disabled.
 */
package com.draledex.zombietombs.store;

public enum ProductType
{
	MANAGED,
	UNMANAGED,
	SUBSCRIPTION
}
