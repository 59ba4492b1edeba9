/*
 * Drives the game with a loop on its own thread. Each frame turns the recorded key and pointer
 * input into static fields, calls update on the current Screen, then repaints and sleeps so the
 * frame lasts about 100 ms. The LCDUI callbacks (key, pointer, show and hide) only record state
 * for the next frame to read, and paint hands drawing to the Screen chosen by setScreen. Input
 * fields are static and shared with the screens. One-frame flags are cleared after update, so each
 * press or release is seen once.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Raw soft-key codes; mapKeyCode turns the menu code into action 99 and the back code into
     * action 98.
     */
    public static int menuKeyCode = -6;
    public static int backKeyCode = -7;
    private static int frameTime = 100;
    private static Screen screen;
    public static short screenWidth;
    public static short screenHeight;
    public static short initialHeight;
    public static boolean hidden;
    public static boolean stopped;
    public static Graphics graphics;
    public static long frameStartTime;
    public static long frameDuration;
    public static int frameCount;
    /**
     * Per-frame actions, reset at the start of each frame: keyAction and gameAction hold the
     * current key's action, while changedAction and pressAction are non-zero only on the frame a
     * new key code arrives.
     */
    public static int pressAction;
    public static int changedAction;
    public static int gameAction;
    public static int keyAction;
    /**
     * pointerDown and pointerUp last a single frame, while pointerHeld stays true from press until
     * release.
     */
    public static boolean pointerDown;
    public static boolean pointerHeld;
    public static boolean pointerUp;
    public static int pointerX;
    public static int pointerY;
    public static int pressX;
    public static int pressY;
    public static int idleKey = -1;
    public static boolean dragging;
    private static int lastDragX;
    private static int lastDragY;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragOffsetX;
    public static int dragOffsetY;
    private static int lastKeyCode;
    private static int keyCode;
    public static short repeatCount;

    public GameCanvas() {
        // Height is read before full-screen mode is set, so sizeChanged can compare against it.
        initialHeight = (short)this.getHeight();
        this.setFullScreenMode(true);
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
    }

    public final void run() {
        while(!stopped) {
            ++frameCount;

            try {
                frameStartTime = System.currentTimeMillis();
                changedAction = 0;
                pressAction = 0;
                gameAction = 0;
                keyAction = 0;
                // A key code that differs from the last one yields a changedAction, which lets
                // pressAction fire on this frame.
                if (lastKeyCode != keyCode) {
                    lastKeyCode = keyCode;
                    changedAction = this.mapKeyCode(keyCode);
                    repeatCount = 0;
                } else if (keyCode != 0) {
                    ++repeatCount;
                } else {
                    repeatCount = 0;
                }

                keyAction = this.mapKeyCode(keyCode);
                gameAction = this.mapKeyCode(keyCode);
                if (changedAction != 0) {
                    pressAction = this.mapKeyCode(keyCode);
                } else {
                    pressAction = 0;
                }

                // Clearing both codes consumes the press: without a new keyPressed, the next frame
                // sees keyCode 0 and every action becomes 0.
                lastKeyCode = 0;
                keyCode = 0;
                if (screen != null) {
                    screen.update();
                }

                // Pointer edges are cleared only after update has seen them.
                if (pointerDown) {
                    pointerDown = false;
                }

                if (pointerUp) {
                    pointerUp = false;
                }

                if (!hidden) {
                    this.repaint();
                    this.serviceRepaints();
                }

                // For example, 30 ms of work gives a 70 ms pause; frameDuration is measured again
                // so that it includes the pause.
                frameDuration = System.currentTimeMillis() - frameStartTime;
                if (frameDuration < frameTime) {
                    UiHelper.pause(frameTime - frameDuration);
                }
                frameDuration = System.currentTimeMillis() - frameStartTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void setScreen(Screen activeScreen) {
        screen = activeScreen;
    }

    protected final void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        // Size changes are followed only while the height still equals the height measured before
        // full-screen mode, for example when full-screen mode did not change it.
        if (initialHeight == screenHeight) {
            screenWidth = (short)width;
            screenHeight = (short)height;
        }

    }

    public final void paint(Graphics g) {
        if (!hidden) {
            if (screen == null) {
                return;
            }

            graphics = g;
            screen.render(g);
            // Draws a two-line notice at y 20 and y 40 while a non-empty test number is set.
            if (GameMain.testNumber != null && !GameMain.testNumber.equals("")) {
                graphics.setColor(0);
                graphics.drawString("去掉测试号码设置接口后", 0, 20, 0);
                graphics.drawString("此提示自动消失", 0, 40, 0);
            }

        }
    }

    /**
     * Drops any pending key, so a press made before hiding is not delivered later.
     */
    public final void hideNotify() {
        hidden = true;
        keyAction = 0;
        lastKeyCode = 0;
        keyCode = 0;
    }

    public final void showNotify() {
        hidden = false;
        keyAction = 0;
        lastKeyCode = 0;
        keyCode = 0;
    }

    public final void keyPressed(int code) {
        keyCode = code;
    }

    /**
     * For example, -7 maps to 98 and -6 maps to 99; any other code goes through getGameAction,
     * which gives 0 for a key with no game action.
     */
    private int mapKeyCode(int code) {
        if (code == 0) {
            return 0;
        } else if (code == backKeyCode) {
            return 98;
        } else {
            return code == menuKeyCode ? 99 : this.getGameAction(code);
        }
    }

    public final void keyReleased(int code) {
        // The code is cleared only if it is still the latest key, so releasing an older key does
        // not cancel a newer press.
        if (code == keyCode) {
            keyCode = 0;
            lastKeyCode = 0;
        }

    }

    public final void keyRepeated(int code) {
    }

    protected final void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerHeld = true;
        pointerX = x;
        pointerY = y;
        pressX = pointerX;
        pressY = pointerY;
        UiHelper.log(new StringBuffer(")))pressed...").append(" x:").append(pointerX).append(" y:").append(pointerY).toString());
    }

    protected final void pointerReleased(int x, int y) {
        pointerUp = true;
        pointerHeld = false;
        // A release that ends a drag leaves pointerUp false, so the drag is not taken as a tap.
        if (dragging) {
            dragging = false;
            pointerUp = false;
        }

        UiHelper.log(new StringBuffer("released...").append(" x:").append(x).append(" y:").append(y).toString());
        pointerX = x;
        pointerY = y;
        pressX = pointerX;
        pressY = pointerY;
    }

    protected final void pointerDragged(int x, int y) {
        // On the first drag event, the start point and the offset are the press point; later
        // events set the offset to the previous drag position, so it holds the point before the
        // latest move.
        if (!dragging) {
            dragStartX = pressX;
            dragOffsetX = dragStartX;
            dragStartY = pressY;
            dragOffsetY = dragStartY;
            UiHelper.log(new StringBuffer(")))dragStartX...").append(" x:").append(dragStartX).append(" dragStartY:").append(dragStartY).append(" pointX:").append(pointerX).append("  pointY:").append(pointerY).toString());
        } else {
            dragOffsetX = lastDragX;
            dragOffsetY = lastDragY;
        }

        lastDragX = x;
        lastDragY = y;
        // Dragging starts once UiHelper.isSmallDrag rejects the distance from the press point;
        // until then, a release still counts as a tap.
        if (!dragging && !UiHelper.isSmallDrag(x, y, pressX, pressY)) {
            dragging = true;
        }

    }
}
