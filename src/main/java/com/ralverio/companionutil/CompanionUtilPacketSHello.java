package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet with id 1868784496 carrying the console's greeting. Its length is not fixed
 * here, so only the header is checked.
 */
public class CompanionUtilPacketSHello extends CompanionUtilPacket {

    CompanionUtilPacketSHello(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketId(1868784496);
    }
}
