// Stand-in for the VJMS P2P engine's player, which no registry serves.
package com.nagasoft.player;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The real engine joins a P2P swarm and serves the stream on an address of its own; this one has
 * no swarm:
 * "vjms://host:port/path|001" stands for http://host:port/path (the line number after '|' is
 * dropped). play() checks the address, then on the engine's own thread connects to host:port and
 * hands the http address back through UrlChanged, or tells the error listener that the source
 * cannot be reached. A later play() or stopAndRelease() silences an earlier play.
 */
public class VJPlayer {

    private static final int ERROR_UNREACHABLE = 1;

    private static final int CONNECT_TIMEOUT = 5000;

    private final UrlChanged mCallback;

    private OnVJMSErrorListener mErrorListener;

    private final AtomicInteger mPlays = new AtomicInteger();

    public VJPlayer(UrlChanged callback) {
        mCallback = callback;
    }

    public void setOnVJMSErrorListener(OnVJMSErrorListener listener) {
        mErrorListener = listener;
    }

    /** False when the address is no usable vjms:// address. */
    public boolean play(String vjmsUrl) {
        final URI uri = toHttp(vjmsUrl);
        if (uri == null) return false;
        final int play = mPlays.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), CONNECT_TIMEOUT);
                    reachable = true;
                } catch (IOException e) {
                    reachable = false;
                }
                if (play != mPlays.get()) return;
                if (reachable) {
                    mCallback.onUrlChanged(uri.toString());
                } else if (mErrorListener != null) {
                    mErrorListener.onVJMSError(ERROR_UNREACHABLE);
                }
            }
        }, "VJPlayer").start();
        return true;
    }

    public void stopAndRelease() {
        mPlays.incrementAndGet();
    }

    private static URI toHttp(String vjmsUrl) {
        if (vjmsUrl == null || !vjmsUrl.startsWith("vjms://")) return null;
        String address = vjmsUrl.substring("vjms://".length());
        int bar = address.indexOf('|');
        if (bar >= 0) address = address.substring(0, bar);
        try {
            URI uri = new URI("http://" + address);
            return uri.getHost() == null ? null : uri;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
