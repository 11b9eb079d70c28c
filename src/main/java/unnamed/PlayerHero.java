/*
 * Drives the player character each frame: per-state input handling, jumps and air control, melee
 * combos, shots and skills, hit detection against other actors, equipment and item inventories, a
 * two-faction swap and touch-to-key mapping. update() is the frame entry point; it resets
 * per-frame global flags, lets Actor.update() decide whether the hero acts, then runs level-up,
 * checkHurt(), processState() and physics in that order. Most process*State methods read Input and
 * move to a new state through changeAction(); many treat sprite flag 4 as the end of the current
 * animation. Equipment lives in equip_items keyed by the string form of a serial id, and equipping
 * adds an item's bonuses straight into the shared key[] stat array, so every put-on must be paired
 * with a take-off.
 */
package unnamed;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlayerHero extends Actor implements ActionTable {
	public GameCanvas canvas;
	/**
	 * Shared by all heroes; once set, renderDashEffect plays it through one time, then releases it
	 * and clears it to null.
	 */
	private static Sprite dashEffect;
	/** 空中二段跳是否已使用 */
	private static boolean double_jump_used;
	/**
	 * Fall origin in the same 8.8 fixed-point units as faceY; changeAction(10) compares the drop
	 * against it to pick the hard-landing animation.
	 */
	public int fallStartY;
	/**
	 * Drop height, in 16-pixel tiles, beyond which a landing counts as hard: 7 tiles is 112
	 * pixels, or 28672 in fixed point.
	 */
	public static byte hardLandingTiles = 7;
	/**
	 * Frames left in which beginCombo() still scans for a follow-up press; 12 after each combo
	 * step, and -1 once a choice is locked in.
	 */
	public int comboTimer;

	/**
	 * Row i lists the input mask needed at each step of combo i; every entry is 16384, the mask
	 * tryAttack() treats as attack.
	 */
	public static final int[][] comboKeys = { { 16384, 16384, 16384 }, { 16384, 16384, 16384 }, { 16384, 16384, 16384 } };

	/**
	 * Row i gives the action played at each step of combo i, so step 0 of combo 0 plays action 18
	 * and its third step plays 20.
	 */
	public static final int[][] comboActions = { { 18, 19, 20 }, { 21, 22, 23 }, { 24, 25, 26 } };

	/** 可作为连击的招数数目 */
	public static final int comboCount = PlayerHero.comboKeys.length;

	/**
	 * Bit i set means combo i can still be chosen; tryAttack() only ever starts with bit 0 (mask
	 * 1) or bit 1 (mask 2).
	 */
	public static int comboMask;
	public static byte comboStep;
	public static int comboChoice;
	public static boolean deathFinished;

	public Sprite hitEffect;
	public boolean effect_displayed;

	/**
	 * Equipment keyed by String.valueOf(item id); each entry is a distinct serial assigned by
	 * addEquip().
	 */
	public Hashtable equip_items = new Hashtable<>();
	/**
	 * Consumable stacks keyed by String.valueOf(item id); lookups elsewhere build keys as 0x1000 |
	 * index.
	 */
	public Hashtable items = new Hashtable<>();
	/**
	 * Shared counter for addEquip() ids, wrapped with % 32767 so an id fits in a short key slot.
	 */
	public static int itemSerial;
	/**
	 * Two card items for the active faction; swapFaction() trades this array with HeroData.body.
	 */
	public Item[] equip_arms = new Item[2];
	public short[] suitInfo;

	/** 用于残影效果 */
	public static Sprite[] effects = new Sprite[2];
	public Sprite afterimage;

	public int lv_count;

	public PlayerHero() {
		// The canvas must already exist, since only the current GameCanvas.instance is captured.
		canvas = GameCanvas.instance;
	}

	public void entering() {
		super.entering();

		afic |= 0x1000001;

		// changeAction() has to run after the flip so that the idle animation starts with the new
		// facing.
		flipH();
		changeAction(0, -1, true);

		// initAfterimages() builds from GameData.animations[spriteIndex], so spriteIndex must be
		// valid by now.
		initAfterimages(); // 初始化残影环境
		drawFront = null;
		hitEffect = null;
	}

	/**
	 * Returns the hero to a fresh-game state: empty inventories, zeroed stats, level 1, and the
	 * starting gear from GameData.
	 */
	public void reset() {
		this.equip_items.clear();
		this.items.clear();
		this.equip_arms = new Item[2];
		// Every stat goes to zero first; the lines below then mark the slots that hold item ids
		// (20, 21, 22, 24, 27) as empty with -1.
		for (int i = 0; i < key.length; i++) {
			key[i] = 0;
		}
		key[21] = -1;
		key[22] = -1;
		key[20] = -1;
		key[24] = -1;
		key[27] = -1;
		key[31] = 1;
		key[33] = 1;
		key[34] = 0;
		setLv(1);

		landing = false;
		effectQueue.removeAllElements();
		key[37] = 0;
		spriteIndex = 0;

		// 初始装备
		Item e = null;
		// The first start entry is added and worn at once; a negative id means no start weapon.
		if (GameData.startEquip[0][0] >= 0) {
			e = Item.find((short) 0, GameData.startEquip[0][0]);
			this.addEquip(e);
			this.equipItem(e);
		}

		// The second start entry is only added, and its id is parked in HeroData.equip as the
		// other faction's weapon, which swapFaction() later puts on.
		if (GameData.startEquip[1][0] >= 0) {
			e = Item.find((short) 0, GameData.startEquip[1][0]);

			this.addEquip(e);
			if (e != null) {
				HeroData.equip = e.getID();
			} else {
				HeroData.equip = -1;
			}
		}

		// 初始装备 的 卡
		equip_arms[0] = Item.find((short) 2, GameData.heroConfig[0][3]);
		equip_arms[1] = Item.find((short) 2, GameData.heroConfig[0][5]);
	}

	/**
	 * Rebuilds the sprite for faction fac and, when the faction really changes, trades the worn
	 * weapon and cards with the ones parked in HeroData. With changingNow the swap animation
	 * starts (ANIMS[9][0] for faction 0, otherwise ANIMS[15][0]); without it the hero goes
	 * straight to idle.
	 */
	public void swapFaction(int fac, boolean changingNow) {
		if (fac == 0) {
			spriteIndex = 0;
		}
		sprite = new Sprite(GameData.animations[spriteIndex], faceX >> 8, faceY >> 8);
		// A new sprite means a fresh default suit, which drops any weapon suit parts set earlier;
		// the re-equip at the end puts them back.
		suitInfo = sprite.animData.defaultSuit();

		if (changingNow) {
			changeAction(14, -1, false);
			if (fac == 0) {
				setAction(ActionTable.ANIMS[9][0]);
			} else {
				setAction(ActionTable.ANIMS[15][0]);
			}
		} else {
			changeAction(0, -1, true);
		}

		// key[37] holds the faction, so this block runs only on a real change, and the two weapons
		// and card sets simply trade places.
		if (key[37] != fac) {
			key[37] = (short) fac;
			short restingEquip = key[20];
			// Taking off first subtracts the old weapon's bonuses before the parked weapon's
			// bonuses are added.
			unequipItem((Item) equip_items.get(String.valueOf(restingEquip)));
			equipItem((Item) equip_items.get(String.valueOf(HeroData.equip)));
			key[20] = HeroData.equip;
			HeroData.equip = restingEquip;

			Item[] restingBody = equip_arms;
			equip_arms = HeroData.body;
			HeroData.body = restingBody;
		}

		// 穿戴武器
		equipItem((Item) equip_items.get(String.valueOf(key[20])));
	}

	/**
	 * The inventories and the key array are shared by reference, not copied, so later changes on
	 * either hero show up on both.
	 */
	public void copyEquipFrom(PlayerHero player) {
		equip_items = player.equip_items;
		items = player.items;
		equip_arms = player.equip_arms;
		key = player.key;
		name = "" + key[19];
	}

	/**
	 * Bit 1 of afic is set only in states 0, 1 and 2 when nothing is grabbed; collideMask is reset
	 * to 1548 on every call.
	 */
	public boolean setState(int state) {
		super.setState(state);

		if (state != 1 && state != 0 && state != 2 || grabActor != null) {
			afic &= ~1;
		} else {
			afic |= 1;
		}
		collideMask = 1548;
		return true;
	}

	/**
	 * Always enters the new state and clears inAir; airborne callers set inAir again afterwards.
	 * The animation is only picked when doAction is true, and frame, if not -1, jumps the sprite
	 * to that frame first.
	 */
	public boolean changeAction(int newState, int frame, boolean doAction) {
		setState(newState);

		inAir = false;

		if (doAction) {
			if (frame != -1) {
				sprite.setFrame(frame);
			}
			switch (newState) {
				case 0:
					setAction(ActionTable.ANIMS[0][0]);
					break;
				case 2:
					setAction(ActionTable.ANIMS[2][0]);
					break;
				case 5:
					setAction(ActionTable.ANIMS[5][0]);
					break;
				case 6:
					setAction(ActionTable.ANIMS[6][1]);
					break;
				case 9:
					setAction(ActionTable.ANIMS[9][2]);
					break;
				case 10:
					// Precedence makes this (16 * 7) << 8 = 28672, so a drop of more than 112
					// pixels below fallStartY plays ANIMS[10][1].
					if (faceY - fallStartY > 16 * hardLandingTiles << 8) {
						setAction(ActionTable.ANIMS[10][1]);
						break;
					}
					setAction(ActionTable.ANIMS[10][0]);
					break;
				case 11:
					setAction(ActionTable.ANIMS[11][0]);
					break;
				case 12:
					setAction(ActionTable.ANIMS[12][0]);
					break;
				case 13:
					setAction(ActionTable.ANIMS[13][0]);
					break;
				case 14:
					setAction(ActionTable.ANIMS[14][0]);
					break;
				case 17:
					setAction(46);
					break;
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * Returns 8 when defaultFace differs from the mirrored flag, else 4; processFlyState() treats
	 * 4 as left and 8 as right, so true gives the forward key and false gives the backward key.
	 */
	public int getWalkMask(boolean defaultFace) {
		return defaultFace ^ hasFlag(0x80000000 | MIRRORED) ? 8 : 4;
	}

	/**
	 * Same choice as getWalkMask() (!= on booleans works like XOR), but between the jump masks 64
	 * and 32.
	 */
	public int getJumpMask(boolean defaultFace) {
		return defaultFace != hasFlag(0x80000000 | MIRRORED) ? 64 : 32;
	}

	public boolean action(int damage) {
		if (super.action(damage)) {
			// Twelve frames of blinking; render() skips drawing on odd blinkTimer values.
			blinkTimer = 12;
			return true;
		}
		return false;
	}

	/**
	 * 处理动作
	 */
	private void processState() {
		// Runs before the state switch so that a follow-up attack press is caught in any state
		// while comboTimer is still counting.
		beginCombo();

		switch (state) {
			case 0:
				processIdleState();
				break;
			case 1:
				processNoneState();
				break;
			case 2:
				processMoveState();
				break;
			case 3:
				processAttackState();
				break;
			case 4:
				processDeadState();
				break;
			case 5:
				processHurtState();
				break;
			case 6:
				processJumpingState();
				break;
			case 9:
				processCrouchState();
				break;
			case 10:
				processLandState();
				break;
			case 11:
				processLaughState();
				break;
			case 12:
				// Refreshed every frame while these states last; processSkillState() sets it to 0
				// when the skill ends.
				blinkTimer = 2;
				processSlideState();
				break;
			case 13:
				blinkTimer = 2;
				processSkillState();
				break;
			case 14:
				processSwapActionState();
				break;
			case 17:
				processFlyState();
				break;
			default:
				break;
		}
	}

	private void processDeadState() {
		// deathFinished is set only once the death animation ANIMS[4][0] has played to its end;
		// update() clears it again at the start of each frame.
		if (current == ActionTable.ANIMS[4][0]) {
			if (sprite.checkFlag(4)) {
				deathFinished = true;
			}
		}
	}

	// 自由移动
	private void processFlyState() {
		tryTurn();
		// Velocity is rebuilt from the held keys each frame, so letting go stops at once; when
		// opposite keys are both held, down beats up and right beats left. 1280 is 5 pixels per
		// frame in 8.8 fixed point.
		velocity_x = 0;
		velocity_y = 0;
		if (Input.held(1)) {
			velocity_y = -1280;
		}
		if (Input.held(2)) {
			velocity_y = 1280;
		}
		if (Input.held(4)) {
			velocity_x = -1280;
		}
		if (Input.held(8)) {
			velocity_x = 1280;
		}
	}

	/**
	 * A press or a hold of the forward key starts walking.
	 */
	private boolean tryMoveForward() {
		if (!Input.held(getWalkMask(true)) && !Input.isPressed(getWalkMask(true))) {
			return false;
		}
		changeAction(2, -1, true);
		return true;
	}

	private boolean tryTurn() {
		if (!Input.held(getWalkMask(false)) && !Input.isPressed(getWalkMask(false))) {
			return false;
		}
		turnAround();
		return true;
	}

	/**
	 * Checks in priority order: up jumps straight with the rise animation; the forward jump key
	 * jumps with ANIMS[6][3]; the backward jump key turns first and then makes the same jump.
	 */
	private void tryJump() {
		if (!Input.isPressed(1) && !Input.held(1)) {
			if (!Input.isPressed(getJumpMask(true)) && !Input.held(getJumpMask(true))) {
				if (Input.isPressed(getJumpMask(false)) || Input.held(getJumpMask(false))) {
					turnAround();
					changeAction(6, -1, false);
					setAction(ActionTable.ANIMS[6][3]);
				}
			} else {
				changeAction(6, -1, false);
				setAction(ActionTable.ANIMS[6][3]);
			}
			return;
		}
		changeAction(6, -1, true);
	}

	private boolean tryCrouch() {
		if (!Input.isPressed(2) && !Input.held(2)) {
			return false;
		}
		changeAction(9, -1, true);
		return true;
	}

	/**
	 * Returns true when the hero leaves the ground, either by walking off an edge or by pressing
	 * down while crouched on tile 17.
	 */
	private boolean checkFall() {
		if (!onGround) {
			inAir = true;
			setState(6);
			setAction(ActionTable.ANIMS[6][2]);
			return true;
		}
		// 下降楼梯
		int tx = (faceX >> 8) / 16;
		int ty = ((faceY >> 8) + 1) / 16;
		if (state == 9) {
			if (Scene.map.getTile(tx, ty) == 17 && Input.isPressed(2)) {
				onPlatform = false;
				// 4096 is 16 pixels in fixed point, one tile, which moves the feet below the tile
				// so the next frame does not land on it again.
				faceY += 4096;
				inAir = true;
				setState(6);
				setAction(ActionTable.ANIMS[6][2]);
				return true;
			}
		}
		return false;
	}

	private void renderDashEffect(Graphics graphics) {
		if (dashEffect != null) {
			dashEffect.setPosition(faceX >> 8, faceY >> 8);
			dashEffect.setMode(1);
			dashEffect.draw(graphics, null);
			dashEffect.nextFrame();
			if (dashEffect.checkFlag(4)) {
				dashEffect.release();
				dashEffect = null;
			}
		}
	}

	private boolean trySpecialInput() {
		return false;
	}

	/**
	 * Both skill keys cost 50 from key[2]; key 256 plays ANIMS[12][0] and key 512 plays
	 * ANIMS[13][0], and both run in state 13. With less than 50 a message is shown and nothing is
	 * cast.
	 */
	private boolean tryCastSkill() {
		if (Input.isPressed(256) || Input.isPressed(512)) {
			if (key[2] >= 50) {
				key[2] -= 50;
				changeAction(13, -1, false);
				// Starts the overlay played by renderSkillEffect(), which also freezes enemies
				// until it ends.
				effect_displayed = true;
				if (Input.isPressed(256)) {
					setAction(ActionTable.ANIMS[12][0]);
				} else {
					setAction(ActionTable.ANIMS[13][0]);
				}
				return true;
			}
			showMessage(0, "\u9b54\u6cd5\u4e0d\u8db3", (byte) 1);
		}
		return false;
	}

	/**
	 * The checks run in priority order (fall, skill, attack), and the first one that acts ends the
	 * frame; movement input is read only while the plain stand animation is playing.
	 */
	private void processIdleState() {
		int stand = ActionTable.ANIMS[0][0];

		if (checkFall()) {
			return;
		}
		if (tryCastSkill()) {
			return;
		}
		if (tryAttack()) {
			return;
		}
		if (trySpecialInput()) {
			return;
		}

		if (current == stand && !tryTurn() && !tryCrouch()) {
			tryJump();
			tryMoveForward();
		}

		// Swapping factions needs script var 22 equal to 1, key 16 and canvas feature 1; the swap
		// itself runs in processSwapActionState().
		if (Script.vars[22] == 1 && Input.isPressed(16)) {
			if (GameCanvas.hasFeature((byte) 1)) {
				changeAction(14, -1, true);
			} else {
				showMessage(0, "\u4e0d\u80fd\u5728\u6b64\u5207\u6362\u4e3b\u89d2", (byte) 1);
			}
		}
	}

	/**
	 * Steps through the swap sequence: ANIMS[14][0] ends and calls swapFaction() to the other
	 * faction, which starts ANIMS[9][0] or ANIMS[15][0]; ANIMS[9][0] leads to ANIMS[9][1], and the
	 * end of either one returns to idle.
	 */
	private void processSwapActionState() {
		// Both flags are reset at the start of each update(), so actors stay hidden and enemies
		// stay frozen only while this state runs.
		Scene.render_actor = false;
		Enemy.frozen = true;
		boolean finish = sprite.checkFlag(4);

		if (current == ActionTable.ANIMS[14][0]) {
			if (finish) {
				// (key[37] + 1) % 2 toggles between 0 and 1.
				swapFaction((key[37] + 1) % 2, true);
			}
		} else if (current == ActionTable.ANIMS[15][0]) {
			if (finish) {
				changeAction(0, -1, true);
			}
		} else if (current == ActionTable.ANIMS[9][0]) {
			if (finish) {
				setAction(ActionTable.ANIMS[9][1]);
			}
		} else if (current == ActionTable.ANIMS[9][1] && finish) {
			changeAction(0, -1, true);
		}
	}

	private void processNoneState() {}

	private void processMoveState() {
		// Counts the frames spent moving, so releasing the key after more than 8 frames plays the
		// stop animation, while an earlier release goes straight to idle.
		counter++;
		int moveAnim = ActionTable.ANIMS[2][0];
		int stopAnim = ActionTable.ANIMS[2][1];

		if (checkFall()) {
			return;
		}
		if (tryCastSkill()) {
			return;
		}
		if (tryAttack()) {
			return;
		}
		if (tryCrouch()) {
			return;
		}
		if (trySpecialInput()) {
			return;
		}

		if (current == moveAnim) {
			if (!Input.held(getWalkMask(true))) {
				if (counter > 8) {
					counter = 0;
					setAction(stopAnim);
				} else {
					changeAction(0, -1, true);
				}
				return;
			}
			tryJump();
		} else if (current == stopAnim) {
			// Turning during the stop animation cuts it short and returns to idle.
			if (!tryTurn()) {
				if (sprite.checkFlag(4)) {
					changeAction(0, -1, true);
				}
			} else {
				changeAction(0, -1, true);
			}
		}
	}

	/**
	 * Up while crouched plays the stand-up animation; Input.clear() drops the press so the idle
	 * state does not also read it as a jump.
	 */
	private boolean tryCrouchJump() {
		if (Input.isPressed(1)) {
			setAction(ActionTable.ANIMS[9][1]);
			Input.clear();
			return true;
		}
		return false;
	}

	private void processCrouchState() {
		if (GameCanvas.inputLocked) {
			return;
		}
		int crouchAnim = ActionTable.ANIMS[9][0];
		int standUpAnim = ActionTable.ANIMS[9][1];
		int crouchDownAnim = ActionTable.ANIMS[9][2];
		int crawlAnim = ActionTable.ANIMS[9][3];
		int hurtAnim = ActionTable.ANIMS[9][4];
		// attackAnim + 1 is the variant for three named weapons; attackAnim + 2 is handled below
		// as a third crouch attack action.
		int attackAnim = ActionTable.ANIMS[9][5];

		if (checkFall()) {
			return;
		}

		if (current == crouchDownAnim) {
			if (sprite.checkFlag(4)) {
				setAction(crouchAnim);
				return;
			}
		} else if (current == standUpAnim) {
			if (sprite.checkFlag(4)) {
				changeAction(0, -1, true);
				return;
			}
		} else if (current == crouchAnim) {
			if (!tryCrouchJump()) {
				if (Input.isPressed(16384)) {
					Item item = (Item) equip_items.get(String.valueOf(key[20]));
					if (item != null && (item.getName().equals("\u6765\u590d\u67aa") || item.getName().equals("\u5361\u5bbe\u67aa")
							|| item.getName().equals("\u53cc\u622a\u68cd"))) {
						setAction(attackAnim + 1);
					} else {
						setAction(attackAnim);
					}
				} else if (Input.isPressed(getWalkMask(false))) {
					turnAround();
				} else if (checkWeapon() && (Input.isPressed(getWalkMask(true)) || Input.held(getWalkMask(true)))) {
					setAction(crawlAnim);
				}
			}
		} else if (current == crawlAnim) {
			if (sprite.checkFlag(4)) {
				setAction(crouchAnim);
			}
			// Crawling also runs hit detection, so it can damage things.
			checkHit();
		} else if (current == hurtAnim) {
			if (sprite.checkFlag(4)) {
				setAction(crouchAnim);
			}
		} else if (current == attackAnim || current == attackAnim + 1 || current == attackAnim + 2) {
			if (sprite.checkFlag(4)) {
				setAction(crouchAnim);
			}
			// Faction 0's weapon variant fires a shot on each frame it runs; every other crouch
			// attack uses melee detection.
			if (key[37] == 0 && current == attackAnim + 1) {
				shoot();
			} else {
				checkHit();
			}
		}
	}

	public boolean checkWeapon() {
		return key[37] == 0;
	}

	/**
	 * Attack pressed or held starts an attack. Two named guns use ANIMS[3][4], one named weapon
	 * starts combo 1 (mask 2), and anything else starts combo 0 (mask 1). Faction 1 may also start
	 * the dash attack ANIMS[16][0] by double-tapping forward.
	 */
	private boolean tryAttack() {
		if (!Input.isPressed(16384) && !Input.held(16384)) {
			if (key[37] == 1 && Input.doubleTapped(getWalkMask(true))) {
				setState(3);
				setAction(ActionTable.ANIMS[16][0]);
				return true;
			}
			return false;
		}
		setState(3);
		Item item = (Item) equip_items.get(String.valueOf(key[20]));

		if (item != null && (item.getName().equals("\u6765\u590d\u67aa") || item.getName().equals("\u5361\u5bbe\u67aa"))) {
			setAction(ActionTable.ANIMS[3][4]);
		} else if (item != null && item.getName().equals("\u53cc\u622a\u68cd")) {
			// Because comboTimer is 12, beginCombo() sees the attack press that is already down
			// and picks the combo, so doCombo() plays step 0 at once.
			initCombo(2);
			beginCombo();
			doCombo();
		} else {
			initCombo(1);
			beginCombo();
			doCombo();
		}
		return true;
	}

	/**
	 * Faction 0's gun animation fires on each frame it runs; melee animations chain into the next
	 * combo step when they end, if doCombo() allows it, and otherwise return to idle.
	 */
	private void processAttackState() {
		if (checkFall()) {
			return;
		}
		if (key[37] == 0 && current == ActionTable.ANIMS[3][4]) {
			shoot();
			if (sprite.checkFlag(4)) {
				changeAction(0, -1, true);
			}
		} else {
			if (sprite.checkFlag(4)) {
				if (!doCombo()) {
					changeAction(0, -1, true);
				}
				// Clears the hit flag that checkHit() sets, so the next step can chain only if it
				// lands a hit of its own.
				clearFlag(1073807360);
			}
			checkHit();
		}
	}

	public void shoot() {
		if (GameCanvas.inputLocked) {
			return;
		}
		if (canPlayFx()) {
			readViewBound(2, Actor.bounds);
			// Spawns at the top-left corner of view bound 2, 10 pixels lower, facing the hero's
			// way; both coordinates are shifted into 8.8 fixed point.
			Actor shot = Actor.spawn(getProperty(KIND | 15), Actor.bounds[0] << 8, Actor.bounds[1] + 10 << 8, getFacing() == -1);
			if (shot != null) {
				// The shot takes a copy of the hero's stats so its damage is worked out from them.
				System.arraycopy(key, 0, shot.key, 0, key.length);
				Item item = (Item) equip_items.get(String.valueOf(key[20]));
				int anim = 9;
				if (item != null && item.getName().equals("\u6765\u590d\u67aa")) {
					anim = 10;
				}
				shot.setAction(anim);
				shot.timerCount[Stage.ownerSlot] = 1;
			}
		}
	}

	/**
	 * In faction 0 each skill spawns its projectiles on every frame in which canPlayFx() allows
	 * it; in faction 1 the hero can steer the ANIMS[13][0] skill left or right and hits by
	 * contact. The state returns to idle when the animation ends.
	 */
	private void processSkillState() {
		if (GameCanvas.standby) {
			return;
		}
		Scene.render_actor = false;

		if (checkFall()) {
			return;
		}

		if (key[37] == 0) {
			if (canPlayFx()) {
				readViewBound(2, Actor.bounds);
				if (current == ActionTable.ANIMS[12][0]) {
					int count = getBulletCount();
					// Spreads count shots evenly over the height of view bound 2 and over an arc
					// of 60 angle units; for count 3, stepAngle is 30 and the angles are 226, 0
					// (256 % 256) and 30.
					int stepY = count > 1 ? (Actor.bounds[3] - Actor.bounds[1]) / (count - 1) : 0;
					int stepAngle = count > 1 ? 60 / (count - 1) : 0;
					Actor[] shots = new Actor[count];
					for (int i = 0; i < shots.length; i++) {
						shots[i] = Actor.spawn(getProperty(KIND | 15), Actor.bounds[0] << 8, Actor.bounds[1] + stepY * i << 8, getFacing() == -1);
						if (shots[i] != null) {
							shots[i].setAction(Util.random(0, 3));
							System.arraycopy(key, 0, shots[i].key, 0, key.length);
							// Shot damage uses the second card's attribute 4; the ANIMS[13][0]
							// branch uses the first card's instead.
							shots[i].key[4] = equip_arms[1].attrs[4];
							shots[i].timerCount[Stage.ownerSlot] = 1;
							shots[i].hitPower = 100;
							// A single shot keeps the velocity it spawned with, and only a spread
							// triggers the one-frame white flash.
							if (shots.length > 1) {
								// 扇形散开
								int angle = (226 + stepAngle * i) % 256;
								shots[i].velocity_x = (Util.xComponent(17, angle) << 8) * getFacing();
								shots[i].velocity_y = Util.yComponent(17, angle) << 8;
								GameCanvas.flashFrames = 1;
								GameCanvas.flashInterval = 2;
								GameCanvas.flashColor = 16777215;
							}
						}
					}
				} else if (current == ActionTable.ANIMS[13][0]) {
					Actor skill = Actor.spawn(getProperty(KIND | 15), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
					if (skill != null) {
						skill.setAction(5);
						System.arraycopy(key, 0, skill.key, 0, key.length);
						skill.key[4] = equip_arms[0].attrs[4];
						skill.timerCount[Stage.ownerSlot] = 1;
						skill.hitPower = 100;
					}
				}
			}
		} else {
			if (current == ActionTable.ANIMS[13][0]) {
				if (!Input.isPressed(4) && !Input.held(4)) {
					if (Input.isPressed(8) || Input.held(8)) {
						velocity_x = 1024;
					}
				} else {
					velocity_x = -1024;
				}
			}
			checkHit();
		}

		if (sprite.checkFlag(4)) {
			changeAction(0, -1, true);
			blinkTimer = 0;
		}
	}

	private void processHurtState() {
		updatePhysics();
		if (sprite.checkFlag(4)) {
			changeAction(0, -1, true);
		}
	}

	/**
	 * Handles a pending HURT flag exactly once: death when key[0] has dropped to zero or below,
	 * the air or crouch hurt animation in those states, and otherwise state 5. silentHit skips
	 * only the ground hurt animation.
	 */
	public void checkHurt() {
		if (!hasFlag(HURT)) {
			return;
		}
		if (key[0] <= 0) {
			setState(4);
			setAction(ActionTable.ANIMS[4][0]);
		} else if (state == 6) {
			setAction(ActionTable.ANIMS[6][9]);
		} else if (state == 9) {
			setAction(ActionTable.ANIMS[9][4]);
		} else {
			setState(5);
			if (!silentHit) {
				setAction(ActionTable.ANIMS[5][0]);
			}
		}
		clearFlag(HURT);
		silentHit = false;
	}

	/**
	 * While falling, gravity steps up by 256 until it reaches 768; while rising during the first 4
	 * * frameRate() counter ticks, holding the jump key pushes up by 256 a frame and letting go
	 * applies half gravity.
	 */
	private void doFly() {
		if (velocity_y > 0) {
			gravity = gravity == 768 ? 768 : gravity + 256;
		}

		if (velocity_y <= 0) {
			if (counter < 4 * Sprite.frameRate()) {
				if (current == ActionTable.ANIMS[6][1]) {
					if (Input.held(1)) {
						velocity_y -= 256;
					} else {
						velocity_y += gravity >> 1;
					}
				} else if (current == ActionTable.ANIMS[6][3]) {
					if (!Input.held(getJumpMask(true)) && (!Input.held(getWalkMask(true)) || !Input.held(1))) {
						velocity_y += gravity >> 1;
					} else {
						velocity_y -= 256;
					}
				}
			}
		}
	}

	/**
	 * One extra jump per airborne stretch, for faction 0 only: up plays the flip ANIMS[6][6], and
	 * the forward or backward jump key plays the dash ANIMS[6][5], with backward also turning.
	 * tryLand() clears the shared flag.
	 */
	private void tryDoubleJump() {
		if (Input.isPressed(1) && canDoubleJump() && !double_jump_used) {
			double_jump_used = true;
			changeAction(6, -1, false);
			setAction(ActionTable.ANIMS[6][6]);
			return;
		}

		if (!double_jump_used && inAir) {
			if (Input.isPressed(getJumpMask(true)) && canDoubleJump()) {
				double_jump_used = true;
				changeAction(6, -1, false);
				setAction(ActionTable.ANIMS[6][5]);
			} else if (Input.isPressed(getJumpMask(false)) && canDoubleJump()) {
				double_jump_used = true;
				changeAction(6, -1, false);
				setAction(ActionTable.ANIMS[6][5]);
				turnAround();
			}
		}
	}

	public boolean canDoubleJump() {
		return key[37] == 0;
	}

	private boolean processJumpAttack() {
		int airAttackAnim = ActionTable.ANIMS[3][3];
		int airAttackAnim2 = ActionTable.ANIMS[3][7];
		int airAttackAnim3 = ActionTable.ANIMS[3][11];

		// An attack press starts an air attack unless one is already playing; the three named
		// weapons use ANIMS[3][7], and all others use ANIMS[3][3].
		if (current != airAttackAnim && current != airAttackAnim2 && current != airAttackAnim3 && Input.isPressed(16384)) {
			clearFlag(1077936128);
			Item item = (Item) equip_items.get(String.valueOf(key[20]));

			if (item != null && (item.getName().equals("\u6765\u590d\u67aa") || item.getName().equals("\u5361\u5bbe\u67aa")
					|| item.getName().equals("\u53cc\u622a\u68cd"))) {
				setAction(airAttackAnim2);
			} else {
				setAction(airAttackAnim);
			}
			return true;
		}
		return false;
	}

	private void airSteer() {
		int airAttackAnim = ActionTable.ANIMS[3][3];
		if (Input.isPressed(getWalkMask(false)) && current != airAttackAnim) {
			turnAround();
		}
		if (Input.isPressed(getWalkMask(true)) || Input.held(getWalkMask(true))) {
			// 2048 is 8 pixels per frame in the facing direction; there is no else branch, so
			// letting go keeps the current horizontal speed.
			velocity_x = getFacing() * 2048;
		}
	}

	private void processJumpingState() {
		int riseAnim = ActionTable.ANIMS[6][1];
		int fallAnim = ActionTable.ANIMS[6][2];
		int airAttackAnim = ActionTable.ANIMS[3][3];
		int jump2Anim = ActionTable.ANIMS[6][3];
		int flipAnim = ActionTable.ANIMS[6][6];
		int flipFallAnim = ActionTable.ANIMS[6][4];
		int dashAnim = ActionTable.ANIMS[6][5];
		int airHurtAnim = ActionTable.ANIMS[6][9];

		// updateAir() returns true only after a landing has moved the hero into state 10.
		if (updateAir()) {
			return;
		}

		if (current == riseAnim) {
			if (current != ActionTable.ANIMS[6][0]) {
				inAir = true;
			}
			// Once vertical speed is no longer upward, the rise gives way to the fall animation.
			if (velocity_y >= 0) {
				clearFlag(1077936128);
				setAction(fallAnim);
			}
		} else if (current != jump2Anim && current != flipAnim && current != dashAnim) {
			if (current != airAttackAnim && current != airAttackAnim + 1 && current != airAttackAnim + 2) {
				if (current == airHurtAnim) {
					updatePhysics();
					if (sprite.checkFlag(4)) {
						checkFall();
					}
					tryLand();
				}
			} else {
				if (key[37] == 0 && current == airAttackAnim + 1) {
					shoot();
				} else {
					checkHit();
				}
				if (sprite.checkFlag(4)) {
					clearFlag(1077936128);
					setAction(fallAnim);
				}
			}
		} else {
			// The second jump, flip and dash animations all switch to the flip-fall animation as
			// soon as upward motion ends.
			if (current != ActionTable.ANIMS[6][0]) {
				inAir = true;
			}
			if (velocity_y >= 0) {
				clearFlag(1077936128);
				sprite.clearFlag(8);
				setAction(flipFallAnim);
			}
		}
	}

	/**
	 * Landing re-arms the double jump; while GameCanvas.standby is set, no landing happens.
	 */
	private boolean tryLand() {
		if (GameCanvas.standby) {
			return false;
		}
		if (onGround) {
			double_jump_used = false;
			inAir = false;
			changeAction(10, -1, true);
			return true;
		}
		return false;
	}

	private boolean updateAir() {
		if (inAir) {
			if (tryLand()) {
				return true;
			}
			if (!processJumpAttack()) {
				tryDoubleJump();
				airSteer();
				doFly();
			}
			// A ceiling hit (blockedUp) stops upward speed so the hero does not keep pushing into
			// it.
			if (velocity_y <= 0 && blockedUp) {
				velocity_y = 0;
			}
		}
		return false;
	}

	private void processLandState() {
		if (sprite.checkFlag(4)) {
			tryTurn();
			if (!tryMoveForward()) {
				changeAction(0, -1, true);
			}
		}
	}

	private void processLaughState() {}

	private void processSlideState() {
		if (sprite.checkFlag(4)) {
			changeAction(0, -1, true);
		}
	}

	/**
	 * Call before beginCombo(): the timer becomes 12, the choice and step are cleared, and only
	 * the combos in mask stay open (-1 opens all of them).
	 */
	public void initCombo(int mask) {
		comboTimer = 12;
		comboChoice = -1;
		comboMask = 0;
		if (mask == -1) {
			comboMask = -1;
		} else {
			comboMask |= mask;
		}
		comboStep = 0;
	}

	/**
	 * On each frame with time left, takes the first open combo whose key for the current step is
	 * pressed and closes every other combo whose key is not pressed or which is at its last step.
	 * Setting the timer to -1 stops any further scanning until doCombo() restarts it.
	 */
	public void beginCombo() {
		if (comboTimer <= 0) {
			return;
		}
		comboTimer--;
		for (int i = 0; i < comboCount; i++) {
			if ((comboMask & 1 << i) != 0 && Input.isPressed(comboKeys[i][comboStep])) {
				comboChoice = i;
				for (int j = 0; j < comboCount; j++) {
					// comboKeys[i][comboStep] is read only for combos whose bit is still set;
					// doCombo() clears a combo's bit once its steps run out, which keeps comboStep
					// inside the row.
					if (i != j && (comboMask & 1 << j) != 0 && (!Input.isPressed(comboKeys[j][comboStep]) || comboStep >= comboKeys[j].length - 1)) {
						comboMask &= ~(1 << j);
					}
				}
				comboTimer = -1;
				return;
			}
		}
	}

	/**
	 * Plays the next step of the chosen combo and returns true. Past step 0 it also needs hit flag
	 * 1073807360 from checkHit(), so the chain continues only after the last step hit something.
	 */
	public boolean doCombo() {
		if (comboChoice < 0) {
			return false;
		}
		if (!hasFlag(1073807360) && comboStep != 0) {
			return false;
		}
		setAction(comboActions[comboChoice][comboStep]);
		comboTimer = 12;
		comboStep++;
		// With 3 actions per row, the third step closes the combo's bit.
		if (comboStep >= comboActions[comboChoice].length) {
			comboMask &= ~(1 << comboChoice);
		}
		comboChoice = -1;
		return true;
	}

	/**
	 * Melee hit detection against every active actor, using view bound 2 of the current frame as
	 * the attack box; a zero-width or zero-height box means the frame cannot hit.
	 */
	private void checkHit() {
		readViewBound(2, Actor.bounds);
		if (Actor.bounds[0] != Actor.bounds[2] && Actor.bounds[1] != Actor.bounds[3]) {
			if (!canPlayFx()) {
				return;
			}
			// Walks the active actor list, in which each index points to the next through
			// nextActor and -1 ends the list.
			for (int i = GameCanvas.activeHead; i != -1; i = GameCanvas.nextActor[i]) {
				Actor target = GameCanvas.actors[i];
				if (GameData.classIds[target.type] == 103) {
					// Class 103 targets are hurt only by faction 1's dash attack and only while
					// their current action is 0.
					if (target.current == 0 && overlaps(target) && key[37] == 1 && current == ActionTable.ANIMS[16][0]) {
						target.setFlag(HURT);
					}
				} else if (GameData.classIds[target.type] == 202) {
					if (overlaps(target)) {
						target.setFlag(HURT);
					}
				} else if (GameData.classIds[target.type] == 9 && target.current == 0 && overlaps(target)) {
					target.setFlag(HURT);
				}
				// A damage hit needs a target with attribute bit 1 that is alive, not blinking,
				// visible and overlapping.
				if ((GameData.attrs[target.type] & 1) != 0 && target.key[0] > 0 && target.blinkTimer <= 0 && target.hasFlag(0x80000000 | VISIBLE) && overlaps(target)) {
					// This flag lets doCombo() chain the next step.
					setFlag(1073807360);
					onAttackHit();
					target.setFlag(STRUCK);
					if (key[37] == 1 && current == ActionTable.ANIMS[12][0]) {
						pushBack(target, 1);
					}
					boolean critical = target.receiveHit(this);
					target.readViewBound(1, Actor.bounds);
					Actor spark = null;
					if (getProperty(KIND | 16) >= 0) {
						// (b0 + b2) << 7 equals their average shifted by 8: for b0 = 100 and b2 =
						// 120 that gives 28160, which is 110 pixels in fixed point, the middle of
						// the target's box.
						spark = Actor.spawn(getProperty(KIND | 16), Actor.bounds[0] + Actor.bounds[2] << 7, Actor.bounds[3] + Actor.bounds[1] << 7, getFacing() == -1);
					}
					if (spark != null) {
						spark.hitPower = 100;
						if (!critical) {
							spark.setAction(Util.random(0, 6));
						} else {
							spark.setAction(Util.random(8, 9));
						}
					}
				}
			}
		}
	}

	public void checkPlatforms() {
		if (GameCanvas.standby) {
			return;
		}
		// For each kind-32 actor the slide speed is added to velocity_x; it is taken back off only
		// after resolveCollision() has run against an actor the hero can stand on.
		for (int i = GameCanvas.activeHead; i != -1; i = GameCanvas.nextActor[i]) {
			Actor other = GameCanvas.actors[i];
			if (other.isKind(32)) {
				if (slideSpeed != 0) {
					velocity_x += slideSpeed;
				}
				if (other != this && canStandOn(other)) {
					resolveCollision();
					if (slideSpeed != 0) {
						velocity_x -= slideSpeed;
					}
				}
			}
		}
	}

	/**
	 * Returns false only to let go of a grabbed class-103 actor whose box no longer meets the
	 * hero's. A side contact (bits 0xc of getContactSide) grabs that actor and stores the side in
	 * grabOffset; all other actors count as standable.
	 */
	public boolean canStandOn(Actor other) {
		switch (GameData.classIds[other.type]) {
			case 103: {
				if (this.grabActor == other && this.grabActor != null) {
					this.grabActor.readViewBound(1, Actor.bounds);
					readViewBound(1, Actor.otherBounds);
					if (this.grabActor == other && !Util.intersects(Actor.bounds, Actor.otherBounds)) {
						grabOffset = 0;
						this.grabActor = null;
						return false;
					}
					break;
				}
				int side = getContactSide(other, 15);
				if ((side & 0xc) != 0) {
					grabOffset = side;
					this.grabActor = other;
					return true;
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	private boolean skipUpdate() {
		if (GameCanvas.standby) {
			return false;
		}
		return false;
	}

	/**
	 * The frame entry point: after Actor.update() agrees, the order is death check, level up,
	 * checkHurt(), processState(), then physics. Canvas states 2 and 23 return false right after
	 * state processing and skip physics. updateQuest() runs even when Actor.update() refuses.
	 */
	public boolean update() {
		// These shared flags are cleared each frame and set again only by the code that needs them
		// this frame.
		deathFinished = false;
		Scene.render_actor = true;
		Enemy.frozen = false;

		if (skipUpdate()) {
			return true;
		}
		if (super.update()) {
			// Forces the death state once; the state check stops it from restarting every frame.
			if (killed && state != 4) {
				changeAction(4, -1, true);
				setAction(40);
			}
			// 检查是否可以 升级
			if (levelUpReady()) {
				setLv(key[19] + 1);
			}
			checkHurt();
			processState();
			if (GameCanvas.state == 2 || GameCanvas.state == 23) {
				return false;
			}
			updatePhysics();
			if (Camera.locked) {
				// While the camera is locked, the hero is kept inside its rectangle.
				clampTo(Camera.lockRect);
			}
		}
		updateQuest();
		return true;
	}

	public void render(Graphics g) {
		if (sprite == null) {
			return;
		}
		renderShadow(g, (faceX >> 8) - Camera.x, (faceY >> 8) - Camera.y);
		renderBehind(g);
		// 受伤时闪烁
		if (blinkTimer <= 0 || blinkTimer % 2 == 0) {
			renderLandEffect(g);
			sprite.setPosition(faceX >> 8, faceY >> 8);
			sprite.draw(g, suitInfo);
			renderDashEffect(g);
			renderSkillEffect(g);
		}
		renderFront(g);
	}

	/**
	 * Plays animation set 8, action 10, once at the top of view bound 1; flag 4 is cleared so the
	 * sprite can be reused for the next landing.
	 */
	public void renderLandEffect(Graphics g) {
		if (landing) {
			if (this.drawFront == null || this.drawFront.animData == null) {
				this.drawFront = new Sprite(GameData.animations[8], 0, 0, 10);
			}
			readViewBound(1, Actor.bounds);
			this.drawFront.setPosition(faceX >> 8, Actor.bounds[1]);
			this.drawFront.setMode(1);
			this.drawFront.draw(g, null);
			this.drawFront.nextFrame();
			if (this.drawFront.checkFlag(4)) {
				this.drawFront.clearFlag(4);
				landing = false;
			}
		}
	}

	/**
	 * Plays animation set 8, action 14, once at the top-left of view bound 2, keeping enemies
	 * frozen each frame until it ends.
	 */
	public void renderSkillEffect(Graphics g) {
		if (effect_displayed) {
			Enemy.frozen = true;
			if (this.hitEffect == null || this.hitEffect.animData == null) {
				this.hitEffect = new Sprite(GameData.animations[8], 0, 0, 14);
			}
			readViewBound(2, Actor.bounds);
			this.hitEffect.setPosition(Actor.bounds[0], Actor.bounds[1]);
			this.hitEffect.setMode(1);
			this.hitEffect.draw(g, null);
			this.hitEffect.nextFrame();
			if (this.hitEffect.checkFlag(4)) {
				this.hitEffect.clearFlag(4);
				effect_displayed = false;
			}
		}
	}

	/**
	 * The sum is computed in int before being stored into the short slot, so the clamp to 0..30000
	 * works; for example 29900 + 200 stores 30000.
	 */
	public boolean addMoney(int amount) {
		short money = key[14];
		if (amount + money > 30000) {
			key[14] = 30000;
		} else if (amount + money < 0) {
			key[14] = 0;
		} else {
			key[14] += amount;
		}
		return true;
	}

	/**
	 * Each call gives the item a new serial id and files it under that id, so equal equipment is
	 * kept as separate entries, not stacked.
	 */
	public boolean addEquip(Item item) {
		item.info[2]++;
		item.setID(itemSerial++ % 32767);
		equip_items.put(String.valueOf(item.getID()), item);
		System.out.println("\u589e\u52a0\u88c5\u5907\uff1a " + item.getName());
		return true;
	}

	/**
	 * Lowers the count on the item, and removes the entry once the count would reach zero or
	 * below.
	 */
	public boolean removeEquip(int id, int count) {
		if (id < 0) {
			System.out.println("error: \u4e22\u5f03\u7269\u54c1\u4e0d\u5b58\u5728");
			return false;
		}
		Item item = (Item) equip_items.get(String.valueOf(id));
		if (item != null) {
			int left = item.info[2] - count;
			if (left > 0) {
				item.info[2] = (short) left;
			} else {
				equip_items.remove(String.valueOf(id));
			}
			return true;
		}
		return false;
	}

	public boolean dropEquip(Item item, int count) {
		if (item == null) {
			System.out.println("error: \u4e22\u5f03\u7269\u54c1\u4e0d\u5b58\u5728,id =  ");
			return false;
		}
		return removeEquip(item.getID(), count);
	}

	/**
	 * Refuses when key[19] is below the item's level requirement. Otherwise it takes off whatever
	 * sits in the target slot, records the id there, adds the item's bonuses index by index into
	 * key, and for the main weapon applies its suit parts.
	 */
	public boolean putOnEquip(int id) {
		Item item = (Item) equip_items.get(String.valueOf(id));
		if (item == null) {
			return false;
		}
		if (key[19] < item.getRequirement(2)) {
			System.out.println("putOnEquip()->equipID=" + id + ", heroLevel=" + key[19] + ", equipLevel=" + item.getRequirement(2)
					+ ",\u7b49\u7ea7\u4e0d\u591f\uff01\u65e0\u6cd5\u7a7f");
			return false;
		}
		// 装备类型 主武器0 副武器 1 身体 2 ring 3 副手 4
		int slot = -1;
		switch (item.getSlot()) {
			case 0: {
				slot = 20;
				short kind = item.getWeaponKind();
				// Weapon kind maps to key[34] as 0 to 0, 1 to 2 and 2 to 1.
				if (kind == 0) {
					key[34] = 0;
					break;
				}
				if (kind == 1) {
					key[34] = 2;
					break;
				}
				if (kind == 2) {
					key[34] = 1;
				}
				break;
			}
			case 1:
				slot = 21;
				break;
			case 2:
				slot = 22;
				break;
			case 3:
				slot = 23;
				break;
			case 4:
				slot = 24;
				break;
			default:
				break;
		}
		// Taking the old item off first subtracts its bonuses, so they are never counted twice.
		if (key[slot] != -1) {
			takeOffEquip(key[slot]);
		}
		key[slot] = (short) id;
		short[] bonus = item.getBonuses();
		for (int i = 0; i < bonus.length; i++) {
			if (bonus[i] != 0) {
				key[i] += bonus[i];
			}
		}
		refreshStats();
		if (slot == 20) {
			String suit = item.getSuitCode();
			if (suit != null && suit.length() > 0) {
				// The suit code packs two part ids as high * 1000 + low; for example "12034" gives
				// 12 and 34.
				int code = Integer.parseInt(suit);
				int high = code / 1000;
				int low = code - high * 1000;
				// Faction 0 wears ordinary weapons on parts 4 and 5, and the two named guns on
				// part 3 only; faction 1 uses parts 3 and 4.
				if (key[37] == 0) {
					if (!item.getName().equals("\u5361\u5bbe\u67aa") && !item.getName().equals("\u6765\u590d\u67aa")) {
						setSuit(4, high, 0);
						setSuit(5, low, 0);
					} else {
						setSuit(3, high, 0);
					}
				} else {
					setSuit(3, high, 0);
					setSuit(4, low, 0);
				}
			}
		}
		return true;
	}

	public boolean equipItem(Item item) {
		if (item == null) {
			return false;
		}
		return putOnEquip(item.getID());
	}

	/**
	 * Checks the item's info[1] against the equip group configured for the current faction.
	 */
	public boolean canEquip(Item item) {
		short kind = item.info[1];
		short group = GameData.heroConfig[key[37]][0];
		for (int i = 0; i < GameData.equipGroups[group].length; i++) {
			if (kind == GameData.equipGroups[group][i]) {
				return true;
			}
		}
		return false;
	}

	public boolean isEquipped(Item item) {
		// Counts slots 20, 21 and 24 plus the other faction's parked weapon; slots 22 and 23 are
		// not checked.
		if (item.getID() != key[20] && item.getID() != key[21] && item.getID() != key[24] && item.getID() != HeroData.equip) {
			return false;
		}
		return true;
	}

	/**
	 * Mirrors putOnEquip(): empties the slot, subtracts the same bonuses and, for the main weapon,
	 * clears every suit part either faction uses.
	 */
	public boolean takeOffEquip(int id) {
		Item item = (Item) equip_items.get(String.valueOf(id));
		if (item == null) {
			return false;
		}
		int slot = -1;
		switch (item.getSlot()) {
			case 0:
				slot = 20;
				break;
			case 1:
				slot = 21;
				break;
			case 2:
				slot = 22;
				break;
			case 3:
				slot = 23;
				break;
			case 4:
				slot = 24;
				break;
			default:
				break;
		}
		key[slot] = -1;
		short[] bonus = item.getBonuses();
		for (int i = 0; i < bonus.length; i++) {
			if (bonus[i] != 0) {
				key[i] -= bonus[i];
			}
		}
		refreshStats();
		if (slot == 20) {
			if (key[37] == 0) {
				setSuit(4, 0, 0);
				setSuit(5, 0, 0);
				setSuit(3, 0, 0);
			} else {
				setSuit(3, 0, 0);
				setSuit(4, 0, 0);
			}
		}
		return true;
	}

	public boolean unequipItem(Item item) {
		if (item == null) {
			return false;
		}
		return takeOffEquip(item.getID());
	}

	/**
	 * Ids below the equipment table length count the equipment entries whose name matches that
	 * item; higher ids are shifted down and looked up as stack code (1 << 12) | id. With a table
	 * of 50, id 53 becomes code 4099.
	 */
	public int getItemCount(int id) {
		int count = 0;
		int group = 0;
		if (id >= GameData.equipTable.length) {
			group = 1;
			id -= GameData.equipTable.length;
		}
		short code = (short) (group << 12 | id);
		if (group == 0) {
			Item item = Item.find((short) 0, (short) id);
			if (item == null) {
				count = 0;
			} else {
				String itemName = item.getName();
				Enumeration enumeration = equip_items.keys();
				while (enumeration.hasMoreElements()) {
					if (((Item) equip_items.get(enumeration.nextElement())).getName().equals(itemName)) {
						count++;
					}
				}
			}
			return count;
		}
		Item item = (Item) items.get(String.valueOf(code));
		short stack;
		if (item == null) {
			stack = 0;
		} else {
			stack = item.info[2];
		}
		return stack;
	}

	/**
	 * Returns null, not an empty array, when slots 20, 21 and 24 hold nothing.
	 */
	public Item[] getEquippedList() {
		Vector vector = new Vector<>();
		Item[] list = null;
		Item weapon = (Item) equip_items.get(String.valueOf(key[20]));
		if (weapon != null) {
			vector.addElement(weapon);
		}
		Item second = (Item) equip_items.get(String.valueOf(key[21]));
		if (second != null) {
			vector.addElement(second);
		}
		Item offHand = (Item) equip_items.get(String.valueOf(key[24]));
		if (offHand != null) {
			vector.addElement(offHand);
		}
		if (vector.size() > 0) {
			list = new Item[vector.size()];
			for (int i = 0; i < list.length; i++) {
				list[i] = (Item) vector.elementAt(i);
			}
		}
		return list;
	}

	public int getStackCount(Item item) {
		int code = 0x1000 | item.getIndex();
		Item stack = (Item) items.get(String.valueOf(code));
		short count;
		if (stack == null) {
			count = 0;
		} else {
			count = stack.info[2];
		}
		return count;
	}

	/**
	 * Merges into the first stack that Item.sameKind() matches, capped at 999; with no match the
	 * item's own count goes up by one and it is filed under its id.
	 */
	public boolean addItem(Item item) {
		Enumeration enumeration = items.keys();
		while (enumeration.hasMoreElements()) {
			Item stack = (Item) items.get(enumeration.nextElement());
			if (Item.sameKind(stack, item)) {
				stack.info[2]++;
				if (stack.info[2] > 999) {
					stack.info[2] = 999;
				}
				return true;
			}
		}
		item.info[2]++;
		items.put(String.valueOf(item.getID()), item);
		System.out.println("\u589e\u52a0\u7269\u54c1\uff1a " + item.getName());
		return true;
	}

	/**
	 * Each use applies the item's bonuses once and removes one from the stack; an empty stack is
	 * taken out of items.
	 */
	public boolean useItem(int id) {
		Item item = (Item) items.get(String.valueOf(id));
		if (item == null) {
			return false;
		}
		if (item.info[2] > 0) {
			item.info[2]--;
			short[] bonus = item.getBonuses();
			for (int i = 0; i < bonus.length; i++) {
				if (bonus[i] != 0) {
					key[i] += bonus[i];
				}
			}
			refreshStats();
			if (item.info[2] <= 0) {
				items.remove(String.valueOf(id));
			}
			return true;
		}
		return false;
	}

	public boolean consume(Item item) {
		return useItem(item.getID());
	}

	public boolean dropItem(int id, int count) {
		Item item = (Item) items.get(String.valueOf(id));
		if (item == null) {
			System.out.println("\u4e22\u5f03\u7684\u7269\u54c1\u4e0d\u5b58\u5728\uff0cid =  " + (id & 0xfff));
			return false;
		}
		// The count is stored even when it goes to zero or below, just before the entry is
		// removed.
		int left = item.info[2] - count;
		if (left > 0) {
			item.info[2] = (short) left;
		} else {
			item.info[2] = (short) left;
			items.remove(String.valueOf(id));
		}
		return true;
	}

	public boolean discardItem(Item item, int count) {
		return dropItem(item.getID(), count);
	}

	/**
	 * In canvas state 4, four fixed screen rectangles map to key codes 6, 7, 48 and 57. Other taps
	 * are turned into world coordinates and compared with the hero's box: inside gives 5, the same
	 * vertical band gives 4 or 3 by side, the same column widened by 10 pixels gives 50 or 56, and
	 * the upper diagonals give 51 or 49. worldX must be more than 20 for any directional key.
	 */
	public void handleTouch(int x, int y) {
		if (GameCanvas.state == 4) {
			if (Util.contains(x, y, new short[] { 0, 300, 25, 320 })) {
				this.canvas.keyPressed(6);
				return;
			}
			if (Util.contains(x, y, new short[] { 210, 300, 240, 320 })) {
				this.canvas.keyPressed(7);
				return;
			}
			if (Util.contains(x, y, new short[] { 202, 0, 240, 18 })) {
				this.canvas.keyPressed(48);
				return;
			}
			if (Util.contains(x, y, new short[] { 140, 0, 200, 18 })) {
				this.canvas.keyPressed(57);
				return;
			}
			int worldX = x + Camera.x;
			int worldY = y + Camera.y;
			readViewBound(1, Actor.bounds);
			int centerX = (Actor.bounds[0] + Actor.bounds[2]) / 2;
			int centerY = (Actor.bounds[1] + Actor.bounds[3]) / 2;
			if (Util.contains(worldX, worldY, Actor.bounds)) {
				this.canvas.keyPressed(5);
			} else if (worldY > Actor.bounds[1] && worldY < Actor.bounds[3] && worldX > 20) {
				this.canvas.keyPressed(worldX > centerX ? 4 : 3);
			} else if (worldX > Actor.bounds[0] - 10 && worldX < Actor.bounds[2] + 10 && worldX > 20) {
				this.canvas.keyPressed(worldY < centerY ? 50 : 56);
			} else if (worldX > centerX && worldX > 20 && worldY < centerY) {
				this.canvas.keyPressed(51);
			} else if (worldX < centerX && worldX > 20 && worldY < centerY) {
				this.canvas.keyPressed(49);
			}
		} else {
			// In any other state except 18, a tap acts as key 5.
			if (GameCanvas.state != 18) {
				this.canvas.keyPressed(5);
			}
		}
	}

	/**
	 * Packs the part id into the high byte and the color into the low byte; for example id 12 with
	 * color 0 stores 3072. The default suit is fetched first when none is set.
	 */
	public void setSuit(int part, int id, int color) {
		if (suitInfo == null && spriteIndex != -1) {
			suitInfo = sprite.animData.defaultSuit();
		}
		if (suitInfo == null) {
			if (Debug.enabled) {
				System.out.println("setSuit() -> suitInfo = null!!");
			}
			return;
		}
		suitInfo[part] = (short) (id << 8 | color & 0xff);
	}

	public void initAfterimages() {
		if (GameCanvas.standby) {
			return;
		}
		effects[0] = new Sprite(GameData.animations[spriteIndex], faceX >> 8, faceY >> 8);
		effects[1] = new Sprite(GameData.animations[spriteIndex], faceX >> 8, faceY >> 8);
	}

	/**
	 * Reuses the oldest sprite from the two-slot ring for the current pose and makes it the
	 * newest, so at most two afterimages exist.
	 */
	public void pushAfterimage() {
		if (GameCanvas.standby) {
			return;
		}
		afterimage = effects[0];
		effects[0] = effects[1];
		afterimage.setAnimation(current);
		afterimage.transform = sprite.transform;
		afterimage.setPosition(faceX >> 8, faceY >> 8);
		afterimage.setMode(sprite.getMode());
		afterimage.fadeLevel = 2;
		effects[1] = afterimage;
	}

	/**
	 * Only while script counter 15 is between 1 and 99: 10 or more of the stack filed under "4097"
	 * (0x1000 | 1) sets it to 99, and dropping below 10 moves 99 back to 98.
	 */
	public void updateQuest() {
		if (Script.counters[15] > 0 && Script.counters[15] < 100) {
			short count = 0;
			Item item = (Item) items.get("4097");
			if (item != null) {
				count = item.getCount();
			}
			if (count >= 10 && Script.counters[15] < 99) {
				Script.counters[15] = 99;
			} else if (count < 10 && Script.counters[15] == 99) {
				Script.counters[15] = 98;
			}
		}
	}
}
