/*
 * Runs a battle in which each creature acts when its own cooldown counter reaches zero. `enter`
 * builds the monster party (fixed by the story event or rolled from the current map), the hero
 * party, the panels and menus, and a pixelated, tinted snapshot of the map used as background.
 * Each `update` ticks the cooldowns until a hero or monster may act. A hero's turn is driven by
 * `commandMenu`, `monsterMenu` and `heroMenu`, whose confirms arrive in `onMenuAction`, while a
 * monster acts at once on a random living hero. Each attack, skill or item use sets
 * `effectsRunning`; `drawBattle` ends the turn by clearing the active indices once playback stops,
 * then animates damage numbers, and `update` waits for both before ticking again. `phase` chooses
 * between fighting, the victory message, the defeat message and fleeing, and the last three end
 * with `exit` and a scene change.
 */
package rpg.battle;

import app.Fonts;
import app.GameCanvas;
import app.Scene;
import app.core.GameUtil;
import app.core.Menu;
import app.core.MenuListener;
import app.core.PurchaseScreen;
import app.core.SceneNode;
import app.core.TextBox;
import app.battle.Creature;
import app.battle.Inventory;
import app.battle.Skill;
import app.battle.TileMap;
import app.effects.ImageEffects;
import app.effects.ParticleEffect;
import app.effects.ParticleSystem;
import rpg.GameController;
import rpg.GameConstants;
import rpg.GameListener;
import rpg.StoryScript;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Checksums;

