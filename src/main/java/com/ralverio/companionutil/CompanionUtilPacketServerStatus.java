/*
 * Builds or parses a 12-byte little-endian status packet with id 18: size, id, then one status int
 * at offset 8. The status packs two states: bits 0 and 1 hold the broadcast status, and bit 2
 * holds the OSK flag.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketServerStatus extends CompanionUtilPacket {
    static final int SIZE_PACKET = 12;

    static final int POSITION_STATUS = 8;

    public static final int STATUS_BROADCAST_STATUS_NOT_AVAILABLE = 0;
    public static final int STATUS_BROADCAST_STATUS_NOT_BROADCASTING = 1;
    public static final int STATUS_BROADCAST_STATUS_BROADCASTING = 2;

    public static final int STATUS_OSK_CLOSED = 0;
    public static final int STATUS_OSK_OPENED = 1;

    CompanionUtilPacketServerStatus(int status) {
        this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(SIZE_PACKET);
        this.byteBuffer.putInt(18);
        this.byteBuffer.putInt(status);
    }

    CompanionUtilPacketServerStatus(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {

        // The caller's buffer is reordered and stored before the inherited no-argument checks run.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(18);
    }

    int getStatus() {
        return (this.byteBuffer.getInt(POSITION_STATUS));
    }

    boolean isCommentViewerOnAir(){
        // For status 6 (binary 110), 6 & 3 = 2, so this returns true. A value of 0, 1 or 3 in
        // those bits returns false.
        return (( ( this.getStatus() & 0x3) == STATUS_BROADCAST_STATUS_BROADCASTING));
    }

    boolean isOskOpend(){
        // For status 6, (6 & 4) >>> 2 = 1, which equals STATUS_OSK_OPENED. The broadcast bits do
        // not affect this result.
        return (( ( this.getStatus() & 0x4) >>> 2) == STATUS_OSK_OPENED);
    }

}
