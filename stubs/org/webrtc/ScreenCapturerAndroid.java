// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Only records size and rate; unlike WebRTC, it starts no media projection and delivers no frames.
 */
public class ScreenCapturerAndroid {
    public final MediaProjection.Callback callback;
    public volatile int width, height, framerate;
    public volatile boolean capturing;
    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) { this.callback = callback; }
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate); capturing = true;
    }
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width; this.height = height; this.framerate = framerate;
    }
    // Stopping ends the media projection, which reports onStop to its callback.
    public void stopCapture() {
        if (capturing) { capturing = false; callback.onStop(); }
    }
    public void dispose() {}
}
