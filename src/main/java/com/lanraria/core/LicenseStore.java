package com.lanraria.core;

import com.lanraria.licensing.LicenseDocument;
import com.lanraria.licensing.SignedLicense;

/**
 * Represents a store for Maintenance/License information.
 */
public interface LicenseStore {
    /**
     * Gets maintenance information from the store.
     * @return Maintenance information, or null if none is stored.
     */
    SignedLicense getMaintenanceInfo();
    
    /**
     * Sets maintenance information in the store.
     * @param maintenanceInfo New maintenance information; null clears it.
     */
    void setMaintenanceInfo(SignedLicense maintenanceInfo);
    
    /**
     * Gets license information from the store.
     * @return License information, or null if none is stored.
     */
    LicenseDocument getLicense();
    
    /**
     * Sets license information in the store.
     * @param license New license information; null clears it.
     */
    void setLicense(LicenseDocument license);
}
