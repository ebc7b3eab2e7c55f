/**
 * Holds sixteen boolean flags in one array, all false at creation.
 */
class FlagTable {
    boolean[] flags = new boolean[16];
}
