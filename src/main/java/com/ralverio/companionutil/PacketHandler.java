package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * Base of the session's handlers. request sends a packet that the caller built; requests with any
 * other argument send nothing here, as they need packets that this library does not build. The
 * session calls request(-1, null) before it sets handlers and socket. handlePacket is offered
 * every received packet and picks the ones of its handler.
 */
abstract class PacketHandler {

    ICompanionUtilSessionCallback callback = null;
    ArrayList<PacketHandler> handlers = null;
    SocketConnection socket = null;

    void request(int request, Object argument) {
        if (argument instanceof CompanionUtilPacket) {
            socket.write((CompanionUtilPacket) argument);
        }
    }

    abstract void handlePacket(CompanionUtilPacket packet);
}
