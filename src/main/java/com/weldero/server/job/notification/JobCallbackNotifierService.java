/*
 * Sends an HTTP callback when a workflow activity-completed event carries a callbackUrl. notify
 * picks the URL out of the event data and hands it to callback. callback reads the URL's own query
 * parameters to choose GET or POST, to turn header_ parameters into request headers, or to hand
 * the URL to a notifier class named in a system setting. For POST, buildFormDataFromMap turns the
 * remaining parameters into a form-encoded body. One static HTTP client serves every call, and any
 * failure is rethrown as a BaseTeamsException.
 */
package com.weldero.server.job.notification;

import com.eldanex.asset.notification.ExternalNotificationService;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.event.Event;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.notification.JobCallbackNotifier;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

import evsara.common.common.WorkflowEvents;

public class JobCallbackNotifierService implements ExternalNotificationService {
	private static final Log log = LogFactory.getLog(JobCallbackNotifierService.class);	
	
	/**
	 * Built once in the static block and shared by all calls; the JDK HttpClient allows concurrent
	 * sends. HTTP_2 is only the preferred version, and the client falls back to HTTP/1.1 when the
	 * server does not negotiate HTTP/2.
	 */
	private static final HttpClient httpClient;
	
	static {
		httpClient = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_2)
				.build();
	}
	
	/**
	 * @param url callback URL, called with GET or POST.
	 * @throws BaseTeamsException
	 */
	public void callback(String url) throws BaseTeamsException {
		log.trace(">>CallbackServiceNotification..callback");
		
		try {
			String httpRequestMethod="GET"; // set default http method	
			// remove the query params from the URL
			String urlWithoutParameters = UriComponentsBuilder
					.fromUriString(url)
					.replaceQuery(null)
					.build(Collections.emptyMap())
					.toString();
			
			// Parsed from the raw URL. A repeated key keeps every value, so
			// callbackmethod=POST&callbackmethod=GET gives a list of two.
			MultiValueMap<String, String> queryParams = UriComponentsBuilder
					.fromUriString(url)
					.build()
					.getQueryParams();
			String[] headerArray = null;			
			List<String> valueString = queryParams.get("callbackmethod");
			
			if (valueString!=null && !valueString.isEmpty())	{					
				// Repeated values are joined with commas, so "POST,GET" fails the check below and
				// falls back to GET. The check ignores case, so "post" is kept as given, and the
				// later method comparisons also ignore case.
				httpRequestMethod = valueString
						.stream()
						.collect(Collectors.joining(","));
				//lets only allow GET/POST atthe moment
				if (!(StringUtils.equalsIgnoreCase(httpRequestMethod, "GET") ||
						StringUtils.equalsIgnoreCase(httpRequestMethod, "POST"))) {
					log.info("incorrect http method: "+ httpRequestMethod + " passed in the request. setting the value to default GET" );
					httpRequestMethod="GET"; //reset the value to GET as a fail-safe;
				}		
			}
			
			if (StringUtils.equalsIgnoreCase("GET", httpRequestMethod))	{						    
			    String queryString = queryParams.entrySet()
				      .stream()
				      .filter(param -> 
				      !param.getKey().equals("assetIds") && 
				      !param.getKey().equals("statusDetail") && 
				      !param.getKey().startsWith("header_"))
				      .map(map -> map.getKey() + "=" + map.getValue().stream().collect(Collectors.joining(",")))                
				      .collect(Collectors.joining("&"));
			    url = urlWithoutParameters.concat("?").concat(queryString);
			} 			
			
			// Any callbackauthscheme parameter switches to delegation and no HTTP request is sent
			// here. Only CUSTOM is accepted. callbackClientId is the key under JOB/CONFIG whose
			// value is a class name, and that class receives the URL, already rewritten if the
			// method is GET.
			valueString = queryParams.get("callbackauthscheme");
			if (valueString!=null && !valueString.isEmpty()) {					
				String value =  valueString.stream().collect(Collectors.joining(","));
				if (StringUtils.equalsIgnoreCase(value, "CUSTOM")) {
					valueString = queryParams.get("callbackClientId");
					value = valueString != null ? valueString.stream().collect(Collectors.joining(",")) : null;
					
					log.debug("Value for callbackClientId parameter passed in url is "+ value);
					if (StringUtils.isNotBlank(value)) {
						String customImplementationClass = SystemSettingTaskHelper.getSystemSetting(
								"JOB",
								"CONFIG", value);
						log.debug("custom implementation class name :"+customImplementationClass);
						if (StringUtils.isNotBlank(customImplementationClass)) {
							// The named class needs an accessible no-argument constructor and must
							// implement JobCallbackNotifier. A missing class, a failed
							// instantiation or a failed cast is caught by the Throwable handler
							// below.
							JobCallbackNotifier callbackService = (JobCallbackNotifier) Class.forName(customImplementationClass).newInstance();								
							log.debug("invoking the callback service with URL "+url);
							callbackService.callback(url);
						} else {
							log.warn("Ignoring the callback notification as the custom implementation of callbackService is empty");
						}
					} else {
						log.warn("Ignoring the callback notification as the callbackClientId parameter is empty");
					}					
				} else {
					log.warn("Ignoring the callback notification as the value passed for callbackauthscheme parameter is incorrect");
				}
			} else {					
				// The list alternates name and value, the layout HttpRequest.Builder.headers
				// expects. Example: header_Accept=text/plain adds "Accept" then "text/plain". Each
				// pair is added together, so the count stays even.
				List<String> headerList = new ArrayList<>();				
				if (queryParams != null && !queryParams.isEmpty()) {
				    queryParams.forEach((k,v) -> {
				    	if (k.startsWith("header_"))	{
				    			headerList.add(k.substring("header_".length()));
				    			headerList.add(v.stream().collect(Collectors.joining(",")));		
				    	}
				    });
				}
				
				if (!headerList.isEmpty()) {
					headerArray = new String[headerList.size()];
					headerArray = headerList.toArray(headerArray);
				}
				
				HttpRequest request = null;			
				HttpRequest.Builder builder = null;					
		
				// POST targets the URL without its query. Every parameter except header_ ones goes
				// into the form body, including assetIds, statusDetail and the control keys.
				if (StringUtils.equalsIgnoreCase("POST", httpRequestMethod))	{
					HttpRequest.BodyPublisher bodyPublisher = null;
				    if (queryParams != null && !queryParams.isEmpty()) {
				    	bodyPublisher = buildFormDataFromMap(queryParams);					    
				    }
			        
					log.info("HTTP POST on callbackURL"+urlWithoutParameters);
				    // lets send a POST request.
				    builder = HttpRequest.newBuilder()
				    		.POST(bodyPublisher)
						    .uri(URI.create(urlWithoutParameters))
						    .header("Content-Type", "application/x-www-form-urlencoded");					
				} else {
					log.info("HTTP GET on callbackURL"+url);						
					builder = HttpRequest.newBuilder()
						    .GET()
						    .uri(URI.create(url));
				}
				
				if (headerArray!=null) {
					builder = builder.headers(headerArray);
				}				
				request = builder.build();						
				// Blocks until the whole response body is read as a String. A non-2xx status is
				// not an error here; it is only logged.
				HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
				
				if (response != null) {
					log.info(response.statusCode() + "response code returned");
					if (StringUtils.isNotBlank(response.body())) {
						log.info(response.body());	
					}
				}
			}
		 } catch (Throwable t) {
			BaseTeamsException bte = new BaseTeamsException("message.error.callback.service.notification.failed", "unable to send notification to the callbackUrl", t);
			LogUtils.logException(bte);
			throw bte;
	    }
		log.trace("<<CallbackServiceNotification..callback");					
	}
	
	 /**
	  * Joins the non-header_ parameters as key=value pairs separated by "&". Each key and
	  * comma-joined value is URL-decoded first and then encoded, so input that is already
	  * percent-encoded is not encoded twice. Example: "a%20b" decodes to "a b" and is sent as
	  * "a+b", and the values 1 and 2 of one key become "1%2C2".
	  */
	 private HttpRequest.BodyPublisher buildFormDataFromMap(MultiValueMap<String, String> data) {
		 log.trace(">>buildFormDataFromMap");
	     var builder = new StringBuilder();
	     data.forEach((k,v) -> {
	    	 if (!k.startsWith("header_")) {
	    		 if (builder.length() > 0) {
	                 builder.append("&");
	             }
	             builder.append(URLEncoder.encode(URLDecoder.decode(k, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
	             builder.append("=");
	             builder.append(URLEncoder.encode(URLDecoder.decode(v.stream().collect(Collectors.joining(",")), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
	    	 }	             
	     });
	     log.debug("encoded form parameters string"+ builder.toString());
	     log.trace("<<buildFormDataFromMap");
	     return HttpRequest.BodyPublishers.ofString(builder.toString());
	 }

	/**
	 * Acts only on ACTIVITY_COMPLETED_WF, matching the event id as a string and ignoring case.
	 * Only the first data item named callbackUrl is used, and a missing or blank URL makes this a
	 * no-op. Failures from callback propagate to the caller.
	 */
	@Override
	public void notify(Event event) throws BaseTeamsException {
		log.trace(">>notify");
		
		String eventId = event.getEventId().toString();
		if (StringUtils.equalsIgnoreCase(eventId, WorkflowEvents.ACTIVITY_COMPLETED_WF.toString())) {
			List<NameValue> events = Arrays.asList(event.getData());	
			
			NameValue value = events.stream()
					.filter(data -> "callbackUrl".equals(data.getName()))
			        .findFirst()
			        .orElse(null);
			
			if (value!=null) {
				String callbackUrl = value.getValue();
				if (StringUtils.isNotBlank(callbackUrl))	{
					callback(callbackUrl);
				}
			}			
		}		
		log.trace("<<notify");
	}
	
}
