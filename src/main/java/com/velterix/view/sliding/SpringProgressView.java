/*
 * Horizontal progress bar drawn as two rounded rectangles: a grey track across the full width and
 * a teal fill sized by currentCount / maxCount. onMeasure stores the width and height that onDraw
 * uses, and setCurrentCount caps the value and triggers a redraw.
 */
package com.velterix.view.sliding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpringProgressView extends View{
    //最大进度
    private float maxCount;
    //当前进度
    private float currentCount;
    //画笔
    private Paint paint;
    
    private int viewWidth;
    
    private int viewHeight;
    
    public SpringProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SpringProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpringProgressView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {

	}

    /**
     * Rounds half away from zero, e.g. 15dp at density 1.5 gives 22.5 + 0.5, cast to 23.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }
    
    public float getCurrentCount() {
        return currentCount;
    }

    public float getMaxCount() {
        return maxCount;
    }

	@SuppressLint("DrawAllocation") 
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint = new Paint();
        paint.setAntiAlias(true);//设置画笔为抗锯齿
        // Half the height as corner radius makes both ends semicircles.
        int radius = viewHeight/2;
        paint.setColor(Color.parseColor("#CCCCCC"));
        canvas.drawRoundRect(new RectF(0, 0, viewWidth, viewHeight), radius, radius, paint);//画出进度条背景
        // Example: width 300, max 100 and current 40 give a fill 120 pixels wide.
        RectF progressRect = new RectF(0, 0, viewWidth*currentCount/maxCount, viewHeight);
        paint.setColor(Color.parseColor("#32b7b9"));
        canvas.drawRoundRect(progressRect, radius, radius, paint);//画出当前进度
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		//父容器对当前view的建议值
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
	
		//1 解读父容器给出的MeasureSpec
		if(modeWidth == MeasureSpec.EXACTLY||modeWidth == MeasureSpec.AT_MOST){
			//父容器建议的
			viewWidth = sizeWidth;
		}else{
			viewWidth = 0;
		}
		
		// Height is 15dp unless the parent sets an exact height.
		if(modeHeight == MeasureSpec.AT_MOST || modeHeight == MeasureSpec.UNSPECIFIED ){
			viewHeight = dpToPx(15);
		} else{
			//父容器建议的
			viewHeight = sizeHeight;
		}

		//2 确定自身宽高，参与到上一层结构的测量中
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Only the upper bound is enforced, so lower or negative counts pass through. While maxCount
	 * is still 0, any positive count becomes 0, so set the maximum first.
	 */
	public void setCurrentCount(float count) {
		if (count > this.maxCount) {
            currentCount = maxCount;
        } else {
            currentCount = count;
        }
        invalidate();
    }

    /**
     * Does not redraw; the new maximum shows at the next invalidate, such as the one in
     * setCurrentCount.
     */
    public void setMaxCount(float count) {
        this.maxCount = count;
    }
}
