/*
 * A progress bar that paints its current progress as a white whole-number percentage centred on
 * top of the bar. setProgress refreshes the stored text before passing the value to the base
 * class, and onDraw draws that text after the base bar, so the label follows only values set
 * through setProgress.
 */
package SoltaRia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class my_grad_progressbar extends ProgressBar {

	private Context 	_context;			// 上下文
	private AttributeSet _attrs; 			// 属性参数
	private Paint 		_paint; 			// 画笔
	private String 		_text; 				// 被画的文字
	private TypedArray _attrsArrayList;
	
	public my_grad_progressbar(Context context) {
		super(context);
		_context = context;
		init();
		initText();
	}

	public my_grad_progressbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
		_attrs = attrs;
		init();
		initText();
	}

	public my_grad_progressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_attrs = attrs;
		init();
		initText();
	}

	private void init() 
	{
	}

	/**
	 * Draws the percentage text centred over the bar after the bar itself is painted. The text is
	 * measured at the size it is drawn at.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Rect bounds = new Rect();
		_paint.setTextSize(20);
		_paint.getTextBounds(_text, 0, _text.length(), bounds);
		
		// Text bounds are measured from the baseline origin, so centerY is negative; e.g. on a
		// 40-pixel-high view with bounds top -14 and bottom 0, y is 20 + 7 = 27, which centres the
		// glyphs vertically.
		int x = getWidth() / 2 - bounds.centerX();
		int y = getHeight() / 2 - bounds.centerY();
		
		canvas.drawText(_text, x, y, _paint);	
	}
	
	private void initText()
	{
		_paint = new Paint();
		_paint.setAntiAlias(true);
		_paint.setColor(Color.WHITE);
	}
	
	@Override
	public void setProgress(int progress) 
	{
		setText(progress);
		super.setProgress(progress);
	}
	
	private void setText()
	{
		setText(getProgress());
		
	}

	private void setText(int Progress) 
	{
		// The fraction is truncated toward zero: progress 37 of max 200 gives 18.5, shown as
		// "18%".
		int i = (int) ((Progress * 1.0f / getMax()) * 100);
		_text = String.valueOf(i) + "%";
	}
}
