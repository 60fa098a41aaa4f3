/*
 * Declares the content administration calls for callers inside the server, method for method the
 * same as ContentService. Each of its 31 methods takes a SecuritySession last and declares
 * BaseTeamsException, so local callers pass the same session and handle the same checked exception
 * as remote ones. The methods fall into groups: file extensions, MIME types, asset content types,
 * named content areas, checksums, content managers, storage providers and storage types. Any
 * signature changed here must change in ContentService too.
 */
package com.eldanex.content.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.ContentStorageProvider;
import com.eldanex.content.ContentStorageType;
import com.eldanex.content.FileExtension;
import com.eldanex.content.MimeType;
import com.eldanex.content.MimeTypes;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of ContentBean (same methods as the remote one, called inside the server).
 */
public interface ContentServiceLocal
{
	/**
	 * One call handles a whole list of FileExtension objects. Deletion further down takes strings
	 * instead.
	 */
	void createFileExtension(List<FileExtension> fileExtList, SecuritySession session) throws BaseTeamsException;

	void updateFileExtension(List<FileExtension> fileExtList, SecuritySession session) throws BaseTeamsException;

	void deleteFileExtension(List<String> extList, SecuritySession session) throws BaseTeamsException;

	void createMimeType(List<MimeType> mimeList, SecuritySession session) throws BaseTeamsException;

	void updateMimeType(List<MimeType> mimeList, SecuritySession session) throws BaseTeamsException;

	/**
	 * The strings passed here identify the MIME types to remove; create and update take MimeType
	 * objects.
	 */
	void deleteMimeType(List<String> mimeList, SecuritySession session) throws BaseTeamsException;

	List<FileExtension> retrieveFileExtensionListForMimeType(String mimeTypeName, SecuritySession session) throws BaseTeamsException;

	List<MimeType> retrieveMimeTypeList(SecuritySession session) throws BaseTeamsException;

	MimeType retrieveMimeTypeByName(String mimeTypeName, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns every extension at once, keyed by string. The next method returns only the extension
	 * strings for a single MIME type.
	 */
	Map<String, FileExtension> retrieveAllFileExtensions(SecuritySession session) throws BaseTeamsException;

	List<String> retrieveExtensionsForMimeType(String mimeType, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns all MIME types in one MimeTypes object, while retrieveMimeTypeList returns them as a
	 * plain list.
	 */
	MimeTypes retrieveAllMimeTypes(SecuritySession session) throws BaseTeamsException;

	void createAssetContentType(List<AssetContentType> contentTypeList, SecuritySession session) throws BaseTeamsException;

	void updateAssetContentType(List<AssetContentType> contentTypeList, SecuritySession session) throws BaseTeamsException;

	void deleteAssetContentType(List<String> codeList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Fetches a single asset content type by the same code strings that deleteAssetContentType
	 * takes.
	 */
	AssetContentType retrieveAssetContentType(String code, SecuritySession session) throws BaseTeamsException;

	Map<String, String> retrieveNamedContentAreas(SecuritySession session) throws BaseTeamsException;

	void computeAssetChecksumAndStore(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException;

	/**
	 * The batch size is a boxed Integer and covers all assets, whereas the method above takes
	 * explicit asset ids.
	 */
	void computeAllAssetChecksumAndStore(Integer batchSize, SecuritySession session) throws BaseTeamsException;

	Map<TeamsIdentifier, ContentManagerInfo> retrieveContentManagerInfoMap(SecuritySession session) throws BaseTeamsException;

	ContentManagerInfo retrieveContentManagerInfoById(TeamsIdentifier contentManagerId, SecuritySession session) throws BaseTeamsException;

	void createContentManager(List<ContentManagerInfo> contentManagerInfoList, SecuritySession session) throws BaseTeamsException;

	void updateContentManager(List<ContentManagerInfo> contentManagerInfoList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Removes one content manager by its TeamsIdentifier, while create and update work on lists.
	 */
	void deleteContentManager(TeamsIdentifier contentManagerId, SecuritySession session) throws BaseTeamsException;

	List<ContentStorageProvider> retrieveAllContentStorageProviders(SecuritySession session) throws BaseTeamsException;

	ContentStorageProvider retrieveContentStorageProviderById(TeamsIdentifier contentStorageProviderId, SecuritySession session) throws BaseTeamsException;

	List<ContentStorageType> retrieveAllContentStorageTypes(SecuritySession session) throws BaseTeamsException;

	/**
	 * Storage providers and storage types each offer a list of all entries and a lookup by
	 * TeamsIdentifier.
	 */
	ContentStorageType retrieveContentStorageTypeById(TeamsIdentifier storageTypeId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Checks a connection from a ContentManagerInfo passed in directly and reports the outcome as
	 * a boxed Boolean.
	 */
	Boolean validateContentManagerConnection(ContentManagerInfo contentManagerInfo, SecuritySession session) throws BaseTeamsException;

	List<MimeType> searchMimeType(String mimeTypeSearchString, SecuritySession session) throws BaseTeamsException;

	/**
	 * Searches asset content types by a single string and returns a list, like searchMimeType
	 * above.
	 */
	List<AssetContentType> searchContentType(String searchString, SecuritySession session) throws BaseTeamsException;

}
