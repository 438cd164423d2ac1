/*
 * Runs a linear story as a list of event ids that eventIndex walks through. While the game state
 * index is 0, onUpdate does three things: it reapplies map-dependent NPC visibility, positions and
 * dialogue indexes whenever the map or eventIndex changes, it pushes the actor back from a few
 * blocked tiles with a notice, and it tests the trigger for the current event, setting busy when
 * that trigger is met. onStart looks up the same event and performs its action as GS_MOVE or
 * GAME_CONTROLLER dispatches or as dialogue through drawDialogue. It then clears busy and advances
 * eventIndex by one. The two methods share eventIndex and busy: a trigger in onUpdate only sets
 * busy, and onStart clears it again.
 */
package rpg;

import app.Fonts;
import app.dispatch.ModuleHost;

import java.util.Vector;

import unnamed.Checksums;

/**
 * Reaches the map and the game controller only through dispatch, which takes a module name, a
 * command string and an argument object; callers cast the returned Object to whatever type that
 * command yields.
 */
public final class StoryScript extends ModuleHost implements GameListener {

    /**
     * Both caches start at -1 and are reset to -1 whenever the game leaves state 0. The next
     * onUpdate in state 0 then reapplies the map setup block even if the map and index are
     * unchanged, unless GET_MAP_ID itself returns -1.
     */
    private int lastMapId = -1;
    private int lastEventIndex = -1;
    /**
     * A position in eventIds, not an event id. Each onStart that passes its guard adds one, so it
     * only grows. The thresholds in onUpdate compare against this position, not against ids.
     */
    public int eventIndex = 0;
    /**
     * The constructor fills this list to 54 entries. eventIndex selects from it, and elementAt
     * throws ArrayIndexOutOfBoundsException once eventIndex reaches 54.
     */
    private Vector eventIds = new Vector(10);
    // Each method runs only while its guard matches the entry of the same index in Checksums.VALUES
    public static int guard8 = 52839;
    public static int guard9 = 40214;
    public static int guard10 = 10485;
    public static int guard11 = 15052;
    public static int guard12 = 27803;
    public static int guard13 = 16505;
    
    public StoryScript() {
        // Adds ids 0 to 49 in order, so before the inserts below, position k holds id k.
        int i = 0;
        do {
            if (i >= 50) {
                break;
            }
            eventIds.addElement(new Integer(i));
            i++;
        } while (true);
        // Each insert shifts the later entries right. -1 lands before id 19. -2 at 27 lands before
        // id 26, because the first insert already shifted everything past 19. -3 and then -4 at 0
        // move the whole list right by two. The final order is -4, -3, 0..18, -1, 19..25, -2,
        // 26..49, so for example eventIndex 2 gives id 0, 21 gives -1 and 29 gives -2.
        eventIds.insertElementAt(new Integer(-1), 19);
        eventIds.insertElementAt(new Integer(-2), 27);
        eventIds.insertElementAt(new Integer(-3), 0);
        eventIds.insertElementAt(new Integer(-4), 0);
    }

