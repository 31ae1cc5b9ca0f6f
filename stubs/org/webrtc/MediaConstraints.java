// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
    /**
     * WebRTC also has an optional list.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
