/*
 * Runs one socket session with a remote host, splitting the work across three threads and a set of
 * packet handlers. The constructor builds the socket and a fixed list of handlers, and every
 * handler and the socket share that list. startSession starts the threads. ReceiveThread turns
 * incoming frames into packet objects and queues them. SendThread sends the login request, then
 * hands each queued packet to every handler. PollingThread sends the client status on a timer. The
 * request methods forward a handler-specific numeric code to one handler. Every thread loop runs
 * while sessionState.isRunning() is true, and each thread unregisters itself from the socket when
 * it exits.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CompanionUtilSession {

    private ReceiveThread    receiveThread      = null;
    private SendThread       sendThread         = null;
    private PollingThread    pollingThread      = null;

    private SessionState                sessionState        = new SessionState();

    private PacketHandler               loginHandler        = new LoginHandler();
    private PacketHandler               bootHandler         = new BootHandler();
    private PacketHandler               oskHandler          = new OskHandler();
    private PacketHandler               clientStatusHandler = new ClientStatusHandler();
    private StandbyHandler              standbyHandler      = new StandbyHandler();
    private RemoteControlHandler        remoteControlHandler        = new RemoteControlHandler();
    private ScreenHandler               screenHandler               = new ScreenHandler();
    private CommentViewerHandler        commentViewerHandler        = new CommentViewerHandler();

    private CompanionUtilDebugSetting   debugSetting = null;
    
    private SocketConnection socket = null;

    /**
     * Bounded to 100 packets, so ReceiveThread blocks on put() when SendThread falls behind, until
     * a slot frees up.
     */
    private LinkedBlockingQueue<CompanionUtilPacket> packetQueue = new LinkedBlockingQueue<CompanionUtilPacket>(100) ;
    /**
     * The same list instance is given to each handler and to the socket in the constructor; its
     * order is the order in which SendThread offers each packet.
     */
    private ArrayList<PacketHandler> handlers;
    
    private ICompanionUtilSessionCallback  callback;

    /**
     * Size of the single receive buffer that ReceiveThread reuses for every socket.read call.
     */
    private static int bufferSize = 5 * 1024;

    static void setLogLevel(int level) {
        LogManager.getInstance().setLevel(level);
    }

    /**
     * Request codes are local to each handler: 10 goes to bootHandler from gameBoot and to
     * oskHandler from oskStart, so a code only has meaning together with the handler it is sent
     * to.
     */
    void bootDialogCancel2(Object packet) {
        DebugLog.info("bootDialogCancel2 start");
        bootHandler.request(13, packet);
    }
    
    void commentViewerEvent(Object packet) {
        DebugLog.info("commentViewerEvent start");
        commentViewerHandler.request(11, packet);
    }
    
    void commentViewerSendComment(Object packet) {
        DebugLog.info("commentViewerSendComment start");
        commentViewerHandler.request(12, packet);
    }

    void commentViewerStartRequest(Object packet) {
        DebugLog.info("commentViewerStartRequest start");
        commentViewerHandler.request(10, packet);
    }

    void gameBoot(ArrayList<String> argument) {
        DebugLog.info("sendCommand start");
        bootHandler.request(10, argument);
    }

    void gameBoot2(Object packet) {
        DebugLog.info("sendCommand start");
        bootHandler.request(11, packet);
    }

    void gameBootReset() {
        DebugLog.info("gameBootReset start");
        bootHandler.request(12, null);
    }

    /**
     * socket is created in the constructor, so it is non-null for any constructed session.
     */
    boolean isSocketAlive() {
        return socket.isAlive();
    }

    void logout() {
        DebugLog.info("logout start");
        loginHandler.request(14, null);
    }

    void oskChgStr(Object packet) {
        DebugLog.info("oskChgStr start");
        oskHandler.request(11, packet);
    }
    
    void oskControl(Object packet) {
        DebugLog.info("oskControl start");
        oskHandler.request(12, packet);
    }

    void oskStart() {
        DebugLog.info("oskStart start");
        oskHandler.request(10, null);
    }
    
    void remoteControlRequest(Object packet) {
        DebugLog.info("remoteControlRequest start");
        remoteControlHandler.request(10, packet);
    }

    void retryLogin() {
        DebugLog.info("retryLogin start");
        loginHandler.request(13, null);
    }
    
    void sendClientStatus() {
        DebugLog.info("sendClientStatus start");
        clientStatusHandler.request(10, null);
    }

    /**
     * Pushes the callback into every handler and the socket, and a later call replaces it
     * everywhere. Call this before startSession: startSession reads the callback to load debug
     * settings, and ReceiveThread calls it directly when the socket is not connected.
     */
    void setCallback(ICompanionUtilSessionCallback callback) {
        this.callback = callback;
        for(PacketHandler handler : handlers) {
            handler.callback = callback;
        }
        socket.setCallback(callback);
    }

    void standbyRequest() {
        DebugLog.info("standbyRequest start");
        standbyHandler.request(10, null);
    }
    
    void standbyResetRequest() {
        DebugLog.info("standbyResetRequest start");
        standbyHandler.request(11, null);
    }
    
    /**
     * Debug settings are loaded only when a callback is set. With debug enabled and an application
     * version other than -1, loginHandler receives request 12 carrying that version before any
     * thread starts. The socket gets the settings and state (the settings may be null) before the
     * threads exist.
     */
    void startSession() {
        DebugLog.info("startSession start");
        if (callback != null) {
            debugSetting = callback.loadDebugSettings();
            if (debugSetting != null) {
                if ((debugSetting.isDebug() == true) && (debugSetting.getApplicationVersion() != -1)) {
                    loginHandler.request(12, debugSetting.getApplicationVersion());
                }
            }
        }

        socket.setDebugSetting(debugSetting);
        socket.setSessionState(sessionState);
        receiveThread = new ReceiveThread();
        sendThread    = new SendThread();
        pollingThread = new PollingThread();
    	ArrayList<Thread> threadList = new ArrayList<Thread>();
    	threadList.add(receiveThread);
    	threadList.add(sendThread);
    	threadList.add(pollingThread);
        
    	// The socket receives all three threads before any of them starts, so the list is complete
    	// before any thread can call unregisterThread.
    	socket.setThreads(threadList);

        receiveThread.start();
        sendThread.start();
        pollingThread.start();
        
    }

    /**
     * Sends loginHandler request 11, then calls unregisterThread with null instead of with a
     * specific thread.
     */
    void stopSession() {
        DebugLog.info("stopSession start");
        loginHandler.request(11, null);
        socket.unregisterThread(null);
    }

    /**
     * Resets the shared state and builds the handler list. It then sends request -1 to each
     * handler before assigning that handler's shared list and socket, and finally gives the socket
     * the same list.
     */
    CompanionUtilSession(String ipAddress, int port) {

        sessionState.reset();

        handlers = new ArrayList<PacketHandler>();
        handlers.add(loginHandler);
        handlers.add(bootHandler);
        handlers.add(oskHandler);
        handlers.add(clientStatusHandler);
        handlers.add(standbyHandler);
        handlers.add(remoteControlHandler);
        handlers.add(screenHandler);
        handlers.add(commentViewerHandler);
        socket = new SocketConnection(ipAddress, port);
        for (PacketHandler handler : handlers) {
            handler.request(-1, null);
            handler.handlers = handlers;
            handler.socket   = socket;
        }
        socket.handlers = handlers;
    }

    /**
     * Sends a client status as soon as it starts and then every 10 seconds, while the session is
     * running; an interrupt during the sleep ends the loop.
     */
    final class PollingThread extends Thread {

        private static final int pollIntervalMs = 10 * 1000;

        @Override
        public final void run() {
            while(sessionState.isRunning()) {
                try {
                    sendClientStatus();
                    sleep(pollIntervalMs);
                } catch (InterruptedException ie) {
                    DebugLog.info("PolingThread Exception = " + ie + "[" + ie.getMessage() + "]");
                    break;
                }
            }
        }
    }

    /**
     * Reads raw frames, picks a packet class from the little-endian int at byte offset 4, and
     * queues what it builds. If the socket is not connected, it reports a login result of (2050,
     * 0) to the callback and exits without reading.
     */
    final class ReceiveThread extends Thread {

        @Override
        public final void run() {
            DebugLog.info("start DispacherThread");
            byte[] recvData = new byte[bufferSize];
            int    recvLen;

            if (socket.isConnected() == false) {
                callback.loginResultCallback(new CompanionUtilPacketLoginResult(2050, 0));
                socket.unregisterThread(this);
                return;
            }

            while(sessionState.isRunning()) {
                try {
                    recvLen = socket.read(recvData);
                    // A negative length ends the loop; zero to seven bytes are skipped because the
                    // header needs two ints (8 bytes) before the id at offset 4 can be read.
                    if (recvLen >= 0) {
                        DebugLog.info("Recv: packet any");
                        if (recvLen < 8) {
                            continue;
                        }
    
                        // The bytes are copied so that recvData can be reused on the next read.
                        // getInt(4) is an absolute read, so it is not affected by the position
                        // that put() leaves at the end.
                        ByteBuffer buff = ByteBuffer.allocate(recvLen);
                        buff.put(ByteBuffer.wrap(recvData, 0, recvLen));
                        buff.order(ByteOrder.LITTLE_ENDIAN);
                        CompanionUtilPacket recvPacket = null;
                        // packet id is the second little-endian int of the header
                        switch(buff.getInt(4)) {
                        case 1868784496:
                            DebugLog.info("Recv: packet shello");
                            recvPacket = new CompanionUtilPacketSHello(buff);
                            break;
                        // Ids 3 and 9 are only logged and build no packet, so they are never
                        // queued; ids not listed here are dropped the same way.
                        case 3:
                            DebugLog.warn("Recv: packet BufferSizeResult");
                            break;
                        case 7:
                            DebugLog.info("Recv: packet LoginResult");
                            recvPacket = new CompanionUtilPacketLoginResult(buff);
                            break;
                        case 9:
                            DebugLog.warn("Recv: packet ScreenShotResult");
                            break;
                        case 11:
                            DebugLog.info("Recv: packet BootResult");
                            recvPacket = new CompanionUtilPacketBootResult(buff);
                            break;
                        case 13:
                            DebugLog.info("Recv: packet PacketOSKStartResult");
                            recvPacket = new CompanionUtilPacketOSKStartResult(buff);
                            break;
                        case 14:
                            DebugLog.info("Recv: packet PacketOSKChangeStrings");
                            recvPacket = new CompanionUtilPacketOSKChangeStrings(buff);
                            break;
                        case 16:
                            DebugLog.info("Recv: packet OSKControl");
                            recvPacket = new CompanionUtilPacketOSKControl(buff);
                            break;
                        case 18:
                            DebugLog.info("Recv: packet ServerStatus");
                            recvPacket = new CompanionUtilPacketServerStatus(buff);
                            break;
                        case 22:
                            DebugLog.info("Recv: packet HttpdStatus");
                            recvPacket = new CompanionUtilPacketHttpdStatus(buff);
                            break;
                        case 24:
                            DebugLog.info("Recv: packet ScreenStatus");
                            recvPacket = new CompanionUtilPacketScreenStatus(buff);
                            break;
                        case 27:
                            DebugLog.info("Recv: packet StandbyResult");
                            recvPacket = new CompanionUtilPacketStandbyResult(buff);
                            break;
                        case 37:
                            DebugLog.info("Recv: packet BootResult2");
                            recvPacket = new CompanionUtilPacketBootResult2(buff);
                            break;
                        case 35:
                            DebugLog.info("Recv: packet LogoutResult");
                            recvPacket = new CompanionUtilPacketLogoutResult(buff);
                            break;
                        case 43:
                            DebugLog.info("Recv: packet CommentViewerStartResult");
                            recvPacket = new CompanionUtilPacketCommentViewerStartResult(buff);
                            break;
                        case 44:
                            DebugLog.info("Recv: packet commentViewerNewComment");
                            recvPacket = new CompanionUtilPacketCommentViewerNewComment(buff);
                            break;
                        case 46:
                            DebugLog.info("Recv: packet CommentViewerNewComment2");
                            recvPacket = new CompanionUtilPacketCommentViewerNewCommentHalf(buff);
                            break;
                        case 48:
                            DebugLog.info("Recv: packet CommentViewerEvent");
                            recvPacket = new CompanionUtilPacketCommentViewerEvent(buff);
                            break;
                        }
    
                        // put() blocks while 100 packets are already waiting.
                        if (recvPacket != null) {
                            packetQueue.put(recvPacket);
                        }
                    } else {
                        break;
                    }
                } catch (InterruptedException ie) {
                    DebugLog.info("DispacherThread InterruptedException = " + ie + "[" + ie.getMessage() + "]");
                } catch (CompanionUtilPacketCreateException pe1) {
                    DebugLog.warn("DispacherThread PacketCreateException");
                }
            }
            socket.unregisterThread(this);
            return;
        }
    }
    
    /**
     * Dispatches rather than writes: it starts the login with loginHandler request 10, then blocks
     * on take() and offers each packet to every handler in list order. Any exception ends the
     * thread.
     */
    final class SendThread extends Thread {

        @Override
        public final void run() {
            DebugLog.info("SendThread start");
            try {
                // Returning here leaves the try block and skips the unregisterThread call below;
                // ReceiveThread reports the failed connection to the callback.
                if (socket.isConnected() == false) {
                    return;
                }
    
                loginHandler.request(10, null);
    
                while(sessionState.isRunning()) {

                    CompanionUtilPacket packet = packetQueue.take();
                    DebugLog.debug("packet take id[" + packet.getID() + "]");
                    for(PacketHandler handler : handlers) {
                        handler.handlePacket(packet);
                    }
                }
            } catch (InterruptedException ie) {
                DebugLog.info("SendThread InterruptedException = " + ie.getMessage());
            } catch (Exception e) {
                DebugLog.warn("SendThread " + e.getClass() + " = " + e.getMessage());
            }
            socket.unregisterThread(this);
            return;
        }
    }
}
