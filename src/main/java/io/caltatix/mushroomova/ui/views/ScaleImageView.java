/*
 * Shows a drawable through one Matrix, mMatrix, that the user can drag, pinch-scale and
 * two-finger-rotate. When rememberScale is false, setFrame builds a fitted, centered matrix and
 * keeps it as the default matrix, with its scale as the zoom floor. onTouchEvent, onTouch and
 * receiveTouchEvent all call performTouchEvent, which rebuilds mMatrix on each move from a
 * snapshot taken when the gesture began. A drag or pinch sets rememberScale, so later layouts keep
 * the user's matrix. mDestinationRectImage follows the image's on-screen bounds and gives the
 * pinch pivot.
 */
package io.caltatix.mushroomova.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Touch ImageView
 */
public class ScaleImageView extends ImageView implements View.OnTouchListener {
    /**
     * Gesture state in mode: NONE between gestures, DRAG while one finger moves the image, and
     * ZOOM once a second finger lands more than 2 px from the first.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Scale ceiling checked by zoomTo, maxZoomTo and scaleToArea.
     */
    private float MAX_SCALE = 2f;
    private float MIN_SCALE = 0.5f;

    /**
     * matrix that preserve image translation and scale
     */
    private Matrix mMatrix;
    /**
     * View size, updated by every setFrame and used for fitting and as the zoom center.
     */
    private int mHeight;
    private int mWidth;

    /**
     * When true, setFrame keeps the current matrix instead of recomputing the fit; any drag, pinch
     * or changing setMatrix call sets it.
     */
    protected boolean rememberScale;

    /**
     * Fit scale from setFrame; zoomTo refuses any result below it.
     */
    private float mMinScale;
    /**
     * Drawable's intrinsic size, read by initialize; both stay 0 until a drawable is set.
     */
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;

    private Point mLastTouchPoint;

    private RectF mSourceRectImage;

    /**
     * Drag start point; each move is measured from here against savedMatrix, not from the previous
     * move.
     */
    private int mPrevMoveX = 0;
    private int mPrevMoveY = 0;

    /**
     * true fits the whole image in setFrame, false fits the height only.
     */
    private boolean mIsDefaultScaleFitCenter = true;

    private float mStartDegree = 0;

    /**
     * Pinch pivot, fixed at ACTION_DOWN to the image's on-screen center.
     */
    private int mCenterImageX = 0;
    private int mCenterImageY = 0;

    private RectF mDestinationRectImage = new RectF();
    private Matrix mDefaultMatrix;


    /**
     * Both pointers at ACTION_POINTER_DOWN as {x0, x1, y0, y1}; non-null marks a two-finger
     * gesture.
     */
    private float[] lastEvent = null;
    /**
     * mMatrix at gesture start; every move restarts from it, so changes do not compound.
     */
    private Matrix savedMatrix = new Matrix();

    private int mode = NONE;

    private float oldDist = 1f;

    public ScaleImageView(Context context) {
        super(context);
        initialize();
    }

    public ScaleImageView(Context context, AttributeSet attrset) {
        super(context, attrset);
        initialize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return performTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return performTouchEvent(event);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // super runs first so initialize reads the new drawable's intrinsic size.
        super.setImageBitmap(bitmap);
        initialize();
        // Gestures pivot on the new image's rectangle, also when the current matrix is kept.
        initSourceImageRect();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        mWidth = r - l;
        mHeight = b - t;

        // With rememberScale set, only the size is stored and the user's matrix survives relayout.
        if (!rememberScale) {
            mMatrix.reset();

            int paddingX = 0;
            int paddingY = 0;

            float sx;

            // Example: a 1000x500 image in a 400x400 view gives sx = 0.4 and height 200 ≤ 400, so
            // paddingY = (400 - 200) / 2 = 100 centers it vertically.
            if (mIsDefaultScaleFitCenter) {
                sx = (float) mWidth / (float) mIntrinsicWidth;

                // Too tall at width fit, so fit the height instead: 500x1000 in 400x400 gives sx =
                // 0.4 and paddingX = (400 - 200) / 2 = 100.
                if (mIntrinsicHeight * sx > mHeight) {
                    sx = (float) mHeight / (float) mIntrinsicHeight;
                    mMatrix.postScale(sx, sx);

                    paddingX = (int) (mWidth - mIntrinsicWidth * sx) / 2;
                } else {
                    mMatrix.postScale(sx, sx);

                    paddingY = (int) (mHeight - getScale() * mIntrinsicHeight) / 2;
                }
            } else {
                // Height-only fit; a wide image overflows and gets negative padding: 1000x500 in
                // 400x400 gives sx = 0.8 and paddingX = (400 - 800) / 2 = -200.
                sx = (float) mHeight / (float) mIntrinsicHeight;
                mMatrix.postScale(sx, sx);

                paddingX = (int) (mWidth - mIntrinsicWidth * sx) / 2;
            }

            mMatrix.postTranslate(paddingX, paddingY);

            mMinScale = sx;

            zoomTo(0, mWidth / 2, mHeight / 2);

            setImageMatrix(mMatrix);

            // A copy, so later gestures on mMatrix leave the default intact.
            mDefaultMatrix = new Matrix(mMatrix);

            // Refreshes the on-screen bounds for the new fit.
            initSourceImageRect();
        }

        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);

