// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class EglBase {
    public interface Context {}
    private final Context context = new Context() {};
    /**
     * Unlike WebRTC, creates no EGL context.
     */
    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
    public void release() {}
}
