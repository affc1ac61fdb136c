package myapp.ds.jp.playstation.com.scejpphonecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Keeps all session state in fields read and written by the worker threads it starts; SendDataCnt,
 * stakbitmap and Highstakbitmap are static and therefore shared by every instance.
 */
public class scejpPhomeCast {
	// =====ログ出力===================================================
	private static final String TAG = "scejpPhomeCast";

	// =====定数)===================================================
	public static final int ERROR_THREAD = -1;
	/**
	 * Returned by StartCast when a parameter is out of range (intent null, quality outside 0..100,
	 * LineLevel outside 1..5); ERROR_CAST is returned when the TCP connect fails or a send call
	 * finds no open UDP socket.
	 */
	public static final int ERROR_PARA = -2;
	public static final int ERROR_CAST = -10;
	/**
	 * Default for m_packetsize; a datagram or TCP chunk then carries m_packetsize - HEADPACKET_LEN
	 * = 9984 payload bytes after the 16-byte header.
	 */
	public static final int PACKET_SIZE = 10000;
	/**
	 * Length of the header EditTele and EditTeleNoChk put before every chunk; receivers skip this
	 * many bytes after the 0xff 0xf7 marker to reach the payload.
	 */
	public static final int HEADPACKET_LEN = 16;
	public static final int VIEW_WIDTH = 640;
	public static final int VIEW_HEIGHT = 480;
	/**
	 * Bits per pixel per frame used by calcBitRate: at 640x480 and 30 fps this gives 0.225 * 30 *
	 * 307200 = 2,073,600 bits per second.
	 */
	private static final float BPP = 0.225f;
	/**
	 * A message needing this many chunks or more is not sent; the sender reports "Frame Size Over"
	 * through callbackCastError instead.
	 */
	private static final int LIMIT_PACKET = 1024;// 最大UDP分割数
	private static final String MIME_TYPE = "video/avc"; // H.264 Advanced
	// Video
	private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC
	private static final int AUDIO_SAMPLE_RATE = 44100; // 44.1[KHz]
	private static final int AUDIO_BIT_RATE = 64000;
	/**
	 * AudioRecord reads this many bytes into a direct buffer per call; with 16-bit mono PCM that
	 * is 512 samples.
	 */
	public static final int AUDIO_SAMPLES_PER_FRAME = 1024; // AAC
	/**
	 * Together with AUDIO_SAMPLES_PER_FRAME sets the requested AudioRecord buffer to 1024 * 25 =
	 * 25600 bytes unless the platform minimum is larger.
	 */
	public static final int AUDIO_FRAMES_PER_BUFFER = 25; // AAC
	/**
	 * Timeout for every dequeueInputBuffer and dequeueOutputBuffer call, so each poll of an idle
	 * codec blocks about 10 ms.
	 */
	protected static final int TIMEOUT_USEC = 10000;    // 10[msec]

	public static final int READ_BUF_SIZE = 10000;

	/*
	 * サポートするnputBufferのフォーマット
	 */
	protected static int recognizedFormats[] = {
			MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
	};

	/**
	 * キャプチャ画像の受信用リスナー
	 *
	 */
	private class ImageAvailableListener implements
			ImageReader.OnImageAvailableListener {
		/**
		 * Registered on both the low- and high-resolution ImageReader, so it may run for either
		 * one; each call takes the newest low-resolution image and, with noMoveHiView, also the
		 * newest high-resolution one, copying them into the shared bitmaps read by the capture
		 * loop.
		 */
		@Override
		public void onImageAvailable(ImageReader reader) {
			long now = System.currentTimeMillis();
			Image image = null;
			Image Highimage = null;

			// 映像を取得する。
			image = mImageReader.acquireLatestImage();

			// Lets a copy happen at most once per 33 ms (about 30 per second); images arriving
			// inside the window are still acquired and closed so the reader's queue does not fill
			// up.
			if (capstok + 33 < now && caprun == false) {
				capstok = now;
				caprun = true;
			}
			try {
				if (image != null && caprun == true && gSuspend == false) {
					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// rowPadding is the number of bytes past the visible width in each row; the
					// bitmap is widened by rowPadding / pixelStride so copyPixelsFromBuffer
					// matches the buffer layout, e.g. width 720, pixelStride 4, rowStride 2944
					// gives 64 bytes of padding and a 736-pixel-wide bitmap.
					int rowPadding = rowStride - pixelStride * capWidth;
					// Created once and then overwritten on every copy; the capture loop crops it
					// back to the display size, and StartCast and close set it to null so a new
					// session recreates it at the new size.
					if (stakbitmap == null) {
						stakbitmap = Bitmap.createBitmap((capWidth
								+ rowPadding / pixelStride), capHeight,
								Bitmap.Config.ARGB_8888);
					}
					stakbitmap.copyPixelsFromBuffer(buffer);
				}
				// Closing hands the image slot back to the reader, which was created to hold at
				// most 30 images.
				if (image != null) {
					image.close();
					image = null;
				}
				// The high-resolution reader is only polled while not suspended, but any image it
				// returns is closed even when caprun is false.
				if(noMoveHiView==true){
					if (gSuspend == false) {
						Highimage = mHighImageReader.acquireLatestImage();
					}
					if (Highimage != null) {
						if (caprun == true) {

							Image.Plane[] Hiplanes = Highimage.getPlanes();
							ByteBuffer Hibuffer = Hiplanes[0].getBuffer();
							int pixelStride = Hiplanes[0].getPixelStride();
							int rowStride = Hiplanes[0].getRowStride();
							int rowPadding = rowStride - pixelStride * BackcapWidth;
							if (Highstakbitmap == null) {
								Highstakbitmap = Bitmap.createBitmap((BackcapWidth
										+ rowPadding / pixelStride), BackcapHeight,
										Bitmap.Config.ARGB_8888);
							}
							Highstakbitmap.copyPixelsFromBuffer(Hibuffer);
						}
						Highimage.close();
					}
				}
			} catch (Exception e) {
				if (image != null) {
					image.close();
					image = null;
				}
				if (Highimage != null) {
					Highimage.close();
					Highimage = null;
				}
				e.printStackTrace();
			}
			// Clearing caprun here makes the next call go through the 33 ms check again.
			caprun = false;
		}
	}

	final boolean H264ToUDP = false;

	/**
	 * 256 entries of 4 bytes each, filled by InitHashTable_byte and indexed by
	 * GenerateHash32_byte; it must be built before EditTele runs in hash mode.
	 */
	private byte[] s_hash_map;
	/**
	 * 120-byte work area for the check value: the first iHashLen (20) bytes are a seed, random at
	 * start and replaced by the first 20 data bytes of a received 0x66 block, and EditTele writes
	 * the header bytes, appid, secret and time counter after it.
	 */
	private byte[] gHashbase;
	/**
	 * Time base in ten-second units, set when a 0x66 block arrives; EditTele subtracts it from the
	 * current count, and while it is 0 the video and audio drain loops spin without taking encoder
	 * output.
	 */
	private long gHashStrat;
	private int iHashLen;
	private String gAppid;
	private String gSecret;
	/**
	 * True unless param.disHashMode was set; only then does EditTele compute the 4 check bytes of
	 * the first chunk.
	 */
	private boolean gisHashMode;
	/**
	 * Pause flag set by castSuspend; the receiver, capture and drain loops keep spinning but do no
	 * work while it is true.
	 */
	private volatile boolean gSuspend;
	/**
	 * Incremented by receiver threads for each speed reply; SpeedChk compares it with a saved copy
	 * to see that an answer came in.
	 */
	private volatile int SpeedTestCnt;
	/**
	 * Slows sendimage: it sleeps 1000 / (30 / FrameLevel) ms before each frame, e.g. level 2 gives
	 * 30/2 = 15 and 66 ms, level 5 gives 30/5 = 6 and 166 ms.
	 */
	private int FrameLevel;
	private int mDensity;
	/**
	 * Sequence byte written into every header; each message increments it once and all chunks of
	 * that message carry the same value, and being a byte it wraps from 127 to -128.
	 */
	public static byte SendDataCnt = 0;
	private String address;
	private int port;
	final boolean DEBUG = false;
	/**
	 * Held while a JPEG frame, an H.264 message or user data is cut into chunks, so their sequence
	 * numbers and the shared sendbyte field are not changed halfway through.
	 */
	private final Object castlock = new Object();
	private Handler mHandler;

	private int H264FrameRate;
	private int fps;
	private long intervals;
	private int bitrate;
	/**
	 * Chunk size including the header, used by every sender and by the UDP receiver threads to
	 * size their read buffers.
	 */
	private int m_packetsize = PACKET_SIZE;
	/**
	 * Set while H264Send is writing; a second caller spins on it before taking castlock.
	 */
	private boolean H264SendFlg;
	Context m_context;
	private Socket sendTCPSocket;
	private DatagramSocket sendSocket;
	private String MyIPAddess;
	private String hitIpAddr;
	DataOutputStream SendEncData;
	/**
	 * Message buffer built under castlock by H264Send and UserDataSendCall; UserDataSendCallTask
	 * takes its own reference when constructed.
	 */
	byte sendbyte[];
	/**
	 * True while the screen is treated as still; the capture loop then sends one high-resolution
	 * frame instead of more low-resolution ones.
	 */
	private boolean stokdisp;
	boolean caprun;
	private int quality;

	/**
	 * Written on the main looper by ImageAvailableListener and read by the capture thread, hence
	 * volatile.
	 */
	private static volatile Bitmap stakbitmap;
	private static Bitmap Highstakbitmap;
	private boolean noMoveHiView;
	private int Backcapquality;
	private int BackcapWidth;
	private int BackcapHeight;
	/**
	 * Time in ms of the last accepted copy in ImageAvailableListener; StartCast resets it to the
	 * current time.
	 */
	private long capstok;

	private int capdensity;
	private int capWidth;
	private int capHeight;
	float capratio;
	ServerSocket serverSocket;

	// =====可変設定値)===================================================
	private int ActivityWidth = 0;         // Acitivity幅
	private int ActivityHeight = 0;      // Acitivity高さ
	/**
	 * 0 when the activity is taller than wide, 1 otherwise; selects which side StartCast
	 * recomputes from the other.
	 */
	private int Roll;
	private int activeWidth, activeHeight;
	private int LineLevel;

	protected MediaCodec mMediaCodec;

	protected boolean mIsEOS;
	DatagramSocket chkSocket;

	/**
	 * sendwait counts capture-loop passes; a frame is only compressed when it reaches
	 * sendwaitlimit, so level 3 (limit 3) compresses on every fourth pass.
	 */
	private int nextimgstok;
	private int speedwait;
	private int sendwait;
	private int sendwaitlimit = 0;

	private toCallbacks _Callbacks;
	private String inputResult;
	/**
	 * s_pad and s_pad2 are reused for every callback, so the receiver thread overwrites the
	 * objects a callback was given; a listener that keeps them must copy the values.
	 */
	private int s_keyState = 0;
	private touchInfo s_pad;
	private padInfo s_pad2;

	private Point realdisp;

	/**
	 * Must be set before StartCast or SpeedChk-based casting starts, because the receiver, send
	 * and drain paths call _Callbacks directly on their own threads.
	 */
	public void setCallbacks(toCallbacks listener) {
		_Callbacks = listener;
	}

	/**
	 * All methods are called on worker threads: callbackKey for 0xff blocks, callbackKey2 for
	 * 0xfe, callbackInput for 0xee, callbackUserData for 0xdd, and callbackCastError for oversized
	 * messages or encoder end of stream.
	 */
	public interface toCallbacks {
		void callbackKey(int keyState, touchInfo pad, int padLen);

		void callbackKey2(padInfo pad, int padLen);

		void callbackInput(String str);

		void callbackUserData(byte[] UserData, int UserDataLen);

		void callbackCastError(String messege);
	}

	/**
	 * The body is empty, so every logprint call produces no output; Log.v, Log.i, Log.d and Log.e
	 * calls elsewhere still log.
	 */
	private void logprint(String Tag, String messege) {
	}

