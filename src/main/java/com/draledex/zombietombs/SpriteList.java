/*
 * Keeps actors in a singly linked list with head and tail pointers, so an add at either end takes
 * constant time. It can also pull every actor of one type code out and re-append them at the tail
 * in their old relative order. count changes only on an add; moving nodes never changes it.
 */
package com.draledex.zombietombs;

import com.draledex.zombietombs.entities.Actor;

/**
 * Singly linked list of actors. Its order is both draw order and collision order: only nodes
 * ahead of GameWorld.anchorNode start pair tests.
 */
public final class SpriteList
{
	public ListNode head;
	private ListNode tail;
	private int count;

	public final void addFirst(Actor actor)
	{
		ListNode node = new ListNode(actor);
		node.next = head;
		head = node;
		if (tail == null)
			tail = node;
		++count;
	}

	public final void addLast(Actor actor)
	{
		append(new ListNode(actor));
		++count;
	}

	public final int size()
	{
		return count;
	}

	private void append(ListNode node)
	{
		node.next = null;
		if (tail == null)
			head = node;
		else
			tail.next = node;
		tail = node;
	}

	/**
	 * Moves every node of this type, in list order, behind all others. The static types are
	 * gathered this way in call order, so the first of them (the collision anchor) follows every
	 * moving actor, and the enemy run at the head stays whole.
	 */
	public static void addFirstOfType(SpriteList list, int type)
	{
		moveToTail(list, type);
	}

	/** Moves every node of this type, in list order, to the end of the list. */
	public static void addLastOfType(SpriteList list, int type)
	{
		moveToTail(list, type);
	}

	private static void moveToTail(SpriteList list, int type)
	{
		// moved and movedTail collect the taken nodes in order, while prev tracks the last node
		// kept, which becomes the new tail.
		ListNode moved = null, movedTail = null, prev = null;
		ListNode node = list.head;
		while (node != null)
		{
			ListNode next = node.next;
			if (((Actor) node.value).typeCode == type) // Actor keeps its type code in typeCode
			{
				if (prev == null)
					list.head = next;
				else
					prev.next = next;
				node.next = null;
				if (movedTail == null)
					moved = node;
				else
					movedTail.next = node;
				movedTail = node;
			}
			else
				prev = node;
			node = next;
		}
		// If every node matched, prev is null and the list is emptied before the moved nodes go
		// back, so append sets head again.
		list.tail = prev;
		if (prev == null)
			list.head = null;
		for (node = moved; node != null; )
		{
			ListNode next = node.next;
			list.append(node);
			node = next;
		}
	}
}
