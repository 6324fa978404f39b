package com.lanraria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtractorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndContents[i]));
			out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();
		return bytes.toByteArray();
	}

	@Test
	public void unpacksNestedEntriesAndSkipsThoseOutsideTheTarget() throws Exception {
		File target = new File(folder.getRoot(), "apps/app_0");
		target.mkdirs();
		byte[] archive = zip("index.html", "<html/>", "js/app.js", "go();", "../escaped.txt", "no");

		ZipExtractor.unzip(new ByteArrayInputStream(archive), target.getAbsolutePath());

		assertEquals("<html/>", new String(Files.readAllBytes(new File(target, "index.html").toPath()), StandardCharsets.UTF_8));
		assertEquals("go();", new String(Files.readAllBytes(new File(target, "js/app.js").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
	}
}
