package game;

public interface Layout {
    int width = 240;
    int height = 320;
    String[] credits = Text.labelList;
    String[][] helpPages = Text.tables;
    int[] volumeLevels = {16, 48, 74};
}
