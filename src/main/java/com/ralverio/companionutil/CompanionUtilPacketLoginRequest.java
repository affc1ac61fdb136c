/*
 * Serializes a login request into a little-endian ByteBuffer in one of two forms. The short form
 * holds a 16-byte credential and info. The full form writes fixed-width, zero-padded text slots
 * after an 8-byte header. Each text value is encoded as UTF-8 and copied into a zeroed array of
 * its slot width before being put, so the buffer position always advances by the full slot width.
 * Pass code, pin code and the short-form credential fail creation when too long, while the name,
 * OS version and model fields are shortened instead.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket {
    /**
     * Used only as a prefix in DebugLog messages when truncation fails.
     */
    final static private String simpleName = CompanionUtilPacketLoginRequest.class.getSimpleName();

    final static int SIZE_PACKET = 384;

    static final int POSITION_PASS_CODE = 8;  // length 4
    static final int POSITION_INFO = 12;
    static final int POSITION_ACCOUNT_ID = 16;  // length 64
    static final int POSITION_COMPANION_NAME = 80;  // length 256
    static final int POSITION_OS_VERSION = 336;  // length 16
    static final int POSITION_MODEL_NAME = 352;  // length 16
    static final int POSITION_PIN_CODE = 704;  // length 16

    static final int PASS_CODE_LEN = 4;
    static final int ACCOUNT_ID_LEN = 64;
    static final int COMPANION_NAME_LEN = 256;
    static final int OS_VERSION_LEN = 16;
    static final int MODEL_NAME_LEN = 16;
    static final int PIN_CODE_LEN = 16;

    static final int INFO_ACCOUNT_ID_HASHED = 0;
    static final int INFO_ACCOUNT_ID_RAW = 1;

    static final int INFO_DEVICE_ANDROID = 0;
    static final int INFO_DEVICE_IOS = 1;
    static final int INFO_DEVICE_VITA = 2;
    static final int INFO_DEVICE_OTHERS = 3;

    static final int INFO_KIND_SYSTEMCOMPANION = 0;
    static final int INFO_KIND_GAMECOMPANION = 1;

    static final int INFO_SDK_VERSION = 6;

    /**
     * Builds the 28-byte short form: size, then INFO_SDK_VERSION as the second int, then the
     * credential, then info. The credential must encode to exactly 16 UTF-8 bytes. Sixteen ASCII
     * characters pass, while 15 ASCII characters plus one two-byte character (17 bytes) are
     * rejected.
     */
    CompanionUtilPacketLoginRequest(
        String credential,
        int info
    ) throws CompanionUtilPacketCreateException {
        // The fields total 4 + 4 + 16 + 4 = 28, so the puts fill the buffer exactly, and info
        // lands at offset 24 in this form.
        this.byteBuffer = ByteBuffer.allocate(28);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(28);
        this.byteBuffer.putInt(INFO_SDK_VERSION);

        try {
            byte[] credentialByte = credential.getBytes("UTF-8");
            if (credentialByte.length != 16) {
                throw new CompanionUtilPacketCreateException("credential is wrong");
            }
            this.byteBuffer.put(credentialByte);
        } catch (java.io.UnsupportedEncodingException e) {
            // This branch exists because getBytes(String) declares this checked exception,
            // although UTF-8 is a charset every Java platform must support.
            throw new CompanionUtilPacketCreateException("credential is UnsupportedEncoding");
        }

        this.byteBuffer.putInt(info);
    }

    /**
     * Builds the 384-byte form with packet id 30. The slot widths are 4 for the pass code, 4 for
     * info, 64 for the account id, 256 for the companion name and 16 each for OS version, model
     * name and pin code. With the 8-byte header these sum to 384. Values shorter than their slot
     * are followed by zero bytes, because new arrays start zeroed.
     */
    CompanionUtilPacketLoginRequest(
        int info,
        String accountId,
        String companionName,
        String osVersion,
        String modelName,
        String passCode,
        String pinCode
    ) throws CompanionUtilPacketCreateException {
        this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(SIZE_PACKET);
        this.byteBuffer.putInt(30);

        // pass code
        byte[] passCodeByte = new byte[ PASS_CODE_LEN];
        try {
            byte[] tmpByte = passCode.getBytes("UTF-8");
            // Too-long pass codes are rejected, not truncated. "12" is written as bytes 0x31 0x32
            // followed by two zero bytes.
            if (tmpByte.length > PASS_CODE_LEN ) {
                throw new CompanionUtilPacketCreateException("pass code is wrong");
            }
            System.arraycopy(tmpByte, 0, passCodeByte, 0, tmpByte.length);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("pass code is UnsupportedEncoding");
        }
        this.byteBuffer.put(passCodeByte);

        // info
        this.byteBuffer.putInt( info);

        // account id
        byte[] accountIdByte = new byte[ ACCOUNT_ID_LEN];
        try {
            byte[] tmpByte = accountId.getBytes("UTF-8");
            // An id of exactly 64 bytes fills the slot with no trailing zero byte. Anything longer
            // throws.
            if (tmpByte.length > ACCOUNT_ID_LEN) {
                throw new CompanionUtilPacketCreateException("account ID is wrong");
            }
            System.arraycopy( tmpByte, 0, accountIdByte, 0, tmpByte.length);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("account ID is UnsupportedEncoding");
        }
        this.byteBuffer.put(accountIdByte);

        // companion name
        byte[] companionNameByte = new byte[ COMPANION_NAME_LEN ];
        try {
            byte[] tmpByte = companionName.getBytes("UTF-8");
            // An oversized name is shortened through StringLimiter.truncate to COMPANION_NAME_LEN
            // bytes of UTF-8 and then re-encoded. Any charset error from that step is only logged,
            // not rethrown.
            if (tmpByte.length > COMPANION_NAME_LEN) {
                try {
                    String companionName2 = StringLimiter.truncate(companionName, COMPANION_NAME_LEN, "UTF-8");
                    tmpByte = companionName2.getBytes("UTF-8");
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    DebugLog.e(simpleName + "(companionName) " + e.getClass());
                } catch (java.nio.charset.CharacterCodingException e) {
                    DebugLog.e(simpleName + "(companionName) " + e.getClass());
                }
            }
            System.arraycopy(tmpByte, 0, companionNameByte, 0, tmpByte.length);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("companionName is UnsupportedEncoding");
        }
        this.byteBuffer.put(companionNameByte);

        // os version
        byte[] osVersionByte = new byte[ OS_VERSION_LEN];
        try {
            byte[] tmpByte = osVersion.getBytes("UTF-8");
            // The OS version follows the same shorten-and-log policy as the companion name, with a
            // 16-byte limit.
            if (tmpByte.length > OS_VERSION_LEN) {
                try {
                    String osVersion2 = StringLimiter.truncate(osVersion, OS_VERSION_LEN, "UTF-8");
                    tmpByte = osVersion2.getBytes("UTF-8");
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    DebugLog.e(simpleName + "(osVersionByte) " + e.getClass());
                } catch (java.nio.charset.CharacterCodingException e) {
                    DebugLog.e(simpleName + "(osVersionByte) " + e.getClass());
                }
            }
            System.arraycopy(tmpByte, 0, osVersionByte, 0, tmpByte.length);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("osVersionByte is UnsupportedEncoding");
        }
        this.byteBuffer.put(osVersionByte);

        // model name
        byte[] modelNameByte = new byte[ MODEL_NAME_LEN];
        try {
            byte[] tmpByte = modelName.getBytes("UTF-8");
            // The model name also follows the shorten-and-log policy, with a 16-byte limit.
            if (tmpByte.length > MODEL_NAME_LEN) {
                try {
                    String modelName2 = StringLimiter.truncate(modelName, MODEL_NAME_LEN, "UTF-8");
                    tmpByte = modelName2.getBytes("UTF-8");
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    DebugLog.e(simpleName + "(model name) " + e.getClass());
                } catch (java.nio.charset.CharacterCodingException e) {
                    DebugLog.e(simpleName + "(model name) " + e.getClass());
                }
            }
            System.arraycopy( tmpByte, 0, modelNameByte, 0, tmpByte.length);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("model name is UnsupportedEncoding");
        }
        this.byteBuffer.put( modelNameByte);

        // pin code
        byte[] pinCodeByte = new byte[ PIN_CODE_LEN];
        try {
            byte[] tmpByte = pinCode.getBytes("UTF-8");
            // The pin code is rejected like the pass code, here when it is longer than 16 UTF-8
            // bytes.
            if (tmpByte.length > PIN_CODE_LEN) {
                throw new CompanionUtilPacketCreateException("pinCode is wrong");
            }
            System.arraycopy( tmpByte, 0, pinCodeByte, 0, tmpByte.length);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CompanionUtilPacketCreateException("model name is UnsupportedEncoding");
        }
        this.byteBuffer.put(pinCodeByte);
    }

    /**
     * Reads the int at offset 12, where the 384-byte constructor writes info. The puts above leave
     * the position at the end, but the absolute getInt ignores position.
     */
    int getInfo() {
        return (this.byteBuffer.getInt(POSITION_INFO));
    }
}
