// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id, "video"); }
}
