// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import java.util.List;

public class RtpSender {
    final String kind, trackId;
    final List<String> streamIds;
    private volatile MediaStreamTrack track;
    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        kind = track.kind; trackId = track.id(); this.streamIds = List.copyOf(streamIds); this.track = track;
    }
    public boolean setTrack(MediaStreamTrack t, boolean takeOwnership) {
        if (t != null && !t.kind.equals(kind)) return false;
        track = t;
        return true;
    }
}
