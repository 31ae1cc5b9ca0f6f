// Stand-in for the Android WebRTC library (see README): only what Engine calls.
package org.webrtc;

import static org.webrtc.PeerConnection.SignalingState.*;
import static org.webrtc.SessionDescription.Type.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Every observer callback here runs at once on the caller's thread, inside the method that caused
 * it, whereas WebRTC reports them later on its signaling thread.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;
        private IceServer(Builder b) { urls = b.urls; username = b.username; password = b.password; }
        public static Builder builder(String url) { return builder(List.of(url)); }
        public static Builder builder(List<String> urls) { return new Builder(List.copyOf(urls)); }
        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";
            private Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(this); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState s);
        void onIceConnectionChange(IceConnectionState s);
        void onConnectionChange(PeerConnectionState s);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState s);
        void onIceCandidate(IceCandidate c);
        void onIceCandidatesRemoved(IceCandidate[] c);
        void onAddStream(MediaStream s);
        void onRemoveStream(MediaStream s);
        void onDataChannel(DataChannel d);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver r, MediaStream[] s);
    }

    public final RTCConfiguration config;
    private final Observer observer;
    public final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private int version, port = 50000;
    private SignalingState state = STABLE;
    private SessionDescription local, remote, stableLocal, stableRemote;
    private boolean connected;

    PeerConnection(RTCConfiguration config, Observer observer) { this.config = config; this.observer = observer; }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (state == CLOSED) throw new IllegalStateException("closed");
        RtpSender s = new RtpSender(track, streamIds);
        senders.add(s);
        negotiationNeeded();
        return s;
    }
    public synchronized SignalingState signalingState() { return state; }
    public synchronized SessionDescription getRemoteDescription() { return remote; }
    public synchronized boolean addIceCandidate(IceCandidate c) {
        return state != CLOSED && remote != null && remoteCandidates.add(c);
    }
    public synchronized void createOffer(SdpObserver o, MediaConstraints c) {
        if (state == CLOSED) o.onCreateFailure("closed"); else o.onCreateSuccess(describe(OFFER));
    }
    public synchronized void createAnswer(SdpObserver o, MediaConstraints c) {
        // Built from local senders alone without reading the remote offer, whereas a real answer
        // follows the offer's m= sections.
        if (state == HAVE_REMOTE_OFFER || state == HAVE_LOCAL_PRANSWER) o.onCreateSuccess(describe(ANSWER));
        else o.onCreateFailure("no remote offer in " + state);
    }
    public void setLocalDescription(SdpObserver o, SessionDescription d) { apply(o, d, true); }
    public void setRemoteDescription(SdpObserver o, SessionDescription d) { apply(o, d, false); }
    public synchronized void close() {
        if (state == CLOSED) return;
        observer.onSignalingChange(state = CLOSED);
        if (connected) {
            connected = false;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        }
    }
    public void dispose() { close(); }

    private synchronized void apply(SdpObserver o, SessionDescription d, boolean isLocal) {
        boolean rollback = d.type == ROLLBACK;
        SignalingState to = next(isLocal, d.type);
        if (to == null || !rollback && (d.description == null || d.description.isEmpty())) {
            o.onSetFailure(to == null ? "can't set " + d.type.canonicalForm() + " in " + state : "empty sdp");
            return;
        }
        if (isLocal) local = rollback ? stableLocal : d; else remote = rollback ? stableRemote : d;
        if (to == STABLE) { stableLocal = local; stableRemote = remote; }
        if (to != state) observer.onSignalingChange(state = to);
        o.onSetSuccess();
        // One loopback host candidate per local description, its port counting up from 50000, with
        // none of the gathering-state changes that real ICE gathering reports.
        if (isLocal && !rollback) observer.onIceCandidate(
            new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port++ + " typ host"));
        if (to != STABLE) return;
        // Reaching STABLE with both descriptions counts as connected, with no ICE checks; stored
        // remote candidates are never used, unlike a real connection.
        if (!rollback && !connected && local != null && remote != null) {
            connected = true;
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
        negotiationNeeded();
    }

    // Offer/answer state machine: the next state, or null if the description is not allowed now.
    private SignalingState next(boolean isLocal, SessionDescription.Type type) {
        SignalingState mine = isLocal ? HAVE_LOCAL_OFFER : HAVE_REMOTE_OFFER;
        SignalingState theirs = isLocal ? HAVE_REMOTE_OFFER : HAVE_LOCAL_OFFER;
        SignalingState pranswer = isLocal ? HAVE_LOCAL_PRANSWER : HAVE_REMOTE_PRANSWER;
        if (type == OFFER) return state == STABLE || state == mine ? mine : null;
        if (type == ROLLBACK) return state == mine ? STABLE : null;
        if (state != theirs && state != pranswer) return null;
        return type == ANSWER ? STABLE : pranswer;
    }

    // Fired only in STABLE, while some sender is not yet in the local description.
    private void negotiationNeeded() {
        int described = local == null ? 0 : local.description.split("\nm=", -1).length - 1;
        if (state == STABLE && senders.size() > described) observer.onRenegotiationNeeded();
    }

    private SessionDescription describe(SessionDescription.Type type) {
        // A bare SDP with session lines and one m= line per sender, lacking the ICE credentials,
        // fingerprint and codec lines a real description has.
        StringBuilder b = new StringBuilder("v=0\r\no=- " + sessionId + " " + ++version + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < senders.size(); i++) {
            RtpSender s = senders.get(i);
            b.append("m=").append(s.kind).append(s.kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96");
            b.append("\r\na=mid:").append(i).append("\r\n");
            for (String id : s.streamIds) b.append("a=msid:").append(id).append(' ').append(s.trackId).append("\r\n");
        }
        return new SessionDescription(type, b.toString());
    }
}
