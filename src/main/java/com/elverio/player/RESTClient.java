/*
 * Sends a form-encoded HTTP POST and keeps the reply's status, reason phrase and body in fields
 * for later reads. Callers construct it with a URL, add parameters with addParam, then call send.
 * send first passes the URL's first 18 characters to a native check from the skplayer library, and
 * it makes no request when that check returns false. The HttpMethod argument is not stored, and
 * the only request built is a POST.
 */
package com.elverio.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RESTClient {
	private ArrayList params;
	private ArrayList headers;

	private String url;

	private int statusCode;
	private String reasonPhrase;

	private String responseBody;

	private native boolean getAction(String key);
	
	static {
		// The static block runs when the class loads, so the native getAction is bound before any
		// send.
		System.loadLibrary("skplayer");
	}
	
	public RESTClient(String url, HttpMethod method) {
		this.url = url;

		this.params = new ArrayList();
		this.headers = new ArrayList();
	}

	/**
	 * A new client is created for each call. On ClientProtocolException or IOException, the
	 * connection manager is shut down and the fields are not updated. getResponseBody then returns
	 * null, or the body from an earlier send on the same object.
	 */
	private void executeRequest(HttpUriRequest request, String url) {
		HttpClient client = new DefaultHttpClient();

		HttpResponse httpResponse;

		try {
			httpResponse = client.execute(request);

			statusCode = httpResponse.getStatusLine().getStatusCode();
			reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();

			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				responseBody = readStream(instream);
				instream.close();
			}
		} catch (ClientProtocolException e) {
			client.getConnectionManager().shutdown();
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
		}
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void send() throws UnsupportedEncodingException {
		// Throws StringIndexOutOfBoundsException when the URL is shorter than 18 characters.
		String apiMethod = url.substring(0, 18);
		boolean isValid = getAction(apiMethod);

		if (isValid) {
			HttpPost postRequest = new HttpPost(url);
			for (NameValuePair h : (ArrayList<NameValuePair>) headers) {
				postRequest.addHeader(h.getName(), h.getValue());
			}
			// With no parameters, the POST is sent without a body.
			if (!params.isEmpty()) {
				postRequest.setEntity(new UrlEncodedFormEntity(params,
						"UTF-8"));
			}

			executeRequest(postRequest, url);
		} else {
			return;
		}
	}

	/**
	 * Appends "\n" after every line that readLine returns, so the result ends with a newline and
	 * "\r\n" line endings come back as "\n". The stream is closed in the finally block, even after
	 * a read error.
	 */
	private static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
