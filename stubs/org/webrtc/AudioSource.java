// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
