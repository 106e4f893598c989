package com.draledex.zombietombs.entities;

/**
 * These are the steps that the Tutorial goes through in teaching the
 * player the game.
 */
enum TutorialStep
		{
		/**
		 * TutorialSprite never enters HOWTO_SET_WP or FINAL_TIPS; its update does nothing in them.
		 */
		HOWTO_MOVE, HOWTO_STOP, HOWTO_SET_WP, HOWTO_SHOOT, FINAL_TIPS, END_LESSONS_MSG,
		DONE;
		}
