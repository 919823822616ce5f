/*
 * Sends single HTTP GET, POST, PUT, DELETE and multipart file-upload requests and returns the
 * response body as a string. Each public request method builds a fresh client, through
 * getHttpClient or, for uploads, its own client. It applies the proxy and basic credentials held
 * in the instance fields, executes one request, reads the body with readResponse and shuts the
 * client's connection manager down in a finally block. Setters must be called before a request,
 * since every request reads the fields afresh and no client outlives one call.
 */
package com.ericsson.watchpoint.cms.azuki.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class HttpUtils {

	private static final Logger logger = Logger
			.getLogger(HttpUtils.class);

	/**
	 * Both timeouts are in milliseconds, 3600000 ms being one hour, and only uploadFile applies
	 * them; clients from getHttpClient keep the library defaults.
	 */
	private static final int CONNECTION_TIMEOUT = 3600000;
	private static final int SOCKET_TIMEOUT = 3600000; 

	/**
	 * The proxy is applied only when both host and port are non-blank after trimming; the port
	 * stays text until a client is built.
	 */
	private String proxyHost = null;
	private String proxyPort = null;

	/**
	 * When true, getHttpClient returns a client whose SSL socket factory accepts any certificate
	 * chain and any host name.
	 */
	private boolean sslAcceptAllCerts = false;

	/**
	 * Credentials are registered only when both username and password are non-blank after
	 * trimming.
	 */
	private String username = null;
	private String password = null;
	
	
	private HttpClient setProxy(HttpClient httpClient) throws Exception{
		
		if(this.proxyHost!=null && this.proxyHost.trim().length()>0 && this.proxyPort!=null && this.proxyPort.trim().length()>0 ){
			// Integer.valueOf throws NumberFormatException for a non-numeric port such as "80a",
			// so the request fails before it is sent; the proxy itself is reached over plain http.
			HttpHost proxy = new HttpHost(this.proxyHost, Integer.valueOf(this.proxyPort), "http");
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			logger.debug("proxy set");
		}
		
		return httpClient;
				
	}
	
	private DefaultHttpClient setCredentials(DefaultHttpClient httpClient, String url) throws Exception{
		
		if (this.username != null && this.username.trim().length()>0 && this.password != null && this.password.trim().length()>0) {
			URL targetUrl = new URL(url);
			httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(targetUrl.getHost(), targetUrl.getPort(), AuthScope.ANY_REALM),
					new UsernamePasswordCredentials(this.username, this.password));
		}
		
		return httpClient;
	}

	private HttpClient getHttpClient(String url) throws Exception{
		
		if(this.sslAcceptAllCerts){
			logger.warn("ssl.acceptAllCerts");
			return trustEveryoneSslHttpClient(url);
		}else{
			// Both calls only mutate the same client, so applying credentials before the proxy
			// does not change the result.
			return setProxy(setCredentials(new DefaultHttpClient(), url));
		}
	}
	
	// Client that accepts any server certificate and host name; only used when sslAcceptAllCerts is enabled.
	private HttpClient trustEveryoneSslHttpClient(String url)	throws Exception {
	    try {
	        SchemeRegistry registry = new SchemeRegistry();
	        SSLSocketFactory socketFactory = new SSLSocketFactory(
	        		new TrustStrategy() {
						@Override
						public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
							return true;
						}
	        		},
	                SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
	        );
	        // These schemes carry 2010 and 2011 as their default ports, used only for URLs that
	        // name no port; an explicit port in the URL takes precedence.
	        registry.register(new Scheme("http", 2010, PlainSocketFactory.getSocketFactory()));
	        registry.register(new Scheme("https", 2011, socketFactory));
	        ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);
	        // Params come from a throwaway client after setProxy, which carries the proxy setting
	        // into the client built on the custom connection manager.
	        DefaultHttpClient client = new DefaultHttpClient(mgr, setProxy(new DefaultHttpClient()).getParams());
	        setCredentials(client, url);
	        
	        return client;
	    } catch (GeneralSecurityException e) {
	        // Security errors raised while building the socket factory are rethrown unchecked.
	        throw new RuntimeException(e);
	    }
	}

	
	public String submitGetRequest(String url) throws Exception{
		
		HttpClient httpclient = getHttpClient(url);

		HttpGet httpget = new HttpGet(url);
		String xmlString = "";

		try {
			HttpResponse response = httpclient.execute(httpget);
			xmlString = readResponse(response);

		} finally {
			// Shutting the manager down in finally closes connections even when execute or reading
			// throws, which is why each call builds a new client.
			httpclient.getConnectionManager().shutdown();
		}
		
		return xmlString;
	}

	
	public String submitPostRequest(String url, String payloadString) throws Exception{
		
		HttpClient httpclient = getHttpClient(url);
		setProxy(httpclient);
		
		HttpPost httpPost = new HttpPost(url);
		StringEntity payloadEntity = new StringEntity(payloadString, "UTF-8"); 
		httpPost.setEntity(payloadEntity);
		String xmlString = "";

		try {
			HttpResponse response = httpclient.execute(httpPost);
			xmlString = readResponse(response);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return xmlString;
		
	}
	
	
	public String submitPutRequest(String url, String payloadString) throws Exception{
		
		HttpClient httpclient = getHttpClient(url);
		setProxy(httpclient);
		
		HttpPut httpPut = new HttpPut(url);
		StringEntity payloadEntity = new StringEntity(payloadString, "UTF-8"); 
		httpPut.setEntity(payloadEntity);
		String xmlString = "";

		try {
			HttpResponse response = httpclient.execute(httpPut);
			xmlString = readResponse(response);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return xmlString;
		
	}
	
	
	
	public String submitRequestAndCheckStatusCode(String url) throws Exception{
		
		HttpClient httpclient = getHttpClient(url);
		setProxy(httpclient);
		
		HttpGet httpget = new HttpGet(url);

		try {
			HttpResponse response = httpclient.execute(httpget);

			// Only status 200 yields null; any other status, including 201 or 204, returns the
			// body, which is "" without an entity, so callers must test for null rather than
			// empty.
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				return null;
			}else{
				return readResponse(response);
			}

		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		
	}
	
	
	public String uploadFile(String url, File fileToUpload, String mimeType) throws Exception{

		// The existence check runs before any client is built, so a missing file fails without
		// network traffic.
		if(!fileToUpload.exists()){
			throw new Exception("File does not exist:" + fileToUpload);
		}
		
		String xmlString = "";
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT); 
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT); 
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 

		
		// Upload builds its own client with the one-hour timeouts and HTTP/1.1, so
		// sslAcceptAllCerts is not applied here; proxy and credentials are added separately.
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		
		setProxy(httpclient);
		setCredentials(httpclient, url);

		HttpPost httppost = new HttpPost( url );

		MultipartEntity multipartEntity = new MultipartEntity();

		try {

			ContentBody contentBodyFile = new FileBody(fileToUpload, mimeType);
			// The part is named after the file, e.g. "report.xml", and carries the caller's MIME
			// type.
			multipartEntity.addPart(fileToUpload.getName(), contentBodyFile);	

			httppost.setEntity( multipartEntity );

			logger.info("Executing file upload request " + httppost.getRequestLine() );

			HttpResponse response = httpclient.execute( httppost );

			logger.info("File upload status:" + response.getStatusLine() );

			xmlString = readResponse(response);

		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return xmlString;
		
	}
	
	
	
	
	
	public String submitDeleteRequest(String url) throws Exception{
		
		HttpClient httpclient = getHttpClient(url);
		setProxy(httpclient);
		
		HttpDelete httpDelete = new HttpDelete(url);
		String xmlString = "";

		try {
			HttpResponse response = httpclient.execute(httpDelete);
			xmlString = readResponse(response);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return xmlString;
		
	}
	
	
	
	private String readResponse(HttpResponse response) throws IOException{
		
		StringBuilder responseContent = new StringBuilder();
		// A response with no entity yields "" rather than null, which callers compare against.
		if (response.getEntity() == null) {
			return "";
		}
		// Decoding uses the platform default charset and readLine drops line terminators, so a
		// body "a\nb" comes back as "ab"; try-with-resources closes the content stream.
		try(BufferedReader br = new BufferedReader( new InputStreamReader(response.getEntity().getContent()))) {
		    String readLine;
		    
		    while(((readLine = br.readLine()) != null)) {
		        responseContent.append(readLine);
		    }
		}
		return responseContent.toString();
	}
	

	
	public String getProxyHost() {
		return this.proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return this.proxyPort;
	}

	/**
	 * Stored unparsed, so a bad value only fails when a later request builds its client.
	 */
	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}


	public boolean isSslAcceptAllCerts() {
		return sslAcceptAllCerts;
	}

	public void setSslAcceptAllCerts(boolean sslAcceptAllCerts) {
		this.sslAcceptAllCerts = sslAcceptAllCerts;
	}


	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Read on each request, so a change affects only calls made afterwards.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
}
