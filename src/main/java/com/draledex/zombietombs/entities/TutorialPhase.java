package com.draledex.zombietombs.entities;

enum TutorialPhase
	{
	/**
	 * Each step begins at INITIALIZING, which shows its message and resets timers.
	 */
	INITIALIZING, SHOWING_MSG_BOX, WAITING_FOR_USER;
	}
