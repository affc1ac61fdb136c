package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packet with id 44 carrying a new comment. Its length is not fixed
 * here, so only the header is checked.
 */
public class CompanionUtilPacketCommentViewerNewComment extends CompanionUtilPacket {

    CompanionUtilPacketCommentViewerNewComment(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketId(44);
    }
}
