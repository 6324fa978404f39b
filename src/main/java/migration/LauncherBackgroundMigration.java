/*
 * Moves two launcher background settings to their new places in the settings XML and writes the
 * file back. Each Background/TextColor/Choices becomes a MultiRow or SingleRow choice on
 * Launcher's LauncherSkins/Choices, and those elements are created when missing. The TextColor
 * element is then removed. Each Background/Image/Url's text is copied into a Url element under
 * Background, and the Image element is removed. A parse failure returns early without writing the
 * file or clearing the cache.
 */
package migration;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.settings.ConfigManager;

public class LauncherBackgroundMigration implements Migration {
	@Inject
    public LauncherBackgroundMigration(){
		
	}
	
	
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
    	    
            XPathFactory xPatFactory = XPathFactory.newInstance();
         
            // colors
            NodeList nodes = (NodeList)xPatFactory.newXPath().evaluate(
        			"//Launcher/Background/TextColor/Choices",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	for(int i = 0; i < nodes.getLength(); i++){
        		Element e = (Element)nodes.item(i);
        		Element parent = (Element)e.getParentNode();
        		// Walking up from Choices, parent is TextColor, parent2 is Background, and
        		// application is the Launcher element that holds Background.
        		Element parent2 = (Element)parent.getParentNode();
        		Element application = (Element)parent2.getParentNode();
        		
        		Element launcherSkins;
    			// The first LauncherSkins anywhere below Launcher is reused; otherwise one is
    			// appended to Launcher.
    			NodeList newNodeList = application.getElementsByTagName("LauncherSkins");

    			if(newNodeList.getLength() > 0){
    				launcherSkins = (Element)newNodeList.item(0);
    			} else{
    				launcherSkins = (Element)application.appendChild(document.createElement("LauncherSkins"));
    			}
    			
    			Element choices;
    			// getElementsByTagName returns the first Choices below LauncherSkins, so with
    			// several matches under one Launcher, the last one processed sets the final
    			// choice.
    			NodeList nodeList = launcherSkins.getElementsByTagName("Choices");

    			if(nodeList.getLength() > 0){
    				choices = (Element)nodeList.item(0);
    			} else{
    				choices = (Element)launcherSkins.appendChild(document.createElement("Choices"));
    			}
    			
    			String color = e.getAttribute("choice");
    			// The enabled flag is read from Background, not from TextColor.
    			String enabled = parent2.getAttribute("enabled");
    			
        		// MultiRow needs both a choice of "#000000" and Background enabled="true" in any
        		// case. "#FFFFFF", a missing attribute (read as an empty string) or a disabled
        		// background all give SingleRow.
        		if(color.equalsIgnoreCase("#000000") && enabled.equalsIgnoreCase("true")){
        			choices.setAttribute("choice", "MultiRow");
        		} else{
        			choices.setAttribute("choice", "SingleRow");
        		}
        		
        		// Removing TextColor from Background also drops the matched Choices, which is its
        		// child.
        		parent2.removeChild(parent);
        	}
        	
        	
        	
        	// images
        	NodeList images = (NodeList)xPatFactory.newXPath().evaluate(
        			"//Launcher/Background/Image/Url",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	for(int i = 0; i < images.getLength(); i++){
        		Element e = (Element)images.item(i);
        		// Here parent is Image and parent2 is Background.
        		Element parent = (Element)e.getParentNode();
        		Element parent2 = (Element)parent.getParentNode();
        		
        		NodeList test = (NodeList)xPatFactory.newXPath().evaluate(
            			"/Url",
            			parent2,
            			XPathConstants.NODESET);
        		
        		Element url;
        		if(test.getLength() > 0){
        			url = (Element)test.item(0);
        		} else{
        			// When no Url is found, a new one is appended to Background.
        			url = (Element)parent2.appendChild(document.createElement("Url"));
        		}
				
				// The image address is copied as plain text; nothing else on Image carries over.
				url.setTextContent(e.getTextContent());
        		
        		// Removing Image drops the old Url with it.
        		parent2.removeChild(parent);
        	}
            

        	
            // The document is written back even if no node matched.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(file);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            
            configurationManager.clearCache();
    	} catch(IOException | ParserConfigurationException | XPathExpressionException | TransformerException e){

    	}
	}
}
