/*
 * Persistence wrapper around a Term that adds its facet id, synonym ring id and preferred term,
 * and keeps the Term's identifier in step with the stored numeric id. setId pushes a new id into
 * the current Term, and setTerm pushes an existing id into a newly set Term, so either order ends
 * with the Term carrying the id.
 */
package com.eldanex.server.vocabulary.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.vocabulary.Term;

import java.io.Serializable;

public class TermEntity implements TeamsEntity, Serializable
{
   private Term _term = null;
   private Long _id = null;
   private Long _facetId = null;
   private Long _synonymRingId = null;
   private String _preferredTerm = null;

   public TermEntity()
   {

   }

   /**
    * Unlike setId and setTerm, this constructor does not copy the id into the term.
    */
   public TermEntity(Term term, Long id, Long facetId, Long synonymRingId, String preferredTerm)
   {
      this._term = term;
      this._id = id;
      this._facetId = facetId;
      this._synonymRingId = synonymRingId;
      this._preferredTerm = preferredTerm;
   }

   /**
    * With no term set, the id is only stored and is applied when setTerm is later called.
    */
   protected void setId(long id)
   {
      this._id = id;
      if (_term!=null)
         _term.setId(new TeamsNumberIdentifier(_id));
   }

   /**
    * Unboxes the stored id, so an id must have been set before this is called.
    */
   protected long getId()
   {
      return _id;
   }

   /**
    * If an id is already stored, the term passed in must be non-null, because its id is
    * overwritten with the stored one.
    */
   protected void setTerm(Term term)
   {
      _term = term;
      if (_id!=null)
         _term.setId(new TeamsNumberIdentifier(_id));
   }

   public Term getTerm()
   {
      return _term;
   }

   /**
    * Reads the identifier from the term rather than the stored id, so a term must be set.
    */
   public TeamsIdentifier getEntityId()
   {
      return _term.getId();
   }

   public Long getFacetId()
   {
      return _facetId;
   }

   protected void setFacetId(Long facetId)
   {
      this._facetId = facetId;
   }

   public Long getSynonymRingId()
   {
      return _synonymRingId;
   }

   public void setSynonymRingId(Long synonymRingId)
   {
      this._synonymRingId = synonymRingId;
   }

   public String getPreferredTerm()
   {
      return _preferredTerm;
   }

   public void setPreferredTerm(String preferredTerm)
   {
      this._preferredTerm = preferredTerm;
   }

} // end class
