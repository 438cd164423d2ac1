package app;

import javax.microedition.lcdui.Font;

/**
 * Fonts, map and label tables shared through GameTexts by every scene and helper.
 */
public interface Fonts {
    Font DIALOG_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font POPUP_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // 16 px font for the title's help and credits
    Font BODY_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // Maps drawn with the sky and the faded strip under it
    int[] SKY_MAPS = {1, 2, 4, 14};

    // Category-1 items per equipment slot, in id order from 7: head, hand, body, feet, accessory
    int[] EQUIP_SLOT_SIZES = {4, 4, 4, 4, 4};

    // Label cells of /font.png, by label index: source x, y, width and height. Cells are 32x14 in
    // rows of four; 3 is the narrow "/".
    // 0 Lv, 1 HP, 2 MP, 3 /, 4 attack, 5 defence, 6 magic power, 7 speed, 8 experience, 9 items,
    // 10 magic, 11 equip, 12 status, 13 system, 14 save, 15 load, 16 title, 17 flee, 18 next level,
    // 19 (unused), 20 buy, 21 sell, 22 gold
    int[] LABEL_SRC_X = {0, 32, 64, 96, 0, 32, 64, 96, 0, 32, 64, 96, 0, 32, 64, 96, 0, 32, 64, 96, 0, 32, 64};
    int[] LABEL_SRC_Y = {0, 0, 0, 0, 14, 14, 14, 14, 28, 28, 28, 28, 42, 42, 42, 42, 56, 56, 56, 56, 70, 70, 70};
    int[] LABEL_WIDTH = {32, 32, 32, 8, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
    int[] LABEL_HEIGHT = {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
}
