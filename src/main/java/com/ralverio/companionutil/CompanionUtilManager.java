package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Entry point of the library. bindService must come first; it keeps the Handler that gets the
 * results. startDiscovery and cancelDiscovery also need setInitialInfo to have run.
 */
public class CompanionUtilManager {

    static final int MSG_DISCOVERY_RESULT = 513;

    static final int DISCOVERY_PORT = 987;
    static final int DISCOVERY_TIME_MS = 3000;

    static final String DISCOVERY_REQUEST = "SRCH * HTTP/1.1\ndevice-discovery-protocol-version:00020020\n";
    static final String DISCOVERY_STATUS_OK = "HTTP/1.1 200 Ok";
    static final String DISCOVERY_HOST_NAME = "host-name:";

    /**
     * Where startDiscovery sends its search. Static, so it applies to every manager.
     */
    public static String mBroadCastAddress = "255.255.255.255";

    private int mRequestCodeOffset;
    private Context mContext = null;
    private Handler mHandler = null;
    private boolean mBound = false;
    private DiscoveryThread mDiscoveryThread = null;

    public CompanionUtilManager(int requestCodeOffset) {
        mRequestCodeOffset = requestCodeOffset;
    }

    /**
     * The result, RESULT_OK as an Integer, is posted through handler, so it reaches the listener
     * after this call returns, as from a real service connection.
     */
    public void bindService(Activity activity, Handler handler, ICompanionUtilManagerOnCallbackListener listener) {
        mContext = activity.getApplicationContext();
        mHandler = handler;
        mBound = true;
        postResult(listener, CompanionUtilResult.RESULT_OK);
    }

    public void setInitialInfo(CompanionUtilInitialInfo initialInfo) throws CompanionUtilException {
        checkBound();
        if (initialInfo == null) {
            throw new CompanionUtilInitialInfoException("no initial info");
        }
        CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();
        store.setClientId(initialInfo.getClientId());
        store.setClientSecret(initialInfo.getClientSecret());
        store.setServer(initialInfo.getServer());
    }

    /**
     * Broadcasts one search to mBroadCastAddress:987 and gathers the answers for 3 seconds; then
     * the Handler gets a message with what 513 and a CompanionUtilDiscoveryResult as obj. With
     * Wi-Fi off that message is sent at once, with reason 1 and an empty list. A discovery still
     * running is canceled first. titleIds are not used by the search.
     */
    public void startDiscovery(ArrayList<String> titleIds) throws CompanionUtilException {
        checkInitialInfo();
        stopDiscovery();

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled() == false) {
            mHandler.obtainMessage(MSG_DISCOVERY_RESULT, new CompanionUtilDiscoveryResult(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK,
                    CompanionUtilDiscoveryResult.REASON_NO_WIFI, new ArrayList<CompanionUtilServerData>())).sendToTarget();
            return;
        }

        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
            throw new CompanionUtilDiscoveryException("discovery socket: " + e.getMessage());
        }
        synchronized (this) {
            mDiscoveryThread = new DiscoveryThread(socket, mHandler);
            mDiscoveryThread.start();
        }
    }

    /**
     * After this returns no discovery message is sent any more.
     */
    public void cancelDiscovery() throws CompanionUtilException {
        checkInitialInfo();
        stopDiscovery();
    }

    /**
     * No session is open, so there is nothing to end; the listener, if any, gets RESULT_OK.
     */
    public void disconnect(ICompanionUtilManagerOnCallbackListener listener) throws CompanionUtilException {
        checkBound();
        postResult(listener, CompanionUtilResult.RESULT_OK);
    }

    /**
     * Cancels a running discovery; the listener, if any, gets RESULT_OK.
     */
    public void unbindService(ICompanionUtilManagerOnCallbackListener listener) throws CompanionUtilException {
        checkBound();
        stopDiscovery();
        mBound = false;
        postResult(listener, CompanionUtilResult.RESULT_OK);
    }

    private void checkBound() throws CompanionUtilException {
        if (mBound == false) {
            throw new CompanionUtilException("service is not bound");
        }
    }

    private void checkInitialInfo() throws CompanionUtilException {
        checkBound();
        if (CompanionUtilStoreInitialInfo.getInstance().getClientId() == null) {
            throw new CompanionUtilInitialInfoException("initial info is not set");
        }
    }

    private void postResult(final ICompanionUtilManagerOnCallbackListener listener, final int result) {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.resultCallback(Integer.valueOf(result));
                }
            });
        }
    }

    /**
     * Closing the socket ends the thread's wait at once. The canceled flag is set under the same
     * lock the thread holds while it sends its result, so no result follows this.
     */
    private synchronized void stopDiscovery() {
        if (mDiscoveryThread != null) {
            mDiscoveryThread.canceled = true;
            mDiscoveryThread.socket.close();
            mDiscoveryThread = null;
        }
    }

    /**
     * An answer counts only if one line is the status line "HTTP/1.1 200 Ok" and one line starts
     * with "host-name:"; the rest of that line is the name.
     */
    static CompanionUtilServerData parseAnswer(String answer, String ipAddress) {
        boolean statusOk = false;
        String name = null;
        for (String line : answer.split("\r?\n")) {
            if (line.equals(DISCOVERY_STATUS_OK)) {
                statusOk = true;
            } else if (line.startsWith(DISCOVERY_HOST_NAME)) {
                name = line.substring(DISCOVERY_HOST_NAME.length());
            }
        }
        if ((statusOk == false) || (name == null)) {
            return null;
        }
        return new CompanionUtilServerData(name, ipAddress);
    }

    /**
     * Sends the search, then receives with a timeout set to the time left until 3 seconds have
     * passed. Any other socket error, including the close by a cancel, ends the search with
     * ERROR_UNKNOWN.
     */
    final class DiscoveryThread extends Thread {

        final DatagramSocket socket;
        private final Handler handler;
        boolean canceled = false;

        DiscoveryThread(DatagramSocket socket, Handler handler) {
            this.socket = socket;
            this.handler = handler;
        }

        @Override
        public final void run() {
            ArrayList<CompanionUtilServerData> serverDataList = new ArrayList<CompanionUtilServerData>();
            int error = CompanionUtilResult.RESULT_OK;
            try {
                byte[] request = DISCOVERY_REQUEST.getBytes("UTF-8");
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(mBroadCastAddress), DISCOVERY_PORT));

                byte[] buffer = new byte[2048];
                long end = System.currentTimeMillis() + DISCOVERY_TIME_MS;
                long left;
                while ((left = end - System.currentTimeMillis()) > 0) {
                    socket.setSoTimeout((int) left);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    CompanionUtilServerData serverData = parseAnswer(new String(buffer, 0, packet.getLength(), "UTF-8"),
                            packet.getAddress().getHostAddress());
                    if (serverData != null) {
                        serverDataList.add(serverData);
                    }
                }
            } catch (IOException e) {
                DebugLog.warn("DiscoveryThread " + e.getClass() + " = " + e.getMessage());
                error = CompanionUtilResult.ERROR_UNKNOWN;
            }
            socket.close();

            synchronized (CompanionUtilManager.this) {
                if (canceled == false) {
                    handler.obtainMessage(MSG_DISCOVERY_RESULT, new CompanionUtilDiscoveryResult(error,
                            CompanionUtilDiscoveryResult.REASON_NONE, serverDataList)).sendToTarget();
                }
            }
        }
    }
}
