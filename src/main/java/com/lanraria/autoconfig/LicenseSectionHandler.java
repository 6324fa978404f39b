/*
 * Handles the "license" section: a JSON object naming a license file and a maintenance file
 * relative to the autoconfig folder. A valid license is stored in the LicenseStore. The
 * maintenance record is stored only after that, and only when it is itself valid and carries the
 * same license key.
 */
package com.lanraria.autoconfig;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.LicenseStore;
import com.lanraria.licensing.LicenseDocument;
import com.lanraria.licensing.SignedLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

public class LicenseSectionHandler implements SectionHandler {
    private LicenseStore licenseProvider;

    @Inject
    public LicenseSectionHandler(LicenseStore licenseProvider) {
        this.licenseProvider = licenseProvider;
    }


    @Override
    public void importSection(File baseDir, Object objectToImport) {
        if (!(objectToImport instanceof JSONObject)) {
            return;
        }

        Log.d("Autoconfig", "Going to import license");

        JSONObject json = (JSONObject) objectToImport;
        LicenseDocument license = readLicense(baseDir, json);

        // An unreadable, unparsable or invalid license stops here, so nothing is stored and
        // maintenance is never read.
        if (license == null || !license.isValid() ) {
            return;
        }
        // Stored before maintenance is checked, so a bad or missing maintenance file still leaves
        // the new license in place.
        licenseProvider.setLicense(license);

        SignedLicense latestMaintenance = readMaintenance(baseDir, json);
        if (latestMaintenance == null || !latestMaintenance.isValid() ) {
            return;
        }

        // Keeps maintenance data issued for another key from being attached to this license.
        if (!latestMaintenance.getLicenseKey().equals(license.getLicenseKey())) {
            return;
        }

        licenseProvider.setMaintenanceInfo(latestMaintenance);

    }

    /**
     * Returns null for a null name or for a file that cannot be opened, and callers treat that as
     * absent.
     */
    private InputStream openStream(File baseDir, String filename) {
        if (filename == null)
            return null;

        File file = new File(baseDir, filename);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private LicenseDocument readLicense(File baseDir, JSONObject json) {
        InputStream inputStream = openStream(baseDir, json.optString("license"));
        if( inputStream == null ) {
            return null;
        }

        return LicenseDocument.parse(inputStream);
    }

    private SignedLicense readMaintenance(File baseDir, JSONObject json) {
        InputStream inputStream = openStream(baseDir, json.optString("maintenance"));
        if( inputStream == null ) {
            return null;
        }
        return SignedLicense.parse(inputStream);
    }
}
