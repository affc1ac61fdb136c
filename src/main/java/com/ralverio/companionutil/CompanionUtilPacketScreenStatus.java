package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 12-byte packet: a header (size, then id 24) followed by the screen status.
 */
public class CompanionUtilPacketScreenStatus extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketScreenStatus(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(24);
    }
}
