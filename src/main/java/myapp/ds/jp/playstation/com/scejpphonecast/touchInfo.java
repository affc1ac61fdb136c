/*
 * Holds the same touch fields as padInfo, without the keys or sticks, as public fields with no
 * checks.
 */
package myapp.ds.jp.playstation.com.scejpphonecast;

/**
 * 受信したタッチ情報(2点分とタッチパッド解像度)
 */
public class touchInfo {
	public int s_padid1;
	public short s_padx1;
	public short s_pady1;
	public int s_padid2;
	public short s_padx2;
	public short s_pady2;
	public short s_pad_resolution_x;
	public short s_pad_resolution_y;
}
