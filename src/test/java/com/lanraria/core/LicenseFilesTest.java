package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanraria.licensing.ForgedLicense;
import com.lanraria.licensing.LicenseDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseFilesTest {
  Context context;
  FileLicenseStore store;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    store = new FileLicenseStore(new ContextProvider(context));
  }

  void writeFile(String name, String text) throws Exception {
    try (OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE)) {
      os.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void storedFilesAreLoadedAndOnlyValidLicensesSaved() throws Exception {
    assertNull(store.getLicense());
    assertNull(store.getMaintenanceInfo());
    String forged = ForgedLicense.xml("ABCDE-FGHIJ-KLMNO");
    writeFile("license", forged);
    writeFile("maintenance", forged);
    LicenseDocument license = store.getLicense();
    assertEquals("ABCDE-FGHIJ-KLMNO", license.getLicenseKey());
    assertEquals(500, license.getSupportedClients());
    assertFalse(license.isValid());
    assertEquals("ABCDE-FGHIJ-KLMNO", store.getMaintenanceInfo().getLicenseKey());

    // a license that does not verify is not saved, and the file stays as it was
    File file = new File(context.getFilesDir(), "license");
    writeFile("license", "<License><LicenseKey>OTHER</LicenseKey></License>");
    store.setLicense(LicenseDocument.fromString(forged));
    assertEquals("<License><LicenseKey>OTHER</LicenseKey></License>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

    // null clears both files
    store.setLicense(null);
    store.setMaintenanceInfo(null);
    assertFalse(file.exists());
    assertNull(store.getLicense());
    assertNull(store.getMaintenanceInfo());
  }

  @Test
  public void aMalformedFileIsReportedAsNoLicense() throws Exception {
    writeFile("license", "<License><LicenseKey>ABCDE");
    writeFile("maintenance", "not xml");
    assertNull(store.getLicense());
    assertNull(store.getMaintenanceInfo());
    writeFile("license", ForgedLicense.xml("ABCDE-FGHIJ-KLMNO"));
    assertTrue(store.getLicense() != null);
  }
}
