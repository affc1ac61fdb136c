package com.ralverio.companionutil;

/**
 * OSK requests; the OSK start result, changed text and control packets go to the callback.
 */
class OskHandler extends PacketHandler {

    @Override
    void handlePacket(CompanionUtilPacket packet) {
        if ((packet instanceof CompanionUtilPacketOSKStartResult) || (packet instanceof CompanionUtilPacketOSKChangeStrings)
                || (packet instanceof CompanionUtilPacketOSKControl)) {
            callback.oskCallback(packet);
        }
    }
}
