package game;

public final class LevelFlags {
    public static int levelA = 1;
    public static int levelB = 1;
}
