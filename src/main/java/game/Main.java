/*
 * Application root that creates one shared GameScreen on first request and, for the continue
 * prompt, clears the screen to black and draws the logo at its centre.
 */
package game;

import com.calvotor.mobile.framework.MFMain;

import unnamed.CanvasGraphics;

public class Main extends MFMain
{
  private static GameScreen mGameEngine;

  public final GameScreen createRootScreen()
  {
    // The field is static, so later calls reuse the same screen.
    if (mGameEngine == null)
    {
      mGameEngine = new GameScreen(this);
    }

    return mGameEngine;
  }

  public final void drawContinuePrompt(CanvasGraphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
    GameScreen.drawLogo(graphics, GameScreen.HALF_WIDTH, GameScreen.HALF_HEIGHT, 3);
  }

  public final boolean isContinuePressed()
  {
    return super.isContinuePressed();
  }
}
