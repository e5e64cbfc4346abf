package com.priletia.fractalfactory;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's default ImageDecoder shadow lacks the file-descriptor decoder that Android 12 and
 * later call when an ImageView shows a file URI (the app's temp.png and saved images). This reads
 * the file and hands its bytes to the shadow's own decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

	@Implementation(minSdk = 31)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source src) throws IOException {
		// the descriptor belongs to the caller, so the stream is not closed
		byte[] data = new FileInputStream(fd).readAllBytes();
		return ImageDecoder_nCreateByteArray(data, 0, data.length, src);
	}
}
