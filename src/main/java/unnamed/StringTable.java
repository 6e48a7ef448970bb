package unnamed;

public final class StringTable {
    // Index into the current string table.
    public static int index = -1;
    // Array of string table data.
    public static String[] strings;

    /**
     * Throws until index is set, since -1 is out of bounds.
     */
    public static final String current() {
        return strings[index];
    }
}