    public final void onStart() {
        // On a mismatch this returns before the end of the method, so busy is not cleared and
        // eventIndex does not advance; the same event stays current.
        if (guard11 != Checksums.VALUES[11]) {
            return;
        }
        int i;
        // Reads the id at the current position; for example eventIndex 0 yields -4 and eventIndex
        // 22 yields 19.
        i = ((Integer) eventIds.elementAt(eventIndex)).intValue();
        // Case order in the source has no effect. The four negative cases are the ids the
        // constructor inserted, and any id without a case just falls to the logging and advance
        // below.
        switch (i) {
        case -4:
            drawDialogue("\u6ce2\u5c14\uff1a\u8fd9\u91cc\u662f\u4ec0\u4e48\u5730\u65b9\uff1f#\u6ce2\u5c14\uff1a\u6211\u4e3a\u4ec0\u4e48\u4f1a\u5728\u8fd9\u91cc\uff1f\uff01#\u6ce2\u5c14\uff1a\u8c01\u6765\u6551\u6551\u6211\u554a\uff01\uff01\uff01");
            break;
        case -3:
            // Translates the map, then places NPC 0 with the four-value SET_NPC_POSITION argument.
            dispatch("GS_MOVE", "TRANSLATE_MAP", new int[] { 0, 6 });
            dispatch("GS_MOVE", "SET_NPC_POSITION", new int[] { 0, 2, 14, 1 });
            break;
        case -2:
            // Changes the game state. While GET_STATE_INDEX reports anything but 0, onUpdate tests
            // no triggers; the same dispatch appears in cases 14, 18, 31 and 37.
            dispatch("GAME_CONTROLLER", "CHANGE_STATE", new Integer(2));
            break;
        case -1:
            drawDialogue("\u739b\u5a1c\u4e4b\u6811\uff1a\u4f60\u4eec\u901a\u8fc7\u4e86\u6211\u7684\u8bd5\u9a8c\uff0c\u5e26\u4e0a\u8fd9\u4e24\u4ef6\u5b9d\u7269\u5427\uff01#\u739b\u5a1c\u4e4b\u6811\uff1a\u5c11\u5e74\u554a\uff0c\u8bf7\u63a5\u53d7\u6211\u7684\u8bf7\u6c42\uff01#\u739b\u8389\u5a1c\uff1a\u600e\u4e48\u4e86\u554a\uff1f\uff01#\u739b\u5a1c\u4e4b\u6811\uff1a\u5728\u6211\u529b\u91cf\u865a\u5f31\u65f6\uff0c\u5317\u65b9\u4e0d\u77e5\u540d\u7684\u9b54\u517d\u79f0\u5077\u8d70\u6211\u7684\u795e\u5668\uff0c\u6211\u7684\u529b\u91cf\u5728\u9010\u6e10\u6d41\u5931\uff01#\u739b\u5a1c\u4e4b\u6811\uff1a\u8bf7\u52a1\u5fc5\u5e2e\u6211\u53d6\u56de\u795e\u5668\u3002#\u6ce2\u5c14\uff1a\u653e\u5fc3\u5427\uff0c\u6211\u4eec\u4f1a\u5728\u6210\u5e74\u65c5\u884c\u9014\u4e2d\u4e3a\u4f60\u53d6\u56de\u6765\u7684\uff01#\u739b\u5a1c\u4e4b\u6811\uff1a\u53e6\u5916\uff0c\u8bf7\u4e0d\u8981\u544a\u8bc9\u5176\u5b83\u4eba\uff0c\u4ee5\u514d\u5f15\u8d77\u6df7\u4e71\u3002#\u6ce2\u5c14\uff1a\u77e5\u9053\u4e86\uff0c\u4f60\u5c31\u7b49\u7740\u6211\u4eec\u4e3a\u4f60\u5e26\u56de\u795e\u5668\u5427\uff01#\u739b\u5a1c\u4e4b\u6811\uff1a\u62dc\u6258\u4f60\u4eec\u4e86\uff0c\u6211\u9700\u8981\u4f11\u7720\u6765\u4fdd\u5b58\u4ec5\u5b58\u7684\u529b\u91cf\uff0c\u795d\u613f\u4f60\u4eec\u4e00\u8def\u987a\u98ce\uff01");
            break;
        case 2: // '\002'
            StringBuffer stringbuffer;
            // Builds the text in pieces. Each piece after the first starts with '#', giving the
            // same joined form as the single-string dialogues.
            stringbuffer = new StringBuffer();
            stringbuffer.append("\u739B\u8389\u5A1C\uFF1A\u6CE2\u5C14\uFF0C\u8BE5\u8D77\u5E8A\u4E86!");
            stringbuffer.append("#\u739B\u8389\u5A1C\uFF1A\u4ECA\u5929\u662F\u6211\u4EEC\u7684\u6210\u5E74\u8003\u8BD5\uFF01");
            stringbuffer.append("#\u6CE2\u5C14\uFF1A\u5BF9\u554A\uFF0C\u6211\u5DEE\u70B9\u5FD8\u8BB0\u4E86......");
            stringbuffer.append("#\u739B\u8389\u5A1C\uFF1A\u4E00\u60F3\u5230\u8003\u8BD5\u7ED3\u675F\u540E\u7684\u6210\u5E74\u793C\u65C5\u884C\uFF0C\u6211\u5C31\u8FEB\u4E0D\u53CA\u5F85\u4E86\u3002");
            stringbuffer.append("#\u739B\u8389\u5A1C\uFF1A\u8003\u8BD5\u7684\u65F6\u5019\u4F60\u53EF\u522B\u62D6\u6211\u540E\u817F\u554A\uFF01");
            stringbuffer.append("#\u6CE2\u5C14\uFF1A\u6211\u53EF\u662F\u6CE2\u5C14\u554A\uFF0C\u600E\u4E48\u4F1A\u62D6\u4F60\u7684\u540E\u817F\uFF5E");
            stringbuffer.append("#\u739B\u8389\u5A1C\uFF1A\u8FD8\u662F\u4E00\u526F\u81EA\u4FE1\u5FC3\u6EE1\u6EE1\u7684\u6837\u5B50\u3002");
            stringbuffer.append("#\u739B\u8389\u5A1C\uFF1A\u597D\u5427\uFF0C\u6211\u5728\u4F60\u5BB6\u95E8\u53E3\u7B49\u4F60\uFF0C\u522B\u8BA9\u6211\u7B49\u592A\u4E45\u554A\uFF01\uFF01\uFF01");
            drawDialogue(stringbuffer.toString());
            break;
        case 4: // '\004'
            // Hides NPC 0 and sets the map focus index to -1, where cases 1 and 3 set it to 0.
            dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(0), new Boolean(false) });
            dispatch("GS_MOVE", "SET_MAP_FOCUS_NPC_INDEX", new Integer(-1));
            break;
        case 3: // '\003'
            {
            Integer integer;
            int ai[];
            int ai1[];
            integer = new Integer(0);
            // MOVE_NPC takes an NPC index and two parallel int arrays of equal length, here three
            // entries each.
            ai = (new int[] { 3, 0, 3 });
            ai1 = (new int[] { 4, 13, 5 });
            dispatch("GS_MOVE", "MOVE_NPC", new Object[] { integer, ai, ai1 });
            dispatch("GS_MOVE", "SET_MAP_FOCUS_NPC_INDEX", new Integer(0));
            break;
            }
        case 9: // '\t'
            dispatch("GS_MOVE", "TRANSLATE_MAP", new int[] { 9, 0 });
            // MOVE_ACTOR takes a two-row int array: a row of directions and a row of counts.
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                new int[] {
                    2, 1
                }, new int[] {
                    1, 2
                }
            });
            break;
        case 8: // '\b'
            // Translates the map, then moves NPC 1 and the actor with the same single entry, 1 and
            // 12.
            dispatch("GS_MOVE", "TRANSLATE_MAP", new int[] { 13, 23 });
            dispatch("GS_MOVE", "MOVE_NPC", new Object[] { new Integer(1), new int[] {
                1
            }, new int[] {
                12
            } });
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                new int[] {
                    1
                }, new int[] {
                    12
                }
            });
            break;
        case 7: // '\007'
            dispatch("GS_MOVE", "MOVE_NPC", new Object[] { new Integer(4), new int[] {
                0, 1, 0, 1
            }, new int[] {
                7, 2, 2, 3
            } });
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                new int[] {
                    0, 1, 0, 1
                }, new int[] {
                    8, 2, 3, 1
                }
            });
            break;
        case 10: // '\n'
            drawDialogue("\u739B\u8389\u5A1C\uFF1A\u51C6\u5907\u597D\u4E86\u5427\uFF0C\u6211\u4EEC\u7684\u8003\u8BD5\u5185\u5BB9\u662F\u548C\u5927\u5E08\u7236\u8FDB\u884C\u4E00\u573A\u6218\u6597\uFF01#\u6CE2\u5C14\uFF1A\u6CA1\u6709\u95EE\u9898\uFF0C\u4E00\u4F1A\u4F60\u8981\u591A\u4F7F\u7528\u9B54\u6CD5\uFF0C\u8FD1\u8EAB\u6218\u5C31\u4EA4\u7ED9\u6211\u5427\uFF01");
            break;
        case 11: // '\013'
            dispatch("GS_MOVE", "DRAW_NOTIFY", "\u739B\u8389\u5A1C\u52A0\u5165!");
            // Adds party member 1, shows a notice, and hides NPC 2 on the current map.
            dispatch("GAME_CONTROLLER", "ADD_ACTOR", new Integer(1));
            dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(2), new Boolean(false) });
            break;
        case 0: // '\0'
            drawDialogue("\u6CE2\u5C14\uFF1Azzz......#\u6CE2\u5C14\uFF1Azzzzzz.........#\u6CE2\u5C14\uFF1Azzzzzzzzz...............");
            break;
        case 5: // '\005'
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                new int[] {
                    0
                }, new int[] {
                    2
                }
            });
            break;
        case 12: // '\f'
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                new int[] {
                    2, 1
                }, new int[] {
                    4, 2, 1
                }
            });
            break;
        case 6: // '\006'
            drawDialogue("\u6CE2\u5C14\uFF1A\u4E45\u7B49\u4E86\uFF5E#\u739B\u8389\u5A1C\uFF1A\u5FEB\u70B9\u554A\uFF0C\u5927\u5E08\u7236\u4E8C\u5E08\u7236\u90FD\u8FD8\u5728\u7B49\u7740\u6211\u4EEC\u3002");
            break;
        case 13: // '\r'
            drawDialogue("\u5927\u5E08\u7236\uFF1A\u6765\u5427\uFF0C\u8BA9\u5E08\u7236\u770B\u770B\u4F60\u4EEC\u4E8C\u4EBA\u8054\u624B\u6709\u591A\u5389\u5BB3\u3002");
            break;
        case 14: // '\016'
            dispatch("GAME_CONTROLLER", "CHANGE_STATE", new Integer(2));
            break;
        case 15: // '\017'
            drawDialogue("\u5927\u5E08\u7236\uFF1A\u4E0D\u9519\u4E0D\u9519\uFF0C\u6BD4\u5E08\u7236\u60F3\u8C61\u4E2D\u7684\u66F4\u5389\u5BB3\u3002#\u5927\u5E08\u7236\uFF1A\u8BB0\u4F4F\uFF0C\u4EBA\u5916\u6709\u4EBA\u5929\u5916\u6709\u5929\uFF0C\u4EE5\u540E\u8981\u7EE7\u7EED\u52AA\u529B\u4FEE\u884C\uFF01#\u6CE2\u5C14\uFF1A\u77E5\u9053\u4E86\uFF0C\u8C22\u8C22\u5E08\u7236\u7684\u6559\u8BF2\u3002");
            break;
        case 16: // '\020'
            // Matches the dialogue index that onUpdate reapplies on map 4 once eventIndex is 19 or
            // more, so the setting survives a map reload.
            dispatch("GS_MOVE", "SET_NPC_DIALOGUE_INDEX", new int[] {
                0, 1
            });
            // ADD_GOODS gets a two-value int array; case 19 sends the same values with a different
            // notice.
            dispatch("GAME_CONTROLLER", "ADD_GOODS", new int[] {
                0, 1
            });
            dispatch("GS_MOVE", "DRAW_NOTIFY", "\u83B7\u5F97\u836F\u54C1\uFF01");
            break;
        case 17: // '\021'
            drawDialogue("\u739B\u8389\u5A1C\uFF1A\u5FEB\u770B\uFF0C\u597D\u7F8E\u4E3D\u7684\u5927\u6811\uFF01#\u6CE2\u5C14\uFF1A\u8FD9\u5C31\u662F\u4F20\u9001\u4E2D\u7528\u795E\u5723\u7684\u529B\u91CF\u5B88\u62A4\u7740\u6211\u4EEC\u7684\u739B\u5A1C\u4E4B\u6811\u5427\uFF01#\u739B\u5A1C\u4E4B\u6811\uFF1A\u5C11\u5E74\u554A\uFF0C\u6211\u7B49\u4F60\u4EEC\u5F88\u4E45\u4E86\uFF0C\u6211\u8981\u6D4B\u9A8C\u4E00\u4E0B\u4F60\u4EEC\u662F\u5426\u591F\u8D44\u683C\u5F97\u5230\u8FD9\u4E24\u4EF6\u5B9D\u7269\uFF01");
            break;
        case 18: // '\022'
            dispatch("GAME_CONTROLLER", "CHANGE_STATE", new Integer(2));
            break;
        case 19: // '\023'
            dispatch("GAME_CONTROLLER", "ADD_GOODS", new int[] {
                0, 1
            });
            dispatch("GS_MOVE", "DRAW_NOTIFY", "\u83B7\u5F97\u4E34\u522B\u8D60\u54C1\uFF01");
            break;
        case 22: // '\026'
            dispatch("GS_MOVE", "MOVE_NPC", new Object[] { new Integer(0), new int[] {
                3, 2
            }, new int[] {
                1, 14
            } });
            break;
        case 21: // '\025'
            // Case 21 sits at eventIndex 23, which is also where the map-0 tile blocks in onUpdate
            // stop applying.
            drawDialogue("\u5C0F\u9B3C\u5934\uFF1A\u4ED6\u4EEC\u8FD9\u4E9B\u80C6\u5C0F\u9B3C\uFF0C\u8FD9\u4E48\u65E9\u5C31\u56DE\u5BB6\u4E86......#\u5C0F\u9B3C\u5934\uFF1A\u54E5\u54E5\u59D0\u59D0\u4F60\u4EEC\u966A\u6211\u73A9\u6E38\u620F\u5427\uFF5E\uFF5E#\u6CE2\u5C14\uFF1A\u5F88\u665A\u4E86\uFF0C\u7236\u6BCD\u4F1A\u62C5\u5FC3\u4F60\u7684\uFF0C\u5FEB\u56DE\u5BB6\u5427\u3002#\u5C0F\u9B3C\u5934\uFF1A\u4F60\u4EEC\u626E\u9B3C\u6765\u6293\u6211\u554A\u3002");
            break;
        case 24: // '\030'
            drawDialogue("\u6CE2\u5C14\uFF1A\u4ED6\u4EEC\u7684\u5C0F\u5B69\uFF0C\u8BE5\u4E0D\u4F1A\u5C31\u662F\u68EE\u6797\u91CC\u9762\u90A3\u4E2A\u5C0F\u9B3C\u5934\u5427\uFF1F\uFF01#\u739B\u8389\u5A1C\uFF1A\u5509\uFF0C\u80AF\u5B9A\u662F\u4ED6\u3002#\u739B\u8389\u5A1C\uFF1A\u6CA1\u529E\u6CD5\uFF0C\u6211\u4EEC\u53BB\u5E2E\u5FD9\u627E\u627E\u770B\u5427\u3002");
            break;
        case 25: // '\031'
            drawDialogue("\u5C0F\u9B3C\u5934\uFF1A\u6551\u547D\u554A\uFF01\u4E0D\u8981\u5403\u6211\uFF0C\u6211\u7684\u8089\u4E0D\u597D\u5403\uFF01\uFF01#\u9B54\u7269\uFF1A\u771F\u662F\u4E2A\u5435\u95F9\u7684\u5C0F\u9B3C\uFF0C\u8FD9\u5C31\u8BA9\u4F60\u6C38\u8FDC\u7684\u95ED\u5634\uFF01#\u6CE2\u5C14\uFF1A\u4F4F\u624B\uFF01#\u5C0F\u9B3C\u5934\uFF1A\u54E5\u54E5\u5FEB\u6765\u6551\u6211\uFF01#\u9B54\u7269\uFF1A\u592A\u597D\u4E86\uFF0C\u53C8\u6765\u4E24\u4E2A\uFF0C\u8FD9\u4E0B\u5B50\u591F\u5403\u4E86\uFF01");
            break;
        case 26: // '\032'
            {
            int ai1[];
            int ai3[];
            int ai4[] = {2, 2};
            ai1 = (new int[] {1, 14});
            // Moves NPC 0 with directions from ai4 and counts from ai1.
            dispatch("GS_MOVE", "MOVE_NPC", new Object[] {new Integer(0), ai4, ai1});
            // GET_ACTOR_LOC returns the actor's location as x in element 0 and y in element 1, as
            // the comparisons in notifyAtTile show.
            if((ai3 = (int[])dispatch("GS_MOVE", "GET_ACTOR_LOC", null))[0] == 8 && ai3[1] == 9){
                ai4[0] = 3;
            }
            break;
            }
        case 27: // '\033'
            drawDialogue("\u5C0F\u9B3C\u5934\uFF1A\u8C22\u8C22\u54E5\u54E5\u59D0\u59D0\uFF0C\u6211\u56DE\u5BB6\u4E86\u3002#\u6CE2\u5C14\uFF1A\u8FD9\u5C0F\u9B3C\u5934\uFF0C\u770B\u6765\u80C6\u5B50\u4E5F\u6CA1\u6709\u90A3\u4E48\u5927\u561B\uFF5E#\u739B\u8389\u5A1C\uFF1A\u6BD5\u7ADF\u662F\u5C0F\u5B69\u5B50\u561B\uFF0C\u8FD8\u662F\u4E0D\u653E\u5FC3\uFF0C\u6211\u4EEC\u518D\u53BB\u4ED6\u5BB6\u770B\u770B\u5427\uFF01");
            // Shows the dialogue and hides NPC 0 in the same step, so both take effect before
            // eventIndex advances.
            dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(0), new Boolean(false) });
            break;
        case 28: // '\034'
            drawDialogue("\u739B\u8389\u5A1C\uFF1A\u4ECE\u8FD9\u91CC\u8FC7\u53BB\u5C31\u662F\u5317\u65B9\u4E86\uFF0C\u6211\u4EEC\u6700\u597D\u5728\u8FD9\u9644\u8FD1\u7684\u5C0F\u5E97\u591A\u51C6\u5907\u70B9\u50A8\u5907\uFF01#\u6CE2\u5C14\uFF1A\u55EF\uFF0C\u5317\u65B9\u4EBA\u70DF\u7A00\u5C11\u5F02\u5E38\u5BD2\u51B7\uFF0C\u800C\u4E14\uFF0C\u5077\u8D70\u739B\u5A1C\u4E4B\u6811\u795E\u5668\u7684\u9B54\u517D\u4E5F\u5728\u5317\u65B9......#\u739B\u8389\u5A1C\uFF1A\u603B\u4E4B\uFF0C\u5230\u4E86\u5317\u65B9\u4E00\u5B9A\u8981\u591A\u52A0\u5C0F\u5FC3\uFF01");
            break;
        case 30: // '\036'
            drawDialogue("\u6CE2\u5C14\uFF1A\u5C0F\u5FC3\uFF0C\u9B54\u517D\uFF01#\u739B\u8389\u5A1C\uFF1A\u597D\u5927\u7684\u9B54\u517D\uFF0C\u770B\u5B83\u722A\u5B50\u95F4\u95EA\u95EA\u53D1\u5149\u7684\u4E1C\u897F\uFF01#\u6CE2\u5C14\uFF1A\u90A3\u5C31\u662F\u6211\u4EEC\u5728\u5BFB\u627E\u7684\u795E\u5668\uFF01#\u9B54\u517D\uFF1A\u4F60\u4EEC\u597D\u5927\u7684\u80C6\u5B50\uFF0C\u5C45\u7136\u4E00\u8DEF\u8FFD\u5230\u9065\u8FDC\u7684\u6781\u5317\u6765\u4E86\uFF0C\u53BB\u6B7B\u5427\uFF01");
            break;
        case 31: // '\037'
            dispatch("GAME_CONTROLLER", "CHANGE_STATE", new Integer(2));
            break;
        case 32: // ' '
            drawDialogue("\u9B54\u517D\uFF1A\u53EF\u6076\u7684\u5BB6\u4F19\uFF0C\u90FD\u7ED9\u6211\u8FDB\u5165\u5F02\u6B21\u5143\u7A7A\u95F4\u5427\uFF01");
            break;
        case 33: // '!'
            dispatch("GS_MOVE", "TRANSLATE_MAP", new int[] { 11, 6 });
            break;
        case 34: // '"'
            drawDialogue("\u661f\u591c\uff1a\u771f\u96be\u5f97\uff0c\u60f3\u4e0d\u5230\u5728\u8fd9\u79cd\u5730\u65b9\u8fd8\u80fd\u9047\u5230\u5176\u5b83\u4eba\u3002#\u661f\u591c\uff1a\u6211\u53eb\u661f\u591c\uff0c\u56e0\u4e3a\u4e00\u8def\u8ffd\u67e5\u9b54\u517d\u800c\u8fdb\u5165\u4e86\u8fd9\u4e2a\u5f02\u7a7a\u95f4\u3002#\u661f\u591c\uff1a\u4f60\u4eec\u770b\u8d77\u6765\u597d\u50cf\u5f88\u5f3a\u7684\u6837\u5b50\uff0c\u80fd\u52a9\u6211\u4e00\u81c2\u4e4b\u529b\u5417\uff1f#\u6ce2\u5c14\uff1a\u6211\u4eec\u4e5f\u662f\u5728\u8ffd\u5bfb\u9b54\u517d\u7684\u4e0b\u843d\uff0c\u65e2\u7136\u5982\u6b64\uff0c\u6211\u4eec\u5c31\u7ed3\u4f34\u540c\u884c\u5427\u3002");
            break;
        case 35: // '#'
            dispatch("GS_MOVE", "DRAW_NOTIFY", "\u661F\u591C\u52A0\u5165!");
            dispatch("GAME_CONTROLLER", "ADD_ACTOR", new Integer(2));
            break;
        case 36: // '$'
            drawDialogue("\u9B54\u517D\uFF1A\u4F60\u4EEC\u8FD9\u4E9B\u9F20\u8F88\uFF0C\u5C45\u7136\u8FFD\u5230\u8FD9\u79CD\u5730\u65B9\u6765\u4E86\u3002#\u9B54\u517D\uFF1A\u4E0D\u8FC7\uFF0C\u6211\u5DF2\u7ECF\u5438\u53D6\u4E86\u739B\u5A1C\u4E4B\u6811\u7684\u795E\u529B\uFF0C\u5728\u8FD9\u91CC\u4F60\u4EEC\u662F\u8D62\u4E0D\u4E86\u6211\u7684\uFF01\uFF01\uFF01");
            break;
        case 37: // '%'
            dispatch("GAME_CONTROLLER", "CHANGE_STATE", new Integer(2));
            break;
        case 38: // '&'
            drawDialogue("\u739B\u5A1C\u4E4B\u6811\uFF1A\u5C11\u5E74\u554A\uFF0C\u611F\u8C22\u4F60\u4EEC\u5B9E\u73B0\u627F\u8BFA\u4E3A\u6211\u627E\u56DE\u4E86\u795E\u5668\uFF0C\u6211\u7684\u529B\u91CF\u5DF2\u7ECF\u5B8C\u5168\u590D\u82CF\u4E86\u3002#\u739B\u5A1C\u4E4B\u6811\uFF1A\u4ECE\u6B64\u4E16\u754C\u7684\u9B54\u7269\u5C06\u4E0D\u4F1A\u518D\u7ED9\u4EBA\u7C7B\u5E26\u6765\u5371\u5BB3\uFF01#\u739B\u8389\u5A1C\uFF1A\u592A\u597D\u4E86\uFF0C\u6CA1\u6709\u4E86\u9B54\u517D\uFF0C\u6211\u4EEC\u4E5F\u53EF\u4EE5\u5B89\u5FC3\u7684\u4EAB\u53D7\u65C5\u884C\u4E86\u3002#\u6CE2\u5C14\uFF1A\u5475\u5475\uFF0C\u7ECF\u5386\u4E86\u8FD9\u4E48\u591A\uFF0C\u6211\u4EEC\u8FD8\u662F\u4F11\u606F\u4E00\u4E0B\u518D\u542F\u7A0B\u5427\u3002#\u6CE2\u5C14\uFF1A\u611F\u8C22\u73A9\u5BB6\u5BF9\u6211\u4EEC\u6E38\u620F\u7684\u652F\u6301\uFF0C\u4E0B\u6B21\u518D\u89C1\uFF01");
            break;
        case 39: // '\''
            // The only event that changes to state 4 instead of 2; it is id 39 at eventIndex 41.
            dispatch("GAME_CONTROLLER", "CHANGE_STATE", new Integer(4));
            break;
        case 23: // '\027'
            drawDialogue("\u6CE2\u5C14\uFF1A.........#\u6CE2\u5C14\uFF1A\u8DD1\u6389\u4E86\uFF0C\u5B8C\u5168\u4E0D\u542C\u6211\u8BF4\u8BDD\uFF0C\u771F\u662F\u4E2A\u4EFB\u6027\u7684\u5C0F\u5B69\uFF01#\u739B\u8389\u5A1C\uFF1A\u548C\u4F60\u5C0F\u65F6\u5019\u5F88\u50CF\u561B\uFF01#\u6CE2\u5C14\uFF1A\u5F00\u4EC0\u4E48\u73A9\u7B11......#\u6CE2\u5C14\uFF1A\u6211\u4EEC\u8D70\u5427\uFF0C\u4E00\u4F1A\u4ED6\u73A9\u7D2F\u4E86\u5C31\u4F1A\u56DE\u5BB6\u5427\u3002");
            dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(0), new Boolean(false) });
            break;
        case 29: // '\035'
            {
            int ai2[] = {2, 3, 2};
            int ai3[] = {2, 1, 4};
            // Reads the actor position to size the middle step of the move.
            int ai1[] = (int[])dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
            // The count becomes 1 plus (8 minus the actor's y). An actor at y 6 gets 3 steps, at y
            // 8 gets 1, and at y 9 gets 0.
            ai3[1] += 8 - ai1[1];
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                ai2, ai3
            });
            break;
            }
        case 20: // '\024'
            int ai5[] = {1, 0};
            int ai6[] = {-1, 11};
            // Reads the actor position so the first move's step count depends on its y.
            int ai7[] = (int[])dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
            // The first count becomes y minus 9. An actor at y 12 moves 3 steps, at y 10 moves 1,
            // and at y 9 moves 0 before the fixed 11-step second move.
            ai6[0] = ai7[1] - 9;
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                ai5, ai6
            });
            break;

        case 1: // '\001'
            {
            Integer integer = new Integer(0);
            int ai[] = { 1, 2, 1, 2 };
            int ai1[] = { 5, 11, 4, 2 };
            dispatch("GS_MOVE", "MOVE_NPC", new Object[] { integer, ai, ai1 });
            dispatch("GS_MOVE", "SET_MAP_FOCUS_NPC_INDEX", new Integer(0));
            break;
            }
        
        default:
            break;
        }
        // Logs the id and its position on every call that passes the guard, including ids with no
        // case.
        System.out.println((new StringBuffer()).append("EventID ").append(i).append(" EventIDIndex ").append(eventIndex)
                .toString());
        // Clearing busy and advancing together lets the next onUpdate test the following event's
        // trigger. It also makes lastEventIndex differ, so the map setup block runs again.
        busy = false;
        eventIndex++;
    }

    /**
     * Works in three stages in order: the map setup when the map or position changes, then the
     * tile blocks and trigger tests, which run only while busy is false.
     */
    protected final void onUpdate() {
        if (guard10 != Checksums.VALUES[10]) {
            return;
        }
        // Any state index other than 0 stops all story processing for this call.
        int sceneId = ((Integer) dispatch("GAME_CONTROLLER", "GET_STATE_INDEX", null)).intValue();
        if (sceneId != 0) {
            // Invalidating both caches forces the setup block to run again once state 0 returns.
            lastMapId = -1;
            lastEventIndex = -1;
            return;
        }
        int mapId = ((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue();
        // Reapplies the settings only when the map or position changes, so the same dispatches are
        // not sent on every call.
        if (lastMapId != mapId || lastEventIndex != eventIndex) {
            int map = ((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue();
            // Thresholds count positions, not ids. eventIndex 7 is the position after id 4 has
            // run, so from then on NPC 0 on map 2 stays hidden whenever that map is loaded.
            if (eventIndex >= 7 && map == 2) {
                dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(0), new Boolean(false) });
            }
            // From eventIndex 14, the point after id 11 has added party member 1, one NPC per map
            // is hidden: NPC 1 on map 3, NPC 2 on map 4 and NPC 4 on map 0.
            if (eventIndex >= 14) {
                switch (map) {
                case 3: // '\003'
                    dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(1), new Boolean(false) });
                    break;
                case 4: // '\004'
                    dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(2), new Boolean(false) });
                    break;
                case 0: // '\0'
                    dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(4), new Boolean(false) });
                    break;
                default:
                    break;
                }
            }
            if (eventIndex >= 19 && map == 4) {
                dispatch("GS_MOVE", "SET_NPC_DIALOGUE_INDEX", new int[] {
                    0, 1
                });
            }
            // Both this test and the one above can match. This one runs second, so from eventIndex
            // 22 on map 4, NPC 0 ends at dialogue index 2.
            if (eventIndex >= 22 && map == 4) {
                dispatch("GS_MOVE", "SET_NPC_DIALOGUE_INDEX", new int[] {
                    0, 2
                });
            }
            // Applies only up to eventIndex 29, the position of id -2. It places NPCs 0 and 1,
            // sets both to dialogue index 1 and hides NPC 2 on map 15.
            if (eventIndex <= 29 && map == 15) {
                dispatch("GS_MOVE", "SET_NPC_POSITION", new int[] {
                    0, 16, 5, 2
                });
                dispatch("GS_MOVE", "SET_NPC_POSITION", new int[] {
                    1, 17, 5, 0
                });
                dispatch("GS_MOVE", "SET_NPC_DIALOGUE_INDEX", new int[] {
                    0, 1
                });
                dispatch("GS_MOVE", "SET_NPC_DIALOGUE_INDEX", new int[] {
                    1, 1
                });
                dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(2), new Boolean(false) });
            }
            if (eventIndex >= 32 && map == 10) {
                dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(0), new Boolean(false) });
            }
            if (eventIndex >= 40 && map == 22) {
                dispatch("GS_MOVE", "SET_NPC_VISIABLE", new Object[] { new Integer(0), new Boolean(false) });
            }
            // The caches are updated only after the settings are applied, so this block runs once
            // per change.
            lastMapId = mapId;
            lastEventIndex = eventIndex;
        }
        // When busy is true, a triggered event is waiting for onStart, so the tile blocks and
        // trigger tests are skipped.
        if (busy) {
            return;
        }
        // Up to eventIndex 22, three tiles on map 0 at x 1 and y 19 to 21 push the actor one step
        // in direction 2 and show a notice.
        if (eventIndex < 23) {
            notifyAtTile(0, 1, 19, 2, "\u73B0\u5728\u6700\u597D\u4E0D\u8981\u51FA\u6751\uFF01");
            notifyAtTile(0, 1, 20, 2, "\u73B0\u5728\u6700\u597D\u4E0D\u8981\u51FA\u6751\uFF01");
            notifyAtTile(0, 1, 21, 2, "\u73B0\u5728\u6700\u597D\u4E0D\u8981\u51FA\u6751\uFF01");
        }
        // Up to eventIndex 31, tile (24, 3) on map 9 is blocked in direction 3.
        if (eventIndex < 32) {
            notifyAtTile(9, 24, 3, 3, "\u5317\u9762\u592A\u5BD2\u51B7\u4E86\uFF01");
        }
        int eventId;
        int ai1[];
        int ai2[];
        int ai3[];
        // Reads the same id that onStart will act on, so the trigger and the action always belong
        // to one entry.
        eventId = ((Integer) eventIds.elementAt(eventIndex)).intValue();
        switch (eventId) {
        default:
            break;
       case -4:
       case -3:
       case -2:
       case -1:
       case 1:
       case 2:
       case 3:
       case 4:
       case 6:
       case 7:
       case 8:
       case 9:
       case 10:
       case 11:
       case 12:
       case 14:
       case 15:
       case 18:
       case 21:
       case 22:
       case 23:
       case 26:
       case 27:
       case 30:
       case 31:
       case 32:
       case 33:
       case 35:
       case 37:
       case 38:
       case 39:
            // These ids need no location: they trigger as soon as NO_RUNNING_EVENT reports true.
            // Otherwise the method returns with busy unchanged and tests again on the next call.
            if (((Boolean)dispatch("GS_MOVE", "NO_RUNNING_EVENT", null)).booleanValue()) {
                busy = true;
            }
            return;
            
            
        case 0: // '\0'
            // Id 0 is the first positive id, at eventIndex 2, and triggers at once.
            busy = true;
            return;

        case 5: // '\005'
            // Triggers only with actor state 0 on map 0. With any other state, control breaks out
            // of the switch, which has the same effect as not triggering.
            if (((Integer)dispatch("GS_MOVE", "GET_ACTOR_STATE", null)).intValue() == 0) {
                if (((Integer)dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 0) {
                    busy = true;
                }
                return;
            }
            break;
        case 13: // '\r'
            ai1 = (int[])dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
            // Triggers only when the actor stands exactly at (14, 9), on whatever map is loaded.
            if (ai1[0] == 14 && ai1[1] == 9) {
                busy = true;
                return;
            }
            break;
        case 16: // '\020'
        case 19: // '\023'
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 4) {
                // busy is known to be false here, so this assignment can only set it. It fires on
                // map 4 while NPC 0 is talking.
                busy = ((Integer) dispatch("GS_MOVE", "GET_IN_TALKING_NPC_ID", null)).intValue() == 0;
                return;
            }
            break;

        case 17: // '\021'
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 11) {
                ai2 = (int[]) dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
                // Parallel coordinate arrays describing a two-row block of eight cells, x 6 to 9
                // and y 10 to 11.
                int[] ai4 = {6, 7, 8, 9, 6, 7, 8, 9};
                int[] ai5 = {10, 10, 10, 10, 11, 11, 11, 11};
                busy = matchesAnyCell(ai2[0], ai2[1], ai4, ai5);
                return;
            }
            break;

        case 20: // '\024'
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 10) {
                ai2 = (int[]) dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
                int[] ai6 = {19, 19, 19};
                int[] ai7 = {9, 10, 11};
                busy = matchesAnyCell(ai2[0], ai2[1], ai6, ai7);
                return;
            }
            break;

        case 24: // '\030'
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 15) {
                // Unlike cases 16, 19 and 34, this fires when any NPC is talking, since only -1 is
                // rejected.
                busy = ((Integer) dispatch("GS_MOVE", "GET_IN_TALKING_NPC_ID", null)).intValue() != -1;
                return;
            }
            break;
        case 25: // '\031'
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 10) {
                ai3 = (int[]) dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
                int[] ai8 = {6, 6};
                int[] ai9 = {4, 5};
                busy = matchesAnyCell(ai3[0], ai3[1], ai8, ai9);
                return;
            }
            break;

        case 28: // '\034'
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 9) {
                ai1 = (int[]) dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
                // There is no return or break here, so control continues into the map-20 test of
                // case 29. On map 9 that test fails and the break keeps the value just computed.
                busy = ai1[0] == 24 && ai1[1] == 4;
            }
        case 29: // '\035'
            // Triggers when the actor stands on map 20 at x 6 with y from 6 to 8.
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 20) {
                ai2 = (int[]) dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
                int[] ai10 = {6, 6, 6};
                int[] ai11 = {6, 7, 8};
                busy = matchesAnyCell(ai2[0], ai2[1], ai10, ai11);
                return;
            }
            break;

        case 34: // '\"'
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 22) {
                busy = ((Integer) dispatch("GS_MOVE", "GET_IN_TALKING_NPC_ID", null)).intValue() == 0;
                return;
            }
            break;

        case 36: // '$'
            // The last case has no break; leaving the switch ends the method.
            if (((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue() == 24) {
                ai2 = (int[]) dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
                int[] ai12 = {6, 7, 8, 9, 6, 7, 8, 9};
                int[] ai13 = {10, 10, 10, 10, 11, 11, 11, 11};
                busy = matchesAnyCell(ai2[0], ai2[1], ai12, ai13);
                return;
            }
            
        }
    }

    /**
     * Blocks one tile. On map mapId, with actor state 0 and the actor exactly at (x, y), it
     * dispatches a one-entry MOVE_ACTOR built from direction and 1, then shows text. Otherwise
     * nothing happens.
     */
    private void notifyAtTile(int mapId, int x, int y, int direction, String text) {
        // With a mismatched guard the tile is not blocked.
        if (guard10 != Checksums.VALUES[10]) {
            return;
        }
        // All three queries run on every call, even when the actor is on another map.
        int currentMap = ((Integer) dispatch("GS_MOVE", "GET_MAP_ID", null)).intValue();
        int actorState = ((Integer) dispatch("GS_MOVE", "GET_ACTOR_STATE", null)).intValue();
        int loc[] = (int[]) dispatch("GS_MOVE", "GET_ACTOR_LOC", null);
        // Every condition must match: the map, actor state 0 and the exact tile. Only then does
        // the actor move one step in the given direction and the text appear as a notice.
        if (currentMap == mapId && actorState == 0 && loc[0] == x && loc[1] == y) {
            dispatch("GS_MOVE", "MOVE_ACTOR", new int[][] {
                new int[] {
                    direction
                }, new int[] {
                    1
                }
            });
            dispatch("GS_MOVE", "DRAW_NOTIFY", text);
        }
    }

    private void drawDialogue(String s) {
        // With a mismatched guard nothing is shown, but onStart still advances eventIndex, so that
        // event's dialogue is skipped.
        if (guard9 != Checksums.VALUES[9]) {
            return;
        }
        // Passes the whole text as one char array with the '#' characters kept, together with the
        // dialog font; any splitting is left to the DRAW_TALKING handler.
        dispatch("GS_MOVE", "DRAW_TALKING", new Object[] { s.toCharArray(), Fonts.DIALOG_FONT });
    }

    /**
     * Treats xs and ys as parallel coordinate arrays and returns true when (x, y) equals any pair.
     * ys must be at least as long as xs, and an empty xs gives false. For example, x 7 and y 11
     * against the case 17 arrays matches at index 5.
     */
    private static boolean matchesAnyCell(int x, int y, int xs[], int ys[]) {
        if (guard10 != Checksums.VALUES[10]) {
            return false;
        }
        // Scans from the last index down; the order does not change the result, because any match
        // returns true.
        for (int k1 = xs.length - 1; k1 >= 0; k1--) {
            if (x == xs[k1] && y == ys[k1]) {
                return true;
            }
        }

        return false;
    }
}
