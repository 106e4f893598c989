/*
 * Actor subtype with gold and level methods; getGold here returns 0.
 */
package com.draledex.zombietombs.entities;

public class Purse extends Actor {
    public void addGold(int amount) { }
    public void setLevel(int level) { }
    public int getGold() { return 0; }
}
