// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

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
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("initialize was not called");
            return new PeerConnectionFactory();
        }
    }
    private static volatile boolean initialized;
    private boolean disposed;
    public static void initialize(InitializationOptions options) { initialized = true; }
    public static Builder builder() { return new Builder(); }
    public AudioSource createAudioSource(MediaConstraints c) { check(); return new AudioSource(c); }
    public AudioTrack createAudioTrack(String id, AudioSource s) { check(); return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { check(); return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource s) { check(); return new VideoTrack(id); }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration c, PeerConnection.Observer o) {
        check(); return new PeerConnection(c, o);
    }
    public void dispose() { disposed = true; }
    private void check() { if (disposed) throw new IllegalStateException("factory disposed"); }
}
