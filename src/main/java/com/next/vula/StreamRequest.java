/*
 * Pairs an HTTP GET request with its response entity so both travel together.
 */
package com.next.vula;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

public class StreamRequest {

	HttpEntity entity;
	HttpGet getRequest;
	
	public StreamRequest(HttpEntity e, HttpGet get) {
		entity = e;
		getRequest = get;
	}
	
}
