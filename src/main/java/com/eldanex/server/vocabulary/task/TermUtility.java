package com.eldanex.server.vocabulary.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static utility methods for technology vocabularies.
 */
public class TermUtility
{
	private static final Log log = LogFactory.getLog(TermUtility.class);
	
	//Non-empty name without ':%*<>' that does not start with '('
	private static final Pattern termNamePattern = Pattern.compile("[^(:%*<>]{1}[^:%*<>]*");
	
	/**
	 * Determines if the provided term name has unacceptable characters.  If 
	 * the name is null, this method returns false. A term name must not be 
	 * empty, must not contain any of ':%*<>' and must not start with '('.
	 * If the name breaks any of these rules, |true| is returned.  
	 * Otherwise, |false| is returned.  
	 * @param name
	 * @return boolean
	 */
	public static boolean hasBadTermNameCharacters(String name)
	{
		log.trace(">>>HasBadTermNameCharacters");
		
		boolean returnFlag;
		
		//So null doesn't get trapped by regular expression match
		if(name == null)
		{
			// A null name is reported as having no bad characters, so callers must check for null
			// separately.
			log.trace("<<<HasBadTermNameCharacters. False - Name is null.");
			return false;
		}
		
		//If regular expression doesn't match, then return true else return false. 
		Matcher termNameMatcher = termNamePattern.matcher(name);			
		if(!termNameMatcher.matches())
		{
			log.trace("<<<HasBadTermNameCharacters. True. Name is ["+name+"].");
			returnFlag = true;
		}
		else
		{
			log.trace("<<<HasBadTermNameCharacters. False.");
			returnFlag = false;
		}
		
		return returnFlag;
	}
		
	/**
	 * Removes all the bad charactors from a term, such that term
	 * returned will not fail hasBadTermNameCharacters().
	 * @param String name
	 * @return String - Returns null if all the term name is all bad characters 
	 */
	public static String removeBadTermNameCharacters(String name)
	{
		log.trace(">>>removeBadTermNameCharacters");
		
		String resultString = null;
		
		if(name != null)
		{
			//Remove characters that don't conform to rules
			String badChars = ":%*<>";
			char  openParen = '(';
		
			StringBuffer resultBuffer = new StringBuffer();
			char c;
			boolean haveFirstChar = false;
			
			for(int i = 0; i < name.length(); i++)
			{
				//Get char in string
				c = name.charAt(i);
				
				// Only parentheses before the first kept character are dropped. For example,
				// ":(x(y" becomes "x(y", because the colon is removed and the first kept character
				// is 'x'.
				if(!haveFirstChar && c == openParen)
				{
					log.trace("<<<removeBadTermNameCharacters. " +
					"Removing bad char ["+c+"].");
				}
				else if(badChars.indexOf(c)== -1)
				{
					//If char is not a bad character then include it.
					(resultBuffer).append(c);
					haveFirstChar = true;
				}
				else
				{
					log.trace("<<<removeBadTermNameCharacters. " +
					"Removing bad char ["+c+"].");
				}
			}
			// If no character survives, null is returned rather than an empty string, in line with
			// the pattern's non-empty rule.
			if(resultBuffer.length() > 0)
			{
				resultString = resultBuffer.toString();
			}
		}
		else
		{
			log.trace("<<<removeBadTermNameCharacters. False - Name is null.");

		}
		
		log.trace("<<<removeBadTermNameCharacters. Done. New Term Name = "+resultString);
		return resultString;
	}
	
	/**
	 * This method determines if a proposed name for a term already exists as 
	 * a node name for a child of the given parent term id. 
	 * 
	 * @param parentTermId
	 * @param name
	 * @param session
	 * @param context
	 * @return boolean
	 * @throws BaseTeamsException
	 */
	public static boolean isDuplicateTermName(
			TeamsNumberIdentifier parentTermId, String name,
			SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>isDuplicateTermName");
		if (log.isDebugEnabled()){
			log.debug("Checking for dulicate term name ["+name+"] of parent term id ["+parentTermId+"].");
		}
		
		//Get all childTerm ids that share parent of iTerm
		List<TeamsNumberIdentifier> childTermIdList = 
			VocabularyFetchStorageManager.getInstance().retrieveChildTermIds(parentTermId, context);
		// A null or empty child id list means there is no duplicate, and no terms are fetched.
		if(childTermIdList != null && childTermIdList.size() != 0)
		{
			//Retrieve the term names of children of parent
			TermDataRequest dataRequest = 
				new TermDataRequest(false, false, false, false);
			// The children are fetched with all four data flags false, because only their names
			// are compared.
			List<Term> childTermList = 
				VocabularyFetchStorageManager.getInstance().retrieveTermsById(childTermIdList, dataRequest, session, context);
			for(int i = 0; i < childTermList.size(); i++)
			{
				//Get each note and its name
				Term childTerm = childTermList.get(i);
				// The comparison ignores case, so "Red" counts as a duplicate of "red". The name
				// must be non-null here, or this call throws NullPointerException.
				if(name.equalsIgnoreCase(childTerm.getName()))
				{
					log.trace("<<<isDuplicateTermName. True.");
					return true;
				}
			}
			
			//If there are children, but no duplicate terms were found
			log.trace("<<<isDuplicateTermName. False.");
			return false;
		}
		else
		{
			//If there are no children of parent node
			log.trace("<<<isDuplicateTermName. False - no children of parent node.");
			return false;
		}
	}
	
