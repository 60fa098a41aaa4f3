package com.eldanex.server.creativereview.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewApprovalState;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.security.SecuritySession;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up review, reviewer and approval states from configured metadata domains on each call;
 * nothing is cached.
 */
public class LookupDomainUtil
{
	private static final Log log = LogFactory.getLog(LookupDomainUtil.class);
	
	/**
	 * @param id The review status id.
	 * @param session
	 * @return ReviewStatus
	 * @throws BaseTeamsException
	 */
	public static ReviewStatus getReviewStatusById(Integer id, SecuritySession session) 
	throws BaseTeamsException
	{
		DomainValue[] values  = MetadataServices.getInstance().retrieveDomainValuesForDomain(new TeamsIdentifier(
				"ELDANEX.DOMAIN.CR_STATUS"), session);
		
		ReviewStatus status = new ReviewStatus();
		// Field values are compared with equals, so a domain value stored as a non-Integer type
		// never matches the Integer id.
		for (DomainValue value : values)
		{
			if (id.equals(value.getFieldValue()))
			{
				status.setId(id);
				status.setName(value.getDisplayValue());
				break;
			}
		}
		
		// When no domain value matches, an empty ReviewStatus with no id or name is returned
		// instead of null.
		return status;
	}
	
	/**
	 * @param id The Reviewer's Status Id.
	 * @param session
	 * @return ReviewUserStatus
	 * @throws BaseTeamsException
	 */
	public static ReviewUserStatus getReviewerStatusById(Integer id, SecuritySession session) 
	throws BaseTeamsException
	{
		DomainValue[] values  = MetadataServices.getInstance().retrieveDomainValuesForDomain(new TeamsIdentifier(
				"ELDANEX.DOMAIN.CR_USER_STATUS"), session);
		
		ReviewUserStatus status = new ReviewUserStatus();
		for (DomainValue value : values)
		{
			if (id.equals(value.getFieldValue()))
			{
				status.setId(id);
				status.setName(value.getDisplayValue());
				break;
			}
		}
		
		// An unmatched id gives an empty ReviewUserStatus rather than null.
		return status;	
	}
	
	/**
	 * Get list of Approval State
	 * @param session the security session
	 * @return List of {@link ReviewApprovalState}
	 * @throws BaseTeamsException
	 */
	public static List<ReviewApprovalState> getApprovalStateList(SecuritySession session) 
	throws BaseTeamsException
	{
		DomainValue[] values  = MetadataServices.getInstance().retrieveDomainValuesForDomain(new TeamsIdentifier(
			"ELDANEX.DOMAIN.CR_APPROVAL_STATE"), session);
		List<ReviewApprovalState> list = new ArrayList<ReviewApprovalState>();
		
		for (DomainValue value : values)
		{
			ReviewApprovalState status = new ReviewApprovalState();
			// The cast assumes every field value in this domain is an Integer; any other type
			// throws ClassCastException.
			status.setId((Integer)value.getFieldValue());
			status.setName(value.getDisplayValue());
			list.add(status);
		}
		
		return list;
	}
	
	/**
	 * Get approval state by id
	 * @param id the id
	 * @param session the security session
	 * @return {@link ReviewApprovalState}
	 * @throws BaseTeamsException
	 */
	public static ReviewApprovalState getApprovalStateById(Integer id, SecuritySession session) 
	throws BaseTeamsException
	{
		DomainValue[] values  = MetadataServices.getInstance().retrieveDomainValuesForDomain(new TeamsIdentifier(
				"ELDANEX.DOMAIN.CR_APPROVAL_STATE"), session);
		
		ReviewApprovalState status = new ReviewApprovalState();
		for (DomainValue value : values)
		{
			if (id.equals(value.getFieldValue()))
			{
				status.setId(id);
				status.setName(value.getDisplayValue());
				break;
			}
		}
		
		// An unmatched id gives an empty ReviewApprovalState rather than null.
		return status;
	}
	
	/**
	 * Get list of review status
	 * @param session the security session
	 * @return List of {@link ReviewStatus}
	 * @throws BaseTeamsException
	 */
	public static List<ReviewStatus> getReviewStatusList(SecuritySession session) 
	throws BaseTeamsException
	{
		DomainValue[] values  = MetadataServices.getInstance().retrieveDomainValuesForDomain(new TeamsIdentifier(
				"ELDANEX.DOMAIN.CR_STATUS"), session);
		List<ReviewStatus> statusList = new ArrayList<ReviewStatus>();
		
		for (DomainValue value : values)
		{
			ReviewStatus status = new ReviewStatus();
			
			// As in the approval state list, a field value that is not an Integer throws
			// ClassCastException here.
			status.setId((Integer)value.getFieldValue());
			status.setName(value.getDisplayValue());
			
			statusList.add(status);
		}
		
		return statusList;
	}
}
