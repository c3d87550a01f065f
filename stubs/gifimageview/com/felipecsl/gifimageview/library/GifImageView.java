// Stand-in for the gifimageview library (com.felipecsl.gifimageview.library; not served by any
// registry): an ImageView that shows a GIF given as bytes and plays it between startAnimation()
// and stopAnimation(). Frames come from the platform's android.graphics.Movie; where that cannot
// read the data, the first frame is shown as a still picture.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    private static final int DEFAULT_FRAME_DURATION_MS = 100;

    private Movie mMovie;
    private boolean mAnimating;
    private long mStartTime;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        mMovie = null;
        if (bytes == null) {
            setImageBitmap(null);
            return;
        }
        Bitmap firstFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        setImageBitmap(firstFrame);
        try {
            Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
            if (movie != null && movie.width() > 0 && movie.height() > 0) {
                mMovie = movie;
                // Movie draws only on a software canvas.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (RuntimeException | LinkageError e) {
            mMovie = null;
        }
        invalidate();
    }

    public void startAnimation() {
        if (!mAnimating) {
            mAnimating = true;
            mStartTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stopAnimation() {
        mAnimating = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mAnimating || mMovie == null) {
            super.onDraw(canvas);
            return;
        }
        int duration = mMovie.duration() > 0 ? mMovie.duration() : DEFAULT_FRAME_DURATION_MS;
        mMovie.setTime((int) ((SystemClock.uptimeMillis() - mStartTime) % duration));
        // The frame is stretched to the view's full size, ignoring the scale type; the library
        // passes each frame to the ImageView as a bitmap, so the scale type applies.
        float scaleX = (float) getWidth() / mMovie.width();
        float scaleY = (float) getHeight() / mMovie.height();
        canvas.save();
        canvas.scale(scaleX, scaleY);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
