/*
 * Moves the screensaver's DeletePrivateData settings under Security as a Logout element. In their
 * old place it leaves a second Logout element that keeps only the old enabled flag. Both paths are
 * resolved relative to the root element, so Screensaver and Security must be its direct children.
 * A parse failure returns before any write. Otherwise the file is rewritten and the cache cleared
 * even when nothing matched.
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

public class LogoutMigration implements Migration {
	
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
    	    	return;
    	    } finally {
    	        inputStream.close();
    	    }
    	    
    	    // <Screensaver>
    	    //	<Actions>
    	    //		<DeletePrivateData 
    	    
            
            XPathFactory xPatFactory = XPathFactory.newInstance();
         
            Element oldElement = (Element)xPatFactory.newXPath().evaluate(
        			"Screensaver/Actions/DeletePrivateData",
        			document.getDocumentElement(),
        			XPathConstants.NODE);
            
            Element security = (Element)xPatFactory.newXPath().evaluate(
        			"Security",
        			document.getDocumentElement(),
        			XPathConstants.NODE);
        	
        	// If either element is missing, the document is saved unchanged.
        	if(oldElement != null && security != null){
        		Element oldParent = (Element)oldElement.getParentNode();
        		
        		// This Logout receives every child node of DeletePrivateData, including text
        		// nodes, but none of its attributes.
        		Element secBehaviour = document.createElement("Logout");
    	    	
    	    	NodeList cs = oldElement.getChildNodes();

    	    	// The child list shrinks as each node is moved
    	    	while(cs.getLength() > 0){
    	    		secBehaviour.appendChild(cs.item(0));
    	    	}
    	    	
    	    	security.appendChild(secBehaviour);
    	    	
    	    	Element secLogout = document.createElement("Logout");
    	    	// getAttribute returns an empty string when enabled is absent, so the new element
    	    	// then gets enabled="".
    	    	secLogout.setAttribute("enabled", oldElement.getAttribute("enabled"));
    	    	
    	    	// The flag-only Logout is appended at the end of Actions, not at the old element's
    	    	// position.
    	    	oldParent.appendChild(secLogout);
    	    	
    	    	// DeletePrivateData is removed only after its children and flag have been copied.
    	    	oldParent.removeChild(oldElement);
        	}
			

                        
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(file);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            
            configurationManager.clearCache();
    	} catch(Exception e){

    	}
	}
}
