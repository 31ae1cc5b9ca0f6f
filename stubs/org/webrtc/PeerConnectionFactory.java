// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Builder settings and initialization options are dropped here, and initialize loads nothing; in
 * WebRTC, initialize must run before a factory can be built.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
    public static class Builder {
        public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) { return this; }
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory f) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory f) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }
    public AudioSource createAudioSource(MediaConstraints c) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource s) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource s) { return new VideoTrack(id); }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration c, PeerConnection.Observer o) {
        return new PeerConnection(c, o);
    }
    public void dispose() {}
}
