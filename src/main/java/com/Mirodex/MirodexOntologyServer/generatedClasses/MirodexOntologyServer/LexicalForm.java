/*
 * Keeps an in-memory index from normalized text keys to ontology term ids, each with a pmi weight,
 * backed by the LexicalForm database table, and scores text against it. keyString turns any text
 * into an index key through Lucene tokenizing and Porter stemming, so every write and read of
 * formLfeCache goes through the same normalization. cacheLexicalForms fills the index from the
 * table and from term simple names and records the highest stored id; main then reads a triple
 * file of labels and pmi scores and adds new forms to both the index and the table. lookup,
 * phraseLookup and bestMatch filter and weight candidates with a Context, and the JSON helpers
 * carry entries and contexts in and out. The index, prepared statements, analyzer and next id are
 * static and shared by all callers.
 */
package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.DomainConcept;
import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.Levenshtein;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LexicalForm extends DomainConcept {

	protected static final Logger logWriter = Logger.getLogger(LexicalForm.class.getName());

	/**
	 * Term this form names; together with form it is what getLexicalForm and the cache match on.
	 */
	int termId;
	String form;
	double pmi;
	double sfGivenUri;

	/**
	 * LexicalForm Constructor; the current Workspace instance is used.
	 */
	public LexicalForm() {
		this(true);
	}

	public LexicalForm(boolean fromDB) {
		super(Workspace.getCurrentWorkspace(), fromDB);
	}

	public LexicalForm(Workspace workspace,boolean fromDB) {
		super(workspace, fromDB);
	}

	public int getId() {
		return id;
	}

	public int getTermId() {
		return termId;
	}

	public String getForm() {
		return form;
	}

	public double getPmi() {
		return pmi;
	}

	public double getSfGivenUri() {
		return sfGivenUri;
	}

	/**
	 * Negative ids are ignored, so the object keeps whatever id it already had.
	 */
	public void setId(int a_id) {
		if (a_id>-1) {
			this.id = a_id;
		}
	}

	public void setTermId(int a_termId) {
		this.termId = a_termId;
	}

	public void setForm(String a_form) {
		this.form = a_form;
	}

	public void setPmi(double a_pmi) {
		this.pmi = a_pmi;
	}

	public void setSfGivenUri(double a_sfGivenUri) {
		this.sfGivenUri = a_sfGivenUri;
	}

	/**
	 * Id of the last form read or written; -1 until a form is read.
	 */
	static int maxId=-1;
	/**
	 * key string (see keyString) --> the terms that a form with that key names
	 */
	static HashMap<String,ArrayList<LexicalFormCacheEntry>> formLfeCache = new HashMap<String,ArrayList<LexicalFormCacheEntry>>();
	/**
	 * Used by phraseLookup to skip a one-word window that is a stop word.
	 */
	static CharArraySet stopWords = StandardAnalyzer.STOP_WORDS_SET;

	/**
	 * A term that a form names, with its pmi; the lookups keep a score in pmi.
	 */
	public static class LexicalFormCacheEntry implements Comparable<LexicalFormCacheEntry> {
		int termId;
		double pmi;

		public LexicalFormCacheEntry() {
		}

		/**
		 * A missing termId reads as 0 and a missing or non-numeric pmi as NaN, since optInt and
		 * optDouble supply those defaults.
		 */
		public LexicalFormCacheEntry(JSONObject json) {
			termId = json.optInt("termId");
			pmi = json.optDouble("pmi");
		}

		public int getTermId() {
			return termId;
		}

		public double getPmi() {
			return pmi;
		}

		public JSONObject asJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("termId", termId);
			json.put("pmi", pmi);
			return json;
		}

		/** The higher pmi comes first. */
		public int compareTo(LexicalFormCacheEntry other) {
			return Double.compare(other.pmi, pmi);
		}

		/**
		 * Resolves the term's simple name through Term on every call.
		 */
		public String toString() {
			return "(" + termId + "{" + Term.getSimpleName(termId) + "} " + pmi + ")";
		}
	}

	/**
	 * The categories and types that a lookup keeps (include, exclude) or scores up (prefer). A
	 * list left null doesn't count; prune -1 or below keeps every candidate.
	 */
	public static class Context {
		ArrayIntList includeCategories;
		ArrayIntList preferCategories;
		ArrayIntList excludeCategories;
		ArrayIntList includeTypes;
		ArrayIntList preferTypes;
		ArrayIntList excludeTypes;
		public int prune;

		public Context(ArrayIntList a_includeCategories, ArrayIntList a_preferCategories, ArrayIntList a_excludeCategories,
				ArrayIntList a_includeTypes, ArrayIntList a_preferTypes, ArrayIntList a_excludeTypes, int a_prune) {
			includeCategories = a_includeCategories;
			preferCategories = a_preferCategories;
			excludeCategories = a_excludeCategories;
			includeTypes = a_includeTypes;
			preferTypes = a_preferTypes;
			excludeTypes = a_excludeTypes;
			prune = a_prune;
		}

		/**
		 * Absent arrays become null lists, which count as no constraint, and an absent prune
		 * becomes -1, which keeps every candidate.
		 */
		public Context(JSONObject json) {
			this(listFromJSON(json.optJSONArray("includeCategories")), listFromJSON(json.optJSONArray("preferCategories")),
					listFromJSON(json.optJSONArray("excludeCategories")), listFromJSON(json.optJSONArray("includeTypes")),
					listFromJSON(json.optJSONArray("preferTypes")), listFromJSON(json.optJSONArray("excludeTypes")),
					json.optInt("prune", -1));
		}

		/**
		 * A null list is passed to put as null, which org.json treats as removing the key, so
		 * reading the object back through the JSON constructor yields null again.
		 */
		public JSONObject asJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("includeCategories", listAsJSON(includeCategories));
			json.put("preferCategories", listAsJSON(preferCategories));
			json.put("excludeCategories", listAsJSON(excludeCategories));
			json.put("includeTypes", listAsJSON(includeTypes));
			json.put("preferTypes", listAsJSON(preferTypes));
			json.put("excludeTypes", listAsJSON(excludeTypes));
			json.put("prune", prune);
			return json;
		}

		static JSONArray listAsJSON(ArrayIntList list) {
			return (list == null) ? null : new JSONArray(list.toArray());
		}

		/**
		 * Non-numeric array elements become 0, since optInt falls back to 0.
		 */
		static ArrayIntList listFromJSON(JSONArray jsonArray) {
			if (jsonArray == null) {
				return null;
			}
			ArrayIntList list = new ArrayIntList(jsonArray.length());
			for (int i= 0; i< jsonArray.length(); i++)
				list.add(jsonArray.optInt(i));
			return list;
		}

		/**
		 * A term passes only if it satisfies every non-null list: in an included category and not
		 * an excluded one, of an included type and not an excluded one.
		 */
		public boolean inContext(int termId) {
			if (includeCategories != null && !Relation.inCategoryStar(termId, includeCategories))
				return false;
			if (excludeCategories != null && Relation.inCategoryStar(termId, excludeCategories))
				return false;
			if (includeTypes != null && !Relation.hasType(termId, includeTypes))
				return false;
			if (excludeTypes != null && Relation.hasType(termId, excludeTypes))
				return false;
			return true;
		}

		/** 1.0, plus 1.0 in a preferred category and 1.0 of a preferred type. */
		public double preference(int termId) {
			double preference = 1.0;
			if (preferCategories != null && Relation.inCategoryStar(termId, preferCategories))
				preference += 1.0;
			if (preferTypes != null && Relation.hasType(termId, preferTypes))
				preference += 1.0;
			return preference;
		}

		/** The ids that are in context, in their order. */
		public ArrayIntList filter(ArrayIntList termIds) {
			ArrayIntList result = new ArrayIntList(termIds.size());
			for (int i= 0; i< termIds.size(); i++)
				if (inContext(termIds.get(i)))
					result.add(termIds.get(i));
			return result;
		}
	}

	/**
	 * One connection and two statements are shared by every caller once created; nothing here
	 * closes them.
	 */
	static Connection conn = null;
	static PreparedStatement formLookup = null;
	static PreparedStatement allForms = null;
	/**
	 * Opens them only on the first call, detected by formLookup still being null; the workspace
	 * must already be set because the connection comes from its data source.
	 */
	static void initMySqlStatements() throws SQLException
		{
		if (formLookup != null)
			return;

		conn = workspace.getSqlMapClient().getDataSource().getConnection();
		formLookup = conn.prepareStatement("select * from LexicalForm where form = ?");
		allForms= conn.prepareStatement("select * from LexicalForm");
		}

	/**
	 * Iterates the live cache, so adding forms while iterating changes the map underneath the
	 * iterator.
	 */
	public static Iterator<Map.Entry<String, ArrayList<LexicalFormCacheEntry>>> getLFECacheIterator() {
		return formLfeCache.entrySet().iterator();
	}

	
	/**
	 * One analyzer instance serves every call of removeStopWordsAndStem.
	 */
	static StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_43);
	
	/**
	 * Tokenizes and lowercases the input with the shared StandardAnalyzer, runs the tokens through
	 * the StopFilter and PorterStemFilter, and joins the resulting terms with single spaces.
	 */
	public static String removeStopWordsAndStem(String input) {
		// remove stop words using lucene
		TokenStream tstream;
		StringBuilder sb = new StringBuilder();
		try {
		    tstream = analyzer.tokenStream("tokens", new StringReader(input));
		    try {
			    tstream.reset();
			    
			    tstream= new StopFilter(Version.LUCENE_43, tstream, 
		    			new CharArraySet(Version.LUCENE_43, 1023, true));
		    	tstream= new PorterStemFilter(tstream);
				    
				// collect all tokens until stream is exhausted
				while (tstream.incrementToken()) {
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(tstream
							.getAttribute(CharTermAttribute.class));
				}
				tstream.end();
				} finally {
				tstream.close();
			}
		} catch (Exception e) {
			// On any error the tokens gathered so far are still returned, so a failed input yields
			// a partial or empty key.
			logWriter.error("error stemming " + input, e);
		}

		return sb.toString();
		
	}
	/**
	 * Builds the cache key from the stemmed text by dropping spaces and underscores, so "new york"
	 * and "newyork" share a key. Example: if the stemmed text is "category:new_york", the buffer
	 * holds "category" when the colon is reached at index 8, is cleared, and the key becomes
	 * "newyork".
	 */
	public static String keyString( String input) {
		String string = removeStopWordsAndStem( input );
		StringBuffer buffer= new StringBuffer (string.length());
		for (int i=0; i< string.length();i++){
			char c= string.charAt(i);
			if (( c == '_') || ( c== ' '))
				continue;
			// Everything from the first '(' on is ignored, so "x (y)" yields the same key as "x".
			if ( c== '(')
				return buffer.toString();
			// Drops a leading "Category:" prefix by clearing what was collected before the colon;
			// the analyzer has lowercased it.
			if ( (c==':') && (i==8) && string.startsWith("category:")
					&& buffer.length() >0	) {
				buffer.delete( 0, buffer.length());
			} else
				buffer.append(Character.toLowerCase(c));
		}
		return buffer.toString();
	}
	/**
	 * Matches the form column exactly, without the keyString normalization the cache uses. Returns
	 * an empty list, not null, when nothing matches or the query fails.
	 */
	public static ArrayList<LexicalForm> queryByForm ( String a_surfaceForm) 
	{
		ArrayList<LexicalForm> lfs = new ArrayList<LexicalForm> ();
		try  {
			initMySqlStatements();
			formLookup.setString(1, a_surfaceForm);
			ResultSet rs= formLookup.executeQuery();
			LexicalForm lf;
			while (rs.next()) {
				lf= new LexicalForm ();
				lf.setForm( rs.getString("form" ));
				lf.setId( rs.getInt("id" ));
				lf.setPmi( rs.getDouble("pmi" ));
				lf.setTermId( rs.getInt("termId" ));
				lfs.add(lf);
			}
			return lfs;
		} catch ( SQLException se) {
			logWriter.error( "failure to lookup simpleName", se);
		}
		return lfs;
	}

	/**
	 * Returns the first stored row whose form and term both match, or null.
	 */
	public static LexicalForm getLexicalForm(String a_surfaceForm, int termId) {
		ArrayList<LexicalForm> lfs = queryByForm( a_surfaceForm);
		if (lfs != null) {
			for( LexicalForm lf : lfs)
				if( lf.getTermId() == termId)
					return lf;
		}
		return null;
	}

	/**
	 * Looks in the cache first, then the table, and creates a row only when neither has the form
	 * for this term. A pmi is replaced only when it differs by more than 0.1: with 3.0 stored,
	 * 3.05 keeps 3.0 while 3.2 replaces it. On a cache hit only the entry changes, and no table
	 * write is made.
	 */
	public static LexicalFormCacheEntry getOrCreateLexicalForm(
			String a_surfaceForm, int a_termId, double pmi
			) 
			{
		LexicalFormCacheEntry lfe= getLfe( a_surfaceForm, a_termId);
		if ( lfe == null) {
			LexicalForm lexicalForm = LexicalForm.getLexicalForm(a_surfaceForm, a_termId);
			if  ( lexicalForm == null) {
				lexicalForm = new LexicalForm();
				// Takes the next id after maxId, so maxId must already hold the highest stored id
				// (cacheLexicalForms sets it) to avoid reusing one.
				lexicalForm.setId(++maxId );
				lexicalForm.setTermId(a_termId);
				lexicalForm.setPmi( pmi);
				lexicalForm.setForm(a_surfaceForm);
				lfe= LexicalForm.cacheLF( lexicalForm);
				LexicalFormManager.getInstance().insert(lexicalForm);
			} else if (Math.abs( pmi - lexicalForm.getPmi() ) > .1) {
				lexicalForm.setPmi( pmi);
				LexicalFormManager.getInstance().update( lexicalForm);
			}
			// For a new form this finds the entry cacheLF just made, since getOrCreateLfe returns
			// an existing match, so no duplicate entry is added.
			return cacheLF( lexicalForm );
		} else { 
			if (Math.abs( pmi - lfe.pmi ) > .1) {
				lfe.pmi=  pmi;
			}
			return lfe;
		}
	}
	/**
	 * Finds or adds the entry for the form's key and term and overwrites its pmi with the form's.
	 */
	protected static LexicalFormCacheEntry cacheLF( LexicalForm lf) {
		// several forms may map onto same simpleName...
		LexicalFormCacheEntry lfe= getOrCreateLfe( lf.getForm(), lf.getTermId());
		lfe.pmi= lf.getPmi();
		return lfe;
	}
	/**
	 * Loads every table row into the cache, then adds each term's simple name as a form of that
	 * same term. Both passes go through getOrCreateLfe, so a row and a simple name with the same
	 * key and term share one entry.
	 */
	public static void cacheLexicalForms() {
		LexicalForm.LexicalFormCacheEntry lfce ;
		int count= 0;
		try  {
			initMySqlStatements();
			ResultSet rs= allForms.executeQuery();
			while (rs.next()) {
				count++;
				lfce= getOrCreateLfe( rs.getString("form" ), rs.getInt("termId" ) );
				lfce.pmi= rs.getDouble("pmi" );
				// Keeps the largest id seen, so ids created later follow the stored ones.
				if (rs.getInt("id" ) > maxId )
					maxId= rs.getInt("id" );
			}
			rs.close();
		} catch ( SQLException se) {
			logWriter.error( "failure to lookup simpleName", se);
		}
		
		System.gc();
		Runtime rt= Runtime.getRuntime();
		
		// Memory figures are divided by 0x100000 (1,048,576 bytes), so they are logged in MiB.
		logWriter.info("forms loaded: "+count+ " memory usage total: " +rt.totalMemory() / 0x100000L + " free: " + rt.freeMemory() / 0x100000L );
		
		// A simple name gets pmi 15 even when a table row with the same key and term already set a
		// different value, because this pass runs after the table load.
		if (Term.simpleNameTable != null) {
			for( int id=0 ; id<Term.simpleNameTable.length; id++) {
				if ( Term.simpleNameTable[id] != null) {
					lfce= getOrCreateLfe( Term.simpleNameTable[id], id);
					lfce.pmi= 15.;
				}
			}
		}
		Relation.initRelationIds();
		System.gc();
		logWriter.info("simpleNames loaded. formLfeCache size: "+formLfeCache.size()+" memory usage total: " +rt.totalMemory() / 0x100000L + " free: " + rt.freeMemory() / 0x100000L );
		
	}
	/**
	 * Loads a triple file given by -file: label rows set the current item and surface form, and
	 * pmi rows that follow add that form for that item through getOrCreateLexicalForm. Count,
	 * sfGivenUri and uriProbability rows are only checked for a parsable number and then skipped.
	 */
	public static void main(String argv[] ) {
		Options options = new Options();
		options.addOption( "file", true, "file to load");
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse( options, argv);
		} catch (Exception e) {
			logWriter.error("Error processing command line args", e);
			HelpFormatter help= new HelpFormatter();
			help.printHelp("LoadLexicalizations", options );
			System.exit(-1);
		}
		// Builds a workspace from the bundled mapping only when none exists, and makes it current
		// so the constructors and lookups use it.
		if ( workspace == null) {
			workspace = new Workspace();
			workspace.init("src/sqlmaps/MirodexOntologyServer.owl",
					"com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");
			sqlMap = workspace.loadIBatisConfig();
			workspace.setDefaultDataSource(
					new IBatisConceptSource( sqlMap, workspace));
			workspace.setClassLoader(Term.class.getClassLoader());
		}
		Workspace.setCurrentWorkspace(workspace);
		sqlMap = workspace.getSqlMapClient();

		long skippedCount= 0;
		Term item;
		String relationURI;
		int labelCount= 0;
		
		try {
			File newSources = null;
			if ( cmd.hasOption("file"))
				newSources = new File(cmd.getOptionValue("file"));
			else {
				logWriter.error( "Missing file arg");
				System.exit(-1);
			}
			// Caches are loaded before any row is read, so maxId and the index are filled before
			// new forms are created.
			Term.loadCaches();
			cacheLexicalForms();
			String[] params;
			Term relation;
			int relationId= -1;
			// The score relations are resolved, or created, once up front so each row is
			// classified by comparing ints.
			int uriCountTermId=	Term.getOrCreateTermByURI("http://dbpedia.org/spotlight/score#uriCount").getId();
			int uriProbabilityTermId= Term.getOrCreateTermByURI("http://dbpedia.org/spotlight/score#uriProbability").getId();
			int lexvoLabelTermId= Term.getOrCreateTermByURI("http://lexvo.org/ontology#label").getId();
			int sfGivenUriTermId= Term.getOrCreateTermByURI("http://dbpedia.org/spotlight/score#sfGivenUri").getId();
			int pmiTermId= Term.getOrCreateTermByURI("http://dbpedia.org/spotlight/score#pmi").getId();

			FileInputStream fileInStream = new FileInputStream(newSources);
			InputStreamReader fileInStreamReader = new InputStreamReader(fileInStream);
			BufferedReader fileBufferedReader = new BufferedReader(		fileInStreamReader);
			String line = null;
			long lineCount=0;
			String surfaceForm= "";
			item= null;
			// The first line is read and thrown away; the loop starts with the second.
			line = fileBufferedReader.readLine();	// prime buffer
			rowLoop: while((line = fileBufferedReader.readLine()) != null) {
				// Splits at ">" followed by spaces and "<". For the row <a> <…score#pmi>
				// "2.5"^^<…#double> this gives "<a", "…score#pmi> \"2.5\"^^" and the datatype,
				// three parts.
				params = line.split("> *<");
				// if there isnt a 3-tuple, see if the problem is 
				// a space between the quotes and carrots..
				if (params.length == 2 
					|| (params.length > 1
					&& (params[1].contains( "score#pmi")
					|| params[1].contains( "score#uriGivenSf")
					|| params[1].contains( "score#sfGivenUri" )
					|| params[1].contains( "score#uriProbability" )))) {
					// Rows with a literal object are re-split at ">" plus a quote. In the example
					// above, params becomes "<a", "…score#pmi", "2.5\"^^", and splitting the last
					// at quotes yields "2.5".
					String [] rest= params[1].split("> *\"");
					if (rest.length >=2 ) {
						String [] newParams= new String[3];
						newParams[0]= params[0];
						params= newParams;
						params[1]= rest[0];
						params[2]= rest[1];
					}
				}
				if (params.length < 3) {
					logWriter.error("expected a 3-tuple "
							+ line);
					continue rowLoop;
				} 
				// remove beginning carrot and anything from the last closing one
				params[0] = params[0].trim().substring(1);
				// Removes the subject's closing ">" and anything after it; substring(1) above
				// removed the opening "<".
				int trailingGTIndex= params[0].lastIndexOf(">");
				if ( trailingGTIndex >-1)
					params[0]= params[0].substring( 0, trailingGTIndex);
					
				// URIs are percent-decoded as UTF-8 before lookup, so encoded and plain forms map
				// to the same term.
				String itemURI= URLDecoder.decode( params[0].trim(), "UTF-8");
				params[1] = params[1].trim();
				relationURI= URLDecoder.decode( params[1], "UTF-8" );
				// Rows whose relation is not a known term are logged and skipped and do not count
				// toward lineCount.
				relation = Term.getTermByURI(relationURI);
				if (relation == null ) {
					logWriter.error("relation isn't a known resource" + relationURI);
					continue rowLoop;
				}
				relationId= relation.getId();
				// _:node1e2rsc0kvx497659
				// http://dbpedia.org/spotlight/score#uriCount
				// "22"^^<http://www.w3.org/2001/XMLSchema#integer>
				//
				if ( uriCountTermId == relationId) {
					// The count is parsed only to report bad numbers; the value is not kept.
					try {
						String[] countStrings= params[2].split("\"");
						Integer.parseInt( countStrings[0]);
					} catch (Exception e)
						{ logWriter.error("error parsing num for: " + itemURI + " " + relationURI); }
					continue rowLoop;
				}
				// _:node1e2rsc0kvx497680
				// http://lexvo.org/ontology#label
				// "Axa Gesellschaftsvermögen"
				// refers to one uri from which label comes, then all of the below refer to that item
				if ( lexvoLabelTermId == relationId) {
					// A label row does not continue the loop, so it also falls through to the
					// lineCount step below.
					labelCount++;
					String[] countStrings= params[2].split("\"");
					surfaceForm=countStrings[0];
					// The item stays null if the subject URI is unknown, and later pmi rows for it
					// are then silently ignored.
					item = Term.getTermByURI(itemURI);
				} 
				if ( sfGivenUriTermId == relationId) { 
					try {
						String[] countStrings= params[2].split("\"");
						Double.parseDouble( countStrings[0]);
					} catch (Exception e) { logWriter.error("error parsing num for: " + itemURI + " " + relationURI); }
					continue rowLoop;
				}
				if ( pmiTermId == relationId) { 
					if (item != null )
					try {
						String[] countStrings= params[2].split("\"");
						double pmi= Double.parseDouble( countStrings[0]);
						// Uses the surface form from the most recent label row, so the file must
						// list a label before its pmi rows.
						LexicalForm.getOrCreateLexicalForm( surfaceForm, item.getId(), pmi);
					} catch (Exception e) { logWriter.error("error parsing num for: " + itemURI + " " + relationURI); }
					continue rowLoop;
				}
				if ( uriProbabilityTermId == relationId) { 
					try {
						String[] countStrings= params[2].split("\"");
						Double.parseDouble( countStrings[0]);
					} catch (Exception e) { logWriter.error("error parsing num for: " + itemURI + " " + relationURI); }
					continue rowLoop;
				} 
				// Only rows that fall through all the relation checks, such as labels and other
				// relations, are counted.
				lineCount++;
				if (lineCount  % 1000 == 0) {
					// Every 1000 counted rows, pending data is persisted and the term and relation
					// manager caches are cleared to bound memory.
					workspace.getDefaultDataSource().persist(true);
					TermManager.getInstance().clearCache();
					TermManager.getInstance().clearCache();
					RelationManager.getInstance().clearCache();
					logWriter.info("processed " + lineCount);
				}
			} 
			fileBufferedReader.close();
			// A final persist writes whatever was left after the last multiple of 1000.
			workspace.getDefaultDataSource().persist(true);
		} catch (IOException e) {
			logWriter.error( "error loading lexicalizations" , e);
		}
		
		logWriter.info("Lexicalizations loaded, count found: "+labelCount+ " not found: "+skippedCount);
		
	}
	/**
	 * Normalizes the form with keyString, so any text with the same key finds the entry; returns
	 * null when no entry exists for this term.
	 */
	public static LexicalFormCacheEntry getLfe( String a_surfaceForm, int a_termId ) 
	{
		String lfeCacheKey= keyString(a_surfaceForm);
		ArrayList<LexicalFormCacheEntry> lfes= formLfeCache.get( lfeCacheKey);
		if ( lfes != null) {
			for( LexicalFormCacheEntry lfe : lfes)
				if( lfe.termId == a_termId)
					return lfe;
		}
		return null;
	}
	/**
	 * Returns the live cached list, or null when the key is absent.
	 */
	public static ArrayList<LexicalFormCacheEntry> getLfes(String a_surfaceForm	 ) 
	{
		String lfeCacheKey= keyString(a_surfaceForm);
		return formLfeCache.get( lfeCacheKey);
	}

	/**
	 * Adds an entry with pmi 0 when missing; callers set pmi afterwards.
	 */
	public static LexicalFormCacheEntry getOrCreateLfe( String a_surfaceForm, int a_termId ) 
	{
		String lfeCacheKey= keyString(a_surfaceForm);
		ArrayList<LexicalFormCacheEntry> lfes= formLfeCache.get( lfeCacheKey);
		if ( lfes != null) {
			for( LexicalFormCacheEntry lfe : lfes)
				if( lfe.termId == a_termId)
					return lfe;
		}
		LexicalFormCacheEntry lfe= new LexicalFormCacheEntry();
		lfe.termId= a_termId;
		// several forms may map onto same simpleName...
		if ( lfes == null) {
			lfes= new ArrayList<LexicalFormCacheEntry>(1);
			formLfeCache.put( lfeCacheKey,lfes);
		}
		lfes.add( lfe);
		return lfe;
	}


	/**
	 * Only rdfs:label, lexvo label and skos prefLabel rows create a form, always with pmi 15; any
	 * other relation, an unknown item or relation, or an error gives null.
	 */
	public static LexicalFormCacheEntry processLabel( String itemURIString, String relationURIString,
			String surfaceForm ) {
		// The three label terms are looked up, and created if absent, on every call.
		int rdfsLabelTermId= Term.getOrCreateTermByURI("http://www.w3.org/2000/01/rdf-schema#label").getId();
		int lexvoLabelTermId= Term.getOrCreateTermByURI("http://lexvo.org/ontology#label").getId();
		int prefLabelTermId= Term.getOrCreateTermByURI("http://www.w3.org/2004/02/skos/core#prefLabel").getId();
		LexicalFormCacheEntry lfe= null;

		try {
			String itemURI= URLDecoder.decode( itemURIString, "UTF-8" );
			Term item = Term.getTermByURI( itemURI);
			if (item == null ) {
				logWriter.error("item isn't a known resource" + itemURI);
				return null;
			}
			String relationURI= URLDecoder.decode( relationURIString, "UTF-8" );
			Term relation = Term.getTermByURI(relationURI);
			if (relation == null ) {
				logWriter.error("relation isn't a known resource" + relationURI);
				return null;
			}
			// only label relations yield a lexical form
			if ( relation.getId() == rdfsLabelTermId ||
					relation.getId() == lexvoLabelTermId ||
					relation.getId() == prefLabelTermId ) {
				 lfe= 
						LexicalForm.getOrCreateLexicalForm( surfaceForm, item.getId(), 15.);
			} 
		} catch (Exception e) { logWriter.error("error processing label for: " + itemURIString 
				+ " " + relationURIString +" " + surfaceForm); }

		return lfe;
		
	}

	

	
	class MapNode {
		int nodeId;
		ArrayIntList terms;
	}
	
	/**
	 * Shared empty list that lookup returns on a miss; adding to it would change what every later
	 * miss returns.
	 */
	static ArrayList<LexicalFormCacheEntry> nullLfes= new ArrayList<LexicalFormCacheEntry>();

	static Pattern phrasePattern = Pattern.compile( ",|;|\\.|:|;[|]\\)\\(|!|\\?");
	static Matcher phraseMatcher= phrasePattern.matcher("");

	/**
	 * Returns one candidate list per matched span of words, in query order; errors are logged and
	 * the spans found so far are returned.
	 */
	public static ArrayList<ArrayList<LexicalFormCacheEntry>> phraseLookup( String query, 
			LexicalForm.Context context) {
		ArrayList<LexicalFormCacheEntry> lfes;
	
		ArrayList<ArrayList<LexicalFormCacheEntry>> result= new ArrayList<ArrayList<LexicalFormCacheEntry>>();
		if ( query == null || query.length()<= 1 )
			return result;
		
		int numWords, wIndx;
		
		try {
			phraseMatcher.reset( query);
			 query = query.replaceAll("\"","" );
			 if ( query.contains("Transparenze")) {
				query = query.replaceAll("Transparenze","Trasparenze" );
			}
				// split at commas, periods, etc.
			String[] phrases = query.split(",|;|\\.|[|]|\\)|\\(|!|\\?");
			StringBuffer queryPhrase;
			String[] words;
			 for( int phraseIndex = 0; phraseIndex < phrases.length; phraseIndex++) {
				// remove underscores, multiple spaces, non word-chars others than spaces below
				 String phrase= phrases[phraseIndex].replaceAll("_|  |/|\\Ws "," ").trim();
				 // Underscores, slashes, double spaces and a non-word character before a space
				 // were turned into single spaces above, so words are split on spaces.
				 words= phrase.split(" ");
				queryPhrase= new StringBuffer(phrase.length());
				if ( words.length >= 1 ) {
					for ( wIndx=0; wIndx<words.length; wIndx++)
						words[wIndx]= words[wIndx].trim();
					wIndx =0;
					while ( wIndx < words.length) {
						lfes= null;
						int queryLength= 0;
				
						// Tries windows from up to four words down to one, longest first. For "new
						// york city hall tour" it tries "new york city hall", then "new york
						// city", and so on, stopping at the first window with candidates.
						numWords= 4;
						if (numWords > words.length - wIndx)
							numWords=words.length - wIndx;
						// go from longest to shortest for a match
						while( numWords > 0 ) {
							// skip stop words only 1 word long
							if ( stopWords.contains( words[wIndx])
									&& numWords ==1 ) {
								// A one-word window that is a stop word is not looked up, so that
								// word is passed over.
								break;
							}
							if ( queryPhrase.length() >0)
								queryPhrase.delete( 0, queryPhrase.length());
								
							queryLength= 0;
							for (int wordIndex= wIndx; wordIndex<wIndx+numWords; wordIndex++ ) {
								if ( queryPhrase.length() >0)
									queryPhrase.append( ' ');
								queryPhrase.append( words[ wordIndex]);
								queryLength++;
							}
							 lfes= lookup( queryPhrase.toString(), context);
							if ( lfes != null && lfes.size() >0)
								break;
							numWords--;
						}
				

						// On no match the start moves one word; on a match it skips past every
						// word of the matched window.
						if ( lfes == null || lfes.size() <= 0)
							wIndx++;
						else {
							wIndx+= queryLength;
							result.add( lfes);
						}
					}
				}
			}
			return result;
		} catch (Exception e) { logWriter.error( "Exception in lookup ", e); }

			return result;
	}

	/**
	 * Candidates come from the cache by key, are filtered by the context, and are returned as new
	 * entries whose pmi field holds the score, so the cached pmi values stay unchanged.
	 */
	public static ArrayList<LexicalFormCacheEntry> lookup ( String query, 
			LexicalForm.Context context ) {
		String key= keyString(query);
		ArrayList<LexicalFormCacheEntry> candidates= formLfeCache.get( key);
		if ( candidates != null) {
			ArrayList<LexicalFormCacheEntry> result= new ArrayList(candidates.size());
			LexicalFormCacheEntry scoredLfe;	// hold score in pmi field
			for( LexicalFormCacheEntry lfe : candidates) {
				if ( context != null ) { 
					if ( ! context.inContext( lfe.termId))
						continue;
				}
				scoredLfe= new LexicalFormCacheEntry();
				scoredLfe.termId= lfe.termId;
				// Score = preference × pmi / (1 + edit distance between query and the term's
				// simple name). Example: pmi 15, preference 2, distance 0 gives 30; distance 2
				// gives 10.
				scoredLfe.pmi=  ((context != null ) ? context.preference( lfe.termId ): 1)
					* lfe.pmi * 1./(1+Levenshtein.levenshteinDist(query,Term.getSimpleName(lfe.termId)));
				result.add( scoredLfe);
			}
			// With prune set, the scores are sorted highest first and the first prune are kept;
			// prune 0 yields an empty list.
			if ( context != null && context.prune > -1) {
				ArrayList<LexicalFormCacheEntry> pruned= new ArrayList(context.prune);
				Collections.sort( result);
				for( LexicalFormCacheEntry lfe: result) 
					if ( pruned.size() >= context.prune)
						break;
					else pruned.add( lfe);
				return pruned;
			}
			return result;
		}
		return nullLfes;
	}

	/**
	 * Applies the same scoring as lookup and returns the id of the highest score, or -1 when the
	 * key is absent or no candidate passes the context; ties keep the earlier entry.
	 */
	public static int bestMatch(String query, LexicalForm.Context context) {
		String key= keyString(query);
		int bestId= -1;
		// Double.MIN_VALUE is the smallest positive double, so a candidate scoring 0 or less is
		// never chosen.
		double bestScore= Double.MIN_VALUE, score;
		
		ArrayList<LexicalFormCacheEntry> lfes= formLfeCache.get( key);
		if ( lfes != null) {
			for( LexicalFormCacheEntry lfe : lfes) {
				if ( context != null ) { 
					if ( ! context.inContext( lfe.termId))
						continue;
				}
				
				score= ((context != null ) ? context.preference( lfe.termId ): 1)
					* lfe.pmi * 1./(1+Levenshtein.levenshteinDist(query,Term.getSimpleName(lfe.termId)));
					                                           
				if ( score > bestScore) {
					bestScore= score;
					bestId = lfe.termId;
				}
			}
				
			return bestId;
		}
		return bestId;
	}
	/**
	 * A null list becomes an empty array.
	 */
	public static JSONArray lfeListAsJSON(ArrayList<LexicalFormCacheEntry> lfes) throws JSONException {
		JSONArray jArray = new JSONArray();
		if ( lfes == null)
			return jArray;
		for( LexicalFormCacheEntry lfe: lfes)
		    jArray.put( lfe.asJSON());
		return jArray;
	}
	/**
	 * A null or empty array gives an empty list; each element becomes an entry through the JSON
	 * constructor.
	 */
	public static ArrayList<LexicalFormCacheEntry> lfeListFromJSON( JSONArray jsonArray) {
		ArrayList<LexicalFormCacheEntry> lfeList=  
				new ArrayList<LexicalFormCacheEntry>();
		if ( jsonArray == null || jsonArray.length() == 0)
			return lfeList;
		for( int i= 0; i< jsonArray.length(); i++)
			lfeList.add(new LexicalFormCacheEntry( jsonArray.optJSONObject(i)));
		return lfeList;
	}
	/**
	 * Writes one nested array per span, matching the shape phraseLookup returns.
	 */
	public static JSONArray termsAsJSON( ArrayList<ArrayList<LexicalFormCacheEntry>> terms) 
			throws JSONException {
		JSONArray jArray = new JSONArray();
		if ( terms == null)
			return jArray;
		for( ArrayList<LexicalFormCacheEntry> term: terms)
		    jArray.put( lfeListAsJSON( term));
		return jArray;
		
	}

}
