// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class EglBase {
    public interface Context {}
    private final Context context = new Context() {};
    private boolean released;
    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() {
        if (released) throw new IllegalStateException("EglBase released");
        return context;
    }
    public void release() { released = true; }
}
