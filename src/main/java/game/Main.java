package game;

import com.calvotor.mobile.framework.MFMain;

import unnamed.CanvasGraphics;

public class Main extends MFMain
{
  private static GameScreen mGameEngine;

  private Main mThis;

  public final GameScreen createRootScreen()
  {
    mThis = this;

    if (mGameEngine == null)
    {
      mGameEngine = new GameScreen(mThis);
    }

    return mGameEngine;
  }

  public final void drawContinuePrompt(CanvasGraphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    GameScreen.drawLogo(graphics, 120, 160, 3);
  }

  public final boolean checkLicense()
  {
    return super.checkLicense();
  }
}
