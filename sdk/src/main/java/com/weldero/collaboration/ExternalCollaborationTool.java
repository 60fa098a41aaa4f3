/*
 * Describes one registered external collaboration tool: the name of the class implementing
 * ExternalCollaborationService for it, OAuth client settings, a credentials id and field mappings.
 */
package com.weldero.collaboration;

import java.io.Serializable;
import java.util.List;

/**
 * ExternalCollaborationTool value type of the collaboration area, carried between the server and its clients.
 */
public class ExternalCollaborationTool implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Held only as a string; nothing in this class loads or checks the named class.
	 */
	private String serviceImplClass;
	private String name;
	private String clientSecret;
	/**
	 * A Long like CollaborationCredentials' id; this class doesn't tie the two together.
	 */
	private Long credId;
	private String clientId;
	private Long id;
	/**
	 * Each mapping pairs a TeamsIdentifier field id with the tool's own field id string; the list
	 * is null until set and returned without copying.
	 */
	private List<ExtCollToolMetaMapping> extCollToolMetaMappings;
	/**
	 * Stored as given; no setter checks the format of the URI or URL.
	 */
	private String redirectURI;
	private String authURL;

	public String getServiceImplClass() {
		return serviceImplClass;
	}

	public void setServiceImplClass(String serviceImplClass) {
		this.serviceImplClass = serviceImplClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public Long getCredId() {
		return credId;
	}

	public void setCredId(Long credId) {
		this.credId = credId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<ExtCollToolMetaMapping> getExtCollToolMetaMappings() {
		return extCollToolMetaMappings;
	}

	public void setExtCollToolMetaMappings(List<ExtCollToolMetaMapping> extCollToolMetaMappings) {
		this.extCollToolMetaMappings = extCollToolMetaMappings;
	}

	public String getRedirectURI() {
		return redirectURI;
	}

	public void setRedirectURI(String redirectURI) {
		this.redirectURI = redirectURI;
	}

	public String getAuthURL() {
		return authURL;
	}

	public void setAuthURL(String authURL) {
		this.authURL = authURL;
	}


}
