/*
 * Imports and exports a thesaurus (a facet) between a line-oriented text format and the JDBC
 * tables facets, terms, nodes and hierarchies. A caller first supplies a connection through
 * setConnection or connectDB, may run init_syntax_check on the text, and then calls importer or
 * exporter. importer reads the facet name, then an indented NT hierarchy, then SYN/UF, USE and RT
 * sections. It inserts rows through addNode, addSynonym and addRelatedTerm, with auto-commit off,
 * committing every 100 non-blank lines. exporter writes the same format back, choosing Oracle or
 * alternative SQL from the DB_TYPE preference read in the constructor. Failures come back as int
 * or boolean codes with a message left in errStr, and pathBase carries per-level path prefixes
 * during an import.
 */
package com.eldanex.server.utils;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.common.utils.BOMSkipUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

public class VocabularyUtils 
{

  private final static Log log = LogFactory.getLog(VocabularyUtils.class);

  /**
   * Used by every SQL helper except updateSN, which takes its connection as a parameter. It must
   * be set through setConnection or connectDB before importer, exporter or any query runs, and
   * importer switches its auto-commit mode while it works.
   */
  protected Connection conn = null;
  protected TPrefJApi prefApi = null;
  /**
   * Message of the most recent failure. importer also overwrites it with progress text such as "L
   * = term" while parsing, so it is meaningful only after a method has returned a failure code.
   */
  protected String errStr = null;

  protected boolean isGUI = false;

  /**
   * Set by importer to the node id allocated for the facet's root term, which is the same value
   * written to facets.root_node_id.
   */
  protected int rootNodeId = 0;
  
  /**
   * When false, exporter writes only the indented NT lines and skips the root scope note, the sort
   * order, the status and all SN lines.
   */
  protected boolean isAllDetails = true;
  
  private DBMgr dbMgr_ = null;
  private String dbUser = null;
  private String dbPwd = null;
  private String dbInst = null;

  /**
   * Read from the COMMON/SERVER/DB_TYPE preference in the constructor, and stays null if that
   * lookup threw. addSynonymForANode compares it with "ORACLE" case-sensitively and exporter
   * ignores case; any other value selects the alternative SQL syntax.
   */
  private String dbType = null;

  /**
   * Per-level path prefixes used while importing the tree. Index 0 holds "", index 1 the escaped
   * facet name, and index n+1 the escaped NTn term joined to its parent's entry by ":". With facet
   * F and NT1 A, index 2 is "A:F", and addNode builds a child node's path from the entry at its
   * own level.
   */
  private Vector<String> pathBase = new Vector<String> ();

	/**
	 * The first character may be anything except ( : % * < >, and the remaining characters
	 * anything except : % * < >. So "a(b" matches while "(ab", "x:y" and the empty string do not.
	 */
	private static final Pattern termNamePattern = Pattern.compile("[^(:%*<>]{1}[^:%*<>]*");

  /**
   * Only loads the database type. A preference failure is logged and leaves dbType null; no
   * connection is opened here.
   */
  public VocabularyUtils()
  {
    try
    {
      prefApi = new TPrefJApi();
      dbType = prefApi.TPrefGetString("COMMON", "SERVER", "DB_TYPE");
    }
    catch( TeamsException ex )
    {
      log.error("DataMover::DataMover: " + ex.toString() );
    }
    
  }

  public Connection getConnection()
  {
    return conn;
  }

  public void setConnection(Connection conn)
  {
    this.conn = conn;
  }

  /**
   * Reconnects with the credentials held in dbUser and dbPwd; the two-argument form describes the
   * return codes.
   */
  public int connectDB()
  {
    return connectDB( this.dbUser, this.dbPwd );
  }

  /**
   * Creates a DBMgr for the credentials, registers the driver, then opens the connection into
   * conn, in that order. The result is -1 when the connection opened and 0 when DBMgr or JDBC
   * threw, so callers must not read 0 as success.
   */
  public int connectDB(String user, String passwd)
  {
    int ireturn = -1;

    try 
    {
      this.dbMgr_ = new DBMgr(user, passwd);

      DBMgr.registerDriver();

      conn = dbMgr_.openDatabase();
    } catch (TeamsException texp) {
      log.error("Error when connecting :" + texp.getMessage());
      ireturn=0;
    }
    catch(SQLException sexp)
    {
      log.error("Error when connecting :" + sexp.getMessage());
      ireturn=0;
    }
    
    return ireturn;
  }

  /**
   * Does nothing unless connectDB has created a DBMgr. The connection passed in is handed to that
   * DBMgr and need not be conn.
   */
  public void closeDatabase(Connection conn ) throws TeamsException
  {
    if (dbMgr_ != null)
    {
      dbMgr_.closeDatabase(conn);
    }
  }

  public void setRootNodeId(int newRootNodeId)
  {
    rootNodeId = newRootNodeId;
  }
  public int getRootNodeId()
  {
    return rootNodeId;
  }
  public String getErrStr()
  {
    return errStr;
  }

  public void setIsAllDetails(boolean newIsAllDetails)
  {
    isAllDetails = newIsAllDetails;
  }

  public boolean getIsAllDetails()
  {
    return isAllDetails;
  }

  /**
   * Doubles every single quote, so O'Neil becomes O''Neil; null and "" both yield "". importer and
   * addNode use it for the path strings stored in nodes.path.
   */
  private String escapeString(String inStr)
  {
    String newStr = "";

    if( inStr == null )
    {
      return "";
    }

    if( inStr.equalsIgnoreCase("") )
    {
      return "";
    }

    for(int i=0; i < inStr.length(); i++)
    {
      if( inStr.substring(i, i +1).equalsIgnoreCase("'") )
      {
        newStr += "''";
      }
      else
      {
        newStr += inStr.substring(i,i+1);
      }
    }
    return newStr;
  }

  /**
   * Counts facets rows whose NAME equals the argument exactly. The result is 0 when the name is
   * free, the count otherwise, and -1 with errStr set on an SQL error; importer treats any nonzero
   * value as a clash.
   */
  private int nameExist(String name)
  {
    String selectStatement = "select count(*) from FACETS where NAME = ?";
    PreparedStatement sql_stmt = null;
    ResultSet sql_rset = null;

    int count = 0;
    
    try 
    {
      sql_stmt = conn.prepareStatement(selectStatement);
      sql_stmt.setString(1, name);

      sql_rset = sql_stmt.executeQuery();

      while( sql_rset.next() )
      {
        count = sql_rset.getInt(1);
      }

    } catch (SQLException ex) {
      log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(2)" +  ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Unable to execute statments (2): " + ex.getErrorCode() +
                          ", " +  ex.getMessage());
      return -1;
    }
    finally {
      try {sql_stmt.close();
        sql_rset.close();}catch(SQLException e){}
    }

