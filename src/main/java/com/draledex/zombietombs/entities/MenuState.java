package com.draledex.zombietombs.entities;

/**
 * The main menu and the game mode choice screen.
 */
public enum MenuState
	{
	MAIN,
	CHOOSE_GAME_MODE;
	}
