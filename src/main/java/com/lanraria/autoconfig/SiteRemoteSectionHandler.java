/*
 * Handles the "siteremote" section, whose value is a filename next to the autoconfig file. That
 * XML file is parsed and written to LanraRia/autoregistration.config on external storage,
 * replacing any earlier copy. Every failure, including a missing external storage directory, ends
 * the import silently.
 */
package com.lanraria.autoconfig;

import android.os.Environment;
import android.util.Log;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SiteRemoteSectionHandler implements SectionHandler {
    @Inject
    public SiteRemoteSectionHandler() {
    }

    @Override
    public void importSection(File baseDir, Object objectToImport) {
        // Only a string filename is accepted; anything else is skipped.
        if (!(objectToImport instanceof String)) {
            return;
        }

        Log.d("Autoconfig", "Going to import siteremote");
        String siteremoteFilename = (String) objectToImport;
        File externalSiteRemoteConfigFile = new File(baseDir, siteremoteFilename);

        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage == null) {
            return;
        }
        // The target path is fixed; the section only chooses the source file.
        File targetFile = new File(externalStorage, "LanraRia/autoregistration.config");

        // rewriteXml declares Exception, and dropping it here lets the caller go on with the other
        // sections.
        try {
            rewriteXml(externalSiteRemoteConfigFile, targetFile);
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the given XML document and writes it to the target file.
     *
     * @param externalConfigFile Document that is shared by the autoconfig
     * @param customConfigFile   Site specific document
     */
    private void rewriteXml(File externalConfigFile, File customConfigFile) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Entity references are left as reference nodes instead of being replaced by their text.
        builderFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = builderFactory.newDocumentBuilder();

        Document importedDocument;
        try (FileInputStream inputStream = new FileInputStream(externalConfigFile)) {
            // Parsing finishes before the target is opened, so a malformed source leaves the old
            // target untouched.
            importedDocument = builder.parse(inputStream);
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        StreamResult result = new StreamResult(customConfigFile);
        DOMSource source = new DOMSource(importedDocument);
        // The default Transformer copies the tree as is, so the target receives the source's
        // content, written out again.
        transformer.transform(source, result);
    }
}
