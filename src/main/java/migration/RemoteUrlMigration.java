/*
 * Replaces every remote URL text value under LanraRiaCms and RemoteAppSettings with one fixed
 * address template, then writes the settings file back and clears the cache. Both queries use the
 * descendant axis, so the elements can sit at any depth. An unparsable file returns before any
 * change, and other exceptions are caught and end the method.
 */
package migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.settings.ConfigManager;

public class RemoteUrlMigration implements Migration {
	
	@Override
	public void migrate(
			ConfigManager configurationManager) {
		File file = configurationManager.getSettingsFile();
    	try{
    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    	    DocumentBuilder builder = builderFactory.newDocumentBuilder();

    	    InputStream inputStream = new FileInputStream(file);
    	    
    	    Document document = null;
    	    try{
    	   		document = builder.parse(inputStream);
    	    } catch(SAXException e){
    	    	// The finally block still closes the stream before this return.
    	    	return;
    	    } finally {
    	        inputStream.close();
    	    }
    	    
            XPathFactory xPatFactory = XPathFactory.newInstance();
         
            NodeList lanrariaCmsRemoteUrl = (NodeList)xPatFactory.newXPath().evaluate(
        			"//LanraRiaCms/RemoteUrl/Text",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	for(int i = 0; i < lanrariaCmsRemoteUrl.getLength(); i++){
        		Element e = (Element)lanrariaCmsRemoteUrl.item(i);  
        		// The old text is overwritten whatever it held, and the $(SiteRemoteServer) token
        		// is written as it stands, not expanded here.
        		e.setTextContent("https://$(SiteRemoteServer)/siteCasterCms/player/assets");
        	}
        	
        	// Same replacement for the RemoteAppSettings copy of the setting.
        	NodeList remoteAppSettingsRemoteUrl = (NodeList)xPatFactory.newXPath().evaluate(
        			"//RemoteAppSettings/RemoteUrl/Text",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	for(int i = 0; i < remoteAppSettingsRemoteUrl.getLength(); i++){
        		Element e = (Element)remoteAppSettingsRemoteUrl.item(i);  
        		e.setTextContent("https://$(SiteRemoteServer)/siteCasterCms/player/assets");
        	}
            
            // The file is rewritten even when neither query matched.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(file);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            
            // The cache is cleared only after the write succeeds.
            configurationManager.clearCache();
    	} catch(Exception e){

    	}
	}
}
