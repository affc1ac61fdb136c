package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet with id 14 carrying the changed OSK text. Its length is not fixed
 * here, so only the header is checked.
 */
public class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket {

    CompanionUtilPacketOSKChangeStrings(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketId(14);
    }
}
