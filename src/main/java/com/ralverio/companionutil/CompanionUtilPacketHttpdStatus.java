package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet with id 22 carrying the status of the console's httpd. Its length is not fixed
 * here, so only the header is checked.
 */
public class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {

    CompanionUtilPacketHttpdStatus(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketId(22);
    }
}
