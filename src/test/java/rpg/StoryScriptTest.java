package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.dispatch.ModuleHandler;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The story against a stand-in map scene and controller that record what it asks for. */
@RunWith(InPhone.class)
public class StoryScriptTest implements ModuleHandler {
    int scene = 0, map = 25, state = 0, talkingNpc = -1;
    int[] loc = {9, 8};
    boolean idle = true;
    Vector said = new Vector();
    StoryScript story = new StoryScript();

    public StoryScriptTest() {
        story.register("GS_MOVE", this);
        story.register("GAME_CONTROLLER", this);
    }

    public Object handle(String key, Object arg) {
        if (key.equals("GET_STATE_INDEX"))
            return new Integer(scene);
        if (key.equals("GET_MAP_ID"))
            return new Integer(map);
        if (key.equals("GET_ACTOR_STATE"))
            return new Integer(state);
        if (key.equals("GET_ACTOR_LOC"))
            return loc;
        if (key.equals("NO_RUNNING_EVENT"))
            return new Boolean(idle);
        if (key.equals("GET_IN_TALKING_NPC_ID"))
            return new Integer(talkingNpc);
        said.addElement(key + (arg instanceof Integer ? " " + arg : arg instanceof int[] ? " " + ((int[]) arg)[0] : ""));
        return null;
    }

    /** Updates until the story stops moving on, and returns the position reached. */
    int run() {
        for (int i = 0; i < 100; i++)
            story.update();
        return story.eventIndex;
    }

    @Test
    public void eventsRunInOrderAndWaitForTheirTriggers() {
        // positions 0-6 only wait for no other event to run
        assertEquals(7, run());
        assertEquals("DRAW_TALKING", said.elementAt(0));
        assertEquals("TRANSLATE_MAP 0", said.elementAt(1));
        // position 7 (ID 5) waits for the village
        map = 0;
        assertEquals(15, run());
        assertTrue(said.contains("ADD_ACTOR 1"));
        // position 15 (ID 13) waits for tile (14, 9); 16 starts the battle
        loc = new int[] {14, 9};
        said.removeAllElements();
        assertEquals(18, run());
        assertTrue(said.contains("CHANGE_STATE 2"));
        // position 18 (ID 16) waits for a talk with NPC 0 on map 4
        map = 4;
        talkingNpc = 1;
        assertEquals(18, run());
        talkingNpc = 0;
        assertEquals(19, run());
        assertTrue(said.contains("ADD_GOODS 0"));
    }

    @Test
    public void nothingRunsOutsideTheMapOrWhileAnEventIsRunning() {
        idle = false;
        assertEquals(0, story.eventIndex);
        story.update();
        // ID -4 waits for the running event to end
        assertEquals(0, story.eventIndex);
        idle = true;
        scene = 2;
        assertEquals(0, run());
    }

    @Test
    public void theVillageTurnsThePlayerBackUntilPosition23() {
        map = 0;
        loc = new int[] {2, 20};
        for (int at = 22; at <= 23; at++) {
            // a first update applies the village's setup for this position
            story.eventIndex = at;
            story.update();
            said.removeAllElements();
            loc[0] = 1;
            story.update();
            assertEquals(at < 23 ? "[MOVE_ACTOR, DRAW_NOTIFY]" : "[]", said.toString());
            loc[0] = 2;
        }
    }
}
