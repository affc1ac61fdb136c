package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet with id 48 carrying a comment viewer event. Its length is not fixed
 * here, so only the header is checked.
 */
public class CompanionUtilPacketCommentViewerEvent extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerEvent(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketId(48);
    }
}
