/*
 * One link of SpriteList; value holds an Actor, untyped.
 */
package com.draledex.zombietombs;

public final class ListNode
{
	public Object value;
	public ListNode next;

	ListNode(Object value)
	{
		this.value = value;
	}
}
