// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid, sdp;
    public final int sdpMLineIndex;
    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp;
    }
}
