package com.ralverio.companionutil;

/**
 * Client status requests; the server and httpd status packets go to the callback.
 */
class ClientStatusHandler extends PacketHandler {

    @Override
    void handlePacket(CompanionUtilPacket packet) {
        if ((packet instanceof CompanionUtilPacketServerStatus) || (packet instanceof CompanionUtilPacketHttpdStatus)) {
            callback.statusCallback(packet);
        }
    }
}
