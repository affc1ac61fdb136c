package com.ralverio.companionutil;

/**
 * The screen status goes to the callback.
 */
class ScreenHandler extends PacketHandler {

    @Override
    void handlePacket(CompanionUtilPacket packet) {
        if (packet instanceof CompanionUtilPacketScreenStatus) {
            callback.screenStatusCallback((CompanionUtilPacketScreenStatus) packet);
        }
    }
}
