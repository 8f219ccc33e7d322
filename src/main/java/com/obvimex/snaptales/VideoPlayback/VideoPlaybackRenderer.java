/*
 * Renders the AR view on the GL thread. Each frame it asks the engine for tracking results, takes
 * the first trackable whose name the target map knows, and draws either the playing video or a
 * status icon on it. One VideoPlayerHelper and one external video texture serve all targets, so
 * switching targets reloads the helper with that target's requested movie, and losing a target
 * pauses playback through the activity. The UI thread sends requests through requestLoad and
 * checks taps through isTapOnScreenInsideTarget, using the pose the last frame stored.
 */
package com.obvimex.snaptales.VideoPlayback;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.crashlytics.android.Crashlytics;
import com.obvimex.snaptales.VideoPlayback.VideoPlayerHelper.MEDIA_STATE;
import com.obvimex.snaptales.VideoPlayback.VideoPlayerHelper.MEDIA_TYPE;
import com.obvimex.snaptales.Vuforia.QCARConfig;
import com.obvimex.snaptales.analytics.AnalyticsEvent;
import com.obvimex.snaptales.analytics.SnapTalesAnalytics;
import com.obvimex.snaptales.app.SnapTalesSession;
import com.obvimex.snaptales.utils.HapticFeedback;
import com.obvimex.snaptales.utils.Texture;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tool;
import com.qualcomm.vuforia.Trackable;
import com.qualcomm.vuforia.TrackableResult;
import com.qualcomm.vuforia.Vec3F;
import com.qualcomm.vuforia.Vuforia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws each frame: the target in view (one at a time) gets its video, or the play, busy or error
 * icon. A target coming into view loads its requested movie into the one video player helper; a
 * target leaving view pauses a playing video.
 */
public class VideoPlaybackRenderer implements GLSurfaceView.Renderer {
    /**
     * These index the list given to setTextures, so that list must hold the play, busy and error
     * icons in this order.
     */
    private static final int TEXTURE_PLAY = 0;
    private static final int TEXTURE_BUSY = 1;
    private static final int TEXTURE_ERROR = 2;

    /**
     * Shared by both programs: uMvp places the positions, and texture coordinates pass through
     * uTexMatrix so the video's SurfaceTexture transform can be applied; the icons pass the
     * identity.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\nattribute vec4 aTexCoord;\nuniform mat4 uMvp;\nuniform mat4 uTexMatrix;\n"
                    + "varying vec2 vTexCoord;\nvoid main() {\n  gl_Position = uMvp * aPosition;\n"
                    + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n}\n";
    private static final String IMAGE_FRAGMENT_SHADER =
            "precision mediump float;\nvarying vec2 vTexCoord;\nuniform sampler2D uTexture;\n"
                    + "void main() {\n  gl_FragColor = texture2D(uTexture, vTexCoord);\n}\n";
    /**
     * Video frames arrive in an external OES texture, which needs this extension and
     * samplerExternalOES instead of sampler2D.
     */
    private static final String VIDEO_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES uTexture;\nvoid main() {\n  gl_FragColor = texture2D(uTexture, vTexCoord);\n}\n";
    /**
     * A square from -1 to 1 around the target's origin, in fan order: bottom-left, bottom-right,
     * top-right, top-left.
     */
    private static final float[] QUAD_VERTICES = {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0};
    /**
     * Each vertex has four components (s, t, 0, 1) so uTexMatrix can multiply them. t runs
     * opposite to y, so the bottom-left corner samples (0, 1).
     */
    private static final float[] QUAD_TEXCOORDS = {0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 1};

    private final VideoPlayback mActivity;
    private final SnapTalesSession vuforiaAppSession;
    private Vector<Texture> mTextures;
    private VideoPlayerHelper mVideoPlayerHelper;

