/*
 * Builds the same workspace and iBatis data source as the relation loader and calls
 * Relation.cacheRelations(true). It then fetches the index entry for the relation whose simple
 * name is "22-rdf-syntax-ns#type" and logs that entry's relation id together with the sizes of its
 * arg1 and arg2 term collections.
 */
package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Relation;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.lang.reflect.Array;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/** test program that caches relations and logs the index entry of rdf:type 
 */
public class RelationInitTest {
	/**
	 * Logs under the LoadRelations category, so these messages appear under that loader's name.
	 */
	private static Logger logWriter = Logger.getLogger(LoadRelations.class);
	
	/**
	 * Allocates a new array of newLength whose element type comes from newType. When newType is
	 * exactly Object[].class, a plain Object[] is made; otherwise Array.newInstance is used. Every
	 * slot starts null and nothing is taken from original, so copyOf(x, 3, String[].class) returns
	 * a String[3] of nulls.
	 */
	@SuppressWarnings("unchecked")
	public static <T,U> T[] copyOf(U[] original,
            int newLength,
            Class<? extends T[]> newType)
	{
		T[] copy = ((Object)newType == (Object)Object[].class)
		? (T[]) new Object[newLength]
		 : (T[]) Array.newInstance(newType.getComponentType(), newLength);
		return copy;
	}

	public static void main(String[] args) {
		Workspace workspace = null;
		  SqlMapClient sqlMap = null;
	      if (workspace == null)
	      {

		      Options options = new Options();
		      options.addOption("file", true, "file to load");
		     CommandLineParser parser = new PosixParser();
		     CommandLine cmd = null;
		     try
		     {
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
	        workspace.init("src/sqlmaps/MirodexOntologyServer.owl", "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");
	     	sqlMap = workspace.loadIBatisConfig();
            workspace.setDefaultDataSource(
           new IBatisConceptSource(sqlMap, workspace));
            workspace.setClassLoader(Term.class.getClassLoader());
       	
	      }  // if (workspace == null)

	      // The workspace becomes current before Relation.cacheRelations and the Term and index
	      // lookups below are called.
	      Workspace.setCurrentWorkspace(workspace);
		  sqlMap = workspace.getSqlMapClient();
	      Relation.cacheRelations(true);
	      
	      // Term.idFromSimpleName turns the simple name into a term id, and RelationIndexEntry.get
	      // looks up the index entry by that id.
	      Relation.RelationIndexEntry rie = Relation.RelationIndexEntry.get(Term.idFromSimpleName("22-rdf-syntax-ns#type"));
	      logWriter.info(new StringBuilder("id of 'type': ").append(rie.getRelationId())
	    		  .append(" arg1 size: ").append(rie.getArg1Terms().size())
	    		  .append(" arg2 size: ").append(rie.getArg2Terms().size()).toString());
	    		  
          logWriter.info("Relations loaded");
	}
}
