/*
 * Holds the mission and area a game starts from, both 1 by default.
 */
package game;

public final class LevelFlags {
    public static int startMission = 1;
    public static int startArea = 1;
}