	/**
	 * Used to order term objects for display in list.
	 *
	 */
	public static class TermSubstringComparator implements Comparator<Term>
	{
		/**
		 * These follow the Comparator sign convention: negative sorts term1 first, positive sorts
		 * term2 first.
		 */
		final int TERM1_PRECEEDS_TERM2 = -1;
		final int TERM2_PRECEEDS_TERM1 = 1;
		final int TERM1_EQUALS_TERM2 = 0;
		String searchString;
		
		public TermSubstringComparator(String searchString)
		{
			this.searchString = searchString;
		}
		
		@Override
		public int compare(Term term1, Term term2)
		{
			//Order by containment of the search string, then by its position,
			//then by an exact length match, then alphabetically
			
			int returnValue = 0; //by default, terms are equal
			
			String term1Name = term1.getName(); 
			String term2Name = term2.getName();
			String term1NameLowerCase = term1Name.toLowerCase();
			String term2NameLowerCase = term2Name.toLowerCase();
			// The first three criteria use lowercased names. The final tie-break at 640 uses the
			// original names, so "Apple" sorts before "apple".
			String searchStringLowerCase = searchString.toLowerCase();
			
			// Each later criterion runs only when every earlier one ties.
			returnValue = evaluatePrecedenceBasedOnContainment(
					term1NameLowerCase, term2NameLowerCase, searchStringLowerCase);
			if(returnValue == 0)
			{
				returnValue = evaluatePrecedenceBasedOnPosition(
						term1NameLowerCase, term2NameLowerCase, searchStringLowerCase);
				if(returnValue == 0)
				{
					returnValue = evaluatePrecedenceBasedOnLength(
							term1NameLowerCase, term2NameLowerCase, searchStringLowerCase);
					if(returnValue == 0)
					{
						returnValue = term1Name.compareTo(term2Name);
					}
				}
			}
			
			
			return returnValue;
		}
		
		protected int evaluatePrecedenceBasedOnPosition(
				String term1NameLowerCase, String term2NameLowerCase, String searchStringLowerCase)
		{
			int returnValue = 0;
			
			if(searchStringLowerCase != null)
			{
				if(term1NameLowerCase != null && term2NameLowerCase == null)
				{
					return TERM1_PRECEEDS_TERM2;//term1 preceedes term2
				}
				else if(term2NameLowerCase != null && term1NameLowerCase == null)
				{
					return TERM2_PRECEEDS_TERM1;//term2 preceedes term1
				}
				else if(term1NameLowerCase != null && term2NameLowerCase != null)
				{
					if(term1NameLowerCase.contains(searchStringLowerCase) && 
					   !term2NameLowerCase.contains(searchStringLowerCase))
					{
						returnValue = TERM2_PRECEEDS_TERM1;
					}
					else if(term2NameLowerCase.contains(searchStringLowerCase) && 
					   !term1NameLowerCase.contains(searchStringLowerCase))
					{
						returnValue = TERM2_PRECEEDS_TERM1;
					}
					else if(term1NameLowerCase.indexOf(searchStringLowerCase) < 
							term2NameLowerCase.indexOf(searchStringLowerCase))
					{
						// A term whose match starts earlier sorts first. For the search "at",
						// "atlas" (index 0) precedes "cat" (index 1).
						returnValue = TERM1_PRECEEDS_TERM2;
					}
					else if(term2NameLowerCase.indexOf(searchStringLowerCase) < 
							term1NameLowerCase.indexOf(searchStringLowerCase))
					{
						returnValue = TERM2_PRECEEDS_TERM1;
					}
					else
					{
						returnValue = TERM1_EQUALS_TERM2;
					}
				}
				else
				{
					//Both are null, so they are equal
					returnValue = TERM1_EQUALS_TERM2;
				}
			}
			else
			{
				//SearchString is null so both term1 and term2 are equal for
				//the purposes of this method logic.
				returnValue = TERM1_EQUALS_TERM2;
			}
			
			return returnValue;
		}
		
