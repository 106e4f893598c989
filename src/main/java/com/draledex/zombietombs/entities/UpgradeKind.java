/*
 * Upgrades a ShopItem can sell; blocksPath applies each kind to the buyer.
 */
package com.draledex.zombietombs.entities;

public enum UpgradeKind {
    MEELE_EXPERT,
    DEFENCE_PLUS_1,
    BARRIER_EXPERT,
    DOUBLE_DAMAGE
}
