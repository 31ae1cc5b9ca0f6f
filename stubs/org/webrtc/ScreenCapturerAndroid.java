// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
    public final MediaProjection.Callback callback;
    public volatile int width, height, framerate;
    public volatile boolean capturing;
    private boolean initialized, disposed;
    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) { this.callback = callback; }
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        check(false); initialized = observer != null;
    }
    public void startCapture(int width, int height, int framerate) {
        check(true); changeCaptureFormat(width, height, framerate); capturing = true;
    }
    public void changeCaptureFormat(int width, int height, int framerate) {
        check(true); this.width = width; this.height = height; this.framerate = framerate;
    }
    // Stopping ends the media projection, which reports onStop to its callback.
    public void stopCapture() {
        check(true);
        if (capturing) { capturing = false; callback.onStop(); }
    }
    public void dispose() { disposed = true; }
    private void check(boolean needInit) {
        if (disposed || needInit && !initialized) throw new IllegalStateException(disposed ? "disposed" : "not initialized");
    }
}
