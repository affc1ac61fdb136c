package com.ralverio.companionutil;

/**
 * Standby requests; the standby result goes to the callback.
 */
class StandbyHandler extends PacketHandler {

    @Override
    void handlePacket(CompanionUtilPacket packet) {
        if (packet instanceof CompanionUtilPacketStandbyResult) {
            callback.standbyResultCallback((CompanionUtilPacketStandbyResult) packet);
        }
    }
}
