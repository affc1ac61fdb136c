/*
 * Draws a texture over the whole viewport as a quad, using GLES 2.0. createProgram compiles and
 * links a shader pair and keeps the result in a static field. TextureInit takes that stored
 * program and looks up its locations, so it has to follow a createProgram call, made with a GL
 * context current. createTextureObject makes an external texture, and drawFrame draws it with the
 * caller's texture matrix.
 */
package myapp.ds.jp.playstation.com.scejpphonecast;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * テクスチャを描画先サーフェース全体に描画する
 * createProgramで作ったプログラムをTextureInitで使う
 */
public class TexRectDraw {
	public enum ProgramType {
		TEXTURE_EXT    // 外部テクスチャ(SurfaceTexture)
	}

	/**
	 * The four corners in clip space are bottom-left, bottom-right, top-left and top-right. A
	 * four-vertex triangle strip over them covers the viewport with two triangles.
	 */
	private static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
	/**
	 * These texture corners are in the same order as VERTICES, so each quad corner takes the
	 * matching corner of the texture.
	 */
	private static final float[] TEXCOORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

	// 直近にcreateProgramで作ったプログラム
	private static int sProgram;

	private final FloatBuffer mVertices = toBuffer(VERTICES);
	private final FloatBuffer mTexCoords = toBuffer(TEXCOORDS);
	/**
	 * This matrix stays identity, so vertex positions reach the shader unchanged.
	 */
	private final float[] mMvpMatrix = new float[16];
	private int mProgram;
	private int mTarget;
	private int muMVPMatrixLoc, muTexMatrixLoc, maPositionLoc, maTextureCoordLoc;

	public static int createProgram(final String vertexSource, final String fragmentSource) {
		final int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
		GLES20.glLinkProgram(program);
		final int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// On a failed link the program is deleted before the throw, and sProgram keeps its
		// previous value.
		if (status[0] != GLES20.GL_TRUE) {
			final String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("link failed: " + log);
		}
		// TextureInit reads this field, so the latest successful link is the program used by every
		// TextureInit that follows.
		sProgram = program;
		return program;
	}

	/**
	 * Returns a compiled shader. If compilation fails, it deletes the shader and throws with the
	 * compile log.
	 */
	private static int loadShader(final int type, final String source) {
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		final int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			final String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("compile failed: " + log);
		}
		return shader;
	}

	/**
	 * The buffer is direct and in native byte order, which glVertexAttribPointer needs for a
	 * client-side buffer. Each float takes 4 bytes, so 8 floats take 32 bytes. The position is
	 * reset to 0 so that GL reads from the first value.
	 */
	private static FloatBuffer toBuffer(final float[] values) {
		final FloatBuffer buf = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buf.put(values).position(0);
		return buf;
	}

	/**
	 * The type argument is not read, and the target is always GL_TEXTURE_EXTERNAL_OES. A location
	 * lookup returns -1 for a name that the shaders do not declare.
	 */
	public void TextureInit(final ProgramType type) {
		mTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		mProgram = sProgram;
		muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
		maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		Matrix.setIdentityM(mMvpMatrix, 0);
	}

	/**
	 * Sets linear filtering and clamp-to-edge wrap while the texture is bound, then unbinds the
	 * target and returns the new texture name.
	 */
	public int createTextureObject() {
		final int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(mTarget, tex[0]);
		GLES20.glTexParameterf(mTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(mTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(mTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindTexture(mTarget, 0);
		return tex[0];
	}

	public void drawFrame(final int textureId, final float[] texMatrix) {
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(mTarget, textureId);
		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMvpMatrix, 0);
		GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glEnableVertexAttribArray(maPositionLoc);
		// A stride of 8 bytes is two floats per vertex, which matches the size of 2 and the packed
		// arrays.
		GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mVertices);
		GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
		GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
		// Four vertices in strip order draw the two triangles of the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// The draw leaves no attribute array, texture or program bound.
		GLES20.glDisableVertexAttribArray(maPositionLoc);
		GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
		GLES20.glBindTexture(mTarget, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * Deletes only the program; textures from createTextureObject are not touched. mProgram is set
	 * to 0, so a later drawFrame uses program 0.
	 */
	public void Texrelease() {
		GLES20.glDeleteProgram(mProgram);
		mProgram = 0;
	}
}
