/*
 * Binds a companion-utility manager to its service, finds servers on the local network and
 * remembers the last list found. startService binds and, once binding reports -1, hands over the
 * client id and secret from the native library and calls onServiceBegan. A search started by
 * startDiscovery comes back as a message to ReceiveHandler, which calls onNotifyDiscovery; that
 * method stores the servers and gives their names to the weakly held DiscoveryListener. Name
 * lookups read that stored list, and stopService disconnects and unbinds.
 */
package com.zalbezo.ps4communication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.ralverio.companionutil.CompanionUtilDiscoveryResult;
import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.ICompanionUtilManagerOnCallbackListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PS4Communication {

    public interface DiscoveryListener {
        void onDiscoveryCompleted(ArrayList<String> ps4list, int reason);
    }
    public interface ServiceListener {
        void onServiceBegan();
    }

    /**
     * Passed as the reason to onDiscoveryCompleted; REASON_NO_WIFI is used only when a failed
     * discovery reports reason 1.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_NO_WIFI = 1;
    private static final int REQUEST_CODE_OFFSET = 0x00FF;

    static {
        // Loaded once when the class initialises, before the native getClientId and getSecretCode
        // can run.
        System.loadLibrary("ps4comNative");
    }

    final String CLIENT_ID = "YOUR_CLIENT_ID";
    final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    // The limited broadcast reaches the console on whatever subnet the phone has joined.
    final String BROADCAST_ADDRESS = "255.255.255.255";

    private CompanionUtilManager companionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
    /**
     * Handler's no-argument constructor binds to the current thread's Looper, so instances must be
     * created on a thread that has one, and discovery messages are handled on that thread.
     */
    private ReceiveHandler receiveHandler = new ReceiveHandler(this);
    private boolean bInitialized = false;
    private boolean bDiscovering;

    /**
     * Last server list from discovery; null until the first result, and replaced wholesale by each
     * later one.
     */
    private List<CompanionUtilServerData> ps4list;

    public static class CastParam {
        public int resultCode;
        public MediaProjectionManager mMediaProjectionManager;
        public Intent intent;
        public int ActivityWidth;
        public int ActivityHeight;
        public String ip;
        public String quality;

        public String ps4name;

        public int LineLevel;

        public Point realdisp;
    }

    public static abstract class CastListenerAdapter implements CastListener {

        @Override
        public void onCastStarted(int result) { }

        @Override
        public void onInputKey(int s_keyState, PS4TouchInfo pad, int dup) { }

        @Override
        public void onInputString(String inputString) { }

        @Override
        public void onUserData(byte[] data, int len) {
        }

        @Override
        public void onCastError(String result) {
        }
    }

    public PS4Communication() {
    }

    // サービスの開始（Activityより呼び出し）
    public void startService(Activity activity, final ServiceListener listener) {

        // A stored preference overrides the limited broadcast address; the value goes into a
        // static field of CompanionUtilManager, so it applies to every manager in the process.
        CompanionUtilManager.mBroadCastAddress = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_broadcast_address", BROADCAST_ADDRESS);

        getClientId();
        getSecretCode();

        // receiveHandler takes later discovery messages, while the outcome of binding arrives
        // through resultCallback.
        companionManager.bindService(activity, receiveHandler, new ICompanionUtilManagerOnCallbackListener() {
            @Override
            public void resultCallback(Object o) {
                int error = (Integer)o;
                // Only an outcome of -1 leads to initialisation; any other value returns without
                // telling the listener.
                if(error == -1) {

                    try {

                        CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
                        initialInfo.setClientId(getClientId());
                        initialInfo.setClientSecret(getSecretCode());
                        initialInfo.setServer(0);

                        companionManager.setInitialInfo(initialInfo);

                        // Reached only when setInitialInfo did not throw; on either caught
                        // exception, onServiceBegan is never called.
                        bInitialized = true;
                        if(listener != null) {
                            listener.onServiceBegan();
                        }

                    } catch (CompanionUtilInitialInfoException e) {
                    } catch (CompanionUtilException e) {
                    }
                }
            }
        });
    }

    public void stopService() {
        // Each step has its own try, so a failed disconnect still lets unbindService run.
        try {
            companionManager.disconnect(null);
        } catch (CompanionUtilException e) {
            e.printStackTrace();
        }
        try {
            companionManager.unbindService(null);
        } catch (CompanionUtilException e) {
            e.printStackTrace();
        }
    }

    public class ReceiveHandler extends Handler {

        WeakReference<PS4Communication> weak_ps4com;

        public ReceiveHandler(PS4Communication ps4com) {
            weak_ps4com = new WeakReference<>(ps4com);
        }

        @Override
        public void handleMessage(Message msg) {
            PS4Communication ps4com = weak_ps4com.get();
            if(ps4com == null) {
                return;
            }

            CompanionUtilDiscoveryResult result = null;
            switch (msg.what) {
                // discovery finished
                case 513:
                    result = (CompanionUtilDiscoveryResult) msg.obj;
                    // An error of -1 reports noWifi as false. Any other error still forwards the
                    // server list and sets noWifi only when getReason is 1, so reason 1 becomes
                    // REASON_NO_WIFI and reason 2 becomes REASON_NONE.
                    if (result.getError() == -1) {
                        ps4com.onNotifyDiscovery(result.getServerDataList(), false);
                    } else {
                        boolean bNoWifi = result.getReason() == 1;
                        ps4com.onNotifyDiscovery(result.getServerDataList(), bNoWifi);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private WeakReference<DiscoveryListener> discoveryListener;

    /**
     * The listener is held weakly and stored only after startDiscovery returns. If that call
     * throws, any earlier listener stays in place and this one is told at once that nothing was
     * found.
     */
    public void startDiscovery(DiscoveryListener listener) {
        try {
            ArrayList<String> titleIdList = new ArrayList<>();
            companionManager.startDiscovery(titleIdList);
            // Results arrive later through ReceiveHandler and onNotifyDiscovery, which reads this
            // field.
            discoveryListener = new WeakReference<>(listener);

        } catch (CompanionUtilException e) {
            // a CompanionUtilDiscoveryException as well
            listener.onDiscoveryCompleted(new ArrayList<String>(), REASON_NONE);
        }
    }
    public void cancelDiscovery() {
        try {
            companionManager.cancelDiscovery();

        } catch (CompanionUtilInitialInfoException e) {
        } catch (CompanionUtilException e) {
        }
    }

    public void onNotifyDiscovery(List<CompanionUtilServerData> list, boolean noWifi) {
        // ps4list is replaced before the listener runs, so lookups made inside
        // onDiscoveryCompleted already see the new servers.
        ps4list = list;
        // Names keep the list's order: servers named A and B arrive as [A, B].
        ArrayList<String> svlist = new ArrayList<>(list.size());
        for (CompanionUtilServerData itr:list) {
            svlist.add(itr.getName());
        }
        if(discoveryListener != null) {
            DiscoveryListener listener = discoveryListener.get();
            if(listener != null) {
                listener.onDiscoveryCompleted(svlist, noWifi ? REASON_NO_WIFI : REASON_NONE);
            }
        }
    }

    /**
     * True only if a server from the latest discovery has a name exactly equal to ps4name.
     */
    public boolean containsPS4List(String ps4name) {
        return findPS4InfoByName(ps4name) != null;
    }
    private CompanionUtilServerData findPS4InfoByName(String ps4name) {

        if(ps4list != null && ps4list.size() > 0) {

            for (CompanionUtilServerData itr:ps4list) {
                // A compareTo result of 0 means an exact, case-sensitive match; with duplicate
                // names, the first in discovery order wins.
                if(itr.getName().compareTo(ps4name) == 0) {
                    return itr;
                }
            }
        }
        return null;
    }
    public String getPS4IpAddress(String ps4name) {
        CompanionUtilServerData info = findPS4InfoByName(ps4name);
        if(info != null) {
            return info.getIpAddress();
        }
        // An empty string, not null, means no stored server has that name.
        return "";
    }

    // native
    public static native String getClientId();
    /**
     * Like getClientId, implemented in the ps4comNative library loaded by the static block.
     */
    public static native String getSecretCode();
}
