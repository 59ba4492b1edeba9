package game;

import com.calvotor.mobile.framework.MFMain;

import unnamed.CanvasGraphics;

public class Main extends MFMain
{
  private static Engine mGameEngine;

  private Main mThis;

  public final Engine createRootScreen()
  {
    mThis = this;

    if (mGameEngine == null)
    {
      mGameEngine = new Engine(mThis);
    }

    return mGameEngine;
  }

  public final void drawContinuePrompt(CanvasGraphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    Engine.drawSprite(graphics, 120, 160, 3);
  }

  public final boolean checkLicense()
  {
    return super.checkLicense();
  }
}
