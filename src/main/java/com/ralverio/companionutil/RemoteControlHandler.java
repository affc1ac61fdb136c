package com.ralverio.companionutil;

/**
 * Sends remote control packets; no packet answers them.
 */
class RemoteControlHandler extends PacketHandler {

    @Override
    void handlePacket(CompanionUtilPacket packet) {
    }
}