    return count;
  }


  /**
   * Draws the next value of the named sequence through DBMgr and narrows it to int. Returns -1
   * with errStr set when DBMgr throws, and every caller checks for a negative result.
   */
  private int getNextSeqId(String seqName)
  {
    try
    {
      return (int)DBMgr.getNextSequence(seqName, conn);
    }
    catch( TeamsException ex )
    {
      log.error("TEAMSLOAD Importer: Unable to create SQL statements(3)! " + ex.getErrorCode() );
      errStr = new String("Cannot create statements(3): " + ex.getErrorCode() +
                          ", " + ex.getMessage() );
      return -1;
    }
  }

  /**
   * Splits the line at its first space and looks only at the first word. The line counts as a
   * leading term unless that word is SYN, USE, UF or RT, ignoring case, so "rt Apple" is not
   * leading while "Green apple" and a bare "Apple" are.
   */
  private boolean isLeadingTerm(String inString)
  {
    StringBuffer levelTokenBuffer = new StringBuffer(inString.length());
    StringBuffer termTokenBuffer = new StringBuffer(inString.length());
    StringBuffer sortOrderTokenBuffer = new StringBuffer(inString.length());
    StringBuffer nodeStatusTokenBuffer = new StringBuffer(inString.length());


    tokenize( levelTokenBuffer, termTokenBuffer,
              sortOrderTokenBuffer, nodeStatusTokenBuffer,
              inString); 

    String levelToken = levelTokenBuffer.toString();
    String termToken = termTokenBuffer.toString();
    String sortOrderToken = sortOrderTokenBuffer.toString();
    String nodeStatusToken = nodeStatusTokenBuffer.toString();
 

    if( levelToken.equalsIgnoreCase("SYN") ||
        levelToken.equalsIgnoreCase("USE") ||
        levelToken.equalsIgnoreCase("UF") ||
        levelToken.equalsIgnoreCase("RT") )
    {
      return false;
    }

    return true;
  }
 
  /**
   * Returns false and logs for null, blank or pattern-violating names, so callers decide whether
   * to throw or continue. For example, "Apple (fruit)" passes but "(Apple)" fails on its leading
   * bracket.
   */
  private boolean validateTermName( String name )
  {
		if( name == null || name.trim().equals("") )
    {
			log.error("Error: The term cannot be blank or null.");
			return false;
		}

		Matcher termNameMatcher = termNamePattern.matcher(name);

		if (!termNameMatcher.matches())
    {
      log.error( "Error: '" + name + "' contains invalid character %, :, *, <, > or a leading (" );
			return false;
		}

    return true;
  }

  /**
   * Looks the name up in terms and reuses the existing id when it is present. Otherwise it draws a
   * TERMS_SEQ id and inserts a new row, so many nodes can share one terms row. Returns the term
   * id, or -1 on a sequence or SQL failure.
   */
  private int addTerm(String termName)
  {
    PreparedStatement sql_stmt = null;
    ResultSet sql_rset = null;

    int status = 0;
    int originalTermId = -1;
    String originalTermName = null;
    boolean isExist = false;

    validateTermName( termName );

    try
    {
      sql_stmt = conn.prepareStatement
        ("select id, name from terms where name = ?");
      sql_stmt.setString(1, termName);

      sql_rset = sql_stmt.executeQuery();

      // If several terms rows share the name, the id and name of the last row read are kept.
      while( sql_rset.next() )
      {
        isExist = true;
        originalTermId = sql_rset.getInt(1);
        originalTermName = sql_rset.getString(2);
      }

      sql_stmt.close();
      sql_rset.close();


      if( ! isExist )
      {
        originalTermId = getNextSeqId("TERMS_SEQ");
        originalTermName = termName;

        if( originalTermId < 0 )
        {
          return -1;
        }

        sql_stmt = conn.prepareStatement
          ("insert into terms (id, name) values(?,?)");
        sql_stmt.setInt(1, originalTermId );
        sql_stmt.setString(2, originalTermName);

        status = sql_stmt.executeUpdate();

        if( status <= 0 )
        {
          return -1;
        }
        else
        {
          sql_stmt.close();
          return originalTermId;
        }
      }
      else
      {
          sql_stmt.close();
          return originalTermId;
      }
    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(7)" +  ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Error when adding a term: " +
                          originalTermName + " " +
                          ex.getErrorCode() +
                          ", " + ex.getMessage());
      return -1;
    }
    finally {
      try { sql_stmt.close();
      sql_rset.close(); } catch( SQLException e ){}
    }
  }

  /**
   * Inserts one node as a preferred term ('Y') with a fresh synonym ring, then links it under
   * parentId with a BT/NT hierarchy row unless parentId is -1. nodeId comes from the caller, and
   * the term row is found or created by addTerm. Returns 1 on success and -1 on any failure, with
   * errStr set when SQL throws.
   */
  private int addNode( int facetId, int parentId, int nodeId, String nodeName,
                       String sortOrder, String nodeStatus, int level)
  {
    PreparedStatement sql_stmt = null;

    int status = 0;

    int termId = -1;

    boolean isExist = false;

    int synonymRingId = 0;
    
    // The root (level 0) stores just its escaped name. A deeper node appends the prefix held at
    // its level, so Apple at level 2 under Fruit in facet Food gets "Apple:Fruit:Food".
    String thisPath = escapeString( nodeName );

    if( level > 0 )
    {
      thisPath = thisPath + ":" + pathBase.elementAt( level );
    }

    // Normalises null sort order and status to "", so the inserts below always bind a non-null
    // string.
    if( sortOrder == null || sortOrder.compareTo("") == 0 )
    {
      sortOrder = "";
    }

    if( nodeStatus == null || nodeStatus.compareTo("") == 0 )
    {
      nodeStatus = "";
    }

    try
    {
      termId = addTerm( nodeName );

      sql_stmt = conn.prepareStatement
        ("insert into nodes (id, facet_id, term_id, term_name, is_prefered_term,"+
         " synonym_ring_id, status, path) values(?,?,?,?,?,?,?,?)");

      if( termId < 0 )
      {
        return -1;
      }

      // Each preferred node starts its own synonym ring; addSynonymForANode later adds
      // non-preferred nodes carrying the same ring id.
      synonymRingId = getNextSeqId("SYN_RING_SEQ");

      if( synonymRingId < 0 )
      {
        return -1;
      }

      sql_stmt.setInt(1, nodeId);
      sql_stmt.setInt(2, facetId);
      sql_stmt.setInt(3, termId);
      sql_stmt.setString(4,nodeName);
      sql_stmt.setString(5,"Y");
      sql_stmt.setInt(6, synonymRingId);
      sql_stmt.setString(7, nodeStatus);
      sql_stmt.setString(8, thisPath);

      status = sql_stmt.executeUpdate();

      if( status > 0 )
      {
        try {sql_stmt.close();}catch(SQLException e){}
      }

      else
      {
        return -1;
      }
      
      // The facet root is added with parentId -1 and so gets no hierarchy row;
      // isTermInBTNTHierarchy recognises it through facets.root_node_id instead.
      if( parentId != -1 )
      {
        try
        {
          sql_stmt = conn.prepareStatement
            ("insert into hierarchies (child_node_id, parent_node_id, word_relation, sort_order) "+
             " values(?,?,?,?)");

          sql_stmt.setInt(1, nodeId);
          sql_stmt.setInt(2, parentId);
          // BT/NT marks a broader/narrower edge. isTermInBTNTHierarchy and the exporter's tree
          // queries select only rows with this value.
          sql_stmt.setString(3, "BT/NT");
          sql_stmt.setString(4, sortOrder );

          status = sql_stmt.executeUpdate();

          if( status > 0 )
          {
            sql_stmt.close();
            return 1;
          }
          else
          {
            return -1;
          }
        }
        catch(SQLException ex)
        {
          log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(10)" +  ex.getErrorCode() +
                    ", " + ex.getMessage() );
          errStr = new String("Error when inserting hierarchies: child_node_id: " +
                              nodeId + ", parent_node_id:" + parentId + " " +
                              ex.getErrorCode() +
                              ", " + ex.getMessage());
          return -1;
        }
      }
      else
      {
        return 1;
      }
    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(9)" +  ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Error when inserting node: " +
                          nodeName + ":" +
                          ex.getErrorCode() +
                          ", " + ex.getMessage());
      return -1;
    }
    finally {
      try {sql_stmt.close();}catch(SQLException e){}
    }
  }

  /**
   * Decides whether synTerm may become a synonym of leadTerm within the facet. It is rejected when
   * either term is null, when both are equal, when synTerm is already a preferred node, or when
   * synTerm already sits in a ring led by a different preferred term. A term that is new to the
   * facet is accepted.
   */
  private boolean isValidSynonym(int facetId, String leadTerm, String synTerm)
  {
    int status = 0;

    ResultSet sql_rset = null;
    PreparedStatement sql_stmt = null;
    String sql_str = null;

    Vector nodeList = new Vector(10, 10);

    nodeStuff tmpNodeStuff = new nodeStuff();

    boolean isValidSyn = true;

    if( leadTerm == null || synTerm == null )
    {
      return false;
    }

    if( leadTerm.equals(synTerm) )
    {
      return false;
    }

    sql_str =
      "select id, facet_id, term_id, term_name, is_prefered_term, synonym_ring_id, path"+
      " from nodes where facet_id = ? and term_name = ?";

    try
    {
      sql_stmt = conn.prepareStatement(sql_str);
      sql_stmt.setInt(1, facetId);
      sql_stmt.setString(2, synTerm);
      sql_rset = sql_stmt.executeQuery();

      while( sql_rset.next() )
      {
        tmpNodeStuff = new nodeStuff();

        tmpNodeStuff.id = sql_rset.getInt(1);
        tmpNodeStuff.facetId = sql_rset.getInt(2);
        tmpNodeStuff.termId = sql_rset.getInt(3);
        tmpNodeStuff.termName = sql_rset.getString(4);
        tmpNodeStuff.isPreferedTerm = sql_rset.getString(5);
        tmpNodeStuff.synonymRingId = sql_rset.getInt(6);
        tmpNodeStuff.path = sql_rset.getString(7);
        
        nodeList.addElement( tmpNodeStuff );
      }
    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(12)" +  ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Error when validating Sysnonym: " +
                          synTerm + " " +
                          ex.getErrorCode() +
                          ", " + ex.getMessage());
      return false;
    }
    finally {
      try {sql_rset.close();sql_stmt.close();}catch(SQLException e){}
    }
      
    // A term that no node in the facet uses yet may always become a synonym.
    if( nodeList.size() == 0 )
    {
      return true;
    }

    boolean isPrefTerm = false;
    int k = 0;
    // The loop stops at the first preferred match, and k keeps that index so its path can be
    // reported below.
    for( k = 0; k < nodeList.size(); k++ )
    {
      
      if( ((nodeStuff)nodeList.elementAt(k)).isPreferedTerm.equals("Y") )
      {
        isPrefTerm = true;
        break;
      }
    }

    // An existing preferred node with this name blocks the synonym. errStr is filled only when
    // that node has a path; otherwise false is returned with errStr unchanged.
    if( isPrefTerm )
    {
      if(((nodeStuff)nodeList.elementAt(k)).path != null )
      {
        errStr = new String( "Synonym term: " + synTerm + " is already used in this Theasure: "+
                             ((nodeStuff)nodeList.elementAt(k)).path );
        return false;
      }
      else
      {
        return false;
      }
    }
    else
    {
      // Here synTerm exists only as a non-preferred node. The query fetches the preferred nodes of
      // every ring that already holds it, and the synonym is accepted only if all of them are
      // named leadTerm. If Pome already hangs off Apple, adding it again under Apple passes, but
      // adding it under Pear fails.
      sql_str =
        "select id, term_name, path"+
        " from nodes where is_prefered_term = 'Y' and synonym_ring_id in "+
        "(select synonym_ring_id from nodes where term_name =? and facet_id = ? )";

      isValidSyn = true;

      try
      {
        sql_stmt = conn.prepareStatement( sql_str );
        sql_stmt.setString(1, synTerm);
        sql_stmt.setInt(2, facetId);

        sql_rset = sql_stmt.executeQuery();

        while( sql_rset.next() )
        {
          tmpNodeStuff = new nodeStuff();

          tmpNodeStuff.id = sql_rset.getInt(1);
          tmpNodeStuff.termName = sql_rset.getString(2);
          tmpNodeStuff.path = sql_rset.getString(3);

          if( ! leadTerm.equals( tmpNodeStuff.termName) )
          {
            errStr = new String("Synonym: " + synTerm + "is already used by " +
                                tmpNodeStuff.termName +
                                " at " + tmpNodeStuff.path);
            
            isValidSyn = false;
            
            break;
          }
        }
        sql_rset.close();
        sql_stmt.close();
        
        return isValidSyn;
      }
      catch(SQLException ex)
      {
        log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(14)" +  ex.getErrorCode() +
                  ", " + ex.getMessage() );
        errStr = new String("Error when validating Sysnonym: " +
                            synTerm + " " +
                            ex.getErrorCode() +
                            ", " + ex.getMessage());
        return false;
      }
      finally {
        try {sql_rset.close();sql_stmt.close();}catch(SQLException e){}
      }
    }
  }
    
      
  /**
   * Adds synTerm to one synonym ring unless the ring already holds it. Returns 0 when the synonym
   * is already present and the number of inserted rows for a new entry. Returns -1 with errStr set
   * when the count is unreadable, the synonym is duplicated, or an id, term or insert fails.
   */
  private int addSynonymForANode(int facetId, int nodeId, int synonymRingId,
                              String synTerm)
  {
    PreparedStatement sql_stmt = null;
    ResultSet sql_rset = null;

    // Starts at -1, so a count query that returns no row is reported as an unreadable thesaurus
    // rather than as zero.
    int rowCount = -1;

    int termId = -1;

    boolean isExist = false;

    try
    {
      sql_stmt = conn.prepareStatement
        ("select count(*) from nodes where "+
         "synonym_ring_id =? and term_name = ? and facet_id = ?");

      sql_stmt.setInt(1, synonymRingId);
      sql_stmt.setString(2, synTerm);
      sql_stmt.setInt(3, facetId);
      
      sql_rset = sql_stmt.executeQuery();

      while( sql_rset.next() )
      {
        rowCount = sql_rset.getInt(1);
      }

      sql_rset.close();
      sql_stmt.close();

      if( rowCount < 0 )
      {
        errStr = new String("Cannot read Thesaurus");
        return -1;
      }
      else if( rowCount > 1 )
      {
        // More than one matching row means the ring already holds this synonym twice, which is
        // treated as an error.
        errStr = new String("Duplicated synonym: " + synTerm + " defined for a term");
        return -1;
      }
      else if( rowCount == 1 )
      {
        // The synonym is already in this ring, so nothing is inserted and 0 is added to
        // addSynonym's total.
        return 0;
      }
      else if ( rowCount == 0 )
      {
        // The new synonym node gets its own NODES_SEQ id, while its terms row is shared through
        // addTerm with any other node of that name.
        int newNodeId = getNextSeqId("NODES_SEQ");
        if( newNodeId < 0 )
        {
          errStr = new String("Cannot get node id");
          return -1;
        }

        termId = addTerm( synTerm );

        if( termId < 0 )
        {
          errStr = new String("Cannot get term id");
          return -1;
        }

        String sql_str = null;

        // The insert copies one row per preferred node of the ring, prefixing "(synonym)" to that
        // node's path: concat on Oracle and the + operator otherwise. For synonym Pome and lead
        // path "Apple:Fruit:Food" the stored path is "(Pome)Apple:Fruit:Food"; the ring gets one
        // preferred node from addNode, so one row is expected.
        if (dbType.equals("ORACLE")) {
            sql_str = "insert into nodes "+
              " (id, facet_id, term_id, term_name, is_prefered_term, synonym_ring_id, path) "+
              " select ?,?,?,?,?,?,concat(?,path) "+
              "from nodes where is_prefered_term = 'Y' and synonym_ring_id = ?";
        } else {
            sql_str = "insert into nodes "+
              " (id, facet_id, term_id, term_name, is_prefered_term, synonym_ring_id, path) "+
              " select ?,?,?,?,?,?,?+path "+
              "from nodes where is_prefered_term = 'Y' and synonym_ring_id = ?";
        }

        sql_stmt = conn.prepareStatement(sql_str);

        sql_stmt.setInt(1, newNodeId);
        sql_stmt.setInt(2, facetId);
        sql_stmt.setInt(3, termId);
        sql_stmt.setString(4, synTerm);
        // 'N' marks a non-preferred node. isValidSynonym and the exporter's synonym queries
        // distinguish synonyms by this flag.
        sql_stmt.setString(5, "N");
        sql_stmt.setInt(6, synonymRingId);
        sql_stmt.setString(7, "("+synTerm+")");
        sql_stmt.setInt(8, synonymRingId);

        log.debug("synonym sql is: " + sql_str);

        int status = sql_stmt.executeUpdate();

        if( status > 0 )
        {
          sql_rset.close();
          sql_stmt.close();
          return status;
        }
        else
        {
          return -1;
        }
          

      }
      else
      {
        return -1;
      }
    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(17)" +  ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Error when inserting synonym:" +
                          synTerm + " because of: " +
                          ex.getErrorCode() +
                          ", " + ex.getMessage());
      return -1;
    }
    finally {
      try {sql_rset.close();sql_stmt.close();}catch(Exception e){}
    }
  }

  /**
   * Validates first with isValidSynonym and returns -1 on rejection. It then attaches synTerm to
   * the ring of every preferred node named leadTerm in the facet and returns the summed insert
   * count. A count of 0 means the lead term had no preferred node or the synonym was already
   * present everywhere.
   */
  private int addSynonym(int facetId, String leadTerm, String synTerm)
  {
    int status = 0;
    int rowCount = 0;

    ResultSet sql_rset = null;
    PreparedStatement sql_stmt = null;
    String sql_str = null;

    if( isValidSynonym(facetId, leadTerm, synTerm))
    {
      //Create a synonym ring node

      int rowInserted = 0;

      int nodeId = 0;
      int synonymRingId = 0;
      
      sql_str = "select id, synonym_ring_id from nodes where term_name = ? "+
        " and is_prefered_term = 'Y' and facet_id = ?";

      try{

        sql_stmt = conn.prepareStatement( sql_str );
        sql_stmt.setString(1, leadTerm);
        sql_stmt.setInt(2, facetId);
        
        sql_rset = sql_stmt.executeQuery();

        // A lead term may occur at several places in the hierarchy, and each of its preferred
        // nodes gets the synonym in its own ring. The first failing node ends the loop with -1,
        // leaving earlier inserts to the caller's rollback.
        while( sql_rset.next() )
        {
          nodeId = sql_rset.getInt(1);
          synonymRingId = sql_rset.getInt(2);

          rowInserted = 0;

          rowInserted = addSynonymForANode( facetId, nodeId, synonymRingId, synTerm );

          if( rowInserted < 0 )
          {
            return -1;
          }
          else
          {
            rowCount += rowInserted;
          }
        }
        sql_rset.close();
        sql_stmt.close();
      }
      catch(SQLException ex)
      {
        log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(20)" +  ex.getErrorCode() +
                  ", " + ex.getMessage() );
        errStr = new String("Error when creating sysnonyms for terms:" +
                            ex.getErrorCode() +
                            ", " + ex.getMessage());
        return -1;
      }finally {
        try {sql_rset.close();sql_stmt.close();}catch(Exception e){}
      
      }

    }
    else
    {
      return -1;
    }
    
    return rowCount;
  }
  
  /**
   * Links every node named leadTerm to every node named rtTerm in the facet with an RT hierarchy
   * row, skipping pairs already related in either direction. Returns the number of rows inserted,
   * 0 when either term is absent, and -1 on self-relation or SQL errors.
   */
  private int addRelatedTerm(int facetId, String leadTerm, String rtTerm)
  {
    int status = 0;
    int rowCount = 0;

    int rowInserted = 0;

    PreparedStatement sql_stmt_lead = null;
    PreparedStatement sql_stmt_rt = null;
    PreparedStatement sql_stmt_check = null;
    PreparedStatement sql_stmt_insert = null;

    ResultSet sql_rset_lead = null;
    ResultSet sql_rset_rt = null;
    ResultSet sql_rset_check = null;
    ResultSet sql_rset_insert = null;

    // Checked before any query, so a term is never related to itself.
    if( leadTerm.equals( rtTerm  ) )
    {
      errStr = new String("Cannot related a term to itself");
      return -1;
    }
    
    try
    {
      sql_stmt_lead = conn.prepareStatement("select id from nodes where term_name = ?  and facet_id = ?");
      sql_stmt_rt = conn.prepareStatement("select id from nodes where term_name = ? and facet_id = ?");
      sql_stmt_check = conn.prepareStatement("select count(*) from hierarchies where "+
                                             "((child_node_id =? and parent_node_id =? )  "+
                                             "or (child_node_id =? and parent_node_id = ?)) "+
                                             " and word_relation = 'RT'");
      sql_stmt_insert = conn.prepareStatement
        ("insert into hierarchies (child_node_id, parent_node_id, word_relation) values (?,?,'RT')");

      sql_stmt_lead.setString(1, leadTerm);
      sql_stmt_lead.setInt(2, facetId);
      
      sql_rset_lead = sql_stmt_lead.executeQuery();

      int leadId = 0;
      int rtId = 0;

      // The nested loops form the cross product of matches. For example, two nodes named after the
      // lead term and one related node, with no existing links, produce two inserts.
      while( sql_rset_lead.next() )
      {
        leadId = sql_rset_lead.getInt(1);

        sql_stmt_rt.setString(1, rtTerm);
        sql_stmt_rt.setInt(2, facetId);

        sql_rset_rt = sql_stmt_rt.executeQuery();

        while( sql_rset_rt.next() )
        {
          rtId = sql_rset_rt.getInt(1);

          // The same statement checks both orientations, so an RT row already stored as rt→lead
          // also suppresses a new lead→rt row.
          sql_stmt_check.setInt(1, leadId);
          sql_stmt_check.setInt(2, rtId);
          sql_stmt_check.setInt(3, rtId);
          sql_stmt_check.setInt(4, leadId);

          sql_rset_check = sql_stmt_check.executeQuery();


          rowCount = 0;
          while( sql_rset_check.next() )
          {
            rowCount = sql_rset_check.getInt(1);

            if( rowCount == 0 )
            {
              // The lead node goes into child_node_id and the related node into parent_node_id;
              // exporter groups RT output by parent_node_id.
              sql_stmt_insert.setInt(1, leadId);
              sql_stmt_insert.setInt(2, rtId);
              
              status = sql_stmt_insert.executeUpdate();
              
              if( status < 0 )
              {
                 errStr = new String( "Error when inserting related term" );
                 return -1;
              }
              rowInserted++;
            }
          }
        }
      }
      sql_rset_lead.close();
      sql_rset_rt.close();
      sql_rset_check.close();
      sql_stmt_lead.close();
      sql_stmt_rt.close();
      sql_stmt_check.close();
      sql_stmt_insert.close();

      return rowInserted;
    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to execute SQL statements(22)! " +
                ex.getErrorCode() +
                ", " + ex.getMessage());
      errStr = new String("Error when inserting related terms: " +
                          ex.getErrorCode() +
                          ", " + ex.getMessage() );
      return -1;
    }
    finally {
      try {
      	sql_rset_lead.close();
      	sql_rset_rt.close();
      	sql_rset_check.close();
      	sql_stmt_lead.close();
      	sql_stmt_rt.close();
      	sql_stmt_check.close();
      	sql_stmt_insert.close();} catch(Exception e){}
      
    }
  }

  /**
   * Deletes the facets row whose root_node_id matches and commits at once, independent of
   * importer's transaction. Returns 0, or -1 with errStr set when SQL throws.
   */
  public int deleteFacet(int rootNodeId)
  {
    PreparedStatement sql_stmt_facet = null;

    try
    {
      sql_stmt_facet = conn.prepareStatement
        ("delete from facets where root_node_id = ?" );

      sql_stmt_facet.setInt(1, rootNodeId );

      log.info("Delete facet : Root Node Id =" + rootNodeId);

      sql_stmt_facet.executeUpdate();
      conn.commit();

      sql_stmt_facet.close();
      return 0;

    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to create SQL statements(23)! " +
                ex.getErrorCode() +
                ex.getMessage() );
      errStr = new String("Error when deleting thesaurus: " +
                          ex.getErrorCode() + ", " + ex.getMessage() );
      return -1;
    }finally {
      try {sql_stmt_facet.close();}catch(SQLException e){}
    }
 
  }
  
  /**
   * Delegates path recomputation to the stored procedure update_nod_path, starting from the given
   * node id. Returns 0, or -1 with errStr set when the call fails.
   */
  public int updateNodePath( int startNodeId )
  {
    CallableStatement sql_stmt_update = null;

    try
    {
      log.info("Updating node paths....  This might take a while.");
      log.info("Update paths : Root Node Id =" + rootNodeId);

      sql_stmt_update = conn.prepareCall("{call update_nod_path(?)}");

      sql_stmt_update.setInt(1, startNodeId);

      sql_stmt_update.executeUpdate();
      
      log.info("Done updating node paths.");
      return 0;

    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to create SQL statements(24)! " +
                ex.getErrorCode() +
                ex.getMessage() );
      errStr = new String("Error when updating thesaurus: " +
                          ex.getErrorCode() + ", " + ex.getMessage() );
      return -1;
    }finally {
      try {sql_stmt_update.close();}catch(Exception e){}
    }
 
  }

  /**
   * True when candTerm is a tree term of the facet: either a child in some BT/NT row, or the
   * facet's root term. False when the facet or its root id is missing, and also on SQL errors
   * (with errStr set), so callers cannot tell an error from absence.
   */
  private boolean isTermInBTNTHierarchy (int facetId, String candTerm )
  {
    int rowCount1 = 0;
    int rowCount2 = 0;
    
    // This local shadows the rootNodeId field, and the method never touches the field.
    int rootNodeId = -1;
    
    int rootNodeCount = 0;
    PreparedStatement sql_stmt_exist = null;
    PreparedStatement sql_stmt_rootId = null;
    PreparedStatement sql_stmt_count1 = null;
    PreparedStatement sql_stmt_count2 = null;

    ResultSet sql_rset_exist = null;
    ResultSet sql_rset_rootId = null;
    ResultSet sql_rset_count1 = null;
    ResultSet sql_rset_count2 = null;
    
    try
    {
      sql_stmt_exist = conn.prepareStatement("select count(*) from facets where id = ?");

      sql_stmt_rootId = conn.prepareStatement
        ("select root_node_id from facets where id = ?");
      
      // Counts nodes of the facet with this name that appear as the child of a BT/NT edge, which
      // covers every imported non-root node.
      sql_stmt_count1 =
        conn.prepareStatement("select count(*) from nodes n, hierarchies  h "+
                              "where word_relation = 'BT/NT' and n.id = h.child_node_id "+
                              "and n.term_name = ? and n.facet_id = ?");
      
      // The root term has no parent edge, so it is matched separately by its node id from
      // facets.root_node_id.
      sql_stmt_count2 = conn.prepareStatement
        ("select count(*) from nodes where id = ? and term_name = ?");

      sql_stmt_exist.setInt(1, facetId);

      sql_rset_exist = sql_stmt_exist.executeQuery();

      rootNodeCount = 0;

      while( sql_rset_exist.next() )
      {
        rootNodeCount = sql_rset_exist.getInt(1);
      }

      if( rootNodeCount <= 0 )
      {
        return false;
      }

      rootNodeId = -1;

      if( rootNodeCount > 0 )
      {
        sql_stmt_rootId.setInt(1, facetId);

        sql_rset_rootId = sql_stmt_rootId.executeQuery();

        while( sql_rset_rootId.next() )
        {
          rootNodeId = sql_rset_rootId.getInt(1);
        }
      }

      if( rootNodeId < 0 )
      {
        return false;
      }
      
      sql_stmt_count1.setString(1, candTerm);
      sql_stmt_count1.setInt(2, facetId);
     
      sql_rset_count1 = sql_stmt_count1.executeQuery();

      rowCount1 = 0;
      while( sql_rset_count1.next() )
      {
        rowCount1 =  sql_rset_count1.getInt(1);
      }

      sql_stmt_count2.setInt(1, rootNodeId);
      sql_stmt_count2.setString(2, candTerm);

      sql_rset_count2 = sql_stmt_count2.executeQuery();

      rowCount2 = 0;
      while( sql_rset_count2.next() )
      {
        rowCount2 =  sql_rset_count2.getInt(1);
      }
      
      // For example, the facet's root term gives rowCount1 = 0 and rowCount2 = 1, so the result is
      // true; a term that appears only as a synonym gives 0 + 0, so the result is false.
      if (( rowCount1 + rowCount2 ) > 0 )
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch(SQLException ex)
    {
      log.error("TEAMSLOAD Importer: Unable to execute SQL statements!(26)" +  ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Error when trying to determine a term is already exist in the thesaurus:" +
                          ex.getErrorCode() +
                          ", " + ex.getMessage());
      return false;
    }
    finally {
      try {
        sql_rset_rootId.close();
        sql_stmt_rootId.close();
        sql_rset_count2.close();
        sql_stmt_count2.close();
        sql_rset_count1.close();
        sql_stmt_count1.close();
        sql_rset_exist.close();
        sql_stmt_exist.close();} catch(Exception e){}
    }
     
    
  }
      

  /**
   * Writes a scope note into nodes.descr for the node id given, on the connection passed in. It
   * must update exactly one row; otherwise, or on SQL errors, it returns -1 with errStr set.
   */
  private int updateSN(Connection lconn, int termId, String scopenotes)
  {
    PreparedStatement sql_stmt = null;
    int rowCount = 0;

    try
    {
      log.debug("Updating scope notes: node_id =" + termId + " SN =" + scopenotes);
      // Keeps at most the first 2000 characters, so a 2500-character note is stored as its first
      // 2000 and a 300-character note unchanged.
      scopenotes = scopenotes.substring( 0, ( ( scopenotes.length() > 2000 ) ? 2000 : scopenotes.length() ));
      sql_stmt = lconn.prepareStatement
        (" update nodes  set descr = ? " +
         " where id = ?");

      sql_stmt.setString(1, scopenotes);
      sql_stmt.setInt(2, termId);
      
      rowCount = sql_stmt.executeUpdate();

      if( rowCount != 1 )
      {
        errStr  = new String("Error when updating scope notes");
        return -1;
      }
      else
      {
        sql_stmt.close();
        return 0;
      }
    }
    catch( SQLException ex )
    {
      log.error("TEAMSLOAD Importer: Unable to update scope notes <node_id =" +
                termId + " SN =" + scopenotes + " > (28)! " + ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Error when updating scope notes: " + ex.getErrorCode() + ", " +
                          ex.getMessage());
      return -1;
    }
    finally {
      try {sql_stmt.close();}catch(Exception e){}
    }
  }
  
  /**
   * Pre-validates the import text line by line without touching the database and throws
   * BaseTeamsException at the first bad line. The first non-blank line is the facet name, then NT
   * hierarchy lines, then lead and keyword lines of the later sections. Returns true when every
   * line passes.
   */
  public boolean init_syntax_check(String inString) throws BaseTeamsException
  {
    BufferedReader xReaderIn = null;
    
    // Both getBytes and InputStreamReader use the platform default charset here, unlike importer,
    // which handles byte-order marks and explicit encodings.
    InputStream inStream = new ByteArrayInputStream(inString.getBytes());

    xReaderIn = new
      BufferedReader(
      new InputStreamReader(inStream));

    try
    {
      boolean bGotFacetName = false;
      boolean bFinishedHierarchy = false;
      int iLineNum = 0;
  
      String sLine = xReaderIn.readLine();

      while( sLine != null )
      {
        iLineNum++;
        log.debug(iLineNum + ": [" + sLine + "]");
               
        sLine = sLine.trim();

        if( ! sLine.equalsIgnoreCase("") )
        {
          if (!bGotFacetName) 
          {
            // First pass is the facet name
            log.debug( "Validating facet name = '" + sLine + "'" );
            if (!validateTermName(sLine))
            {
              log.error("Error: Bad facet name in line " + iLineNum + ": \"" + sLine + "\"");
              throw new BaseTeamsException("", "Error: Bad facet name in line ");
            }
  
            bGotFacetName = true;
          } 
          else if (!bFinishedHierarchy) 
          {
            // First part of the file is the hierarchy
            int iFoundAt = sLine.indexOf(" ");
            String sLevelIndicator;
            if (iFoundAt != -1)
            {
              sLevelIndicator = sLine.substring(0, iFoundAt);  
            }
            else
            {
              sLevelIndicator = sLine;
            }
            
            // SN lines inside the hierarchy are skipped without any check.
            if (!sLevelIndicator.equals("SN")) 
            {
              if (sLevelIndicator.startsWith("NT")) 
              {
                if (iFoundAt == -1) 
                {
                  log.error("Error: Need a term in line " + iLineNum + ": \"" + sLine + "\"");
                  throw new BaseTeamsException("", "Error: Need a term in line ");
                }
                
                int iEndTermAt = sLine.length() -1;
                int iFoundBarAt = sLine.indexOf("|");
                if (iFoundBarAt != -1) 
                {
                  // A bar before the first space, as in "NT1|x y", cannot separate term from sort
                  // order and is rejected.
                  if (iFoundBarAt < iFoundAt) 
                  {
                    log.error("Error: Strange placement of '|' in line " + iLineNum + ": \"" + sLine + "\"");
                    throw new BaseTeamsException("", "Error: Strange placement of '|' in line ");
                  }
                  
                  // The term ends before the first bar, so "NT2 Apple | 3 | A" yields "Apple".
                  iEndTermAt = iFoundBarAt - 1;
                }
                
                String sTerm = sLine.substring(iFoundAt + 1, iEndTermAt + 1);
                sTerm = sTerm.trim();
                if (iFoundAt == -1 || sTerm.equalsIgnoreCase(""))
                {
                  log.error("Error: Need a term in line " + iLineNum + ": \"" + sLine + "\"");
                  throw new BaseTeamsException("", "Error: Need a term in line ");
                }
                
                log.debug("Validating sTerm = '" + sTerm+"'");
                if (!validateTermName(sTerm)) 
                {
                  log.error("Error: Bad term in line " + iLineNum + ": \"" + sLine + "\"");
                  throw new BaseTeamsException("", "Error: Bad term in line ");
                }
              } 
              else 
              {
                // The first line whose first word is neither SN nor starts with NT ends the
                // hierarchy. Because the check below runs in the same iteration, that line is
                // itself validated as a section line.
                bFinishedHierarchy = true;
                log.debug("***** End of Hierarchy at line " + iLineNum + ". *****");
              }
            }
          }
  
          if (bFinishedHierarchy) 
          {
            // A lead line is validated whole. A SYN, USE, UF or RT line needs a space and has the
            // rest validated, so "SYN Pome" checks "Pome" while a bare "RT" fails.
            if (isLeadingTerm(sLine)) 
            {
                log.debug("Validating sTerm = '" + sLine+"'");
                if (!validateTermName(sLine))
                {  
                  log.error("Error: Bad term in line " + iLineNum + ": \"" + sLine + "\"");
                  throw new BaseTeamsException("", "Error: Bad term in line ");
                }
            }
            else
            {
              int iFoundAt = sLine.indexOf(" ");
              if (iFoundAt == -1)
              {
                log.error("Error: Need a term in line " + iLineNum + ": \"" + sLine + "\"");
                throw new BaseTeamsException("", "Error: Need a term in line ");
              }
    
              String sTerm = sLine.substring(iFoundAt + 1, sLine.length());
              sTerm = sTerm.trim();
    
              log.debug("Validating sTerm = '" + sTerm+"'");
              if (!validateTermName(sTerm))
              { 
                log.error("Error: Bad term in line " + iLineNum + ": \"" + sLine + "\"");
                throw new BaseTeamsException("", "Error: Bad term in line ");
              }
            }
          } //end ( bFinishedHierarchy )
        } //end if is not EMPTY
        
        sLine = xReaderIn.readLine();
      } //end while
    }
    catch( IOException io )
    {
      errStr = new String( "IO Exception:" + io.toString());
      log.error( errStr );
      throw new BaseTeamsException( "", errStr );
    }
    
    log.info("Initial syntax check passed!");
    return true;
  }

  /**
   * Parses inString into a new facet and returns 0 on success, -2 when the input has no non-blank
   * lines or the facet name exists, and -1 otherwise, with errStr set on most paths. The tree
   * section builds nodes and hierarchy edges; the syn, use and rt sections follow. The reader is
   * rewound with mark and reset to hand a line from one section to the next.
   */
  public int importer( String OldTname, String sTdest, String inString )
  {
    BufferedReader readerIn = null;
    String singleLine = new String("");

    String levelToken = null;           //L
    String termToken = null;            //NT, SA
    String sortOrderToken = null;       //Sort Order
    String nodeStatusToken = null;      //Node Status
    String section = null;
  
    // parentIdStack holds the node ids on the current root-to-leaf path, so the entry at depth n
    // is the most recent node of level n and the top receives pending scope notes. parentNameStack
    // is pushed and popped in step with it.
    Stack parentIdStack = new Stack();
    Stack parentNameStack  = new Stack();

    int lineCounter = 0;
    int facetId = 0;
    int currentLevel = 0;
    int newLevel = 0;
    int rowCount = 0;

    boolean isTopTerm = true;

    int termId = 0 ;
      
    Object dummyObj = null;
    
    boolean isError = false;

    StringBuffer levelTokenBuffer = null;
    StringBuffer termTokenBuffer = null;
    StringBuffer sortOrderTokenBuffer = null;
    StringBuffer nodeStatusTokenBuffer = null;

    boolean previousIsAutoCommit = true;

    // Accumulated text of SN lines not yet written; it is flushed to the node on top of
    // parentIdStack before the next node is added or the tree section ends.
    String snstr="";

    log.debug( "TEAMS Importer: start importing..." );
    log.info( "Importing..." );

    try 
    {
      // The previous mode is remembered so every exit that commits or rolls back here can restore
      // it.
      previousIsAutoCommit = conn.getAutoCommit();
      conn.setAutoCommit(false);
    }catch( SQLException ex )
    {
      log.error("TEAMSLOAD Importer: Unable to alter transaction isolation level(29)! " +
                ex.getErrorCode() );
      errStr = new String("Unable to alter transaction isolation level(29)! " +
                            ex.getErrorCode() +
                            ", " + ex.getMessage() );
      return -1;
    }

    log.info("Start reading import file...");

    try
    {
      // BOMSkipUtil inspects the raw bytes for a byte-order mark. The stream is then rebuilt from
      // the UTF-8 bytes of the string, getUnRead bytes are skipped, and the text is decoded with
      // the reported encoding, or UTF-8 when none is reported.
      BOMSkipUtil bomSkipUtil = new BOMSkipUtil();
      InputStream inStream = new ByteArrayInputStream(inString.getBytes());
      bomSkipUtil.init(inStream);
      int unRead = bomSkipUtil.getUnRead();
      String encoding = bomSkipUtil.getEncoding();

      log.info("encoding <---> " + encoding);

      inStream = new ByteArrayInputStream(inString.getBytes("UTF-8"));
      if(unRead != 0 )
      {
        inStream.skip(unRead);
      }

      if( encoding == null ) 
      {
          readerIn = new
            BufferedReader(
            new InputStreamReader(inStream, "UTF-8"));
      } else  {
          readerIn = new
            BufferedReader(
            new InputStreamReader(inStream, encoding));
      }
    }
    catch( FileNotFoundException ex )
    {
      log.error("File not found:" + ex.toString() );
      errStr = new String("Unable to open InputStream: ");
      return -1;
    }
    catch( Exception e )
    {
      log.error("File not found:" + e.toString() );
      errStr = new String("Unable to open InputStream: ");
      return -1;
    }

    //Import tree structure
    lineCounter = 0;

    try
    {
      PreparedStatement sql_stmt = conn.prepareStatement
        ("Insert into facets (id, name, root_node_id, is_locked) values (?,?,?, 'N')");

      section = "tree";

      while( section.equals("tree") )
      {
        // Each read is preceded by a mark, so a line belonging to the next section can be pushed
        // back with reset; this only works if fewer than 4096 characters are read after the mark.
        readerIn.mark(4096);
        singleLine = readerIn.readLine();

        if( singleLine == null )
        {
          // lineCounter counts only non-blank lines, so input consisting only of blank lines
          // reaches end of input with 0 and is refused with -2.
          if (lineCounter == 0) 
          {
            errStr = new String("Import of empty file is not permissible");
            return -2;
          }

          // A scope note still pending at end of input belongs to the last node added.
          if( ! snstr.equalsIgnoreCase("") && !parentIdStack.empty())
          {
            int parentId = ((Integer)parentIdStack.peek()).intValue();
            int status = updateSN(conn, parentId , snstr);
            snstr = "";

            if( status < 0 )
            {
              errStr = new String("Error when creating thesaurus terms");
              isError = true;
              break;
            }
          }

          section = "end";
          break;
        }

        singleLine = singleLine.trim();
        if( singleLine.equalsIgnoreCase("") )
        {
          continue;
        }
        else
        {
          lineCounter++;
        }

        // Commits every 100 non-blank lines; the same counter runs through all sections, so
        // earlier batches stay committed even if a later line rolls back.
        if( lineCounter % 100 == 0 )
        {
          try {
            conn.commit();
            log.info("Commiting : " + lineCounter + " records.");

          } catch (SQLException ex) {
            log.error("TEAMSLOAD Importer: Error when commiting changes to the thesaurus (30)! " +
                      ex.getErrorCode() +
                      ", " + ex.getMessage() );
            errStr = new String("Error when commiting changes to the thesaurus: " +
                                ex.getErrorCode() +
                                ", " + ex.getMessage() );
            return -1;
          }
        }

        if( isTopTerm )
        {
          levelToken = singleLine.trim();
          log.info( "L = " + levelToken);

          log.debug( "sTname (facet) = " + levelToken );

          // Seeds pathBase for level 0 (empty) and level 1 (the escaped facet name) before any NT
          // line is read.
          pathBase.insertElementAt( "", 0 );
          log.debug("inserted 0:" + pathBase.elementAt(0));
          
          pathBase.insertElementAt( escapeString(levelToken), 1 );
          log.debug("inserted 1:" + pathBase.elementAt(1));
          //adding a new facet
          if( nameExist( levelToken ) != 0 )
          {
            errStr = new String("Thesaurus name: " + levelToken + " already exists");
            return -2;
          }

          // The facet row needs both its own id and the id of its root node, which is allocated
          // before the node exists.
          facetId = getNextSeqId("FACETS_SEQ");
          
          if( facetId < 0 )
          {
            errStr = new String("Error when getting unique id for thesaurus name");
            return -1;
          }

          termId = getNextSeqId("NODES_SEQ");

          if( termId < 0 )
          {
            errStr = new String("Error when getting unique id for thesaurus term name");
            return -1;
          }

          try
          {
            // The facets row points at the root node id before addNode inserts that node; both
            // rows sit in the same uncommitted transaction.
            sql_stmt.setInt(1, facetId);
            sql_stmt.setString(2, levelToken);
            sql_stmt.setInt(3, termId );
            
            rowCount = sql_stmt.executeUpdate();

            if( rowCount != 1 )
            {
              errStr = new String( "Error when inserting thesaurus");
              conn.rollback();
              conn.setAutoCommit(previousIsAutoCommit);
              return -1;
            }
            else
            {
              sql_stmt.close();
              setRootNodeId( termId );
            }
          }
          catch(SQLException ex)
          {
            log.error("TEAMSLOAD Importer: Unable to insert facets (15)! " +
                      ex.getErrorCode() );
            errStr = new String("Error when inserting thesaurus");
            return -1;
          }

          // The root node uses the facet name as its term, has no parent (-1) and is level 0; it
          // becomes the first parent on the stacks.
          int status = addNode( facetId, -1, termId, levelToken, "", "", 0 );

          if( status >= 0 )
          {
            isTopTerm = false;
            currentLevel = 0;

            parentIdStack.push( new Integer(termId) );
            parentNameStack.push( levelToken );
          }
          else
          {
            errStr = new String( "Error when creating thesaurus term: " +
                                 termId+", " + levelToken);
            isError = true;
            break;
          }
        }
        else
        {
          //if not top level term
          log.debug( "line: " + lineCounter );

          levelTokenBuffer = new StringBuffer(singleLine.length());
          termTokenBuffer = new StringBuffer(singleLine.length());
          sortOrderTokenBuffer = new StringBuffer(singleLine.length());
          nodeStatusTokenBuffer = new StringBuffer(singleLine.length());


          int splitIndex = tokenize( levelTokenBuffer, termTokenBuffer,
                                     sortOrderTokenBuffer, nodeStatusTokenBuffer,
                                     singleLine); 

          levelToken = levelTokenBuffer.toString();
          termToken = termTokenBuffer.toString();
          sortOrderToken = sortOrderTokenBuffer.toString();
          nodeStatusToken = nodeStatusTokenBuffer.toString();
 
          // SN lines are collected rather than written immediately; continuation lines are joined
          // with a space, and the pieces split off at bars are appended without separators.
          if( levelToken.equals("SN") )
          {
            if( snstr.equalsIgnoreCase("") )
            {
              snstr = termToken.trim();
            }
            else
            {
              snstr = snstr+" "+termToken.trim()+sortOrderToken.trim()+nodeStatusToken.trim();
            }
          }
          else if( levelToken.startsWith("NT") && splitIndex != -1 )
          {
            // The pending scope note is written before the new node is pushed, so it attaches to
            // the node that preceded it.
            if( ! snstr.equalsIgnoreCase("") )
            {
              int parentId = ((Integer)parentIdStack.peek()).intValue();
              int status = updateSN(conn, parentId , snstr);
              snstr = "";

              if( status < 0 )
              {
                errStr = new String("Error when creating node.");
                isError = true;
                break;
              }
            }

            boolean isInteger = true;
            
            // The characters after "NT" must all be digits, so "NT3" gives level 3, while "NT" or
            // "NTx" ends the tree section.
            String levelTokenStr = new String( levelToken.substring( 2 ));
            
            for(int i = 0; i < levelTokenStr.length(); i++)
            {
              if( ! Character.isDigit(levelTokenStr.charAt( i )) )
              {
                isInteger = false;
              }
            }

            if( isInteger && levelTokenStr.length() != 0 )
            {

              newLevel = new Integer(levelToken.substring(2)).intValue();

              // Only a level at most one deeper than the current one gets a path prefix; deeper
              // jumps are rejected below before the entry would be used.
              if( newLevel <= currentLevel + 1 )
              {
                pathBase.insertElementAt( escapeString(termToken)+":"+
                                          pathBase.elementAt(newLevel), newLevel+1);

                log.debug("inserted " + (newLevel+1)+ " @ " + pathBase.elementAt(newLevel+1));
              }
              
              // Exactly one level deeper makes the new node a child of the stack top; for example,
              // an NT2 line after an NT1 line hangs under that NT1 node.
              if( currentLevel == newLevel - 1 )
              {
                //Add a term
                termId = getNextSeqId("NODES_SEQ");
                int parentId = ((Integer)parentIdStack.peek()).intValue();

                log.debug("  NT" + newLevel + " =" + termToken);
                    
                int status = addNode( facetId, parentId, termId, termToken, sortOrderToken, nodeStatusToken, newLevel );

                if( status < 0 )
                {
                  errStr = new String("Error when creating node: "+termId + ", " +
                                      termToken);
                  isError = true;
                  break;
                }
                else
                {
                  currentLevel = newLevel;
                  parentIdStack.push(new Integer(termId));
                  parentNameStack.push(termToken);
                }
              }
              else if( currentLevel >= newLevel )
              {
                // Pops currentLevel - newLevel + 1 entries to expose the new parent. From
                // currentLevel 3 with NT2, two pops leave the level-1 node on top, and the NT2
                // node is attached to it.
                for( int j = 0; j <= ( currentLevel - newLevel ); j++)
                {
                  dummyObj = parentIdStack.pop();
                  dummyObj = parentNameStack.pop();
                }

                //add a term
                termId = getNextSeqId("NODES_SEQ");
                int parentId = ((Integer)parentIdStack.peek()).intValue();

                // errStr holds only progress text here, and addNode replaces it when SQL fails; a
                // failure from a sequence or status check leaves this text in place.
                errStr = new String("  NT" +newLevel+ " =" +termToken);
                int status = addNode(facetId, parentId, termId, termToken, sortOrderToken, nodeStatusToken, newLevel );

                if( status < 0 )
                {
                  isError = true;
                  break;
                }
                else
                {
                  currentLevel = newLevel;
                  parentIdStack.push(new Integer(termId));
                  parentNameStack.push(termToken);
                }
              }
              else
              {
                //level is no incremented by one
                errStr = new String("Level number can only be incremented by one, at line: " +
                                    singleLine);
                // For example, NT1 followed directly by NT3 is rejected, because levels may only
                // grow one step at a time.
                isError = true;
                break;
              }
            }
            else
            {
              // An NT line whose level is not a number ends the tree section and is pushed back;
              // the enclosing loop then exits because the section is no longer "tree".
              section = "syn";
              readerIn.reset();
            }
          }
          else
          {
            // Last append sn
            if( ! snstr.equalsIgnoreCase("") )
            {
              int parentId = ((Integer)parentIdStack.peek()).intValue();
              int status = updateSN(conn, parentId , snstr);
              snstr = "";

              if( status < 0 )
              {
                errStr = new String("Error when creating node.");
                isError = true;
                break;
              }
            }

            // Any other line ends the tree section; reset rewinds to the mark before that line so
            // the synonym section reads it as its first lead term.
            section = "syn";
            readerIn.reset();
            break;
          }
        }//end of else (is top level term)
      }//end of while

      // Clearing pathBase lets a later importer call on the same instance start with fresh level
      // prefixes.
      pathBase.removeAllElements();
    
      if( isError )
      {
        try
        {
          conn.rollback();
          conn.setAutoCommit( previousIsAutoCommit );
          return -1;
        }
        catch(SQLException ex)
        {
          log.error("TEAMSLOAD Importer: Unable to process terms (32)! " +
                    ex.getErrorCode() + " : " + ex.getMessage());
          errStr = new String("Unable to process terms (32)! " +
                              ex.getErrorCode() + " : " + ex.getMessage() );
          return -1;
        }
      }
      //We have now processed the tree, the next section is synonyms
      isTopTerm = true;

      String leadTermToken = null;  //L
      String rtToken = null;        //RT
      String synToken = null;       //SYN
      String ufToken = null;        //UF
      String useToken = null;       //USE
      boolean isBreakAll = false;
      boolean isLeadTermInBTNTHierarchy = false;

      // The syn and use sections can hand control back and forth; the outer loop repeats while the
      // use section switches back to syn, and rt is handled after it.
      while( section.equals("syn") && ! isError )
      {
        while( section.equals("syn") && ! isError )
        {
          readerIn.mark(4096);
          
          singleLine = readerIn.readLine();
        
          if( singleLine == null )
          {
            section = "end";
            break;
          }

          singleLine = singleLine.trim();

          if( singleLine.equalsIgnoreCase("") )
          {
            continue;
          }
          lineCounter++;

          if( lineCounter % 100 == 0 )
          {
            try
            {
              conn.commit();
              log.info("Commiting : " + lineCounter + " records.");
            }
            catch(SQLException ex)
            {
              log.error("TEAMSLOAD Importer: Unable to insert facets (33)! "+
                        ex.getErrorCode() );
              errStr = new String("Error when commiting changes to the thesaurus: "+
                                  ex.getErrorCode() +
                                  " : " + ex.getMessage() );
              return -1;
            }
          }
            
          leadTermToken = null;

          // Every entry starts with a lead term line, one whose first word is not SYN, USE, UF or
          // RT.
          if( isLeadingTerm(singleLine) )
          {
            leadTermToken = singleLine;
          }
          else
          {
            errStr = new String( "Syntax error at: " + singleLine );
            isError = true;
            break;
          }
          
          // Whether the lead term is in the tree decides below whether SYN lines are allowed under
          // it.
          isLeadTermInBTNTHierarchy = isTermInBTNTHierarchy(facetId, singleLine);
          
          errStr = new String( "L = " + leadTermToken );
            
          //has a synonym
          boolean isSynFound = false;
          // synSub reads the lines that follow one lead term until a line belongs to another entry
          // or section.
          section = "synSub";

          while( section.equals("synSub") )
          {
            while( true )
            {
              singleLine = readerIn.readLine();

              if( singleLine == null )
              {
                section = "end";
                break;
              }
              else
              {
                singleLine = singleLine.trim();
                if( singleLine.equalsIgnoreCase("") )
                {
                  continue;
                }
                else
                {
                  break;
                }
              }
            }
              
            if( section.equals("end") )
            {
              break;
            }

            lineCounter++;
            
            if( lineCounter % 100 == 0 )
            {
              try {
                conn.commit();
                log.info("Commiting : " + lineCounter + " records.");
              }catch( SQLException ex){
                log.error("TEAMSLOAD Importer: Unable to insert facets (34)! " +
                          ex.getErrorCode() );
                errStr = new String("Error when commiting changes to the thesaurus: " +
                                    ex.getErrorCode() + ", " + ex.getMessage() );
                return -1;
              }
            }
          
            levelTokenBuffer = new StringBuffer(singleLine.length());
            termTokenBuffer = new StringBuffer(singleLine.length());
            sortOrderTokenBuffer = new StringBuffer(singleLine.length());
            nodeStatusTokenBuffer = new StringBuffer(singleLine.length());
            

            int splitIndex  = tokenize( levelTokenBuffer, termTokenBuffer,
                     sortOrderTokenBuffer, nodeStatusTokenBuffer,
                     singleLine); 
         
            levelToken = levelTokenBuffer.toString();
            synToken = termTokenBuffer.toString();
            if( levelToken.equals("SYN") && isLeadTermInBTNTHierarchy )
            {  
              // A term that is itself in the tree cannot be listed as a synonym.
              if( isTermInBTNTHierarchy( facetId, synToken ))
              {
                errStr = new String("Synonym term cannot be a prefered term: "+ synToken);
                isError = true;
                break;
              }
              
              errStr = new String( "SYN = " + synToken );
              // After addSynonym succeeds, the next non-blank line must be the matching UF line.
              // The expected shape is "Apple", "SYN Pome", "UF Pome".
              int status = addSynonym( facetId, leadTermToken, synToken );
              
              if( status < 0 )
              {
                errStr = new String( "Error when inserting synonym term: " + synToken );
                isError = true;
                break;
              }
              else
              {
                while( true )
                {
                  singleLine = readerIn.readLine();
                  
                  if( singleLine == null )
                  {
                    section = "end";
                    break;
                  }
                  
                  singleLine = singleLine.trim();
                  
                  if( ! singleLine.equalsIgnoreCase("") )
                  {
                    lineCounter++;
                    break;
                  }
                }
                
                if( section.equals("end") )
                {
                  break;
                }
              
                  
                levelTokenBuffer = new StringBuffer(singleLine.length());
                termTokenBuffer = new StringBuffer(singleLine.length());
                sortOrderTokenBuffer = new StringBuffer(singleLine.length());
                nodeStatusTokenBuffer = new StringBuffer(singleLine.length());
                
                splitIndex  = tokenize( levelTokenBuffer, termTokenBuffer,
                           sortOrderTokenBuffer, nodeStatusTokenBuffer,
                           singleLine); 
                
                levelToken = levelTokenBuffer.toString();
                ufToken = termTokenBuffer.toString();
                
                // UF must repeat exactly the term of the preceding SYN line; anything else is a
                // syntax error.
                if( levelToken.equals("UF") &&
                    ufToken.equals(synToken) )
                {
                  //No op
                }
                else
                {
                  isError = true;
                  errStr = new String("Invalid syntax in UF section -- "+
                                      levelToken + ", " + ufToken );
                  break;
                }
              
                // The mark moves past the SYN/UF pair, so a later reset returns to the line after
                // it rather than redoing the insert.
                readerIn.mark(4096);
                isSynFound = true;
                continue;
              }
            }
            else if( levelToken.equals("SYN") && ( ! isLeadTermInBTNTHierarchy ))
            {
              // SYN lines are only valid under a lead term that exists in the tree.
              errStr = new String("Term in synonym section is not a prefered term: " +
                                  leadTermToken );
              isError = true;
              break;
            }
            else if( isLeadingTerm(levelToken) )
            {
              // A new lead line starts the next entry. Only its first word is checked: a tree term
              // keeps the syn section, anything else switches to the use section.
              if( isTermInBTNTHierarchy(facetId, levelToken) )
              {
                section = "syn";
              }
              else
              {
                section = "use";
              }
              
              readerIn.reset();
              // Without SYN lines the mark still precedes the lead term, which is read past here.
              if( ! isSynFound )
              {
                readerIn.readLine();
              }
              break;
            }
            else if( levelToken.equals("USE") )
            {
              // reset returns to the last mark. With no SYN lines that is before the lead term, so
              // the use section rereads the lead and its USE line as a pair.
              readerIn.reset();
              section = "use" ;
              break;
            }
            else if(levelToken.equals("RT") )
            {
              // Likewise the rt section restarts from the last mark and rereads the lead term line
              // before its RT lines.
              readerIn.reset();
              section = "rt";
              break;
            }
            else
            {
              isError = true;
              errStr = new String( "Invalid syntax in SYN section -- " +levelToken + ", " +
                                   synToken);
              break;
            } 
          }//end of while( section.equals("synSub") )
          
        }//end of section="syn" processing
      
        if( isError )
        {
          try
          {
            conn.rollback();
            conn.setAutoCommit( previousIsAutoCommit );
            return -1;
          }catch(SQLException ex)
          {
            log.error("TEAMSLOAD Importer: Unable to process synonyms (35)! " + 
                      ex.getErrorCode() + ", " + ex.getMessage() );
            errStr = new String("Unable to process synonyms (35)! " + ex.getErrorCode() +
                                ", " + ex.getMessage() );
            return -1;
          }
        }
          
        // Entries here are a lead line followed by a "USE preferred" line, for example "Pome" then
        // "USE Apple". They are only syntax-checked and nothing is written to the database.
        while( section.equals("use") && ! isError )
        {
          readerIn.mark(4096);
          singleLine = readerIn.readLine();

          if( singleLine == null )
          {
            section = "end";
            break;
          }
        
          singleLine = singleLine.trim();

          if( singleLine.equalsIgnoreCase("") )
          {
            continue;
          }
        
          lineCounter++;
          
          if( lineCounter % 100 == 0 )
          {
            try
            {
              conn.commit();
              log.info("Commiting : " + lineCounter + " records.");
            }catch( SQLException ex ){
              log.error("TEAMSLOAD Importer: Unable to insert facets(36)! " +
                        ex.getErrorCode() +
                        ", " + ex.getMessage() );
              errStr = new String("Error when commiting changes to the thesaurus: " +
                                  ex.getErrorCode() +
                                  ", " + ex.getMessage() );
              return -1;
            }
          }
            
          leadTermToken = null;
          
          if( isLeadingTerm( singleLine ) )
          {
            leadTermToken = singleLine;
        
            errStr = new String( "L = " + leadTermToken );
            while( true )
            {
              singleLine = readerIn.readLine();

              if( singleLine == null )
              {
                section = "end";
                break;
              }
              else
              {
                singleLine = singleLine.trim();
                if( singleLine.equalsIgnoreCase("") )
                {
                  continue;
                }
                else
                {
                    
                  break;
                }
              }
            }
            
            if( section.equals("end") )
            {
              break;
            }
            else
            {
              lineCounter++;
            }
            
            levelTokenBuffer = new StringBuffer(singleLine.length());
            termTokenBuffer = new StringBuffer(singleLine.length());
            sortOrderTokenBuffer = new StringBuffer(singleLine.length());
            nodeStatusTokenBuffer = new StringBuffer(singleLine.length());

            tokenize( levelTokenBuffer, termTokenBuffer,
                      sortOrderTokenBuffer, nodeStatusTokenBuffer,
                      singleLine); 
            
            levelToken = levelTokenBuffer.toString();
            useToken = termTokenBuffer.toString();
            
            if( levelToken.equals("USE") )
            {
              errStr = new String( "USE = " + useToken );
            }
            else if( levelToken.equals("RT") )
            {
              // reset returns to the mark set before the lead line, so the rt or syn section
              // rereads that lead.
              section = "rt";
              readerIn.reset();
              break;
            }
            else if( levelToken.equals("SYN") )
            {
              section = "syn";
              readerIn.reset();
              break;
            }
            else
            {
              //some errors
              isError = true;
              errStr = new String( "Invalid syntax in USE section -- "+levelToken + ", "+useToken);
              break;
            }
          }
          else
          {
            //some errors
            isError = true;
            break;
          }
        }//end of section="use"
          
        // Only a switch back to syn repeats the outer loop; end, rt or an error leaves it.
        if( ! section.equals("syn") )
        {
          break;
        }
      }

      // Each entry is a lead line followed by "RT term" lines, for example "Apple" then "RT
      // Cider".
      while( section.equals("rt") && ! isError )
      {
        readerIn.mark(4096);
        singleLine = readerIn.readLine();

        if( singleLine == null )
        {
          section = "end";
          break;
        }

        singleLine = singleLine.trim();

        if( singleLine.equalsIgnoreCase("") )
        {
          continue;
        }
        else
        {
          lineCounter++;

          if( lineCounter % 100 == 0 )
          {
            try {
              conn.commit();
              log.info("Commiting : " + lineCounter + " records.");
            }
            catch( SQLException ex )
            {
              log.error("TEAMSLOAD Importer: Unable to insert facets(37)! " +
                        ex.getErrorCode() +
                        ", " + ex.getMessage() );
              errStr = new String("Error when commiting changes to the thesaurus: " +
                                  ex.getErrorCode() +
                                  ", " + ex.getMessage() );
              return -1;
            }
          }
        }
        
        leadTermToken = null;
        
        // The lead of an RT entry must be a tree term; any other line here is an error.
        if( isLeadingTerm(singleLine) && (isTermInBTNTHierarchy(facetId, singleLine)) )
        {     
          //RT
          leadTermToken = singleLine;
          section = "rtSub";
          // The mark is taken after the lead line, so a following lead term can be pushed back and
          // reread as a new entry.
          readerIn.mark(4096);

          errStr = new String( "L = "+leadTermToken );
        }
        else
        {
          isError = true;
          errStr = new String("Invalid syntax in RT section -- "+ levelToken+
                              " is not a prefered term");
          break;
        }
      
        while( section.equals("rtSub") )
        {
          while( true )
          {
            singleLine = readerIn.readLine();

            if( singleLine == null )
            {
              section = "end";
              break;
            }
            else
            {
              singleLine = singleLine.trim();
              if( singleLine.equalsIgnoreCase("") )
              {
                continue;
              }
              else
              {
                lineCounter++;
                break;
              }
            }
          }
              
          if( section.equals("end") )
          {
            break;
          }

          levelTokenBuffer = new StringBuffer(singleLine.length());
          termTokenBuffer = new StringBuffer(singleLine.length());
          sortOrderTokenBuffer = new StringBuffer(singleLine.length());
          nodeStatusTokenBuffer = new StringBuffer(singleLine.length());
            
          tokenize( levelTokenBuffer, termTokenBuffer,
                    sortOrderTokenBuffer, nodeStatusTokenBuffer,
                    singleLine); 
            
          levelToken = levelTokenBuffer.toString();
          rtToken = termTokenBuffer.toString();
          
          if( levelToken.equals("RT") )
          {
            // The related term must also be in the tree. addRelatedTerm stores the link, and the
            // mark then moves past this RT line.
            if( isTermInBTNTHierarchy(facetId, rtToken ) )
            {
              errStr = new String( "RT = " + rtToken );

              int status = addRelatedTerm( facetId, leadTermToken, rtToken );

              if(  status < 0 )
              {
                isError = true;
                break;
              }
              
              readerIn.mark(4096);
            }
            else
            {
              isError = true;
              errStr = new String("Invalid syntax in RT section -- "+ levelToken+  ", " +
                                  rtToken + " which is not a prefered term");
              break;
            }
          }
          else if( isLeadingTerm(levelToken) )
          {
            // A new lead line ends this entry and is pushed back so the rt loop starts the next
            // one from it.
            readerIn.reset();
            section = "rt";
            break;
          }
          else
          {
            //some errors
            isError = true;
            errStr = new String("Invalid syntax in RT section -- "+ levelToken+ ", " +
                                rtToken);
            break;
          }
        }//end of while( section.equals("rtSub") )
      }//end of section rt

      // The reader is closed before the final commit or rollback, and auto-commit is restored on
      // both paths.
      readerIn.close();
      
      try
      {
        if( isError )
        {
          conn.rollback();
          conn.setAutoCommit( previousIsAutoCommit );
          return -1;
        }
        else
        {
          conn.commit();
          conn.setAutoCommit( previousIsAutoCommit );
          return 0;
        }
      }
      catch(SQLException ex)
      {
        log.error("TEAMSLOAD Importer: Unable to process related terms(38)! " +
                  ex.getErrorCode() +
                  ", " + ex.getMessage() );
        errStr = new String("Unable to process related terms(38)! " + ex.getErrorCode() +
                            ", " + ex.getMessage() );
        return -1;
      }
    }
    catch( IOException io )
    {
      log.error("IO Exception:" + io.toString() );
      errStr = new String("IO Exception:" + io.toString());
      return -1;
    }
    catch(SQLException e)
    {
      log.error("TEAMSLOAD Importer: Unable to insert facets(37)! " +
                e.getErrorCode() +
                ", " + e.getMessage() );
      errStr = new String("Error when commiting changes to the thesaurus: " +
                          e.getErrorCode() +
                          ", " + e.getMessage() );
      return -1;
    }
  }

  /**
   * Splits a trimmed line at its first space into a level word and the rest, then splits the rest
   * on '|' into term, sort order and status, each trimmed, with "" when absent. Results are
   * prepended to the buffers, which are expected to be empty. Returns the first space's index, for
   * example "NT2 Apple | 3 | A" gives "NT2", "Apple", "3", "A" and 3, or -1 when there is none.
   */
  private int tokenize(StringBuffer outLevelTokenBuffer,
                        StringBuffer outTermTokenBuffer,
                        StringBuffer outSortOrderTokenBuffer,
                        StringBuffer outNodeStatusTokenBuffer,
                        String inString)
  {
    int splitIndex = 0;

    String levelToken = null;           //L
    String recordToken = null;
    String termToken = null;            //NT, SA
    String sortOrderToken = null;       //Sort Order
    String nodeStatusToken = null;      //Node Status
  
    inString = inString.trim();

    splitIndex  = inString.indexOf( " " );

    levelToken = null;
    recordToken = null;
    
    if( splitIndex != -1 )
    {
      levelToken = inString.substring(0,splitIndex );
      recordToken = inString.substring(splitIndex, inString.length() );

      levelToken = levelToken.trim();
      recordToken = recordToken.trim();

      outLevelTokenBuffer.insert(0, levelToken);

      // StringTokenizer skips empty fields, so "NT2 Apple || A" puts "A" into the sort order and
      // leaves the status empty.
      StringTokenizer st = new StringTokenizer(recordToken,"|");

      //parsing NT, TT
      if( st.hasMoreTokens() )
      {
        outTermTokenBuffer .insert(0, st.nextToken().trim());

      }else{
        outTermTokenBuffer .insert(0, "");
      }
      
      //parsing sort order
      if( st.hasMoreTokens() )
      {
        outSortOrderTokenBuffer.insert(0, st.nextToken().trim());
      }else{
        outSortOrderTokenBuffer.insert(0, "");
      }
      
      //parsing node status
      if( st.hasMoreTokens() )
      {
        outNodeStatusTokenBuffer.insert(0, st.nextToken().trim());
      }else{
        outNodeStatusTokenBuffer.insert(0, "");
      }
    }
    else//no space found
    {
      outLevelTokenBuffer.insert(0, inString);
      outTermTokenBuffer .insert(0, "");
      outSortOrderTokenBuffer.insert(0, "");
      outNodeStatusTokenBuffer.insert(0, "");
    }

    return   splitIndex;  
  }

  /**
   * Writes a scope note as one or more lines, each indented three spaces per level and prefixed
   * with "SN "; newlines and carriage returns become spaces. A null or empty note writes nothing.
   */
  private void printSN(PrintWriter pw, int level, String scopenotes)
  {
    int strlen = 0;
    String str = null;

    if( scopenotes == null )
    {
      return;
    }

    // Delimiters are returned as tokens, so original spaces and tabs are printed as they were.
    StringTokenizer st = new StringTokenizer(scopenotes," \t\n\r", true);

    if( ! scopenotes.equalsIgnoreCase("") )
    {
      pw.print( getStringN( "   ", level ));
      pw.print( "SN ");
    
      while( st.hasMoreTokens() )
      {
        // Once 40 or more characters are on the current SN line, the next token starts a new SN
        // line. A long word can overshoot, for example 38 characters plus a 10-character word
        // gives a 48-character line.
        if( strlen < 40 )
        {
          str = null;
          str = st.nextToken();

          if( str.equalsIgnoreCase("\n") )
          {
            pw.print(" ");
          }
          else if( str.equalsIgnoreCase("\r") )
          {
            pw.print(" ");
          }
          else
          {
            pw.print(str);
          }

          strlen += str.length();
        }
        else
        {
          strlen = 0;
          pw.println();
          pw.print( getStringN( "   ", level ));
          pw.print( "SN ");
          
          str = null;
          str = st.nextToken();

          if( str.equalsIgnoreCase("\n") )
          {
            pw.print(" ");
          }
          else if( str.equalsIgnoreCase("\r") )
          {
            pw.print(" ");
          }
          else
          {
            pw.print(str);
          }
          
          strlen += str.length();
        }
      }//while
      pw.println();
    }
  }

  /**
   * Writes the facet named sTname to outStream in importer's format. The order is root term and
   * scope note, indented NT lines, synonym entries (SYN/UF pairs, then synonym/USE pairs), and RT
   * entries. Returns 0 on success and -1 when the facet is missing or SQL or encoding fails.
   */
  public int exporter( String sTname, OutputStream outStream )
  {
    Hashtable denorm = new Hashtable();
    
    int rowCount = 0;
    String sParentTerm = new String("");
    String sChildTerm = new String("");
    String sStatus = new String("");
    String sDescr = new String("");
    String sSortOrder = new String("");

    int iHierLevel = 0;
    String sSynTerm = new String("");
    long sRing = 0;
    String prefTerm = new String("");
    String prevSynTerm = new String("");

    String sTerm= new String("");

    // Oracle hierarchical query: a CONNECT BY walk from the facet's root over BT/NT edges,
    // returning rows in depth-first order with LEVEL as the NT number.
    String sHierQry =
      new String("SELECT TERM_NAME, SORT_ORDER, STATUS, DESCR, " +
                 "LEVEL HIER_LEVEL, CHILD_NODE_ID, PARENT_NODE_ID FROM NODES, " +
                 "( SELECT CHILD_NODE_ID, PARENT_NODE_ID, SORT_ORDER " +
                 "FROM (SELECT * FROM HIERARCHIES WHERE WORD_RELATION = 'BT/NT' )) " +
                 "WHERE NODES.ID = CHILD_NODE_ID " +
                 "CONNECT BY PRIOR CHILD_NODE_ID = PARENT_NODE_ID " +
                 "START WITH PARENT_NODE_ID = (SELECT ROOT_NODE_ID FROM FACETS " +
                 "WHERE NAME = ?)");

    // Recursive common table expression for non-Oracle databases. Each row carries its depth and a
    // comma-joined path of row numbers, HIER_PATH, and ordering by HIER_PATH approximates the
    // depth-first order of the Oracle branch.
    String ssHierQry =
        new String("with tree (TERM_NAME, SORT_ORDER, STATUS, DESCR, LEVEL ,CHILD_NODE_ID, " +
                   "PARENT_NODE_ID, HIER_PATH ) as " +
				           "( select TERM_NAME, SORT_ORDER, NODES.STATUS, NODES.DESCR ,1 as level " +
                   ",CHILD_NODE_ID,PARENT_NODE_ID, CAST(row_number() OVER( ORDER BY @@spid) AS varchar(max)) AS HIER_PATH " +
				           "FROM NODES INNER JOIN HIERARCHIES ON NODES.ID = HIERARCHIES.CHILD_NODE_ID " +
				           "where PARENT_NODE_ID = (SELECT ROOT_NODE_ID FROM FACETS WHERE NAME = ? and HIERARCHIES.WORD_RELATION='BT/NT' ) " +				           
				           "UNION ALL " +
				           "select NODES.TERM_NAME, h.SORT_ORDER, NODES.STATUS, NODES.DESCR , t.LEVEL+1 as level ,h.CHILD_NODE_ID, h.PARENT_NODE_ID, " +
                   "HIER_PATH + ',' + CAST(row_number() OVER(ORDER BY @@spid) AS varchar(max)) AS HIER_PATH " +
				           "FROM NODES INNER JOIN HIERARCHIES as h ON NODES.ID = h.CHILD_NODE_ID " +
				           "INNER JOIN tree as t on t.CHILD_NODE_ID = h.PARENT_NODE_ID " +
                   "where h.WORD_RELATION = 'BT/NT')" +				           
                   "Select TERM_NAME, SORT_ORDER, STATUS, DESCR, LEVEL ,CHILD_NODE_ID, PARENT_NODE_ID from tree " +
                   "order by HIER_PATH");				           
             
                   

    String sRootQry =
      new String("SELECT TERM_NAME, DESCR FROM NODES WHERE " +
                 "ID = (SELECT ROOT_NODE_ID " +
                 " FROM FACETS WHERE NAME = ?)");

    // Preferred terms of every ring in the facet that holds more than one node, that is, preferred
    // terms with at least one synonym.
    String sSynPrefQry =
      new String("SELECT SYNONYM_RING_ID, TERM_NAME FROM NODES WHERE " +
                 "SYNONYM_RING_ID IN (SELECT SYNONYM_RING_ID " +
                 " FROM NODES " +
                 " WHERE FACET_ID = (SELECT ID FROM FACETS WHERE NAME = ?) " +
                 " GROUP BY SYNONYM_RING_ID " +
                 " HAVING COUNT(SYNONYM_RING_ID) > 1 ) " +
                 "AND IS_PREFERED_TERM = 'Y' ORDER BY SYNONYM_RING_ID, TERM_NAME");

    // RT rows between distinct nodes of the facet, ordered by parent_node_id so each lead's
    // related terms come out together.
    String sRelQry =
      new String("SELECT A.TERM_NAME PARENT_NAME, B.TERM_NAME CHILD_NAME, " +
                 "PARENT_NODE_ID, CHILD_NODE_ID " +
                 "FROM NODES A, NODES B, HIERARCHIES H " +
                 "WHERE WORD_RELATION = 'RT' "+
                 " AND A.FACET_ID IN (SELECT ID FROM FACETS WHERE NAME = ?) " +
                 "AND B.FACET_ID IN (SELECT ID FROM FACETS WHERE NAME = ?) " +
                 "AND A.ID = PARENT_NODE_ID " +
                 "AND   B.ID = CHILD_NODE_ID "+
                 "AND   A.ID <> B.ID "+
                 "ORDER BY PARENT_NODE_ID, CHILD_NODE_ID ");
    
    int bdone=0;

    try
    {

      // The writer encodes as UTF-8 and is closed on success, which also closes outStream.
      PrintWriter pw = new PrintWriter(
        new OutputStreamWriter(outStream, "UTF-8"));

      
      log.info( "Exporting prefered terms..." );
        
      // write the Facet Name and scope notes of the top level term......
      PreparedStatement sql_stmt = conn.prepareStatement
        ( sRootQry );

      sql_stmt.setString(1, sTname );

      ResultSet sql_rset = sql_stmt.executeQuery();
      PreparedStatement stmt_syn = null;

      boolean isMoreResult = sql_rset.next();

      // A facet name with no root node ends the export before anything is written.
      if( ! isMoreResult )
      {
        errStr = new String("Thesaurus: " + sTname + " does not exist");
        return -1;
      }
      else
      {
        sTerm = sql_rset.getString(1);
        sDescr = sql_rset.getString(2);
        sql_rset.close();

        pw.println(sTerm);
        
        if( getIsAllDetails() )
        {
          printSN( pw, iHierLevel, sDescr);
        }
      }

      // write hierarchy information
      if (dbType.equalsIgnoreCase("ORACLE")) {
          // The tree rows are fetched with the query matching dbType, compared ignoring case.
          sql_stmt = conn.prepareStatement(sHierQry);
          sql_stmt.setString(1, sTname);
          sql_rset = sql_stmt.executeQuery();
      } else {
          sql_stmt = conn.prepareStatement(ssHierQry);
          sql_stmt.setString(1, sTname);
          sql_rset = sql_stmt.executeQuery();
      }

      while( sql_rset.next() )
      {
        rowCount++;

        sTerm = sql_rset.getString(1);
        sSortOrder = sql_rset.getString(2);
        sStatus = sql_rset.getString(3);
        sDescr = sql_rset.getString(4);
        iHierLevel = sql_rset.getInt(5);
        
        if( rowCount >= 0 )
        {
          log.info("Line: " + rowCount + " : " + sTerm );
        }
        
        if (! getIsAllDetails() )
        {
          pw.println(getStringN( "   ", iHierLevel ) + "NT" +
                     iHierLevel + " " + sTerm);
        }
        else
        {
          // Full-detail lines take the form "      NT2 Apple | 3 | A" for level 2; a null sort
          // order or status prints as empty between the bars.
          pw.print(getStringN( "   ", iHierLevel ) + "NT" +
                   iHierLevel + " " + sTerm + " | ");
          
          if( sSortOrder == null  )
          {
            pw.print("");
          }
          else 
          {
            pw.print(sSortOrder);
          }
          
          if( sStatus == null  )
          {
            pw.println( " | " );
          }
          else 
          {
            pw.println( " | " + sStatus);
          }
          
          printSN( pw, iHierLevel, sDescr);
        }
      } // end of go thru hierarchy

      sql_rset.close();

      log.info("Exporting synonyms..." );
      
      // write synonyms information
      sTerm = "";
        
      sql_stmt = conn.prepareStatement
        ( sSynPrefQry );

      sql_stmt.setString(1, sTname );
      sql_rset = sql_stmt.executeQuery();

      // For each ring the non-preferred nodes are counted first, and the preferred term is printed
      // only if the count is above zero.
      while( sql_rset.next() )
      {
        rowCount++;

        sRing = sql_rset.getLong(1);
        sTerm = sql_rset.getString(2);

        try
        {
        		long lcount = 0;
          String sCountQry = new String("SELECT COUNT(*) FROM NODES " +
                                        "WHERE SYNONYM_RING_ID = ? " +
                                        "AND IS_PREFERED_TERM = 'N'");
          stmt_syn = conn.prepareStatement( sCountQry );
          stmt_syn.setLong(1, sRing);
          ResultSet sql_rset_syn = stmt_syn.executeQuery();
          sql_rset_syn.next();
          lcount = sql_rset_syn.getLong(1);
          
          
          if( lcount > 0 )
          {
            pw.println(sTerm);
            
            // The ring id is a long read from the database and is concatenated directly into the
            // SQL text.
            String sSynsQry =
              new String("SELECT SYNONYM_RING_ID, TERM_NAME FROM NODES "+
                         "WHERE SYNONYM_RING_ID = " + sRing + 
                         " AND IS_PREFERED_TERM = 'N' " +
                         " ORDER BY SYNONYM_RING_ID, TERM_NAME");
            
            PreparedStatement sSynsStmt = conn.prepareStatement(sSynsQry);
            sql_rset_syn = sSynsStmt.executeQuery();
          
            // Two buffers keep all SYN/UF pairs ahead of the synonym/USE pairs. Apple with synonym
            // Pome exports "Apple", "SYN Pome", "UF Pome", "Pome", "USE Apple", which matches what
            // importer's syn and use sections expect.
            StringWriter swr1 = new StringWriter();
            StringWriter swr2 = new StringWriter();
            PrintWriter wr1 = new PrintWriter(swr1);
            PrintWriter wr2 = new PrintWriter(swr2);

            while( sql_rset_syn.next() )
            {
              sSynTerm = sql_rset_syn.getString(2);
              wr1.println("SYN "+sSynTerm);
              wr1.println("UF "+sSynTerm);
              wr2.println(sSynTerm);
              wr2.println("USE "+sTerm);
            }
            
            pw.print(swr1.toString());
            pw.print(swr2.toString());
            sql_rset_syn.close();
            sSynsStmt.close();
          }
          else
          {
            sql_rset_syn.close();
          }

          stmt_syn.close();
        }
        catch( SQLException ex )
        {
          log.error("TEAMSLOAD Exporter: Unable to create SQL statements(40)!" + ex.getErrorCode() +
                    ", " + ex.getMessage() );
          errStr = new String("nable to create SQL statements(40)! " +
                              ex.getErrorCode() +
                              ", " + ex.getMessage());
          return -1;
        }
      }
      sql_rset.close();

      log.info("Exporting related terms...");
      // write related terms information
      sql_stmt = conn.prepareStatement( sRelQry );

      sql_stmt.setString(1, sTname);
      sql_stmt.setString(2, sTname);

      sql_rset = sql_stmt.executeQuery();

      sParentTerm = "";
      sChildTerm = "";
      
      // The lead name is printed only when it differs from the previous row's, so consecutive
      // groups with the same name merge under one heading.
      while( sql_rset.next() )
      {
        // write the lead term once for each group of related terms
        sChildTerm = sql_rset.getString(1);

        if( ! sChildTerm.equals(sParentTerm) )
        {
          sParentTerm = sChildTerm;
          pw.println( sParentTerm);
        }

        // write related terms
        sChildTerm = sql_rset.getString(2);
        pw.println("RT " + sChildTerm );
      }
      sql_rset.close();

      pw.flush();
      pw.close();
    }
    catch( SQLException ex )
    {
      log.error("TEAMSLOAD Exporter: Unable to execute SQL statements(41)! " +
                ex.getErrorCode() +
                ", " + ex.getMessage() );
      errStr = new String("Unable to execute SQL statements(41)! " + ex.getErrorCode() +
                          ", " + ex.getMessage());
      return -1;
    }
    catch( UnsupportedEncodingException e )
     {
       log.error(e);
       return -1;
     }

    return 0;
  }

  /**
   * Concatenates schar iter times; for example, three spaces with iter 2 give six spaces, and iter
   * 0 or below gives "".
   */
  private String getStringN( String schar, int iter )
  {
    String sreturn = new String("");
    
    for(int i=1; i <= iter; i++)
    {
      sreturn += schar;
    }
    return sreturn;
  }

  /**
   * Row holder for nodes columns read by isValidSynonym; the second query there fills only id,
   * termName and path.
   */
  class nodeStuff
  {
    int id;
    int facetId;
    int termId;
    String termName;
    String isPreferedTerm;
    int synonymRingId;
    String path;
  }

}
