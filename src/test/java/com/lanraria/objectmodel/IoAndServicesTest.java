package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 4: files, zip, encodings, crypto, log, ids, version and callbacks between contexts, called
 * by the page through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IoAndServicesTest {

	@Test
	public void pageWorksWithFilesAndServices() throws Exception {
		Page page = new Page();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		String path = new File(dir, "notes.txt").getPath();

		page.result("io.filesystem.writeTextFile", path, "first\nsecond", false, 41);
		page.awaitCallback("[41,\"\"]");
		page.result("io.filesystem.readTextFile", path, 42);
		assertTrue(page.awaitCallback("[42,").contains("[42,\"\",\"first\\nsecond\"]"));
		assertEquals(true, page.result("io.filesystem.exists", path));

		// Streams: open for reading, read a line, close.
		page.result("io.filesystem.openFile", path, false, 43);
		String opened = page.awaitCallback("[43,null,");
		int stream = Integer.parseInt(opened.replaceAll(".*\\[43,null,(\\d+)\\].*", "$1"));
		page.result("io.filesystem.fileReadLine", stream, 44);
		assertTrue(page.awaitCallback("[44,").contains("[44,\"\",\"first\"]"));
		page.result("io.filesystem.fileClose", stream, 45);
		page.awaitCallback("[45,null]");
		// A stream opened for writing: write a line, close.
		page.result("io.filesystem.openFile", path, true, 55);
		int written = Integer.parseInt(page.awaitCallback("[55,null,").replaceAll(".*\\[55,null,(\\d+)\\].*", "$1"));
		page.result("io.filesystem.fileWrite", written, "third", 56);
		page.awaitCallback("[56,null]");
		page.result("io.filesystem.fileClose", written, 57);
		page.awaitCallback("[57,null]");

		// A zip archive unpacked into a folder.
		File archive = new File(dir, "pack.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			zip.putNextEntry(new ZipEntry("inner/readme.txt"));
			zip.write("zipped".getBytes("UTF-8"));
			zip.closeEntry();
		}
		File target = new File(dir, "unpacked");
		page.result("io.zip.unzip", archive.getPath(), target.getPath(), 46);
		page.awaitCallback("[46,true,\"\"]");
		assertTrue(new File(target, "inner/readme.txt").isFile());

		// Ajax: an asset of the app and a document from a web server, base64 encoded.
		page.result("network.ajax.load", "file:///android_asset/apps/root/index.html", 47);
		String asset = page.awaitCallback("[47,null,");
		String html = new String(android.util.Base64.decode(asset.replaceAll(".*\\[47,null,\"([^\"]*)\"\\].*", "$1"), 0), "UTF-8");
		assertTrue(html.contains("<h1>LanraRia</h1>"));
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
		server.createContext("/data.json", exchange -> {
			byte[] body = "{\"ok\":true}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			page.result("network.ajax.load", "http://localhost:" + server.getAddress().getPort() + "/data.json", 48);
			assertTrue(page.awaitCallback("[48,").contains("[48,null,\"eyJvayI6dHJ1ZX0=\"]"));
		} finally {
			server.stop(0);
		}

		assertEquals("[104,105]", page.result("text.utf8Encoding.getBytes", "hi").toString());
		assertEquals("hi", page.result("text.utf8Encoding.getString", new JSONArray("[104,105]")));

		String hash = (String) page.result("crypto.hashPassword", "secret");
		assertEquals(true, page.result("crypto.verifyPasswordHash", hash, "secret"));
		assertEquals(false, page.result("crypto.verifyPasswordHash", hash, "guess"));

		page.result("log.info", "page", 1000, "hello from the page");
		assertNotEquals(page.result("uniqueId.next"), page.result("uniqueId.next"));
		assertFalse(((String) page.result("version.versionString")).isEmpty());

		// A callback handed to another context comes back to the page that owns it.
		int contextID = (Integer) page.bridge("getContextID");
		page.result("invoke.callbacks", contextID, new JSONArray("[51]"), new JSONArray("[\"x\",2]"));
		assertTrue(page.lastUrl().contains("objectModelCallback.apply(_lanraRia, [51,\"x\",2])"));
	}

	@Test
	public void pageDownloadsAFileThroughTheDownloadManager() throws Exception {
		Page page = new Page();
		String url = "http://localhost/report.pdf";
		String destination = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf").getPath();
		long id = ((Number) page.result("network.fileDownload.download", url, destination, "session=1", 52)).longValue();
		android.app.DownloadManager manager = (android.app.DownloadManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = org.robolectric.Shadows.shadowOf(org.robolectric.Shadows.shadowOf(manager).getRequest(id));
		assertEquals("application/pdf", request.getMimeType());
		request.setTotalSize(200);
		request.setBytesSoFar(50);
		assertEquals(25, ((Number) page.result("network.fileDownload.getProgress", id)).intValue());
		request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
		assertTrue(page.awaitCallback("[52,").contains(",8,\"\"]"));
	}

	@Test
	public void pageRunsANodeServiceOfItsApp() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// As the installer places the app's native libraries: here Debian's node as lib/libnode.so.
		File lib = new File(context.getFilesDir().getParentFile(), "lib");
		lib.mkdirs();
		java.nio.file.Files.deleteIfExists(new File(lib, "libnode.so").toPath());
		java.nio.file.Files.createSymbolicLink(new File(lib, "libnode.so").toPath(), new File("/usr/bin/node").toPath());
		File script = new File(context.getFilesDir(), "service.js");
		java.nio.file.Files.write(script.toPath(), "console.log('service ' + process.argv[3] + ' ' + process.argv[5])".getBytes("UTF-8"));

		Page page = new Page();
		// The bootstrap script comes out of the bundled assets.zip.
		page.result("apps.prepareNodeJs", 53);
		page.awaitCallback("[53]");
		int id = (Integer) page.result("services.node.create", "root", "echo", script.getPath(), false, new JSONArray().put("blue"));
		page.result("services.node.registerStdOutLineListener", 54, id);
		// Unregistered, the service runs without the device's guid and token; registered, with them; always with its own argument.
		for (String guid : new String[] {"", "device-guid"}) {
			if (!guid.isEmpty()) context.getSharedPreferences("SiteRemote", android.content.Context.MODE_PRIVATE).edit()
					.putString("guid", guid).putString("token", "device-token").commit();
			assertEquals(true, page.result("services.node.start", id));
			page.awaitCallback("[54,\"service " + guid + " blue\"]");
			for (int i = 0; i < 200 && (Boolean) page.result("services.node.isRunning", id); i++) Thread.sleep(10);
			assertEquals(true, page.result("services.node.isStopped", id));
		}
	}
}
