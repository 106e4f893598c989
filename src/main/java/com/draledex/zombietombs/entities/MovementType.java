/*
 * Four named movement constants, in declaration order.
 */
package com.draledex.zombietombs.entities;

public enum MovementType {
    GENERIC_MOVE1,
    GENERIC_MOVE2,
    SLIDER,
    GORILLA
}
