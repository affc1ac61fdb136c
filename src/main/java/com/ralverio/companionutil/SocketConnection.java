package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The TCP connection of a session, opened by the constructor. If the connection fails, the
 * socket stays unconnected and isConnected returns false.
 */
class SocketConnection {

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    ArrayList<PacketHandler> handlers = null;

    private Socket socket = new Socket();
    private ICompanionUtilSessionCallback callback = null;
    private CompanionUtilDebugSetting debugSetting = null;
    private SessionState sessionState = null;
    private ArrayList<Thread> threads = new ArrayList<Thread>();

    SocketConnection(String ipAddress, int port) {
        try {
            socket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            DebugLog.warn("SocketConnection connect " + e.getClass() + " = " + e.getMessage());
        }
    }

    void setCallback(ICompanionUtilSessionCallback callback) {
        this.callback = callback;
    }

    void setDebugSetting(CompanionUtilDebugSetting debugSetting) {
        this.debugSetting = debugSetting;
    }

    void setSessionState(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    synchronized void setThreads(ArrayList<Thread> threads) {
        this.threads = threads;
    }

    boolean isConnected() {
        return socket.isConnected();
    }

    boolean isAlive() {
        return (socket.isConnected() && (socket.isClosed() == false));
    }

    /**
     * Returns the number of bytes read, or -1 when the connection has ended or failed.
     */
    int read(byte[] buffer) {
        try {
            return socket.getInputStream().read(buffer);
        } catch (IOException e) {
            DebugLog.info("SocketConnection read " + e.getClass() + " = " + e.getMessage());
            return -1;
        }
    }

    /**
     * Writes the whole packet. A failure is only logged; the reading side then sees the end.
     */
    synchronized void write(CompanionUtilPacket packet) {
        if ((debugSetting != null) && debugSetting.isDebug()) {
            DebugLog.debug("Send: packet id[" + packet.getID() + "]");
        }
        try {
            socket.getOutputStream().write(packet.byteBuffer.array());
        } catch (IOException e) {
            DebugLog.warn("SocketConnection write " + e.getClass() + " = " + e.getMessage());
        }
    }

    /**
     * Ends the session: a thread that stops passes itself, stopSession passes null. The session
     * state stops, the remaining threads are interrupted and the socket closes. Only a thread
     * leaving a running, connected session reports disconnectCallback, since then the connection
     * was lost rather than closed by its owner.
     */
    synchronized void unregisterThread(Thread thread) {
        boolean lost = ((thread != null) && sessionState.isRunning() && socket.isConnected());
        sessionState.stop();
        threads.remove(thread);
        for (Thread other : threads) {
            other.interrupt();
        }
        try {
            socket.close();
        } catch (IOException e) {
            DebugLog.warn("SocketConnection close " + e.getClass());
        }
        if (lost) {
            callback.disconnectCallback();
        }
    }
}
