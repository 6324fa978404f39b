/*
 * Applies one-time settings from an auto-config.ini file in the app's files directory on top of
 * the stored settings. load first asks the ConfigManager for the settings. Inside its callback it
 * reads the file as key=value lines and writes the hash of a password entry into the settings XML
 * document. The changed XML is saved to the settings file and the ini file deleted. The caller's
 * callback then gets onLoaded whether or not a file existed or could be applied, and gets onError
 * only when loading the settings fails.
 */
package com.lanraria.core;

import app.settings.ConfigManager;
import app.settings.Configuration2;
import security.password.PasswordHasher;

import com.google.inject.Inject;
import com.lanraria.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AutoConfigFileLoader implements AutoConfigLoader {
    PasswordHasher passwordTool;
    ConfigManager configurations;
    ContextHolder contextProvider;
	
	@Inject
	public AutoConfigFileLoader( ContextHolder contextProvider, PasswordHasher passwordTool, ConfigManager configurations) {
		this.passwordTool = passwordTool;
		this.configurations = configurations;
		this.contextProvider = contextProvider;
	}

	@Override
	public void load(ConfigManager.LoadCallback callback) {
		configurations.loadSettings(new ConfigManager.LoadCallback()
	    {
	    	
	    	@Override
	    	public void onError( Exception e) {
	    		callback.onError(e);
	    	}
	    	
	    	@Override
	    	public void onLoaded( Configuration2 settings)
	    	{
	    		// The file is looked up again on every load, so a file placed there later is
	    		// picked up by the next call.
	    		File autoConfigFile = new File(contextProvider.getContext().getFilesDir(),"auto-config.ini");
	            if ( autoConfigFile.exists() )
	            {
	            	BufferedReader reader = null;
					try {
						reader = new BufferedReader( new FileReader( autoConfigFile ) );
						XPath xpath;
						Document d = settings.getDocument() ;

						xpath = XPathFactory.newInstance().newXPath();

						for ( String line = reader.readLine() ; line != null; line = reader.readLine() ) {
							int separator = line.indexOf('=');
							// skip lines that are not key=value pairs
							if ( separator < 0 ) continue;
							// Splitting at the first '=' keeps any later '=' in the value:
							// "password=a=b" gives key "password" and value "a=b". Keys are
							// matched whole and case-sensitively, and lines without '=' are
							// skipped.
							String propName = line.substring(0, separator);
							String value = line.substring(separator + 1);

							String xpathExpr=null;
							switch ( propName ) {
								case "password" :
									// Only the hash, never the plain value, goes into the
									// document, replacing the text of the Password element.
									String passwordHash = passwordTool.hashPassword(value);
									xpathExpr = "/LanraRiaConfiguration/Security/DefinePassword/Password";
									try {
										Node defPassword = (Node) xpath.evaluate(xpathExpr, d, XPathConstants.NODE);
										defPassword.setTextContent(passwordHash);
									} catch (XPathExpressionException e) {}
									break;
								default:
									break;
							}
						}

						FileOutputStream out = null;
						try {
							out = new FileOutputStream(configurations.getSettingsFile());
							out.write( settings.getXml().getBytes() );
						} finally {
							if ( out != null ) out.close();
						}

						reader.close();
						// Reached only when reading and saving finished without IOException, so the
						// file is applied and removed once.
						autoConfigFile.delete();

					} catch ( IOException e ) {
						// On an IOException the ini file is not deleted, so the same file is tried
						// again on the next load, and the callback below still receives the
						// settings.
						Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 0, "Could not apply auto-config.ini", e);
					} finally {
						if ( reader != null )
							try {
								reader.close();
							} catch (IOException e) {}
					}
					
					
	            }

	    		callback.onLoaded(settings);
	    	}
	    } );
	}

}
