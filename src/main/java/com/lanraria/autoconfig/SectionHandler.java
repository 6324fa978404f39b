/*
 * Imports one autoconfig section, given the autoconfig folder and the section's raw JSON value.
 */
package com.lanraria.autoconfig;

import java.io.File;

public interface SectionHandler {
    public void importSection(File baseDir, Object objectToImport);
}
