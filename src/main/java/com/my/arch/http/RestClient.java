/*
 * Collects form params and headers with AddParam and AddHeader before Execute, which sends them in
 * one request. getResponse returns null until an Execute call succeeds.
 */
package com.my.arch.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;

/**
 * Sends the added params form-encoded (UTF-8) with the added headers, and keeps the reply body.
 */
public class RestClient {

	public enum RequestMethod {
		POST
	}

	private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	private ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
	private String url;
	/**
	 * If Execute throws, this keeps the previous call's body, or null if there was none.
	 */
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}

	public void AddParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public String getResponse() {
		return response;
	}

	/**
	 * Every call sends a POST, and RequestMethod has only POST.
	 */
	public void Execute(RequestMethod method) throws Exception {
		HttpPost request = new HttpPost(url);
		for (NameValuePair h : headers) {
			request.addHeader(h.getName(), h.getValue());
		}
		// Params are encoded in the order they were added. A name added twice is sent as two
		// fields.
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// A new client is made for each call. The finally block shuts its connection manager even
		// when execute or reading the body throws.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = client.execute(request);
			HttpEntity entity = httpResponse.getEntity();
			// The body is read fully before the shutdown in finally. A reply without an entity
			// stores null.
			response = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
