package org.solmerio.engine.service.shared.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for sending service calls. */
public class ServiceClientUtils {

	/**
	 * This uses a GET request, which is usually only applicable for reading
	 * kinds of commands.
	 */
	public static <T> T executeGetCallOnGlobalService(Class<T> resultClass, ServerDetails serverDetails,
			String service, String... parametersAndValues) throws ServiceCallException {
		// A null project keeps the URL at base plus service name, so the option string follows the
		// service name directly.
		String uri = getGlobalServiceUrl(serverDetails, service, null)
				+ createOptionString(ListMap.of(parametersAndValues));

		HttpGet httpGet = new HttpGet(uri);

		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * This uses a GET request, which is usually only applicable for reading
	 * kinds of commands.
	 */
	public static <T> T executeGetCallOnGlobalService(Class<T> resultClass, ServerDetails serverDetails,
			String service, Map<String, Class<?>> aliases, String... parametersAndValues)
					throws ServiceCallException {
		String uri = getGlobalServiceUrl(serverDetails, service, null)
				+ createOptionString(ListMap.of(parametersAndValues));

		HttpGet httpGet = new HttpGet(uri);

		return performCall(resultClass, serverDetails, aliases, httpGet);
	}

	/**
	 * Performs a simple GET call to an endpoint on a service.
	 *
	 * @param serviceName
	 *            name identifying the service.
	 * @param projectName
	 *            name of the project (may be <code>null</code>).
	 * @param options
	 *            option key and value pairs.
	 */
	public static <T> T simpleGetCall(String serviceName, Class<T> resultClass, String projectName,
			ServerDetails serverDetails, Pair<?, ?>... options) throws ServiceCallException {

		// With no options the map stays null, which createOptionString turns into an empty query.
		// Each key and value goes through toString, so a null in any pair raises
		// NullPointerException.
		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<>();
			for (Pair<?, ?> option : options) {
				optsNew.add(option.getFirst().toString(), option.getSecond().toString());
			}
		}

		String uri = getServiceUrl(serverDetails, projectName, serviceName) + createOptionString(optsNew);

		HttpGet httpGet = new HttpGet(uri);
		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * This uses a GET request, which is usually only applicable for reading
	 * kinds of commands.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, UniformPath uniformPath,
			String projectName, ServerDetails serverDetails, String... options) throws ServiceCallException {
		return uniformPathGetCall(serviceName, resultClass, uniformPath.toString(), projectName, serverDetails,
				options);
	}

	/**
	 * Performs a simple GET call to an endpoint of a service with boolean
	 * options.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, String... options) throws ServiceCallException {

		// Each option name becomes a flag set to "true"; for example, "a", "b" gives
		// "?a=true&b=true".
		ListMap<String, String> optsNew = null;
		if (options.length > 0) {
			optsNew = new ListMap<>();
			for (String option : options) {
				optsNew.add(option, "true");
			}
		}

		return uniformPathGetCall(serviceName, resultClass, uniformPath, projectName, serverDetails, optsNew);
	}

	/**
	 * This uses a GET request, which is usually only applicable for reading
	 * kinds of commands.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, UniformPath uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
					throws ServiceCallException {

		return uniformPathGetCall(serviceName, resultClass, uniformPath.toString(), projectName, serverDetails,
				options);
	}

	/**
	 * This uses a GET request, which is usually only applicable for reading
	 * kinds of commands.
	 */
	public static <T> T uniformPathGetCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
					throws ServiceCallException {

		String uri = getServiceUrl(serverDetails, projectName, serviceName)
				+ ServiceUtils.encodeUniformPath(uniformPath) + createOptionString(options);

		HttpGet httpGet = new HttpGet(uri);

		return performCall(resultClass, serverDetails, httpGet);
	}

