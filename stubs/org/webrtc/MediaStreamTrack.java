// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    final String kind;
    private volatile boolean enabled = true;
    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
    public String id() { return id; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean on) { enabled = on; return true; }
    public void dispose() {}
}
