// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class SurfaceTextureHelper {
    /**
     * Unlike WebRTC, starts no thread.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) { return new SurfaceTextureHelper(); }
    public void dispose() {}
}
