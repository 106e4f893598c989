/*
 * Title screen phases: PREAMBLE for the first update, then MAINSEQ.
 */
package com.draledex.zombietombs.entities;

enum ScreenPhase {
	PREAMBLE,
	MAINSEQ
}
