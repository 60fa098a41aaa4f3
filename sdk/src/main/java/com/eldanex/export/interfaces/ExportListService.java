/*
 * Declares how remote callers save, fetch, lock, unlock and delete export lists and read every
 * asset content type; each call takes the caller's SecuritySession and can fail with
 * BaseTeamsException, and ExportListServiceLocal declares the same methods.
 */
package com.eldanex.export.interfaces;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;

import java.util.Collection;

/**
 * The remote business interface of ExportListBean (com.eldanex.server.export.bean).
 */
public interface ExportListService
{
	public TeamsNumberIdentifier saveExportList(ExportList list, SecuritySession session) throws BaseTeamsException;

	/**
	 * lockFlag is a boxed Boolean, so null is a third possible argument beside true and false;
	 * results come back as an array, as they do from the by-user lookup.
	 */
	public ExportList[] retrieveExportListById(TeamsNumberIdentifier[] exportListIds, Boolean lockFlag, SecuritySession session) throws BaseTeamsException;

	public ExportList[] retrieveExportListByUser(UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	public void lockExportList(TeamsNumberIdentifier exportListId, SecuritySession session) throws BaseTeamsException;

	public void unlockExportList(TeamsNumberIdentifier exportListId, SecuritySession session) throws BaseTeamsException;

	public void deleteExportList(TeamsNumberIdentifier exportListId, SecuritySession session) throws BaseTeamsException;

	public Collection<AssetContentType> retrieveAllAssetContentTypes(SecuritySession session) throws BaseTeamsException;
}
