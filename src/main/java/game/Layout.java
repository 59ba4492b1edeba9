package game;

public interface Layout {
    int WIDTH = 240;
    int HEIGHT = 320;
    String[] LABELS = Text.labelList;
    String[][] TEXT_TABLES = Text.tables;
    int[] OFFSETS = {16, 48, 74};
}
