/*
 * Acts as the MIDlet entry point: the constructor builds the game canvas on this MIDlet's display
 * and starts it, and pauseApp forwards to that canvas. startApp and destroyApp are empty, so the
 * game runs from construction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

    //################################################################ MIDlet メソッド始まり ################################################################
public final class kengo2_p3 extends MIDlet {
    static kengo2_p3 me;

    private GameCanvas myCanvas;

    /* コンストラクタ */
    public kengo2_p3(){
        // The canvas is created here, not in startApp, because MIDP also calls startApp on every
        // resume.
        try {
            myCanvas = new GameCanvas(Display.getDisplay(this), this);
            myCanvas.start();
        } catch (Exception e) {
        }
    }

            /* 一時停止メソッド */
    protected void pauseApp() {
        // The repaint comes after pause so the screen redraws once the canvas is paused.
        myCanvas.pause();
        myCanvas.repaint();
    }

            /* 復旧（常に呼び出される）メソッド */
    protected void startApp() throws MIDletStateChangeException {
    }

            /* アプリの終了 */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    //################################################################ MIDlet メソッド終り ################################################################
}
