package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 12-byte packet: a header (size, then id 11) followed by the result of a game boot.
 */
public class CompanionUtilPacketBootResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketBootResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(11);
    }
}
