/*
 * Holds the party's gold and a bag of item stacks, each an int pair of item id and count kept in
 * insertion order. Ids are resolved against a shared table of 42 definitions that the constructor
 * fills. Ids fall into contiguous category ranges given by getItemCategory and getFirstId, and the
 * category queries walk the bag in order, counting only entries of the wanted category. toBytes
 * and fromBytes turn gold and the bag into a compact byte layout and back. getValue exposes counts
 * and gold through ResourceProvider, which SceneNode's digit images read on every paint.
 */
package app.battle;

import app.Fonts;
import app.GameTexts;
import app.core.ResourceProvider;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Inventory extends ResourceProvider implements GameTexts{
	/**
	 * Static, so it is shared by every Inventory; it stays empty until the first constructor call,
	 * so getItemDef returns null for every id before then.
	 */
	private static final Hashtable ITEM_DEFS = new Hashtable();

	/**
	 * Each element is an int[2] of {item id, count}; addItem keeps one entry per id, while
	 * fromBytes appends entries exactly as read.
	 */
	private final Vector bag;
	private int gold;

	public Inventory() {
		bag = new Vector();

		// Every construction puts the same 42 entries again, replacing earlier ones under equal
		// Integer keys; each key equals the first argument of its Skill.
		ITEM_DEFS.put(new Integer(0), new Skill(0, 30, 0, "\u590d\u82cf\u836f", "\u590d\u6d3b\u4e00\u540d\u6210\u5458"));

		ITEM_DEFS.put(new Integer(1), new Skill(1, 15, 0, "\u7518\u9732", "\u6062\u590d\u4f53\u529b40\u70b9"));

		ITEM_DEFS.put(new Integer(2), new Skill(2, 60, 0, "\u6c34\u84ee\u82b1", "\u6062\u590d\u4f53\u529b180\u70b9"));

		ITEM_DEFS.put(new Integer(3), new Skill(3, 25, 0, "\u7cbe\u679c", "\u6062\u590d\u9b54\u529b30\u70b9"));

		ITEM_DEFS.put(new Integer(4), new Skill(4, 80, 0, "\u706b\u82a6\u8349", "\u6062\u590d\u9b54\u529b100\u70b9"));

		ITEM_DEFS.put(new Integer(5), new Skill(5, 250, 0, "\u96ea\u83b2\u82b1", "\u6062\u590d\u4f53\u529b\u9b54\u529b200\u70b9"));

		ITEM_DEFS.put(new Integer(6), new Skill(6, 0, 0, "\u739b\u5a1c\u679c", "\u80fd\u589e\u5f3a\u4f53\u8d28\u7684\u795e\u679c"));

		ITEM_DEFS.put(new Integer(7), new Skill(7, 20, 0, "\u5e03\u5e3d", "\u666e\u901a\u7684\u5e3d\u5b50"));

		ITEM_DEFS.put(new Integer(8), new Skill(8, 40, 0, "\u76ae\u5e3d", "\u76ae\u9769\u5236\u7684\u5e3d\u5b50"));

		ITEM_DEFS.put(new Integer(9), new Skill(9, 110, 0, "\u94a2\u76d4", "\u7cbe\u94a2\u6253\u9020\u7684\u5934\u76d4"));

		ITEM_DEFS.put(new Integer(10), new Skill(10, 200, 0, "\u6708\u5149\u62a4\u989d", "\u7cbe\u7075\u9057\u7559\u4e0b\u6765\u7684\u5b9d\u7269"));

		ITEM_DEFS.put(new Integer(11), new Skill(11, 30, 0, "\u94c1\u528d", "\u653b\u51fb\u529b\u4e00\u822c\u7684\u5251"));

		ITEM_DEFS.put(new Integer(12), new Skill(12, 70, 0, "\u94a2\u528d", "\u7cbe\u94a2\u6253\u9020\u7684\u5927\u5251"));

		ITEM_DEFS.put(new Integer(13), new Skill(13, 150, 0, "\u900d\u9065\u528d", "\u524a\u94c1\u5982\u6ce5\u7684\u5b9d\u5251"));

		ITEM_DEFS.put(new Integer(14), new Skill(14, 200, 0, "\u6708\u5149\u5b9d\u5200", "\u7cbe\u7075\u9057\u7559\u4e0b\u6765\u7684\u5b9d\u7269"));

		ITEM_DEFS.put(new Integer(15), new Skill(15, 25, 0, "\u5e03\u8863", "\u5e06\u5e03\u5236\u7684\u8f7b\u4fbf\u5916\u8863"));

		ITEM_DEFS.put(new Integer(16), new Skill(16, 60, 0, "\u76ae\u7532", "\u80fd\u6709\u6548\u62b5\u6321\u654c\u4eba\u653b\u51fb"));

		ITEM_DEFS.put(new Integer(17), new Skill(17, 140, 0, "\u75be\u98ce\u8863", "\u5916\u5f62\u65f6\u5c1a\u7684\u98ce\u8863"));

		ITEM_DEFS.put(new Integer(18), new Skill(18, 200, 0, "\u6708\u5149\u6218\u70ae", "\u7cbe\u7075\u9057\u7559\u4e0b\u6765\u7684\u5b9d\u7269"));

		ITEM_DEFS.put(new Integer(19), new Skill(19, 20, 0, "\u5e03\u978b", "\u666e\u901a\u7684\u5e03\u978b"));

		ITEM_DEFS.put(new Integer(20), new Skill(20, 50, 0, "\u76ae\u978b", "\u76ae\u9769\u5236\u7684\u978b\u5b50"));

		ITEM_DEFS.put(new Integer(21), new Skill(21, 150, 0, "\u75be\u98ce\u9774", "\u5916\u5f62\u65f6\u5c1a\u7684\u9774\u5b50"));

		ITEM_DEFS.put(new Integer(22), new Skill(22, 200, 0, "\u6708\u5149\u9774", "\u7cbe\u7075\u9057\u7559\u4e0b\u6765\u7684\u5b9d\u7269"));

		ITEM_DEFS.put(new Integer(23), new Skill(23, 60, 0, "\u7ea2\u7cfb\u5e26", "\u6234\u5728\u624b\u8155\u4e0a\u7684\u7ef8\u5e26"));

		ITEM_DEFS.put(new Integer(24), new Skill(24, 130, 0, "\u739b\u7459\u540a\u9970", "\u5b9d\u77f3\u5236\u6210\u7684\u9970\u54c1"));

		ITEM_DEFS.put(new Integer(25), new Skill(25, 225, 0, "\u5b9d\u7389\u956f\u5b50", "\u80fd\u589e\u5f3a\u7cbe\u795e\u7684\u5b9d\u7269"));

		ITEM_DEFS.put(new Integer(26), new Skill(26, 400, 0, "\u6708\u5149\u5b9d\u77f3", "\u7cbe\u7075\u9057\u7559\u4e0b\u6765\u7684\u5b9d\u7269"));

		ITEM_DEFS.put(new Integer(27), new Skill(27, 0, 6, "\u706b\u7130", "\u521d\u7d1a\u706b\u7130\u9b54\u6cd5"));

		ITEM_DEFS.put(new Integer(28), new Skill(28, 0, 10, "\u7ea2\u83b2\u706b", "\u53ec\u5524\u7099\u70ed\u7684\u7ea2\u83b2\u706b"));

		ITEM_DEFS.put(new Integer(29), new Skill(29, 0, 30, "\u66b4\u5f39", "\u5927\u8303\u56f4\u7684\u7206\u70b8\u9b54\u6cd5"));

		ITEM_DEFS.put(new Integer(30), new Skill(30, 0, 40, "\u9668\u843d", "\u4ece\u5929\u800c\u964d\u7684\u9668\u77f3"));

		ITEM_DEFS.put(new Integer(31), new Skill(31, 0, 8, "\u98d3\u98ce", "\u9a71\u8d70\u90aa\u6076\u7684\u9f99\u5377\u98ce"));

		ITEM_DEFS.put(new Integer(32), new Skill(32, 0, 26, "\u51b0\u7075", "\u80fd\u591f\u77ac\u95f4\u51bb\u7ed3\u4e00\u5207"));

		ITEM_DEFS.put(new Integer(33), new Skill(33, 0, 20, "\u95ea\u9e23", "\u9ad8\u7ea7\u95ea\u7535\u9b54\u6cd5"));

		ITEM_DEFS.put(new Integer(34), new Skill(34, 0, 45, "\u5929\u96f7", "\u5927\u8303\u56f4\u7684\u96f7\u9b54\u6cd5"));

		ITEM_DEFS.put(new Integer(35), new Skill(35, 0, 20, "\u590d\u6d3b", "\u590d\u6d3b\u4e00\u540d\u6210\u5458"));

		ITEM_DEFS.put(new Integer(36), new Skill(36, 0, 60, "\u6551\u8d4e", "\u590d\u6d3b\u5168\u4f53\u6210\u5458"));

		ITEM_DEFS.put(new Integer(37), new Skill(37, 0, 15, "\u6cbb\u6108", "\u6062\u590d\u4f53\u529b50\u70b9"));

		ITEM_DEFS.put(new Integer(38), new Skill(38, 0, 30, "\u5723\u6108", "\u6062\u590d\u5168\u4f53\u4f53\u529b200\u70b9"));

		ITEM_DEFS.put(new Integer(39), new Skill(39, 0, 20, "\u6025\u901f", "\u589e\u52a0\u884c\u52a8\u901f\u5ea6"));

		ITEM_DEFS.put(new Integer(40), new Skill(40, 0, 20, "\u6218\u795e", "\u589e\u52a0\u653b\u51fb\u529b"));

		ITEM_DEFS.put(new Integer(41), new Skill(41, 0, 20, "\u94c1\u58c1", "\u589e\u52a0\u9632\u5fa1\u529b"));

		// Starting gold for a new inventory; fromBytes overwrites it.
		gold = 20;
	}

	public final int getGold() { return gold; }
	/**
	 * No range check; toBytes keeps all 32 bits.
	 */
	public final void addGold(int amount) { gold += amount; }

	// Count of the indx-th item of category 0, or the gold for a negative index
	public final int getValue(int indx) {

		if(indx >= 0)
			return getCountOfCategory(0, indx);

		return getGold();
	}

	/**
	 * Returns null for ids outside 0 to 41, or before any Inventory has been constructed.
	 */
	public static Skill getItemDef(int item) {
		return (Skill)ITEM_DEFS.get(new Integer(item));
	}

	// First item id of a category, -1 for an unknown category
	public static int getFirstId(int category) {
		int sum = 0;
		// Cases fall through, so each one adds the sizes of the ranges below it: 4 gives
		// 8+20+7=35, 2 and 3 give 20+7=27, 1 gives 7 and 0 gives 0. These match the bounds in
		// getItemCategory.
		switch(category){
		case 4:
			sum += 8;
		case 2:
		case 3:
			sum += 20;
		case 1:
			sum += 7;
		case 0:
			break;
		default:
			return -1;
		}
		return sum;
	}

	// Category of an item id, -1 if out of range; category 2 has no items
	public static int getItemCategory(int item) {
		// Bounds are tested in ascending order, so 30 fails the tests for 7 and 27 and returns 3;
		// negative ids return 0.
		if(item < 7)
			return 0;
		if(item < 27)
			return 1;
		if(item < 27)
			return 2;
		if(item < 35)
			return 3;
		if(item < 42)
			return 4;
		return -1;
	}

	public static int getEquipSlot(int item) {

		int category = getItemCategory(item);
		// Only ids 7 to 26 pass; every other id returns -1 before the slot table is read.
		if(category != 1)
			return -1;

		// Subtracts 7 so that item 7 becomes index 0. The result is the first slot whose running
		// total of EQUIP_SLOT_SIZES exceeds that index, or -1 if none does.
		item -= getFirstId(1);

		for(int i = 0, sum = 0; i < Fonts.EQUIP_SLOT_SIZES.length; i++){
			sum += Fonts.EQUIP_SLOT_SIZES[i];
			if(item < sum)
				return i;
		}

		return -1;
	}

	public final void addItem(int item) {
		// Searches from the end; on a match only the count grows, so the entry keeps its place in
		// the bag and in the order toBytes writes.
		for(int i = bag.size()-1; i >= 0; i--){
			int[] entry = (int[])bag.elementAt(i);
			if(entry[0] == item){
				entry[1]++;
				return;
			}
		}

		bag.addElement(new int[]{item, 1});
	}

	public final boolean removeItem(int item) {
		for(int i = bag.size()-1; i >= 0; i--){
			int[] entry = (int[])bag.elementAt(i);
			// Returns true only when the last unit is taken and the entry deleted; a decrement
			// that leaves a count above zero returns false, as does an absent id. With count 2,
			// the first call leaves 1 and returns false, and the second removes the entry and
			// returns true.
			if(entry[0] == item && entry[1] >= 1){
				if(--entry[1] == 0){
					bag.removeElementAt(i);
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public final int getItemCount() { return bag.size(); }

	/**
	 * slot is a bag position, not an item id; positions shift down after removeItem deletes an
	 * entry, and an out-of-range slot makes elementAt throw.
	 */
	public final Skill getSlotDef(int slot) {
		int[] entry = (int[])bag.elementAt(slot);
		return (Skill)ITEM_DEFS.get(new Integer(entry[0]));
	}

	public final int getSlotCount(int slot) {
		int[] entry = (int[])bag.elementAt(slot);
		return entry[1];
	}

	private int getSlotId(int slot) {
		int[] entry = (int[])bag.elementAt(slot);
		return entry[0];
	}

	/**
	 * Counts distinct entries, not units: two stacks in category 3 give 2 whatever their counts
	 * are.
	 */
	public final int countCategory(int category) {
		int count = 0;
		for(int i = 0; i < bag.size(); i++){
			int item = getSlotId(i);
			if(getItemCategory(item) == category)
				count++;
		}
		return count;
	}

	/**
	 * Returns the item id, not the slot, of the item_indx-th entry in this category. For a bag of
	 * ids 1, 27, 3 and category 0, index 1 yields 3 and index 2 yields -1.
	 */
	public final int findSlotOfCategory(int category, int item_indx) {
		for(int i = 0; i < bag.size(); i++){
			int item = getSlotId(i);
			if(getItemCategory(item) == category){
				if(item_indx-- == 0)
					return item;
			}
		}
		return -1;
	}

	/**
	 * Same walk as findSlotOfCategory, but it returns the count and gives 0 rather than -1 when
	 * the index passes the last match, so getValue shows 0 for an empty position.
	 */
	public final int getCountOfCategory(int category, int item_indx) {
		for(int i = 0; i < bag.size(); i++){
			int item = getSlotId(i);
			if(getItemCategory(item) == category){
				if(item_indx-- == 0)
					return getSlotCount(i);
			}
		}
		return 0;
	}

	public final Skill findDefInCategory(int category, int item_indx) {
		for(int i = 0; i < bag.size(); i++){
			int item = getSlotId(i);
			if(getItemCategory(item) == category){
				if(item_indx-- == 0)
					return getItemDef(getSlotId(i));
			}
		}
		return null;
	}

	// Layout: gold (4 bytes, little endian), then per slot: item id (1 byte), count (2 bytes)
	public final byte[] toBytes() {
		// The size is 4 bytes plus 3 per slot, so 4 slots take 16 bytes.
		byte[] result = new byte[4+(3*bag.size())];
		// Gold is written low byte first, matching the shifts fromBytes reads it with.
		result[0] = (byte)gold;
		result[1] = (byte)(gold >> 8);
		result[2] = (byte)(gold >> 16);
		result[3] = (byte)(gold >> 24);
		int offset = 4;
		for(Enumeration e = bag.elements(); e.hasMoreElements(); offset += 3){
			int[] item = (int[])e.nextElement();
			// Only the low 8 bits of the id and the low 16 bits of the count are stored.
			result[offset] = (byte)item[0];
			result[offset+1] = (byte)item[1];
			result[offset+2] = (byte)(item[1] >> 8);
		}
		return result;
	}

	public final void fromBytes(byte[] data, int offset) {
		// The offset++ expressions run left to right, so the low byte is read first.
		gold = (int)((data[offset++] & 0x00FF) | ((data[offset++] & 0x00FF) << 8) | ((data[offset++] & 0x00FF) << 16) | (data[offset++] << 24));
		// The old bag is dropped before reading. Every byte after the four gold bytes is read as
		// 3-byte entries up to data.length, so the array must end at the last entry, as toBytes
		// output does; a trailing partial entry makes data[offset+1] or data[offset+2] throw.
		bag.removeAllElements();
		while(offset < data.length){
			byte item = data[offset];
			int count = (int)((data[offset+1] & 0x00FF) | (data[offset+2] << 8));
			// Entries are appended without merging, so duplicate ids in data stay as separate
			// stacks, and addItem then grows the last of them.
			bag.addElement(new int[]{item, count});
			offset += 3;
		}
	}
}
