/*
 * Runs on a decode-pool thread once the bytes are fetched: it attaches its thread, reports the
 * start, decodes the request's bytes, shapes the bitmap, then stores it and reports done or
 * failed.
 */
package com.elverio.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * The decode task of a PhotoRequest: makes the bitmap from the fetched bytes, cut to a circle or
 * blurred when the request says so. Bytes that are not a picture fail the request.
 */
class DecodeTask implements Runnable {
	private final PhotoRequest request;

	DecodeTask(PhotoRequest request) {
		this.request = request;
	}

	@Override
	public void run() {
		// Attached before the start is reported, so the request knows this thread for the whole
		// decode.
		request.attachWorker(Thread.currentThread());
		request.setDisplayState(0);
		Bitmap bitmap = null;
		try {
			byte[] data = request.getData();
			// decodeByteArray gives null for bytes it cannot read, which skips both shapes and
			// ends in the failed state.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The circle is cut before the blur, so a blurred circle also blurs its transparent
			// corners.
			if (bitmap != null && request.isCircular()) {
				bitmap = toCircle(bitmap);
			}
			if (bitmap != null && request.isBlurred()) {
				bitmap = blur(bitmap);
			}
		} catch (OutOfMemoryError e) {
			// Running out of memory on a large picture fails this request instead of the app.
			bitmap = null;
		}
		// The bitmap is stored and the thread detached before the final state, so whatever reacts
		// to that state finds the bitmap already set.
		request.setBitmap(bitmap);
		request.attachWorker(null);
		request.setDisplayState(bitmap != null ? 1 : -1);
	}

	/**
	 * The centre square of the source, drawn as a circle on a transparent bitmap.
	 */
	private static Bitmap toCircle(Bitmap source) {
		// A 400x300 source gives a 300 square; the shader is shifted 50 px left so the middle 300
		// columns fill it.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// The source is recycled here, so the caller uses only the returned bitmap.
		source.recycle();
		return output;
	}

	/**
	 * A plain blur: scaled down eight times and back up, both with filtering.
	 */
	private static Bitmap blur(Bitmap source) {
		// Math.max keeps each side at least 1 px, so a 5x5 picture scales to 1x1 and back.
		Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 8),
				Math.max(1, source.getHeight() / 8), true);
		return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
	}
}
