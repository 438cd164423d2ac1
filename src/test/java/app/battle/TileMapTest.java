/*
 * Tests `TileMap` on its own. `loadMap(id, -1, null)` replaces the current map, its walkability
 * grid, its warp arrays and `mapId`. The first test checks the bounds and one known warp. The
 * second does a breadth-first walk over the warps from map 0: it checks that both ends of every
 * warp are walkable and that all 26 map ids are reached. The third checks that a box gives its
 * item once and that the opened state survives `saveBoxState` and `restoreBoxState`.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.InPhone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class TileMapTest {
    @Test
    public void loadWalkableCellsAndWarps() {
        // The constructor's argument stands as `mapId` until `loadMap` replaces it.
        TileMap map = new TileMap(25);
        assertEquals(25, map.mapId);
        map.loadMap(0, -1, null);
        assertEquals(0, map.mapId);
        // Map 0 is 24 tiles of 16 pixels across.
        assertEquals(24 * 16, map.getWidth());
        // the listed cell values are the ones a walker may stand on
        assertTrue(map.isWalkable(1, 20));
        assertFalse(map.isWalkable(10, 14));
        // Columns -1 and 24 fall outside the 24-tile width, so they are not walkable. The box tile
        // at (15, 4) is not walkable either.
        assertFalse(map.isWalkable(-1, 5));
        assertFalse(map.isWalkable(24, 5));
        assertFalse(map.isWalkable(15, 4));
        boolean found = false;
        // Looks for the warp standing at (13, 23) and checks that it leads to map 3 at (9, 14).
        for (int i = 0; i < map.warpCount; i++)
            if (map.warpX[i] == 13 && map.warpY[i] == 23) {
                assertEquals(3, map.warpMap[i]);
                assertEquals(9, map.warpTargetX[i]);
                assertEquals(14, map.warpTargetY[i]);
                found = true;
            }
        assertTrue(found);
        assertTrue(TileMap.isSkyMap(4));
        assertFalse(TileMap.isSkyMap(0));
    }

    @Test
    public void warpsJoinEveryMapAndLandOnWalkableTiles() {
        TileMap map = new TileMap(25);
        // A second map holds each warp's destination, so loading it leaves `map`'s warp arrays
        // intact while the loop reads them.
        TileMap dest = new TileMap(25);
        boolean[] reached = new boolean[26];
        // An id is queued only when it is first marked in `reached`, so 26 slots are enough for
        // the 26 maps.
        int[] queue = new int[26];
        int head = 0, tail = 0;
        queue[tail++] = 0;
        reached[0] = true;
        while (head < tail) {
            int id = queue[head++];
            map.loadMap(id, -1, null);
            for (int i = 0; i < map.warpCount; i++) {
                assertTrue("warp tile on map " + id, map.isWalkable(map.warpX[i], map.warpY[i]));
                dest.loadMap(map.warpMap[i], -1, null);
                assertTrue("arrival from map " + id, dest.isWalkable(map.warpTargetX[i], map.warpTargetY[i]));
                if (!reached[map.warpMap[i]]) {
                    reached[map.warpMap[i]] = true;
                    queue[tail++] = map.warpMap[i];
                }
            }
        }
        // `tail` counts the maps queued, so 26 means every id from 0 to 25 was reached from map 0.
        assertEquals(26, tail);
    }

    @Test
    public void boxesGiveOnceAndTheirStateRoundTrips() {
        TileMap map = new TileMap(25);
        map.loadMap(0, -1, null);
        assertEquals(7, map.takeBoxItem(15, 4));
        // An opened box then answers -1, and so does a tile without a box.
        assertEquals(-1, map.takeBoxItem(15, 4));
        assertEquals(-1, map.takeBoxItem(5, 5));
        byte[] state = map.saveBoxState();
        // The state is 19 bytes, and its first byte is the map id 0, which `restoreBoxState` sets
        // back into `mapId`.
        assertEquals(19, state.length);
        assertEquals(0, state[0]);
        byte[] saved = new byte[state.length + 2];
        // Copying the state two bytes in checks that the restore reads from the offset it is
        // given.
        System.arraycopy(state, 0, saved, 2, state.length);
        TileMap back = new TileMap(25);
        back.restoreBoxState(saved, 2);
        assertEquals(0, back.mapId);
        // After reloading map 0, the box at (15, 4) stays opened while the box at (21, 1) still
        // gives item 1.
        back.loadMap(0, -1, null);
        assertEquals(-1, back.takeBoxItem(15, 4));
        assertEquals(1, back.takeBoxItem(21, 1));
        // a map without boxes
        map.loadMap(3, -1, null);
        assertEquals(-1, map.takeBoxItem(9, 5));
    }
}
