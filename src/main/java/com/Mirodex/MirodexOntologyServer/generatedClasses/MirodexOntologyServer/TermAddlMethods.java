/*
 * Keeps term ids, URIs and simple names in static in-memory caches shared with Term, and fills
 * them from the TERM table either in one streaming pass (loadCaches, loadTermCache) or one row at
 * a time when a lookup misses. It also hands out ids for new terms: getOrCreateId claims ids by
 * raising maxId, and getAndIncrNextId moves both nextId and maxId so the two paths do not hand out
 * the same id. A loaded flag makes a cache miss final, with no database query. Ancestor and parent
 * lists come from Relation, are memoized per id, and feed leastCommonParent.
 */
package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.MirodexOntologyServer.OntologyClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONException;
import org.json.JSONObject;

public class TermAddlMethods extends Term {


	/**
	 * Loads the URI cache, the id-to-name table and the name-to-id cache in a single pass over
	 * TERM.
	 */
	public static void loadCaches () {
		loadCaches(true, true, true);
	}

	/**
	 * load all caches
	 */
	public static void loadCaches (
			boolean loadURICache,
			boolean loadSimpleNameTable,
			boolean loadSimpleNameCache)  {

		int count = 0;

		if (loadSimpleNameTable) {
			// A fresh array replaces any earlier table, so names from a previous load are not
			// kept.
			TermAddlMethods.simpleNameTable = new String[TERM_CACHE_SIZE];
		}

		try {

			logWriter.info("Loading all Ontology Term Ids");
			Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
			Statement stmt = conn.createStatement(
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			// With a forward-only, read-only statement, a fetch size of Integer.MIN_VALUE tells
			// the MySQL driver to stream rows one at a time rather than buffer the whole table.
			stmt.setFetchSize(Integer.MIN_VALUE);

			ResultSet resultSet = stmt.executeQuery("SELECT * FROM TERM");

			while (resultSet.next()) {

				int id = resultSet.getInt("id");

				// Only raises the counters. For example, rows with ids 3, 9 and 5 leave maxId at 9
				// and nextId at 10.
				if (id>maxId) {
					maxId = id;
					nextId = id+1;
				}

				if (loadURICache) {
					String uri = resultSet.getString("uri");
					uriCache.put(uri, id);
				}

				if (loadSimpleNameTable) {
					String name = resultSet.getString("simpleName");
					TermAddlMethods.simpleNameTable[id] = name;
				}

				if (loadSimpleNameCache) {
					String name = resultSet.getString("simpleName");
					TermAddlMethods.simpleNameCache.put(name, id);
				}

				count++;
			}

			conn.commit();
			stmt.close();
			conn.close();
			// Runs a collection first so the logged figures, divided by 1048576 to give megabytes,
			// show what the load left in use.
			System.gc();
			Runtime rt = Runtime.getRuntime();
			logWriter.info("memory usage total: "+(rt.totalMemory()/1048576l)+" free: "+(rt.freeMemory()/1048576l));

			logWriter.info("Terms loaded: "+count);

		} catch (SQLException e) {
			logWriter.error(" Error loading CategoryTags ", e);
			// Returning here leaves the loaded flags false, so later lookups still fall back to
			// per-row queries.
			return;
		}
		// Each flag is set only for the caches requested, and it makes later misses in that cache
		// return -1 with no query.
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
	 * True only for an id in range whose name is in simpleNameTable. getOrCreateId does not write
	 * that table, so terms it creates stay false until the next load.
	 */
	public static boolean exists (int termId) {
		if ((termId>-1)&&(termId<TERM_CACHE_SIZE)) {
			if (simpleNameTable[termId] != null) {
				return true;
			}
		}
		return false;
	}


	/**
	 * get the term id for the given uri string.
	 *
	 * Note that this method may result in a query on the terms database. 
	 */
	public static int getTerm (String uri) {
		Integer idInteger = uriCache.get(uri);

		int id = -1;
		if (idInteger != null) {
			// A cached id is returned at once. After a full URI load, a miss drops through and
			// returns -1 without a query.
			return idInteger;
		} else if (! uriCacheLoaded) {
			// try fetch from database
			Connection conn=null;
			PreparedStatement stmt=null;

			try {

				conn = workspace.getSqlMapClient().getDataSource().getConnection();
				stmt = conn.prepareStatement(
						"SELECT * FROM TERM WHERE URI=?",
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
				stmt.setString(1, uri);

				ResultSet resultSet = stmt.executeQuery();

				if (resultSet.next()) {
					id = resultSet.getInt("id");
					uriCache.put(uri, id);

					// also cache the simple name
					String simpleName = computeSimpleName(uri);
					simpleNameCache.put(simpleName, id);

				}




			} catch (SQLException e) {
				logWriter.error(" Error fetching internalId ", e);
			}

			finally
			{
				try {
					if (conn != null) {
						conn.commit();
						stmt.close();
						conn.close();
					}
				} catch (SQLException e) {
					// close failures are ignored
				}
			}

		}

		// -1 means the row was not found, the query failed, or the fully loaded cache had no
		// entry.
		return id;

	}

	/**
	 * Get or create an id for the given uri
	 */
	public static int getOrCreateId (String uri) {

		int id  = getTerm(uri);

		if (id > -1) {
			return id;
		}


		// Claims the next id by raising maxId. If that reaches TERM_CACHE_SIZE, the raise is
		// undone below. For example, with a size of 1000, maxId 998 gives id 999, but maxId 999 is
		// put back to 999 and the call returns -1.
		id = ++maxId;

		if (maxId<TERM_CACHE_SIZE) {

			Term term = new Term();
			term.setURI(uri);
			term.initializeSimpleName();
			term.setId(id);

			// The row is inserted before the caches are updated, so a cached id always has a
			// stored term behind it.
			TermManager.getInstance().insert(term);

			uriCache.put(uri, id);
			simpleNameCache.put(term.getSimpleName(), id);

			return id;
		}

		logWriter.error("Term memcache size exceeded!");
		--maxId;
		return -1;

	}

	/**
	 * Compute the simple name from the given uri.
	 */
	public static String computeSimpleName (String uri) {

		// Takes the text after the last slash and trims it. For example, "a/b/Heart " gives
		// "Heart". A null URI, a URI with no slash or one ending in a slash gives an empty string.
		String simpleName = "";

		if (uri != null) {

			int nameIndx = uri.lastIndexOf("/");
			if (nameIndx > -1) {
				simpleName = uri.substring(nameIndx+1).trim();

			} else {
				logWriter.error("term has no simple name"+uri);
			}

		}

		return simpleName;

	}

	/**
	 * compute the simple name from the uri
	 */
	@Override
	public String initializeSimpleName () {

		setSimpleName(computeSimpleName(getURI()));
		return getSimpleName();
	}




	/**
	 * fetch database internalId for supplied simple name.
	 * This involves a cache on the simple name => internalId mapping.
	 * It also may involve a read from the internalId simple name mapping tables.
	 */

	public static int idFromSimpleName (String a_simpleName) {

		// A cached value, including -1, is returned as it is. Misses are queried only while the
		// name cache is not fully loaded.
		if (simpleNameCache.get(a_simpleName) != null) {
			return simpleNameCache.get(a_simpleName);
		} else if (! simpleNameCacheLoaded) {

			int id = queryOnSimpleName(a_simpleName);
			// Misses are cached as -1 too, so a repeated unknown name does not query again;
			// getOrCreateId and makeAndInsertTerm replace it.
			simpleNameCache.put(a_simpleName, id);

			return id;
		}

		// When the name cache is fully loaded, a name missing from it is taken as unknown.
		return -1;
	}


	/**
	 * One shared connection and set of prepared statements, created once and kept open. Only the
	 * synchronized query methods use them, so the statements are never run concurrently.
	 */
	static Connection conn = null;
	static PreparedStatement simpleNameLookup = null;
	static PreparedStatement URINameLookup = null;
	static PreparedStatement uriLookup = null;


	/**
	 * The single null check guards all three statements, because they are always created together.
	 */
	static void initMySqlStatements() throws SQLException {
		if (simpleNameLookup == null) {
			conn = workspace.getSqlMapClient().getDataSource().getConnection();
			simpleNameLookup = conn.prepareStatement("select id from TERM where simpleName = ?");
			URINameLookup = conn.prepareStatement("select id from TERM where URI = ?");
			uriLookup = conn.prepareStatement("select uri from TERM where id = ?");
		}
	}

	/**
	 * Fetch the simple name of the term by id.
	 * This may result in a database call. 
	 */
	public static String getSimpleName(int termId) {



		// Looks in the in-memory table first, then asks the workspace client if one is set, and
		// otherwise goes to TermManager.
		if (	  (simpleNameTable !=null)
				&& termId > -1
				&& termId < TERM_CACHE_SIZE 
				&& simpleNameTable[termId] != null) {
			return simpleNameTable[termId];
		}
		if (OntologyClient.workspaceClient != null) {
			return OntologyClient.workspaceClient.getTermById(termId).getSimpleName();
		} 
		Term term = TermManager.getInstance().get(termId);
		if (term == null) {
			return null;
		}
		return term.getSimpleName();
	}


	/**
	 * Fetch the database internalId (primary key) for the record
	 * with the supplied simple name.
	 * 
	 * This may result in a database query if the name is not in the memory cache.
	 */
	public static int getTermBySimpleName(String a_simpleName) {

		// nameCache is separate from simpleNameCache and ignores the loaded flags. Each new name
		// is queried once, and the result, even -1, is then cached.
		Integer termId = nameCache.get(a_simpleName);

		if (termId != null) {
			return termId.intValue();
		} else {
			termId = queryOnSimpleName(a_simpleName);
			nameCache.put(a_simpleName,termId);
			return termId.intValue();
		}
	}

	/**
	 * Synchronized on the class because it shares the prepared statement with queryForURI's
	 * connection.
	 */
	public static synchronized int queryOnSimpleName(String a_simpleName) {
		try {
			initMySqlStatements();
			simpleNameLookup.setString(1,a_simpleName);
			ResultSet rs = simpleNameLookup.executeQuery();
			if (rs.next()) {
				return rs.getInt("id");
			} else {
				return -1;
			}
		} catch (SQLException se) {
			logWriter.error("failure to lookup simpleName",se);
			return -1;
		}
	}

	/**
	 * Fetch the uri given an id.
	 * Note that this results in a database query.
	 */
	public static String getURI(int a_id) {

		// Has no cache, so every call queries the database.
		return queryForURI(a_id);

	}

	public static synchronized String queryForURI(int a_id) {
		try {
			initMySqlStatements();
			uriLookup.setInt(1,a_id);
			ResultSet rs = uriLookup.executeQuery();
			if (rs.next()) {
				return rs.getString("uri");
			}
		} catch (SQLException se) {
			logWriter.error("failure to lookup uri",se);
		}
		// An empty string means no row was found or the query failed.
		return "";
	}



	public static int makeAndInsertTerm(String name, String uri) {
		// Matches an existing term by simple name only. A different URI with a known name gets the
		// existing id back.
		int termId = getTermBySimpleName(name);
		if (termId > -1) return termId;
		else {
			termId = getAndIncrNextId();
		}

		// The term is inserted and the data store persisted before the caches below are updated.
		Term term = new Term();
		term.setSimpleName(name);
		term.setId(termId);
		term.setURI(uri);
		term.setUriProbability(0.0);

		// insert term
		TermManager.getInstance().insert(term);



		// flush data store
		workspace.getDefaultDataSource().persist();  //flush out
		// update the cache
		simpleNameTable[termId] = name;
		// Updates both name caches, overwriting any -1 cached earlier for this name.
		nameCache.put(name, termId);
		simpleNameCache.put(name, termId);
		return termId;
	}


	/**
	 * Alternative method to load term cache using prepopulated Term
	 * classes.
	 * 
	 * See cacheTerm(int, Term)
	 * 
	 */
	public static void loadTermCache () {

		// Fills termCache with Term objects that carry only their id. Rows outside the array are
		// counted but not stored, and nextId is only ever raised.
		termCache = new Term[Term.TERM_CACHE_SIZE];

		int count = 0;

		try {

			logWriter.info("Loading all Ontology Term Ids");
			Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
			Statement stmt = conn.createStatement(
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize(Integer.MIN_VALUE);

			ResultSet resultSet = stmt.executeQuery("SELECT * FROM TERM");

			while (resultSet.next()) {

				int id = resultSet.getInt("id");



				Term term = new Term();
				term.setId(id);

				if ((id > -1) && (id < termCache.length)) {
					termCache[id] = term;
					if (id >= nextId) {
						nextId = id+1;
					}
				}


				count++;
			}

			conn.commit();
			stmt.close();
			conn.close();
			System.gc();
			Runtime rt = Runtime.getRuntime();
			logWriter.info("memory usage total: "+(rt.totalMemory()/1048576l)+" free: "+(rt.freeMemory()/1048576l));

			logWriter.info("Terms loaded: "+count);

		} catch (SQLException e) {
			logWriter.error(" Error loading terms ", e);
			return;
		}


	}

	/**
	 * For example, with maxId 10 and nextId 7, nextId moves to 11. If slot 11 already has a name,
	 * it skips to the first free slot. maxId is then set to the result, so getOrCreateId continues
	 * above it. The call returns 11 and leaves nextId at 12.
	 */
	public  static int getAndIncrNextId() {

		// ids up to maxId are taken by getOrCreateId
		if (nextId <= maxId) {
			nextId = maxId+1;
		}

		if (simpleNameTable[nextId] != null) {
			logWriter.error("nextId out of sync!");
			while ((nextId < TERM_CACHE_SIZE) && (simpleNameTable[nextId] != null)) {
				++nextId;
			}
		}

		// and getOrCreateId takes none up to this one
		maxId = nextId;
		return nextId++;

	}

	/**
	 * Looks only at the URI cache, with no database fallback. It returns null if the URI is not
	 * cached or TermManager has no term for the id.
	 */
	public static Term getTermByURI (final String uri) {
		Integer idInteger = uriCache.get(uri);
		if (idInteger != null) {
			Term term = TermManager.getTerm(idInteger);
			if (term != null) {
				uriCache.put(uri, idInteger);
			}
			return term;
		} 

		return null;
	}


	/**
	 * Creates the array on first use. Ids outside 0 to TERM_CACHE_SIZE-1 are ignored without
	 * notice.
	 */
	public static void cacheTerm (final int id, final Term term) {
		if (termCache == null) {
			termCache = new Term[TERM_CACHE_SIZE];
		}
		if ((id>=0)&&(id<TERM_CACHE_SIZE)) {
			termCache[id] = term;
		}
	}

	/**
	 * getTerm by id.  
	 * Will *not* return a term if outside TERM_CACHE_SIZE.
	 */
	public static Term getTerm (final int id)  {
		// Expects termCache to have been created by loadTermCache or cacheTerm.
		if ((id>=0)&&(id<TERM_CACHE_SIZE)) {
			return termCache[id];
		}
		return null;
	}

	/**
	 * Return term from URI.  if the uri is not found, will create the term
	 * and assign an id.  This is a theta 1 operation assuming the uri is in
	 * memory.
	 */
	public static Term getOrCreateTermByURI (final String termURI) {

		// On a miss, a new Term holding only the id is cached and returned. If getOrCreateId
		// returns -1 because the id range is full, that id is kept, and cacheTerm does not store
		// the term.
		Term term = getTermByURI(termURI);

		if (term == null) {
			int nameIndx = termURI.lastIndexOf("/");
			if (nameIndx <= -1) {
				logWriter.error("term has no simple name"+termURI);
			}

			term = new Term();
			term.setId(getOrCreateId(termURI));
			cacheTerm(term.getId(), term);

			// getOrCreateId has inserted a new term, with its URI and simple name
		}

		return term;

	}


	// generic formating
	public static JSONObject termAsJSON (int termId) {
		// Returns null for ids out of range or without a loaded name. The URI costs a database
		// query on each call, and uriProbability is always 0.0.
		if ((termId>-1)&& (termId<TERM_CACHE_SIZE) && (simpleNameTable[termId] != null)) {
			JSONObject termJSON = new JSONObject();

			try {
				termJSON.put("id", termId);
				termJSON.put("simpleName", Term.getSimpleName(termId));
				termJSON.put("URI", Term.queryForURI(termId));
				termJSON.put("uriProbability", 0.0);
				termJSON.put("depth",Relation.getDepth(termId));
				termJSON.put("descendantCount",Relation.getDescendantCount(termId));
			} catch (JSONException e) {
				logWriter.error("Error formating term as json "+termId,e);

			}
			return termJSON;
		}
		return null;
	}


	public static org.apache.commons.collections.primitives.ArrayIntList ancestors(int id) {


		// The cached list object itself is returned, so changes made by a caller change the cache.
		// Ancestors reached through the subject relation come first, then those through the
		// broader relation.
		org.apache.commons.collections.primitives.ArrayIntList ancestors = ancestorCache.get(id);

		if (ancestors != null) {
			return ancestors;
		}

		ancestors = new org.apache.commons.collections.primitives.ArrayIntList();

		Relation.TermRelationEntry tre = Relation.getTermRelations(id, Relation.subjectRelationId);
		if (tre != null) {

			if (tre.getRelatedTermIds() != null) {
				ancestors = processParents(tre.getRelatedTermIds(),ancestors);
			}
		}

		tre = Relation.getTermRelations(id, Relation.broaderRelationId);
		if (tre != null) {
			if (tre.relatedTermIds!= null) {
				ancestors = processParents(tre.getRelatedTermIds(),ancestors);
			}
		}			


		ancestorCache.put(id, ancestors);
		return ancestors;
	}

	/**
	 * get the immediate preceeding parents for this term (ie 1 step up)
	 */
	public static org.apache.commons.collections.primitives.ArrayIntList parents(int termId) {

		// Returns the direct parents from both the subject and broader relations, without
		// duplicates, memoized per term.
		org.apache.commons.collections.primitives.ArrayIntList parents = parentCache.get(termId);

		if (parents != null) {
			return parents;

		}

		parents = new org.apache.commons.collections.primitives.ArrayIntList();

		Relation.TermRelationEntry tre = Relation.getTermRelations(termId, Relation.subjectRelationId);


		if ((tre != null) && (tre.relatedTermIds != null)) {

			for (org.apache.commons.collections.primitives.IntIterator itr = tre.relatedTermIds.iterator()	;
			itr.hasNext();) {
				int parentId = itr.next();
				if (! parents.contains(parentId)) {
					parents.add(parentId);
				}
			}
		}

		tre = Relation.getTermRelations(termId, Relation.broaderRelationId);

		if ((tre != null) && (tre.relatedTermIds != null)) {

			for (org.apache.commons.collections.primitives.IntIterator itr = tre.relatedTermIds.iterator()	;
			itr.hasNext();) {
				int parentId = itr.next();
				if (! parents.contains(parentId)) {
					parents.add(parentId);
				}
			}
		}			


		parentCache.put(termId, parents);

		return parents;

	}


	static org.apache.commons.collections.primitives.ArrayIntList processParents (
			org.apache.commons.collections.primitives.ArrayIntList parents, 
			org.apache.commons.collections.primitives.ArrayIntList ancestors) {

		// Walks up one level per recursion. The contains check adds each ancestor once and stops
		// cycles. For example, parents [A], A's parents [B, C] and B's parents [C] give ancestors
		// A, B, C.
		if ((parents == null) || (parents.size() == 0)) {
			return ancestors;
		}


		org.apache.commons.collections.primitives.ArrayIntList nextLevel = new org.apache.commons.collections.primitives.ArrayIntList();

		for (	org.apache.commons.collections.primitives.IntIterator itr = parents.iterator();
				itr.hasNext();) {

			int parentId = itr.next();
			if (! ancestors.contains(parentId)) {
				ancestors.add(parentId);

				nextLevel.addAll(parents(parentId));

			}

		}

		return processParents(nextLevel, ancestors);

	}


	/**
	 * Candidates are term2's ancestors that are also term1's. The term with the smallest
	 * Relation.getDepth wins, and a tie goes to the smaller descendant count. The result is -1 if
	 * the two terms share no ancestor. A term is not in its own ancestor list.
	 */
	public static int leastCommonParent (int term1id, int term2id, LexicalForm.Context context) {


		if (term1id == term2id) {
			return term1id;
		}

		org.apache.commons.collections.primitives.ArrayIntList myAncestors = ancestors(term1id);
		org.apache.commons.collections.primitives.ArrayIntList term2Ancestors = ancestors(term2id);

		// filter these lists on context
		if (context != null) {
			// The context can narrow both lists before the comparison, which can leave no common
			// candidate.
			myAncestors = context.filter(myAncestors);
			term2Ancestors = context.filter(term2Ancestors);
		}

		int lcpId = -1;
		int lcpDepth = Integer.MAX_VALUE;
		int lcpDescendantCount = Integer.MAX_VALUE;	
		for (
				org.apache.commons.collections.primitives.IntIterator itr = term2Ancestors.iterator();
				itr.hasNext();) {
			int candidateId = itr.next();

			if (myAncestors.contains(candidateId)) {

				// prefer min depth. when depth is equal, use descendantCount as tie breaker.
				if (lcpId == -1) {
					lcpId = candidateId;
					lcpDepth = Relation.getDepth(candidateId);
					lcpDescendantCount = Relation.descendantCount[candidateId];

				} else if ((Relation.getDepth(candidateId)<lcpDepth)) {
					lcpId = candidateId;
					lcpDepth = Relation.getDepth(candidateId);
					lcpDescendantCount = Relation.descendantCount[candidateId];
				} else if (Relation.getDepth(candidateId)==lcpDepth){

					if (Relation.descendantCount[candidateId]<lcpDescendantCount) {
						lcpId = candidateId;
						lcpDepth = Relation.getDepth(candidateId);
						lcpDescendantCount = Relation.descendantCount[candidateId];
					}
				}
			}

		}

		return lcpId;

	}



}
