package com.eldanex.asset;

import java.util.List;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;

/**
 * The changes of an edit of many assets at once: metadata by section (values to append, to set,
 * fields to empty), links and link types, and the categories and security policies of
 * {@link EditDataSet}.
 */
public class BulkEditDataSet extends EditDataSet
{
	private static final long serialVersionUID = 1L;

	/** The metadata sections of a bulk edit. */
	public static enum METADATA_SECTION_ID { METADATA_APPEND_SECTION, METADATA_EMPTY_SECTION, METADATA_MISC_EDIT_SECTION }

	/** The links to add (APPEND) or to remove (REMOVE). */
	public static class LinkSection extends Section
	{
		private static final long serialVersionUID = 1L;

		private Link[] linksToBeAppended;
		private LinkIdentifier[] linksToBeRemoved;

		public Link[] getLinksToBeAppended()
		{
			return linksToBeAppended;
		}

		public void setLinksToBeAppended(Link[] linksToBeAppended)
		{
			this.linksToBeAppended = linksToBeAppended;
		}

		public LinkIdentifier[] getLinksToBeRemoved()
		{
			return linksToBeRemoved;
		}

		public void setLinksToBeRemoved(LinkIdentifier[] linksToBeRemoved)
		{
			this.linksToBeRemoved = linksToBeRemoved;
		}
	}

	/** The link types whose links are removed (REMOVE) or replaced (REPLACE). */
	public static class LinkTypeSection extends Section
	{
		private static final long serialVersionUID = 1L;

		private TeamsIdentifier[] linkTypesToBeRemoved;

		public TeamsIdentifier[] getLinkTypesToBeRemoved()
		{
			return linkTypesToBeRemoved;
		}

		public void setLinkTypesToBeRemoved(TeamsIdentifier[] linkTypesToBeRemoved)
		{
			this.linkTypesToBeRemoved = linkTypesToBeRemoved;
		}
	}

	private List<AssetIdentifier> assetIdentifierList;
	private Map<METADATA_SECTION_ID, List<Object>> metadata;
	private LinkSection links;
	private LinkTypeSection linkTypes;

	public List<AssetIdentifier> getAssetIdentifierList()
	{
		return assetIdentifierList;
	}

	public void setAssetIdentifierList(List<AssetIdentifier> assetIdentifierList)
	{
		this.assetIdentifierList = assetIdentifierList;
	}

	public Map<METADATA_SECTION_ID, List<Object>> getMetadata()
	{
		return metadata;
	}

	public void setMetadata(Map<METADATA_SECTION_ID, List<Object>> metadata)
	{
		this.metadata = metadata;
	}

	public LinkSection getLinks()
	{
		return links;
	}

	public void setLinks(LinkSection links)
	{
		this.links = links;
	}

	public LinkTypeSection getLinkTypes()
	{
		return linkTypes;
	}

	public void setLinkTypes(LinkTypeSection linkTypes)
	{
		this.linkTypes = linkTypes;
	}
}
