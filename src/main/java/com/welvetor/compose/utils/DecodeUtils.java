package com.welvetor.compose.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class DecodeUtils {

	/**
	 * Decodes a file or content Uri through the ContentResolver, sampled and then scaled so that it
	 * fits inside maxWidth x maxHeight. Returns null when the Uri can't be read or decoded.
	 */
	public static Bitmap decode(Context context, Uri uri, int maxWidth, int maxHeight) {
		ContentResolver resolver = context.getContentResolver();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;

			// 2의 거듭제곱으로 축소하여 읽은 뒤 정확한 크기로 맞춤
			int sample = 1;
			while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
				sample *= 2;
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null)
				return null;

			float r = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
			if (r >= 1)
				return bitmap;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * r)),
					Math.max(1, (int) (bitmap.getHeight() * r)), true);
			if (scaled != bitmap)
				bitmap.recycle();
			return scaled;
		} catch (Exception e) {
			return null;
		}
	}
}
