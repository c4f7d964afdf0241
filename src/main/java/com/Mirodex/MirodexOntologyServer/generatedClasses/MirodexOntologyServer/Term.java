/*
 * Term is a persisted ontology term that carries a simple name, a URI and a URI probability,
 * together with class-wide static caches that map URIs and simple names to integer ids. loadCaches
 * streams the TERM table once to fill those maps and an id-indexed name table, and to set maxId
 * and nextId. Later lookups try the caches first and fall back to SQL, some through one shared
 * connection and prepared statements that only the synchronized query methods use. New ids come
 * from getOrCreateId, which raises maxId, or from makeAndInsertTerm through getAndIncrNextId, and
 * both draw on those two counters. ancestors and parents walk Relation's term relations and
 * memoize their results, and leastCommonParent chooses among the ancestors two terms share.
 */
package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.DomainConcept;
import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.OntologyClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.collections.primitives.IntIterator;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Term extends DomainConcept   {
    
	protected static final Logger logWriter = Logger.getLogger(Term.class.getName());
    
   
	/**
	 * The one constant that both isPersistant and isPersistantClass report.
	 */
	private final static boolean persistant=true;
   	String simpleName;
	String URI;
	double uriProbability;
	

	
	public boolean isPersistant() {
		return persistant;
	}
	
	
	public static boolean isPersistantClass() {
		return persistant;
	}
	
	

	/**
	 * Term Constructor; the current Workspace instance is used.
	 */
	public Term() {
		// Uses fromDB true and the current workspace.
		this(true);
	}

	/**
	 * Term Constructor using the current Workspace instance.
	 *
	 * @param fromDB passed on to the DomainConcept constructor
	 */
	public Term(boolean fromDB) {
		// obtain the actual Workspace instance.
		super(Workspace.getCurrentWorkspace(), fromDB);
	}

	/**
	 * Term Constructor using the given Workspace instance.
	 *
	 * @param workspace the Workspace instance the Term belongs to
	 * @param fromDB passed on to the DomainConcept constructor
	 */
	public Term(Workspace workspace,boolean fromDB) {
		super(workspace, fromDB);
	}
	

	
	
	public  String  getSimpleName() {
		return simpleName;
	}
	
	public String getURI() {
		return URI;
	}
	

	
	/**
	 * Returns the same id field that equals and hashCode use.
	 */
	public  int  getId() {
		return id;
	}
	

    public  double  getUriProbability() {
		return uriProbability;
	}


	
	public  void setSimpleName(String a_simpleName) {
		this.simpleName = a_simpleName;
	}
	
	public void setURI(String a_URI) {
		this.URI = a_URI;
	}

	
	/**
	 * Negative ids are ignored, so the -1 that getOrCreateId returns when the cache is full leaves
	 * the id as it was.
	 */
	public  void setId(int a_id) {
		if (a_id>-1) {
			this.id = a_id;
		}
	}

	
	 public  void setUriProbability(double a_uriProbability) {
		this.uriProbability = a_uriProbability;
	}


	/**
	 * Two Terms are equal when they share an id, even if they are distinct objects; this matches
	 * hashCode returning the id.
	 */
	@Override
	public boolean equals(Object o) {
		if (!( o instanceof Term)) {
			return false;
		}
		Term other = (Term) o;
		if (this == other) {
			return true;
		}
		if (other.id == this.id) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.id;
	}
	
	 /**
	  * Builds a flat object with a class tag and the four fields. An error is logged, and the
	  * object is returned with whatever keys were put before the failure.
	  */
	 public JSONObject asJSON() {
			
			  JSONObject jsonObj = new JSONObject();
			
			  try {
					 jsonObj.put("class","Term");
					 
					jsonObj.put("id",this.id);
					
					jsonObj.put("simpleName",this.getSimpleName());
					
					jsonObj.put("URI",this.getURI());
					
					jsonObj.put("id",this.getId());
					
					jsonObj.put("uriProbability",this.getUriProbability());
	
		      } catch (Exception e1) {
						logWriter.error("Error in marshalling to JSON ", e1);
		      }
		           
		      return jsonObj;
	 }
	 
	 
	 /**
	 * Return a JSON object
	 *
	 * @return
	 */
	public JSONObject asJSONTree() {
		java.util.concurrent.ConcurrentHashMap<DomainConcept, DomainConcept> written=new java.util.concurrent.ConcurrentHashMap<DomainConcept, DomainConcept>();
		return asJSONTreeAux(written);
	}
	
	/**
	 * The written map holds only the terms on the current path: each term adds itself before
	 * writing its fields and removes itself afterwards. A term met again on that path is written
	 * with just its class and id.
	 */
	public JSONObject asJSONTreeAux(java.util.concurrent.ConcurrentHashMap<DomainConcept,DomainConcept> written) {

	    JSONObject jsonObj = new JSONObject();
	 
	    try {
			 jsonObj.put("class","Term");
			 
			 jsonObj.put("id",this.id);
			 
			   // ConcurrentHashMap.contains tests values, not keys. Each entry maps a term to
			   // itself, so this still tests membership, and it uses equals, so any Term with the
			   // same id matches.
			   if (written.contains(this)) {
				   return jsonObj;
				   
			   }
		   else {
				   written.put(this,this);
		   
			   }
				  	
			 jsonObj.put("simpleName",this.getSimpleName());
			 
			 jsonObj.put("URI",this.getURI());
			 
			 jsonObj.put("id",this.getId());
			 
			 jsonObj.put("uriProbability",this.getUriProbability());
			
			written.remove(this);
			
       } catch (Exception e1) {
			logWriter.error("Error in marshalling to JSON ", e1);					
       }
	
	    return jsonObj;
		}	 

	
	 /**
	  * Only keys that are present and not JSON null are applied, and id is never read. optString
	  * turns non-string values into text, and optDouble yields NaN for non-numeric ones. The
	  * method returns false only when an exception is thrown.
	  */
	 public boolean updateFromJSON(JSONObject jsonObj) {
		 
		  try {
			  
			if (!jsonObj.isNull("simpleName")) {
			  		  this.setSimpleName(jsonObj.optString("simpleName"));
			}
				
			if (!jsonObj.isNull("URI")) {
			  		  this.setURI(jsonObj.optString("URI"));
			}
				
			if (!jsonObj.isNull("uriProbability")) {
			  		  this.setUriProbability(jsonObj.optDouble("uriProbability"));
			}
			
		  } catch(Exception e) {
			  logWriter.error("Failure updating from JSON",e);
			  return false;
		  }
		  
		  return true;
		 
	 }
	 
	 /**
	  * When several rows share a URI or a simple name, the id read last overwrites the earlier
	  * ones.
	  */
	 static HashMap<String,Integer> uriCache = new HashMap<String, Integer>();
	 static HashMap<String,Integer> simpleNameCache = new HashMap<String, Integer>();
	 /**
	  * maxId feeds getOrCreateId, while nextId feeds getAndIncrNextId; getAndIncrNextId keeps the
	  * two apart, so no id is handed out twice.
	  */
	 static int maxId=-1;
	 static boolean simpleNameCacheLoaded = false;
	 static boolean simpleNameTableLoaded = false;
	 static boolean uriCacheLoaded = false;
	 /**
	  * Sets the length of termCache and simpleNameTable when they are allocated, and the upper
	  * bound (exclusive) of the ids the range checks accept.
	  */
	 public static int TERM_CACHE_SIZE=6000000;
	 static Term[] termCache=null;
	 static int nextId = 0;
	 /**
	  * A non-null slot marks its id as taken for exists, termAsJSON and getAndIncrNextId.
	  */
	 static String[] simpleNameTable = null;
	 
	 public static void loadCaches() {
		 loadCaches(true,true, true);
	 }
	 
	 /**
	  * Reads the table in a single pass. If an SQLException occurs, the method returns before any
	  * loaded flag is set, so lookups keep falling back to the database. A requested name table is
	  * replaced before the query runs, which drops its earlier entries.
	  */
	 public static void loadCaches(boolean loadURICache, boolean loadSimpleNameTable, boolean loadSimpleNameCache) {
			
			int count=0;
			
			if (loadSimpleNameTable) {
				simpleNameTable= new String[TERM_CACHE_SIZE];
			}
			
			try {
				logWriter.info("Loading all Ontology Term Ids");
				Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
				Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY);

				
				// With a forward-only, read-only statement, a fetch size of Integer.MIN_VALUE
				// makes the MySQL driver stream rows one by one instead of buffering the whole
				// table.
				stmt.setFetchSize(Integer.MIN_VALUE);
				ResultSet resultSet = stmt.executeQuery("SELECT * FROM TERM;");
				
		            while (resultSet.next()) {
		             
		             int id = resultSet.getInt("id");
		             
		             // nextId is reset only when a new maximum appears. Example: ids read as 3, 7,
		             // 5 leave maxId 7 and nextId 8.
		             if (id>maxId) {
		            	 maxId=id;
		            	 nextId=maxId+1;
		             }
		             
		             if (loadURICache) {
		            	 String uri = resultSet.getString("uri");
		            	 uriCache.put(uri,id);
		             }
		             
		             if (loadSimpleNameTable) {
		            	 String name = resultSet.getString("simpleName");
		            	 // Each id stored here must lie between 0 and TERM_CACHE_SIZE minus one.
		            	 // An id outside that range throws an array index exception, which the
		            	 // SQLException handler does not catch.
		            	 simpleNameTable[id]=name;
		             }
		             
		             if (loadSimpleNameCache) {
		            	 String name = resultSet.getString("simpleName");
		            	 simpleNameCache.put(name,id);
		             }
		             
		             count++;
		            }
		  	
		            conn.commit();
		            stmt.close();
		            conn.close();
					// Asks for a collection so that the memory figures logged next show the
					// retained cache data.
					System.gc();
			        
			        //proof to yourself that you are using too much mem?
		            
		            Runtime rt = Runtime.getRuntime();
		            logWriter.info("memory usage total: "+rt.totalMemory()/1048576+ " free: "+rt.freeMemory()/1048576);
				    logWriter.info("Terms loaded: " + count);  
				  
			}  catch (SQLException e) {
				logWriter.error(" Error loading CategoryTags ", e);
				return;
		    }  
			
	    if (loadSimpleNameTable) {
	    	simpleNameTableLoaded = true;
	    }
	    
	    if (loadSimpleNameCache) {
	    	simpleNameCacheLoaded = true;
	    }
	    
	    if (loadURICache) {
	    	uriCacheLoaded = true;
	    }
	   }
	 
	 
	 /**
	  * Needs simpleNameTable to be allocated. Ids that only getOrCreateId created are not reported
	  * here, because that method does not fill the table.
	  */
	 public static boolean exists(int termId) {
		 if (termId>-1 && termId<TERM_CACHE_SIZE) {
			 if (simpleNameTable[termId]!=null) {
				 return true;
			 }
			 return false;
		 }
		 return false;
	 }
	 
	 /**
	  * A cache hit returns at once. After a full URI load, a miss returns -1 without any query;
	  * otherwise one query runs. A hit is cached under the URI, and under the simple name derived
	  * from that URI. Misses and SQL errors return -1 and are not cached, so the next call queries
	  * again.
	  */
	 public static int getTerm(String uri) {
		 
		 Integer idInteger = uriCache.get(uri);
		 
		 int id = -1;
		 
		 if (idInteger!=null) {
			 return idInteger;
			 
		 } 
		
		 if (uriCacheLoaded) {
			 return id;
		 }
		
		 else {
			 Connection conn=null;
			 PreparedStatement stmt=null;
			 
			 try {
				conn= workspace.getSqlMapClient().getDataSource().getConnection();
				stmt = conn.prepareStatement("SELECT * FROM TERM WHERE URI=?",java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY);
				stmt.setString(1, uri);
				 
				 ResultSet resultSet = stmt.executeQuery();
				 
				 if (resultSet.next()) {
					 id = resultSet.getInt("id");
					 uriCache.put(uri,id);
					 // The simple name is derived from the URI, not read from the row's simpleName
					 // column.
					 String simpleName = computeSimpleName(uri);
					 simpleNameCache.put(simpleName,id);
				 }
				
			} catch (SQLException e) {
				logWriter.error(" Error fetching internalId ", e);
		    } finally {
				// Runs only when a connection was obtained, and any error while closing is
				// ignored.
				try {
					if (conn!=null) {
						conn.commit();
						stmt.close();
						conn.close();
					}
				} catch (SQLException e) {
	
				}
		    }
			 
			 return id;
		 }
		 
	 }
	 
	 
	 /**
	  * Example: with maxId 41 and an unknown URI, id 42 is inserted and cached under the URI and
	  * its derived simple name. If 42 is not below TERM_CACHE_SIZE, maxId goes back to 41, nothing
	  * is inserted, and -1 is returned.
	  */
	 public static int getOrCreateId(String uri) {
		 int id = getTerm(uri);
		 
		 if (id>-1) {
			 return id;
		 }
		
		 id=++maxId;
		 if (maxId<TERM_CACHE_SIZE) {
			 // create new ontology Term
    		
    		Term term = new Term();
    		term.setURI(uri);
    		term.initializeSimpleName();
    		term.setId(id);
    		TermManager.getInstance().insert(term);
    		uriCache.put(uri,id);
    		simpleNameCache.put(term.getSimpleName(),id);
    		return id;
		 } else {
		       logWriter.error("Term memcache size exceeded!");
		       maxId--;
		       return -1;
		 }
		
	 }
	 
	 /**
	  * Returns the trimmed text after the last slash; for example "a/b/Heart " gives "Heart". A
	  * null URI gives "". A URI without a slash is logged and gives "", and so does a URI ending
	  * in a slash.
	  */
	 public static String computeSimpleName(String uri) {
		 String simpleName = "";
		 
		 if (uri!=null) {
    		int nameIndx = uri.lastIndexOf("/");
    		
    		if (nameIndx>-1) {
    			simpleName=uri.substring(nameIndx+1).trim();
    			
    		} else {
    			logWriter.error("term has no simple name"+uri);
    			
    		}
    		
		 }
		 
		 return simpleName;
	 }
	 
	 public String initializeSimpleName() {
		 this.setSimpleName(computeSimpleName(this.getURI()));
		 return this.getSimpleName();
	 }
	 
	 /**
	  * A cached -1 counts as a hit here and is returned without a query.
	  */
	 public static int idFromSimpleName(String a_simpleName) {
		 
		 if (simpleNameCache.get(a_simpleName)!=null) {
			 return simpleNameCache.get(a_simpleName);
		 }
		
		 // Before the full name cache is loaded, the database result is cached, including -1 for
		 // no match; getOrCreateId and makeAndInsertTerm replace it.
		 if (!simpleNameCacheLoaded) {
			 int id = queryOnSimpleName(a_simpleName);
			 simpleNameCache.put(a_simpleName,id);
			 return id;
		 } 
		
		return -1;
		 
	 }
	 
	 /**
	  * One connection and three statements are created together the first time they are needed and
	  * kept for the life of the class.
	  */
	 static Connection conn=null;
	 static PreparedStatement simpleNameLookup=null;
	 static PreparedStatement URINameLookup=null;
	 static PreparedStatement uriLookup=null;
	 /**
	  * The check on simpleNameLookup makes later calls do nothing. Both callers are synchronized
	  * on the class, so only one query uses these statements at a time.
	  */
	 static void initMySqlStatements() throws SQLException {
		 if (simpleNameLookup==null) {
		   conn = workspace.getSqlMapClient().getDataSource().getConnection();

		   simpleNameLookup= conn.prepareStatement("select id from TERM where simpleName = ?");
		   URINameLookup= conn.prepareStatement("select id from TERM where URI = ?");
		   uriLookup= conn.prepareStatement("select uri from TERM where id = ?");
		 }
		 
	 }
	 
	 /**
	  * Kept apart from simpleNameCache; only getTermBySimpleName reads it, and makeAndInsertTerm
	  * updates it.
	  */
	 static ConcurrentHashMap<String,Integer> nameCache = new ConcurrentHashMap<String,Integer>();
	 
	 /**
	  * Tries the name table first, then OntologyClient.workspaceClient when that is set, and then
	  * TermManager, which returns null for an unknown id.
	  */
	 public static String getSimpleName(int termId) {
		 if ((simpleNameTable!=null) && termId>-1 && termId<TERM_CACHE_SIZE &&  (simpleNameTable[termId]!=null)) {
			 return (simpleNameTable[termId]);
		 }
		
		 if (OntologyClient.workspaceClient!=null) {
			 return OntologyClient.workspaceClient.getTermById(termId).getSimpleName();
			 
		 } else {
		 
		 Term term = TermManager.getInstance().get(termId);
		  if (term==null) {
			  return null;
		  }
		 return term.getSimpleName();
		 
		 }
		
	 }
	 
	 /**
	  * Misses are cached as -1 too, so the same name is not queried again until makeAndInsertTerm
	  * replaces that entry.
	  */
	 public static int getTermBySimpleName(String a_simpleName) {
		 Integer termId = nameCache.get(a_simpleName);
		 if (termId != null) {
			 return termId;
		 }
		 
		 termId = queryOnSimpleName(a_simpleName);
		 nameCache.put(a_simpleName, termId);
		 return termId;
		 
	 }
	 
	 /**
	  * Returns the id of the first row the database gives back for the name. It returns -1 when no
	  * row matches or when an SQLException occurs.
	  */
	 public static synchronized int queryOnSimpleName(String a_simpleName) {
		 try {
			 initMySqlStatements();
			 simpleNameLookup.setString(1, a_simpleName);
			 java.sql.ResultSet rs = simpleNameLookup.executeQuery();
			 if (rs.next()) {
		        return rs.getInt("id");
		     }
			 return -1;
		 }
		 catch (java.sql.SQLException se) {
			 logWriter.error("failure to lookup simpleName",se);
			 return -1;
		 }
		
	 }
	 
	 public static String getURI(int id) {
		 return queryForURI(id);
	 }
	 
	 /**
	  * Returns "" both when the id has no row and when an SQLException occurs.
	  */
	 public static synchronized String queryForURI(int a_id) {
		 try {
			 initMySqlStatements();
			 uriLookup.setInt(1, a_id);
			 java.sql.ResultSet rs = uriLookup.executeQuery();
			 if (rs.next()) {
		        return rs.getString("uri");
		     }
			 return "";
		 }
		 catch (java.sql.SQLException se) {
			 logWriter.error("failure to lookup uri",se);
			 return "";
		 }
		 
	 }
	 
	 
	 
	 /**
	  * Looks the name up through nameCache and SQL. On a miss it creates a term with the given
	  * name and URI and uriProbability 0.0, using an id from getAndIncrNextId. Unlike
	  * getOrCreateId, the simple name is taken as given, not derived from the URI.
	  */
	 public  static int makeAndInsertTerm(String name, String uri ) {
		 int termId = getTermBySimpleName(name);
		 if (termId>-1) {
			 return termId;
		 } else {
		 termId=getAndIncrNextId();
		 Term term = new Term();
		 term.setSimpleName(name);
		 term.setId(termId);
		 term.setURI(uri);
		 term.setUriProbability(0.0);
		 
		 TermManager.getInstance().insert(term);
		 
		 // Persists before the in-memory table is updated. The next line needs simpleNameTable
		 // allocated and termId below TERM_CACHE_SIZE.
		 workspace.getDefaultDataSource().persist();
		 simpleNameTable[termId]=name;
		 // Stored under the name as getTermBySimpleName is asked it.
		 nameCache.put(name, termId);
		 simpleNameCache.put(name, termId);
		
		 
		 return termId;
		 }
	 }
	 
	 
	 /**
	  * Allocates a fresh array and fills it with Terms that carry only an id, with no name or URI.
	  * Ids out of range are counted but not cached. If an SQLException occurs, it is logged and
	  * the array stays partly filled.
	  */
	 public static void loadTermCache() {
			
			termCache = new Term[TERM_CACHE_SIZE];
		
			
			int count=0;
			
			try {
				logWriter.info("Loading all Ontology Term Ids");
				Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
				Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY);

				
				stmt.setFetchSize(Integer.MIN_VALUE);
				ResultSet resultSet = stmt.executeQuery("SELECT * FROM TERM");
				
		           while (resultSet.next()) {
		             
		             int id = resultSet.getInt("id");
		             
		             Term term = new Term();
		             term.setId(id);
		            
		             if (id>-1 && id<termCache.length) {
		            	 termCache[id]=term;
		            	 
		            	 // nextId advances past every id read. Example: reading ids 0 to 4 in order
		            	 // leaves nextId at 5. getAndIncrNextId then skips past any slot already
		            	 // filled in simpleNameTable.
		            	 if (id>=nextId) {
		            		 nextId=id+1;
		            	 }
		            	 
		             }
		             
		             count++;
		            }
		  	
		            conn.commit();
		            stmt.close();
		            conn.close();
					System.gc();
			        
			        //proof to yourself that you are using too much mem?
		            
		            Runtime rt = Runtime.getRuntime();
		            logWriter.info("memory usage total: "+rt.totalMemory()/1048576+ " free: "+rt.freeMemory()/1048576);
				    logWriter.info("Terms loaded: " + count);  
				  
			}  catch (SQLException e) {
				logWriter.error(" Error loading terms ", e);
		    }  
			
	   }
	 
	 /**
	  * Example: maxId 41 and nextId 30 move nextId to 42. If slots 42 and 43 are filled, 44 is
	  * returned, maxId becomes 44 and nextId becomes 45. simpleNameTable must be allocated before
	  * this is called.
	  */
	 public static int getAndIncrNextId() {
		 // ids up to maxId are taken by getOrCreateId
		 if (nextId<=maxId) {
			 nextId=maxId+1;
		 }
		 if (simpleNameTable[nextId]!=null) {
			 logWriter.error("nextId out of sync!");
			 while (nextId<TERM_CACHE_SIZE && simpleNameTable[nextId]!=null) {
				 nextId++; 
			 }
		 }
		 // and getOrCreateId takes none up to this one
		 maxId=nextId;
		 return nextId++;
	 }
	 
	 /**
	  * Checks only uriCache and never queries SQL. On a miss it returns null, even when the URI
	  * exists in the table.
	  */
	 public static Term getTermByURI(String uri) {
		
		 Integer idInteger = uriCache.get(uri);
		 
		 if (idInteger!=null) {
			 Term term = TermManager.getTerm(idInteger);
			 
			 if (term!=null) {
			   uriCache.put(uri,idInteger);
			 } 
			 
			 return term;
	
		 } 
		
		
		 return null;
	 }
	 
	 
	 /**
	  * Allocates termCache when loadTermCache has not. Ids out of range are ignored here and give
	  * null from getTerm(int).
	  */
	 public static void cacheTerm(int id, Term term) {
	  if (termCache==null) {
		  termCache = new Term[TERM_CACHE_SIZE];
	  }
	  if ((id>=0) && (id<TERM_CACHE_SIZE)) {
		  termCache[id]=term;
	  }
		
	 }
	 
	 /**
	  * termCache must already be allocated, by loadTermCache or cacheTerm.
	  */
	 public static Term getTerm(int id) {
		 if ((id>=0) && (id<TERM_CACHE_SIZE)) {
			  return termCache[id];
		  }
			
		 return null;
	 }
	 
	 
	 /**
	  * The Term built here carries only its id. Its URI and simple name stay null, because the
	  * term that getOrCreateId inserts is a separate object. A URI without a slash is only logged.
	  */
	 public static Term getOrCreateTermByURI(String termURI) {
		 Term term= getTermByURI(termURI);
		 if (term==null) {
	    		int nameIndx = termURI.lastIndexOf("/");
	    		if (nameIndx<=-1) {
	    			logWriter.error("term has no simple name"+termURI);
	    		}
	    		term = new Term();
	    		term.setId(getOrCreateId(termURI));
		 		cacheTerm(term.getId(),term);
	    		
	    		// getOrCreateId has inserted a new term, with its URI and simple name
	    		
	    		
		 }
		 
		 return term;
	 }
	 
	 /**
	  * Returns null unless the id has a name in simpleNameTable. Each call queries SQL for the
	  * URI, writes uriProbability as a fixed 0.0, and reads depth and descendant count from
	  * Relation.
	  */
	 public static JSONObject termAsJSON(int termId) {
		 if ((termId>-1) && (termId<TERM_CACHE_SIZE) && (simpleNameTable[termId]!=null)) {
			 JSONObject termJSON=new JSONObject();
			 
			 
			 try {
				 termJSON.put("id", termId);
				 termJSON.put("simpleName", Term.getSimpleName(termId));
				 termJSON.put("URI", Term.queryForURI(termId));
				 termJSON.put("uriProbability", 0.0);
				 termJSON.put("depth",Relation.getDepth(termId));
				 termJSON.put("descendantCount",Relation.getDescendantCount(termId));
				 
			 } catch (JSONException e) {
				 logWriter.error("Error formating term as json " + termId, e);
			 }
			 return termJSON;
		 }
		
		 return null;
	 }
	 
	 /**
	  * These memos are never cleared, so they keep their results even if the relations change
	  * later. Callers receive the cached list object itself.
	  */
	 static HashMap<Integer,ArrayIntList> ancestorCache=new HashMap<Integer,ArrayIntList>();
	 static HashMap<Integer,ArrayIntList> parentCache=new HashMap<Integer,ArrayIntList>();
	 
	 /**
	  * Example: if term 5 has parents 3 and 4 and term 3 has parent 1, the result is [3, 4, 1].
	  * The ancestors found through subjectRelationId come first; a second pass then adds those
	  * found through broaderRelationId to the same list, skipping ids already in it.
	  */
	 public static ArrayIntList ancestors(int id) {
		
		 
		 ArrayIntList ancestors=ancestorCache.get(id);
		 if (ancestors!=null) {
			 return ancestors;
		 }
		
		 ancestors = new ArrayIntList();
		 
		 Relation.TermRelationEntry tre = Relation.getTermRelations(id,Relation.subjectRelationId);
		 
		 if (tre!=null) {
			 if (tre.getRelatedTermIds()!=null) {
			  ancestors=processParents(tre.getRelatedTermIds(), ancestors);
			 }
		 }
		 
		 tre=Relation.getTermRelations(id,Relation.broaderRelationId);
		 
		 if (tre!=null) {
			 if (tre.relatedTermIds!=null) {
				 ancestors=processParents(tre.getRelatedTermIds(), ancestors);
			 } 
		 }
		 
		 ancestorCache.put(id, ancestors);
		
		 return ancestors;
	 }
	 
	 
	 /**
	  * Returns direct parents from both relations with duplicates dropped, the subjectRelationId
	  * ones first.
	  */
	 public static ArrayIntList parents(int termId) {
		  ArrayIntList parents = parentCache.get(termId);
		  if (parents!=null) {
			  return parents;
		  }
		  
		  parents=new ArrayIntList();
		  
		  Relation.TermRelationEntry tre = Relation.getTermRelations(termId,Relation.subjectRelationId);
		 
		 if (tre!=null) {
			 if (tre.relatedTermIds!=null) {
				 IntIterator itr=tre.relatedTermIds.iterator();
				 while (itr.hasNext()) {
					 int parentId=itr.next();
					 if (!parents.contains(parentId)) {
						 parents.add(parentId);
					 }
				 }
			 }
		 }
		 
		 tre=Relation.getTermRelations(termId,Relation.broaderRelationId);
		 
		 if (tre!=null) {
			 if (tre.relatedTermIds!=null) {
				 IntIterator itr=tre.relatedTermIds.iterator();
				 while (itr.hasNext()) {
					 int parentId=itr.next();
					 if (!parents.contains(parentId)) {
						 parents.add(parentId);
					 }
				 }
			 }
		 }
		 
		 parentCache.put(termId, parents);
		  
		 return parents;
	 }
	 
	 
	 
	 /**
	  * Works one level at a time. Each id not seen before is added and its parents are queued for
	  * the next level. Ids already seen are skipped, which also ends the walk when the relations
	  * form a cycle.
	  */
	 static ArrayIntList processParents(ArrayIntList parents,ArrayIntList ancestors) {
		 if (parents==null || parents.size()==0) {
			 return ancestors;
		 }
		 
		 ArrayIntList nextLevel=new ArrayIntList();
		 
		 IntIterator itr=parents.iterator();
		 while (itr.hasNext()) {
			 int parentId=itr.next();
			 if (!ancestors.contains(parentId)) {
				 ancestors.add(parentId);
				 nextLevel.addAll(parents(parentId));
			 }
		 }
		 
		 // the parents' own parents, up to the roots
		 return processParents(nextLevel, ancestors);
	 }
	 
	 /**
	  * Equal ids return that id. Otherwise the method searches term2's ancestors that are also
	  * term1's ancestors, after the optional context filter. A term is not in its own ancestor
	  * list, so when one term is an ancestor of the other, that term is not chosen. The result is
	  * -1 when the two terms share no ancestor.
	  */
	 public static int leastCommonParent(int term1id, int term2id, LexicalForm.Context context) {
		 if (term1id==term2id) {
			 return term1id;
		 }
		 
		 ArrayIntList myAncestors=ancestors(term1id);
		 ArrayIntList term2Ancestors=ancestors(term2id);
		 
		 if (context!=null) {
			 myAncestors=context.filter(myAncestors);
			 term2Ancestors=context.filter(term2Ancestors);
		 }
		 
		 int lcpId=-1;
		 int lcpDepth=Integer.MAX_VALUE;
		 int lcpDescendantCount=Integer.MAX_VALUE;
		 
		 IntIterator itr=term2Ancestors.iterator();
		 while (itr.hasNext()) {
			 int candidateId=itr.next();
			 if (myAncestors.contains(candidateId)) {
				 // && binds tighter than ||, so a candidate wins if it is the first found, is
				 // shallower, or has the same depth and fewer descendants. Example: candidates
				 // with (depth 2, 10 descendants), (depth 1, 50) and (depth 1, 20) in that order
				 // end with the last one chosen.
				 if ((lcpId==-1) || (Relation.getDepth(candidateId)<lcpDepth) || (Relation.getDepth(candidateId)==lcpDepth) && Relation.descendantCount[candidateId]<lcpDescendantCount) {
					 lcpId=candidateId;
					 
					 lcpDepth=Relation.getDepth(candidateId);
					 lcpDescendantCount=Relation.descendantCount[candidateId];
				 }
			 }
		 }
		 return lcpId;
	 }
	 
}