        // Also invalidates the parent ViewGroup so it redraws along with this view.
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).invalidate();
        }
    }

    private void initialize() {
        // MATRIX scale type makes ImageView draw through setImageMatrix instead of its own
        // fitting.
        this.setScaleType(ScaleType.MATRIX);
        // An existing matrix is kept across bitmap changes.
        if (mMatrix == null) {
            mMatrix = new Matrix();
        }

        Drawable d = getDrawable();
        if (d != null) {
            mIntrinsicWidth = d.getIntrinsicWidth();
            mIntrinsicHeight = d.getIntrinsicHeight();

            // The listener is attached only once a drawable exists; onTouchEvent routes touches
            // either way.
            setOnTouchListener(this);
        }
    }

    private void initSourceImageRect() {
        if (mMatrix != null) {
            // Source rect is replaced; the destination rect is reused and overwritten by mapRect.
            mSourceRectImage = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
            mMatrix.mapRect(mDestinationRectImage, mSourceRectImage);
        }
    }

    /**
     * whichValue indexes the 3x3 row-major values, e.g. Matrix.MSCALE_X or Matrix.MTRANS_Y.
     */
    private float getValue(Matrix matrix, int whichValue) {
        float[] f = new float[9];
        matrix.getValues(f);
        return f[whichValue];
    }

    private float distance(float x0, float x1, float y0, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;

        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * A tap is one pointer lifted within 10 px on each axis of where it went down: down (100,100)
     * and up (108,95) counts, up (112,100) does not. A second pointer clears the start point, so
     * multi-touch gestures never count.
     */
    private boolean detectOnClick(MotionEvent event) {
        if (event.getPointerCount() == 1) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mLastTouchPoint = new Point((int) event.getX(), (int) event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    if (mLastTouchPoint != null && Math.abs(event.getX() - mLastTouchPoint.x) <= 10 && Math.abs(event.getY() - mLastTouchPoint.y) <= 10) {
                        return true;
                    }

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
            }
        } else {
            mLastTouchPoint = null;
        }

        return false;
    }

    private boolean performTouchEvent(MotionEvent event) {
        // A tap still goes through the gesture handling below.
        if (detectOnClick(event)) {
            performClick();
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(mMatrix);

                mPrevMoveX = (int) event.getX();
                mPrevMoveY = (int) event.getY();

                mode = DRAG;
                lastEvent = null;

                // Before any mapping the destination rect is empty, so the pivot falls back to the
                // drawable's own center.
                if (mDestinationRectImage.width() == 0 || mDestinationRectImage.height() == 0) {
                    mCenterImageX = (int) mSourceRectImage.centerX();
                    mCenterImageY = (int) mSourceRectImage.centerY();
                } else {
                    mCenterImageX = (int) mDestinationRectImage.centerX();
                    mCenterImageY = (int) mDestinationRectImage.centerY();
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));

                // Zoom starts only if the fingers are more than 2 px apart; otherwise mode stays
                // as it was.
                if (oldDist > 2f) {
                    savedMatrix.set(mMatrix);

                    mode = ZOOM;
                }

                lastEvent = new float[4];

                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);

                mStartDegree = rotation(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture; a remaining finger moves nothing until a
                // new ACTION_DOWN.
                mode = NONE;
                lastEvent = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    rememberScale = true;

                    // Total offset since ACTION_DOWN: down at (50,50) and now at (80,40) shifts
                    // savedMatrix by (30,-10).
                    mMatrix.set(savedMatrix);
                    float dx = event.getX() - mPrevMoveX;
                    float dy = event.getY() - mPrevMoveY;
                    mMatrix.postTranslate(dx, dy); // store the translation
                } else if (mode == ZOOM) {
                    rememberScale = true;

                    float newDist = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));

                    if (newDist > 2f) {
                        // Needs the start snapshot from ACTION_POINTER_DOWN and exactly two
                        // pointers, since pointers 0 and 1 are read.
                        if (lastEvent != null && event.getPointerCount() == 2) {
                            mMatrix.set(savedMatrix);

                            // Example: fingers 100 px apart at start and 150 now give 1.5; a
                            // finger line turned from 0° to 30° rotates 30° about the pivot.
                            float scale = newDist / oldDist;

                            float degree = rotation(event) - mStartDegree;

                            mMatrix.postRotate(degree, mCenterImageX, mCenterImageY);
                            mMatrix.postScale(scale, scale, mCenterImageX, mCenterImageY);
                        }
                    }
                }

                // Applied on every move, then the bounds are remapped so the next ACTION_DOWN
                // pivots on the current center.
                setImageMatrix(mMatrix);
                mMatrix.mapRect(mDestinationRectImage, mSourceRectImage);

                break;
        }
        // Always consumes the event so the rest of the gesture keeps arriving.
        return true;
    }

    private void limitZoom(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        if (scaleX > MAX_SCALE) {
            scaleX = MAX_SCALE;
        } else if (scaleX < MIN_SCALE) {
            scaleX = MIN_SCALE;
        }

        if (scaleY > MAX_SCALE) {
            scaleY = MAX_SCALE;
        } else if (scaleY < MIN_SCALE) {
            scaleY = MIN_SCALE;
        }

        values[Matrix.MSCALE_X] = scaleX;
        values[Matrix.MSCALE_Y] = scaleY;

        m.setValues(values);
    }

    /**
     * Calculate the degree to be rotated by.
     *
     * @param event
     * @return Degrees
     */
    private float rotation(MotionEvent event) {
        // Angle of the line from pointer 1 to pointer 0; atan2 gives -180..180 degrees.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return adjustAngle((float) Math.toDegrees(radians));
    }

    /**
     * Shifts the angle by one full turn when it lies outside -180..180 degrees.
     *
     * @param degrees
     * @return adjusted degrees
     */
    private static float adjustAngle(float degrees) {
        if (degrees > 180.0f) {
            degrees -= 360.0f;
        } else if (degrees < -180.0f) {
            degrees += 360.0f;
        }

        return degrees;
    }

    public Bitmap getImageBitmap() {
        // Null with no drawable; otherwise the drawable is read as a BitmapDrawable.
        return getDrawable() != null ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
    }

    /**
     * Same fit as setFrame's fit-center branch, applied on demand; mMinScale, mDefaultMatrix and
     * rememberScale are left unchanged.
     */
    public void setupFitCenterParams() {
        mMatrix.reset();

        int paddingX = 0;
        int paddingY = 0;

        float sx = (float) mWidth / (float) mIntrinsicWidth;

        if (mIntrinsicHeight * sx > mHeight) {
            sx = (float) mHeight / (float) mIntrinsicHeight;
            mMatrix.postScale(sx, sx);

            paddingX = (int) (mWidth - mIntrinsicWidth * sx) / 2;
        } else {
            mMatrix.postScale(sx, sx);

            paddingY = (int) (mHeight - getScale() * mIntrinsicHeight) / 2;
        }

        mMatrix.postTranslate(paddingX, paddingY);

        zoomTo(0, mWidth / 2, mHeight / 2);

        setImageMatrix(mMatrix);
    }

    public void setupDefaultParams() {
        // Copies the default so later gestures do not alter it.
        mMatrix = new Matrix(mDefaultMatrix);
        setImageMatrix(mDefaultMatrix);
    }

    protected void maxZoomTo(int x, int y) {
        // Toggles zoom: more than 0.1 above the fit returns to it, else zooms to MAX_SCALE. With
        // fit 0.4, scale 1.2 gives factor 0.333 back to 0.4; scale 0.4 gives factor 5, up to 2.
        if (mMinScale != this.getScale() && getScale() - mMinScale > 0.1f) {
            float scale = (mMinScale) / this.getScale();

            zoomTo(scale, x, y);
        } else {
            float scale = (MAX_SCALE) / this.getScale();

            zoomTo(scale, x, y);
        }
    }

    public void scaleToArea(float scale, int transitionX, int transitionY) {
        // Builds a new matrix, so earlier translation and rotation are dropped: scale about the
        // view center, capped at MAX_SCALE, then shift.
        Matrix m = new Matrix();

        if (scale > MAX_SCALE) {
            scale = MAX_SCALE;
        }

        m.postScale(scale, scale,
                mWidth / 2,
                mHeight / 2);

        m.postTranslate(transitionX, transitionY);

        mMatrix = new Matrix(m);

        setImageMatrix(mMatrix);
    }

    public void zoomTo(float scale, int x, int y) {
        // Rejects results below the fit scale, and zooming in past MAX_SCALE; a factor below 1 is
        // still allowed above the ceiling.
        if (getScale() * scale < mMinScale) {
            return;
        }

        if (scale >= 1 && getScale() * scale > MAX_SCALE) {
            return;
        }

        // Scales about the origin, re-centers, then moves point (x,y) to the view center. In
        // 400x400 at 2x, x=300: 600 - 200 - 200 = 200.
        mMatrix.postScale(scale, scale);

        mMatrix.postTranslate(-(mWidth * scale - mWidth) / 2, -(mHeight * scale - mHeight) / 2);

        mMatrix.postTranslate(-(x - mWidth / 2) * scale, 0);
        mMatrix.postTranslate(0, -(y - mHeight / 2) * scale);

        setImageMatrix(mMatrix);
    }

    public void setFitCenterForDefaultScale(boolean fitCenter) {
        // Used at the next setFrame while rememberScale is false.
        mIsDefaultScaleFitCenter = fitCenter;
    }

    public boolean receiveTouchEvent(MotionEvent event) {
        return performTouchEvent(event);
    }

    public void setMatrix(Matrix matrix) {
        // Ignored while GONE and for equal matrices; the argument is copied, so later changes to
        // it do not leak in.
        if (getVisibility() != GONE) {
            if (!this.mMatrix.equals(matrix)) {
                rememberScale = true;

                this.mMatrix = new Matrix(matrix);
                setImageMatrix(mMatrix);
            }
        }
    }

    public Matrix getMatrix() {
        // The live matrix, not a copy.
        return mMatrix;
    }

    public float getScale() {
        // Only MSCALE_X is read; after rotation it holds scale times cos(angle), so 2x at 90°
        // reads about 0.
        return getValue(mMatrix, Matrix.MSCALE_X);
    }

    /**
     * Overrides View's getter with the image matrix's scale, not the view's own transform.
     */
    public float getScaleX() {
        return getValue(mMatrix, Matrix.MSCALE_X);
    }

    public float getScaleY() {
        return getValue(mMatrix, Matrix.MSCALE_Y);
    }

    public float getPivotX() {
        // Integer division: width 401 gives 200.
        return mWidth / 2;
    }

    public float getPivotY() {
        return mHeight / 2;
    }

    public float getTranslateX() {
        return getValue(mMatrix, Matrix.MTRANS_X);
    }

    public float getTranslateY() {
        return getValue(mMatrix, Matrix.MTRANS_Y);
    }

    public float getImageHeight() {
        // 0 before a drawable is set.
        return mIntrinsicHeight;
    }

    public float getImageWidth() {
        return mIntrinsicWidth;
    }

    public float getMaxScale() {
        return MAX_SCALE;
    }
}
