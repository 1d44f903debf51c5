/*
 * Loads one named resource into a byte array, first from a file under the HTML directory and, when
 * that fails or the name begins with "/default", from a bundled classpath resource under "html".
 * Returns null when neither source exists or reading fails.
 */
package ru.lanbetor.svace.projectdir.api.sample;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

class FetchTask implements Callable<byte[]> {
	private final String resource;
	private final File HTMLDir;

	public FetchTask(String resource, File HTMLDir) {
		this.resource = resource;
		this.HTMLDir = HTMLDir;
	}

	@Override
	public byte[] call() {
		InputStream str = null;
		byte[] buf = new byte[4096];
		int resultFill = 0;
		byte[] result = new byte[4096];
		try {
			String URI = resource.startsWith("/default") ? resource.substring("/default".length()) : resource;

			try {
				if (resource.startsWith("/default")) {
					// "/default" resources always come from the bundled ones
					throw new RuntimeException();
				} else {
					File file = new File(HTMLDir, URI);
					// Rejects paths that resolve outside HTMLDir, such as "../x"; the exception
					// sends control to the bundled fallback.
					if (!isInside(HTMLDir, file)) {
						throw new IOException();
					}
					str = new FileInputStream(file);
				}
			} catch (Exception e) {
				// fall back to the bundled resource
				str = getClass().getResourceAsStream("html" + URI);
				if (str == null) {
					return null;
				}
			}
			int read;
			while ((read = str.read(buf)) != -1) {
				// Doubles the buffer until the chunk fits: with 4096 bytes filled and a 904-byte
				// read, it grows to 8192.
				while (resultFill + read > result.length) {
					byte[] newResult = new byte[result.length * 2];
					System.arraycopy(result, 0, newResult, 0, resultFill);
					result = newResult;
				}
				System.arraycopy(buf, 0, result, resultFill, read);
				resultFill += read;
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (str != null) {
				try {
					str.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		byte[] newResult = new byte[resultFill];
		System.arraycopy(result, 0, newResult, 0, resultFill);
		return newResult;
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/www2" from matching the base "/www".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

}