		protected int evaluatePrecedenceBasedOnContainment(
				String term1NameLowerCase, String term2NameLowerCase, String searchStringLowerCase)
		{
			int returnValue = 0;
			
			if(searchStringLowerCase != null)
			{
				if(term1NameLowerCase != null && term2NameLowerCase == null)
				{
					return TERM1_PRECEEDS_TERM2;//term1 preceedes term2
				}
				else if(term2NameLowerCase != null && term1NameLowerCase == null)
				{
					return TERM2_PRECEEDS_TERM1;//term2 preceedes term1
				}
				else if(term2NameLowerCase != null && term1NameLowerCase != null)
				{
					if(term1NameLowerCase.contains(searchStringLowerCase) && 
					   !term2NameLowerCase.contains(searchStringLowerCase))
					{
						returnValue = TERM1_PRECEEDS_TERM2;
					}
					else if(term2NameLowerCase.contains(searchStringLowerCase) && 
					   !term1NameLowerCase.contains(searchStringLowerCase))
					{
						returnValue = TERM2_PRECEEDS_TERM1;
					}
					else
					{
						returnValue = TERM1_EQUALS_TERM2;
					}
				}
				else
				{
					//Both are null, so they are equal
					returnValue = TERM1_EQUALS_TERM2;
				}
			}
			else
			{
				//SearchString is null so both term1 and term2 are equal for
				//the purposes of this method logic.
				returnValue = TERM1_EQUALS_TERM2;
			}
			
			return returnValue;
		}
		
		protected int evaluatePrecedenceBasedOnLength(
				String term1NameLowerCase, String term2NameLowerCase, String searchStringLowerCase)
		{
			int returnValue = 0;
			
			if(term1NameLowerCase != null && term2NameLowerCase == null)
			{
				return TERM1_PRECEEDS_TERM2;//term1 preceedes term2
			}
			else if(term2NameLowerCase != null && term1NameLowerCase == null)
			{
				return TERM2_PRECEEDS_TERM1;//term2 preceedes term1
			}
			else if(term1NameLowerCase != null && term2NameLowerCase != null)
			{
				//If term one is length of search string and term2 is greater, 
				//then term 1 takes precendent.
				if(term1NameLowerCase.length() == searchStringLowerCase.length()
				  && term2NameLowerCase.length() > searchStringLowerCase.length())
				{
					returnValue = TERM1_PRECEEDS_TERM2;
				}
				else if(term2NameLowerCase.length() == searchStringLowerCase.length()
						&& term1NameLowerCase.length() > searchStringLowerCase.length())
				{
					returnValue = TERM2_PRECEEDS_TERM1;
				}
				//Otherwise they are equal
				else
				{
					returnValue = TERM1_EQUALS_TERM2;
				}
			}
			else
			{
				//Both are null, so they are equal
				returnValue = TERM1_EQUALS_TERM2;
			}
						
			return returnValue;
		}
	}
	
	/**
	 * @param termId
	 * @param termName
	 * @param componentId
	 * @param eventId
	 * @param session
	 */
	private static void sendEvent( String termId, String termName, int componentId, TeamsIdentifier eventId, SecuritySession session )
	{
		// Event failures are logged and swallowed, so the add, delete and update senders never
		// throw to their callers.
		try{
			//Create the event
			Event event = new Event( EventConstants.EventContextType.WORKFLOW, componentId, eventId );
			event.setObjectData( termId, termName, "TERM" );
		
			// The term id and name are sent twice: once as object data and once as two name/value
			// pairs.
			NameValue[] nameValues = new NameValue[2];
			nameValues[0] = new NameValue( "Term Id", termId );
			nameValues[1] = new NameValue( "Term Name", termName );
			event.setData( nameValues );
			
			//Sent the event
			EventPublisher.sendTeamsEvent( event, true, session );
		} 
		catch(BaseTeamsException e)
		{
			log.error(new StringBuffer("Couldn't log vocab event: ").append( e.getMessage() ), e);
		}
		
	}
	
	/**
	 * @param termId
	 * @param termName
	 * @param session
	 */
	public static void sendTermAddedEvent(String termId, String termName, SecuritySession session )
	{
		sendEvent( termId, termName, 4, new TeamsIdentifier(String.valueOf(40008)), session );
	}
	
	/**
	 * @param termId
	 * @param termName
	 * @param session
	 */
	public static void sendTermDeletedEvent(String termId, String termName, SecuritySession session )
	{
		sendEvent( termId, termName, 3, new TeamsIdentifier(String.valueOf(30008)), session );
	}
	
	/**
	 * @param termId
	 * @param termName
	 * @param session
	 */
	public static void sendTermUpdatedEvent(String termId, String termName, SecuritySession session )
	{
		sendEvent( termId, termName, 8, new TeamsIdentifier(String.valueOf(80010)), session );
	}
}
