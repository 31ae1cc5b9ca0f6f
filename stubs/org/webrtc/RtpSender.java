// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import java.util.List;

public class RtpSender {
    final String kind, trackId;
    final List<String> streamIds;
    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        kind = track.kind; trackId = track.id(); this.streamIds = List.copyOf(streamIds);
    }
    /**
     * Checks kind only; unlike WebRTC, it never swaps tracks.
     */
    public boolean setTrack(MediaStreamTrack t, boolean takeOwnership) {
        return t == null || t.kind.equals(kind);
    }
}
