package com.draledex.zombietombs.entities;

/**
 * Base versions: getGold always returns 0 and addGold2 ignores its amount.
 */
public class Purse extends Actor {
    public void addGold2(int amount) { }
    public void setLevel(int level) { }
    public int getGold() { return 0; }
}
