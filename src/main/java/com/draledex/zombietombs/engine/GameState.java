/*
 * Top-level game states: paused, loading, running, closed, or an error code.
 */
package com.draledex.zombietombs.engine;

public enum GameState {
    PAUSED,
    LOADING,
    RUNNING,
    CLOSED,
    ERRORCODE;
}
