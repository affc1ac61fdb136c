/*
 * Callbacks a cast session delivers: its start result, touch and text input, user data and error
 * messages.
 */
package com.zalbezo.ps4communication;

public interface CastListener {
    void onCastStarted(int result);
    void onInputKey(int s_keyState, PS4TouchInfo s_pad, int dup);
    void onInputString(String inputstr);
    void onUserData(byte[] data, int len);
    void onCastError(String result);
}
