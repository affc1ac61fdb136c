package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet with id 46 carrying a new comment in the half-size form. Its length is not fixed
 * here, so only the header is checked.
 */
public class CompanionUtilPacketCommentViewerNewCommentHalf extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerNewCommentHalf(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketId(46);
    }
}
