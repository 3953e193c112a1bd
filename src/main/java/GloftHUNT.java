import javax.microedition.midlet.MIDlet;

public final class GloftHUNT extends MIDlet {
    public static GloftHUNT instance;
    private GameState canvas;

    public GloftHUNT() {
        GloftHUNT.instance = this;
    }

    protected final void startApp() {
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

    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
