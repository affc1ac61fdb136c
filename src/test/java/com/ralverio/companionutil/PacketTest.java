/*
 * Builds raw little-endian packets and checks how packet classes read them and reject bad ones. It
 * also checks how a login request cuts the companion name and how error codes are mapped.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The checks and layouts of the session's packets, and its error codes. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    /**
     * Writes size and id as the header, then the given ints. Bytes past the values stay zero, so
     * packet(20, 43, 7, 42) ends with four zero bytes.
     */
    private static ByteBuffer packet(int size, int id, int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(size).putInt(id);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer;
    }

    @Test
    public void aReceivedPacketIsCheckedForItsSizeAndId() throws Exception {
        CompanionUtilPacketCommentViewerStartResult result = new CompanionUtilPacketCommentViewerStartResult(packet(20, 43, 7, 42, 0));
        assertEquals(7, result.getResult());
        assertEquals(2, result.getServiceProvider());
        assertEquals(5, result.getSystemLang());

        // Each of the three cases breaks one check: the packet is 16 bytes long, the id is 44
        // instead of 43, or the header says 24 on a 20-byte buffer.
        assertThrows(CompanionUtilPacketCreateException.class, () -> new CompanionUtilPacketCommentViewerStartResult(packet(16, 43, 7, 42)));
        assertThrows(CompanionUtilPacketCreateException.class, () -> new CompanionUtilPacketCommentViewerStartResult(packet(20, 44, 7, 42, 0)));
        // putInt with an index overwrites the size field without moving the position.
        ByteBuffer wrongSize = packet(20, 43, 7, 42, 0).putInt(0, 24);
        assertThrows(CompanionUtilPacketCreateException.class, () -> new CompanionUtilPacketCommentViewerStartResult(wrongSize));
    }

    @Test
    public void aLongCompanionNameIsCutToItsFieldWithoutSplittingACharacter() throws Exception {
        char[] name = new char[200];
        Arrays.fill(name, 'あ'); // three bytes each in UTF-8: 600 bytes
        CompanionUtilPacketLoginRequest request = new CompanionUtilPacketLoginRequest(0, "id", new String(name), "15", "model", "1234", "");
        byte[] field = Arrays.copyOfRange(request.byteBuffer.array(), CompanionUtilPacketLoginRequest.POSITION_COMPANION_NAME,
                CompanionUtilPacketLoginRequest.POSITION_COMPANION_NAME + CompanionUtilPacketLoginRequest.COMPANION_NAME_LEN);
        // Zero bytes pad the field after the name, so removing them leaves only the characters
        // that were kept.
        String kept = new String(field, StandardCharsets.UTF_8).replace("\0", "");
        // 85 characters take 255 bytes, and an 86th would need 258.
        assertEquals(85, kept.length());
        assertEquals(new String(name, 0, 85), kept);

        // A five-character sixth argument is rejected, while the four-character one above passes.
        assertThrows(CompanionUtilPacketCreateException.class,
                () -> new CompanionUtilPacketLoginRequest(0, "id", "name", "15", "model", "12345", ""));
    }

    @Test
    public void errorCodesAreMappedOntoTheDetailRange() {
        assertEquals(CompanionUtilResult.ERROR_DETAIL_INVALID_PARAMETER, CompanionUtilResult.convertErrorCode(0x0e));
        assertEquals(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK, CompanionUtilResult.convertErrorCode(0x80f80801));
        // A code with no named detail is expected to come back as the number shown.
        assertEquals(0x80f90001, CompanionUtilResult.convertErrorCode(0x00010001));
    }
}
