/*
 * Runs a menu scene drawn over scene 0, with six screens: a main screen of party cards and five
 * labels (mode 0), item use (1), move list (2), equipment (3), status (4) and save or load (5).
 * Each setMode call builds a new ui tree of SceneNodes and loads layouts into the two Menu
 * objects. Their listener callbacks arrive in onMenuAction. update polls the focused menu each
 * frame and handles party switching and key 32, and render draws scene 0, the tree, the menus and
 * then the overlay. enter must run before update or render, since exit sets the shared state back
 * to null.
 */
package rpg.battle;

import app.GameCanvas;
import app.GameTexts;
import app.Scene;
import app.battle.Creature;
import app.battle.Inventory;
import app.battle.Skill;
import app.core.GameUtil;
import app.core.Menu;
import app.core.MenuListener;
import app.core.SceneNode;
import app.effects.ImageEffects;
import app.effects.ParticleEffect;
import rpg.GameController;
import rpg.GameListener;
import rpg.GameConstants;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Checksums;

public final class ItemMenuScreen extends Scene implements MenuListener, GameListener
{
    /**
     * Shared GameUtil singleton that supplies the icon image, the number image and the tiles used
     * when nodes are built.
     */
    private GameUtil gameUtil;
    /**
     * Inventory taken from the controller; category 0 feeds the item list and category 1 feeds the
     * equipment lists.
     */
    private final Inventory inventory;
    /**
     * Party array taken from the controller; its slots may be null, and moveCursor and the mode-0
     * cards skip those.
     */
    private final Creature[] party;
    /**
     * Index into party of the member whose portrait, moves, equipment or status is shown; enter
     * resets it to 0.
     */
    private int selected;
    /**
     * Root of the node tree for the current mode, replaced by each setMode call; its child indices
     * differ by mode, and onMenuAction and update look children up by those indices.
     */
    private SceneNode ui;
    /**
     * Current screen, from 0 to 5, chosen by the mode-0 cursor: cursor 0 to 4 maps to modes 1 to
     * 5.
     */
    private int mode;
    /**
     * It is only ever 0 or 1, and it indexes menus.
     */
    private int focus;
    /**
     * Two menus created in enter; menus[0] drives the main list and menus[1] the second list used
     * by the equipment and save or load screens.
     */
    private Menu[] menus;
    /**
     * Effect passed to item use in mode 1 and drawn last in render.
     */
    private ParticleEffect overlay;
    // Compared against Checksums.values; on a mismatch the methods do nothing.
    public static int checkValue18 = 51398;
    /**
     * checkValue19 guards onMenuAction, buildMoveList and buildMoveInfo, and checkValue18 guards
     * everything else.
     */
    public static int checkValue19 = 27151;

    /**
     * Caches the party and inventory from the controller; menus, ui and overlay stay null until
     * enter runs.
     */
    public ItemMenuScreen(String name, GameController controller)
    {
        super(name, controller);
        party = controller.getActors();
        inventory = controller.getInventory();
        gameUtil = GameUtil.getInstance();
    }

