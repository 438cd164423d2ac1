package rpg;

import javax.microedition.lcdui.Font;

/**
 * Layouts, fonts and positions of the rpg scenes. A menu layout is {count, x, y, stepX, stepY,
 * columns, visibleRows} in screen pixels, the same seven values as Menu.setLayout. Tile tables
 * hold label indices of the Fonts.LABEL_ tables; stat tables hold Creature stat indices. Their X
 * and Y tables are relative to the panel, and their anchor tables are Graphics anchors.
 */
public interface GameConstants {
    Font TEXT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font TITLE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // Text y inside their panels
    int SAVE_SLOT_Y = 12, DATE_Y = 12, ITEM_LIST_Y = 10, ITEM_INFO_Y = 10, BAG_LIST_Y = 8, ITEM_Y = 10,
            ICON_Y = 17, DESC_Y = 10, SLOT_Y = 10, ITEM_LABEL_Y = 10, NAME_Y = 12, INFO_Y = 12;

    // Title: the four strips of /titlefont1.png, their widths and centres
    int[] STRIP_WIDTHS = {40, 40, 40, 40};
    int[] STRIP_DEST_X = {60, 100, 140, 180};
    int[] STRIP_DEST_Y = {125, 125, 125, 125};

    // Title: the load list's three rows and the sound options panel
    int[] SLOT_LAYOUT = {3, 205, 90, 0, 65, 1, 3};
    String[] MENU_LABELS = {"声音 开", "声音 关"};
    int[] LABEL_COLORS = {0xffffff, 0xffffff};
    int[] LABEL_X = {40, 40};
    int[] LABEL_Y = {10, 32};
    int[] LABEL_ANCHOR = {17, 17};
    int[] OPTIONS_LAYOUT = {2, 92, 137, 0, 22, 1, 2};

    // Shop: buy/sell choice, goods and bag lists
    int[] SHOP_MAIN_LAYOUT = {2, 30, 37, 55, 0, 2, 1};
    int[] BUY_LAYOUT = {6, 26, 97, 100, 43, 2, 3};
    int[] SELL_LAYOUT = {42, 26, 95, 100, 32, 2, 4};

    // Party menu: the main choice (items, magic, equip, status, system): its label tiles and their
    // x and y in the right-hand panel
    int[] MENU_ID = {9, 10, 11, 12, 13};
    int[] MENU_X = {30, 30, 30, 30, 30};
    int[] MENU_Y = {20, 45, 70, 95, 120};
    int[] MAIN_LAYOUT = {5, 196, 20, 0, 25, 1, 5};
    int[] LIST_LAYOUT = {8, 26, 137, 100, 43, 2, 3};
    int[] TARGET_LAYOUT = {8, 26, 137, 100, 43, 2, 3};
    int[] SLOT_LAYOUT_0 = {5, 16, 127, 0, 43, 1, 3};
    int[] SLOT_LAYOUT_1 = {8, 131, 127, 0, 43, 1, 3};
    int[] SAVE_LAYOUT = {3, 28, 37, 45, 0, 3, 1};
    int[] LOAD_LAYOUT = {3, 205, 100, 0, 55, 1, 3};

    // Member card: Lv, HP, MP, "/" labels and level, HP, max HP, MP, max MP
    int[] PORTRAIT_ID = {0, 1, 2, 3, 3};
    int[] PORTRAIT_X = {45, 45, 45, 100, 100};
    int[] PORTRAIT_Y = {15, 37, 57, 37, 57};
    int[] PORTRAIT_ANCHOR = {6, 6, 6, 3, 3};
    int[] CREATURE_ID = {0, 3, 4, 5, 6};
    int[] CREATURE_X = {90, 85, 120, 85, 120};
    int[] CREATURE_Y = {15, 37, 37, 57, 57};
    int[] CREATURE_ANCHOR = {3, 3, 3, 3, 3};

    // Status panel: Lv, HP, MP, attack, defence, magic, speed, experience, next level, "/", "/"
    int[] PANEL_ID = {0, 1, 2, 4, 5, 6, 7, 8, 18, 3, 3};
    int[] PANEL_X = {20, 20, 20, 20, 20, 20, 20, 20, 20, 135, 135};
    int[] PANEL_Y = {80, 98, 116, 134, 152, 170, 188, 206, 224, 98, 116};
    int[] PANEL_ANCHOR = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    int[] STATUS_ID = {0, 3, 4, 5, 6, 7, 8, 9, 10, 1, 2};
    int[] STATUS_X = {125, 125, 190, 125, 190, 125, 125, 125, 125, 125, 125};
    int[] STATUS_Y = {80, 98, 98, 116, 116, 134, 152, 170, 188, 206, 224};
    int[] STATUS_ANCHOR = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};

    // System panel: save, load, title
    int[] ACTION_ID = {14, 15, 16};
    int[] ACTION_X = {30, 75, 120};
    int[] ACTION_Y = {17, 17, 17};
    int[] ACTION_ANCHOR = {3, 3, 3};

    // Battle: hero cards (HP, MP), commands (attack, magic, items, flee) and the lists
    int[] CARD_TILES = {1, 2};
    int[] CARD_TILE_X = {5, 5};
    int[] CARD_TILE_Y = {45, 65};
    int[] CARD_TILE_ANCHOR = {20, 20};
    int[] CARD_STATS = {3, 5};
    int[] CARD_STAT_X = {75, 75};
    int[] CARD_STAT_Y = {52, 72};
    int[] CARD_STAT_ANCHOR = {10, 10};
    int[] COMMAND_TILES = {4, 10, 9, 17};
    int[] COMMAND_TILE_X = {34, 34, 34, 34};
    int[] COMMAND_TILE_Y = {16, 36, 56, 76};
    int[] COMMAND_TILE_ANCHOR = {3, 3, 3, 3};
    int[] COMMAND_LAYOUT = {4, 98, 76, 0, 20, 1, 4};
    int[] SKILL_LAYOUT = {8, 100, 258, 110, 30, 2, 2};
    int[] ITEM_LAYOUT = {8, 100, 258, 110, 30, 2, 2};
}
