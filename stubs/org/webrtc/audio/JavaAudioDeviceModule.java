// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public static class Builder {
        /**
         * Settings are dropped and builds share one module, unlike WebRTC.
         */
        private final JavaAudioDeviceModule adm = new JavaAudioDeviceModule();
        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return adm; }
    }
    public static Builder builder(Context context) { return new Builder(); }
    public void release() {}
}