    /**
     * Listener callback for both menus. In each mode, event 1 acts on the entry under the cursor,
     * while event 0 only re-scrolls the current list and refreshes its info panel. The child nodes
     * it touches follow the tree layout built by setMode for the current mode.
     */
    public final void onMenuAction(Menu menu, int event)
    {
        if (checkValue19 != Checksums.values[19])
            return;

        int cursor = menu.getCursor();
        switch (mode)
        {
            case 0:
                // setMode shows every menu that its layout fills, so modes 3 and 5 hide menus[1]
                // right after the switch and leave only the first list active.
                if (event == 1)
                    switch (cursor)
                    {
                        case 0:
                            setMode(1);
                            break;

                        case 1:
                            setMode(2);
                            break;

                        case 2:
                            setMode(3);
                            menus[1].setVisible(false);
                            break;

                        case 3:
                            setMode(4);
                            // Mode 4 sets no layout, so menus[0] would keep its mode-0
                            // visibility.
                            menus[0].setVisible(false);
                            break;

                        case 4:
                            setMode(5);
                            menus[1].setVisible(false);
                            break;
                    }

                return;

            case 1:
                // A cursor past the category-0 list does nothing here; with 3 items, cursor 3
                // falls through to the break.
                if ((event == 1) && (cursor < inventory.countCategory(0)))
                {
                    Skill m = inventory.findDefInCategory(0, cursor);
                    // The item is applied to the selected member together with the fixed pair 90,
                    // 57 and the overlay that render draws.
                    m.apply(0, new Object[] { party[selected], new int[] { 90, 57 }, overlay });
                    System.out.println("使用了 " + m.name);
                    if (inventory.removeItem(inventory.findSlotOfCategory(0, cursor)))
                        buildItemList(ui.getChild(1));

                    // The cursor index is passed as it stands, so it may now point past the list
                    // and show the placeholder.
                    buildItemInfo(cursor, ui.getChild(2));
                    return;
                }

                if (event == 0)
                {
                    // Items sit two to a row, and rows are 43 pixels apart, so the scroll is
                    // halved to a row before scaling: a scroll of 5 gives row 2 and an offset of
                    // -86.
                    ui.getChild(1).setOffset(0, -(menus[focus].getScroll() / 2) * 43);
                    buildItemInfo(cursor, ui.getChild(2));
                    return;
                }

                break;

            case 2:
                if (event == 0)
                {
                    // Moves use the same two-column grid with 43-pixel rows as items.
                    ui.getChild(1).setOffset(0, -(menus[focus].getScroll() / 2) * 43);
                    buildMoveInfo(cursor, ui.getChild(2));
                    return;
                }

                break;

            case 3:
                if (event == 1)
                {
                    // The first press moves focus to the list of items that fit the slot under the
                    // menus[0] cursor.
                    if (focus == 0)
                    {
                        focus++;
                        menus[1].setVisible(true);
                    }
                    else
                    {
                        if (focus == 1)
                        {
                            // The second press equips. The slot's current item r is taken off with
                            // apply(1), and the chosen item is put on with apply(0) and removed
                            // from the inventory. Only then is r returned to the inventory, after
                            // the search below has walked the list as it was shown.
                            Creature p = party[selected];
                            int s = menus[0].getCursor();
                            int r;

                            if ((r = p.getExtra(s)) != -1)
                            {
                                Skill m = Inventory.getItemDef(r);
                                m.apply(1, p);
                                p.setExtra(s, -1);
                            }

                            Skill m = null;
                            int a = menus[1].getCursor();
                            int i = 0;

                            for (int j = 0; j < inventory.countCategory(1); j++)
                            {
                                int k;

                                // This is the same filter and count as buildEquipList and
                                // buildEquipInfo, so cursor position a picks the a-th item that is
                                // actually listed for slot s.
                                if (Inventory.getEquipSlot(k = inventory.findSlotOfCategory(1, j)) == s)
                                {
                                    if (i == a)
                                    {
                                        m = Inventory.getItemDef(k);
                                        break;
                                    }

                                    i++;
                                }
                            }

                            // A cursor past the filtered list leaves m null, and that still
                            // unequips: the slot ends empty and the old item goes back to the
                            // inventory.
                            if (m != null)
                            {
                                m.apply(0, p);
                                p.setExtra(s, m.id);
                                inventory.removeItem(m.id);
                            }

                            if (r != -1)
                                inventory.addItem(r);

                            // After the rebuild, focus drops back to the slot menu, so the info
                            // call below describes the slot rather than a list entry.
                            buildEquipSlots(ui.getChild(1));
                            buildEquipList(s, ui.getChild(2));
                            focus--;
                            menus[1].setVisible(false);
                        }
                    }

                    buildEquipInfo(menus[focus].getCursor(), ui.getChild(3));
                    return;
                }

                if (event == 0)
                {
                    // Slot rows and equipment rows are single-column, so the scroll is scaled
                    // directly by the 43-pixel row height.
                    if (focus == 0)
                    {
                        ui.getChild(1).setOffset(0, -menus[0].getScroll() * 43);
                        buildEquipList(menus[0].getCursor(), ui.getChild(2));
                    }
                    else
                    {
                        ui.getChild(2).setOffset(0, -menus[1].getScroll() * 43);
                        buildEquipList(menus[0].getCursor(), ui.getChild(2));
                    }

                    buildEquipInfo(menus[focus].getCursor(), ui.getChild(3));
                    return;
                }

                break;

            case 4:

                // The status screen reacts to no menu event; its party switching and back key are
                // handled in update.
                return;

            case 5:
                // With focus 0 the action list is active. Its first two entries swap to the three
                // slot rows in menus[1], and the third leaves this scene and scene 0 and then
                // enters scene 4.
                if ((event == 1) && (focus == 0))
                    switch (menus[0].getCursor())
                    {
                        case 0:  //保存
                        case 1:  //读取
                            menus[0].setVisible(false);
                            menus[1].setVisible(true);
                            focus = 1;
                            break;

                        case 2:
                            exit();
                            canvas.getScene(0).exit();
                            canvas.setScene(4);
                            canvas.getScene(4).enter();
                            break;
                    }
                else if ((event == 1) && (focus == 1))
                    switch (menus[0].getCursor())
                    {
                        case 0:  //保存
                            // Row cursor 0 to 2 maps to save slots 1 to 3, and these numbers are
                            // also the child indices of the rows built in mode 5.
                            int j = menus[1].getCursor() + 1;
                            long k = System.currentTimeMillis();
                            ImageEffects.getInstance().showMessage("正在保存", canvas);
                            // The new date is drawn straight into row j from k rather than being
                            // read back from the canvas, and only when the save succeeded.
                            if (canvas.saveGame(j, System.currentTimeMillis()))
                                ui.getChild(j + 1 - 1).addText(0, GameUtil.formatDate(k), GameConstants.TEXT_FONT, 0xffffff, 10,
                                                          GameConstants.DATE_Y, Graphics.TOP | Graphics.LEFT);
                            menus[0].setVisible(true);
                            menus[1].setVisible(false);
                            focus = 0;
                            break;

                        case 1:  //读取
                            // The slot number must be read before exit, because exit sets menus to
                            // null.
                            j = menus[1].getCursor() + 1;
                            // exit() clears menus and ui, so after it only canvas calls follow.
                            exit();
                            ImageEffects.getInstance().showMessage("正在读取", canvas);
                            canvas.loadGame(j);
                            canvas.setScene(0);
                            break;
                    }

        }
    }

