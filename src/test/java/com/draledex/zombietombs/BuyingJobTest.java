/*
 * Plays the Thesalus level in zombie mode under Robolectric, using the same taps and walks a
 * player makes, and reads private HUD and actor fields by reflection. toLevel reaches the level
 * through HubJobTest.toHub and freezes the spawn doors. walk and tap turn world pixel points into
 * player moves and screen taps, and store taps a blocking item and returns the dialog it raises.
 * Gold is set to exact sums at each step, so every check compares fixed numbers.
 */
package com.draledex.zombietombs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.draledex.zombietombs.engine.GameWorld;
import com.draledex.zombietombs.entities.*;
import com.draledex.zombietombs.store.ProductAdapter;
import com.draledex.zombietombs.store.StoreProduct;

/**
 * Thesalus in zombie mode, bought as a player buys: walk onto a thing for sale (the HUD shows its
 * name, cost and damage, and "Tap To Buy" once the gold covers it) and tap it. No weapon in the game
 * is premium (blocking), so the test makes the Stone Axe one to reach the store. Crates are put down
 * with GameWorld.placePickup (the call a dying zombie makes), barricade pieces are hit with onDamage
 * as zombies hit them, and gold beyond what the game gives is added with Necromancer.addGold (a
 * mystery gem's is taken back). A piece repaired mid-stagger ends in place; a gate is paid once. The
 * doors hold their zombies back till the gate starts door B, so no bite, kill or blow at the
 * barricade comes between a step and what it checks.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyingJobTest {
	@Test
	public void storeWeaponsUpgrade() {
		Device d = toLevel();
		GameWorld w = d.world();
		Necromancer p = (Necromancer) w.playerSprite;
		Object hud = w.getHud();
		// at matches x >> 16 and y >> 16, so coordinates here are whole pixels of the 16.16
		// positions.
		Item axe = (Item) at(w, 315, 567), hammer = (Item) at(w, 525, 567);

		walk(d, 315, 567, axe);
		assertTrue(d.framesUntil(100, () -> (Boolean) get(hud, "buyTextShown")));
		assertEquals("Stone Axe [Cost: 200]/Damage: 2 - 4/Tap To Buy", text(hud, "nameText") + "/" + text(hud, "statsText") + "/" + text(hud, "buyText"));
		MessageBox name = (MessageBox) get(hud, "nameText"), buy = (MessageBox) get(hud, "buyText");
		int line = name.lineHeight;
		// Lines stack up from the bottom edge one lineHeight apart: with a 20 px line on a 480 px
		// tall screen the bases are 420, 440 and 460, and the buy line must lie inside the width.
		assertTrue("on the bottom three lines", name.baseY == d.height - 3 * line && ((MessageBox) get(hud, "statsText")).baseY == d.height - 2 * line
				&& buy.baseY == d.height - line && buy.alignOffset >= 0 && buy.alignOffset + buy.textWidth <= d.width);
		axe.blocking = true; // as a premium weapon (Elven Axe, Gold Hammer...) would be
		// The dialog below is expected to open with product 2 selected, and PRODUCTS[2] is the key
		// marked owned later.
		axe.ownerId = 2;
		AlertDialog store = store(d, 315, 567);
		Spinner products = (Spinner) shadowOf(store).getView();
		assertTrue(products.getAdapter() instanceof ProductAdapter && products.getCount() == 3 && products.getSelectedItemPosition() == 2);
		store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast is raised on the UI thread, so the main looper is idled before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(d.activity.getString(R.string.store_unpaid), ShadowToast.getTextOfLatestToast());
		d.play("wait 5");
		assertTrue("unpaid: nothing granted", p.getGold() == 200 && p.minions[0] instanceof FlashBolt && !d.activity.hasOwnedItems());
		store = store(d, 315, 567);
		// The key is marked after the dialog opens and before the click, so buy passes through
		// isOwned even though purchase returns false.
		d.activity.billing.markOwned(StoreProduct.PRODUCTS[2].key); // only a test may
		store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("the GL thread applies the pending weapon", d.framesUntil(100, () -> p.minions[0] == axe));
		// == compares references, so minion 2 holds the axe's own attacks object; the 200 gold has
		// been spent down to 0.
		assertTrue("thrown weapon, copied", get(p.minions[2], "attacks") == get(axe, "attacks") && p.getGold() == 0);
		d.activity.startBilling(0);
		ProductAdapter owned = (ProductAdapter) ((Spinner) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
		// A fresh store dialog builds its adapter from the owned keys, so product 2 now reads as
		// disabled while product 0 stays enabled.
		assertTrue("owned product disabled", owned.isEnabled(0) && !owned.isEnabled(2));

		walk(d, 525, 567, hammer);
		assertTrue(d.framesUntil(50, () -> text(hud, "nameText").equals("Small Hammer [Cost: 300]")));
		assertFalse((Boolean) get(hud, "buyTextShown"));
		tap(d, 525, 567);
		assertTrue("too little gold", p.minions[0] == axe && get(hammer, "state") == ActorState.FOR_SALE);
		// 0 + 1100 = 1100; the 300-gold hammer leaves the 800 checked below.
		p.addGold(1100);
		assertTrue(d.framesUntil(5, () -> (Boolean) get(hud, "buyTextShown")));
		tap(d, 525, 567);
		assertTrue("old weapon back on sale", p.minions[0] == hammer && get(axe, "state") == ActorState.FOR_SALE && axe.active
				&& axe.position.x >> 16 == 315 && p.getGold() == 800);

		walk(d, 777, 441, at(w, 777, 483)); // Barrier Expert, 800
		tap(d, 777, 483);
		assertTrue("upgrade", (Boolean) get(p, "isLocked") && p.getGold() == 0);
		d.stop();
	}

	@Test
	public void repairCratesGate() {
		Device d = toLevel();
		GameWorld w = d.world();
		Necromancer p = (Necromancer) w.playerSprite;
		Object hud = w.getHud();

		Actor[] pieces = ((BarricadeWall) at(w, 441, 315)).getBarricades();
		walk(d, 441, 357, at(w, 441, 315));
		// i / 2 * 2 maps i = 0, 1, 2, 3 to pieces 0, 0, 2, 2, so each of those pieces is hit
		// twice.
		for (int i = 0; i < 4; i++) // pieces 0 and 2 two steps down
			pieces[i / 2 * 2].onDamage(20);
		assertTrue(d.framesUntil(5, () -> (Boolean) get(hud, "barrierShown")));
		tap(d, 441, 320);
		assertTrue("one step repaired", get(pieces[0], "attackIndex").equals(1) && get(pieces[2], "attackIndex").equals(2) && p.getGold() == 210);
		w.placePickup(CrateContent.CARPENTER, p.position.x, p.position.y);
		assertTrue("carpenter", d.framesUntil(30, () -> get(pieces[0], "attackIndex").equals(0) && get(pieces[2], "attackIndex").equals(0) && p.getGold() == 410));
		Barricade piece = (Barricade) pieces[1];
		int x = piece.position.x, y = piece.position.y;
		piece.onDamage(20);
		// Calling update directly with the wall clock starts the stagger now instead of on a later
		// frame.
		piece.update(w, System.currentTimeMillis()); // staggers out
		piece.repairStep(); // mended mid-stagger
		// x and y were read before the hit, so the piece must end on exactly the same fixed-point
		// spot.
		assertTrue("back in place", d.framesUntil(30, () -> get(piece, "state") == ActorState.STANDING_STILL) && piece.position.x == x && piece.position.y == y);
		Rng.markStart(5); // its gold roll's low 32 bits are negative
		w.placePickup(CrateContent.MYSTERYGEM, p.position.x, p.position.y);
		assertTrue("mystery gem", d.framesUntil(30, () -> p.getGold() != 410) && p.getGold() >= 450);
		// The gem's amount varies, so the gold above 410 is spent to keep later sums exact.
		p.spendGold(p.getGold() - 410);

		Gate gate = (Gate) at(w, 147, 441);
		walk(d, 147, 357, null);
		walk(d, 147, 399, gate);
		assertTrue(d.framesUntil(5, () -> text(hud, "nameText").equals("Open Gate [Cost: 500]") && !(Boolean) get(hud, "buyTextShown")));
		tap(d, 147, 430);
		d.play("wait 5");
		assertTrue("too little gold", p.getGold() == 410 && get(gate, "state") == ActorState.STANDING_STILL);
		p.addGold(90);
		assertTrue(d.framesUntil(5, () -> (Boolean) get(hud, "buyTextShown")));
		tap(d, 147, 430);
		assertEquals(0, p.getGold());
		p.addGold(500);
		// blocksPath is called as a second tap would call it; with 500 gold at hand, none of it
		// may be taken.
		gate.blocksPath(w, p); // tapped again
		assertEquals("paid once", 500, p.getGold());
		// Spending the 500 leaves 0, so the smart bomb's 300 below is the whole balance.
		p.spendGold(500);
		assertTrue("gate open, door B started", d.framesUntil(600, () -> get(gate, "state") == ActorState.OPENED && door(w, 1).isStarted()));

		assertTrue(d.framesUntil(600, () -> enemies(w) >= 1));
		w.placePickup(CrateContent.SMART_BOMB, p.position.x, p.position.y);
		assertTrue("smart bomb", d.framesUntil(30, () -> enemies(w) == 0 && p.getGold() == 300));
		d.stop();
	}

	static Device toLevel() {
		Device d = HubJobTest.toHub();
		d.play("tap 160 126"); // Thesalus
		assertTrue(d.framesUntil(600, () -> HubJobTest.running(d) && d.world().getGameMode() == 1));
		d.play("tap 160 147"); // Zombies
		assertTrue(d.framesUntil(600, () -> HubJobTest.running(d) && d.world().playerSprite instanceof Necromancer));
		// A lastTime far ahead keeps every door's timeout from running out; half of Long.MAX_VALUE
		// leaves room to add to it without overflow.
		for (Cooldown door : d.world().getDoors()) { // before the first spawn. The fight is not this test's job:
			set(door, "firstRun", false); // the doors hold their zombies back until the gate starts door B
			set(door, "lastTime", Long.MAX_VALUE / 2);
		}
		d.play("wait 5");
		return d;
	}

	/** Walks to a world point, or until touching target (ProgressJobTest.walkTo). */
	static void walk(Device d, int x, int y, Actor target) {
		Actor p = d.world().playerSprite;
		// Without a target, the walk ends within 6 pixels of the point on both axes.
		ProgressJobTest.walkTo(d, x, y, () -> target != null ? get(p, "target") == target
				: Math.abs((p.position.x >> 16) - x) < 6 && Math.abs((p.position.y >> 16) - y) < 6);
	}

	static void tap(Device d, int x, int y) {
		// Subtracting the scroll offset turns a world point into a screen point, e.g. world y 567
		// with offsetY 100 is tapped at 467; two frames then pass.
		d.play("tap " + (x - d.game.offsetX) + " " + (y - d.game.offsetY), "wait 2");
	}

	/** Taps a premium weapon and returns the store dialog it opens. */
	static AlertDialog store(Device d, int x, int y) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(d, x, y);
		ShadowLooper.idleMainLooper();
		AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("store shown", store != before && store.isShowing());
		return store;
	}

	static int enemies(GameWorld w) {
		int n = 0;
		for (ListNode node = w.getSpriteList().head; node != null; node = node.next)
			n += node.value instanceof ZombieAi && ((Actor) node.value).active && get(node.value, "state") != ActorState.DYING ? 1 : 0;
		return n;
	}

	static Cooldown door(GameWorld w, int link) {
		// Doors are matched by getType, not by array index; the result is null if no door has that
		// link.
		for (Cooldown c : (Cooldown[]) get(w, "doors"))
			if (c.getType() == link)
				return c;
		return null;
	}

	static Actor at(GameWorld w, int x, int y) {
		// The first actor in list order wins when two share a pixel.
		for (ListNode n = w.getSpriteList().head; n != null; n = n.next)
			if (((Actor) n.value).position.x >> 16 == x && ((Actor) n.value).position.y >> 16 == y)
				return (Actor) n.value;
		return null;
	}

	static String text(Object hud, String box) {
		return get(get(hud, box), "text").toString();
	}

	/** Sets a private field of o (or of its superclasses) by reflection. */
	static void set(Object o, String name, Object value) {
		try {
			Device.declared(o, name).set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			return Device.field(o, name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
