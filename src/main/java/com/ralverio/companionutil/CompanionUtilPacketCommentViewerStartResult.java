/*
 * Builds or parses a fixed 20-byte little-endian packet with id 43 that holds a result code and a
 * packed info word. The layout is size at offset 0, id at 4, result at 8, info at 12 and a zero
 * reserved int at 16. The getters read at absolute offsets, and getServiceProvider and
 * getSystemLang split info into bit fields.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCommentViewerStartResult extends CompanionUtilPacket {
    static final int SIZE_PACKET = 20;

    static final int POSITION_RESULT = 8;
    static final int POSITION_INFO = 12;
    static final int POSITION_RESERVED = 16;

    public static final int INFO_PROVIDER_DEBUG = 0;
    public static final int INFO_PROVIDER_USTREAM = 1;
    public static final int INFO_PROVIDER_TWITCH = 2;
    public static final int INFO_PROVIDER_NICO = 3;
    public static final int INFO_PROVIDER_YOUTUBE = 4;

    public CompanionUtilPacketCommentViewerStartResult(int result, int info) throws CompanionUtilPacketCreateException {
        this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(SIZE_PACKET);
        this.byteBuffer.putInt(43);
        this.byteBuffer.putInt(result);
        this.byteBuffer.putInt(info);
        this.byteBuffer.putInt(0); // reserved
    }

    /**
     * Sets little-endian order on the caller's buffer itself and keeps that reference, not a copy.
     * The field is assigned first because the inherited checks take no argument.
     */
    public CompanionUtilPacketCommentViewerStartResult(ByteBuffer byteBuffer) throws CompanionUtilPacketCreateException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = byteBuffer;
        super.checkPacketBasic();
        super.checkPacketSize(SIZE_PACKET);
        super.checkPacketId(43);
    }

    public int getResult() {
        return (this.byteBuffer.getInt(POSITION_RESULT));
    }

    public int getInfo() {
        return (this.byteBuffer.getInt(POSITION_INFO));
    }

    public int getServiceProvider() {
        // Low three bits of info, range 0 to 7. For info 34 (binary 100010) this gives 2, the
        // value of INFO_PROVIDER_TWITCH.
        return ((this.getInfo() & 0x7));
    }

    public int getSystemLang() {
        // Bits 3 to 7 of info, range 0 to 31. For info 34 this gives (34 >>> 3) & 31 = 4.
        return ((this.getInfo() >>> 3) & 0x1f);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("getResult[" + this.getResult() + "],");
        buf.append("getInfo[" + this.getInfo() + "]");

        return (buf.toString());
    }
}
