/*
 * Outcome codes of a world load, where LOAD_OK means success and every other value names a
 * failure.
 */
package com.draledex.zombietombs.engine;

public enum LoadResult {
    LOAD_OK,
    LIGHTMAPS_NOT_SUPPORTED,
    FILE_OPEN_FAILED,
    UNEXPECTED_ERROR,
    READ_ERROR,
    INVALID_WORLD_SIZE,
    NO_RENDERER,
    WRONG_VERSION,
    INVALID_WEAPON,
    TEXT_INIT_FAIL,
    BAD_PROFILE,
    BAD_WP_ID,
    SPRITE_ARRAY_ERROR
}
