/*
 * Draws one filled light gray triangle at fixed pixel coordinates, the same whatever the view's
 * size.
 */
package com.selrevan.project.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 自定义三角形view
 *
 */
public class TriangleView extends View {
	private Paint paint = new Paint();

	public TriangleView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.parseColor("#e3e3e3"));//设置颜色
		paint.setStrokeWidth(1);  //笔宽1像素
		paint.setAntiAlias(true);//设置画笔为抗锯齿

		// Coordinates are raw pixels, so the shape does not scale with screen density.
		Path path = new Path();
		path.moveTo(46, 0);
		path.lineTo(145, 380);
		path.lineTo(130, 430);
		path.close();
		canvas.drawPath(path, paint);
	}
}
