package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 16-byte packet: a header (size, then id 7), result at 8 and info at 12. The session builds one
 * itself, (2050, 0), when the socket is not connected.
 */
public class CompanionUtilPacketLoginResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 16;

    CompanionUtilPacketLoginResult(int result, int info) {
        this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(SIZE_PACKET);
        this.byteBuffer.putInt(7);
        this.byteBuffer.putInt(result);
        this.byteBuffer.putInt(info);
    }

    CompanionUtilPacketLoginResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(7);
    }
}
