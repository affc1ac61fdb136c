package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 12-byte packet: a header (size, then id 27) followed by the result of the standby request.
 */
public class CompanionUtilPacketStandbyResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    CompanionUtilPacketStandbyResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(27);
    }
}