    public boolean mIsActive = false;
    /**
     * Half the width and height of the target in view, in its own units.
     */
    public Vec3F targetPositiveDimensions = new Vec3F();
    /**
     * Once the surface exists, every entry holds the same external texture, because one player
     * serves all targets.
     */
    public int[] videoPlaybackTextureID = new int[VideoPlayback.NUM_TARGETS];

    /**
     * Per-target requests, written by requestLoad and read by onTargetDetected; both methods are
     * synchronized on this renderer, so a target's four entries are read together.
     */
    private final String[] mMovieName = new String[VideoPlayback.NUM_TARGETS];
    private final int[] mSeekPosition = new int[VideoPlayback.NUM_TARGETS];
    private final boolean[] mPlayImmediately = new boolean[VideoPlayback.NUM_TARGETS];
    private final boolean[] mLoadRequested = new boolean[VideoPlayback.NUM_TARGETS];
    /**
     * The target whose movie the helper holds now, or -1 before the first load.
     */
    private int mLoadedTarget = -1;
    /**
     * Volatile, like mModelViewMatrix, because isTapOnScreenInsideTarget reads both on the UI
     * thread while the GL thread writes them each frame.
     */
    private volatile int mTrackedTarget = -1;
    private volatile float[] mModelViewMatrix = new float[16];
    /**
     * Set in onSurfaceChanged; until then both are zero and every tap misses.
     */
    private int mViewWidth;
    private int mViewHeight;

    private int mImageProgram;
    private int mVideoProgram;
    private final FloatBuffer mQuadVertices = floatBuffer(QUAD_VERTICES);
    private final FloatBuffer mQuadTexCoords = floatBuffer(QUAD_TEXCOORDS);
    private final float[] mVideoTransformMatrix = new float[16];

    public VideoPlaybackRenderer(VideoPlayback activity, SnapTalesSession session) {
        mActivity = activity;
        vuforiaAppSession = session;
    }

    public void setTextures(Vector<Texture> textures) {
        mTextures = textures;
    }

    public void setVideoPlayerHelper(VideoPlayerHelper videoPlayerHelper) {
        mVideoPlayerHelper = videoPlayerHelper;
    }

