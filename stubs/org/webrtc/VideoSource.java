// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {};
    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() {}
}
