package com.ralverio.companionutil;

/**
 * What a session reports to its owner. The packet callbacks come from the handlers on the
 * session's SendThread; disconnectCallback comes from the socket when the connection is lost.
 */
interface ICompanionUtilSessionCallback {

    /**
     * Called by startSession; may return null.
     */
    CompanionUtilDebugSetting loadDebugSettings();

    void loginResultCallback(CompanionUtilPacketLoginResult packet);

    void logoutResultCallback(CompanionUtilPacketLogoutResult packet);

    /**
     * BootResult or BootResult2.
     */
    void bootResultCallback(CompanionUtilPacket packet);

    /**
     * OSKStartResult, OSKChangeStrings or OSKControl.
     */
    void oskCallback(CompanionUtilPacket packet);

    /**
     * ServerStatus or HttpdStatus.
     */
    void statusCallback(CompanionUtilPacket packet);

    void standbyResultCallback(CompanionUtilPacketStandbyResult packet);

    void screenStatusCallback(CompanionUtilPacketScreenStatus packet);

    /**
     * CommentViewerStartResult, CommentViewerNewComment, CommentViewerNewCommentHalf or
     * CommentViewerEvent.
     */
    void commentViewerCallback(CompanionUtilPacket packet);

    void disconnectCallback();
}
