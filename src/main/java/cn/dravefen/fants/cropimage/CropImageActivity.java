/*
 * Decodes the picture behind the intent's Uri small enough that its longer side is at most 1024
 * pixels, shows it, and lets the user rotate it and then save its centred square. The bitmap field
 * holds the current picture: rotate replaces it, and save crops whatever it holds at that moment.
 * A failed load ends the screen with a cancel before any button is wired.
 */
package cn.dravefen.fants.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.dravefen.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture named by the intent's data to a centred square. Rotate turns it a
 * quarter; save writes the square as a JPEG file and returns its Uri as the result's data;
 * cancel returns nothing.
 */
public class CropImageActivity extends Activity {
	// pictures are decoded down to at most about this many pixels a side
	private static final int MAX_SIDE = 1024;
	private ImageView imageView;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_crop_image);
		imageView = (ImageView) findViewById(R.id.image_crop);
		try {
			bitmap = loadBitmap(getIntent().getData());
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		imageView.setImageBitmap(bitmap);

		findViewById(R.id.button_crop_rotate).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						// Each press turns the current bitmap a quarter clockwise, so width and
						// height swap; repeated presses build on the last result.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), matrix, true);
						imageView.setImageBitmap(bitmap);
					}
				});
		findViewById(R.id.button_crop_save).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							File file = saveSquare();
							setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
						} catch (IOException e) {
							e.printStackTrace();
							setResult(RESULT_CANCELED);
						}
						finish();
					}
				});
		findViewById(R.id.button_crop_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
	}

	private Bitmap loadBitmap(Uri uri) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		// The stream is copied whole into memory because it is decoded twice, once for size and
		// once for pixels, and a content stream can't be rewound.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		byte[] data = bytes.toByteArray();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = 1;
		// Doubling keeps the sample size a power of two. For a 4000×3000 picture it goes 1, 2, 4
		// and stops at 4, since 4000/4 = 1000, so the picture decodes to about 1000×750. If the
		// bounds pass can't read the data, both sizes are -1, the loop never runs, and the full
		// decode returns null.
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (result == null) {
			throw new IOException("not a picture: " + uri);
		}
		return result;
	}

	// the centred 1:1 square of the picture, written as a JPEG file
	private File saveSquare() throws IOException {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// A 1000×750 picture gives a side of 750 and offsets (125, 0), cutting equal strips off
		// the left and the right.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		// The name is fixed, so each save overwrites the previous crop in the cache directory.
		File file = new File(getCacheDir(), "crop.jpg");
		FileOutputStream out = new FileOutputStream(file);
		square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
