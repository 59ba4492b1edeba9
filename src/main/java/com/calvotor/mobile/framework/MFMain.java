/*
 * Base MIDlet that passes the three MIDP lifecycle callbacks to AppLifecycle and keeps the first
 * started instance in a static field for global access. Subclasses supply the game's root
 * GameScreen. It also offers a pair of helpers for a "press to continue" screen: one polls the
 * confirm key and the other paints the prompt.
 */
package com.calvotor.mobile.framework;

import game.GameScreen;

import javax.microedition.midlet.MIDlet;

import unnamed.AppLifecycle;
import unnamed.CanvasGraphics;
import unnamed.KeyState;

/**
 * MFMain - 应用主类
 * 
 * 继承 MIDlet 并管理应用程序的生命周期。
 * 具体游戏主类继承此类并实现 createRootScreen() 方法。
 */
public abstract class MFMain extends MIDlet {
    
    /**
     * 应用实例
     */
    private static MFMain instance;
    
    /**
     * 创建根屏幕
     * 
     * @return 游戏主引擎
     */
    public abstract GameScreen createRootScreen();
    
    /**
     * 获取应用实例
     * 
     * @return MFMain 实例
     */
    public static MFMain getInstance() {
        // Null until startApp has run once.
        return instance;
    }
    
    /**
     * 应用销毁回调
     * 
     * @param unconditional 是否强制销毁
     */
    public void destroyApp(boolean unconditional) {
        AppLifecycle.shutdown();
        System.gc();
    }
    
    /**
     * 应用暂停回调
     */
    public void pauseApp() {
        AppLifecycle.suspend();
    }
    
    /**
     * 应用启动/恢复回调，仅在首次启动时初始化
     */
    public void startApp() {
        // MIDP calls startApp again on each resume after pauseApp, so only the first call records
        // the instance and starts the lifecycle.
        if (instance == null) {
            instance = this;
            AppLifecycle.start();
        }
    }
    
    /**
     * 查询确认键（KeyState 2113：确认、5 键或左软键）是否按下，按下即离开继续提示
     * 
     * @return 是否按下
     */
    public boolean isContinuePressed() {
        if (KeyState.pressed(2113)) {
            return true;
        }
        return false;
    }
    
    /**
     * 绘制继续提示
     * 
     * @param g 图形上下文
     */
    public void drawContinuePrompt(CanvasGraphics g) {
        // 清屏
        g.setClip(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        // The clip and fill cover the whole screen, so nothing from the previous frame shows
        // behind the prompt.
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
        
        // 绘制提示文字
        g.setFont(0);
        g.setColor(16777215);
        g.drawString("按确认键继续", GameScreen.HALF_WIDTH, GameScreen.HALF_HEIGHT, 3);
        
        // 软键提示
        g.drawString("确认", 0, GameScreen.SCREEN_HEIGHT, 36);
    }
}
