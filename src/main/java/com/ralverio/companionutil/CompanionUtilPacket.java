package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * Base of all packets. Every packet starts with an 8-byte header: the total size in bytes, then
 * the packet id. Subclasses set the byte order before the checks read the header.
 */
public abstract class CompanionUtilPacket {

    protected ByteBuffer byteBuffer = null;

    /**
     * The data must hold a whole header, and the size in it must equal the length of the data.
     */
    void checkPacketBasic() throws CompanionUtilPacketCreateException {
        if ((byteBuffer.limit() < 8) || (byteBuffer.getInt(0) != byteBuffer.limit())) {
            throw new CompanionUtilPacketCreateException("packet is broken");
        }
    }

    void checkPacketSize(int size) throws CompanionUtilPacketCreateException {
        if (byteBuffer.getInt(0) != size) {
            throw new CompanionUtilPacketCreateException("packet size is wrong");
        }
    }

    void checkPacketId(int id) throws CompanionUtilPacketCreateException {
        if (getID() != id) {
            throw new CompanionUtilPacketCreateException("packet id is wrong");
        }
    }

    int getID() {
        return (this.byteBuffer.getInt(4));
    }
}
