/*
 * Universal Image Loader displayer that crops each loaded bitmap to a centred circle. When
 * borderWidth is positive it adds a white ring of that many pixels around the circle.
 */
package com.selrevan.project.extension;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * 圆形头像显示：把图片居中裁成圆形；borderWidth大于0时外加一圈该宽度（px）的白边。
 */
public class Displayer implements BitmapDisplayer {
	private int borderWidth;

	public Displayer(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(toRound(bitmap));
	}

	private Bitmap toRound(Bitmap bitmap) {
		// The output is a square as wide as the shorter side; a 300 x 200 bitmap gives size 200.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		float radius = size / 2f;

		// 图片居中取正方形部分
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		// Shifts the shader so the centre square of the source lines up with the output; for 300 x
		// 200 the shift is (-50, 0).
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		// The image circle is shrunk by the border width so the ring drawn next sits outside it.
		canvas.drawCircle(radius, radius, radius - borderWidth, paint);

		if (borderWidth > 0) {
			Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centred on its path. With size 200 and border 4, the radius is 100, the
			// image circle is 96, and the ring is centred at 98 with width 4, covering exactly 96
			// to 100.
			canvas.drawCircle(radius, radius, radius - borderWidth / 2f, borderPaint);
		}
		return output;
	}
}
