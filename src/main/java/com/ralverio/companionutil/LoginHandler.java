package com.ralverio.companionutil;

/**
 * Login (10) and retry (13) send the 384-byte login request built from
 * CompanionUtilStoreAplicationInfo; 12 sets the debug application version there. Login and logout
 * results go to the callback.
 */
class LoginHandler extends PacketHandler {

    @Override
    void request(int request, Object argument) {
        switch (request) {
        case 10:
        case 13:
            sendLoginRequest();
            break;
        case 12:
            CompanionUtilStoreAplicationInfo.getInstance().setAppVersion(String.valueOf(argument));
            break;
        default:
            super.request(request, argument);
            break;
        }
    }

    @Override
    void handlePacket(CompanionUtilPacket packet) {
        if (packet instanceof CompanionUtilPacketLoginResult) {
            callback.loginResultCallback((CompanionUtilPacketLoginResult) packet);
        } else if (packet instanceof CompanionUtilPacketLogoutResult) {
            callback.logoutResultCallback((CompanionUtilPacketLogoutResult) packet);
        }
    }

    /**
     * No account id, pass code or pin code is kept, so these go out empty.
     */
    private void sendLoginRequest() {
        CompanionUtilStoreAplicationInfo info = CompanionUtilStoreAplicationInfo.getInstance();
        try {
            socket.write(new CompanionUtilPacketLoginRequest(info.getInfo(), "", info.getName(),
                    info.getOsVersion(), info.getModelName(), "", ""));
        } catch (CompanionUtilPacketCreateException e) {
            DebugLog.warn("LoginHandler " + e.getMessage());
        }
    }
}
