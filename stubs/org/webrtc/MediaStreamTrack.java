// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    final String kind;
    private volatile boolean enabled = true, disposed;
    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
    public String id() { check(); return id; }
    public boolean enabled() { check(); return enabled; }
    public boolean setEnabled(boolean on) { check(); enabled = on; return true; }
    public void dispose() { check(); disposed = true; }
    private void check() { if (disposed) throw new IllegalStateException("track " + id + " disposed"); }
}
