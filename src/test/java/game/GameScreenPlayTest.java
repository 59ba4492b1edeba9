package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, driven through GameScreen's own update/paint, reaches play with soldier, enemy and bullet in the one sprite list. */
public class GameScreenPlayTest {
    @Test
    public void newGameReachesPlayWithSoldierEnemyAndBulletInOneList() throws Exception {
        PlayHarness.start(new byte[] {1, 0});
        PlayHarness.toMainMenu();
        PlayHarness.toPlay();

        boolean soldier = false, enemy = false, bullet = false;
        for (int i = 0; i < 600 && !(soldier && enemy && bullet); i++) {
            PlayHarness.frames(1, i % 2 == 0 ? PlayHarness.FIRE : PlayHarness.RIGHT);
            soldier = enemy = bullet = false;
            for (Sprite s = GameScreen.objectList.next; s != GameScreen.objectList; s = s.next) {
                soldier |= s == GameScreen.soldier;
                enemy |= s instanceof Ship && s.status > 0;
                bullet |= s instanceof UnitActor && s.status > 0 && s.owner == GameScreen.soldier;
            }
        }
        assertTrue("soldier in the sprite list", soldier);
        assertTrue("an enemy in the sprite list", enemy);
        assertTrue("a bullet of the soldier in the sprite list", bullet);
    }
}
