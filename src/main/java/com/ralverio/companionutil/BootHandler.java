package com.ralverio.companionutil;

/**
 * Game boot requests; both boot results go to the callback.
 */
class BootHandler extends PacketHandler {

    @Override
    void handlePacket(CompanionUtilPacket packet) {
        if ((packet instanceof CompanionUtilPacketBootResult) || (packet instanceof CompanionUtilPacketBootResult2)) {
            callback.bootResultCallback(packet);
        }
    }
}
