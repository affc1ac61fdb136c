/*
 * Holds the settings of one cast as public fields that the caller fills in. Nothing is validated
 * here, so ranges such as quality and LineLevel depend on the code that reads them.
 */
package myapp.ds.jp.playstation.com.scejpphonecast;

import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;

/**
 * StartCastに渡すキャスト設定
 * H264関連と表示関連の値は既定値(0/false)のままならH264を使わずJPEGで送る(ハッシュモード有効)
 */
public class TaskParam {
	public int resultCode;
	public MediaProjectionManager mMediaProjectionManager;
	public Intent intent;
	public String ip;
	public int port;
	public String quality;       // JPEG品質(0～100の数値文字列)
	public Point realdisp;
	public int ActivityWidth;
	public int ActivityHeight;
	public int LineLevel;        // 1～5
	public String appid;
	public String secret;
	public int H264FrameRate;    // 0ならJPEG
	public int H264BitRate;      // 0ならフレームレートから算出
	public boolean H264Audio;
	public boolean NoMoveHiView;
	public boolean disHashMode;
}
