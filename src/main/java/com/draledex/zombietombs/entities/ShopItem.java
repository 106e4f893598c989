/*
 * Sells one upgrade to the player character. The constructor maps types 0 to 3 to an upgrade,
 * name, cost and sprite, and builds a two-tile item sprite plus an icon sprite shown while
 * selected. update uses the contacts collected since the last update to select or deselect the
 * item, keeps the sprite tweening between white and red until it is sold, and zeroes contactCount
 * at its end. blocksPath does the purchase: it charges the buyer, applies the upgrade to it, marks
 * the item sold and moves it out of FOR_SALE.
 */
package com.draledex.zombietombs.entities;

import com.draledex.zombietombs.Point;
import com.draledex.zombietombs.Renderer;
import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.engine.Priority;
import com.draledex.zombietombs.engine.ZombieSound;

/**
 * Shop item. An actor whose typeCode field is 100 selects it by contact and buys it in blocksPath.
 */
public final class ShopItem extends Actor {
    private TweenSprite sprite = null;
    private UpgradeKind upgrade;
    boolean selected = false;
    int spinAngle = 0;
    private TweenSprite iconSprite = null;
    public ShopItem(final int type, final Point location) {
        int spriteId = 0;
        switch (type) {
            case 0:
                upgrade = UpgradeKind.MEELE_EXPERT;
                name = "Meele Expert";
                cost = 2000;
                spriteId = 193;
                break;
            case 1:
                upgrade = UpgradeKind.DEFENCE_PLUS_1;
                name = "Magic Shield";
                cost = 2500;
                spriteId = 6;
                break;
            case 2:
                upgrade = UpgradeKind.BARRIER_EXPERT;
                name = "Barrier Expert";
                cost = 800;
                spriteId = 5;
                break;
            case 3:
                upgrade = UpgradeKind.DOUBLE_DAMAGE;
                name = "Double Damage";
                cost = 3000;
                spriteId = 7;
                break;
            default:
                break;
	    } 
	    position.x = location.x;
	    position.y = location.y;
	    // The sprite is two tiles square and the hit box spans one tile on each side of position,
	    // so both cover the same area.
	    spriteWidth = GameWorld.tileSize * 2;
	    spriteHeight = GameWorld.tileSize * 2;
	    hitMin.x = -GameWorld.tileSize;
	    hitMin.y = -GameWorld.tileSize;
	    hitMax.x = GameWorld.tileSize;
	    hitMax.y = GameWorld.tileSize;
	    reach = GameWorld.tileSize;
	    // Sprite 251 is the selection icon, drawn over the item and spun only while selected.
	    iconSprite = new TweenSprite(251, 
			                             GameWorld.tileSize * 2,
			                             GameWorld.tileSize * 2);
	    iconSprite.position.x = location.x;
	    iconSprite.position.y = location.y;
	    state = ActorState.FOR_SALE;
	    typeCode = 6001;
	    flags = 64;
	    speed *= GameWorld.scale;
	    sprite = new TweenSprite(spriteId, GameWorld.tileSize * 2, GameWorld.tileSize * 2);
	    sprite.position.x = location.x;
	    sprite.position.y = location.y;
	    sprite.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
    @Override
    public final void setSprite(final EmitterConfig spriteT) {
        iconSprite.setSprite(spriteT);
        sprite.setSprite(spriteT);
    }
    @Override
    public final void update(final GameWorld gameWorldT, final long nowTime) {
        boolean found = false;
        if (state == ActorState.FOR_SALE) {
            // Any contact keeps the icon animating, but only a typeCode-100 actor selects the item.
            for (int count = 0; count < contactCount; count++) {
                if (contacts[count].actor != null) {
                    if (contacts[count].actor.typeCode == 100) {
                	if (!selected) {
                	    selected = true;
	                    iconSprite.fadeIn(TweenSpeed.DEFAULT);
                	}
                    }
                    found = true;
                }
            }
                // With no contact on this update, the selection and spin angle reset, so the icon
                // restarts from 0 when touched again.
                if (!found) {
                    selected = false;
                    spinAngle = 0;
                } else {
		            // The icon only advances its tween while something touches the item.
		            iconSprite.update(gameWorldT, nowTime);
                }
        }
        // flags 0 means sold, and the sprite is held red. Otherwise, each time isTweening
        // returns false, the colour flips between white and red based on the blue channel.
        if (flags == 0) {
	            sprite.finishTween();
                sprite.setColor(1.0f, 0.0f, 0.0f, 1.0f);
            } else {
                if (!sprite.isTweening()) {
                    if (sprite.color[2] == 0.0f) {
                        sprite.tweenColor(1.0f, 1.0f, 1.0f, 
                                          1.0f, TweenSpeed.SLOW);
                    } else {
                        sprite.tweenColor(1.0f, 0.0f, 0.0f, 
                                          1.0f, TweenSpeed.SLOW);
                    }
                }
	        }
        // The item sprite updates in every state, so the red colour still applies after a sale.
        sprite.update(gameWorldT, nowTime);
        // Contacts must be refilled before each update, because the loop above reads only the
        // first contactCount entries.
        contactCount = 0;
    }
    @Override
    public final void draw(final Renderer renderer) {
        sprite.draw(renderer);
        if (selected) {
	            iconSprite.draw(renderer);
                // The angle is set after drawing, so it applies next frame; spinAngle cycles 0 to
                // 355 in steps of 5.
                iconSprite.setAngle(spinAngle);
                spinAngle = (spinAngle + 5) % 360;
        }
    }
    @Override
    public final boolean blocksPath(final GameWorld gameWorldT, 
                             final Actor actor) {
        boolean result = false;
        // Any actor with typeCode 100 must be a Necromancer, or the cast throws. It is blocked
        // whether or not it can pay.
        if (actor.typeCode == 100) {
            result = true;
            final Necromancer purse = (Necromancer) actor;
            // The check is inclusive, so exactly 2000 gold buys Meele Expert at cost 2000.
            if (purse.getGold() >= cost) {
                switch (upgrade) {
                    case MEELE_EXPERT:
                        purse.wasHit = true;
                        break;
                    case DEFENCE_PLUS_1:
                        purse.wasDamaged = true;
                        // maxHealth doubles and hitPoints takes the new value; 100 becomes 200.
                        purse.maxHealth *= 2;
                        purse.hitPoints = purse.maxHealth;
                        break;
                    case BARRIER_EXPERT:
                        purse.isLocked = true;
                        break;
                    case DOUBLE_DAMAGE:
                        purse.isBlocked = true;
                        break;
                    default:
                        break;
                }
                // Zeroing flags turns the sprite red in update, and state NONE stops the contact
                // handling there.
                purse.spendGold(cost);
                selected = false;
                flags = 0;
                gameWorldT.getMusic().playZombieSound(ZombieSound.BUY_SOMETHING, 
                                           Priority.HIGH);
                setState(ActorState.NONE);
            }
        }
        // Returns true for any typeCode-100 actor and false for all others.
        return result;
    }
}
