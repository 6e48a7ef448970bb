package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Honours tables of 5 (label, value) slots, kept in the "hiscore" record store
 * (GameApp.loadHiscores / saveAll). Table 2 holds the best breaks: slot i goes
 * with replay record 5 + i, so slots are never sorted.
 */
public final class ItemTable {
	/**
	 * Static, so shared by every instance: any put sets it, any save clears it.
	 */
	public static boolean dirty = false;
	private String[][] labels;
	private int[][] values;

	public ItemTable(int nTables) {
		labels = new String[nTables][5];
		values = new int[nTables][5];
		for (int t = 0; t < nTables; t++) {
			for (int i = 0; i < 5; i++) {
				// Empty, not null, so save can write untouched slots.
				labels[t][i] = "";
			}
		}
	}

	/** Fills tables 0..n-1 with the names and their row of scores. */
	public final void fill(int n, String[] names, int[][] scores) {
		for (int t = 0; t < n; t++) {
			for (int i = 0; i < 5; i++) {
				labels[t][i] = names[i];
				values[t][i] = scores[t][i];
			}
		}
	}

	public final int getSize(int t) {
		return values[t].length;
	}

	public final int getValue(int t, int i) {
		return values[t][i];
	}

	public final String getLabel(int t, int i) {
		return labels[t][i];
	}

	/** The slot for a new entry: the first empty one, else the lowest. */
	public final int slotForNewEntry(int t) {
		int slot = 0;
		for (int i = 0; i < values[t].length; i++) {
			// A value of 0 or less counts as empty and is returned at once, even past a lower
			// value seen earlier.
			if (values[t][i] <= 0) {
				return i;
			}
			// Strict less-than keeps the earliest of equal lowest slots.
			if (values[t][i] < values[t][slot]) {
				slot = i;
			}
		}
		return slot;
	}

	/** The lowest value; 0 while a slot is empty. */
	public final int lowest(int t) {
		return values[t][slotForNewEntry(t)];
	}

	public final void put(int t, int i, int value) {
		values[t][i] = value;
		dirty = true;
	}

	public final void put(int t, int i, String label) {
		labels[t][i] = label;
		dirty = true;
	}

	public final void load(DataInputStream dis) throws IOException {
		for (int t = 0; t < values.length; t++) {
			for (int i = 0; i < 5; i++) {
				labels[t][i] = dis.readUTF();
				values[t][i] = dis.readInt();
			}
		}
	}

	/**
	 * Label then value per slot, table by table; load must read the same order.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		for (int t = 0; t < values.length; t++) {
			for (int i = 0; i < 5; i++) {
				dos.writeUTF(labels[t][i]);
				dos.writeInt(values[t][i]);
			}
		}
		dirty = false;
	}
}
