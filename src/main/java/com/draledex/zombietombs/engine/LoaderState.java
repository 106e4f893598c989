/*
 * Stages of an AsyncLoader; update moves INITIALISING to RUNNING, then COMPLETED.
 */
package com.draledex.zombietombs.engine;

enum LoaderState {
    STOPPED,
    INITIALISING,
    RUNNING,
    PAUSED,
    COMPLETED
}