    /**
     * Lays out every category-0 item on a two-column grid: index i goes to column i % 2, 100
     * pixels apart, and row i / 2, 43 pixels apart, so item 3 lands at column 1, row 1. Each cell
     * gets a name label and a number image taken from the inventory at the same index.
     */
    private void buildItemList(SceneNode node)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        node.clearAll();

        for (int i = 0; i < inventory.countCategory(0); i++)
        {
            byte k = (byte) (i % 2);
            int j = i / 2;
            node.addText(i, inventory.findDefInCategory(0, i).name, GameConstants.TEXT_FONT, 0xffffff, 10 + k * 100,
                         GameConstants.ITEM_Y + j * 43,
                         Graphics.TOP | Graphics.LEFT);
            node.addImage(i, inventory, i, gameUtil.getNumberImage(), 90 + k * 100, GameConstants.ICON_Y + j * 43,
                          Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /**
     * Lists the selected member's moves on the same two-column grid with name and MP cost; the
     * node is cleared first, so a party switch replaces the old list.
     */
    private void buildMoveList(SceneNode node)
    {
        if (checkValue19 != Checksums.values[19])
            return;

        node.clearAll();
        Creature p = party[selected];

        for (int i = 0; i < p.getMoveCount(); i++)
        {
            byte k = (byte) (i % 2);
            int j = i / 2;
            Skill m;

            // Moves whose MP cost is above attribute 6 are skipped but still keep their grid cell, so
            // each cell stays tied to its move index.
            if ((m = Inventory.getItemDef(p.getMove(i))).mpCost <= p.getAttr(6))
                node.addText(i, m.name + " " + m.mpCost, GameConstants.TEXT_FONT, 0xffffff, 10 + k * 100,
                             GameConstants.DESC_Y + j * 43,
                             Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Writes one label for each equipment slot, 0 to 4: the equipped item's name in white, or the
     * slot's text from GameTexts in red when the slot holds -1. Unlike the other builders, it does
     * not clear the node first.
     */
    private void buildEquipSlots(SceneNode node)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        Creature p = party[selected];

        for (byte i = 0; i < 5; i++)
        {
            int k = 0;
            int r;
            if ((r = p.getExtra(i)) != -1)
                node.addText(i, Inventory.getItemDef(r).name, GameConstants.TEXT_FONT, 0xffffff,
                             k + 52, GameConstants.SLOT_Y + i * 43,
                             Graphics.TOP | Graphics.HCENTER);
            else
                node.addText(i, GameTexts.equipSlots[i], GameConstants.TEXT_FONT, 0xff3535,
                             k + 52, GameConstants.SLOT_Y + i * 43,
                             Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows the category-1 items whose equip slot equals i, packed into consecutive rows by the
     * counter j, each with its name and count. Labels are keyed by inventory index k, not by row:
     * if only indices 2 and 3 match, they take keys 2 and 3 in rows 0 and 1.
     */
    private void buildEquipList(int i, SceneNode node)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        node.clearAll();
        int j = 0;

        for (int k = 0; k < inventory.countCategory(1); k++)
        {
            byte p = 0;
            int r;
            if (Inventory.getEquipSlot(r = inventory.findSlotOfCategory(1, k)) == i)
            {
                node.addText(k,
                             inventory.findDefInCategory(1, k).name + " " + inventory.getCountOfCategory(1, k),
                             GameConstants.TEXT_FONT, 0xffffff, 10 + p * 105, GameConstants.SLOT_Y + j * 43,
                             Graphics.TOP | Graphics.LEFT);
                j++;
            }
        }
    }

    /**
     * Fills the equipment info panel. With focus 0, i is the slot, and the panel shows the
     * equipped item's description. With focus 1, i is ignored and the entry is found from both
     * menu cursors with the same slot filter as buildEquipList. The placeholder label is used when
     * nothing matches.
     */
    private void buildEquipInfo(int i, SceneNode node)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        node.clearAll();
        int r;
        if (focus == 0)
        {
            String l;

            if ((r = party[selected].getExtra(i)) != -1)
                l = Inventory.getItemDef(r).description;
            else
                l = "空";

            node.addText(0, l, GameConstants.TEXT_FONT, 0xffffff, 10, GameConstants.ITEM_LABEL_Y,
                         Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            Skill m = null;
            int a = menus[1].getCursor();
            int j = 0;

            for (int k = 0; k < inventory.countCategory(1); k++)
            {
                if (Inventory.getEquipSlot(r = inventory.findSlotOfCategory(1, k)) == menus[0].getCursor())
                {
                    if (j == a)
                    {
                        m = Inventory.getItemDef(r);
                        break;
                    }

                    j++;
                }
            }

            String l;

            if (m != null)
                l = m.description;
            else
                l = "空";

            node.addText(0, l, GameConstants.TEXT_FONT, 0xffffff, 10, GameConstants.ITEM_LABEL_Y,
                         Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Describes category-0 item i, or shows the placeholder when i is past the list, which happens
     * once the last item under the cursor has been used up.
     */
    private void buildItemInfo(int i, SceneNode node)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        node.clearAll();
        String l;

        if (i < inventory.countCategory(0))
            l = inventory.findDefInCategory(0, i).description;
        else
            l = "空";

        node.addText(0, l, GameConstants.TEXT_FONT, 0xffffff, 10, GameConstants.NAME_Y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Describes move i of the selected member; an index past the move count gives the placeholder.
     */
    private void buildMoveInfo(int i, SceneNode node)
    {
        if (checkValue19 != Checksums.values[19])
            return;

        node.clearAll();
        Creature p = party[selected];
        Skill m;

        if (i < p.getMoveCount())
            m = Inventory.getItemDef(p.getMove(i));
        else
            m = null;

        String l;

        // This uses the same MP cost test as buildMoveList, so hidden moves also get the
        // placeholder.
        if ((m != null) && (m.mpCost <= p.getAttr(6)))
            l = m.description;
        else
            l = "空";

        node.addText(0, l, GameConstants.TEXT_FONT, 0xffffff, 10, GameConstants.INFO_Y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws member p into a portrait card: image 0 anchored by its bottom-left corner at 10, 68,
     * plus tiles and numbers placed by the PORTRAIT and CREATURE tables. It is static and takes
     * the member as a parameter, so it can fill each mode-0 card for any party slot.
     */
    private static void buildPortrait(Creature p, SceneNode node)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        Image h = p.getImage(0);
        node.addRegion(-1, p, 0, 0, 0, h.getWidth(), h.getHeight(), 10, 68, 0,
                       Graphics.LEFT | Graphics.BOTTOM);
        node.addTiledRegions(1234, GameConstants.PORTRAIT_ID.length, GameConstants.PORTRAIT_ID, GameConstants.PORTRAIT_X,
                             GameConstants.PORTRAIT_Y,
                             GameConstants.PORTRAIT_ANCHOR);
        node.addNumbers(1234, p, GameConstants.CREATURE_ID, GameConstants.CREATURE_X, GameConstants.CREATURE_Y,
                        GameConstants.CREATURE_ANCHOR);
    }

    /**
     * Builds the larger status panel: the name in the title font, image 0 at 20, 30, and tiles and
     * numbers placed by the PANEL and STATUS tables.
     */
    private static void buildStatus(Creature p, SceneNode node)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        String l = p.getName();
        Image h = p.getImage(0);
        node.addText(-1, l, GameConstants.TITLE_FONT, 0xe6e6e6, 60, 30, Graphics.TOP | Graphics.LEFT);
        node.addRegion(-1, p, 0, 0, 0, h.getWidth(), h.getHeight(), 20, 30, 0,
                       Graphics.TOP | Graphics.LEFT);
        node.addTiledRegions(1234, GameConstants.PANEL_ID.length, GameConstants.PANEL_ID, GameConstants.PANEL_X,
                             GameConstants.PANEL_Y,
                             GameConstants.PANEL_ANCHOR);
        node.addNumbers(1234, p, GameConstants.STATUS_ID, GameConstants.STATUS_X, GameConstants.STATUS_Y,
                        GameConstants.STATUS_ANCHOR);
    }

    /**
     * On key 64, moves selected to the nearest non-null member at a lower index; on key 128, to
     * the nearest non-null member at a higher index. It returns whether the index changed, and the
     * index stays put when no such member exists. With party {A, null, B} and selected 2, key 64
     * skips the null and lands on 0, while key 128 leaves it at 2.
     */
    private boolean moveCursor()
    {
        if (checkValue18 != Checksums.values[18])
            return false;

        int i = selected;

        if (GameCanvas.checkKey(64, true) == 1)
        {
            int k = selected;

            for (int j = k - 1; j >= 0; j--)
                if (party[j] != null)
                {
                    k = j;
                    break;
                }

            selected = k;
        }
        else if (GameCanvas.checkKey(128, true) == 1)
        {
            int k = selected;

            for (int j = k + 1; j < party.length; j++)
                if (party[j] != null)
                {
                    k = j;
                    break;
                }

            selected = k;
        }

        return i != selected;
    }

    /**
     * Per-frame step: the focused menu polls keys first, then the current mode handles party
     * switching and key 32. Key 32 backs out to mode 0, or from mode 0 leaves for scene 0.
     */
    public final void update()
    {
        if (checkValue18 != Checksums.values[18])
            return;

        menus[focus].pollKeys();
        SceneNode g;
        switch (mode)
        {
            case 0:
                if (GameCanvas.checkKey(32, true) == 1)
                {
                    exit();
                    canvas.setScene(0);
                }

                return;

            case 1:
                g = ui.getChild(1);
                // The arrows are placed from the list node's current x, so they move with the
                // panel.
                menus[0].setArrows(g.getX() + 96, 110, 8, 130);

                // A party switch rebuilds only the portrait here, because the item list comes from
                // the shared inventory and not from the member.
                if (moveCursor())
                {
                    buildPortrait(party[selected], ui.getChild(0));
                    return;
                }

                if (GameCanvas.checkKey(32, true) == 1)
                {
                    setMode(0);
                    return;
                }

                break;

            case 2:
                g = ui.getChild(1);
                menus[0].setArrows(g.getX() + 96, 110, 8, 130);

                // Moves belong to the member, so a party switch rebuilds the move list as well as
                // the portrait.
                if (moveCursor())
                {
                    buildPortrait(party[selected], ui.getChild(0));
                    buildMoveList(ui.getChild(1));
                    return;
                }

                if (GameCanvas.checkKey(32, true) == 1)
                {
                    setMode(0);
                    return;
                }

                break;

            case 3:
                // Only the slot menu allows party switching in mode 3; with focus 1, key 32 only
                // returns focus to the slots.
                if (focus == 0)
                {
                    if (moveCursor())
                    {
                        buildPortrait(party[selected], ui.getChild(0));
                        buildEquipSlots(ui.getChild(1));
                        buildEquipInfo(menus[0].getCursor(), ui.getChild(3));
                        return;
                    }

                    if (GameCanvas.checkKey(32, true) == 1)
                    {
                        setMode(0);
                        return;
                    }
                }
                else if ((focus == 1) && (GameCanvas.checkKey(32, true) == 1))
                {
                    focus--;
                    menus[1].setVisible(false);
                    buildEquipInfo(menus[0].getCursor(), ui.getChild(3));
                    return;
                }

                break;

            case 4:
                if (moveCursor())
                {
                    buildStatus(party[selected], ui.getChild(0));
                    return;
                }

                if (GameCanvas.checkKey(32, true) == 1)
                {
                    setMode(0);
                    return;
                }

                break;

            case 5:
                // Key 32 on the slot rows goes back to the action list; on the action list it
                // returns to mode 0.
                if (GameCanvas.checkKey(32, true) == 1)
                {
                    if (focus == 0)
                    {
                        setMode(0);
                        return;
                    }

                    menus[0].setVisible(true);
                    menus[1].setVisible(false);
                    focus = 0;
                }

                break;
        }
    }

    /**
     * Rebuilds the screen for mode i: a new ui tree, arrows cleared on every menu, and layouts
     * gathered in p with one entry per menu. Each panel is created with setMode(1) at one position
     * and then given a second position with setStep. At the end, each menu that has a layout gets
     * it and is shown; menus without one keep their old visibility.
     */
    private void setMode(int i)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        mode = i;
        ui = new SceneNode();

        for (int j = menus.length - 1; j >= 0; j--)
            menus[j].setArrows(-1, -1, -1, -1);

        int[][] p = new int[menus.length][];

        switch (mode)
        {
            case 0:
                // Mode 0 builds three cards for party slots 0 to 2, each left empty when its slot
                // is null or past the array, and a column of five tiled labels that match the five
                // main-menu entries.
                ui.setBounds(0, 0, 240, 320);
                SceneNode cards = new SceneNode(0, 0, 180, 320);

                for (int q = 0; q < 3; q++)
                {
                    SceneNode card;
                    (card = new SceneNode(-70, 20 + q * 85, 140, 75)).setMode(1);
                    card.setStep(10, 20 + q * 85, 140, 75, q + 5);
                    cards.addChild(q, card);

                    if ((q < party.length) && (party[q] != null))
                        buildPortrait(party[q], card);
                }

                SceneNode labels;
                (labels = new SceneNode(240, 0, 53, 140)).setMode(1);
                labels.setStep(187, 0, 53, 140, 5);

                for (int t = 0; t < 5; t++)
                    labels.addTiledRegion(t, gameUtil, 1, GameConstants.MENU_ID[t], GameConstants.MENU_X[t], GameConstants.MENU_Y[t],
                                     Graphics.HCENTER | Graphics.VCENTER);

                ui.addChild(0, cards);
                ui.addChild(1, labels);
                p[0] = GameConstants.MAIN_LAYOUT;
                break;

            case 1:
                // Mode 1 children are 0 portrait, 1 item list and 2 item info; onMenuAction and
                // update address them by these keys, not by the order in which they are added.
                ui.setBounds(0, 0, 240, 320);
                SceneNode itemPortrait;
                (itemPortrait = new SceneNode(-50, 20, 140, 75)).setMode(1);
                itemPortrait.setStep(20, 20, 140, 75, 5);
                buildPortrait(party[selected], itemPortrait);
                SceneNode itemList;
                (itemList = new SceneNode(120, 110, 200, 130)).setMode(1);
                itemList.setStep(20, 110, 200, 130, 5);
                buildItemList(itemList);
                SceneNode itemName;
                (itemName = new SceneNode(-80, 250, 200, 40)).setMode(1);
                itemName.setStep(20, 250, 200, 40, 5);
                buildItemInfo(0, itemName);
                ui.addChild(1, itemList);
                ui.addChild(2, itemName);
                ui.addChild(0, itemPortrait);
                p[0] = GameConstants.LIST_LAYOUT;
                break;

            case 2:
                // Mode 2 has the same shape as mode 1, with the move list and move info as
                // children 1 and 2.
                ui.setBounds(0, 0, 240, 320);
                SceneNode movePortrait;
                (movePortrait = new SceneNode(20, -17, 140, 75)).setMode(1);
                movePortrait.setStep(20, 20, 140, 75, 5);
                buildPortrait(party[selected], movePortrait);
                SceneNode moveList;
                (moveList = new SceneNode(-80, 110, 200, 130)).setMode(1);
                moveList.setStep(20, 110, 200, 130, 5);
                buildMoveList(moveList);
                SceneNode moveName;
                (moveName = new SceneNode(120, 250, 200, 40)).setMode(1);
                moveName.setStep(20, 250, 200, 40, 5);
                buildMoveInfo(0, moveName);
                ui.addChild(1, moveList);
                ui.addChild(2, moveName);
                ui.addChild(0, movePortrait);
                p[0] = GameConstants.TARGET_LAYOUT;
                break;

            case 3:
                // Mode 3 children are 0 portrait, 1 slot labels, 2 items for slot 0 and 3 info;
                // menus[0] drives the slots and menus[1] the items.
                ui.setBounds(0, 0, 240, 320);
                SceneNode equipPortrait;
                (equipPortrait = new SceneNode(20, -37, 140, 75)).setMode(1);
                equipPortrait.setStep(20, 20, 140, 75, 5);
                buildPortrait(party[selected], equipPortrait);
                SceneNode slotList;
                (slotList = new SceneNode(-52, 110, 105, 130)).setMode(1);
                slotList.setStep(10, 110, 105, 130, 5);
                buildEquipSlots(slotList);
                SceneNode equipList;
                (equipList = new SceneNode(188, 110, 105, 130)).setMode(1);
                equipList.setStep(125, 110, 105, 130, 5);
                buildEquipList(0, equipList);
                SceneNode equipInfo;
                (equipInfo = new SceneNode(10, 303, 220, 35)).setMode(1);
                equipInfo.setStep(10, 250, 220, 35, 5);
                buildEquipInfo(0, equipInfo);
                ui.addChild(0, equipPortrait);
                ui.addChild(1, slotList);
                ui.addChild(2, equipList);
                ui.addChild(3, equipInfo);
                p[0] = GameConstants.SLOT_LAYOUT_0;
                p[1] = GameConstants.SLOT_LAYOUT_1;
                menus[0].setArrows(58, 110, 8, 130);
                menus[1].setArrows(173, 110, 8, 130);
                break;

            case 4:
                // Mode 4 holds only the status panel, with a nested node that holds a tile and the
                // inventory number image at index -1; no menu layout is set.
                ui.setBounds(0, 0, 240, 320);
                SceneNode status;
                (status = new SceneNode(-100, 20, 220, 250)).setMode(1);
                status.setStep(10, 20, 220, 250, 5);
                buildStatus(party[selected], status);
                SceneNode gold;
                (gold = new SceneNode(130, 20, 45, 38)).addTiledRegion(1, GameUtil.getInstance(), 1, 22, 22, 12,
                                                                      Graphics.HCENTER | Graphics.VCENTER);
                gold.addImage(0, inventory, -1, GameUtil.getInstance().getNumberImage(), 22, 25, Graphics.HCENTER | Graphics.VCENTER);
                status.addChild(0, gold);
                ui.addChild(0, status);
                break;

            case 5:
                // In mode 5, child 0 holds the actions and children 1 to 3 hold the rows for save
                // slots 1 to 3; each row shows its save date only when getSaveTime returns
                // something other than -1.
                ui.setBounds(0, 0, 240, 320);
                SceneNode actions;
                (actions = new SceneNode(-55, 20, 150, 35)).setStep(20, 20, 150, 35, 5);
                actions.setMode(1);
                actions.addTiledRegions(0, GameConstants.ACTION_ID.length, GameConstants.ACTION_ID, GameConstants.ACTION_X,
                                        GameConstants.ACTION_Y, GameConstants.ACTION_ANCHOR);

                for (int j = 0; j < 3; j++)
                {
                    SceneNode row;
                    (row = new SceneNode(120, 80 + j * 55, 200, 40)).setStep(20, 80 + j * 55, 200, 40, 5);
                    row.setMode(1);

                    long v;

                    if ((v = canvas.getSaveTime(j + 1)) != -1L)
                        row.addText(0, GameUtil.formatDate(v), GameConstants.TEXT_FONT, 0xffffff, 10, GameConstants.DATE_Y,
                                    Graphics.TOP | Graphics.LEFT);

                    ui.addChild(j + 1, row);
                }

                ui.addChild(0, actions);
                p[0] = GameConstants.SAVE_LAYOUT;
                p[1] = GameConstants.LOAD_LAYOUT;
                break;
        }

        // Element 0 of each layout is rounded up to the next multiple of element 5. With 5 and 2
        // the remainder is 1, so 5 becomes 6; with 4, r is 2, which is not below 2, so it stays 4.
        // The arrays are the ones held by GameConstants, so the rounded value is written back into
        // them.
        for (int s = p.length - 1; s >= 0; s--)
            if (p[s] != null)
            {
                int r;
                if ((r = p[s][5] - p[s][0] % p[s][5]) < p[s][5])
                    p[s][0] += r;

                menus[s].setLayoutArray(p[s]);
                menus[s].setVisible(true);
            }
    }

    public final void render(Graphics g)
    {
        if (checkValue18 != Checksums.values[18])
            return;

        // Scene 0 is drawn underneath, and menus[0] is painted last so it sits above menus[1].
        // Render needs enter to have run, since exit nulls ui, menus and overlay.
        canvas.getScene(0).render(g);
        ui.paint(g);

        for (int i = menus.length - 1; i >= 0; i--)
            menus[i].paint(3, g);

        overlay.drawFrame(g);
    }

    /**
     * Creates a new pair of menus that both report to this scene, and the overlay, then opens mode
     * 0 and resets the selection to the first party slot.
     */
    public final void enter()
    {
        if (checkValue18 != Checksums.values[18])
            return;

        System.gc();
        focus = 0;
        menus = new Menu[] { new Menu(gameUtil.getIconImage()), new Menu(gameUtil.getIconImage()) };

        for (int i = menus.length - 1; i >= 0; i--)
            menus[i].setListener(this);

        overlay = new ParticleEffect();
        // setMode walks menus, so the menus and overlay must exist before this call.
        setMode(0);
        selected = 0;
    }

    /**
     * Used both when leaving for another scene and before a load; it releases only this scene's
     * own state.
     */
    public final void exit()
    {
        if (checkValue18 != Checksums.values[18])
            return;

        focus = 0;
        ui = null;
        menus = null;
        overlay = null;
        System.gc();
    }

    /**
     * Returns null for every key and does nothing with the argument.
     */
    public final Object handle(String key, Object arg)
    {
        if (checkValue18 != Checksums.values[18])
            return null;

        return null;
    }
}
