// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }
    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;
        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }
    /**
     * Never opens, so send always fails; WebRTC channels open and deliver messages.
     */
    private State state = State.CLOSED;
    public void registerObserver(Observer o) {}
    public void unregisterObserver() {}
    public State state() { return state; }
    public boolean send(Buffer buffer) { return state == State.OPEN; }
    public void close() { state = State.CLOSED; }
    public void dispose() {}
}
