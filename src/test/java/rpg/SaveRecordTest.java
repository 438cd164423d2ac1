package rpg;

import static org.junit.Assert.assertEquals;

import app.InPhone;
import app.Phone;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class SaveRecordTest {
    @Test
    public void aSaveSlotHoldsTheStateAndItsRecordPlus3TheTime() throws Exception {
        Phone.waitFor("the game", new Phone.Until() {
            public boolean met() {
                return Phone.game() != null && Phone.scene() == 4;
            }
        });
        GameController game = Phone.game();
        assertEquals(-1, game.getSaveTime(2));
        game.getInventory().addItem(3);
        game.saveGame(2, 0x0102030405L);
        assertEquals(0x0102030405L, game.getSaveTime(2));
        RecordStore store = RecordStore.openRecordStore("savedata", false);
        assertEquals(6, store.getNumRecords());
        byte[] data = store.getRecord(2);
        byte[] time = store.getRecord(5);
        store.closeRecordStore();
        assertEquals(5, time[0]);
        assertEquals(1, time[4]);
        // event position, then the box block: its length, the map, the 18 boxes
        assertEquals(0, data[0]);
        assertEquals(19, data[1]);
        assertEquals(25, data[2]);
        // tile and facing, then the party: a count, and each member's length and bytes
        assertEquals(9, data[21]);
        assertEquals(8, data[22]);
        assertEquals(0, data[23]);
        assertEquals(1, data[24]);
        assertEquals(32, data[25]);
        // then the bag: gold 20 in 4 bytes, and item 3 once
        assertEquals(26 + 32 + 7, data.length);
        assertEquals(20, data[58]);
        assertEquals(0, data[61]);
        assertEquals(3, data[62]);
        assertEquals(1, data[63]);
    }
}
