package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanraria.objectmodel.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssetImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] zip(String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** An app package whose assets hold assets.zip and one bundled remote app. */
	private AssetManager bundledAssets() throws Exception {
		File apk = folder.newFile("bundle.apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (String dir : new String[] { "assets/remoteApps/", "assets/remoteApps/demo/" }) {
				out.putNextEntry(new ZipEntry(dir));
				out.closeEntry();
			}
			out.putNextEntry(new ZipEntry("assets/assets.zip"));
			out.write(zip("css/kiosk.css", "body{}"));
			out.closeEntry();
			out.putNextEntry(new ZipEntry("assets/remoteApps/demo/app.zip"));
			out.write(zip("index.html", "<html/>"));
			out.closeEntry();
		}
		return new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
	}

	private static void importAndWait(ContextHolder holder) {
		final AtomicBoolean done = new AtomicBoolean();
		new AssetImporter(holder, new PackageManagerProviderImpl(holder)).prepare(() -> done.set(true));
		for (int i = 0; i < 200 && !done.get(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.get());
	}

	@Test
	public void bundledAssetsAndAppsAreUnpackedAgainOnlyAfterAVersionChange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final AssetManager assets = bundledAssets();
		ContextHolder holder = new ContextProvider(new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		});
		// the version code that the manifest gives
		importAndWait(holder);
		File css = new File(app.getFilesDir(), "assets/css/kiosk.css");
		File index = new File(app.getFilesDir(), "apps/demo/app_0/index.html");
		assertEquals("body{}", new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));
		assertEquals("<html/>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(app.getFilesDir(), "apps/demo/app_0/app.info").isFile());
		assertEquals(new Version().getBuildNumber(), PreferenceManager.getDefaultSharedPreferences(app).getInt("assets_version", -1));

		// same version: what is there stays
		Files.write(css.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		importAndWait(holder);
		assertEquals("changed", new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));

		// a new version imports again
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 8555;
		importAndWait(holder);
		assertEquals("body{}", new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));
	}
}
