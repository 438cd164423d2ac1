/*
 * Saves a free-play game in slot 2 and returns to the title scene through the system menu. From
 * there it visits the help, credits, options, load and exit entries, using the helper that moves
 * the title cursor and opens an entry. Title fields are read through Phone.get by their names, so
 * the checks rely on the fields menuIndex, menuOpen, panel and menu. The steps run in one order
 * because each section starts from the state the previous one leaves.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.Phone;
import app.Scene;
import app.core.Menu;
import app.core.SceneNode;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class TitleTest {
    static Scene title() {
        return Phone.game().getScene(4);
    }

    /** Opens the title entry and checks its panel is up. */
    static SceneNode open(int entry) {
        int at = ((Integer) Phone.get(title(), "menuIndex")).intValue();
        // The cursor moves by the distance from the current index; for example, going from index 0
        // to entry 3 taps DOWN three times before FIRE.
        Phone.tap(entry > at ? Phone.DOWN : Phone.UP, Math.abs(entry - at));
        Phone.tap(Phone.FIRE);
        assertTrue(((Boolean) Phone.get(title(), "menuOpen")).booleanValue());
        return (SceneNode) Phone.get(title(), "panel");
    }

    @Test
    public void loadHelpCreditsOptionsAndExit() {
        // a game saved in slot 2 at (8, 8) on map 25
        Phone.freePlay();
        Phone.walk(0, 1);
        Phone.openSystem();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.RIGHT, 2);
        Phone.tap(Phone.FIRE);
        assertEquals(4, Phone.scene());

        // help and credits
        assertNotNull(open(2).getChild(0));
        Phone.tap(Phone.POUND);
        // The # press closes the panel and clears menuOpen while staying on the title.
        assertFalse(((Boolean) Phone.get(title(), "menuOpen")).booleanValue());
        assertNotNull(open(4).getChild(0));
        Phone.tap(Phone.POUND);

        // options: sound off, then the cursor opens on "off", and sound on again
        open(3);
        Menu menu = (Menu) Phone.get(title(), "menu");
        // With sound on, the options menu opens with its cursor on 0.
        assertEquals(0, menu.getCursor());
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertFalse(Phone.game().isSoundOn());
        open(3);
        // The Menu read earlier is checked again here, so reopening the options must reuse that
        // object, now with its cursor on the off entry at 1.
        assertEquals(1, menu.getCursor());
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.game().isSoundOn());

        // load slot 2
        open(1);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        // Loading does not finish at once, so the test waits for the map scene with the player on
        // column 8, as saved.
        Phone.waitFor("the saved game", new Phone.Until() {
            public boolean met() {
                return Phone.scene() == 0 && Phone.player().tileX == 8;
            }
        });
        assertEquals(25, Phone.map());
        assertEquals(8, Phone.player().tileY);

        // back to the title; exit asks, and # ends the MIDlet
        Phone.openSystem();
        Phone.tap(Phone.RIGHT, 2);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN, 5);
        Phone.tap(Phone.FIRE);
        // Main.instance is set while the MIDlet runs and becomes null once the # press ends it.
        assertNotNull(Main.instance);
        Phone.tap(Phone.POUND);
        Phone.waitFor("the MIDlet to end", new Phone.Until() {
            public boolean met() {
                return Main.instance == null;
            }
        });
    }
}
