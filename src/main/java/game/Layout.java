/*
 * Constant screen size, text tables and volume levels.
 */
package game;

public interface Layout {
    int width = 240;
    int height = 320;
    String[] credits = Text.CREDITS;
    String[][] helpPages = Text.HELP_PAGES;
    int[] volumeLevels = {16, 48, 74};
}
