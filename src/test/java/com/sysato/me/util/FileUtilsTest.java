/*
 * Tests the static helpers of FileUtils: the hash applied to passwords, the check for a local
 * path, its conversion to a file URI, and a file copy followed by a size lookup. Files are made in
 * a JUnit TemporaryFolder, which is created before each test and deleted after it, so every path
 * exists for one test only.
 */
package com.sysato.me.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Passwords and codes reach the server only as FileUtils.encrypt gives them; media paths become
 * image-loader URIs only when they are local.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void passwordIsSentAsLowercaseMd5Hex() {
		// The result is 32 lowercase hex characters, the length of an MD5 hex string; non-ASCII
		// input gives the same length.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", FileUtils.encrypt("123456"));
		assertEquals(32, FileUtils.encrypt("密码").length());
	}

	@Test
	public void onlyExistingLocalFilesCountAsLocalAndGetFileUris() throws Exception {
		File photo = folder.newFile("a.jpg");
		String path = photo.getAbsolutePath();

		assertTrue(FileUtils.isLocalFile(path));
		assertTrue(FileUtils.isLocalFile("file://" + path));
		assertFalse(FileUtils.isLocalFile("http://server.example/a.jpg"));
		assertFalse(FileUtils.isLocalFile(path + ".missing"));

		assertEquals("file://" + path, FileUtils.toFileUri(path));
		assertEquals("http://server.example/a.jpg", FileUtils.toFileUri("http://server.example/a.jpg"));
	}

	@Test
	public void copyCreatesTheTargetDirectoryAndKeepsTheBytes() throws Exception {
		File source = folder.newFile("qr.jpg");
		FileOutputStream out = new FileOutputStream(source);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// The target directory saved/pictures does not exist yet, so copyFile has to create both
		// levels before writing.
		String dir = new File(folder.getRoot(), "saved/pictures").getAbsolutePath();

		assertTrue(FileUtils.copyFile(source.getAbsolutePath(), dir, "copy.jpg"));
		assertEquals(3, FileUtils.getFileSize(dir + "/copy.jpg"));
		// A missing source makes copyFile return false instead of throwing.
		assertFalse(FileUtils.copyFile(source.getAbsolutePath() + ".missing", dir, "none.jpg"));
	}
}
