package com.ralverio.companionutil;

/**
 * Comment viewer requests; the start result, new comments and events go to the callback.
 */
class CommentViewerHandler extends PacketHandler {

    @Override
    void handlePacket(CompanionUtilPacket packet) {
        if ((packet instanceof CompanionUtilPacketCommentViewerStartResult) || (packet instanceof CompanionUtilPacketCommentViewerNewComment)
                || (packet instanceof CompanionUtilPacketCommentViewerNewCommentHalf) || (packet instanceof CompanionUtilPacketCommentViewerEvent)) {
            callback.commentViewerCallback(packet);
        }
    }
}
