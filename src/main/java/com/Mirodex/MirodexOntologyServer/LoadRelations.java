/*
 * Loads subject, relation and object lines from a text file into the ontology store, through a
 * Workspace backed by an iBatis data source. main parses the -file option and initialises the
 * workspace from the OWL file and the generated-class package. It then reads the file after its
 * first line, splitting each line into three URL-decoded parts. Any part not already known as a
 * Term is created, cached and inserted, and Relation.addRelation then links the three ids. Pending
 * changes are persisted after every thousand linked lines and once more at the end, and the
 * manager caches are cleared at each batch.
 */
package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Relation;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.RelationManager;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.TermManager;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/** program to load tagLattice relations 
 */
public class LoadRelations {
	/**
	 * Every problem with a single line is logged here as an error, and the loader moves on to the
	 * next line.
	 */
	private static Logger logWriter = Logger.getLogger(LoadRelations.class);
	

	public static void main(String[] args) {
		Workspace workspace = null;
		  SqlMapClient sqlMap = null;
	     CommandLine cmd = null;
	      if (workspace == null)
	      {

		      Options options = new Options();
		      options.addOption("file", true, "file to load");
		     CommandLineParser parser = new PosixParser();
		     try
		     {
		         // Only -file is defined; a parse failure prints usage under the name
		         // loadTagLattice and exits with -1.
		         cmd = parser.parse( options, args);
		     }
		     catch(Exception e)
		     {
		   	logWriter.error("Error processing command line args", e);
		        HelpFormatter help = new HelpFormatter();
		        help.printHelp("loadTagLattice",options);
		        System.exit(-1);
		     }
		      
		      
	        workspace = new Workspace();
	        // Initialising the workspace, giving it its iBatis data source and class loader, and
	        // making it current all happen before any Term or Relation static call.
	        workspace.init("src/sqlmaps/MirodexOntologyServer.owl", "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");
	     	sqlMap = workspace.loadIBatisConfig();
            workspace.setDefaultDataSource(
           new IBatisConceptSource(sqlMap, workspace));
            workspace.setClassLoader(Term.class.getClassLoader());
       	
	      }  // if (workspace == null)

	      Workspace.setCurrentWorkspace(workspace);
		  sqlMap = workspace.getSqlMapClient();
	      long termRelationCount = 0L;
	      long skippedCount = 0L;
	      try
	      {
	          File newSources = null;
	          if(cmd.hasOption("file"))
	          {
	              newSources = new File( cmd.getOptionValue("file"));
	          } 
	          else
	          {
	        	  logWriter.error("Missing file arg");
	              System.exit(-1);
	          } // if did not get fileName
	 
	          	Term.loadCaches();
	            FileInputStream fileInStream = new FileInputStream(newSources);
	            InputStreamReader fileInStreamReader = new InputStreamReader(fileInStream);
	            BufferedReader fileBufferedReader = new BufferedReader(fileInStreamReader);
	            String line = null;
	            long lineCount = 0;
	            long inserts = 0;
	            // throw first line away
	            line = fileBufferedReader.readLine();
	            while((line = fileBufferedReader.readLine()) != null)
	            {
	            	// For example, `<a> <b> <c> .` splits on "> <" into "<a", "b" and "c> .",
	            	// which is three parts. A quoted-literal object, as in `<a> <b> "x" .`, gives
	            	// only "<a" and `b> "x" .`. The second part is then split again on `> "` into
	            	// "b" and `x" .`. A line that still has fewer than three parts is logged and
	            	// skipped.
	            	String params[] = line.split("> <");
	            	if (params.length == 2)
	            	{
	            		// we split on too much
	            		String rest[] = params[1].split("> \"");
	            		if (rest.length == 2)
	            		{
	            			String newParams[] = new String[3];
	            			newParams[0] = params[0];
	            			newParams[1] = rest[0];
	            			newParams[2] = rest[1];
	            			params = newParams;
	            		}
	            	}
	            	if (params.length < 3) {
	            		logWriter.error(new StringBuilder("expected a 3-tuple ").append(line).toString());
	            		continue;
	            	}
	            	
	    			// substring(1) drops the subject's leading "<", so "<a" becomes "a" before
	    			// URL-decoding turns escapes such as %20 into characters.
	    			params[0] = params[0].trim().substring(1);
	    			String termURI= java.net.URLDecoder.decode(params[0].trim(), "UTF-8");
	    			params[1] = params[1].trim();
	    			String relationURI = java.net.URLDecoder.decode(params[1], "UTF-8"); 
	    			params[2] = params[2].trim();
	    			// Cuts at the last ">", so "c> ." becomes "c"; when there is no ">", the
	    			// object is kept whole.
	    			int trailingGTIndex = params[2].lastIndexOf(">");
	    			if (trailingGTIndex > -1){
	    				params[2] = params[2].substring(0, trailingGTIndex);
	    			}
	    			int nameIndx=0;
	    			// A missing subject is created only if its decoded URI contains "/"; otherwise
	    			// the line is skipped. The new Term takes its id from Term.getOrCreateId, is
	    			// cached under that id and is inserted through TermManager, and inserts counts
	    			// each such creation.
	    			Term term = Term.getTermByURI(termURI);
	    			if(term==null){
	    				nameIndx = termURI.lastIndexOf("/");
		    			if(nameIndx <=(-1)){
		    				logWriter.error(new StringBuilder("term has no simple name").append(termURI).toString());
		    				continue;
		    			}
	    				inserts++;
	    				term = new Term();
	    				term.setId(Term.getOrCreateId(termURI));
	    				Term.cacheTerm(term.getId(), term);
	            		TermManager.getInstance().insert(term);
	    			}
	    			// The predicate follows the same lookup-or-create rule and is itself stored as
	    			// a Term.
	    			Term relation = Term.getTermByURI(relationURI);
	    			if(relation==null){
		    			nameIndx = relationURI.lastIndexOf("/");
		    			if(nameIndx <=(-1)){
		    				logWriter.error(new StringBuilder("relation isn't a resource").append(relationURI).toString());
		    				continue;
		    			}
	    				inserts++;
	    				relation = new Term();
	    				relation.setId(Term.getOrCreateId(relationURI));
	    				Term.cacheTerm(relation.getId(), relation);
	            		TermManager.getInstance().insert(relation);
	    			}
	    			// prefLabel lines stop here, after their subject and predicate terms may
	    			// already have been inserted. They add terms but no relation, and lineCount
	    			// does not count them.
	    			if("http://www.w3.org/2004/02/skos/core#prefLabel".equals(relationURI)){   	
	    				continue;
	    			}
	    			String relatedURI = null;
	    			try {
	    				relatedURI = java.net.URLDecoder.decode(params[2].trim(), "UTF-8");
	    			} catch (IllegalArgumentException e) {
	    				// e.g. a quoted literal holding a "%" that starts no escape
	    				logWriter.error(new StringBuilder("relatedTerm can't be decoded").append(params[2]).toString());
	    				continue;
	    			}
	    			// The object follows the same rule: a decoded object with no "/" and no
	    			// existing Term skips the line.
	    			Term relatedTerm = Term.getTermByURI(relatedURI);
	    			if(relatedTerm==null){
		    			nameIndx = relatedURI.lastIndexOf("/");
		    			if(nameIndx <=(-1)){
		    				logWriter.error(new StringBuilder("relatedTerm has no simle name").append(relatedURI).toString());
		    				continue;
		    			}
	    				inserts++;
	    				relatedTerm = new Term();
	    				relatedTerm.setId(Term.getOrCreateId(relatedURI));
	    				Term.cacheTerm(relatedTerm.getId(), relatedTerm);
	            		TermManager.getInstance().insert(relatedTerm);
	    			}
	    			if (term != null && relatedTerm != null)
	    			{
	    				Relation.addRelation(term.getId(), relation.getId(), relatedTerm.getId());
	    				termRelationCount++;
	    			} else
	    			{
	    				skippedCount++;
	    			}	            	
	                // lineCount counts only lines that reached the relation step, not every line
	                // read from the file.
	                lineCount++;
	                // After every 1000 such lines, pending changes are persisted and the
	                // TermManager and RelationManager caches are cleared, so the next batch starts
	                // with empty manager caches.
	                if(lineCount % 1000 == 0)
	                {
	                	
	    				workspace.getDefaultDataSource().persist(true);	                	
	                	TermManager.getInstance().clearCache();
	                	TermManager.getInstance().clearCache();
	    				RelationManager.getInstance().clearCache();
	                    logWriter.info(new StringBuilder("processed ").append(lineCount).toString());
	                }
	            }
	            fileBufferedReader.close();
	            
	            // persist any leftover items
	            workspace.getDefaultDataSource().persist(true);
	        }catch(IOException e)
	        {
	            // This also covers a missing or unreadable file. In that case the final persist is
	            // not reached, and the counts logged below cover only lines handled before the
	            // error.
	            logWriter.error("error loading relations", e);
	        }  // try

	      logWriter.info(new StringBuilder("Relations loaded, count found: ").
	    		  append(termRelationCount).append(" not found: ").append(skippedCount).toString());
	}

}
