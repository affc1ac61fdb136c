/*
 * A plain holder for received pad data: key state, four stick axes of one byte each, two touch
 * points with their ids, and the touch pad resolution.
 */
package myapp.ds.jp.playstation.com.scejpphonecast;

/**
 * 受信したパッド情報(キー状態、スティック、タッチ2点分とタッチパッド解像度)
 */
public class padInfo {
	public int s_keyState;
	public byte s_l_stickx;
	public byte s_l_sticky;
	public byte s_r_stickx;
	public byte s_r_sticky;
	public int s_padid1;
	public short s_padx1;
	public short s_pady1;
	public int s_padid2;
	public short s_padx2;
	public short s_pady2;
	public short s_pad_resolution_x;
	public short s_pad_resolution_y;
}
