/*
 * Checks that the byte cache rereads its file only after the file's modify time moves forward.
 * updateETag returns false while nothing changed and true exactly once after a change, at which
 * point the bytes and ETag are replaced.
 */
package umsp.reader.web.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BytesCacheTest {
	@Test
	public void rereadsOnlyAChangedFile() throws Exception {
		File file = File.createTempFile("bytes-cache", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<a/>".getBytes("utf-8"));
		BytesCache cache = new BytesCache(file, Files.readAllBytes(file.toPath()), "text/xml");
		String etag = cache.getETag();
		assertFalse(cache.updateETag());

		Files.write(file.toPath(), "<changed/>".getBytes("utf-8"));
		// The time is pushed two seconds ahead so the change is seen even if the rewrite kept the
		// old timestamp at the file system's precision.
		assertTrue(file.setLastModified(file.lastModified() + 2000));
		assertTrue(cache.updateETag());
		assertArrayEquals("<changed/>".getBytes("utf-8"), cache.getBytes());
		assertNotEquals(etag, cache.getETag());
		assertFalse(cache.updateETag());
	}//end method
}//end class