    /**
     * Remembers what to load when the target comes into view.
     */
    public synchronized void requestLoad(int target, String movieName, int seekPosition, boolean playImmediately) {
        mMovieName[target] = movieName;
        mSeekPosition[target] = seekPosition;
        mPlayImmediately[target] = playImmediately;
        // The flag forces a reload on the next detection even when this target's movie is already
        // loaded, so a new movie or seek position takes effect.
        mLoadRequested[target] = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Vuforia.onSurfaceCreated();

        // Creates one external texture for the video and hands it to the helper as the backing of
        // its SurfaceTexture, with linear filtering and no mipmaps.
        int[] videoTexture = new int[1];
        GLES20.glGenTextures(1, videoTexture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Arrays.fill(videoPlaybackTextureID, videoTexture[0]);
        mVideoPlayerHelper.setupSurfaceTexture(videoTexture[0]);

        // Uploads each icon's RGBA pixels. setTextures and setVideoPlayerHelper must be called
        // before the GL surface is created, because both are used here.
        for (Texture texture : mTextures) {
            GLES20.glGenTextures(1, texture.mTextureID, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureID[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture.mWidth, texture.mHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture.mData);
        }

        mImageProgram = createProgram(VERTEX_SHADER, IMAGE_FRAGMENT_SHADER);
        mVideoProgram = createProgram(VERTEX_SHADER, VIDEO_FRAGMENT_SHADER);
        // Clears to transparent when the engine needs alpha, otherwise to opaque black.
        GLES20.glClearColor(0, 0, 0, Vuforia.requiresAlpha() ? 0 : 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept so taps can be mapped from pixels to normalised device coordinates.
        mViewWidth = width;
        mViewHeight = height;
        Vuforia.onSurfaceChanged(width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Until mIsActive is set, nothing is drawn, not even the clear, and no target events fire.
        if (!mIsActive) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Returns this frame's tracking state; it is paired with the end() call at the bottom.
        State state = Renderer.getInstance().begin();
        int tracked = -1;
        String trackedName = null;
        // Stops at the first result whose name maps to a target index, so if two known targets are
        // in view only the earlier one in the state is handled.
        for (int i = 0; i < state.getNumTrackableResults() && tracked == -1; i++) {
            TrackableResult result = state.getTrackableResult(i);
            Trackable trackable = result.getTrackable();
            Integer index = null;
            // A lookup that throws is logged and that result is skipped, so the frame carries on.
            try {
                index = QCARConfig.getTargetMap(mActivity).get(trackable.getName());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (index != null) {
                tracked = index;
                trackedName = trackable.getName();
                float[] size = trackable.getSize().getData();
                // Halves the trackable's size: 200 by 120 gives 100 and 60, which scales the ±1
                // quad to the target's full extent.
                targetPositiveDimensions.setData(new float[]{size[0] / 2, size[1] / 2, 0});
                mModelViewMatrix = Tool.convertPose2GLMatrix(result.getPose()).getData();
            }
        }

        // Events fire only on a change. Switching from target 0 to 1 within one frame calls
        // onTargetLost(0) and then onTargetDetected(1); a target that stays in view triggers
        // nothing.
        if (tracked != mTrackedTarget) {
            if (mTrackedTarget != -1) {
                onTargetLost(mTrackedTarget);
            }
            mTrackedTarget = tracked;
            if (tracked != -1) {
                onTargetDetected(tracked, trackedName);
            }
        }
        if (tracked != -1) {
            drawTarget(tracked);
        }
        Renderer.getInstance().end();
    }

    private synchronized void onTargetDetected(int target, String targetName) {
        SnapTalesAnalytics.sendEvent(AnalyticsEvent.IMAGE_DETECTED, targetName, 1L);
        HapticFeedback.performImageDetection(mActivity);
        // Reloads when a request is waiting or another target's movie is loaded. Seeing the same
        // target again with no new request leaves the helper as it is.
        if (mLoadRequested[target] || mLoadedTarget != target) {
            // The single helper holds one movie at a time, so the old one is unloaded first.
            mVideoPlayerHelper.unload();
            mVideoPlayerHelper.load(mMovieName[target], MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, mPlayImmediately[target],
                    mSeekPosition[target], mMovieName[target]);
            mLoadRequested[target] = false;
            mLoadedTarget = target;
        }
    }

    private void onTargetLost(int target) {
        // Only a playing video is paused; every other state is left alone.
        if (mVideoPlayerHelper.getStatus() == MEDIA_STATE.PLAYING) {
            mActivity.pauseVideo();
            SnapTalesAnalytics.sendEvent(AnalyticsEvent.VIDEO_PAUSED_DURING_TRACKING, mMovieName[target], 1L);
        }
    }

    private void drawTarget(int target) {
        float[] dimensions = targetPositiveDimensions.getData();
        float[] mvp = new float[16];
        // Projection times the target's pose gives the matrix that puts target-space points on
        // screen.
        Matrix.multiplyMM(mvp, 0, vuforiaAppSession.getProjectionMatrix().getData(), 0, mModelViewMatrix, 0);
        MEDIA_STATE status = mVideoPlayerHelper.getStatus();
        if (status == MEDIA_STATE.PLAYING) {
            // Pulls the newest frame into the external texture and fetches its transform, which
            // maps the quad's texture coordinates onto that frame.
            mVideoPlayerHelper.updateVideoData();
            mVideoPlayerHelper.getSurfaceTextureTransformMatrix(mVideoTransformMatrix);
            // The video fills the whole target: the ±1 quad scaled by its half-size.
            Matrix.scaleM(mvp, 0, dimensions[0], dimensions[1], 1);
            drawQuad(mVideoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoPlaybackTextureID[target], mvp, mVideoTransformMatrix);
        } else {
            // Error shows the error icon, not-ready and buffering show the busy icon, and every
            // other state shows the play icon.
            int icon = status == MEDIA_STATE.ERROR ? TEXTURE_ERROR
                    : status == MEDIA_STATE.NOT_READY || status == MEDIA_STATE.BUFFERING ? TEXTURE_BUSY : TEXTURE_PLAY;
            // The icon is a square half as wide as the target's shorter side: 100 and 60 give half
            // 30, so the icon spans 60 by 60.
            float half = Math.min(dimensions[0], dimensions[1]) / 2;
            Matrix.scaleM(mvp, 0, half, half, 1);
            float[] identity = new float[16];
            Matrix.setIdentityM(identity, 0);
            // Blending lets the icon's alpha show the camera image through; it is switched off
            // again so the video quad is drawn opaque.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            drawQuad(mImageProgram, GLES20.GL_TEXTURE_2D, mTextures.get(icon).mTextureID[0], mvp, identity);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Attribute and uniform locations are looked up on every draw, so both programs share this
     * path; the attribute arrays are disabled again after drawing.
     */
    private void drawQuad(int program, int textureTarget, int texture, float[] mvp, float[] textureMatrix) {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, mQuadVertices);
        GLES20.glVertexAttribPointer(texCoord, 4, GLES20.GL_FLOAT, false, 0, mQuadTexCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Both programs read their sampler from texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, textureMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Projects the tap onto the plane of the target in view and tells whether it falls within the
     * target.
     */
    public boolean isTapOnScreenInsideTarget(float x, float y) {
        // No hit when no target is tracked, when the surface size is not yet known, or when there
        // is no projection yet (before startAR).
        if (mTrackedTarget == -1 || mViewWidth == 0 || mViewHeight == 0 || vuforiaAppSession.getProjectionMatrix() == null) {
            return false;
        }
        float[] mvp = new float[16];
        float[] inverse = new float[16];
        Matrix.multiplyMM(mvp, 0, vuforiaAppSession.getProjectionMatrix().getData(), 0, mModelViewMatrix, 0);
        // A singular matrix cannot be inverted, so the tap counts as a miss.
        if (!Matrix.invertM(inverse, 0, mvp, 0)) {
            return false;
        }
        // Converts pixels to normalised device coordinates with y flipped. On a 1080 by 1920 view,
        // a tap at (540, 0) gives (0, 1), the top middle.
        float ndcX = 2 * x / mViewWidth - 1;
        float ndcY = 1 - 2 * y / mViewHeight;
        // The ray through the tap, from the near plane (z -1) to the far plane (z 1), expressed in
        // target space.
        float[] near = unproject(inverse, ndcX, ndcY, -1);
        float[] far = unproject(inverse, ndcX, ndcY, 1);
        // Finds where the ray meets the target's plane z = 0: a near z of 2 and a far z of -6 give
        // t = 0.25.
        float t = near[2] / (near[2] - far[2]);
        float planeX = near[0] + t * (far[0] - near[0]);
        float planeY = near[1] + t * (far[1] - near[1]);
        float[] dimensions = targetPositiveDimensions.getData();
        // A tap is inside when it falls within the half-size on both axes, the same area the video
        // covers.
        return Math.abs(planeX) <= dimensions[0] && Math.abs(planeY) <= dimensions[1];
    }

    private static float[] unproject(float[] inverse, float x, float y, float z) {
        float[] point = new float[4];
        Matrix.multiplyMV(point, 0, inverse, 0, new float[]{x, y, z, 1}, 0);
        // Divides by w to undo the perspective.
        return new float[]{point[0] / point[3], point[1] / point[3], point[2] / point[3]};
    }

    /**
     * Compiles both shaders, links them and returns the program handle.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A direct buffer in native byte order with 4 bytes per float, which is the form GL reads;
        // the position goes back to 0 so reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
