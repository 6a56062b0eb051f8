/*
 * Shows member photos in image views without blocking the caller: displayImage uses a bitmap from
 * the shared memory cache at once, or queues a PhotosLoader on a five-thread pool and shows a
 * placeholder. The loader reads a cached file named after the URL's hash code, or else fetches the
 * photo through GetFamilyMembers. It then stores the result in memory and posts a BitmapDisplayer
 * to the handler. viewUrls holds the latest URL asked for each view, and each stage checks it so
 * that a view reassigned to another URL is not given the older photo.
 */
package net.zaldavik.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zaldavik.android.core.GetFamilyMembers;
import net.zaldavik.android.monitor.core.FamilyContant;
import net.zaldavik.android.monitor.util.Config;

public class ImageLoader {

	public final MemoryCache memoryCache = new MemoryCache();
	public final DocumentFileCache fileCache;
	/**
	 * Weak keys let a discarded view drop out, and the synchronized wrapper is needed because the
	 * calling thread and the pool threads both read and write it.
	 */
	public final Map<ImageView, String> viewUrls = Collections.synchronizedMap(
			new WeakHashMap<ImageView, String>());
	public final ExecutorService executor;
	/**
	 * Built with no looper argument, it posts to the thread that constructed the loader, so
	 * BitmapDisplayer runs there rather than on a pool thread.
	 */
	public final Handler handler = new Handler();

	public ImageLoader(FragmentActivity fa) {
		fileCache = new DocumentFileCache(fa);
		executor = Executors.newFixedThreadPool(5);
	}

	public final void displayImage(RoundedImageView imageView, String url) {
		// Recorded first, so that loads already queued for an older URL of this view see the
		// change and stop.
		viewUrls.put(imageView, url);
		Map<String, Bitmap> cache = memoryCache.cache;
		Bitmap bitmap;
		try {
			if (cache.containsKey(url))
				bitmap = cache.get(url);
			else
				bitmap = null;
		} catch (NullPointerException e) {
			bitmap = null;
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			PhotoToLoad p = new PhotoToLoad(url, imageView);
			executor.submit(new PhotosLoader(p));
			imageView.setImageResource(2131230990);
		}
	}

	public static Bitmap getBitmap(ImageLoader loader, String url) {
		// cached files are named after the hash code of the url
		String fileName = String.valueOf(url.hashCode());
		DocumentFile file = loader.fileCache.cacheDir.findFile(fileName);
		Bitmap b;
		if (file != null) {
			try {
				if (file.exists()) {
					b = BitmapFactory.decodeFileDescriptor(FamilyContant.appContext.getContentResolver()
							.openFileDescriptor(file.getUri(), "r").getFileDescriptor());
					if (b != null)
						return b;
				}
			} catch (FileNotFoundException e) {
				// fall back to downloading the photo
			}
		}
		try {

			b = GetFamilyMembers.getMemberPhoto(url, Config.getFamilyId());
			return b;
		} catch (Throwable ex) {
			// Running out of memory empties the memory cache and resets its byte count so later
			// loads have room; any other failure just yields null.
			if (ex instanceof OutOfMemoryError) {
				try {
					loader.memoryCache.cache.clear();
					loader.memoryCache.size = 0;
				} catch (NullPointerException e) {
					// nothing to free
				}
			}
			return null;
		}
	}

	public static boolean imageViewReused(ImageLoader loader, PhotoToLoad photoToLoad) {
		String tag = loader.viewUrls.get(photoToLoad.imageView);
		return (tag == null || !tag.equals(photoToLoad.url));
	}

	public class PhotoToLoad {
		public final String url;
		public final ImageView imageView;

		public PhotoToLoad(String u, RoundedImageView i) {
			url = u;
			imageView = i;
		}
	}

	public class PhotosLoader implements Runnable {
		public final PhotoToLoad photoToLoad;

		public PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public final void run() {
			try {
				// Checked before fetching to skip work for a view already given another URL, and
				// checked again after, since the fetch may take long enough for that to happen.
				if (imageViewReused(ImageLoader.this, photoToLoad))
					return;
				Bitmap bmp = getBitmap(ImageLoader.this, photoToLoad.url);
				Map<String, Bitmap> cache = memoryCache.cache;
				try {
					// The old entry's bytes are subtracted before it is replaced, so size stays
					// the sum of the cached bitmaps; e.g. replacing a 40,000-byte bitmap with a
					// 90,000-byte one raises size by 50,000.
					if (cache.containsKey(photoToLoad.url))
						memoryCache.size -= MemoryCache.sizeOf(cache.get(photoToLoad.url));
					cache.put(photoToLoad.url, bmp);
					memoryCache.size += MemoryCache.sizeOf(bmp);
					memoryCache.trimToSize();
				} catch (Throwable th) {
					// caching is best effort
				}
				if (imageViewReused(ImageLoader.this, photoToLoad))
					return;
				BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
				handler.post(bd);
			} catch (Throwable th) {
				// loading failures are ignored
			}
		}
	}

	public class BitmapDisplayer implements Runnable {
		public final Bitmap bitmap;
		public final PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
			bitmap = b;
			photoToLoad = p;
		}
		@Override
		public final void run() {
			// Checked a third time on the handler's thread, since the view can be reassigned
			// between posting and running; a null bitmap falls back to the same placeholder
			// displayImage uses.
			if (imageViewReused(ImageLoader.this, photoToLoad))
				return;
			if (bitmap != null)
				photoToLoad.imageView.setImageBitmap(bitmap);
			else
				photoToLoad.imageView.setImageResource(2131230990);
		}
	}
}
