/*
 * Selects the sound DialogBox.activate plays: parchment or horn blast.
 */
package com.draledex.zombietombs.entities;

public enum SoundCue {
    PAPER_RUSTLE,
    HORN_BLAST
}
