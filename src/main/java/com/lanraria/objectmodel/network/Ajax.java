/*
 * Exposes load over RPC: it turns a URL string into a Request and submits it to the injected
 * executor, so the read happens off the caller's thread. A Request reads the whole resource,
 * either from the app's packaged assets for file URLs under /android_asset/ or from the URL's own
 * stream. It strips a leading byte-order mark and gives back the text Base64-encoded as its only
 * result to the AsyncAction base, which holds the callback id.
 */
package com.lanraria.objectmodel.network;

import android.util.Base64;

import com.lanraria.async.AsyncAction;

import com.google.inject.Inject;
import com.lanraria.core.ResourceProvider;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;

@RPCInterface("network.ajax")
public class Ajax
{
	private class Request extends AsyncAction
	{
		private Ajax ajax;
		private URL url;
		
		public Request(Ajax ajax, int callback, String url) throws IOException
		{
			super(ajax.objectModel, callback);
			
			this.ajax = ajax;
			// A malformed address throws here, inside load, so the caller gets the exception and
			// nothing is submitted.
			this.url = new URL(url);
		}
		
		public String getContent() throws IOException
		{
			final String ASSET_PATH = "/android_asset/";
			long length = 1024;
			InputStream in;
			if (url.getProtocol().equals("file") && url.getPath().startsWith(ASSET_PATH))
			{
				// File is inside assets, its size is known up front
				String assetPath = url.getPath().replace(ASSET_PATH, "");
				in = Ajax.this.assetsProvider.getAssetManager().open(assetPath);
				length = in.available();
			}
			else
			{
				in = url.openStream();
			}
			try
			{
				BufferedInputStream bin = new BufferedInputStream(in);
				// a zero-sized buffer would never reach the end of the stream
				int size = length > 2 * 1024 * 1024 || length <= 0 ? 1024 : (int) length;
				byte[] block = new byte[size];
				int read;
				ByteArrayOutputStream baout = new ByteArrayOutputStream();
				while ((read = bin.read(block)) != -1)
					baout.write(block, 0, read);
				// Decoding and re-encoding both use the platform default charset; with UTF-8 the
				// bytes EF BB BF 68 69 become "hi" and then aGk=.
				String content = baout.toString();
				if (content.startsWith("\ufeff")) {
					content = content.substring(1);
				}
				return Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
			}
			finally
			{
				in.close();
			}
		}

	    @Override
	    public Object[] perform() throws Exception {
	        return new Object[] { getContent() };
	    }
	}
	private final ResourceProvider assetsProvider;
	
	private final ObjectModel objectModel;
	
	private final ExecutorService taskHandler;
	
	@Inject
	public Ajax(ResourceProvider assetsProvider, ObjectModel objectModel, ExecutorService taskHandler)
	{
		this.assetsProvider = assetsProvider;
		this.taskHandler = taskHandler;
		this.objectModel = objectModel;
	}
	
	public void load(String url, int callback) throws IOException
	{
		Request request = new Request(this, callback, url);
		taskHandler.submit(request);
	}
}
