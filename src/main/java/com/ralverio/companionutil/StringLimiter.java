package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Cuts strings to a byte length in a given charset.
 */
class StringLimiter {

    /**
     * Returns the longest head of string that encodes to at most maxBytes bytes. The encoder stops
     * before a character that does not fit whole, so no character or surrogate pair is split. An
     * unknown charset throws UnsupportedCharsetException; text the charset cannot encode throws a
     * CharacterCodingException.
     */
    static String truncate(String string, int maxBytes, String charsetName) throws CharacterCodingException {
        CharsetEncoder encoder = Charset.forName(charsetName).newEncoder();
        CharBuffer in = CharBuffer.wrap(string);
        CoderResult result = encoder.encode(in, ByteBuffer.allocate(maxBytes), true);
        if (result.isError()) {
            result.throwException();
        }
        return string.substring(0, in.position());
    }
}
