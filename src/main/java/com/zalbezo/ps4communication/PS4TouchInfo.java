/*
 * Plain mutable holder that callbackKey fills field by field from the library's touch data before
 * passing it on.
 */
package com.zalbezo.ps4communication;

public class PS4TouchInfo {
    public int s_padid1;
    public int s_padx1;
    public int s_pady1;
    public int s_padid2;
    public int s_padx2;
    public int s_pady2;
    public int s_pad_resolution_x;
    public int s_pad_resolution_y;
}
