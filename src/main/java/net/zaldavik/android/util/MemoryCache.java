/*
 * Caches bitmaps in access order and trims them by bytes: callers update size themselves on each
 * put, and trimToSize evicts from the least recently used end.
 */
package net.zaldavik.android.util;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class MemoryCache {
	public final Map<String, Bitmap> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	public long size = 0;// current allocated size
	public long limit = 1000000;// max memory in bytes

	public MemoryCache() {
		// The limit becomes a quarter of the maximum heap, replacing the initial value.
		limit = Runtime.getRuntime().maxMemory() / 4;
	}

	public static long sizeOf(Bitmap bitmap) {
		if (bitmap == null)
			return 0;
		// E.g. a 100-pixel-high bitmap with 400 bytes per row counts as 40,000 bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public final void trimToSize() {
		Map<String, Bitmap> map = cache;
		map.size();
		if (size > limit) {
			// least recently accessed item will be the first one iterated
			Iterator<Map.Entry<String, Bitmap>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Bitmap> entry = iter.next();
				size -= sizeOf(entry.getValue());
				iter.remove();
				if (size <= limit)
					break;
			}
			map.size();
			return;
		}
	}
}
