/*
 * Shrinks an image file before use. getimage first reads only the dimensions, chooses a sample
 * size from them and decodes a smaller bitmap. setCompressImage then encodes that bitmap as JPEG,
 * lowering the quality by 10 each pass until the bytes fit in 100 KB or the quality reaches 10,
 * and writes the result to a new temp file. The source file is only read.
 */
package com.selrevan.project.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩：先按尺寸采样（长边不超过800、短边不超过480左右），再降低JPEG质量直到不超过100KB。
 */
public class ImageCompress {

	private static final float MAX_WIDTH = 480f;
	private static final float MAX_HEIGHT = 800f;
	/**
	 * 102400 bytes. The output can still be larger if quality 10 is not enough.
	 */
	private static final int MAX_SIZE = 100 * 1024;

	/**
	 * 按尺寸采样读取图片，用于预览；读不出时为null
	 */
	public static Bitmap getimage(String srcPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 只读尺寸
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int w = options.outWidth;
		int h = options.outHeight;
		// 横图按宽800高480算，竖图按宽480高800算，取需要缩小较多的一边；1表示不缩放
		float maxW = w > h ? MAX_HEIGHT : MAX_WIDTH;
		float maxH = w > h ? MAX_WIDTH : MAX_HEIGHT;
		// For example, a 4000x3000 landscape image gets maxW 800 and maxH 480, giving ratios 5 and
		// 6.25; the larger one truncates to a sample size of 6.
		int be = (int) Math.max(w / maxW, h / maxH);
		// A 300x200 image gives 0.375, which truncates to 0. An unreadable file reports sizes of
		// -1, which also truncate to 0. Both cases are clamped to 1.
		if (be <= 0) {
			be = 1;
		}
		// The second decode must produce pixels; it reuses the same options, now carrying the
		// sample size.
		options.inJustDecodeBounds = false;
		options.inSampleSize = be;
		return BitmapFactory.decodeFile(srcPath, options);
	}

	/**
	 * 把图片压缩后写入一个临时的JPEG文件并返回它（原图不动，用完由调用方删除）；
	 * 图片读不出时文件为空，临时文件建不出时为null
	 */
	public static File setCompressImage(String srcPath) {
		File file;
		try {
			// The temp file is created before decoding, so an unreadable image still returns a
			// file, just an empty one.
			file = File.createTempFile("compress", ".jpg");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap bitmap = getimage(srcPath);
		if (bitmap == null) {
			return file;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		// Quality starts at 100 and the loop tries 90, 80 and so on down to 10, so there are at
		// most nine extra passes.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// 大于100KB则每次降低10的质量重新压缩
		while (baos.size() > MAX_SIZE && quality > 10) {
			// Reset so that each pass measures only its own output.
			baos.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		// The encoded bytes stay in baos, so the bitmap can be released before writing.
		bitmap.recycle();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			baos.writeTo(fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * 同setCompressImage(String)
	 */
	public static File setCompressImage(File srcFile) {
		// srcFile must not be null.
		return setCompressImage(srcFile.getAbsolutePath());
	}
}
