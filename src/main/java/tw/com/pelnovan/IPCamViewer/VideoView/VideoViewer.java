/*
 * Draws a live camera stream in a SurfaceView through one of two paths. createPlayer first
 * releases the previous player. It then either hands an RTSP URL to MediaPlayer, which renders
 * onto the surface once the surface exists, or starts a thread that reads multipart MJPEG frames,
 * decodes them and posts redraws for onDraw to paint. The MJPEG thread and the UI thread share
 * mFrame, mLastFrame and mRecorder; the first two are volatile, and the recorder is guarded by the
 * view's monitor. Events go out as messages whose arg1 is EVENT_PLAYING or EVENT_ERROR.
 */
package tw.com.pelnovan.IPCamViewer.VideoView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import tw.com.pelnovan.IPCamViewer.LogUtil;

/**
 * Plays a live stream. RTSP goes to MediaPlayer, which draws on the surface. HTTP MJPEG is read by
 * a thread that decodes each JPEG and draws it in onDraw; only MJPEG gives frames to snapshots and
 * recordings. Player events reach the handler set with setHandler, the event in arg1.
 */
public class VideoViewer extends SurfaceView implements SurfaceHolder.Callback {
    public static final int EVENT_PLAYING = 1;
    public static final int EVENT_ERROR = 2;

    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    /**
     * Follows the surface lifecycle, so a player created before surfaceCreated gets its display
     * later.
     */
    private boolean mSurfaceCreated;
    /**
     * The MJPEG reader runs while it is this field; releasePlayer clears it.
     */
    private volatile Thread mMjpegThread;
    private volatile Bitmap mFrame;
    /**
     * The raw JPEG bytes behind mFrame, kept so that snapshots save the camera's own encoding.
     */
    private volatile byte[] mLastFrame;
    private OutputStream mRecorder;

    public VideoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SurfaceView skips onDraw by default; this enables it for the MJPEG frames.
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    private void sendEvent(int event) {
        Handler handler = mHandler;
        if (handler != null) {
            // what is 0 and arg2 is unused; the receiver reads the event from arg1.
            handler.obtainMessage(0, event, 0).sendToTarget();
        }
    }

    /**
     * caching is the network caching in ms; neither MediaPlayer nor the MJPEG reader takes one.
     */
    public void createPlayer(String url, boolean rtsp, int caching) {
        // Stops any MJPEG thread and frees any MediaPlayer first, so two streams never play at
        // once.
        releasePlayer();
        if (rtsp) {
            playRtsp(url);
        } else {
            playMjpeg(url);
        }
    }

    private void playRtsp(String url) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                sendEvent(EVENT_PLAYING);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                sendEvent(EVENT_ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(url);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (mSurfaceCreated) {
                mMediaPlayer.setDisplay(getHolder());
            }
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtil.d(url + ": " + e);
            // A bad URL or player state leaves no half-built player behind.
            releasePlayer();
            sendEvent(EVENT_ERROR);
        }
    }

    private void playMjpeg(final String url) {
        mMjpegThread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setReadTimeout(5000);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                    // PLAYING is sent as soon as the HTTP response opens, before any frame
                    // arrives.
                    sendEvent(EVENT_PLAYING);
                    byte[] frame;
                    // The loop ends when the stream ends or when releasePlayer or a new
                    // createPlayer replaces mMjpegThread; that check runs once per frame.
                    while (mMjpegThread == this && (frame = readFrame(in)) != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                        // A frame that fails to decode is neither shown nor kept for snapshots,
                        // but it is still recorded.
                        if (bitmap != null) {
                            mFrame = bitmap;
                            mLastFrame = frame;
                            postInvalidate();
                        }
                        // Locks the same monitor as startRecording and stopRecording, so a frame
                        // is never written to a stream that is being closed.
                        synchronized (VideoViewer.this) {
                            if (mRecorder != null) {
                                mRecorder.write(frame);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.d(url + ": " + e);
                    sendEvent(EVENT_ERROR);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
        mMjpegThread.start();
    }

    /**
     * One part of a multipart MJPEG stream: header lines up to a blank line after Content-Length,
     * then that many bytes. Null at the end of the stream.
     */
    @SuppressWarnings("deprecation")
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int length = -1;
        String line;
        while ((line = in.readLine()) != null) {
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                // "content-length:" is 15 characters, so "Content-Length: 2048" gives 2048; the
                // header name matches in any case.
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.isEmpty() && length >= 0) {
                byte[] frame = new byte[length];
                // readFully blocks until all length bytes have arrived and throws EOFException if
                // the stream ends first.
                in.readFully(frame);
                return frame;
            }
        }
        // Null ends the reader loop normally, without an ERROR event.
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap frame = mFrame;
        if (frame != null) {
            // A null source rect draws the whole frame, stretched to the view's size without
            // keeping its aspect ratio.
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    public void releasePlayer() {
        // Clearing this field is the only stop signal for the MJPEG thread; the thread finishes
        // its current frame read first and is not joined.
        mMjpegThread = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * The last MJPEG frame as JPEG bytes, or null before the first.
     */
    public byte[] getLastFrame() {
        // Only the MJPEG reader sets this field, and releasePlayer does not clear it.
        return mLastFrame;
    }

    /**
     * Appends each new MJPEG frame to the file until stopRecording.
     */
    public synchronized void startRecording(File file) throws IOException {
        // The recording is the JPEG frames written back to back, without the multipart headers.
        mRecorder = new FileOutputStream(file);
    }

    public synchronized void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.close();
            } catch (IOException e) {
                LogUtil.d("recording: " + e);
            }
            // Cleared even when close fails, so later frames are not written to it.
            mRecorder = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        if (mMediaPlayer != null) {
            // Detached so MediaPlayer does not render to a destroyed surface.
            mMediaPlayer.setDisplay(null);
        }
    }
}
