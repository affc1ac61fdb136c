package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 12-byte packet: a header (size, then id 37) followed by the result of a game boot made from a
 * caller's packet.
 */
public class CompanionUtilPacketBootResult2 extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketBootResult2(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(37);
    }
}
