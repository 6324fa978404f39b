/*
 * Moves each browser Search/Choices element into a SearchEngine element under the same
 * AndroBrowser, creating SearchEngine when missing, and then rewrites the settings file. Only the
 * first Choices to arrive is kept in a SearchEngine; later ones are detached and dropped.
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

public class SearchChoicesMigration implements Migration {
	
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
    	    	// A parse failure returns here with the file and cache untouched.
    	    	return;
    	    } finally {
    	        inputStream.close();
    	    }
    	    
            XPathFactory xPatFactory = XPathFactory.newInstance();
         
            NodeList nodes = (NodeList)xPatFactory.newXPath().evaluate(
        			"//Browser/AndroBrowser/Search/Choices",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	for(int i = 0; i < nodes.getLength(); i++){
        		Element e = (Element)nodes.item(i);
        		Element parent = (Element)e.getParentNode();
        		// Here parent is Search and parent2 is AndroBrowser.
        		Element parent2 = (Element)parent.getParentNode();

        		Element searchEngine;
    			// The first SearchEngine anywhere below AndroBrowser is reused; otherwise one is
    			// appended.
    			NodeList newNodeList = parent2.getElementsByTagName("SearchEngine");

    			if(newNodeList.getLength() > 0){
    				searchEngine = (Element)newNodeList.item(0);
    			} else{
    				searchEngine = (Element)parent2.appendChild(document.createElement("SearchEngine"));
    			}
    			
    			// Detach first, so a moved node is not removed from its new parent
    			parent.removeChild(e);
    			
    			// This looks for Choices at any depth inside SearchEngine. With two Search/Choices
    			// under one AndroBrowser, the first is moved in, and the second, already detached,
    			// is lost.
    			if(searchEngine.getElementsByTagName("Choices").getLength() == 0){
    				searchEngine.appendChild(e);
    			}
        	}
        	
            // The document is saved even when no Search/Choices was found.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(file);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            
            // The cache is cleared only once the new file is written.
            configurationManager.clearCache();
    	} catch(Exception e){

    	}
	}
}
