package com.lanraria.core;

import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.licensing.LicenseDocument;
import com.lanraria.licensing.SignedLicense;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores Maintenance/License information in files.
 */
public class FileLicenseStore implements LicenseStore {
    private ContextHolder contextProvider;
    
    /**
     * Cached maintenance info (avoids repeated file access).
     */
    private SignedLicense cachedLicense;
    
    /**
     * Cached license info (avoids repeated file access).
     */
    private LicenseDocument cachedMaintenance;
    
    /**
     * Creates a new file license store that uses the context from the
     * specified context provider.
     * @param contextProvider Context provider.
     */
    @Inject
    public FileLicenseStore(ContextHolder contextProvider) {
        this.contextProvider = contextProvider;
    }
    
    /**
     * Synchronized so that the lazy load here and the writes in the setters never interleave on
     * the cached fields.
     */
    @Override
    public synchronized SignedLicense getMaintenanceInfo() {
        Context context = contextProvider.getContext();
        
        // Read maintenance info from the file if it isn't cached yet:
        if (cachedLicense == null) {
            try {
                // A missing file leaves the result null. Null is never cached, so every later call
                // tries the file again until one exists.
                cachedLicense = SignedLicense.parse(context.openFileInput("maintenance"));
            }
            catch (FileNotFoundException ex) {
            }
        }
        
        return cachedLicense;
    }
    
    /**
     * Invalid values are ignored without error, so the stored file and the cached value both stay
     * as they were.
     */
    @Override
    public synchronized void setMaintenanceInfo(SignedLicense value) {
        Context context = contextProvider.getContext();
        
        // Null clears maintenance info:
        if (value == null) {
            // The cache is cleared only when the file was really deleted. If deletion fails, the
            // old value stays cached and is still returned.
            if (context.deleteFile("maintenance"))
                cachedLicense = null;
            
            return;
        }
        
        // Make sure maintenance info is valid:
        if (!value.isValid())
            return;
        
        // Attempt to write to maintenance info to the file:
        try {
            // MODE_PRIVATE replaces any existing file, so the new value overwrites the old one
            // instead of being appended to it.
            FileOutputStream fs = context.openFileOutput("maintenance", Context.MODE_PRIVATE);
            
            value.writeTo(fs);
            
            fs.close();
        }
        catch (IOException ex) {
            cachedLicense = null;
        }
        
        // Update the cache:
        cachedLicense = value;
    }
    
    @Override
    public synchronized LicenseDocument getLicense() {
        Context context = contextProvider.getContext();
        
        // Read license info from the file if it isn't cached yet:
        if (cachedMaintenance == null) {
            try {
                // Same lazy-load rule as for maintenance info: the "license" file is read on every
                // call until it exists.
                cachedMaintenance = LicenseDocument.parse(context.openFileInput("license"));
            }
            catch (FileNotFoundException ex) {
            }
        }
        
        return cachedMaintenance;
    }
    
    @Override
    public synchronized void setLicense(LicenseDocument value) {
        Context context = contextProvider.getContext();
        
        // Null clears license info:
        if (value == null) {
            // Same rule as for maintenance info: the cache is only cleared when the "license" file
            // was actually removed.
            if (context.deleteFile("license"))
                cachedMaintenance = null;
            
            return;
        }
        
        // Make sure license info is valid:
        if (!value.isValid())
            return;
        
        // Attempt to write to license info to the file:
        try {
            FileOutputStream fs = context.openFileOutput("license", Context.MODE_PRIVATE);
            
            value.writeTo(fs);
            
            fs.close();
        }
        catch (IOException ex) {
            cachedMaintenance = null;
        }
        
        // Update the cache:
        cachedMaintenance = value;
    }
}
