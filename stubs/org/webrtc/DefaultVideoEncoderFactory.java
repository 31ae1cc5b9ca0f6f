// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264High) {}
}
