package com.draledex.zombietombs;

/**
 * Only CENTRE and NONE change alignOffset in MessageBox.setText.
 */
public enum TextAlign
{
	JUSTIFY_NONE,
	JUSTIFY_CENTRE,
	JUSTIFY_LEFT, 
	JUSTIFY_RIGHT;
}
