/*
 * Draws a horizontal row of page-indicator cells, with the cell at the selected index drawn in a
 * second drawable. init loads both drawables, the cell size and the spacing from resources.
 * computeCellLayout centers the row using the view size and cell count, and runs on each layout
 * and in setTotalNums. setSelect stores the index and redraws.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {
	private int totalNum;
	private int selectNum;
	private Drawable normalDrawable;
	private Drawable selectDrawable;
	private Rect indicatorCellRect;
	private int cellSpace;
	private int startLeft;
	private int startTop;
	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();	
	}
	public IndicatorView(Context context) {
		super(context);
		init();
	}
	private void init(){
		Resources resource = getContext().getResources();
		Drawable normal = resource.getDrawable(R.drawable.indicator_normal);
		Drawable select = resource.getDrawable(R.drawable.indicator_pressed);
		int cellwidth = resource.getDimensionPixelSize(R.dimen.cell_width);
		int cellheight = resource.getDimensionPixelSize(R.dimen.cell_height);
		cellSpace = resource.getDimensionPixelSize(R.dimen.cell_space);
		// Both drawables share these bounds anchored at 0,0, so onDraw places each cell by
		// translating the canvas.
		Rect cellRect = new Rect(0,0,cellwidth,cellheight);
		normal.setBounds(cellRect);
		select.setBounds(cellRect);
		this.normalDrawable = normal;
		this.selectDrawable = select;
		indicatorCellRect = cellRect;
	}
	public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The origin is recomputed here because getWidth and getHeight are 0 until the view is
		// laid out.
		computeCellLayout();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		int num = totalNum;
		int saveCount = canvas.save();
		int width = indicatorCellRect.width();
		int top = startTop;
		for(int i=0;i<num;i++){
			canvas.save();
			int left = startLeft + (width + cellSpace) * i;
			canvas.translate(left, top);
			// An index outside 0 to totalNum-1 leaves every cell normal; selectNum starts at 0, so
			// the first cell is selected until setSelect is called.
			if(i == selectNum){
				selectDrawable.draw(canvas);
			}else{
				normalDrawable.draw(canvas);
			}
			canvas.restore();
		}
		canvas.restoreToCount(saveCount);
	}
	public void setTotalNums(int totalNum){
		this.totalNum = totalNum;
		computeCellLayout();
	}
	public void setSelect(int index){
		this.selectNum = index;
		this.invalidate();
	}
	// Centers the row of indicator cells inside the view
	private void computeCellLayout(){
		int width = getWidth();
		int height = getHeight();
		int cellwidth = indicatorCellRect.width();
		int cellheight = indicatorCellRect.height();
		int allwidth = cellwidth * totalNum + cellSpace * totalNum;
		// Adding one cellSpace back leaves totalNum-1 gaps: width 300, cell 10, space 6, 5 cells
		// gives allwidth 80 and startLeft (300-80+6)>>1 = 113, the same margin on both sides of
		// the 74-pixel row.
		startLeft = ((width - allwidth) + cellSpace ) >> 1;
		startTop = (height-cellheight) >> 1; 
		System.out.println("left -->" + startLeft);
		System.out.println("top -->" + startTop);
	}
}
