/*
 * Draws a row of small circles, one per view of a ViewFlow, plus a larger moving circle whose
 * position follows the flow's horizontal scroll. The ViewFlow calls setViewFlow and then
 * onScrolled, which stores the scroll offset modulo the total content width and redraws. onDraw
 * turns that offset into an x position between circle slots. Each scroll also makes the indicator
 * visible and, when fadeDelay is positive, starts or restarts an AutoHideTask countdown that ends
 * in a fade-out animation; the end of that animation hides the view. Colours, fill styles, radius,
 * spacing and delay come from XML attributes or fixed defaults.
 */
package com.velterix.view.sliding;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velterix.scene3d.R;

/**
 * This flow-indicator draws simple little circles. The indicator can be highlighted.
 */
public class CircleFlowIndicator extends View implements Animation.AnimationListener, ViewFlowIndicator {

    private ViewFlow viewFlow;

    private float radius = 4;
    /**
     * Distance between circle centres; the default of three radii leaves a one-radius gap between
     * neighbours.
     */
    private float circleSeparation = radius * 2 + radius;
    /**
     * Added to the radius of the active circle so it draws slightly larger than the others.
     */
    private float activeExtra = 0.5f;
    /**
     * Countdown length in AutoHideTask ticks of one 1 ms sleep each; zero or less disables
     * auto-hide.
     */
    private int fadeDelay = 0;

    private final Paint inactivePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    private final Paint activePaint = new Paint( Paint.ANTI_ALIAS_FLAG );

    /**
     * Scroll offset of the flow in pixels, reduced in onScrolled modulo views count times view
     * width.
     */
    private int activeOffset = 0;
    private int viewWidth = 0;
    public Animation.AnimationListener animationListener = this;
    private boolean autoHide = false;
    private Animation fadeAnimation;
    private AutoHideTask fadeTask;

    public CircleFlowIndicator(Context context) {
        super( context );
        setupPaints( Color.WHITE, Color.WHITE, 1, 0 );

    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super( context, attrs );

        TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.CircleFlowIndicator );

        int activeType = typedArray.getInt( R.styleable.CircleFlowIndicator_activeType, 1 );
        int activeColor = typedArray.getColor( R.styleable.CircleFlowIndicator_activeColor, Color.WHITE );

        int inactiveType = typedArray.getInt( R.styleable.CircleFlowIndicator_inactiveType, 0 );
        int inactiveColor = typedArray.getColor( R.styleable.CircleFlowIndicator_inactiveColor, 0x44ffffff );

        radius = typedArray.getDimension( R.styleable.CircleFlowIndicator_radius, 4 );
        circleSeparation = typedArray.getDimension( R.styleable.CircleFlowIndicator_spacing, radius * 2 + radius );
        activeExtra = typedArray.getDimension( R.styleable.CircleFlowIndicator_activeExtra, .5f );
        fadeDelay = typedArray.getInt( R.styleable.CircleFlowIndicator_fadeDelay, 0 );

        autoHide = typedArray.getBoolean( R.styleable.CircleFlowIndicator_autoHide, false );

