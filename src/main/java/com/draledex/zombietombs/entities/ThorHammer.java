/*
 * Configures a single-use item whose activation is gated on bit 1 of the save file flags, unless
 * its data field equals 1. The first time it is placed, it sets that bit, writes it through
 * addFlags and opens dialog page 21 with a horn blast cue. After that, later activate calls pass
 * the gate.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Game;
import com.draledex.zombietombs.engine.EffectType;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.SaveFile;

public final class ThorHammer extends Item {
	public ThorHammer() {
		typeCode = 3000;
		flags = (1 << 5) | (1 << 6) | (1 << 7);
		minRange = 1;
		range = 100;
		attacks = new AttackSlot[1];
		attacks[0] = new AttackSlot(this);
		attacks[0].damage = 166;
		attacks[0].interval = 1;
		attacks[0].cooldown = 100;
		baseU = textureU[getSpriteId()];
		baseV = textureV[getSpriteId()];
		
		hitMin.x = -16;
		hitMin.y = -16;
		hitMax.x = 16;
		hitMax.y = 16;
		reach = 16;
		speed = 9.0f;
		spinSpeed = 30.0f;
		lifetime = 8;
		dyingTime = 50;
		moveSpeed = 4;
		effectType = EffectType.BIG_IMPACT;
		blocking = false;
		
		ownerId = 2;
		cost = 0;
		name = "Thor's Hammer";
		
		hitMin.x *= GameWorld.scale;
		hitMin.y *= GameWorld.scale;
		hitMax.x *= GameWorld.scale;
		hitMax.y *= GameWorld.scale;
		reach *= GameWorld.scale;
		speed *= GameWorld.scale;
	}
	
	@Override
	public final void activate(GameWorld gw) {
		// active is cleared first, so when the gate stays shut the item ends inactive, and
		// super.activate is the only path that runs further activation.
		active = false;
		boolean hasGodlyFinished = false;
		// data equal to 1 skips the save lookup entirely; with no save file and any other data
		// value, the gate stays closed.
		if (data != 1) {
			SaveFile gameSave = gw.getSaveFile();
			if (gameSave != null) {
				if ((gameSave.getFlags() & (1 << 1)) != 0) {
					hasGodlyFinished = true;
				}
			}
		}
		else {
			hasGodlyFinished = true;
		}
		if (hasGodlyFinished) {
			super.activate(gw);
		}
	}
	
	@Override
	public final void onPlaced(GameWorld gw) {
		SaveFile gameSave = gw.getSaveFile();
		if (gameSave != null) {
			byte saveFlags = gameSave.getFlags();
			// This runs only while bit 1 is clear, so the dialog appears once per save; OR-ing
			// into the read value keeps the other flag bits in what is passed to addFlags.
			if ((saveFlags & (1 << 1)) == 0) {
				saveFlags |= (1 << 1);
				gameSave.addFlags(saveFlags, Game.context);
				gw.getDialogBox().setPage(21);
				gw.getDialogBox().setSoundCue(SoundCue.HORN_BLAST);
				gw.getDialogBox().activate(gw);
			}
		}
	}

	@Override
	public final boolean isReusable() {
		return false;
	}
	
	@Override
	public final int getSpriteId() {
		return 166;
	}
}
