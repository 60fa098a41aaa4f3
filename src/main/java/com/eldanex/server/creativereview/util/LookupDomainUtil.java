/*
 * Turns the review status, reviewer status and approval state lookup domains into review model
 * objects, either as a full list or as the single entry matching an id. Every method builds a
 * one-element TeamsIdentifier array naming its domain and runs a RetrieveDomainValuesTask against
 * the caller's StorageContext and SecuritySession. It throws BaseTeamsException when the task
 * reports failure, and otherwise reads the DomainValue array stored under that same identifier in
 * the returned TeamsIdMap. Domain codes may arrive as BigDecimal or Integer, so each method
 * normalises them to int before comparing or storing them. Nothing is cached, so each call queries
 * the domain again.
 */
package com.eldanex.server.creativereview.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewApprovalState;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.task.RetrieveDomainValuesTask;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LookupDomainUtil {
	private static final Log log = LogFactory.getLog(LookupDomainUtil.class);
	
	/**
	 * Returns the CR_STATUS entry whose code equals id, named by the entry's display value; id
	 * must be non-null because the comparison calls id.equals.
	 */
	public static ReviewStatus getReviewStatusById(Integer id, SecuritySession session, StorageContext storageContext) throws BaseTeamsException {
		TeamsIdentifier[] teamIds = new TeamsIdentifier[]{ new TeamsIdentifier("ELDANEX.DOMAIN.CR_STATUS") };
		TaskRequest request = new TaskRequest(storageContext);
		RetrieveDomainValuesTask retrieveDomainValuesTask = new RetrieveDomainValuesTask(teamIds);
		TaskResult<TeamsIdMap> taskResult = retrieveDomainValuesTask.execute(request, session);
		if (!taskResult.isResultSuccessful()) { throw new BaseTeamsException ("message.error.default", "Unable to retrieve domain values for the given domain ids"); } 
		else {
			// The result map is keyed by domain identifier, so this key has to repeat the one
			// requested above for the values to be found.
			DomainValue[] values = (DomainValue[]) taskResult.getResultObject()
						.getAssociatedObjectForTeamsId(new TeamsIdentifier("ELDANEX.DOMAIN.CR_STATUS"));
			ReviewStatus status = new ReviewStatus();
			for(DomainValue value : values) {
				// BigDecimal codes are truncated by intValue before comparing, so a code of 3
				// matches id 3 and a code of 3.9 would also match 3; Integer.equals then compares
				// the autoboxed value by number.
				if(value.getFieldValue() instanceof BigDecimal) {
					if (id.equals(((BigDecimal)value.getFieldValue()).intValue())) {
						status.setId(id);
						status.setName(value.getDisplayValue());
						return status;
					}
				} else {
					// Any code that is not a BigDecimal is cast to Integer, so a code of another
					// type throws ClassCastException here.
					if (id.equals((Integer)value.getFieldValue())) {
						status.setId(id);
						status.setName(value.getDisplayValue());
						return status;
					}
				}
			}
			// When no entry matches, including when the domain is empty, the caller gets a
			// ReviewStatus whose setters were never called rather than null or an exception.
			return status;
		}
	}
	
	/**
	 * Same lookup as getReviewStatusById, but against the CR_USER_STATUS domain and producing a
	 * ReviewUserStatus.
	 */
	public static ReviewUserStatus getReviewerStatusById(Integer id, SecuritySession session, StorageContext storageContext) throws BaseTeamsException {
		TeamsIdentifier[] teamIds = new TeamsIdentifier[]{ new TeamsIdentifier("ELDANEX.DOMAIN.CR_USER_STATUS") };
		TaskRequest request = new TaskRequest(storageContext);
		RetrieveDomainValuesTask retrieveDomainValuesTask = new RetrieveDomainValuesTask(teamIds);
		TaskResult<TeamsIdMap> taskResult = retrieveDomainValuesTask.execute(request, session);
		if (!taskResult.isResultSuccessful()) { throw new BaseTeamsException ("message.error.default", "Unable to retrieve domain values for the given domain ids"); } 
		else {
			DomainValue[] values = (DomainValue[]) taskResult.getResultObject()
						.getAssociatedObjectForTeamsId(new TeamsIdentifier("ELDANEX.DOMAIN.CR_USER_STATUS"));
			ReviewUserStatus status = new ReviewUserStatus();
			for(DomainValue value : values) {
				if(value.getFieldValue() instanceof BigDecimal) {
					if (id.equals(((BigDecimal)value.getFieldValue()).intValue())) {
						status.setId(id);
						status.setName(value.getDisplayValue());
						return status;
					}
				} else {
					if (id.equals((Integer)value.getFieldValue())) {
						status.setId(id);
						status.setName(value.getDisplayValue());
						return status;
					}
				}
			}
			return status;
		}
	}
	
	/**
	 * Converts every CR_APPROVAL_STATE entry into a ReviewApprovalState in the order of the
	 * returned array; an empty domain yields an empty list.
	 */
	public static List<ReviewApprovalState> getApprovalStateList(SecuritySession session, StorageContext storageContext) throws BaseTeamsException {
		TeamsIdentifier[] teamIds = new TeamsIdentifier[]{ new TeamsIdentifier("ELDANEX.DOMAIN.CR_APPROVAL_STATE") };
		TaskRequest request = new TaskRequest(storageContext);
		RetrieveDomainValuesTask retrieveDomainValuesTask = new RetrieveDomainValuesTask(teamIds);
		TaskResult<TeamsIdMap> taskResult = retrieveDomainValuesTask.execute(request, session);
		if (!taskResult.isResultSuccessful()) { throw new BaseTeamsException ("message.error.default", "Unable to retrieve domain values for the given domain ids"); } 
		else {
			DomainValue[] values = (DomainValue[]) taskResult.getResultObject()
						.getAssociatedObjectForTeamsId(new TeamsIdentifier("ELDANEX.DOMAIN.CR_APPROVAL_STATE"));
			List<ReviewApprovalState> statuses = new ArrayList<ReviewApprovalState>();
			for(DomainValue value : values) {
				ReviewApprovalState status = new ReviewApprovalState();
				// BigDecimal codes are truncated to int and any other code must be an Integer; for
				// example, a BigDecimal code of 2 becomes id 2, with the entry's display value as
				// its name.
				if(value.getFieldValue() instanceof BigDecimal) 
					status.setId(((BigDecimal)value.getFieldValue()).intValue());
				else
					status.setId((Integer)value.getFieldValue());
				
				status.setName(value.getDisplayValue());
				statuses.add(status);
			}
			return statuses;
		}
	}
	
	/**
	 * Single-entry counterpart of getApprovalStateList, with the same truncation rule and the same
	 * unpopulated object returned when nothing matches.
	 */
	public static ReviewApprovalState getApprovalStateById(Integer id, SecuritySession session, StorageContext storageContext) throws BaseTeamsException {
		TeamsIdentifier[] teamIds = new TeamsIdentifier[]{ new TeamsIdentifier("ELDANEX.DOMAIN.CR_APPROVAL_STATE") };
		TaskRequest request = new TaskRequest(storageContext);
		RetrieveDomainValuesTask retrieveDomainValuesTask = new RetrieveDomainValuesTask(teamIds);
		TaskResult<TeamsIdMap> taskResult = retrieveDomainValuesTask.execute(request, session);
		if (!taskResult.isResultSuccessful()) { throw new BaseTeamsException ("message.error.default", "Unable to retrieve domain values for the given domain ids"); } 
		else {
			DomainValue[] values = (DomainValue[]) taskResult.getResultObject()
						.getAssociatedObjectForTeamsId(new TeamsIdentifier("ELDANEX.DOMAIN.CR_APPROVAL_STATE"));
			ReviewApprovalState status = new ReviewApprovalState();
			for(DomainValue value : values) {
				if(value.getFieldValue() instanceof BigDecimal) {
					if (id.equals(((BigDecimal)value.getFieldValue()).intValue())) {
						status.setId(id);
						status.setName(value.getDisplayValue());
						return status;
					}
				} else {
					if (id.equals((Integer)value.getFieldValue())) {
						status.setId(id);
						status.setName(value.getDisplayValue());
						return status;
					}
				}
			}
			return status;
		}
	}
	
	/**
	 * List counterpart of getReviewStatusById over CR_STATUS; codes are normalised exactly as in
	 * getApprovalStateList.
	 */
	public static List<ReviewStatus> getReviewStatusList(SecuritySession session, StorageContext storageContext) throws BaseTeamsException {
		TeamsIdentifier[] teamIds = new TeamsIdentifier[]{ new TeamsIdentifier("ELDANEX.DOMAIN.CR_STATUS") };
		TaskRequest request = new TaskRequest(storageContext);
		RetrieveDomainValuesTask retrieveDomainValuesTask = new RetrieveDomainValuesTask(teamIds);
		TaskResult<TeamsIdMap> taskResult = retrieveDomainValuesTask.execute(request, session);
		if (!taskResult.isResultSuccessful()) { throw new BaseTeamsException ("message.error.default", "Unable to retrieve domain values for the given domain ids"); } 
		else {
			DomainValue[] values = (DomainValue[]) taskResult.getResultObject()
						.getAssociatedObjectForTeamsId(new TeamsIdentifier("ELDANEX.DOMAIN.CR_STATUS"));
			List<ReviewStatus> statuses = new ArrayList<ReviewStatus>();
			for(DomainValue value : values) {
				ReviewStatus status = new ReviewStatus();
				if(value.getFieldValue() instanceof BigDecimal) 
					status.setId(((BigDecimal)value.getFieldValue()).intValue());
				else
					status.setId((Integer)value.getFieldValue());
				status.setName(value.getDisplayValue());
				statuses.add(status);
			}
			return statuses;
		}
	}
	
}