        setupPaints( activeColor, inactiveColor, activeType, inactiveType );
    }

    private int measureWidth(int widthMeasureSpec) {
        int result;
        int specMode = MeasureSpec.getMode( widthMeasureSpec );
        int specSize = MeasureSpec.getSize( widthMeasureSpec );
        // Without a ViewFlow the width is sized for two circles.
        int count = 2;
        if (viewFlow != null) {
            count = viewFlow.getViewsCount();
        }
        // gaps between the circles plus the circles and paddings
        float segmentWidth = (count - 1) * (circleSeparation - 2 * radius)
                           + (getPaddingLeft() + getPaddingRight() + count * 2 * radius) + 1;

        // With radius 4, separation 12, three views and no padding: 2 * (12 - 8) + 3 * 8 + 1 = 33,
        // just wide enough for the last circle's right edge at 4 + 2 * 12 + 4 = 32.
        result = (int) segmentWidth;
        // EXACTLY takes the parent's size as is, AT_MOST caps the computed width, and UNSPECIFIED
        // keeps it.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min( result, specSize );
        }

        return result;
    }

    private void startFadeOut() {
        if (fadeDelay > 0) {
            // A running countdown is restarted instead of starting a second task, so repeated
            // scrolls keep the indicator shown until fadeDelay ticks pass without scrolling.
            if (fadeTask != null && fadeTask.running) {
                fadeTask.resetElapsed();
            } else {
                fadeTask = new AutoHideTask();
                fadeTask.execute();
            }

        }
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode( measureSpec );
        int specSize = MeasureSpec.getSize( measureSpec );

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min( result, specSize );
            }
        }

        return result;
    }

    private void setupPaints(int activeColor, int inactiveColor, int activeType, int inactiveType) {
        // Type 1 fills the inactive circles and any other value strokes them; for the active
        // circle the rule is reversed, with 0 stroking and anything else filling.
        switch (inactiveType) {
            case 1:
                inactivePaint.setStyle( Style.FILL );
                break;
            default:
                inactivePaint.setStyle( Style.STROKE );
                break;
        }
        inactivePaint.setColor( inactiveColor );

        switch (activeType) {
            case 0:
                activePaint.setStyle( Style.STROKE );
                break;
            default:
                activePaint.setStyle( Style.FILL );
                break;
        }
        activePaint.setColor( activeColor );
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        // Scrolling brings back an indicator hidden by a finished fade.
        setVisibility( View.VISIBLE );
        startFadeOut();
        viewWidth = viewFlow.getWidth();

        // A zero product, as before the flow is laid out, would make the modulo divide by zero, so
        // the raw offset is kept.
        if ((viewFlow.getViewsCount() * viewWidth) != 0) {
            activeOffset = h % (viewFlow.getViewsCount() * viewWidth);
        } else {
            activeOffset = h;
        }

        invalidate();
    }

    @Override
    public void onSwitched(View view, int position) {
        // nop

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        setVisibility( View.GONE );
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nop

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // nop

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw( canvas );

        int count = 0;
        if (viewFlow != null) {
            count = viewFlow.getViewsCount();
        }

        // Draw stroked circles
        int leftPadding = getPaddingLeft();
        // Circle i is centred at left padding + radius + i * circleSeparation, one radius below
        // the top padding.
        for (int iLoop = 0; iLoop < count; iLoop++) {
            canvas.drawCircle( leftPadding + radius + (iLoop * circleSeparation), getPaddingTop() + radius, radius,
                    inactivePaint );
        }
        float activeOffsetXpos = 0;
        // Draw the filled circle according to the current scroll
        if (viewWidth != 0) {
            // Maps a scroll of one view width onto one circle spacing: with width 480, spacing 12
            // and offset 960, the active circle moves 24 px, onto the third slot.
            activeOffsetXpos = (activeOffset * circleSeparation) / viewWidth;
        }

        canvas.drawCircle( leftPadding + radius + activeOffsetXpos, getPaddingTop() + radius, radius + activeExtra,
                activePaint );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth( widthMeasureSpec );
        int height = measureHeight( heightMeasureSpec );
        setMeasuredDimension( width, height );
        requestLayout();
    }

    /**
     * Set the color for the moving circle.
     *
     * @param color the color for the moving circle
     */
    public void setFillColor(int color) {
        activePaint.setColor( color );
        invalidate();
    }

    /**
     * Set the color for the static circles
     *
     * @param color the color of the static circles
     */
    public void setStrokeColor(int color) {
        inactivePaint.setColor( color );
        invalidate();
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        startFadeOut();
        viewFlow = view;
        // The width may still be 0 if the flow is not laid out yet; onDraw then draws the active
        // circle at the first slot.
        viewWidth = viewFlow.getWidth();
        invalidate();
    }

    /**
     * async task to handle hide functionality with fixed delay. {@link CircleFlowIndicator#fadeDelay}
     */
    private class AutoHideTask extends AsyncTask<Void, Void, Void> {

        private int elapsed = 0;
        private boolean running = true;

        @Override
        protected Void doInBackground(Void... unused) {
            // Loops on a worker thread, counting 1 ms sleeps until elapsed reaches fadeDelay;
            // resetElapsed, called from the UI thread, sets the count back to zero.
            while (running) {
                try {
                    Thread.sleep( 1 );
                    elapsed++;
                    if (elapsed == fadeDelay) {
                        running = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void resetElapsed() {
            this.elapsed = 0;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the countdown. The animation's listener is this view, so
            // onAnimationEnd sets it GONE.
            fadeAnimation = AnimationUtils.loadAnimation( getContext(), android.R.anim.fade_out );
            fadeAnimation.setAnimationListener( animationListener );
            startAnimation( fadeAnimation );
        }
    }
}
