/*
 * Reshapes the settings XML in three browser passes and one launcher pass, then writes the result
 * back over the same file. The browser passes move ShowUrlSuggestionList into a Url element, turn
 * ShowUrl's text into Url's enabled attribute, and move ShowSearchSuggestionList into a Search
 * element. Each pass creates Url or Search with enabled="true" when it is missing. The launcher
 * pass rebuilds the enabled apps under ChooseApps/Apps as numbered App-N entries in a new
 * Launcher/Apps/Apps list and deletes ChooseApps. A parse failure, a missing launcher or a missing
 * app list ends the method with nothing saved.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.settings.ConfigManager;

public class LauncherAppsMigration implements Migration {
	@Inject
    public LauncherAppsMigration(){
		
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
    	    // The finally block closes the stream whether parsing succeeds or throws.
    	    try{
    	   		document = builder.parse(inputStream);
    	    } catch(SAXException e){
    	    	// An unparsable file is left as it is, and the cache is not cleared.
    	    	return;
    	    } finally {
    	        inputStream.close();
    	    }
    	    
    	    XPathFactory xPatFactory = XPathFactory.newInstance();
    	    
    	    NodeList urlSuggestions = (NodeList)xPatFactory.newXPath().evaluate(
        			"//Browser/AndroBrowser/ShowUrlSuggestionList",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	// Convert old nodes
        	for(int i = 0; i < urlSuggestions.getLength(); i++){
        		Node node = urlSuggestions.item(i);
    			Element parent = (Element)node.getParentNode();
    			
    			Element newNode;
    			// getElementsByTagName searches all descendants, so an existing Url anywhere below
    			// AndroBrowser is reused, and the first one found wins.
    			NodeList newNodeList = parent.getElementsByTagName("Url");
    			
    			if(newNodeList.getLength() > 0){
    				newNode = (Element)newNodeList.item(0);
    			} else{
    				newNode = (Element)parent.appendChild(document.createElement("Url"));
    				newNode.setAttribute("enabled", "true");
    			}
    			
    			parent.removeChild(node);
    			newNode.appendChild(node);
        	}
        	
            
            NodeList showUrls = (NodeList)xPatFactory.newXPath().evaluate(
        			"//Browser/AndroBrowser/ShowUrl",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	// Convert old nodes
        	for(int i = 0; i < showUrls.getLength(); i++){
        		Node node = showUrls.item(i);
    			Element parent = (Element)node.getParentNode();
    			
    			Element newNode;
    			NodeList newNodeList = parent.getElementsByTagName("Url");
    			
    			if(newNodeList.getLength() > 0){
    				newNode = (Element)newNodeList.item(0);
    			} else{
    				newNode = (Element)parent.appendChild(document.createElement("Url"));
    				newNode.setAttribute("enabled", "true");
    			}
    			
    			parent.removeChild(node);
    			// The old node is discarded and survives only as this flag: text "True" gives
    			// enabled="true", while "yes" or empty text gives "false". For a newly created Url
    			// this overwrites the "true" set just above.
    			newNode.setAttribute("enabled", node.getTextContent().equalsIgnoreCase("true") ? "true" : "false");
        	}
            
            NodeList searchSuggestions = (NodeList)xPatFactory.newXPath().evaluate(
        			"//Browser/AndroBrowser/ShowSearchSuggestionList",
        			document.getDocumentElement(),
        			XPathConstants.NODESET);
        	
        	// Convert old nodes
        	for(int i = 0; i < searchSuggestions.getLength(); i++){
        		Node node = searchSuggestions.item(i);
    			Element parent = (Element)node.getParentNode();
    			
    			Element newNode;
    			// Same move as the Url pass, with Search as the wrapper.
    			NodeList newNodeList = parent.getElementsByTagName("Search");
    			
    			if(newNodeList.getLength() > 0){
    				newNode = (Element)newNodeList.item(0);
    			} else{
    				newNode = (Element)parent.appendChild(document.createElement("Search"));
    				newNode.setAttribute("enabled", "true");
    			}
    			
    			parent.removeChild(node);
    			newNode.appendChild(node);
        	}
            
            // Convert apps to application launcher
            Element launcher = (Element)xPatFactory.newXPath().evaluate(
        			"/LanraRiaConfiguration/Application/Choices/Launcher",
        			document.getDocumentElement(),
        			XPathConstants.NODE);
            
            // Returning here skips the write below, so the browser changes made above are not
            // saved.
            if(launcher == null){
            	return;
            }
            
            Element launcherChooseAppsTag = document.createElement("Apps");
            // Both elements are named Apps: the outer one goes under Launcher and the inner one
            // collects the entries, giving Launcher/Apps/Apps/App-0 and so on.
            Element launcherAppsTag = document.createElement("Apps");
            
            Element appsTag = (Element)xPatFactory.newXPath().evaluate(
        			"/LanraRiaConfiguration/Application/Choices/Launcher/ChooseApps/Apps",
        			document.getDocumentElement(),
        			XPathConstants.NODE);
            
            // A launcher without ChooseApps/Apps likewise ends without saving anything.
            if(appsTag == null){
            	return;
            }
            
            // getChildNodes is live, so removing a child shifts every later child down by one.
            NodeList appsInnerList = appsTag.getChildNodes();
            
            int j = 0;
            
        	for(int i = 0; i < appsInnerList.getLength(); i++){
        		Node appInnerItem = appsInnerList.item(i);
        		
        		if(appInnerItem.getNodeType() != Node.ELEMENT_NODE){
        			continue;
        		}
        		
        		// Every element child is detached here, including apps that are disabled or lack
        		// the enabled attribute; only enabled ones are re-added below, and the rest are
        		// dropped.
        		appInnerItem = appsTag.removeChild(appInnerItem);
        		// Stepping back keeps the next sibling from being skipped: with children [text, A,
        		// text, B], removing A at index 1 makes the loop revisit index 1, now a text node,
        		// and then find B at index 2.
        		i--;
        		
        		Element appInnerItemElement = (Element)appInnerItem;
        		
        		if(appInnerItemElement.hasAttribute("enabled")){
	        		String enabled = appInnerItemElement.getAttribute("enabled");

	        		if(enabled.equalsIgnoreCase("true")){
	        			// j counts only kept apps, so numbering has no gaps: apps A (enabled), B
	        			// (disabled) and C (enabled) become App-0 for A and App-1 for C.
	        			Element appTag = document.createElement("App-"+j);
	        			
	        			// An App-N name says nothing about the app, so the original tag name is
	        			// recorded here.
	        			appTag.setAttribute("pluginName", appInnerItemElement.getTagName());
	        			

	        			Element editAppTag = document.createElement("EditApp");
	        			appTag.appendChild(editAppTag);
	        			
	        			Element title = document.createElement("Title");
	        			editAppTag.appendChild(title);
	        			
	        			Element titleInner = document.createElement("Title");
	        			// Title and Logo are each a wrapper holding an inner element of the same
	        			// name with placeholder text.
	        			title.appendChild(titleInner).setTextContent("$(DefaultTitle)");
	        			
	        			Element logo = document.createElement("Logo");
	        			editAppTag.appendChild(logo);

	        			Element logoInner = document.createElement("Logo");
	        			logo.appendChild(logoInner).setTextContent("$(DefaultLogo)");
	        			
	        			appInnerItemElement.removeAttribute("enabled");
	        			
	        			// The original app element, with its children but without its enabled
	        			// flag, ends up inside EditApp after Title and Logo.
	        			editAppTag.appendChild(appInnerItem);
	        			
	        			launcherAppsTag.appendChild(appTag);
	        			j++;
	        		}
        		}
        	}
        	
        	// Removes ChooseApps, the parent of the old Apps list, from Launcher, together with
        	// everything still inside it.
        	appsTag.getParentNode().getParentNode().removeChild(appsTag.getParentNode());

        	
        	// Attach the rebuilt app list to the launcher
       	launcherChooseAppsTag.appendChild(launcherAppsTag);
        	launcher.appendChild(launcherChooseAppsTag);
            // A default Transformer serializes the whole modified DOM over the settings file.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(file);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            
            configurationManager.clearCache();
    	} catch(IOException | ParserConfigurationException | XPathExpressionException | TransformerException e){

    	}
	}
}
