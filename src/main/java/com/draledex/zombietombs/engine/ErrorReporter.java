/*
 * Holds a load error code; show builds a message box that reads "Load Error: " followed by the
 * code, centred at cx.
 */
package com.draledex.zombietombs.engine;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.MessageBox;
import com.draledex.zombietombs.TextAlign;

public final class ErrorReporter {

    /**
     * Stays null until show is called.
     */
    MessageBox dialog = null;
    int code = 0;

    ErrorReporter( int _code ) {
        code = _code;
    }

    final void show( int cx ) {

        dialog = new MessageBox( Game.fontRenderer );
        dialog.setText( "Load Error: " + code, 0, TextAlign.JUSTIFY_CENTRE,
                cx );
    }

}
