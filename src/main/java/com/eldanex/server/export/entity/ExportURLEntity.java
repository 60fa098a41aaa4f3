package com.eldanex.server.export.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportURL;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportURLEntity implements TeamsEntity {
	
	// The logger
    private static final Log log = LogFactory.getLog(ExportURLEntity.class);
    
    /** The unique id of this object. */
    private String id = null;
    
    /** The "to" address. */
    private String toAddress = null;
    
    /** The "cc" address. */
    private String ccAddress = null;
    
    /** The subject. */
    private String subject = null;
    
    /** The body. */
    private String body = null;
    
    /** The reply-to address. */
    private String replyTo = null;
    
    /** The creation date. */
    private Date createdDate = null;
    
    /** The URL expiry time. */
    private Date urlExpiryTime = null;

    // ---- PUBLIC METHODS ---------------------------------------------------------------    
    /**
     * Convert the given ExportURL into the entity object.
     */
    public void setExportURL(ExportURL exportURL) {
    	log.trace(">>>SetExportURL");
    	
    	// A null argument leaves the entity unchanged, including its creation date.
    	if(exportURL == null) {
    		return;
    	}
    	
    	// The same expiry value is copied twice; the second copy has no further effect.
    	urlExpiryTime = exportURL.getUrlExpiryTime();
    	toAddress = exportURL.getToAddress();
    	ccAddress = exportURL.getCcAddress();
    	subject = exportURL.getSubject();
    	// The creation date is stamped with the current time on every conversion, not taken from
    	// the ExportURL, so repeated calls overwrite it.
    	createdDate = new Date();
    	body = exportURL.getBody();
    	replyTo = exportURL.getReplyTo();
    	urlExpiryTime = exportURL.getUrlExpiryTime();
    	
    	log.trace("<<<SetExportURL");
    }

    // ---- INTERFACE METHODS ---------------------------------------------------------------
    /**
     * Returns the UID of this object.
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     * @return the UID of this object.
     */
    @Override
    public TeamsIdentifier getEntityId() {
        // Wraps id even when it is null; the entity needs its id set first.
        return new TeamsIdentifier(this.id);
    }
    /** Standard getter. */
    public String getId() {
        return id;
    }
    /** Standard setter. */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * These accessors use lower-case property names after get and set, so mapping or bean tools
     * must refer to the properties by these exact names.
     */
    public String gettoAddress() {
        return toAddress;
    }
    /** Standard setter. */
    public void settoAddress(String toAddress) {
        this.toAddress = toAddress;
    }
    public String getccAddress() {
        return ccAddress;
    }
    /** Standard setter. */
    public void setccAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }
    public String getsubject() {
        return subject;
    }
    /** Standard setter. */
    public void setsubject(String subject) {
        this.subject = subject;
    }
    public String getbody() {
        return body;
    }
    /** Standard setter. */
    public void setbody(String body) {
        this.body = body;
    }
    public String getreplyTo() {
        return replyTo;
    }
    /** Standard setter. */
    public void setreplyTo(String replyTo) {
        this.replyTo = replyTo;
    }
    
    public Date getcreatedDate() {
        return createdDate;
    }
    /** Standard setter. */
    public void setcreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
    public Date geturlExpiryTime() {
        return urlExpiryTime;
    }
    /** Standard setter. */
    public void seturlExpiryTime(Date urlExpiryTime) {
        this.urlExpiryTime = urlExpiryTime;
    }

}
