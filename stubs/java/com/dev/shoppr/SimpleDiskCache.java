// Stand-in for the vendored SimpleDiskCache, for running the app under Robolectric: a DiskLruCache
// keyed by the MD5 of the given key, one stream per entry.
package com.dev.shoppr;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SimpleDiskCache {
	// One cache per folder: two DiskLruCaches over one journal would spoil each other.
	private static final Map<String, SimpleDiskCache> caches = new HashMap<String, SimpleDiskCache>();

	private final DiskLruCache cache;

	private SimpleDiskCache(DiskLruCache cache) {
		this.cache = cache;
	}

	/**
	 * Opening the same canonical folder again returns the cache made by the first call, keeping
	 * that call's version and size; the vendored SimpleDiskCache throws IllegalStateException for
	 * a reused folder.
	 */
	public static synchronized SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
		String path = dir.getCanonicalPath();
		SimpleDiskCache c = caches.get(path);
		if (c == null) {
			// One value per entry, the stream, with no metadata value as the vendored cache keeps.
			c = new SimpleDiskCache(DiskLruCache.open(dir, appVersion, 1, maxSize));
			caches.put(path, c);
		}
		return c;
	}

	public boolean contains(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = cache.get(toInternalKey(key));
		if (snapshot == null)
			return false;
		snapshot.close();
		return true;
	}

	public void put(String key, InputStream is) throws IOException {
		DiskLruCache.Editor editor = cache.edit(toInternalKey(key));
		if (editor == null) { // the same key is being written right now
			is.close();
			return;
		}
		try {
			OutputStream out = editor.newOutputStream(0);
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) != -1;)
				out.write(buf, 0, n);
			out.close();
			editor.commit();
		} catch (IOException e) {
			editor.abort();
			throw e;
		} finally {
			is.close();
		}
	}

	public InputStreamEntry getInputStream(String key) throws IOException {
		DiskLruCache.Snapshot snapshot = cache.get(toInternalKey(key));
		return snapshot == null ? null : new InputStreamEntry(snapshot);
	}

	private static String toInternalKey(String key) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	public static class InputStreamEntry {
		private final DiskLruCache.Snapshot snapshot;

		InputStreamEntry(DiskLruCache.Snapshot snapshot) {
			this.snapshot = snapshot;
		}

		public InputStream getInputStream() {
			return snapshot.getInputStream(0);
		}
	}
}