	/**
	 * This performs a PUT call, sending the given body (if any) serialized as
	 * JSON.
	 */
	public static <T> T uniformPathPutCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, Object body, ListMap<String, String> options)
					throws ServiceCallException {
		String uri = getServiceUrl(serverDetails, projectName, serviceName)
				+ ServiceUtils.encodeUniformPath(uniformPath) + createOptionString(options);

		HttpPut httpPut = new HttpPut(uri);
		// A null body sends the PUT without any entity.
		if (body != null) {
			httpPut.setEntity(new StringEntity(JsonUtils.serializeToJSON(body), ContentType.APPLICATION_JSON));
		}
		return performCall(resultClass, serverDetails, httpPut);
	}

	/**
	 * Performs an HTTP call and handles the result.
	 * 
	 * @throws ServiceCallException
	 *             signals an error (but not if the result was empty
	 *             (<code>null</code> is returned) as the server returned status
	 *             204 (NO_CONTENT)).
	 */
	public static <T> T performCall(Class<T> resultClass, ServerDetails serverDetails, HttpRequestBase httpRequest)
			throws ServiceCallException {
		// Each call builds its own client and closes it on return, so connections are never reused
		// between calls. The response must therefore be fully consumed inside executeRequest,
		// before this close.
		try (CloseableHttpClient client = getHttpClient(serverDetails)) {

			return executeRequest(client, httpRequest, resultClass);
		} catch (IOException e) {
			// getHttpClient and executeRequest already report their own failures as
			// ServiceCallException, so an IOException reaching this point comes from closing the
			// client.
			throw new ServiceCallException(
					PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Performs an HTTP call and handles the result.
	 * 
	 * @throws ServiceCallException
	 *             signals an error (but not if the result was empty
	 *             (<code>null</code> is returned) as the server returned status
	 *             204 (NO_CONTENT)).
	 */
	public static <T> T performCall(Class<T> resultClass, ServerDetails serverDetails,
			Map<String, Class<?>> aliases, HttpRequestBase httpRequest) throws ServiceCallException {
		// Same client lifecycle as the overload above; the aliases are only passed through to XML
		// deserialization.
		try (CloseableHttpClient client = getHttpClient(serverDetails)) {

			return executeRequest(client, aliases, httpRequest, resultClass);
		} catch (IOException e) {
			throw new ServiceCallException(
					PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the option string to be used in URIs for providing service
	 * options.
	 */
	public static String createOptionString(String... parametersAndValues) {
		return createOptionString(ListMap.of(parametersAndValues));
	}

	/**
	 * Creates the option string to be used in URIs for providing service
	 * options.
	 */
	public static String createOptionString(ListMap<String, String> options) {
		// Only values are encoded; keys are appended as given. The first pair starts with "?" and
		// later ones with "&". For example, a:[1,2], b:[x] gives "?a=1&a=2&b=x". Null or empty
		// options give "".
		StringBuilder sb = new StringBuilder();
		if (options != null) {
			String separator = "?";
			for (String option : options.getKeys()) {
				List<String> values = options.getCollection(option);
				for (String value : values) {
					value = ServiceUtils.encodeQueryParameter(value);

					sb.append(separator).append(option).append('=').append(value);
					separator = "&";
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Performs a DELETE call to an endpoint of a service.
	 */
	public static <T> T uniformPathDeleteCall(String serviceName, Class<T> resultClass, String uniformPath,
			String projectName, ServerDetails serverDetails, ListMap<String, String> options)
					throws ServiceCallException {

		String uri = getServiceUrl(serverDetails, projectName, serviceName)
				+ ServiceUtils.encodeUniformPath(uniformPath) + createOptionString(options);

		HttpDelete httpDelete = new HttpDelete(uri);

		return performCall(resultClass, serverDetails, httpDelete);
	}

	/**
	 * Creates an HTTP client using the credentials and timeout of the given
	 * server details.
	 * 
	 * @throws ServiceCallException
	 *             if the SSL context could not be initialized.
	 */
	public static CloseableHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		try {

			SSLContext sslContext = SSLContexts.createDefault();
			// null trust managers select the platform's default certificate validation
			sslContext.init(null, null, new SecureRandom());
			SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
					sslContext);

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			// AuthScope.ANY offers these credentials to every host and realm the client contacts,
			// not only to the server URL.
			credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
					serverDetails.getUsername(), serverDetails.getPassword()));

			RequestConfig.Builder requestBuilder = RequestConfig.custom();
			// Seconds become milliseconds in int arithmetic, e.g. 30 s gives 30000 ms; values
			// above 2147483 seconds overflow. In HttpClient a timeout of 0 means no limit.
			int timeoutMilliseconds = (serverDetails.getTimeoutSeconds() * 1000);
			// The same limit applies to connecting, to waiting for data on the socket and to
			// leasing a connection from the pool.
			requestBuilder = requestBuilder.setConnectTimeout(timeoutMilliseconds);
			requestBuilder = requestBuilder.setSocketTimeout(timeoutMilliseconds);
			requestBuilder = requestBuilder.setConnectionRequestTimeout(timeoutMilliseconds);

			return HttpClients.custom().setSSLSocketFactory(socketFactory).setDefaultRequestConfig(requestBuilder.build())
					.setDefaultCredentialsProvider(credentialsProvider).build();
		} catch (KeyManagementException e) {
			throw new ServiceCallException("Error creating HTTP client: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a URL for the given service
	 */
	public static String getServiceUrl(ServerDetails serverDetails, String projectName, String serviceName) {
		String url = serverDetails.getUrl();
		url = StringUtils.ensureEndsWith(url, "/");
		if (projectName != null) {
			url += StringUtils.ensureEndsWith("p/" + projectName, "/");
		}
		url = StringUtils.ensureEndsWith(url, "/");
		url += serviceName;
		url = StringUtils.ensureEndsWith(url, "/");
		return url;
	}

	/**
	 * Creates a URL for a global (not project specific) service.
	 */
	public static String getGlobalServiceUrl(ServerDetails serverDetails, String serviceName, String projectName) {
		String url = serverDetails.getUrl();
		url = StringUtils.ensureEndsWith(url, "/");
		url += serviceName;
		if (projectName != null) {
			url = StringUtils.ensureEndsWith(url, "/");
			url += projectName;
		}
		return url;
	}

	/**
	 * Creates a list map for representing a commit descriptor as option, so that
	 * it can be sent to the services.
	 */
	static ListMap<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {
		// A null descriptor yields null options, which createOptionString renders as no query
		// string at all.
		if (commitDescriptor == null) {
			return null;
		}

		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());

		return options;
	}

	/**
	 * Creates a PUT request pre-configured with the given URI.
	 */
	public static HttpPut createPut(String uri, Object data) {
		return completePutOrPost(data, new HttpPut(uri));
	}

	/**
	 * Creates a POST request pre-configured with the given URI and data.
	 */
	public static HttpPost createPost(String uri, Object data) {
		return completePutOrPost(data, new HttpPost(uri));
	}

	/**
	 * Creates a PUT request pre-configured with the given URI for data in json
	 * format
	 */
	public static HttpPut createPutForJsonContent(String uri, Object data) {
		return setHeaderForJsonRequest(new HttpPut(uri), data);
	}

	/**
	 * Creates a POST request pre-configured with the given URI for data in json
	 * format
	 */
	public static HttpPost createPostForJsonContent(String uri, Object data) {
		return setHeaderForJsonRequest(new HttpPost(uri), data);
	}

	/**
	 * Sets accept header (to plain text), content type to JSON and sets the
	 * actual payload that derives from given data.
	 */
	private static <T extends HttpEntityEnclosingRequestBase> T setHeaderForJsonRequest(T request, Object data) {
		// When this request is sent through executeRequest with a non-String result class, this
		// Accept value is overwritten with XML. The byte entity carries no content type of its
		// own, so the Content-type header set here is what describes the JSON.
		request.setHeader("Accept", EMimeType.PLAIN.getType());
		request.setHeader("Content-type", EMimeType.JSON.getType());
		request.setEntity(new ByteArrayEntity(JsonUtils.serializeToJSONByteArray(data)));
		return request;
	}

	/**
	 * Takes a PUT or POST request and initializes it's headers (set Accept type
	 * to XML, content to String if the given data is already String or XML of
	 * the given data if it is an object) and entity with the given data.
	 * 
	 * @param <T>
	 *            This can be a PUT or POST request
	 * @param data
	 *            can be either a String or any other object
	 * @return the given request object, with set up headers and entity
	 */
	static <T extends HttpEntityEnclosingRequest> T completePutOrPost(Object data,
			T putOrPost) {
		// This combined Accept value survives only if executeRequest is called with a String
		// result class.
		putOrPost.setHeader("Accept",
				EMimeType.XML.getType() + "," + EMimeType.PLAIN.getType());
		// A String payload is sent as raw text and is never XML-serialized. Any other value, null
		// included, is handed to the XML serializer.
		if (data instanceof String) {
			putOrPost.setHeader("Content-type", EMimeType.PLAIN.getType());
			putOrPost.setEntity(new ByteArrayEntity(StringUtils.stringToBytes((String) data)));
		} else {
			putOrPost.setHeader("Content-type", EMimeType.XML.getType());
			putOrPost.setEntity(
					new ByteArrayEntity(StringUtils.stringToBytes(XmlSerializationUtils.serializeToXML(data))));
		}
		return putOrPost;
	}

	/**
	 * Executes the given request and deserializes the result to an object of the
	 * given class.
	 * 
	 * @throws ServiceCallException
	 *             in case the response does not have code 200, 204 or 404 or an
	 *             exception occurs when performing the call or deserializing the
	 *             result
	 * @return the response or null in case the server returned code 204 or 404
	 */
	public static <T> T executeRequest(HttpClient client, HttpRequestBase request, Class<T> resultClass)
			throws ServiceCallException {
		// An empty alias map means the XML is deserialized without extra aliases.
		return executeRequest(client, CollectionUtils.<String, Class<?>> emptyMap(), request, resultClass);
	}

	/**
	 * Executes the given request and deserializes the result to an object of the
	 * given class.
	 * 
	 * @throws ServiceCallException
	 *             in case the response does not have code 200, 204 or 404 or an
	 *             exception occurs when performing the call or deserializing the
	 *             result
	 * @return the response or null in case the server returned code 204 or 404
	 */
	public static <T> T executeRequest(HttpClient client, Map<String, Class<?>> aliases,
			HttpRequestBase request, Class<T> resultClass) throws ServiceCallException {
		// For any result type other than String, including byte[], this replaces whatever Accept
		// header the request already carries (such as the values set by the JSON or PUT/POST
		// helpers) with XML alone.
		if (resultClass != String.class) {
			request.setHeader("Accept", EMimeType.XML.getType());
		}
		try {
			// A fresh preemptive-auth context is built for each request, so the credentials go out
			// with the first request instead of only after a 401 challenge.
			HttpResponse response = client.execute(request, createPreemptiveAuthContext(request));
			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				return deriveResponseOnSuccess(resultClass, aliases, response);
			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_NO_CONTENT:
				// not found / no content is marked as null to distinguish
				// failed service calls from missing results
				return null;
			// Every other status, including other 2xx codes such as 201, becomes an exception
			// carrying the status code and the response body text.
			default:
				String responseBody = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException("Service returned with status code " + statusCode + ". "
						+ response.getStatusLine().getReasonPhrase() + "\n" + responseBody, statusCode,
						responseBody);
			}

		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException raised while executing or deserializing is wrapped the same
			// way as I/O failures, with the request URI in the message.
			throw new ServiceCallException(
					"Service call " + request.getURI() + " failed:" + e.getMessage(), e);
		}
	}

	/**
	 * Derives the result from the response content, either as string, as
	 * byte[] or deserialized from XML.
	 */
	private static <T> T deriveResponseOnSuccess(Class<T> resultClass, Map<String, Class<?>> aliases,
			HttpResponse response) throws IOException {
		// String and byte[] results bypass XML. byte[] keeps the body unchanged, while String
		// decodes it with the response charset, falling back to ISO-8859-1 when the response names
		// none.
		if (resultClass == String.class) {
			return resultClass.cast(EntityUtils.toString(response.getEntity()));
		} else if (resultClass == byte[].class) {
			return resultClass.cast(EntityUtils.toByteArray(response.getEntity()));
		} else {
			return XmlSerializationUtils
					.deserializeFromXMLWithAliases(EntityUtils.toString(response.getEntity()), resultClass, aliases);
		}
	}

	/**
	 * Creates a context that contains information such as the client's host that
	 * is needed for preemptive BASIC authentication.
	 */
	public static HttpClientContext createPreemptiveAuthContext(HttpRequestBase request) {
		URI uri = request.getURI();
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		// Basic auth is cached only for the request's exact scheme, host and port. The cache is
		// created per request, so nothing is shared between requests.
		authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), basicAuth);

		HttpClientContext context = HttpClientContext.create();
		context.setAuthCache(authCache);
		return context;
	}

	/**
	 * Creates a multi part entity with the given resources as form parts
	 */
	public static HttpEntity createMultiPartEntity(String parameterName, List<Resource> files) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		// Every part uses the same form field name, and each resource is read fully into memory
		// here. An empty list gives an entity with no parts.
		for (Resource file : files) {
			FormBodyPart bodyPart = FormBodyPartBuilder
					.create(parameterName, new ByteArrayBody(file.getAsByteArray(),
							ContentType.APPLICATION_OCTET_STREAM, file.getName()))
					.build();
			multipartEntityBuilder.addPart(bodyPart);
		}
		return multipartEntityBuilder.build();
	}

	/**
	 * Creates a multi part entity with the given files as form parts
	 */
	public static HttpEntity createMultiPartEntityForFiles(String parameterName, List<File> files) {
		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		// FileBody reads the file only when the entity is written, so each file must still exist
		// and be readable at send time.
		for (File file : files) {
			FormBodyPart bodyPart = FormBodyPartBuilder.create(parameterName,
					new FileBody(file, ContentType.APPLICATION_OCTET_STREAM)).build();
			multipartEntityBuilder.addPart(bodyPart);
		}
		return multipartEntityBuilder.build();
	}

	/** Message used when closing the HTTP client fails. */
	public static final String PROBLEM_CLOSING_HTTP_CLIENT_MESSAGE = "Problem closing HTTP client";
}
