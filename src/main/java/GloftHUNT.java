import javax.microedition.midlet.MIDlet;

public final class GloftHUNT extends MIDlet {
    public static GloftHUNT instance;
    private GameState canvas;

    public GloftHUNT() {
        GloftHUNT.instance = this;
    }

    protected final void startApp() {
        // The first start builds the canvas; any later start, after pauseApp, resumes that same
        // canvas rather than making a second one.
        if (this.canvas == null) {
            this.canvas = new GameState();
        }
        else {
            this.canvas.resume();
        }
    }

    protected final void pauseApp() {
        this.canvas.hideNotify();
        GameState.pause();
    }

    // The phone closes the game: save and end the loop. The loop calls this when it ends, and then
    // tells the phone only if the game ended itself (EXIT).
    public final void destroyApp(final boolean unconditional) {
        if (GameState.state != 0) {
            synchronized (this.canvas) {
                GameState.stopMusicAndSave();
                GameState.setState(0);
            }
            // With canvas null, the loop's own later call finds state 0 and a null canvas, so a
            // close by the phone never reaches notifyDestroyed.
            this.canvas = null;
        }
        else if (this.canvas != null) {
            this.notifyDestroyed();
        }
    }
}