	/**
	 * Looks for a peer on the local subnet: it binds a UDP socket to lport, sends one 0x99 message
	 * to the x.y.z.255 address derived from the Wi-Fi IP, and listens for at most 5 seconds for a
	 * 0x77 reply whose payload holds an IPv4 address, which getBroadcastIp then returns.
	 */
	public void sendBroadcast(Context context, int lport) {
		try {
			gHashbase = new byte[120];
			Random r = new Random();

			// Uses its own fixed appid and secret strings; gisHashMode and s_hash_map are not set
			// here, so the check bytes depend on what an earlier StartCast left behind.
			gAppid = "11";
			gSecret = "111";
			port = lport;
			for (int i = 0; i < 20; i++) {
				gHashbase[i] = (byte) r.nextInt(255);
			}
			gHashStrat = 0;
			iHashLen = 20;

			hitIpAddr = "";
			SendDataCnt = (byte) r.nextInt(255);
			// Broadcaet
			sendSocket = new DatagramSocket(lport);
			sendSocket.setBroadcast(true);
			// receive returns at least every 500 ms, so the answer loop keeps to its 5 seconds
			sendSocket.setSoTimeout(500);

			WifiManager cManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = cManager.getConnectionInfo();
			int hostIp = connectionInfo.getIpAddress();
			MyIPAddess = (hostIp >> 0 & 0xFF) + "." + (hostIp >> 8 & 0xFF)
					+ "." + (hostIp >> 16 & 0xFF) + ".255";
			Log.v("IP Address", MyIPAddess);

			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Payload is the start marker, one zero byte and the end marker, the same
						// enclosure every message in this protocol uses.
						byte[] chkbyte = {(byte) 0xff, (byte) 0xd8};
						byte[] chkbyp = {0x00};
						byte[] chkbym = {(byte) 0xff, (byte) 0xd9};

						byte[] bJoin = new byte[chkbyte.length + chkbyp.length
								+ chkbym.length];
						byte[] Hash = new byte[4];

						System.arraycopy(chkbyte, 0, bJoin, 0, chkbyte.length);
						System.arraycopy(chkbyp, 0, bJoin, chkbyte.length,
								chkbyp.length);
						System.arraycopy(chkbym, 0, bJoin, chkbyte.length
								+ chkbyp.length, chkbym.length);

						DatagramPacket sendpacket = new DatagramPacket(
								EditTele(bJoin, (short) 1, (short) 1,
										SendDataCnt, (byte) 0x99, 0, Hash),
								HEADPACKET_LEN + bJoin.length,
								InetAddress.getByName(MyIPAddess), port);
						sendSocket.send(sendpacket);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			th.start();

			// Listens on the same socket that sent the broadcast; the socket timeout makes receive
			// return at least every 500 ms so the deadline test runs.
			Thread th2 = new Thread(new Runnable() {
				public void run() {

					try {

						int readbufsize = m_packetsize;
						byte[] readBuff = new byte[readbufsize];
						long basetime = System.currentTimeMillis();
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

						DatagramPacket revpacket = new DatagramPacket(readBuff,
								readbufsize);
						// 待ち受けループ(5秒まで)
						hitIpAddr = "";
						while (true) {
							if (System.currentTimeMillis() >= (basetime + 5000)
									|| hitIpAddr != "") {
								break;
							}
							try {
								sendSocket.receive(revpacket);

								int inputLen = revpacket.getLength();
								logprint(TAG, "inputLen:" + inputLen);
								if (inputLen > 0) {
									// Scans for the 0xff 0xf7 header marker; header byte 8 is the
									// message type and byte 2 the header length.
									for (int r = 0; r < inputLen - 1; r++) {
										if (readBuff[r] == (byte) 0xff) {
											if (readBuff[r + 1] == (byte) 0xf7) {
												byte headType = readBuff[r + 8];
												byte headlen = readBuff[r + 2];

												logprint(TAG, "headType:"
														+ headType);

												if (headType
														== (byte) 0x77) {


													// With the usual header length 16, nextpos is r +
													// 17, so the address is read from r + 18 to r + 21,
													// the four bytes after the two-byte start marker of
													// the payload.
													int nextpos = r
															+ headlen + 1;
													hitIpAddr = String
															.format("%d.%d.%d.%d",
																	(readBuff[nextpos + 1] & 0xff),
																	(readBuff[nextpos + 2] & 0xff),
																	(readBuff[nextpos + 3] & 0xff),
																	(readBuff[nextpos + 4] & 0xff));
													break;
												}
											}
										}
									}
								}
							} catch (ArrayIndexOutOfBoundsException e) {

							} catch (SocketTimeoutException e) {
								logprint(TAG, "-> 受信タイムアウトが発生しました ");

							} catch (Exception e) {
								logprint(TAG, "-> スルー ");

							}
						}


					} catch (Exception e) {
						e.printStackTrace();
					}
					// Closes the discovery socket once the loop ends; StartCast opens its own UDP
					// socket later.
					sendSocket.close();
				}
			});
			th2.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stays an empty string until a 0x77 reply has been parsed, so callers should read it after
	 * the 5-second discovery window.
	 */
	public String getBroadcastIp() {
		return hitIpAddr;
	}

	private MediaCodec.BufferInfo mBufferInfo;


	/**
	 * Render loop used only in encoder mode; StartCast starts it on its own thread after the
	 * encoder and its input surface exist.
	 */
	final private DrawTask mScreenCaptureTask = new DrawTask(null, 0);

	/**
	 * Returns 0 on success, ERROR_PARA for bad parameters, ERROR_CAST when the TCP connection
	 * fails and ERROR_THREAD when the UDP socket or its threads cannot be created. The steps run
	 * in order: reset state, read parameters and build the hash table, size the capture, start the
	 * encoder or ImageReader pipeline, open the UDP socket with its receiver and sender loop, then
	 * announce the session with callConnect.
	 */
	public int StartCast(Context context, TaskParam param) {
		H264SendFlg = false;
		Random r = new Random();
		gHashbase = new byte[120];
		for (int i = 0; i < 20; i++) {
			gHashbase[i] = (byte) r.nextInt(255);
		}
		gHashStrat = 0;
		iHashLen = 20;
		capstok = System.currentTimeMillis();

		m_context = context;
		// Clears drain requests left from an earlier session and wakes one waiting drain thread.
		synchronized (mSync) {
			mRequestDrain = 0;
			mSync.notify();
		}
		gSuspend = false;
		H264FrameRate = 0;
		SendDataCnt = 0;
		nextimgstok = 0;
		sendwaitlimit = 0;
		stakbitmap = null;
		Highstakbitmap = null;
		// Must be true before any worker thread starts, since every loop exits as soon as it reads
		// false.
		runflg = true;
		s_pad = new touchInfo();
		s_pad2 = new padInfo();
		address = param.ip;
		realdisp = param.realdisp;
		port = param.port;
		H264Audio = param.H264Audio;
		noMoveHiView = param.NoMoveHiView;
		gAppid = param.appid;
		gSecret = param.secret;
		gisHashMode = !param.disHashMode;

		InitHashTable_byte();

		ActivityWidth = param.ActivityWidth;
		ActivityHeight = param.ActivityHeight;


		if (ActivityHeight > ActivityWidth) {
			Roll = 0;// 縦
		} else {
			Roll = 1;// 横
		}

		LineLevel = param.LineLevel;
		// A non-numeric quality string throws NumberFormatException out of StartCast before
		// anything is started.
		quality = Integer.parseInt(param.quality);
		Backcapquality = quality;

		int ret;
		inputResult = "";

		// The do-while(false) lets each failed check break straight to the return with ret set.
		do {
			// Quality 0 passes this check; in JPEG mode it means no virtual display is created and
			// only the once-per-second 0x87 message is sent.
			if (param.intent == null || quality < 0 || quality > 100) {
				ret = ERROR_PARA;
				break;
			}

			mMediaProjection = param.mMediaProjectionManager.getMediaProjection(
					param.resultCode, param.intent);
			mHandler = new Handler(Looper.getMainLooper());
			// 端末のディスプレイ密度を取得するための DisplayMetrics クラス
			final DisplayMetrics metrics = context.getResources()
					.getDisplayMetrics();
			capdensity = metrics.densityDpi;


			capWidth = ActivityWidth;
			capHeight = ActivityHeight;


			// ==============================================================
			// レベルごとの制御
			// ==============================================================
			BackcapWidth = capWidth;
			BackcapHeight = capHeight;
			logprint(TAG, "Width " + BackcapWidth);
			logprint(TAG, "Height " + BackcapHeight);

			if ((LineLevel < 1 || LineLevel > 5)) {
				ret = ERROR_PARA;
				break;
			}

			FrameLevel = LineLevel;
			// Scales the activity size by level: 1 keeps it, 2 to 4 keep 6/7, 5/7 and 4/7, 5 keeps
			// 1/3; e.g. 1080x1920 at level 3 gives (1080/7)*5 = 770 by (1920/7)*5 = 1370, and at
			// level 5 gives 360 by 640. Integer division happens before multiplying.
			switch (LineLevel) {
				case 1:
					sendwaitlimit = 0;
					break;
				case 2:// 2番目
					capWidth = (capWidth / 7) * 6;
					capHeight = (capHeight / 7) * 6;
					sendwaitlimit = 2;
					break;
				case 3:// 3番目
					capWidth = (capWidth / 7) * 5;
					capHeight = (capHeight / 7) * 5;
					sendwaitlimit = 3;
					break;
				case 4:// 4番目
					capWidth = (capWidth / 7) * 4;
					capHeight = (capHeight / 7) * 4;
					sendwaitlimit = 4;
					break;
				case 5:// 5番目
					capWidth = capWidth / 3;
					capHeight = capHeight / 3;
					sendwaitlimit = 8;
					break;
				default:
					ret = ERROR_PARA;
					break;
			}

			// Recomputes one side from the other using the ratio of the already scaled values, so
			// the result stays at or just below the scaled size; float rounding can take one pixel
			// off.
			if (Roll == 0) {
				float wlen = (float) capHeight / capWidth;
				capWidth = (int) (capHeight / wlen);
			} else {
				float wlen = (float) capWidth / capHeight;
				capHeight = (int) (capWidth / wlen);
			}

			logprint(TAG, "Level Width" + capWidth + " Height" + capHeight
					+ " quality" + quality + " wait" + sendwaitlimit);

			activeWidth = capWidth;
			activeHeight = capHeight;


			// A positive frame rate selects the H.264 pipeline over TCP; zero or less selects the
			// JPEG pipeline over UDP.
			H264FrameRate = param.H264FrameRate;
			if (param.H264FrameRate > 0) {


				// Configures a mono AAC-LC encoder at 44.1 kHz and 64 kbit/s and starts
				// AudioThread once, which feeds it microphone PCM through audio_encode_in.
				if (H264Audio == true) {

					mAudioIsEOS = false;
					MediaCodecInfo audioCodecInfo = selectAudioCodec(AUDIO_MIME_TYPE);
					if (audioCodecInfo == null) {
						Log.e(TAG, "Unable to find an appropriate codec for " + AUDIO_MIME_TYPE);
					}
					logprint(TAG, "selected codec: " + audioCodecInfo.getName());

					final MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, AUDIO_SAMPLE_RATE, 1);
					audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
					audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
					audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
					audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
					logprint(TAG, "format: " + audioFormat);
					try {
						mAudioMediaCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
						mAudioMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
						mAudioMediaCodec.start();

						// スレッド生成
						if (mAudioThread == null) {
							mAudioThread = new AudioThread();
							mAudioThread.start();
						}
					} catch (final IOException e) {
						logprint(TAG, "audio:" + e);
					}

					mAudioBufferInfo = new MediaCodec.BufferInfo();

				}


				try {
					// 接続
					sendTCPSocket = new Socket(address, port);
					sendTCPSocket.setTcpNoDelay(true);
					sendTCPSocket.setKeepAlive(false);
					sendTCPSocket.setSoTimeout(500);
					SendEncData = new DataOutputStream(
							sendTCPSocket.getOutputStream());
				} catch (IOException e) {
					logprint(TAG, "sendTCPSocket IOException :" + e);
					ret = ERROR_CAST;
					break;
				} catch (Exception e) {
					logprint(TAG, "sendTCPSocket Exception :" + e);
					ret = ERROR_CAST;
					break;
				}

				// 設定
				mBufferInfo = new MediaCodec.BufferInfo();

				// Both branches assign the same values, so in encoder mode the LineLevel scaling
				// above is replaced by the full activity size whatever the orientation of
				// realdisp.
				final int disx = realdisp.x;
				final int disy = realdisp.y;

				int Width;
				int Height;
				if (disx > disy) {
					Width = param.ActivityWidth;
					Height = param.ActivityHeight;
				} else {
					Width = param.ActivityWidth;
					Height = param.ActivityHeight;
				}
				capWidth = Width;
				activeWidth = Width;
				capHeight = Height;
				activeHeight = Height;


				mDensity = capdensity;
				fps = param.H264FrameRate;
				// Milliseconds per frame, e.g. 30 fps gives 33; DrawTask computes the same value
				// for its wait.
				intervals = (long) (1000.0f / fps);

				// A bitrate of 0 in the parameters falls back to calcBitRate at the full capture
				// size.
				if (param.H264BitRate != 0) {
					bitrate = param.H264BitRate;
				} else {
					bitrate = calcBitRate(param.H264FrameRate);
				}

				logprint(TAG, "Level Width" + capWidth + " Height" + capHeight
						+ " FrameRate" + fps + " BitRate" + bitrate);
				try {
					// surface_encoder creates mMediaCodec and its input surface; the codec must be
					// started and mSurface set before DrawTask runs onStart. If this fails only a
					// log call follows, and the drain loops then return early because mMediaCodec
					// is null.
					mSurface = surface_encoder(MIME_TYPE, fps, bitrate);
					mMediaCodec.start();
					// スレッド生成
					new Thread(mScreenCaptureTask, "ScreenCaptureThread")
							.start();
				} catch (Exception e2) {
					logprint("surface_encoder Error", "" + e2.toString());
				}

				// 制御情報処理スレッド
				Thread controlTask = new Thread(new Runnable() {
					public void run() {
						logprint(TAG, "h264_start!!!");
						try {
							int arraySize = 4;
							ByteBuffer bufferW = ByteBuffer.allocate(arraySize);
							ByteBuffer bufferH = ByteBuffer.allocate(arraySize);
							byte[] tmpWidth = bufferW.putInt(activeWidth).array();
							byte[] tmpHeight = bufferH.putInt(activeHeight).array();
							byte[] tmpbuf = new byte[4];
							tmpbuf[0] = tmpWidth[2];
							tmpbuf[1] = tmpWidth[3];
							tmpbuf[2] = tmpHeight[2];
							tmpbuf[3] = tmpHeight[3];

							H264Send(ByteBuffer.wrap(tmpbuf), 4, (byte) 0x89, null, 0, null, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				controlTask.start();

				// 映像出力スレッド
				Thread Task = new Thread(new Runnable() {
					public void run() {
						try {
							while (runflg) {
								boolean localRequestDrain;
								synchronized (mSync) {
									localRequestDrain = (mRequestDrain > 0);
									if (localRequestDrain)
										mRequestDrain--;
								}
								if (localRequestDrain) {
									video_encoded_out();
								} else {
									synchronized (mSync) {
										try {
											mSync.wait();
										} catch (final InterruptedException e) {
											break;
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				Task.start();

				// 音声
				Thread audioTask = new Thread(new Runnable() {
					public void run() {
						try {
							while (runflg && H264Audio) {
								boolean localRequestDrain;
								synchronized (mSync) {
									localRequestDrain = (mRequestDrain > 0);
									if (localRequestDrain)
										mRequestDrain--;
								}
								if (localRequestDrain) {
									audio_encoded_out();
								} else {
									synchronized (mSync) {
										try {
											mSync.wait();
										} catch (final InterruptedException e) {
											break;
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				audioTask.start();

			} else {
				// JPEG mode: RGBA readers holding up to 30 images, the low one at the scaled size
				// and the optional high one at the full activity size.
				mImageReader = ImageReader.newInstance(capWidth, capHeight,
						PixelFormat.RGBA_8888, 30);
				if (noMoveHiView == true) {
					mHighImageReader = ImageReader.newInstance(BackcapWidth, BackcapHeight,
							PixelFormat.RGBA_8888, 30);
				}

				// Virtual displays mirror the screen into the readers' surfaces and the listeners
				// run on the main looper; with quality 0 neither is created.
				if (quality > 0) {
					mVirtualDisplay = mMediaProjection.createVirtualDisplay(
							"Capturing Display", capWidth, capHeight,
							capdensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
							mImageReader.getSurface(), null, mHandler);

					if (noMoveHiView == true) {
						mHighVirtualDisplay = mMediaProjection.createVirtualDisplay(
								"Capturing DisplayHigh", BackcapWidth, BackcapHeight,
								capdensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
								mHighImageReader.getSurface(), null, mHandler);
					}

					// ImageReader にリスナーをセット
					mImageReader.setOnImageAvailableListener(
							new ImageAvailableListener(), mHandler);
					if (noMoveHiView == true) {
						mHighImageReader.setOnImageAvailableListener(
								new ImageAvailableListener(), mHandler);
					}
				}
			}
			logprint(TAG, "Width " + BackcapWidth);
			logprint(TAG, "Height " + BackcapHeight);
			// UDP送信用
			try {

				// Bound to the port number used as the remote port, and used both to send and to
				// receive for the rest of the session.
				sendSocket = new DatagramSocket(port);
				// Receiver thread: reads datagrams from the peer only and reassembles blocks from
				// a 16-byte header (sequence byte at 3, type at 8, big-endian length at 9-10)
				// followed by the payload, passing complete blocks to rcvDataChack. The fields
				// keep the partial block between datagrams, so this thread must be the only user
				// of them.
				Thread th = new Thread(new Runnable() {
					int readbufsize = m_packetsize;
					Socket connectedSocket;

					ByteBuffer stokBuff;
					byte headType = 0x00;
					long blocklen = 0;
					byte blockinc = 0;
					int blockidx = 0;
					int blockmax = 0;
					int blocklv = 0;
					byte[] blockHash = new byte[4];

					byte stokinc = 0;
					int stokidx = 0;
					int stokmax = 0;
					long stoklen = 0;
					long stoklenmax = 0;
					byte stokType = 0;
					byte[] readBuff = new byte[readbufsize];

					public void run() {
						try {
							android.os.Process
									.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

							DatagramPacket revpacket = new DatagramPacket(readBuff,
									readbufsize);

							int status = 0;
							while (runflg) {
								if (gSuspend == false) {
									try {
										sendSocket.receive(revpacket);

										InetAddress sender = revpacket.getAddress();
										// Datagrams from any other sender are dropped; the address
										// string is resolved again for every datagram.
										if (sender == null
												|| !sender.equals(InetAddress.getByName(address))) {
											continue;
										}

										int inputLen = revpacket.getLength();
										logprint(TAG, "inputLen:" + inputLen);
										if (inputLen > 0) {
											for (int r = 0; r < inputLen - 1; r++) {
												if (readBuff[r] == (byte) 0xff) {
													if (readBuff[r + 1] == (byte) 0xf7) {
														headType = readBuff[r + 8];
														blocklen = 0;
														// Bytes 9 and 10 give the announced block length
														// big-endian, so at most 65535; bytes 4-5 and 6-7
														// are kept in blockidx and blockmax but do not steer
														// reassembly.
														blocklen = (blocklen << 8)
																+ (readBuff[r + 9] & 0xff);
														blocklen = (blocklen << 8)
																+ (readBuff[r + 10] & 0xff);
														blockinc = readBuff[r + 3];
														blockidx = 0;
														blockidx = (blockidx << 8)
																+ (readBuff[r + 4] & 0xff);
														blockidx = (blockidx << 8)
																+ (readBuff[r + 5] & 0xff);
														blockmax = 0;
														blockmax = (blockmax << 8)
																+ (readBuff[r + 6] & 0xff);
														blockmax = (blockmax << 8)
																+ (readBuff[r + 7] & 0xff);
														blocklv = readBuff[r + 11];
														blockHash[0] = readBuff[r + 12];
														blockHash[1] = readBuff[r + 13];
														blockHash[2] = readBuff[r + 14];
														blockHash[3] = readBuff[r + 15];

														// Data開始まで読み飛ばし
														r = r + HEADPACKET_LEN;

														// status 1 means a block is open. A header with the
														// same sequence byte appends its payload while more
														// is announced than this datagram holds, and
														// completes the block when the datagram ends with
														// 0xff 0xd9; e.g. 15000 announced, 9984 stored, 5016
														// left in this datagram: not more, so the end marker
														// is checked and 15000 bytes are delivered.
														if (status == 1) {
															// 処理中スライスと同じIndexであることを確認
															if (blockinc == stokinc) {
																// データが次のパケットに続く場合
																if (blocklen
																		- stoklen > inputLen
																		- r) {
																	logprint(TAG, "data mid " + (inputLen - r));
																	stokBuff.put(Arrays.copyOfRange(
																			readBuff, r,
																			inputLen));
																	stoklen += inputLen - r;
																	// パケット末尾まで読み飛ばし
																	r = r + (inputLen - r);
																	// データの最後まで行った場合
																} else if (readBuff[inputLen - 2] == (byte) 0xff
																		&& readBuff[inputLen - 1] == (byte) 0xd9) {
																	logprint(TAG, "data end " + (inputLen - r));
																	stokBuff.put(Arrays.copyOfRange(
																			readBuff, r,
																			inputLen));

																	rcvDataChack(
																			headType,
																			stokBuff.array(),
																			stoklen
																					+ (inputLen - r));
																	stoklen += inputLen - r;
																	// パケット末尾まで読み飛ばし
																	r = r + (inputLen - r);
																	stoklen = 0;
																}
																// Indexが違う場合は処理ステータスをリセット
															} else {
																// A different sequence byte abandons the open block;
																// if it had data, rcvDataChack is called with null
																// and length 0, and the current header then starts a
																// new block because status is now 0.
																status = 0;

																// データがのこっている場合は空データで通知
																if (stoklen > 0) {
																	rcvDataChack(stokType, null, 0);
																}
															}

														}

														// Starts a new block; when the announced length
														// exceeds the rest of the datagram a buffer of that
														// length is allocated and the block stays open for
														// the next datagrams.
														if (status == 0) {
															// 新しいブロックの開始
															stokType = headType;
															stokinc = blockinc;
															stokidx = blockidx;
															stokmax = blockmax;
															stoklenmax = blocklen;
															stoklen = 0;
															status = 1;

															// データが次のパケットに続く場合
															if (blocklen > inputLen - r) {
																stokBuff = ByteBuffer
																		.allocate((int) stoklenmax);
																stokBuff.put(Arrays.copyOfRange(
																		readBuff, r,
																		inputLen));
																logprint(TAG, "data start " + (inputLen - r));
																stoklen += inputLen - r;
																// パケット末尾まで読み飛ばし
																r = r + (inputLen - r);
															} else {
																// データがまとまっている場合は処理
																if (readBuff[r] == (byte) 0xff
																		&& readBuff[r + 1] == (byte) 0xd8
																		&& readBuff[r + (int)
																		blocklen - 2] == (byte)
																		0xff
																		&& readBuff[r + (int)
																		blocklen - 2 + 1] == (byte)
																		0xd9) {
																	logprint(TAG, "data single " + blocklen);

																	rcvDataChack(
																			headType,
																			Arrays.copyOfRange(
																					readBuff, r,
																					r
																							+ (int) blocklen),
																			blocklen);
																	// ブロック末尾まで読み飛ばし
																	r = r + (int) blocklen;
																} else {
																	// ブロック末尾まで読み飛ばし
																	r = r + (int) blocklen;
																}
																// どの場合もその次のステータスは０
																status = 0;
															}
														}
													}
												}
											}
										}
									} catch (ArrayIndexOutOfBoundsException e) {

									} catch (SocketTimeoutException e) {
										logprint(TAG, "-> 受信タイムアウトが発生しました ");

									} catch (Exception e) {
										logprint(TAG, "-> スルー ");

									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				th.start();

				// キャプチャ部
				if (H264FrameRate != 0 || quality <= 0) {
					th = new Thread(new Runnable() {
						public void run() {
							android.os.Process
									.setThreadPriority(
											android.os.Process.THREAD_PRIORITY_FOREGROUND);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							long basetime = System.currentTimeMillis();

							byte[] h264defHash = new byte[4];

							while (runflg) {
								if (gSuspend == false) {
									long nowtime = System.currentTimeMillis();
									if ((basetime + 1000) < nowtime) {
										try {

											SendDataCnt++;

											byte[] chkbyte = {(byte) 0xff, (byte) 0xd8};
											byte[] chkbyp = {(byte) 0xff};
											byte[] chkbym = {(byte) 0xff, (byte) 0xd9};

											byte[] bJoin = new byte[chkbyte.length
													+ chkbyp.length
													+ chkbym.length];
											System.arraycopy(chkbyte, 0, bJoin, 0,
													chkbyte.length);
											System.arraycopy(chkbyp, 0, bJoin,
													chkbyte.length, chkbyp.length);
											System.arraycopy(chkbym, 0, bJoin,
													chkbyte.length + chkbyp.length,
													chkbym.length);

											DatagramPacket sendpacket = null;

											sendpacket = new DatagramPacket(
													EditTele(bJoin, (short) 1,
															(short) 1, SendDataCnt,
															(byte) 0x87, 0,
															h264defHash),
													HEADPACKET_LEN + bJoin.length,
													InetAddress
															.getByName(address),
													port);
											sendSocket.send(sendpacket);
										} catch (Exception e) {
											e.printStackTrace();
										}
										bos.reset();
										basetime = nowtime;
									}
								}
							}
						}
					});
					th.start();
				} else {
					// キャプチャ部
					th = new Thread(new Runnable() {
						public void run() {
							android.os.Process
									.setThreadPriority(
											android.os.Process.THREAD_PRIORITY_FOREGROUND);

							ByteArrayOutputStream bosHi = new ByteArrayOutputStream();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();

							Point size = new Point();

							long basetime = System.currentTimeMillis();
							long basetime2 = System.currentTimeMillis();
							long frcnt = 0;
							Bitmap mSourceBitmap;
							Bitmap mHSourceBitmap;
							Bitmap mSTSourceBitmap;
							int stoksendcnr = 0;
							// Sets the virtual display to the scaled size that the reader and the
							// crop below use.
							mVirtualDisplay.resize(activeWidth,activeHeight, capdensity);

							while (runflg) {
								boolean scnderfg = false;
								if (gSuspend == false) {
									long nowtime = System.currentTimeMillis();
									long nowcaptime = System.currentTimeMillis();
									// 静止中は高画質画像を送る
									if (stokdisp == true
											&& Highstakbitmap != null
											&& activeWidth > 0
											&& activeHeight > 0) {
										mVirtualDisplay.getDisplay().getSize(size);

										try {

											// Crops the possibly row-padded bitmap to the display
											// size before compressing.
											mSTSourceBitmap = Bitmap.createBitmap(stakbitmap,
													0, 0, size.x, size.y, null, true);
											mSTSourceBitmap.compress(Bitmap.CompressFormat.JPEG,
													quality, bos);
											if (oldimg != bos.toByteArray().length) {
												stokdisp = false;
											} else {
												mHSourceBitmap = Bitmap.createBitmap(
														Highstakbitmap,
														0, 0, BackcapWidth, BackcapHeight,
														null,
														true);

												mHSourceBitmap.compress(Bitmap.CompressFormat.JPEG,
														Backcapquality, bosHi);


												if (stoksendcnr <= 0) {
													sendimage(bosHi);
												}
												scnderfg = true;

												stoksendcnr++;
												mHSourceBitmap.recycle();
												mHSourceBitmap = null;
											}
											mSTSourceBitmap.recycle();
											mSTSourceBitmap = null;

										} catch (Exception e) {

										}
										bos.reset();
										// basetime is reset on every still-path pass, so the 200
										// ms rule below cannot fire again while the picture stays
										// still.
										basetime = nowtime;

									}
									if (scnderfg != true && stakbitmap != null
											&& activeWidth > 0
											&& activeHeight > 0) {
										// Skips sendwaitlimit passes between compressions,
										// thinning the frame rate for higher levels.
										if (sendwait < sendwaitlimit) {
											sendwait++;
										} else {
											sendwait = 0;

											mVirtualDisplay.getDisplay().getSize(size);
											try {
												mSourceBitmap = Bitmap.createBitmap(stakbitmap,
														0, 0, size.x, size.y, null, true);

												mSourceBitmap.compress(Bitmap.CompressFormat.JPEG,
														quality, bos);
												// Sends when the JPEG length changed or 200 ms
												// passed. Trace for an unchanged screen: after 200
												// ms the frame is sent and stokdisp becomes true
												// with stoksendcnr 0; the next pass takes the still
												// path, finds the same length and sends one
												// high-resolution frame; later passes send nothing
												// until the length changes.
												if (oldimg != bos.toByteArray().length
														|| basetime + 200 < nowtime) {

													if (stokdisp == false
															&& (basetime + 200 < nowtime)) {

														stokdisp = true;
														stoksendcnr = 0;
													} else if (oldimg != bos.toByteArray().length) {
														stokdisp = false;
													}

													frcnt++;
													oldimg = bos.toByteArray().length;
													// 画像を送信

													sendimage(bos);

													basetime = nowtime;
												}
												mSourceBitmap.recycle();
												mSourceBitmap = null;

											} catch (Exception e) {
												logprint("Error", ""
														+ e.toString());

											}
										}
										bos.reset();
										bosHi.reset();
									}
									// Counts sent frames over 10 s; frcnt / 10 is the average
									// frames per second.
									if ((basetime2 + 10000) < nowcaptime) {
										basetime2 = nowcaptime;
										logprint(TAG, "CastFrame :"
												+ (frcnt / 10));
										frcnt = 0;
									}
								}
							}
						}
					});
					th.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return ERROR_THREAD;
			}

			// Announces the session to the peer with a 0x67 message once all threads are running.
			callConnect();
			ret = 0;
		} while (false);

		return ret;
	}

	/**
	 * Acts on one complete block by type; readBuff begins with the 0xff 0xd8 start marker, so data
	 * starts at index 2 and blocklen includes both markers. A call with blocklen 0 only has an
	 * effect for 0xdd, where it reports an empty user-data block.
	 */
	private void rcvDataChack(byte headType, byte[] readBuff, long blocklen) {
		logprint(TAG, "rcvDataChack " + headType + "/" + blocklen);
		if (headType == (byte) 0xdd) {

			if (blocklen == 0) {
				byte[] sendBuff = {(byte) 0xff};
				_Callbacks.callbackUserData(sendBuff, 0);
			} else {

				// Strips the two-byte start and end markers: a 10-byte block gives bytes 2 to 7,
				// six bytes, reported as length 10 - 4.
				byte[] sendBuff = Arrays
						.copyOfRange(readBuff, 2, (int) blocklen + 2 - 4);
				_Callbacks.callbackUserData(sendBuff, (int) blocklen - 4);
			}
		}
		if (headType == (byte) 0x66) {
			// 1byteもない場合は無視する。
			if (blocklen == 0) {
				return;
			}
			// Restarts EditTele's time counter at 0, takes the first 20 data bytes as the new seed
			// and replies with the device model through sendInfoCall; the drain loops start
			// sending from this point because gHashStrat is no longer 0.
			gHashStrat = System.currentTimeMillis() / 10000;
			for (int i = 0; i < 20; i++) {
				gHashbase[i] = readBuff[i + 2];
			}
			sendInfoCall();
		}
		if (headType == (byte) 0xcc) {
			// 1byteもない場合は無視する。
			if (blocklen == 0) {
				return;
			}
			SpeedTestCnt++;
		}
		if (headType == (byte) 0xff) {
			// 1byteもない場合は無視する。
			if (blocklen == 0) {
				return;
			}

			// Fields are little-endian: key state in bytes 2-5, pad resolution in 6-7 and 8-9, the
			// byte count of touch records in 10-11, then 5-byte records of id, x and y starting at
			// byte 12. Only the first two records are read; a count of 10 fills both from bytes
			// 12-16 and 17-21.
			s_keyState = ((readBuff[5] << 24) + ((readBuff[4] & 0xff) << 16)
					+ ((readBuff[3] & 0xff) << 8) + (readBuff[2] & 0xff));
			s_pad.s_pad_resolution_x = (short) ((readBuff[7] << 8) + (readBuff[6] & 0xff));
			s_pad.s_pad_resolution_y = (short) ((readBuff[9] << 8) + (readBuff[8] & 0xff));
			int wtouchsize = (short) ((readBuff[11] << 8) + (readBuff[10] & 0xff));

			for (int ii = 0; ii < (wtouchsize / 5); ii++) {
				if (ii < 2) {
					if (ii == 0) {
						s_pad.s_padid1 = readBuff[(ii * 5) + 12] & 0xff;
						s_pad.s_padx1 = (short) ((readBuff[(ii * 5) + 14] << 8) + (readBuff[(ii * 5) + 13] & 0xff));
						s_pad.s_pady1 = (short) ((readBuff[(ii * 5) + 16] << 8) + (readBuff[(ii * 5) + 15] & 0xff));
					}
					if (ii == 1) {
						s_pad.s_padid2 = readBuff[(ii * 5) + 12] & 0xff;
						s_pad.s_padx2 = (short) ((readBuff[(ii * 5) + 14] << 8) + (readBuff[(ii * 5) + 13] & 0xff));
						s_pad.s_pady2 = (short) ((readBuff[(ii * 5) + 16] << 8) + (readBuff[(ii * 5) + 15] & 0xff));
					}
				}
			}
			// Touch slots not present in this block are zeroed so earlier values do not linger.
			if (wtouchsize == 0) {
				s_pad.s_padid1 = (short) (0);
				s_pad.s_padx1 = (short) (0);
				s_pad.s_pady1 = (short) (0);
			}
			if ((wtouchsize / 5) <= 1) {
				s_pad.s_padid2 = (short) (0);
				s_pad.s_padx2 = (short) (0);
				s_pad.s_pady2 = (short) (0);
			}
			_Callbacks.callbackKey(s_keyState, s_pad, (int) blocklen - 2);

		}
		if (headType == (byte) 0xfe) {
			// 1byteもない場合は無視する。
			if (blocklen == 0) {
				return;
			}

			// Same layout as the 0xff block with four stick bytes inserted at 6-9, which moves
			// resolution, touch count and records four bytes further.
			s_pad2.s_keyState = ((readBuff[5] << 24) + (readBuff[4] << 16)
					+ (readBuff[3] << 8) + (readBuff[2] & 0xff));
			s_pad2.s_l_stickx = readBuff[6];
			s_pad2.s_l_sticky = readBuff[7];
			s_pad2.s_r_stickx = readBuff[8];
			s_pad2.s_r_sticky = readBuff[9];
			s_pad2.s_pad_resolution_x = (short) ((readBuff[11] << 8) + (readBuff[10] & 0xff));
			s_pad2.s_pad_resolution_y = (short) ((readBuff[13] << 8) + (readBuff[12] & 0xff));
			int wtouchsize = (short) ((readBuff[15] << 8) + (readBuff[14] & 0xff));

			for (int ii = 0; ii < (wtouchsize / 5); ii++) {
				if (ii < 2) {
					if (ii == 0) {
						s_pad2.s_padid1 = readBuff[(ii * 5) + 16] & 0xff;
						s_pad2.s_padx1 = (short) ((readBuff[(ii * 5) + 18] << 8) + (readBuff[(ii * 5) + 17] & 0xff));
						s_pad2.s_pady1 = (short) ((readBuff[(ii * 5) + 20] << 8) + (readBuff[(ii * 5) + 19] & 0xff));
					}
					if (ii == 1) {
						s_pad2.s_padid2 = readBuff[(ii * 5) + 16] & 0xff;
						s_pad2.s_padx2 = (short) ((readBuff[(ii * 5) + 18] << 8) + (readBuff[(ii * 5) + 17] & 0xff));
						s_pad2.s_pady2 = (short) ((readBuff[(ii * 5) + 20] << 8) + (readBuff[(ii * 5) + 19] & 0xff));
					}
				}
			}
			if (wtouchsize == 0) {
				s_pad2.s_padid1 = (short) (0);
				s_pad2.s_padx1 = (short) (0);
				s_pad2.s_pady1 = (short) (0);
			}
			if ((wtouchsize / 5) <= 1) {
				s_pad2.s_padid2 = (short) (0);
				s_pad2.s_padx2 = (short) (0);
				s_pad2.s_pady2 = (short) (0);
			}
			_Callbacks.callbackKey2(s_pad2, (int) blocklen - 2);
		}

		if (headType == (byte) 0xee) {
			// 1byteもない場合は無視する。
			if (blocklen == 0) {
				return;
			}
			// Text runs from data index 3 to the end marker, skipping the start marker and the
			// byte after it, and is decoded with the platform default charset.
			int datapos = +3;
			byte[] code = Arrays.copyOfRange(readBuff, datapos,
					(int) blocklen - 2);
			inputResult = new String(code);
			logprint(TAG, "結果->" + inputResult);
			_Callbacks.callbackInput(inputResult);
		}
	}

	/**
	 * ビデオエンコーダーをセットするためのsurfaceを生成
	 *
	 * @param mime
	 * @param frame_rate
	 * @param bitrate
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	protected Surface surface_encoder(final String mime, final int frame_rate,
									  final int bitrate) throws IOException, IllegalArgumentException {
		// Picks an encoder that accepts Surface input and throws if none exists; the encoder
		// itself is then created by MIME type, so the found codec is only used for that check and
		// the log. The returned surface is where DrawTask draws.
		logprint(
				TAG,
				String.format(
						"surface_encoder:(%d,%d),mime=%s,frame_rate=%d,bitrate=%d",
						capWidth, capHeight, mime, frame_rate, bitrate));

		mIsEOS = false;
		final MediaCodecInfo videoCodecInfo = selectVideoCodec(mime);
		if (videoCodecInfo == null) {
			// 適合するコーデックが無かった時
			throw new IllegalArgumentException(
					"Unable to find an appropriate codec for " + mime);
		}
		logprint(TAG, "selected codec: " + videoCodecInfo.getName());

		final MediaFormat format = create_encoder_format(mime, frame_rate,
				bitrate);
		logprint(TAG, "format: " + format);
		mMediaCodec = MediaCodec.createEncoderByType(mime);
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// ここでSurfaceを取得してリターン
		return mMediaCodec.createInputSurface();
	}

	/**
	 * サポートしているエンコーダーのうちの最初のものを選択する。 適合するものが無ければnullを返す。
	 *
	 * @param mimeType
	 */
	protected static final MediaCodecInfo selectVideoCodec(String mimeType) {
		// Walks the platform codec list and returns the first encoder that lists the MIME type and
		// accepts a recognized color format, or null.
		Log.v(TAG, "selectVideoCodec:");

		// 登録されてるコーデックの数だけ潜在的にループ
		final int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			// エンコーダーじゃなければ除外
			if (!codecInfo.isEncoder()) {
				continue;
			}
			// エンコーダーのコーデック一覧を取得
			final String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {

				// 一覧から指定したMIMEを見つけた時
				if (types[j].equalsIgnoreCase(mimeType)) {
					Log.i(TAG, "codec:" + codecInfo.getName() + ",MIME=" + types[j]);
					final int format = selectColorFormat(codecInfo, mimeType);

					//formatが適当なのかどうかの判定
					if (format > 0) {
						return codecInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 引数のエンコーダーとMIMEのインプットとして有効なフォーマットから最初に適合したものを選択する。
	 * 適合するものが無ければ0を返す。
	 *
	 * @param codecInfo
	 * @param mimeType
	 */
	protected static final int selectColorFormat(final MediaCodecInfo codecInfo,
												 final String mimeType) {
		// Returns the first color format of the codec that appears in recognizedFormats, or 0. The
		// thread priority is raised while capabilities are queried and set to normal afterwards,
		// not to its earlier value.
		Log.i(TAG, "selectColorFormat: ");

		int result = 0;
		MediaCodecInfo.CodecCapabilities caps;
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			caps = codecInfo.getCapabilitiesForType(mimeType);
		} finally {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}

		//サポートしている全てのフォーマットから、読み取るフォーマットが存在するかを確認
		//存在すれば、resultに入る
		for (int colorFormat : caps.colorFormats) {
			if (isRecognizedViewoFormat(colorFormat)) {
				if (result == 0) {
					result = colorFormat;
				}
				break;
			}
		}
		if (result == 0) {

			Log.e(TAG, "couldn't find a good color format for " +
					codecInfo.getName() + " / " + mimeType);
		}
		return result;
	}

	/**
	 * メンバ変数に保存されている読み取るformatの情報を元に、formatが適当なのかどうかの判定を行う
	 * @param colorFormat
	 */
	protected static final boolean isRecognizedViewoFormat(final int colorFormat) {
		// Linear search of recognizedFormats; a null array counts as empty.
		Log.i(TAG, "isRecognizedViewoFormat:colorFormat=" + colorFormat);

		final int n = recognizedFormats != null ? recognizedFormats.length : 0;
		for (int i = 0; i < n; i++) {
			if (recognizedFormats[i] == colorFormat) {
				return true;
			}
		}
		return false;
	}

	/**
	 * MediaCodecのエンコーダーとして設定するMediaFormatを生成
	 *
	 * @param mime
	 * @param frame_rate
	 * @param bitrate
	 */
	protected MediaFormat create_encoder_format(final String mime, final int frame_rate,
												final int bitrate) {
		// MediaFormatを生成
		final MediaFormat format = MediaFormat.createVideoFormat(mime, capWidth, capHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate > 0 ? bitrate
				: calcBitRate(frame_rate));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

		return format;
	}


	/**
	 * MediaCodecInfo
	 * .CodecCapabilities.COLOR_FormatSurfaceを使う場合のBPPから算出する
	 *
	 * @param frameRate
	 */
	protected int calcBitRate(final int frameRate) {
		// Bits per second = BPP * frameRate * width * height, e.g. 30 fps at 1280x720 gives 0.225
		// * 30 * 921600 = 6,220,800; the log divides by 1024 twice.
		final int bitrate = (int) (BPP * frameRate * capWidth * capHeight);
		Log.i(TAG,
				String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
		return bitrate;
	}

	/**
	 * Only takes effect while a session socket exists and JPEG quality is positive; the new value
	 * applies to the next compression and is not range-checked.
	 */
	public void ReSetQuality(int w_quality) {
		if (sendSocket != null && quality > 0 && w_quality > 0) {
			quality = w_quality;
			Backcapquality = quality;
		}
	}

	/**
	 * Changes the compression skip count and the per-frame sleep for the given level 1 to 5 while
	 * a session is open; the capture size chosen in StartCast stays as it is, and other values are
	 * ignored.
	 */
	public void ReSetFrame(int w_lv) {
		if (sendSocket != null) {
			if (w_lv == 1) {
				sendwaitlimit = 0;
				FrameLevel = w_lv;
			} else if (w_lv == 2) {
				sendwaitlimit = 2;
				FrameLevel = w_lv;
			} else if (w_lv == 3) {
				sendwaitlimit = 3;
				FrameLevel = w_lv;
			} else if (w_lv == 4) {
				sendwaitlimit = 4;
				FrameLevel = w_lv;
			} else if (w_lv == 5) {
				sendwaitlimit = 8;
				FrameLevel = w_lv;
			}
		}
	}

	/**
	 * Affects chunking of later sends and the buffer size of receiver threads created afterwards;
	 * it has to stay above HEADPACKET_LEN for the payload size to be positive.
	 */
	public void SetPacketSize(int packetsize) {
		m_packetsize = packetsize;
	}

	/**
	 * Returns a new array of the 16-byte header followed by all of val; callers that send only the
	 * first chunk pass a shorter length to DatagramPacket. Header: 0xff 0xf7, 0x10, sequence,
	 * total count, chunk index, type, length (leng if nonzero, else val.length), 0x02 and four
	 * check bytes.
	 */
	protected byte[] EditTele(byte[] val, short index, short max, byte cnt,
							  byte type, int leng, byte[] hedhash) {

		// Ten-second ticks since gHashStrat, so the check value of a message changes every ten
		// seconds.
		long m_ullNow = (System.currentTimeMillis() / 10000) - gHashStrat;

		ByteBuffer byteBuf = ByteBuffer.allocate(val.length + HEADPACKET_LEN);
		int datalen = 0;
		if (leng != 0) {
			datalen = leng;
		} else {
			datalen = val.length;
		}

		// Only the first chunk (index 1) computes check bytes, written into the caller's hedhash;
		// later chunks reuse whatever that array holds, so all chunks of one message carry the
		// first chunk's value, and with hash mode off the caller's zeros are sent.
		if (index == 1) {
			byte[] _bhedhash = {(byte) 0xff, (byte) 0xf7, (byte) 0x10, cnt,
					(byte) ((0x0000ff00 & max) >> 8), (byte) (0x000000ff & max),
					(byte) ((0x0000ff00 & max) >> 8), (byte) (0x000000ff & max),
					(byte) type, (byte) 0x00, (byte) 0x00, (byte) 0x02,
					(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};


			byte[] ret = new byte[4];
			if (gisHashMode == true) {
				// 先頭20byteは確定
				// 先頭12は毎回ことなる。

				System.arraycopy(_bhedhash, 0, gHashbase, iHashLen, 12);
				// The hashed range is seed, 12 header bytes, appid, secret and a 4-byte big-endian
				// tick count: with a 2-character appid and 3-character secret that is 20 + 12 + 2
				// + 3 + 4 = 41 bytes of the 120-byte buffer.
				System.arraycopy(gAppid.getBytes(), 0, gHashbase, iHashLen + 12,
						gAppid.length());

				System.arraycopy(gSecret.getBytes(), 0, gHashbase, iHashLen
						+ 12 + gAppid.length(), gSecret.length());

				gHashbase[iHashLen + 3 + 12 + gAppid.length() + gSecret.length()] = (byte) (0xffL & m_ullNow);
				gHashbase[iHashLen + 2 + 12 + gAppid.length() + gSecret.length()] = (byte) ((0xff00L & m_ullNow) >> 8);
				gHashbase[iHashLen + 1 + 12 + gAppid.length() + gSecret.length()] = (byte) ((0xff0000L & m_ullNow) >> 16);
				// Masks off the low 24 bits, shifts the rest down and keeps bits 24 to 31 after
				// the byte cast.
				gHashbase[iHashLen + 0 + 12 + gAppid.length() + gSecret.length()] = (byte) ((~0xffffffL & m_ullNow) >> 24);

				GenerateHash32_byte(gHashbase, iHashLen + 4 + 12
						+ gAppid.length() + gSecret.length(), ret);

				hedhash[0] = ret[0];
				hedhash[1] = ret[1];
				hedhash[2] = ret[2];
				hedhash[3] = ret[3];
			}
		}

		byte[] _bhed = {(byte) 0xff, (byte) 0xf7, (byte) 0x10, cnt,
				(byte) ((0x0000ff00 & max) >> 8), (byte) (0x000000ff & max),
				(byte) ((0x0000ff00 & index) >> 8),
				(byte) (0x000000ff & index), (byte) type,
				(byte) ((0x0000ff00 & datalen) >> 8),
				(byte) (0x000000ff & datalen), (byte) 0x02, hedhash[0],
				hedhash[1], hedhash[2], hedhash[3]};
		byteBuf.put(_bhed);
		byteBuf.put(val);
		return byteBuf.array();
	}

	/**
	 * Same header layout as EditTele with the four check bytes always 0; used for the TCP stream.
	 */
	protected byte[] EditTeleNoChk(byte[] val, short index, short max,
								   byte cnt, byte type, int leng) {
		long l = (System.currentTimeMillis() / 10000) - gHashStrat;

		ByteBuffer byteBuf = ByteBuffer.allocate(val.length + HEADPACKET_LEN);
		int datalen = 0;
		if (leng != 0) {
			datalen = leng;
		} else {
			datalen = val.length;
		}
		byte[] _bhed = {(byte) 0xff, (byte) 0xf7, (byte) 0x10, cnt,
				(byte) ((0x0000ff00 & max) >> 8), (byte) (0x000000ff & max),
				(byte) ((0x0000ff00 & index) >> 8),
				(byte) (0x000000ff & index), (byte) type,
				(byte) ((0x0000ff00 & datalen) >> 8),
				(byte) (0x000000ff & datalen), (byte) 0x02, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00};

		byteBuf.put(_bhed);
		byteBuf.put(val);
		return byteBuf.array();
	}

	/**
	 * Fills s_hash_map with 256 four-byte entries. crc0 to crc3 act as one 32-bit register with
	 * crc0 as its top byte; each of the 8 rounds shifts it right one bit across the bytes and,
	 * when the low bit of crc3 was set, XORs the fixed 4-byte constant. Each entry is stored crc0
	 * first.
	 */
	void InitHashTable_byte() // 独自Hash関数のテーブル作成
	{
		byte crc0;
		byte crc1;
		byte crc2;
		byte crc3;

		s_hash_map = new byte[256 * 4];

		for (int key = 0; key < 256; key++) {
			crc0 = 0;
			crc1 = 0;
			crc2 = 0;
			crc3 = (byte) key;

			for (int bitLoop = 0; bitLoop < 8; bitLoop++) {
				byte bit_crc0 = (byte) ((crc0 & 0xff) >> 1 & 0xff);
				byte bit_crc1 = (byte) (((crc1 & 0xff) >> 1)
						& 0xff | (((crc0 & 0xff) & 0x01) << 7) & 0xff);
				byte bit_crc2 = (byte) (((crc2 & 0xff) >> 1)
						& 0xff | (((crc1 & 0xff) & 0x01) << 7) & 0xff);
				byte bit_crc3 = (byte) (((crc3 & 0xff) >> 1)
						& 0xff | (((crc2 & 0xff) & 0x01) << 7) & 0xff);

				if ((crc3 & 0x01) == 0x01) {
					crc0 = (byte) (bit_crc0 ^ 0xed);
					crc1 = (byte) (bit_crc1 ^ 0xb8);
					crc2 = (byte) (bit_crc2 ^ 0x83);
					crc3 = (byte) (bit_crc3 ^ 0x20);
				} else {
					crc0 = bit_crc0;
					crc1 = bit_crc1;
					crc2 = bit_crc2;
					crc3 = bit_crc3;
				}
			}

			s_hash_map[key * 4 + 0] = crc0;
			s_hash_map[key * 4 + 1] = crc1;
			s_hash_map[key * 4 + 2] = crc2;
			s_hash_map[key * 4 + 3] = crc3;
		}
	}

	/**
	 * Processes len bytes of data: each byte XORed with the register's low byte crc3 picks a table
	 * entry, the register moves down one byte (crc0 becomes 0) and is XORed with that entry. The
	 * register starts at 0 with no final step, and len 0 gives four zero bytes.
	 */
	void GenerateHash32_byte(byte[] data, int len, byte[] hash)
	{
		byte crc0 = 0;
		byte crc1 = 0;
		byte crc2 = 0;
		byte crc3 = 0;
		byte key_crc0;

		if (data.length > 0) {
			for (int cnt = 0; cnt < len; cnt++) {
				key_crc0 = (byte) (data[cnt] ^ crc3);
				int intValue0 = key_crc0 & 0xff;

				crc3 = (byte) (s_hash_map[(intValue0 * 4) + 3] ^ crc2);
				crc2 = (byte) (s_hash_map[(intValue0 * 4) + 2] ^ crc1);
				crc1 = (byte) (s_hash_map[(intValue0 * 4) + 1] ^ crc0);
				crc0 = (byte) (s_hash_map[(intValue0 * 4) + 0] ^ 0);
			}
		}

		long r1 = (crc0 << 24 | crc1 << 16 | crc2 << 8 | crc3 << 0);

		if (hash.length > 0) {
			hash[0] = crc0;
			hash[1] = crc1;
			hash[2] = crc2;
			hash[3] = crc3;
		}
	}

	/**
	 * Measures the link before casting: sends 20 nearly full-size 0xaa probes to laddress:lport,
	 * waits up to about 1 s for each reply and maps the summed wait to a level 1 (fast) to 5
	 * (slow) in the same range StartCast takes as LineLevel. It ends by setting runflg false,
	 * which stops every loop of a running session, so it belongs before StartCast.
	 */
	public int SpeedChk(String laddress, int lport) {
		int ret = -1;
		byte[] SpeedChkHash = {0x00, 0x00, 0x00, 0x00};

		int packetsize;

		packetsize = m_packetsize - HEADPACKET_LEN;
		long stoktime = 0;

		SpeedTestCnt = 0;
		byte[] _bhed = {(byte) 0xff, (byte) 0xd8};
		byte[] _bend = {(byte) 0xff, (byte) 0xd9};
		byte[] _val = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
				(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
				(byte) 0xff, (byte) 0xff};
		int rr;
		// Payload is the start marker, (packetsize - 20) / 10 * 10 bytes of 0xff and the end
		// marker; with the default 9984 that is 2 + 9960 + 2 = 9964 bytes.
		ByteBuffer byteBuf = ByteBuffer.allocate(_bhed.length + ((packetsize - 20) / 10 * 10) + _bend.length);
		byteBuf.put(_bhed);
		for (rr = 0; rr < (packetsize - 20) / 10; rr++) {
			byteBuf.put(_val);
		}
		byteBuf.put(_bend);
		runflg = true;
		try {
			chkSocket = new DatagramSocket();
			Thread th = new Thread(new Runnable() {
				int readbufsize = READ_BUF_SIZE;
				byte[] readBuff = new byte[readbufsize];

				public void run() {
					try {
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

						DatagramPacket revpacket = new DatagramPacket(readBuff,
								readbufsize);
						// 待ち受けループ
						while (runflg == true) {
							try {
								chkSocket.receive(revpacket);
								int inputLen = revpacket.getLength();
								if (inputLen > 0) {
									int startpos = 0;
									for (int r = 0; r < inputLen - 1; r++) {
										if (readBuff[r] == (byte) 0xff) {
											if (readBuff[r + 1] == (byte) 0xd8) {
												startpos = r;
											}
										}
										if (readBuff[r] == (byte) 0xff) {
											if (readBuff[r + 1] == (byte) 0xd9) {
												if (readBuff[startpos + 2] == (byte) 0xcc) {
													SpeedTestCnt++;
													logprint(TAG, "SpeedChk receive");
												}
											}
										}
									}
								}
							} catch (ArrayIndexOutOfBoundsException e) {
							} catch (SocketTimeoutException e) {
								logprint(TAG, "-> 受信タイムアウトが発生しました ");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			th.start();
		} catch (Exception e2) {
			e2.printStackTrace();
			return ERROR_THREAD;
		}

		try {
			for (int r = 0; r < 20; r++) {
				SendDataCnt++;
				byte[] sendbyte = EditTele(byteBuf.array(), (short) 1,
						(short) 1, SendDataCnt, (byte) 0xaa, 0, SpeedChkHash);
				//パケットの送信
				int backTestCnt = SpeedTestCnt;
				DatagramPacket sendpacket = new DatagramPacket(sendbyte,
						sendbyte.length, InetAddress.getByName(laddress), lport);
				chkSocket.send(sendpacket);
				long nowtime = System.currentTimeMillis();
				// Spins on the volatile counter until the receiver thread counts a reply or 1000
				// ms pass.
				while (backTestCnt == SpeedTestCnt) {
					if (System.currentTimeMillis() - nowtime > 1000) {
						// 応答がない場合は待ちを打ち切る
						stoktime = stoktime + 500;
						break;
					}
				}
				stoktime = stoktime + (System.currentTimeMillis() - nowtime);
				logprint(TAG, "SpeedChk " + r + " time:" + stoktime);

			}
			ret = 0;

		} catch (IOException e) {
			logprint(TAG, "IOException");
			e.printStackTrace();
		}
		runflg = false;
		// ends the receiver thread, which waits in receive
		chkSocket.close();
		// Buckets the total: up to 1000 ms gives 1, then 2 up to 1666, 3 up to 2332, 4 up to 3000
		// and 5 above; e.g. 20 replies of 40 ms sum to 800 and give 1. Because these tests cover
		// every value, the result is always 1 to 5 once the socket was created, even after a send
		// error.
		if (stoktime > 3000) {
			ret = 5;
		} else if (stoktime > 2332) {
			ret = 4;
		} else if (stoktime > 1666) {
			ret = 3;
		} else if (stoktime > 1000) {
			ret = 2;
		} else if (stoktime <= 1000) {
			ret = 1;
		} else {

			logprint(TAG, "SpeedChk time:" + stoktime);
			logprint(TAG, "SpeedChk ret:" + ret);
		}
		return ret;
	}

	/**
	 * Sends one JPEG frame as type 0xbb chunks of packetsize bytes, all with the same sequence
	 * byte, after a FrameLevel-dependent sleep taken while castlock is held.
	 */
	protected void sendimage(final ByteArrayOutputStream bos) {
		try {
			int packetsize;
			packetsize = m_packetsize - HEADPACKET_LEN;

			synchronized (castlock) {
				SendDataCnt++;
				byte lSendDataCnt = SendDataCnt;
				byte[] _bArray = bos.toByteArray();
				byte[] sendimageHash = new byte[4];
				short wspcnt = 0;

				// Announced total = ceil((length + 8) / packetsize), e.g. 25000 bytes with 9984
				// gives 25008 / 9984 = 2.5, so 3.
				for (float ri = 0; ri < ((float) _bArray.length + 8) / (float) packetsize; ri++) {
					wspcnt++;
				}
				if (LIMIT_PACKET <= wspcnt) {
					_Callbacks.callbackCastError("Frame Size Over");
				} else {
					try {
						Thread.sleep(1000 / (30 / FrameLevel));
					} catch (InterruptedException ignore) {
					}
					DatagramPacket sendpacket = null;
					int spcnt = 1;
					// Chunk k covers bytes k * packetsize up to the next multiple or the end:
					// 25000 bytes become 0-9983, 9984-19967 and 19968-24999, the last 5032 long.
					for (float ri = 0; ri < (float) _bArray.length
							/ (float) packetsize; ri++) {
						if (ri == 0) {
							if (_bArray.length <= packetsize) {
								sendpacket = new DatagramPacket(
										EditTele(_bArray, (short) spcnt, wspcnt,
												lSendDataCnt, (byte) 0xbb, 0,
												sendimageHash), _bArray.length
										+ HEADPACKET_LEN,
										InetAddress.getByName(address), port);
							} else {
								sendpacket = new DatagramPacket(
										EditTele(_bArray, (short) spcnt, wspcnt,
												lSendDataCnt, (byte) 0xbb,
												packetsize, sendimageHash),
										packetsize + HEADPACKET_LEN,
										InetAddress.getByName(address), port);
							}
						} else {
							byte[] code = null;
							if ((1 + ri) > ((float) _bArray.length / (float) packetsize)) {
								code = Arrays.copyOfRange(_bArray, (int) ri
										* packetsize, (int) (ri * packetsize)
										+ _bArray.length - (int) (ri * packetsize));
							} else {
								code = Arrays.copyOfRange(_bArray, (int) ri
												* packetsize,
										(int) ((ri * packetsize) + packetsize));

							}
							sendpacket = new DatagramPacket(EditTele(code,
									(short) spcnt, wspcnt, lSendDataCnt,
									(byte) 0xbb, 0, sendimageHash), code.length
									+ HEADPACKET_LEN, InetAddress
									.getByName(address), port);
						}
						//パケットの送信
						sendSocket.send(sendpacket);

						sendpacket = null;
						spcnt++;
					}
				}
			}
		} catch (IOException e) {
			logprint(TAG, "IOException");
			e.printStackTrace();
		} catch (Exception e) {
			logprint(TAG, "Exception" + e);
			e.printStackTrace();
		}

	}

	/**
	 * Waits for a free input buffer as long as runflg holds, then queues the data; a length of 0
	 * or less queues end of stream and sets mAudioIsEOS, which ends AudioThread's read loop.
	 */
	protected void audio_encode_in(final ByteBuffer buffer, int length, final long presentationTimeUs) {
		if (!runflg) return;
		final ByteBuffer[] inputBuffers = mAudioMediaCodec.getInputBuffers();
		for (; runflg; ) {
			final int inputBufferIndex = mAudioMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
			if (inputBufferIndex >= 0) {
				final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				if (buffer != null) {
					inputBuffer.put(buffer);
				}
				if (length <= 0) {
					// send EOS
					mAudioIsEOS = true;
					mAudioMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0,
							presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					break;
				} else {
					mAudioMediaCodec.queueInputBuffer(inputBufferIndex, 0, length,
							presentationTimeUs, 0);
				}
				break;
			} else if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// dequeueInputBuffer(TIMEOUT_USEC) で待つのでここでは何もしない
			}
		}
	}

	private AudioThread mAudioThread = null;

	/**
	 * Drains the audio encoder and sends each nonempty buffer as a 0x8a message. It spins without
	 * dequeuing while suspended or before the peer's 0x66 block, returns after more than five
	 * consecutive empty polls (six timeouts of about 10 ms), skips codec config buffers, and on
	 * end of stream closes the session and reports an error.
	 */
	protected void audio_encoded_out() {

		if (mAudioMediaCodec == null) {
			return;
		}
		ByteBuffer[] encoderOutputBuffers = mAudioMediaCodec.getOutputBuffers();
		int encoderStatus, count = 0;
		for (; runflg; ) {
			if (gSuspend == true) {
				continue;
			}
			if (gHashStrat == 0) {
				// 接続がまだ済んでない場合は動作しない。
				continue;
			}
			encoderStatus = mAudioMediaCodec.dequeueOutputBuffer(mAudioBufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// wait 5 counts(=TIMEOUT_USEC x 5 = 50msec) until data/EOS come
				if (!mAudioIsEOS) {
					if (++count > 5) {
						// 終了
						break;
					}
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				logprint(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
				encoderOutputBuffers = mAudioMediaCodec.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				logprint(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
				final MediaFormat format = mAudioMediaCodec.getOutputFormat(); // API >= 16
			} else if (encoderStatus < 0) {
				// unexpected status
				logprint(TAG,
						"drain:unexpected result from encoder#dequeueOutputBuffer: " + encoderStatus);
			} else {
				final ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}
				if (!runflg) return;
				if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					logprint(TAG, "drain:BUFFER_FLAG_CODEC_CONFIG");
					mAudioBufferInfo.size = 0;
				}

				if (mAudioBufferInfo.size != 0) {

					// encoded data is ready, clear waiting counter
					if (!runflg) return;
					final MediaFormat format = mAudioMediaCodec.getOutputFormat(); // API >= 16
					if (!runflg) return;
					H264Send(encodedData, mAudioBufferInfo.size, (byte) 0x8a, null, 0, null, 0);

					count = 0;

					mAudioBufferInfo.presentationTimeUs = getAudioPTSUs();
					prevOutputAudioPTSUs = mAudioBufferInfo.presentationTimeUs;
				}
				// return buffer to encoder
				if (!runflg) return;
				mAudioMediaCodec.releaseOutputBuffer(encoderStatus, false);
				if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					// when EOS come.
					close();
					_Callbacks.callbackCastError("Buffer End Of Atream");
					break;      // out of while
				}
			}
		}
	}

	/**
	 * Same drain as the audio path for video: each frame is sent as a 0x88 message with the csd-0
	 * and csd-1 buffers of the current output format placed before it, and secEncodeSize sums the
	 * bytes sent per second.
	 */
	protected void video_encoded_out() {
		if (mMediaCodec == null) {
			return;
		}
		ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();
		int encoderStatus, count = 0;
		long nowtime;
		long logstok = System.currentTimeMillis();
		for (; runflg; ) {
			if (gSuspend == true) {
				continue;
			}
			if (gHashStrat == 0) {
				// 接続がまだ済んでない場合は動作しない。
				continue;
			}
			nowtime = System.currentTimeMillis();
			if (logstok + 1000 < nowtime) {
				logprint("secEncodeSize:", "" + secEncodeSize);
				secEncodeSize = 0;
				logstok = nowtime;
			}
			encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// wait 5 counts(=TIMEOUT_USEC x 5 = 50msec) until data/EOS come
				if (!mIsEOS) {
					if (++count > 5) {
						break;        // out of while
					}
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				logprint(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
				encoderOutputBuffers = mMediaCodec.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				logprint(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
				final MediaFormat format = mMediaCodec.getOutputFormat(); // API >= 16
			} else if (encoderStatus < 0) {
				// unexpected status
				logprint(TAG, "drain:unexpected result from encoder#dequeueOutputBuffer: " + encoderStatus);
			} else {
				final ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}
				if (!runflg) return;
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					logprint(TAG, "drain:BUFFER_FLAG_CODEC_CONFIG");
					mBufferInfo.size = 0;
				}

				if (mBufferInfo.size != 0) {
					// encoded data is ready, clear waiting counter
					if (!runflg) return;
					final MediaFormat format = mMediaCodec.getOutputFormat(); // API >= 16
					if (!runflg) return;
					secEncodeSize = secEncodeSize + mBufferInfo.size;
					if (!runflg) return;
					H264Send(encodedData, mBufferInfo.size, (byte) 0x88, format.getByteBuffer("csd-0"), format.getByteBuffer("csd-0").capacity(), format.getByteBuffer("csd-1"), format.getByteBuffer("csd-1").capacity());

					count = 0;

					mBufferInfo.presentationTimeUs = getPTSUs();
					prevOutputPTSUs = mBufferInfo.presentationTimeUs;

				}
				// return buffer to encoder
				if (!runflg) return;
				mMediaCodec.releaseOutputBuffer(encoderStatus, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					// when EOS come.
					close();
					_Callbacks.callbackCastError("Buffer End Of Atream");
					break;      // out of while
				}
			}
		}
	}

	// 前回の出力PTS
	private long prevOutputPTSUs = 0;
	private long prevOutputAudioPTSUs = 0;

	/**
	 * Microseconds from System.nanoTime; a value below the previous output is raised to it, so
	 * timestamps never go backwards.
	 */
	protected long getPTSUs() {
		long result = 0;
		synchronized (mSync) {
			result = System.nanoTime() / 1000L - offsetPTSUs;
		}
		// presentationTimeUsは(nano秒/1000)
		// 前回のpts値より戻らないようにする
		if (result < prevOutputPTSUs)
			result += prevOutputPTSUs - result;

		return result;
	}

	private long offsetPTSUs = 0;



	protected long getAudioPTSUs() {
		long result = 0;
		synchronized (mSync) {
			result = System.nanoTime() / 1000L - offsetAudioPTSUs;
		}
		// presentationTimeUsは(nano秒/1000)
		// 前回のpts値より戻らないようにする
		if (result < prevOutputAudioPTSUs)
			result += prevOutputAudioPTSUs - result;

		return result;
	}

	private long offsetAudioPTSUs = 0;



	final private Object mSync = new Object();

	/**
	 * Adds one drain request and wakes both drain threads; returns false once the session has
	 * stopped. DrawTask calls it after each drawn frame and AudioThread after each read.
	 */
	protected boolean frameAvailableSoon() {
		synchronized (mSync) {
			if (!runflg) {
				return false;
			}
			mRequestDrain++;
			mSync.notifyAll();
		}
		return true;
	}

	protected int getKeyState() {
		return s_keyState;
	}

	/**
	 * Returns the shared object the receiver thread keeps overwriting, not a snapshot.
	 */
	protected touchInfo gettouchInfo() {
		return s_pad;
	}

	private boolean H264Audio;
	/**
	 * Stop flag read by every loop; volatile so a store in close() is seen by all threads.
	 */
	private volatile boolean runflg;

	private TexRectDraw mglTool;
	private int mTexId;
	/**
	 * Guarded by mSync; set by the SurfaceTexture listener and read by DrawTask's render step.
	 */
	private boolean requestDraw;

	/**
	 * 指定したSurfaceに対してOpenGL|ESで描画する
	 *
	 */
	private final class DrawTask extends gltask {
		/**
		 * Renders frames from the virtual display into the encoder's input surface: onStart builds
		 * the texture, the source surface and the virtual display, and mDrawTask re-queues itself
		 * once per frame until runflg is false.
		 */
		private SurfaceTexture mSourceTexture;
		private Surface mSourceSurface;
		private glSurface mEncoderSurface;
		private int mTexId;
		/**
		 * Longest wait in ms for a new frame before the last one is drawn again, e.g. 33 at 30
		 * fps.
		 */
		private long intervals;
		/**
		 * Texture transform from the SurfaceTexture; when no new frame arrived the last matrix is
		 * reused.
		 */
		private final float[] mTexMatrix = new float[16];

		public DrawTask(final EGLContext shared_context, final int flags) {
			super(shared_context, flags);
		}

		@Override
		protected void onStart() {


			// The vertex stage applies uMVPMatrix to positions and uTexMatrix to texture
			// coordinates; the fragment stage samples an external texture, which is what a
			// SurfaceTexture provides.
			final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n" +

					"uniform mat4 uTexMatrix;\n" +
					"attribute vec4 aPosition;\n" +
					"attribute vec4 aTextureCoord;\n" +
					"varying vec2 vTextureCoord;\n" +
					"void main() {\n" +
					"    gl_Position = uMVPMatrix * aPosition;\n" +
					"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
					"}\n";

			final String FRAGMENT_SHADER =
					"#extension GL_OES_EGL_image_external : require\n" +
							"precision mediump float;\n" +

							"varying vec2 vTextureCoord;\n" +
							"uniform samplerExternalOES sTexture;\n" +
							"void main() {\n" +

							"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
							"}\n";
			TexRectDraw.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
			mglTool = new TexRectDraw();
			mglTool.TextureInit(TexRectDraw.ProgramType.TEXTURE_EXT);
			mTexId = mglTool.createTextureObject();
			// create SurfaceTexture with surface.
			mSourceTexture = new SurfaceTexture(mTexId);
			// Matches the source buffer to the encoder size so the virtual display renders at the
			// encoded resolution.
			mSourceTexture.setDefaultBufferSize(capWidth, capHeight);
			mSourceSurface = new Surface(mSourceTexture);
			mSourceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener, mHandler);

			// Wraps mSurface, so surface_encoder must have run before this task starts.
			mEncoderSurface = new glSurface(getEglCore(),
					0, 0, mSurface);

			intervals = (long) (1000.0f / fps);
			// create VirtualDisplay instance.
			mVirtualDisplay = mMediaProjection.createVirtualDisplay(
					"Capturing Display", capWidth, capHeight,
					mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					mSourceSurface, mCallback, mHandler);

			queueEvent(mDrawTask);
		}

		@Override
		protected boolean onError(final Exception e) {

			return false;
		}

		@Override
		protected boolean processRequest(final int request, final int arg1,
										 final Object obj) {
			return false;
		}

		/**
		 * Releases the video encoder, the GL helper, the source surface and texture and the
		 * encoder window; the audio encoder is released by close() instead.
		 */
		@Override
		protected void onStop() {
			if (mMediaCodec != null) {
				try {
					mMediaCodec.stop();
					mMediaCodec.release();
					mMediaCodec = null;
				} catch (final Exception e) {
					Log.e(TAG, "failed releasing MediaCodec", e);
				}
			}
			if (mglTool != null) {
				mglTool.Texrelease();
				mglTool = null;
			}
			if (mSourceSurface != null) {
				mSourceSurface.release();
				mSourceSurface = null;
			}
			if (mSourceTexture != null) {
				mSourceTexture.release();
				mSourceTexture = null;
			}
			if (mEncoderSurface != null) {
				mEncoderSurface.releaseGl();
				mEncoderSurface = null;
			}
		}

		private final SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener =
				new SurfaceTexture.OnFrameAvailableListener() {
					@Override
					public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
						// Runs on the main looper; sets the flag under mSync and wakes the render
						// step if it is waiting.
						synchronized (mSync) {
							requestDraw = true;
							mSync.notifyAll();
						}
					}
				};
		private final Runnable mDrawTask = new Runnable() {
			@Override
			public void run() {
				boolean local_request_draw;
				synchronized (mSync) {
					local_request_draw = requestDraw;
					// Waits up to intervals ms only when no frame is flagged; a timeout leaves
					// local_request_draw false and the previous texture content is drawn again, so
					// the encoder still gets a frame at roughly the target rate.
					if (!requestDraw) {
						try {
							mSync.wait(intervals);
							local_request_draw = requestDraw;
							requestDraw = false;
						} catch (final InterruptedException e) {
							return;
						}
					}
				}
				if (runflg) {
					if (local_request_draw) {
						mSourceTexture.updateTexImage();
						mSourceTexture.getTransformMatrix(mTexMatrix);
					}
					// write to encoder Surface
					mEncoderSurface.makeCurrent();
					mglTool.drawFrame(mTexId, mTexMatrix);
					mEncoderSurface.swapBuf();
					// back to main(view) Surface
					makeCurrent();

					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					GLES20.glFlush();
					// Each drawn frame asks a drain thread to collect encoder output, then the
					// step queues itself again.
					frameAvailableSoon();
					queueEvent(this);
				} else {
					// Once runflg is false the task stops re-queuing and releases itself.
					releaseSelf();
				}
			}
		};
	}

	/**
	 * Always returns 0. Stops the audio encoder first, clears runflg and wakes waiting drain
	 * threads, then releases the virtual displays, stops the projection, recycles the shared
	 * bitmaps and closes the UDP and TCP sockets. Closing sendSocket also makes a blocked receive
	 * throw, so the receiver loop sees runflg and ends. The drain loops also call it on encoder
	 * end of stream.
	 */
	public int close() {
		if (H264Audio == true) {
			// スレッド参照の破棄
			if (mAudioThread != null) {
				mAudioThread = null;
			}
			if (mAudioMediaCodec != null) {
				mAudioMediaCodec.stop();
				mAudioMediaCodec.release();
				mAudioMediaCodec = null;
			}
			if (mAudioBufferInfo != null) {
				mAudioBufferInfo = null;
			}
		}
		runflg = false;
		if (H264FrameRate > 0) {
			synchronized (mSync) {
				mSync.notifyAll();
			}

			if (mBufferInfo != null) {
				mBufferInfo = null;
			}
			if (SendEncData != null) {
				try {
					SendEncData.close();
				} catch (IOException e) {
				}
			}
		}
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
		}
		if (mHighVirtualDisplay != null) {
			mHighVirtualDisplay.release();
		}
		if (mMediaProjection != null) {
			mMediaProjection.stop();
		}
		if (stakbitmap != null) {
			stakbitmap.recycle();
			stakbitmap = null;
		}
		if (Highstakbitmap != null) {
			Highstakbitmap.recycle();
			Highstakbitmap = null;
		}
		if (chkSocket != null) {
			chkSocket.close();
		}
		if (sendSocket != null) {
			sendSocket.close();
			sendSocket = null;
		}
		if (H264FrameRate > 0) {
			if (sendTCPSocket != null) {
				try {
					sendTCPSocket.close();
				} catch (IOException e) {
					logprint(TAG, "sendTCPSocket " + e);
					e.printStackTrace();

				}
				try {
					if (!sendTCPSocket.isOutputShutdown()
							&& !sendTCPSocket.isClosed()) {
						sendTCPSocket.shutdownOutput();
					}
				} catch (IOException e) {
					logprint(TAG, "shutdownOutput " + e);
					e.printStackTrace();
				}

				try {
					if (!sendTCPSocket.isInputShutdown()
							&& !sendTCPSocket.isClosed()) {
						sendTCPSocket.shutdownInput();
					}
				} catch (Exception e) {
					logprint(TAG, "shutdownInput " + e);
					e.printStackTrace();
				}
				sendTCPSocket = null;
			}
		}

		return 0;
	}

	/**
	 * Builds one message: start marker, csd-0 and csd-1 when their sizes are nonzero, size bytes
	 * of data, end marker, then writes it over TCP in chunks of packetsize with EditTeleNoChk
	 * headers and one sequence byte. Callers wait on H264SendFlg and then castlock, so video,
	 * audio and user data are never interleaved inside a message.
	 */
	public void H264Send(ByteBuffer pbyteBuf, int size, byte type,
						 ByteBuffer pSpsByteBuf, int sPsSize, ByteBuffer pPPSByteBuf,
						 int pPsSize) {
		if (sendTCPSocket != null) {
			while (H264SendFlg) {
			}
			synchronized (castlock) {


				H264SendFlg = true;

				byte[] _bhed = {(byte) 0xff, (byte) 0xd8};
				byte[] _bend = {(byte) 0xff, (byte) 0xd9};
				ByteBuffer byteBuf = ByteBuffer.allocate(_bhed.length + size
						+ _bend.length + sPsSize + pPsSize);
				byteBuf.put(_bhed);
				if (sPsSize > 0) {
					byteBuf.put(pSpsByteBuf);
				}
				if (pPsSize > 0) {
					byteBuf.put(pPPSByteBuf);
				}
				byteBuf.put(pbyteBuf);
				byteBuf.put(_bend);

				sendbyte = byteBuf.array();
				SendDataCnt++;
				byte locatcnt = SendDataCnt;
				int packetsize;
				packetsize = m_packetsize - HEADPACKET_LEN;

				short wspcnt = 0;

				// Chunk count = ceil(length / packetsize), e.g. 30004 bytes with 9984 give 4
				// chunks, the last holding 52 bytes.
				for (float ri = 0; ri < ((float) sendbyte.length)
						/ (float) packetsize; ri++) {
					wspcnt++;
				}
				if (LIMIT_PACKET <= wspcnt) {
					_Callbacks.callbackCastError("Frame Size Over");
				} else {

					int spcnt = 1;
					try {
						for (float ri = 0; ri < (float) sendbyte.length
								/ (float) packetsize; ri++) {
							byte[] code = null;
							if (ri == 0) {
								// The first chunk is cut from a header plus the whole message, so
								// its header length field is packetsize when more chunks follow
								// and the total length otherwise; later chunks announce their own
								// length.
								if (sendbyte.length <= packetsize) {
									code = EditTeleNoChk(sendbyte, (short) spcnt,
											wspcnt, locatcnt, type, 0);
									code = Arrays.copyOfRange(code, 0,
											sendbyte.length + HEADPACKET_LEN);
								} else {
									code = EditTeleNoChk(sendbyte, (short) spcnt,
											wspcnt, locatcnt, type, packetsize);
									code = Arrays.copyOfRange(code, 0, packetsize
											+ HEADPACKET_LEN);
								}
							} else {
								if ((1 + ri) > ((float) sendbyte.length / (float) packetsize)) {
									code = Arrays.copyOfRange(sendbyte,
											(int) (ri * packetsize), (int)
													(ri * packetsize)
													+ sendbyte.length
													- (int) (ri * packetsize));
									code = EditTeleNoChk(code, (short) spcnt, wspcnt,
											locatcnt, type, 0);
								} else {
									code = Arrays
											.copyOfRange(sendbyte, (int)
													ri
															* packetsize,
													((int) (ri
															* packetsize)
															+ packetsize));
									code = EditTeleNoChk(code, (short) spcnt, wspcnt,
											locatcnt, type, 0);
								}
							}
							//パケットの送信
							SendEncData.write(code, 0, code.length);
							SendEncData.flush();
							spcnt++;
						}
					} catch (IOException e) {
						logprint(TAG, "H264Send IOException:" + e);
					} catch (Exception e) {
						logprint(TAG, "H264Send Exception:" + e);
						e.printStackTrace();
					}
				}
				H264SendFlg = false;
			}
		}
	}

	/**
	 * Set by audio_encode_in when end of stream is queued; it stops AudioThread's loop and the
	 * empty-poll counting in audio_encoded_out.
	 */
	protected boolean mAudioIsEOS;
	// 音声エンコード用
	protected MediaCodec mAudioMediaCodec;

	/**
	 * thread to capture audio data as raw PCM data
	 * and write them to the MediaCodec encoder
	 */
	private class AudioThread extends Thread {

		@Override
		public void run() {
			// Records 16-bit mono PCM at 44.1 kHz and feeds it to the encoder in 1024-byte reads
			// stamped with getPTSUs, until runflg is false or end of stream was queued.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				final int min_buffer_size = AudioRecord.getMinBufferSize(
						AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// If the platform minimum is larger, the buffer becomes ((min / 1024) + 1) * 1024
				// * 2, e.g. a minimum of 30000 gives (29 + 1) * 2048 = 61440 bytes.
				int buffer_size = AUDIO_SAMPLES_PER_FRAME * AUDIO_FRAMES_PER_BUFFER;
				if (buffer_size < min_buffer_size)
					buffer_size = ((min_buffer_size / AUDIO_SAMPLES_PER_FRAME) + 1) * AUDIO_SAMPLES_PER_FRAME * 2;

				AudioRecord audioRecord = null;
				// Tries the sources in AUDIO_SOURCES order and keeps the first AudioRecord that
				// reaches STATE_INITIALIZED; failed attempts are released or dropped.
				for (final int source : AUDIO_SOURCES) {
					try {
						audioRecord = new AudioRecord(source, AUDIO_SAMPLE_RATE,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
						if (audioRecord != null) {
							if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
								audioRecord.release();
								audioRecord = null;
							}
						}
					} catch (final Exception e) {
						audioRecord = null;
					}
					if (audioRecord != null) break;
				}
				if (audioRecord != null) {
					try {
						// Recording only starts if the session is running with audio and not
						// suspended at that moment; otherwise the recorder is released at once and
						// the thread ends.
						if (runflg && H264Audio && !gSuspend) {
							final ByteBuffer buf = ByteBuffer.allocateDirect(AUDIO_SAMPLES_PER_FRAME);
							int readBytes;
							audioRecord.startRecording();
							try {
								for (; runflg && !mAudioIsEOS; ) {
									// read audio data
									buf.clear();
									readBytes = audioRecord.read(buf, AUDIO_SAMPLES_PER_FRAME);
									if (readBytes > 0) {
										// set audio data to encoder
										buf.position(readBytes);
										buf.flip();
										audio_encode_in(buf, readBytes, getPTSUs());
										frameAvailableSoon();
									}
								}
								frameAvailableSoon();
							} finally {
								audioRecord.stop();
							}
						}
					} finally {
						audioRecord.release();
					}
				} else {
					Log.e(TAG, "failed to initialize AudioRecord");
				}
			} catch (final Exception e) {
				Log.e(TAG, "AudioThread#run", e);
			}
		}
	}

	/**
	 * select the first codec that match a specific MIME type
	 *
	 * @param mimeType
	 */
	private static final MediaCodecInfo selectAudioCodec(final String mimeType) {

		// Returns the first encoder listing the MIME type, without the color-format test the video
		// path uses, or null.
		MediaCodecInfo result = null;
		// get the list of available codecs
		final int numCodecs = MediaCodecList.getCodecCount();
		LOOP:
		for (int i = 0; i < numCodecs; i++) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {    // skipp decoder
				continue;
			}
			// select first codec that match a specific MIME type
			final String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					result = codecInfo;
					break LOOP;
				}
			}
		}
		return result;
	}

	// AudioRecord の生成を試す入力ソース
	private static final int AUDIO_SOURCES[] = new int[]{
			MediaRecorder.AudioSource.CAMCORDER,
			MediaRecorder.AudioSource.MIC,
			MediaRecorder.AudioSource.DEFAULT,
			MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			MediaRecorder.AudioSource.VOICE_RECOGNITION,
	};

	/**
	 * Queues user data as a 0xdd message with payload start marker, type byte, Val and end marker;
	 * the chunks are sent on a new thread, so 0 only means the send was started. Returns
	 * ERROR_CAST when no session socket is open.
	 */
	public int UserDataSendCall(byte type, byte[] Val) {
		int ret = 0;
		if (sendSocket != null) {

			synchronized (castlock) {
				byte[] _bhed = {(byte) 0xff, (byte) 0xd8, type};
				byte[] _bend = {(byte) 0xff, (byte) 0xd9};

				ByteBuffer byteBuf = ByteBuffer.allocate(_bhed.length
						+ Val.length + _bend.length);
				byteBuf.put(_bhed);
				byteBuf.put(Val);
				byteBuf.put(_bend);

				sendbyte = byteBuf.array();

				logprint(TAG, "send!=== " + sendbyte.length);
				SendDataCnt++;
				(new Thread(new UserDataSendCallTask(SendDataCnt))).start();

			}
		} else {
			ret = ERROR_CAST;
		}
		return ret;
	}

	/**
	 * Big-endian bytes of value, e.g. 1080 gives 00 00 04 38.
	 */
	private static byte[] fromInt(int value) {
		int arraySize=4;
		ByteBuffer buffer = ByteBuffer.allocate(arraySize);
		byte[] tmpbuf = buffer.putInt(value).array();
		return tmpbuf;
	}

	/**
	 * Sends one user-data message as UDP chunks of packetsize with type 0xdd and the sequence byte
	 * captured when the task was created; unlike sendimage it neither sleeps nor holds castlock
	 * while sending.
	 */
	private class UserDataSendCallTask implements Runnable {
		private byte[] UserDataSendCallHash = new byte[4];
		private final byte lSendDataCnt;
		// The data built under castlock when the task was made; a later call may overwrite the field.
		private final byte[] sendbyte;

		public UserDataSendCallTask(byte workOnMe) {
			lSendDataCnt = workOnMe;
			sendbyte = scejpPhomeCast.this.sendbyte;
		}

		@SuppressWarnings("unused")
		public void run() {
			int packetsize;
			packetsize = m_packetsize - HEADPACKET_LEN;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] _bArray = bos.toByteArray();
			short wspcnt = 0;

			// Chunk count = ceil(length / packetsize); the chunk boundaries follow the same rule
			// as sendimage.
			for (float ri = 0; ri < ((float) sendbyte.length)
					/ (float) packetsize; ri++) {
				wspcnt++;
			}
			if (LIMIT_PACKET <= wspcnt) {
				_Callbacks.callbackCastError("Frame Size Over");
			} else {
				try {

					DatagramPacket sendpacket = null;
					int spcnt = 1;
					for (float ri = 0; ri < (float) sendbyte.length
							/ (float) packetsize; ri++) {

						if (ri == 0) {

							if (sendbyte.length <= packetsize) {
								sendpacket = new DatagramPacket(EditTele(
										sendbyte, (short) spcnt, wspcnt,
										lSendDataCnt, (byte) 0xdd, 0,
										UserDataSendCallHash), sendbyte.length
										+ HEADPACKET_LEN,
										InetAddress.getByName(address), port);
								logprint(TAG, "send! >" + sendbyte.length);
								// パケットの送信
								sendSocket.send(sendpacket);
							} else {

								sendpacket = new DatagramPacket(EditTele(
										sendbyte, (short) spcnt, wspcnt,
										lSendDataCnt, (byte) 0xdd, packetsize,
										UserDataSendCallHash), packetsize
										+ HEADPACKET_LEN,
										InetAddress.getByName(address), port);

								logprint(TAG, "send! >" + packetsize);
								// パケットの送信
								sendSocket.send(sendpacket);
							}
						} else {
							byte[] code = null;
							if ((1 + ri) > ((float) sendbyte.length / (float) packetsize)) {
								code = Arrays.copyOfRange(sendbyte,
										(int) (ri * packetsize), (int) (ri
												* packetsize)
												+ sendbyte.length
												- (int) (ri * packetsize));
							} else {
								code = Arrays.copyOfRange(sendbyte, (int) (ri
										* packetsize), (int) ((ri * packetsize) + packetsize));
							}
							logprint(TAG, "code.length! " + code.length);
							sendpacket = new DatagramPacket(EditTele(code,
									(short) spcnt, wspcnt, lSendDataCnt,
									(byte) 0xdd, 0, UserDataSendCallHash),
									code.length + HEADPACKET_LEN, InetAddress
									.getByName(address), port);
							// パケットの送信
							sendSocket.send(sendpacket);
						}
						sendpacket = null;
						spcnt++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				bos.reset();
			}

		}
	}

	/**
	 * Sends a 0x67 message with payload ff d8 ff ff d9 from a new thread; returns ERROR_CAST when
	 * no session socket exists.
	 */
	public int callConnect() {
		int ret = 0;
		if (sendSocket != null) {
			SendDataCnt++;
			(new Thread(new Runnable() {
				@SuppressWarnings("unused")
				public void run() {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DatagramPacket sendpacket;
					try {
						byte[] chkbyte = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xff, (byte) 0xd9};

						byte[] bJoin = new byte[chkbyte.length];
						byte[] ConnectHash = new byte[4];

						System.arraycopy(chkbyte, 0, bJoin, 0, chkbyte.length);

						sendpacket = new DatagramPacket(
								EditTele(bJoin, (short) 1, (short) 1,
										SendDataCnt, (byte) 0x67, 0,
										ConnectHash), HEADPACKET_LEN
								+ bJoin.length,
								InetAddress.getByName(address), port);
						sendSocket.send(sendpacket);

					} catch (Exception e) {
						e.printStackTrace();
					}
					bos.reset();

				}
			})).start();
		} else {
			ret = ERROR_CAST;
		}
		return ret;
	}

	/**
	 * Replies to a received 0x66 block with the device model name ("None" when empty) as a 0x66
	 * message, sent from a new thread.
	 */
	public int sendInfoCall() {
		int ret = 0;
		if (sendSocket != null) {
			SendDataCnt++;
			(new Thread(new Runnable() {
				@SuppressWarnings("unused")
				public void run() {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DatagramPacket sendpacket;
					try {
						logprint(TAG, "MODEL:" + Build.MODEL);
						// The model string is encoded with the platform default charset.
						String PhoneModel = Build.MODEL;

						if (PhoneModel.length() == 0) {
							PhoneModel = "None";
						}

						byte[] PhoneModelByte = PhoneModel.getBytes();
						byte[] chkbyte = {(byte) 0xff, (byte) 0xd8};
						byte[] chkbym = {(byte) 0xff, (byte) 0xd9};

						byte[] bJoin = new byte[chkbyte.length
								+ PhoneModelByte.length + chkbym.length];
						byte[] sendInfoCallHash = new byte[4];

						System.arraycopy(chkbyte, 0, bJoin, 0, chkbyte.length);
						System.arraycopy(PhoneModelByte, 0, bJoin,
								chkbyte.length, PhoneModelByte.length);
						System.arraycopy(chkbym, 0, bJoin, chkbyte.length
								+ PhoneModelByte.length, chkbym.length);

						sendpacket = new DatagramPacket(
								EditTele(bJoin, (short) 1, (short) 1,
										SendDataCnt, (byte) 0x66, 0,
										sendInfoCallHash), HEADPACKET_LEN
								+ bJoin.length,
								InetAddress.getByName(address), port);
						sendSocket.send(sendpacket);

					} catch (Exception e) {
						e.printStackTrace();
					}
					bos.reset();

				}
			})).start();
		} else {
			ret = ERROR_CAST;
		}
		return ret;
	}

	/**
	 * Pending drain requests, guarded by mSync; raised by frameAvailableSoon and consumed one at a
	 * time by the drain threads.
	 */
	private int mRequestDrain;
	/**
	 * JPEG length of the last low-resolution frame sent; the capture loop treats an equal length
	 * as an unchanged picture.
	 */
	private int oldimg;
	private MediaProjection mMediaProjection;
	private ImageReader mImageReader;
	private ImageReader mHighImageReader;

	private VirtualDisplay mVirtualDisplay;
	private VirtualDisplay mHighVirtualDisplay;
	/**
	 * Encoder input surface from surface_encoder, wrapped by DrawTask as its render target.
	 */
	private Surface mSurface;

	/**
	 * Only clears the pause flag; the peer is not notified. Returns ERROR_CAST when no session is
	 * running.
	 */
	public int castResume() {
		int ret = 0;
		if (runflg != true) {
			ret = ERROR_CAST;
		} else {
			gSuspend = false;
			Log.d(TAG, "castResume");
		}
		return ret;
	}

	/**
	 * Sets the pause flag so worker loops idle, then tells the peer with a 0xc0 message sent from
	 * a new thread; returns ERROR_CAST when no session is running.
	 */
	public int castSuspend() {
		int ret;
		if (runflg != true) {
			ret = ERROR_CAST;
		} else {
			gSuspend = true;
			if (sendSocket != null) {

				SendDataCnt++;
				(new Thread(new Runnable() {
					public void run() {
						try {
							byte[] _bhed = {(byte) 0xff, (byte) 0xd8};
							byte[] Val = {(byte) 0xff};
							byte[] _bend = {(byte) 0xff, (byte) 0xd9};
							byte castSuspendHash[] = new byte[4];
							byte[] _bArray = null;

							ByteBuffer byteBuf = ByteBuffer.allocate(_bhed.length + Val.length + _bend.length);
							byteBuf.put(_bhed);
							byteBuf.put(Val);
							byteBuf.put(_bend);

							_bArray = byteBuf.array();
							DatagramPacket pd = new DatagramPacket(EditTele(_bArray, (short) 1,
									(short) 1, SendDataCnt, (byte) 0xc0, 0, castSuspendHash),
									HEADPACKET_LEN + _bArray.length,
									InetAddress.getByName(address), port);
							sendSocket.send(pd);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})).start();
			}
			Log.d(TAG, "castSuspend");
			ret = 0;
		}
		return ret;
	}

	/**
	 * Sends a 0xff message with payload ff d8 ff ff d9 from a new thread; entered text comes back,
	 * when it does, as a 0xee block reported through callbackInput.
	 */
	public int inputTextCall() {
		int ret = 0;
		if (sendSocket != null) {
			SendDataCnt++;
			(new Thread(new Runnable() {
				@SuppressWarnings("unused")
				public void run() {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try {
						byte[] _bhed = {(byte) 0xff, (byte) 0xd8};
						byte[] Val = {(byte) 0xff};
						byte[] _bend = {(byte) 0xff, (byte) 0xd9};
						byte inputTextCallHash[] = new byte[4];
						byte[] _bArray = null;

						ByteBuffer byteBuf = ByteBuffer.allocate(_bhed.length + Val.length + _bend.length);
						byteBuf.put(_bhed);
						byteBuf.put(Val);
						byteBuf.put(_bend);

						_bArray = byteBuf.array();
						DatagramPacket pd = new DatagramPacket(EditTele(_bArray, (short) 1,
								(short) 1, SendDataCnt, (byte) 0xff, 0, inputTextCallHash),
								HEADPACKET_LEN + _bArray.length,
								InetAddress.getByName(address), port);
						sendSocket.send(pd);
					} catch (Exception e) {
						e.printStackTrace();
					}
					bos.reset();

				}
			})).start();
		} else {
			ret = ERROR_CAST;
		}
		return ret;
	}

	/**
	 * Passed to createVirtualDisplay in DrawTask; all three methods are empty, so display state
	 * changes have no effect here.
	 */
	private final VirtualDisplay.Callback mCallback = new VirtualDisplay.Callback() {
		/**
		 * Called when the {@link VirtualDisplay} has been paused.
		 */
		@Override
		public void onPaused() {
		}

		/**
		 * Called when the {@link VirtualDisplay} has been resumed.
		 */
		@Override
		public void onResumed() {
		}

		/**
		 * Called when the {@link VirtualDisplay} has been stopped.
		 */
		@Override
		public void onStopped() {
		}

	};

	private MediaCodec.BufferInfo mAudioBufferInfo;
	/**
	 * Encoded video bytes sent during the current second, reset each second by video_encoded_out.
	 */
	private long secEncodeSize;


}