public final class BattleScene
  extends Scene
  implements MenuListener, GameListener
{
  /**
   * Keys of the `panels` table and the only values `currentMode` takes; `switchMode`, `drawBattle`
   * and `onMenuAction` compare them with equals.
   */
  private static final Integer MODE_MAIN = new Integer(0);
  private static final Integer MODE_SKILL = new Integer(1);
  private static final Integer MODE_ITEM = new Integer(2);
  /**
   * 0 while fighting, 1 showing the victory message, 2 showing the defeat message, 3 counting down
   * after a flee; `render` and `update` both switch on it.
   */
  private int phase;
  private final Inventory inventory;
  private final TileMap stage;
  private final GameUtil random;
  private Creature[] heroes;
  private Creature[] monsters;
  /**
   * Ticks left before each hero or monster may act, indexed like `heroes` and `monsters`. A
   * creature acts when its count reaches 0 and is then reloaded from its attr 10, so a larger attr
   * 10 means a longer wait.
   */
  private int[] heroCooldowns;
  private int[] monsterCooldowns;
  /**
   * Slot of the creature whose turn is running, or -1. At most one is set at a time, because
   * `update` picks a hero only while `activeMonsterIndex` is -1 and a monster only while
   * `activeHeroIndex` is -1. `drawBattle` resets both when the action's playback ends.
   */
  private int activeHeroIndex;
  private int activeMonsterIndex;
  private SceneNode monsterPanel;
  private SceneNode heroPanel;
  private SceneNode skillPanel;
  /**
   * Holds the three command panels keyed by `MODE_MAIN`, `MODE_SKILL` and `MODE_ITEM`;
   * `drawBattle` paints every entry and `getPanel` looks them up.
   */
  private Hashtable panels;
  private Menu monsterMenu;
  private Menu heroMenu;
  private Menu commandMenu;
  private Integer currentMode;
  /**
   * Which menu takes input during a hero's turn: 0 the command menu, 1 `monsterMenu`, 2
   * `heroMenu`. `update` polls only the matching menu, and the cancel key (32) returns to 0.
   */
  private int subState;
  /**
   * What a confirmed monster target does: 0 a plain attack, 1 the skill held in `pendingItem`.
   */
  private int itemSubState;
  /**
   * Choices waiting for a target: `pendingItem` a single-target category-3 skill, `pendingSkill` a
   * single-target category-4 skill, `pendingTarget` a category-0 inventory entry with
   * `pendingTargetIndex` its position in that category. Each is set to null once applied.
   */
  private Skill pendingItem;
  private Skill pendingSkill;
  private Skill pendingTarget;
  private int pendingTargetIndex;
  /**
   * Lasting effects still in force, each an Object[5] of target, position or null, `effectPlayer`,
   * an int[1] turn counter and the Skill; `repealEffects` counts them down and undoes them.
   */
  private Vector pendingEffects;
  /**
   * True while `effectPlayer` plays the current action; `damageAnimating` is true while any
   * floating damage number is still moving. `update` does nothing in phase 0 until both are false.
   */
  private boolean effectsRunning;
  private boolean damageAnimating;
  private Image background;
  private Image attackImage;
  private ParticleEffect effectPlayer;
  private Image monsterGauge;
  private Image frameImage;
  private Image starImage;
  /**
   * Four parallel slots for floating damage numbers: particle burst, amount, frame timer and
   * drawing position. A slot restarts when its timer is set to 10, and it is drawn until the timer
   * is no longer above -10.
   */
  private ParticleSystem[] damageEffects;
  private int[] damageValues;
  private int[] damageTimers;
  private int[] damageX;
  private int[] damageY;
  /**
   * Passed to every `Creature.loadCreature` call in `enter` and cleared once the monsters are
   * loaded.
   */
  private Hashtable itemPool;
  /**
   * Set when a hero drops to 0 hit points or rises from 0; `update` then rebuilds `heroPanel`,
   * because `fillHeroPanel` adds sprites only for living heroes.
   */
  private boolean needsRefresh;
  /**
   * Rewards collected from monsters that `update` removes; paid out once in phase 1 and then reset
   * to 0.
   */
  private int totalExp;
  private int totalGold;
  /**
   * True only in random encounters; decides whether the main panel shows its last command and
   * whether command 3 flees.
   */
  private boolean canFlee;
  /**
   * Updates left in phase 3 before the scene is left.
   */
  private int victoryCountdown;
  private TextBox messageBox;
  /**
   * Scratch list for `repealEffects`, so entries leave `pendingEffects` after its enumeration ends
   * rather than during it.
   */
  private Vector repealList = new Vector(3);
  // Integrity values compared against Checksums.table at the start of each method.
  public static int guard0 = 42398;
  public static int guard1 = 26862;
  public static int guard2 = 24740;
  public static int guard3 = 33849;
  public static int guard4 = 56279;
  public static int guard5 = 61421;
  public static int guard6 = 29724;
  public static int guard7 = 13001;
  
  /**
   * Takes the inventory and map from the controller once; everything that belongs to one battle is
   * built in `enter`, so the scene can be entered again after `exit` clears it.
   */
  public BattleScene(String name, GameController controller)
  {
    super(name, controller);
    this.inventory = controller.getInventory();
    this.stage = controller.getMap();
    this.random = GameUtil.getInstance();
    this.itemPool = new Hashtable(5);
  }
  
  /**
   * Action 1 confirms the entry under the cursor, and action 0 scrolls the list. `monsterMenu`
   * picks a monster target and `heroMenu` picks a hero target.
   */
  public final void onMenuAction(Menu menu, int action) {
    if (guard1 != Checksums.table[1]) return;
    // Command menu: in `MODE_MAIN` the cursor picks attack, skill, item or flee; in the other
    // modes it picks an entry of the open list.
    if (menu == commandMenu) {
      int cursor = commandMenu.getCursor();
      if (currentMode.equals(MODE_MAIN)) {
        if (action == 1) {
          switch (cursor) {
          // Attack opens monster targeting with `itemSubState` 0, so the confirm in the
          // `monsterMenu` branch deals a plain hit.
          case 0: 
            itemSubState = 0;
            subState = 1;
            monsterMenu.setVisible(true);
            break;
          case 1: 
            itemSubState = 1;
            switchMode(MODE_SKILL, true);
            break;
          case 2: 
            switchMode(MODE_ITEM, true);
            break;
          // Flee acts only in random encounters, where phase 3 shows the popup and `update` leaves
          // after the countdown; in a fixed battle the confirm does nothing.
          case 3: 
            if (canFlee) {
              phase = 3;
              victoryCountdown = 10;
            }
            return;
          default: 
            return;
          }
        }
      }
      else if (currentMode.equals(MODE_SKILL)) {
        Creature hero = heroes[activeHeroIndex];
        // A confirm past the last move does nothing. Action 0 scrolls: the list has two entries
        // per row, 30 px each, so the panel moves 30 px per full row. For example, scroll 4 gives
        // offset -60, and scroll 3 gives -30 because -3 / 2 is -1.
        if ((action != 1) || (cursor >= hero.getMoveCount())) {
          if (action == 0) {
            getPanel(currentMode).setOffset(
              0, 
              -commandMenu.getScroll() / 2 * 30);
          }
          return;
        }
        // The cursor indexes the hero's moves directly, matching the keys `switchMode` gave the
        // list entries.
        Skill skill = Inventory.getItemDef(hero.getMove(cursor));
        // Attr 5 must cover the skill's mpCost, which is paid only when the skill is used.
        if (skill.mpCost <= hero.getAttr(5)) {
          // Category 3 skills act on monsters, and category 4 skills below act on heroes; other
          // categories do nothing here.
          if (Inventory.getItemCategory(skill.id) == 3) {
            // A persistent category-3 skill pays its cost at once and hits every living monster,
            // with a damage number per slot, instead of asking for a target.
            if (skill.isPersistent()) {
              heroes[activeHeroIndex].addStat(5, -skill.mpCost);
              
              for (int index = 0; index < monsters.length; index++)
              {
                if ((monsters[index] == null) || (monsters[index].getAttr(3) <= 0))
                  continue;
                // Monster grid of 2 columns 110 px apart and rows 70 px apart. For example, index
                // 3 is at (175, 120). It matches the `monsterMenu` layout and `fillMonsterPanel`.
                int x = 65 + index % 2 * 110;
                int y = 50 + index / 2 * 70;
                int hpBefore = monsters[index].getAttr(3);
                Object[] effect = {
                  heroes[activeHeroIndex], 
                  monsters[index], 
                  null, 
                  effectPlayer };
                skill.apply(0, effect);
                // The number shown is the drop in attr 3 across `apply`, so it reflects whatever
                // the skill changed, including 0.
                damageValues[index] = (hpBefore - monsters[index].getAttr(3));
                damageTimers[index] = 10;
                damageX[index] = x;
                damageY[index] = y;
                damageEffects[index].init(
                  3, 10, x, y, 0, 0, 
                  new Integer(16777215));
              }
              // Ending the action: start playback, hide the menu, slide the command panel off to
              // the right and the skill list off the bottom. `drawBattle` ends the turn when
              // playback stops.
              effectsRunning = true;
              effectPlayer.pauseFor(8);
              commandMenu.setVisible(false);
              slidePanel(MODE_MAIN, 2, 5);
              slidePanel(MODE_SKILL, 3, 3);
              return;
            }
            // A single-target category-3 skill waits in `pendingItem`; its cost is paid only when
            // a monster is confirmed.
            pendingItem = skill;
            itemSubState = 1;
            subState = 1;
            monsterMenu.setVisible(true);
            return;
          }
          if (Inventory.getItemCategory(skill.id) == 4) {
            if (skill.isPersistent()) {
              heroes[activeHeroIndex].addStat(5, -skill.mpCost);
              
              // Applies to every non-null hero, dead ones included, so a reviving skill can bring
              // one back. Each effect array carries 150 turns and the skill, so `repealEffects`
              // can undo it later.
              for (int index = 0; index < heroCooldowns.length; index++)
              {
                if (heroes[index] == null) continue;
                Object[] effect = new Object[5];
                effect[0] = heroes[index];
                effect[1] = null;
                effect[2] = effectPlayer;
                effect[3] = new int[] { 150 };
                effect[4] = skill;
                int speedBefore = heroes[index].getAttr(10);
                int hpBefore = heroes[index].getAttr(3);
                // `apply` returning true marks a lasting effect; only those are queued for
                // undoing.
                if (skill.apply(0, effect)) {
                  pendingEffects.addElement(effect);
                }
                // If the skill changed attr 10, that hero's cooldown restarts from the new value.
                if (speedBefore != heroes[index].getAttr(10))
                  heroCooldowns[index] = 
                  heroes[index].getAttr(10);
                // A hero raised from exactly 0 hit points needs its sprite back, which
                // `fillHeroPanel` adds on a later `update`.
                if ((hpBefore == 0) && (heroes[index].getAttr(3) > 0))
                  needsRefresh = true;
              }
              slidePanel(MODE_SKILL, 3, 3);
              slidePanel(MODE_MAIN, 2, 5);
              effectsRunning = true;
              effectPlayer.pauseFor(8);
              heroMenu.setVisible(false);
              commandMenu.setVisible(false);
              return;
            }
            // A single-target category-4 skill waits for `heroMenu`; its cost is paid on confirm.
            pendingSkill = skill;
            subState = 2;
            heroMenu.setVisible(true);
          }
        }
      }
      else if (currentMode.equals(MODE_ITEM)) {
        // Confirming an entry within the category-0 count stores it and opens hero targeting; the
        // item is spent only once a hero is confirmed.
        if ((action == 1) && (cursor < inventory.countCategory(0))) {
          pendingTarget = 
            inventory.findDefInCategory(0, cursor);
          pendingTargetIndex = cursor;
          subState = 2;
          heroMenu.setVisible(true);
          return;
        }
        // Same scroll rule as the skill list: 30 px per row of two entries.
        if (action == 0) {
          getPanel(currentMode).setOffset(
            0, 
            -commandMenu.getScroll() / 2 * 30);
        }
      }
      return;
    }
    if (menu == monsterMenu) {
      if (action == 1) {
        // The `monsterMenu` cursor doubles as the monster slot. Empty or dead slots are ignored,
        // and the menu stays open.
        Creature target = monsters[monsterMenu.getCursor()];
        int x = 65 + monsterMenu.getCursor() % 2 * 110;
        int y = 50 + monsterMenu.getCursor() / 2 * 70;
        if ((target != null) && (target.getAttr(3) > 0))
        {
          int hpBefore = target.getAttr(3);
          switch (itemSubState) {
          case 0: 
            // Plain attack: hero attr 7 against target attr 8 through `GameUtil.calcDamage`, with
            // the attack image played at the target.
            target.addStat(3, 
              -GameUtil.calcDamage(
              heroes[activeHeroIndex].getAttr(7), 
              target.getAttr(8)));
            effectPlayer.initAnimation(4, 1, x, y, 48, 28, attackImage);
            break;
          case 1: 
            // The cost deferred when the skill was chosen is paid now; the position array gives
            // `apply` the target's grid point.
            heroes[activeHeroIndex].addStat(5, -pendingItem.mpCost);
            Object[] effect = {
              heroes[activeHeroIndex], 
              target, 
              new int[] { x, y }, 
              effectPlayer };
            pendingItem.apply(0, effect);
            pendingItem = null;
            break;
          default: 
            break;
          }
          
          // Recorded in the target's own slot, so each monster's number floats at its own grid
          // position.
          damageValues[monsterMenu.getCursor()] = (hpBefore - target.getAttr(3));
          damageTimers[monsterMenu.getCursor()] = 10;
          damageX[monsterMenu.getCursor()] = x;
          damageY[monsterMenu.getCursor()] = y;
          damageEffects[monsterMenu.getCursor()].init(
            3, 10, x, y, 0, 0, new Integer(16777215));
          effectsRunning = true;
          effectPlayer.pauseFor(8);
          monsterMenu.setVisible(false);
          commandMenu.setVisible(false);
          slidePanel(MODE_MAIN, 2, 5);
          slidePanel(MODE_SKILL, 3, 3);
        }
      }
      return;
    }
    if (menu == heroMenu) {
      int cursor = heroMenu.getCursor();
      // Only a confirm while `subState` is 2, on a filled hero slot, acts; any other `heroMenu`
      // action is ignored.
      if ((action == 1) && (subState == 2) && (cursor < heroes.length) && 
        (heroes[cursor] != null)) {
        // Hero layout: 3 columns 70 px apart from x 50, all at y 205 because the row factor is 0.
        // For example, slot 2 sits at (190, 205), as in `drawBattle` and the `heroMenu` layout.
        int x = 50 + cursor % 3 * 70;
        int y = 205 + cursor / 3 * 0;
        Creature hero = heroes[cursor];
        Object[] effect = new Object[5];
        effect[0] = heroes[cursor];
        effect[1] = new int[] { x, y };
        effect[2] = effectPlayer;
        effect[3] = new int[] { 150 };
        int speedBefore = hero.getAttr(10);
        int hpBefore = hero.getAttr(3);
        // An item held in `pendingTarget` is checked before `pendingSkill`.
        if (pendingTarget != null) {
          if (pendingTarget.apply(0, effect)) {
            pendingEffects.addElement(effect);
          }
          // The item list is rebuilt only when `removeItem` reports true.
          if (inventory.removeItem(
            inventory.findSlotOfCategory(0, pendingTargetIndex)))
          {
            fillSkillList(getPanel(currentMode));
          }
          slidePanel(MODE_ITEM, 3, 3);
          // `effect[4]` is filled after queueing, but the queue holds this same array, so
          // `repealEffects` still finds the skill there.
          effect[4] = pendingTarget;
          pendingTarget = null;
        } else if (pendingSkill != null) {
          // The acting hero pays the cost while the effect lands on the chosen hero.
          heroes[activeHeroIndex].addStat(5, -pendingSkill.mpCost);
          if (pendingSkill.apply(0, effect)) {
            pendingEffects.addElement(effect);
          }
          slidePanel(MODE_SKILL, 3, 3);
          effect[4] = pendingSkill;
          pendingSkill = null;
        }
        if (speedBefore != hero.getAttr(10)) {
          heroCooldowns[cursor] = hero.getAttr(10);
        }
        if ((hpBefore == 0) && (hero.getAttr(3) > 0)) {
          needsRefresh = true;
        }
        slidePanel(MODE_MAIN, 2, 5);
        effectsRunning = true;
        effectPlayer.pauseFor(8);
        heroMenu.setVisible(false);
        commandMenu.setVisible(false);
      }
    }
  }
  
  public final void render(Graphics graphics)
  {
    if (guard5 != Checksums.table[5]) {
      return;
    }
    // Phases 1 and 2 draw the message box over the battle, passing whether key 16 is pressed to
    // `drawText`; phase 3 draws the flee popup.
    switch (phase) {
    case 0: 
      drawBattle(graphics);
      return;
    case 1: 
    case 2: 
      drawBattle(graphics);
      messageBox.drawText(
        GameCanvas.checkKey(16, false) == 1, graphics);
      return;
    case 3: 
      drawBattle(graphics);
      ImageEffects.getInstance().drawPopup("逃离战斗!", graphics);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Draws one frame of the fight and also ends turns. When playback stops after `effectsRunning`
   * was set, it clears both active indices and starts the damage numbers. Order: background, hero
   * markers, creature panels, cards, command panels, menus, effects, numbers, then the cooldown
   * gauges.
   */
  private void drawBattle(Graphics graphics) { if (guard6 != Checksums.table[6]) return;
    // Anchor 20 is `Graphics.TOP | Graphics.LEFT`; anchor 3, used for the stars, is `HCENTER |
    // VCENTER`.
    graphics.drawImage(background, 0, 0, 
      20);
    for (int index = 0; index < heroes.length; index++) {
      if ((heroes[index] != null) && (heroes[index].getAttr(3) > 0) && 
        (heroes[index].isEnabled())) {
        int x = 50 + index % 3 * 70;
        int y = 205 + index / 3 * 0;
        graphics.drawImage(starImage, x, y, 3);
      }
    }
    if (activeHeroIndex != -1) {
      monsterPanel.paint(graphics);
      // The acting hero is drawn 8 px higher and the acting monster 10 px lower for this frame
      // only; the move is undone right after painting, so the panel keeps its layout.
      heroPanel.moveSprite(activeHeroIndex, 0, -8);
      heroPanel.paint(graphics);
      heroPanel.moveSprite(activeHeroIndex, 0, 8);
    } else if (activeMonsterIndex != -1) {
      monsterPanel.moveRegion(activeMonsterIndex, 0, 10);
      monsterPanel.paint(graphics);
      monsterPanel.moveRegion(activeMonsterIndex, 0, -10);
      heroPanel.paint(graphics);
    }
    else {
      monsterPanel.paint(graphics);
      heroPanel.paint(graphics);
    }
    skillPanel.paint(graphics);
    
    Enumeration panelList = panels.elements();
    while (panelList.hasMoreElements()) {
      SceneNode panel = (SceneNode)panelList.nextElement();
      panel.paint(graphics);
      // The open list panel gets the menu's scroll arrows, 8 px wide and centred on its width; the
      // main panel gets none.
      if (panel == getPanel(currentMode)) {
        if (panel != getPanel(MODE_MAIN)) {
          commandMenu.setArrows(panel.getX() + 
            (panel.getWidth() - 8) / 2, 
            panel.getY(), 8, panel.getHeight());
        } else {
          commandMenu.setArrows(-1, -1, -1, -1);
        }
      }
    }
    commandMenu.paint(3, graphics);
    monsterMenu.paint(10, graphics);
    heroMenu.paint(40, graphics);
    
    // Playback ending after an action finishes the turn: the active indices go back to -1 so
    // `update` can pick the next creature, and the damage numbers start.
    boolean playing = effectPlayer.drawFrame(graphics);
    if ((!playing) && (effectsRunning)) {
      activeHeroIndex = -1;
      activeMonsterIndex = -1;
      damageAnimating = true;
    }
    effectsRunning = playing;
    
    // Stays true while any slot's timer is above -10, which keeps `update` waiting. The particle
    // systems advance only on these frames.
    if (damageAnimating) {
      damageAnimating = false;
      
      for (int index = 0; index < damageValues.length; index++) {
        if (damageTimers[index] > -10) {
          ImageEffects.getInstance().drawDigits(damageValues[index], damageX[index], 
            damageY[index], 3, random.getNumberImage(), 
            graphics);
          damageTimers[index] -= 1;
          // Damage numbers rise for the first frames, then fall back down.
          if (damageTimers[index] > 5) {
            // Starting at 10, the number moves up 8, 6, 4 and 2 px, holds once, then moves down 2,
            // 4, 6 and 8 px, ending where it began. It is then drawn still until the timer is no
            // longer above -10, 20 frames in all.
            damageY[index] -= (Math.abs(damageTimers[index] - 5) << 1);
          } else if (damageTimers[index] > 0) {
            damageY[index] += (Math.abs(damageTimers[index] - 5) << 1);
          }
          damageAnimating = true;
        }
        
        damageEffects[index].update();
        damageEffects[index].draw(0, 0, graphics);
      }
    }
    
    // Each living monster's gauge marker falls from 216 px toward 0 as its cooldown drains: gaugeY
    // = 216 * cooldown / attr 10, so 5 left of 20 sits at 54. The acting monster's marker is drawn
    // at 0.
    for (int index = 0; index < monsterCooldowns.length; index++) {
      if ((monsters[index] != null) && (monsters[index].getAttr(3) > 0)) {
        int gaugeY = 0 + 216 * monsterCooldowns[index] / 
          monsters[index].getAttr(10);
        if (activeMonsterIndex == index) {
          graphics.drawImage(monsterGauge, 0, 0, 20);
        }
        else {
          graphics.drawImage(monsterGauge, 0, gaugeY, 20);
        }
      }
    }
    graphics.drawImage(frameImage, 0, 0, 20);
    
    for (int index = 0; index < heroCooldowns.length; index++) {
      if ((heroes[index] != null) && (heroes[index].getAttr(3) > 0)) {
        int gaugeY = 0 + 216 * heroCooldowns[index] / 
          heroes[index].getAttr(10);
        // Each hero's marker is the rightmost 14x14 square of its image 1, placed by the same
        // 216-px scale as the monster gauge.
        Image icon = heroes[index].getImage(1);
        int iconX = icon.getWidth() - 14;
        if (activeHeroIndex == index) {
          graphics.drawRegion(icon, iconX, 0, 14, 14, 0, 0, 0, 20);
        }
        else
        {
          graphics.drawRegion(icon, iconX, 0, 14, 14, 0, 0, gaugeY, 20);
        }
      }
    }
    // The frame is drawn again so it also lies over the hero markers.
    graphics.drawImage(frameImage, 0, 0, 20);
  }
  
  /**
   * Advances the battle by one tick according to `phase`. In phase 0 it may block inside the
   * revive dialog until the player chooses.
   */
  public final void update()
  {
    if (guard7 != Checksums.table[7]) { return;
    }
    switch (phase) {
    case 0: 
      // Nothing moves until the previous action's playback and damage numbers are both done.
      if ((!effectsRunning) && (!damageAnimating)) {
        if (activeMonsterIndex == -1) {
          boolean allMonstersDown = true;
          boolean monsterRemoved = false;
          // A monster at exactly 0 hit points gives its attr 1 and attr 2 to the totals and its
          // slot is emptied, so it is counted once. `allMonstersDown` also holds when every slot
          // is already empty.
          for (int index = monsters.length - 1; index >= 0; index--) {
            if (monsters[index] != null) {
              if (monsters[index].getAttr(3) != 0) {
                allMonstersDown = false;
              }
              else
              {
                totalExp += monsters[index].getAttr(1);
                totalGold += monsters[index].getAttr(2);
                monsters[index] = null;
                monsterRemoved = true;
              }
            }
          }
          
          if (monsterRemoved) {
            fillMonsterPanel(monsters, monsterPanel);
          }
          // The win is handled by the phase-1 branch on the next `update`.
          if (allMonstersDown) {
            phase = 1;
          } else {
            if (activeHeroIndex == -1) {
              // Each living hero with time left ticks down by one; the first hero found at 0 takes
              // the turn and is reloaded from attr 10. Later heroes at 0 wait. Every hero tick
              // also calls `repealEffects`, so lasting effects age once per hero tick, not once
              // per round.
              for (int index = 0; index < heroCooldowns.length; index++) {
                if ((heroes[index] != null) && (heroes[index].getAttr(3) > 0)) {
                  if (heroCooldowns[index] == 0) {
                    if (activeHeroIndex == -1) {
                      heroCooldowns[index] = heroes[index].getAttr(10);
                      
                      activeHeroIndex = index;
                      
                      switchMode(MODE_MAIN, true);
                      subState = 0;
                    }
                  } else {
                    heroCooldowns[index] -= 1;
                    repealEffects(false);
                  }
                }
              }
            }
            if (activeHeroIndex != -1) {
              // Polls only the menu for the current `subState`, and the menus report confirms
              // through `onMenuAction`. Cancel in a skill or item list slides it away and reopens
              // the main panel without its grow-in animation; in a target menu it hides that menu.
              switch (subState) {
              case 0: 
                commandMenu.pollKeys();
                if (currentMode.equals(MODE_SKILL)) {
                  if (GameCanvas.checkKey(32, true) == 1) {
                    slidePanel(MODE_SKILL, 3, 3);
                    
                    switchMode(MODE_MAIN, false);
                  }
                  
                  break;
                }
                if (currentMode.equals(MODE_ITEM) && GameCanvas.checkKey(32, true) == 1) {
                  slidePanel(MODE_ITEM, 3, 3);
                  
                  switchMode(MODE_MAIN, false);
                }
                
                break;
              case 1: 
                monsterMenu.pollKeys();
                if (GameCanvas.checkKey(32, true) == 1) {
                  subState = 0;
                  monsterMenu.setVisible(false);
                }
                break;
              case 2: 
                heroMenu.pollKeys();
                if (GameCanvas.checkKey(32, true) == 1) {
                  subState = 0;
                  heroMenu.setVisible(false);
                }
                break;
              default: 
                break;
              }
            }
          }
        }
        // Runs only while no hero is acting, so a hero chosen above delays any monster turn.
        if (activeHeroIndex == -1) {
          boolean allHeroesDown = true;
          // Empty slots and heroes at exactly 0 hit points count as down.
          for (int index = heroes.length - 1; index >= 0; index--) {
            if ((heroes[index] != null) && 
              (heroes[index].getAttr(3) != 0)) {
              allHeroesDown = false;
              break;
            }
          }
          
          if (needsRefresh) {
            fillHeroPanel(heroes, heroPanel);
            needsRefresh = false;
          }
          if (allHeroesDown)
          {
            // Blocking revive dialog drawn straight to the screen buffer.
            Graphics graphics = canvas.getBuffer().getGraphics();
            graphics.setFont(Fonts.DIALOG_FONT);
            SceneNode dialog = new SceneNode(0, 53, 240, 213);
            dialog.setMode(1);
            
            int lineHeight = graphics.getFont().getHeight();
            // The dialog loop draws and polls keys itself, sleeping 80 ms per pass. Page 0 offers
            // revive or quit, and page 1 holds the purchase confirmation. It is left only through
            // the defeat choice or a successful purchase.
            int page = 0;
            int top = dialog.getY() + 10;
            for (;;) {
              dialog.paint(graphics);
              graphics.setColor(16777215);
              int lineY = top;
              if (page == 0) {
                graphics.drawString("队伍全灭!", 120, lineY, 
                  17);
                graphics.drawString("是否需要复活全体", 120, 
                  lineY += lineHeight, 17);
                graphics.drawString("队员(赠送1000金币)?", 120, 
                  lineY += lineHeight, 17);
                
                graphics.drawString("复活", 5, 
                  dialog.getY() + 
                  dialog.getHeight() - 5, 36);
                graphics.drawString("退出", 235, 
                  dialog.getY() + 
                  dialog.getHeight() - 5, 40);
                // Key 16 opens the purchase page. Key 32 sets the defeat text and moves to phase
                // 2, where `update` leaves for scene 4 once the text is gone.
                if (GameCanvas.checkKey(16, true) == 1) {
                  page = 1;
                }
                else if (GameCanvas.checkKey(32, true) == 1) {
                  messageBox.setup(
                    "队伍全灭，游戏结束。".toCharArray(), 
                    GameConstants.TEXT_FONT, 
                    16777215, 8, 8, 4, 4, 
                    40, 
                    65, 
                    160, 60, false);
                  phase = 2;
                  return;
                }
              }
              else {
                graphics.drawString("激活此项功能,须发", 120, lineY, 
                  17);
                graphics.drawString("送1条信息,仅收取", 120, lineY += lineHeight, 
                  17);
                graphics.drawString("1元游戏资讯费(不含", 120, lineY += lineHeight, 
                  17);
                graphics.drawString("通讯费).", 120, 
                  lineY += lineHeight, 17);
                graphics.drawString("确认激活", 5, 
                  dialog.getY() + 
                  dialog.getHeight() - 5, 36);
                graphics.drawString("返回", 235, 
                  dialog.getY() + 
                  dialog.getHeight() - 5, 40);
                
                if (GameCanvas.checkKey(16, true) == 1) {
                  ImageEffects.getInstance().drawPopup("短信发送中...", graphics);
                  canvas.waitFrame();
                  try {
                    Thread.sleep(500L);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  
                  // A result of 0 from `checkPurchased` restores every hero's attr 3 and attr 5
                  // from attrs 4 and 6, adds 1000 gold and rebuilds the hero panel; the next
                  // `update` finds living heroes and the fight goes on. Any other result shows the
                  // failure popup and stays in the dialog.
                  if (new PurchaseScreen(canvas, null).checkPurchased() == 0) {
                    for (int index = 0; index < heroes.length; index++) {
                      if (heroes[index] != null) {
                        heroes[index].setStat(3, 
                          heroes[index].getAttr(4));
                        heroes[index].setStat(5, 
                          heroes[index].getAttr(6));
                      }
                    }
                    inventory.addGold(1000);
                    fillHeroPanel(heroes, heroPanel);
                    ImageEffects.getInstance().drawPopup("复活成功!", 
                      graphics);
                    canvas.waitFrame();
                    try {
                      Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                    return;
                  }
                  ImageEffects.getInstance().drawPopup("发送失败!", graphics);
                  canvas.waitFrame();
                  try {
                    Thread.sleep(2000L);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                } else if (GameCanvas.checkKey(32, true) == 1) {
                  page = 0;
                }
              }
              canvas.waitFrame();
              try {
                Thread.sleep(80L);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          // Monster cooldowns work like the hero ones: the first living monster at 0 acts and is
          // reloaded from attr 10.
          if (activeMonsterIndex == -1) {
            for (int index = 0; index < monsterCooldowns.length; index++) {
              if ((monsters[index] != null) && (monsters[index].getAttr(3) > 0)) {
                if (monsterCooldowns[index] == 0) {
                  if (activeMonsterIndex == -1) {
                    monsterCooldowns[index] = 
                      monsters[index].getAttr(10);
                    
                    activeMonsterIndex = index;
                  }
                } else {
                  monsterCooldowns[index] -= 1;
                }
              }
            }
          }
          
          if (activeMonsterIndex != -1)
          {
            Creature attacker = monsters[activeMonsterIndex];
            Creature target = null;
            int targetX = 0;
            int targetY = 0;
            // Draws random hero slots until it hits a living one; the all-down check above ensures
            // one exists when execution gets here.
            while ((target == null) || (
              target.getAttr(3) <= 0)) {
              int targetIndex = random.randomInt(heroes.length);
              target = heroes[targetIndex];
              targetX = 50 + targetIndex % 3 * 70;
              targetY = 205 + targetIndex / 3 * 0;
            }
            // With no moves the monster always makes a plain attack; otherwise a coin flip chooses
            // between a plain attack and a random move.
            if ((attacker.getMoveCount() == 0) || 
              (random.randomInt(2) == 0)) {
              int hpBefore = target.getAttr(3);
              target.addStat(3, 
                -GameUtil.calcDamage(
                attacker.getAttr(7), 
                target.getAttr(8)));
              int hpAfter = target.getAttr(3);
              damageValues[monsterMenu.getCursor()] = hpBefore - hpAfter;
              damageTimers[monsterMenu.getCursor()] = 10;
              damageX[monsterMenu.getCursor()] = targetX;
              damageY[monsterMenu.getCursor()] = targetY;
              damageEffects[monsterMenu.getCursor()].init(
                3, 10, targetX, targetY, 0, 0, new Integer(16777215));
              // A hero knocked from above 0 to 0 or below flags `heroPanel` for a rebuild, so its
              // sprite is removed.
              if ((hpBefore > 0) && (hpAfter <= 0)) {
                needsRefresh = true;
              }
              effectPlayer.initAnimation(4, 1, targetX, 
                targetY, 48, 28, attackImage);
            }
            else {
              Skill skill = Inventory.getItemDef(
                attacker.getMove(random
                .randomInt(attacker.getMoveCount())));
              // A persistent move hits every living hero, each with its own damage slot; any other
              // move hits only the chosen target at its position.
              if (skill.isPersistent())
              {
                for (int index = 0; index < heroes.length; index++) {
                  if ((heroes[index] != null) && 
                    (heroes[index].getAttr(3) > 0)) {
                    int hpBefore = heroes[index].getAttr(3);
                    Object[] effect = { 
                      attacker, 
                      heroes[index], 
                      null, 
                      effectPlayer };
                    skill.apply(0, effect);
                    int hpAfter = heroes[index].getAttr(3);
                    int x = 50 + index % 3 * 70;
                    int y = 205 + index / 3 * 0;
                    damageValues[index] = (hpBefore - hpAfter);
                    damageTimers[index] = 10;
                    damageX[index] = x;
                    damageY[index] = y;
                    damageEffects[index].init(
                      3, 10, x, y, 0, 0, 
                      new Integer(16777215));
                    if ((hpBefore > 0) && (hpAfter <= 0)) {
                      needsRefresh = true;
                    }
                  }
                }
              } else {
                int hpBefore = target.getAttr(3);
                Object[] effect = { 
                  attacker, 
                  target, 
                  new int[] { targetX, targetY }, 
                  effectPlayer };
                skill.apply(0, effect);
                int hpAfter = target.getAttr(3);
                
                damageValues[monsterMenu.getCursor()] = (
                  hpBefore - hpAfter);
                damageTimers[monsterMenu.getCursor()] = 10;
                damageX[monsterMenu.getCursor()] = targetX;
                damageY[monsterMenu.getCursor()] = targetY;
                damageEffects[monsterMenu.getCursor()].init(
                  3, 10, targetX, targetY, 0, 0, 
                  new Integer(16777215));
                if ((hpBefore > 0) && (hpAfter <= 0)) {
                  needsRefresh = true;
                }
              }
            }
            // `activeMonsterIndex` stays set until `drawBattle` sees playback end, which happens
            // on a later frame even when no animation was started.
            effectsRunning = true;
            return;
          }
          return;
        }
      }
      break;
    case 1: 
      // Runs once, because the totals are zeroed below. Lasting effects are undone first, before
      // the rewards are applied.
      if ((totalExp != 0) || (totalGold != 0)) {
        repealEffects(true);
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer().append("战斗胜利").append('#').append("总计获得经验").append(totalExp).append("点").append('#').append("总计获得金钱").append(totalGold).append("元").toString());
        
        int aliveCount = 0;
        for (int index = 0; index < heroCooldowns.length; index++) {
          if ((heroes[index] != null) && (heroes[index].getAttr(3) > 0))
            aliveCount++;
        }
        // Experience is split evenly over living heroes by integer division: 100 exp and 3
        // survivors give 33 each, and the remaining 1 is dropped. Gold goes whole to the shared
        // inventory.
        int expShare = totalExp / aliveCount;
        for (int index = 0; index < heroCooldowns.length; index++) {
          if ((heroes[index] != null) && (heroes[index].getAttr(3) > 0)) {
            GameUtil.levelUp(
              heroes[index], 
              buffer, 
              15, expShare);
          }
        }
        totalExp = 0;
        inventory.addGold(totalGold);
        totalGold = 0;
        messageBox.setup(
          buffer.toString().toCharArray(), 
          GameConstants.TEXT_FONT, 
          16777215, 8, 8, 4, 4, 
          40, 
          65, 
          160, 60, false);
      }
      // Once the message box has no text left, wipe to scene 0.
      if (!messageBox.hasText()) {
        ImageEffects.getInstance().zigzagWipe(canvas);
        exit();
        canvas.setScene(0);
        canvas.getScene(0).enter();
        return;
      }
      break;
    case 2: 
      if (!messageBox.hasText()) {
        exit();
        canvas.setScene(4);
        canvas.getScene(4).enter();
        return;
      }
      break;
    case 3: 
      // Post-decrement: a countdown of 10 reaches the leave branch on the 11th `update` in phase
      // 3.
      if (victoryCountdown-- == 0) {
        ImageEffects.getInstance().zigzagWipe(canvas);
        
        repealEffects(true);
        exit();
        canvas.setScene(0);
        canvas.getScene(0).enter();
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Ages or undoes the effects in `pendingEffects`. Without `force`, an effect whose counter is
   * not 0 loses one turn and stays; at 0 it is undone through its skill's `apply` with mode 1.
   * With `force`, every effect is undone at once, as on victory or flee. A counter of 150 is
   * undone on the 151st unforced call.
   */
  private void repealEffects(boolean force) {
    if (guard1 != Checksums.table[1]) return;
    Enumeration effects = pendingEffects.elements();
    while (effects.hasMoreElements()) {
      Object[] effect = (Object[])effects.nextElement();
      // effect[3][0] counts the turns left before the effect is undone.
      if ((((int[])effect[3])[0] != 0) && (!force)) {
        ((int[])effect[3])[0] -= 1;
        System.out.println(((int[])effect[3])[0]);
        continue;
      }
      ((Skill)effect[4]).apply(1, effect);
      repealList.addElement(effect);
      System.out.println("Repeal");
    }
    // Removal waits until the enumeration is done, and `repealList` is emptied for the next call.
    for (int index = 0; index < repealList.size(); index++)
      pendingEffects.removeElement(repealList.elementAt(index));
    repealList.removeAllElements();
  }
  
  /**
   * Builds every battle object, which is needed on each entry because `exit` drops them all. An
   * exception is printed and skips the rest of the setup.
   */
  public final void enter() {
    if (guard3 != Checksums.table[3]) { return;
    }
    System.gc();
    ImageEffects.getInstance().zigzagWipe(canvas);
    try
    {
      monsterPanel = new SceneNode(
        0, 0, 240, 180);
      // Story events 16, 20, 29, 35 and 41 fix the enemy party and disable fleeing; any other
      // event rolls a random party from the current map.
      int eventIndex = ((StoryScript)canvas.moduleHost).eventIndex;
      Creature[] encounter = new Creature[4];
      boolean scripted = false;
      canFlee = false;
      switch (eventIndex) {
      case 16: 
        encounter[2] = Creature.loadCreature(
          2, 1, itemPool);
        scripted = true;
        break;
      case 20: 
        encounter[0] = Creature.loadCreature(
          3, 1, itemPool);
        scripted = true;
        break;
      case 29: 
        encounter[0] = Creature.loadCreature(
          6, 1, itemPool);
        encounter[1] = Creature.loadCreature(
          6, 1, itemPool);
        scripted = true;
        break;
      case 35: 
        encounter[0] = Creature.loadCreature(
          9, 1, itemPool);
        encounter[1] = Creature.loadCreature(
          9, 1, itemPool);
        scripted = true;
        break;
      case 41: 
        encounter[0] = Creature.loadCreature(
          9, 2, itemPool);
        encounter[1] = Creature.loadCreature(
          9, 2, itemPool);
        scripted = true;
        break;
      default: 
        break;
      }
      
      if (!scripted) {
        int[] kinds;
        int[] levels;
        int odds;
        
        canFlee = true;
        // Per map, each of the 4 slots spawns with chance 1/odds and picks a kind by index with
        // the level at the same index, so `kinds` and `levels` pair by position.
        switch (stage.mapId) {
        case 9: 
          odds = 2;
          kinds = new int[] { 1, 4 };
          if (eventIndex < 27) {
            levels = new int[] { 2, 1 };
          } else
            levels = new int[] { 3, 2 };
          break;
        case 10: 
          odds = 2;
          kinds = new int[] { 4, 5 };
          levels = new int[] { 1, 1 };
          break;
        case 19: 
        case 20: 
          odds = 2;
          kinds = new int[] { 7, 8 };
          levels = new int[] { 1, 1 };
          break;
        case 21: 
          odds = 3;
          kinds = new int[] { 0, 1 };
          levels = new int[] { 1, 1 };
          break;
        case 22: 
        case 23: 
          odds = 2;
          kinds = new int[] { 11, 
            11 };
          levels = new int[] { 1, 1 };
          break;
        default: 
          odds = 0;
          kinds = null;
          levels = null;
          break;
        }
        // Retry until at least one monster has spawned.
        boolean spawned = false;
        for (int slot = 0; slot < encounter.length; slot++) {
          if (random.randomInt(odds) == 0) {
            int pick = random.randomInt(
              kinds.length);
            encounter[slot] = Creature.loadCreature(
              kinds[pick], levels[pick], 
              itemPool);
            spawned = true;
          }
          // If the last slot is reached with nothing spawned, the slot counter is reset and the
          // loop keeps rolling.
          if ((slot == encounter.length - 1) && (!spawned)) {
            slot = 0;
          }
        }
      }
      itemPool.clear();
      monsters = encounter;
      monsterCooldowns = new int[monsters.length];
      
      // Cooldowns start at a random point drawn from attr 10, so the first turn order varies.
      for (int index = 0; index < monsters.length; index++) {
        if (monsters[index] != null)
          monsterCooldowns[index] = 
            random.randomInt(
            monsters[index].getAttr(10));
      }
      fillMonsterPanel(monsters, 
        monsterPanel);
      
      heroPanel = new SceneNode(
        0, 180, 240, 50);
      heroes = ((GameController)canvas).getActors();
      heroCooldowns = new int[heroes.length];
      for (int index = 0; index < heroCooldowns.length; index++) {
        if (heroes[index] != null) {
          heroCooldowns[index] = 
            random.randomInt(
            heroes[index].getAttr(10));
        }
      }
      fillHeroPanel(heroes, 
        heroPanel);
      
      skillPanel = new SceneNode(
        0, 230, 240, 90);
      skillPanel.setMode(1);
      
      // One 80-px card per hero in the bottom panel, with portrait, tiles and stat numbers laid
      // out from `GameConstants`.
      for (int index = 0; index < heroes.length; index++) {
        if (heroes[index] != null) {
          SceneNode card = new SceneNode(
            5 + index * 80, 0 + index * 0, 
            80, 90);
          Image portrait = heroes[index].getImage(0);
          card.addRegion(index, heroes[index], 
            0, 0, 0, portrait.getWidth(), portrait.getHeight(), 5, 5, 0, 
            20);
          card.addTiledRegions(1234, GameConstants.CARD_TILES.length, GameConstants.CARD_TILES, GameConstants.CARD_TILE_X, GameConstants.CARD_TILE_Y, GameConstants.CARD_TILE_ANCHOR);
          card.addNumbers(1234, heroes[index], GameConstants.CARD_STATS, GameConstants.CARD_STAT_X, GameConstants.CARD_STAT_Y, GameConstants.CARD_STAT_ANCHOR);
          skillPanel.addChild(index, card);
        }
      }
      
      commandMenu = new Menu(random.getIconImage());
      commandMenu.setListener(this);
      // The three command panels start empty; `switchMode` fills and positions whichever one it
      // opens.
      panels = new Hashtable(5);
      SceneNode mainPanel = new SceneNode();
      SceneNode skillListPanel = new SceneNode();
      SceneNode itemListPanel = new SceneNode();
      panels.put(MODE_MAIN, mainPanel);
      panels.put(MODE_SKILL, skillListPanel);
      panels.put(MODE_ITEM, itemListPanel);
      currentMode = MODE_MAIN;
      monsterMenu = new Menu(random.getIconImage());
      // The arguments match the monster grid used elsewhere: 4 entries from (65, 50), steps of 110
      // and 70 px, 2 by 2.
      monsterMenu.setLayout(4, 65, 50, 
        110, 70, 2, 2);
      monsterMenu.setListener(this);
      heroMenu = new Menu(random.getIconImage());
      // Three hero targets in one row at y 205, 70 px apart, the hero positions used throughout.
      heroMenu.setLayout(3, 50, 205, 
        70, 0, 3, 1);
      heroMenu.setListener(this);
      
      effectPlayer = new ParticleEffect();
      damageEffects = new ParticleSystem[4];
      for (int index = 0; index < damageEffects.length; index++) {
        damageEffects[index] = new ParticleSystem();
      }
      
      effectsRunning = false;
      damageAnimating = false;
      phase = 0;
      activeHeroIndex = -1;
      activeMonsterIndex = -1;
      attackImage = Image.createImage(
        "/attack.png");
      
      // Background: the current map rendered, pixelated and tinted.
      background = Image.createImage(
        240, 230);
      // The image is filled black before the map is painted over it.
      background.getGraphics().setColor(0);
      background.getGraphics().fillRect(0, 
        0, background.getWidth(), 
        background.getHeight());
      // The current map is reloaded and positioned on the player's pixel position clamped to the
      // map size. It is painted with sprite and animation layers 0 to 5, then cleared once
      // captured.
      stage.loadMap(
        stage.mapId, -1, null);
      int[] camera = random
        .clampCamera(((GameController)canvas).getPlayer().pixelX, 
        ((GameController)canvas).getPlayer().pixelY, 
        stage.getWidth(), 
        stage.getHeight(), false);
      stage.setPosition(camera[0], 
        camera[1]);
      stage.paintLayer(
        background.getGraphics());
      stage.paintBoxes(
        background.getGraphics());
      for (int layer = 0; layer < 6; layer++) {
        stage.paintSprites(layer, 
          background.getGraphics());
        stage.paintAnimations(layer, 
          background.getGraphics());
      }
      stage.clear();
      
      // The captured pixels are read back, pixelated in 4x4 blocks, blended with a color and
      // turned into a new image with alpha.
      int[] pixels = new int[
        background.getWidth() * 
        background.getHeight()];
      background.getRGB(pixels, 0, 
        background.getWidth(), 0, 0, 
        background.getWidth(), 
        background.getHeight());
      
      ImageEffects.getInstance().pixelate(pixels, 
        background.getWidth(), 
        background.getHeight(), 4, 4, 
        pixels);
      ImageEffects.getInstance().blendWithColor(
        pixels, background.getWidth(), 0, 
        0, 14, 
        230, 2130714367, pixels);
      
      background = Image.createRGBImage(
        pixels, background.getWidth(), 
        background.getHeight(), true);
      monsterGauge = Image.createImage(
        "/monsterProcess.png");
      frameImage = Image.createImage(
        "/processFrame.png");
      starImage = Image.createImage(
        "/star.png");
      pendingEffects = new Vector(5);
      
      needsRefresh = false;
      totalExp = 0;
      totalGold = 0;
      messageBox = new TextBox();
      
      // Sized to match the 4 monster slots and the 4 `damageEffects`.
      damageValues = new int[4];
      damageTimers = new int[4];
      damageX = new int[4];
      damageY = new int[4];
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Drops every battle reference and asks for a collection; `enter` rebuilds them. `inventory`,
   * `stage` and `random` are kept for the scene's whole life.
   */
  public final void exit() {
    if (guard7 != Checksums.table[7]) return;
    this.heroes = null;
    this.monsters = null;
    this.heroCooldowns = null;
    this.monsterCooldowns = null;
    this.monsterPanel = null;
    this.heroPanel = null;
    this.skillPanel = null;
    this.panels = null;
    this.monsterMenu = null;
    this.heroMenu = null;
    this.commandMenu = null;
    this.pendingItem = null;
    this.pendingSkill = null;
    this.pendingTarget = null;
    this.background = null;
    this.attackImage = null;
    this.effectPlayer = null;
    this.damageEffects = null;
    this.monsterGauge = null;
    this.frameImage = null;
    this.starImage = null;
    this.pendingEffects = null;
    this.messageBox = null;
    this.damageValues = null;
    this.damageTimers = null;
    this.damageX = null;
    this.damageY = null;
    
    System.gc();
  }
  
  /**
   * Accepts no requests and returns null for every key.
   */
  public final Object handle(String key, Object value) {
    if (guard6 != Checksums.table[6]) { return null;
    }
    return null;
  }
  
  /**
   * Starts an animated move of a command panel off screen over `steps` steps, keeping its size: 0
   * to the left (x = -width), 1 above (y = -height), 2 to the right (x 240), 3 below (y 320). Any
   * other direction does nothing.
   */
  private void slidePanel(Integer mode, int direction, int steps)
  {
    if (guard5 != Checksums.table[5]) { return;
    }
    SceneNode panel = getPanel(mode);
    switch (direction) {
    case 0: 
      panel.setStep(
        -panel.getWidth(), 
        panel.getY(), 
        panel.getWidth(), 
        panel.getHeight(), 
        steps);
      return;
    case 1: 
      panel.setStep(
        panel.getX(), 
        -panel.getHeight(), 
        panel.getWidth(), 
        panel.getHeight(), 
        steps);
      return;
    case 2: 
      panel.setStep(
        240, 
        panel.getY(), 
        panel.getWidth(), 
        panel.getHeight(), 
        steps);
      return;
    case 3: 
      panel.setStep(
        panel.getX(), 
        320, 
        panel.getWidth(), 
        panel.getHeight(), 
        steps);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Rebuilds a list panel from inventory category 0, one "name x count" entry per item in two
   * columns 110 px apart and rows 30 px apart. Entry keys are positions within the category, which
   * `onMenuAction` takes from the cursor.
   */
  private void fillSkillList(SceneNode list) {
    if (guard1 != Checksums.table[1]) { return;
    }
    list.clearAll();
    for (int index = 0; index < inventory.countCategory(0); index++) {
      int column = index % 2;
      int row = index / 2;
      list.addText(index, 
        new StringBuffer().append(inventory.findDefInCategory(0, index).name).append(" x ").append(
        inventory.getValue(index)).toString(), 
        GameConstants.TEXT_FONT, 
        16777215, 10 + column * 110, 10 + row * 30, 20);
    }
  }
  
  /**
   * Rebuilds the monster panel with only living monsters, each image centred (anchor 3) on the
   * 2-column grid. A dead or empty slot leaves a gap, so each monster keeps its place.
   */
  private static void fillMonsterPanel(Creature[] creatures, SceneNode panel) {
    if (guard0 != Checksums.table[0]) { return;
    }
    panel.clearAll();
    
    for (int index = creatures.length - 1; index >= 0; index--) {
      if ((creatures[index] != null) && 
        (creatures[index].getAttr(3) > 0)) {
        int width = creatures[index].getImage(0).getWidth();
        int height = creatures[index].getImage(0).getHeight();
        int column = index % 2;
        int row = index / 2;
        panel.addRegion(
          index, creatures[index], 0, 0, 
          0, width, height, 65 + column * 110, 50 + row * 70, 0, 3);
      }
    }
  }
  
  /**
   * Rebuilds the hero panel with only living heroes, 3 columns 70 px apart at y 25 inside
   * `heroPanel`, which `enter` places at y 180.
   */
  private static void fillHeroPanel(Creature[] creatures, SceneNode panel)
  {
    if (guard0 != Checksums.table[0]) { return;
    }
    panel.clearAll();
    
    for (int index = creatures.length - 1; index >= 0; index--)
      if ((creatures[index] != null) && 
        (creatures[index].getAttr(3) > 0)) {
        int column = index % 3;
        int row = index / 3;
        panel.addSprite(index, 
          creatures[index], 0, 50 + column * 70, 
          25 + row * 0, 0, 3);
      }
  }
  
  /**
   * Opens a command panel and points `commandMenu` at its layout. With `animate`, the main panel
   * grows from zero width to 60 at x 90 over 5 steps, and a list slides up from y 320 to 240 over
   * 3 steps; without it, each is placed directly. Contents are rebuilt on every call.
   */
  private void switchMode(Integer mode, boolean animate)
  {
    if (guard4 != Checksums.table[4]) { return;
    }
    currentMode = mode;
    SceneNode panel = getPanel(mode);
    panel.setMode(1);
    panel.setVisible(true);
    
    int[] layout = null;
    if (currentMode.equals(MODE_MAIN)) {
      if (animate) {
        panel.setBounds(0, 60, 0, 92);
        panel.setStep(90, 60, 60, 92, 5);
      } else {
        panel.setBounds(90, 60, 60, 92);
      }
      panel.clearAll();
      // The last command (flee) is only offered in random encounters.
      if (canFlee) {
        panel.addTiledRegions(1234, GameConstants.COMMAND_TILES.length, GameConstants.COMMAND_TILES, GameConstants.COMMAND_TILE_X, GameConstants.COMMAND_TILE_Y, GameConstants.COMMAND_TILE_ANCHOR);
      } else {
        panel.addTiledRegions(1234, GameConstants.COMMAND_TILES.length - 1, GameConstants.COMMAND_TILES, GameConstants.COMMAND_TILE_X, GameConstants.COMMAND_TILE_Y, GameConstants.COMMAND_TILE_ANCHOR);
      }
      layout = GameConstants.COMMAND_LAYOUT;
    } else if (currentMode.equals(MODE_SKILL)) {
      if (animate) {
        panel.setBounds(0, 320, 240, 70);
        panel.setStep(0, 240, 240, 70, 3);
      } else {
        panel.setBounds(0, 240, 240, 70);
      }
      panel.clearAll();
      // Each move whose mpCost is at most attr 6 is listed, keyed by its move index, two per row.
      Creature hero = heroes[activeHeroIndex];
      for (int index = 0; index < hero.getMoveCount(); index++) {
        int column = index % 2;
        int row = index / 2;
        Skill skill = Inventory.getItemDef(hero.getMove(index));
        if (skill.mpCost <= hero.getAttr(6)) {
          panel.addText(index, 
            new StringBuffer().append(skill.name).append(" ").append(skill.mpCost).toString(), 
            GameConstants.TEXT_FONT, 16777215, 
            10 + column * 110, 10 + row * 30, 20);
        }
      }
      layout = GameConstants.SKILL_LAYOUT;
    } else if (currentMode.equals(MODE_ITEM)) {
      if (animate) {
        panel.setBounds(0, 320, 240, 70);
        panel.setStep(0, 240, 240, 70, 3);
      } else {
        panel.setBounds(0, 240, 240, 70);
      }
      fillSkillList(panel);
      layout = GameConstants.ITEM_LAYOUT;
    }
    // Round the entry count up to a whole number of rows.
    int padding;
    // For example, 5 entries with 2 per row give padding 1 and a count of 6, while 4 entries give
    // padding 2, which is not below 2, so nothing changes. The array is the shared `GameConstants`
    // one, so the padded count remains for later calls.
    if ((padding = layout[5] - layout[0] % layout[5]) < layout[5]) {
      layout[0] += padding;
    }
    // The scroll offset is reset, so a reopened list starts at its top.
    panel.setOffset(0, 0);
    commandMenu.setLayoutArray(layout);
    commandMenu.setVisible(true);
  }
  
  /**
   * Looks up by value, since Integer keys compare with equals; a mode not in `panels` gives null.
   */
  private SceneNode getPanel(Integer mode) {
    if (guard0 != Checksums.table[0]) return null;
    return (SceneNode)panels.get(mode);
  }
}
