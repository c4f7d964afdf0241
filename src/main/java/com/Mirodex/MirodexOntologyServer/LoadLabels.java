/*
 * Loads label triples from a line-oriented triples file into lexical forms through
 * LexicalForm.processLabel. The workspace is initialized and made current, the Term and lexical
 * form caches are loaded, and the ids of the three label predicates are resolved. Each line after
 * the first is then split into subject, predicate and literal, decoded, and kept only when its
 * predicate is one of those three. Changes are persisted every 1000 label lines and once at the
 * end, and counts of accepted and skipped labels are logged.
 */
package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.RelationManager;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.TermManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/*
 * This program reads triples from a file and loads the label triples
 * (rdfs:label, lexvo label, skos:prefLabel) as lexical forms.
 */

public class LoadLabels {
    private static Logger logWriter = Logger.getLogger(LoadLabels.class);

    public static void main(String[] args)
    {
	Workspace workspace = null;
	com.ibatis.sqlmap.client.SqlMapClient sqlMap = null;

	org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();
        options.addOption("file",         true, "file to load");

        // create the parser
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        }
        catch(Exception e) {
            logWriter.error("Error processing command line args", e);
            // Display usage and exit
            HelpFormatter help= new HelpFormatter();
            help.printHelp("LoadLexicalizations", options);
            System.exit(-1);
        }

	// Builds the workspace from the OWL file and generated package, then attaches an iBatis-backed
	// data source and the generated classes' class loader.
	if (workspace == null) {
	    workspace = new Workspace();
	    workspace.init("src/sqlmaps/MirodexOntologyServer.owl",
			   "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");
	    
	    sqlMap = workspace.loadIBatisConfig();
	    workspace.setDefaultDataSource(new IBatisConceptSource(sqlMap, workspace));
	    workspace.setClassLoader(Term.class.getClassLoader());
	}
	// Set as the current workspace before the static Term and LexicalForm calls below.
	Workspace.setCurrentWorkspace(workspace);
	sqlMap = workspace.getSqlMapClient();

	long skippedCount = 0;
	int labelCount = 0;

        try
        {
	    File newSources = null;

	    if (cmd.hasOption("file")) {
		newSources = new File(cmd.getOptionValue("file"));
	    }
	    else {
		logWriter.error("Missing file arg");
		System.exit(-1);
	    }

	    // The caches are loaded once, before any per-line term lookups.
	    Term.loadCaches();
	    LexicalForm.cacheLexicalForms();

	    // getOrCreate makes sure the three predicate terms exist, so their ids are available for
	    // the comparison in the loop.
	    int rdfsLabelTermId = Term.getOrCreateTermByURI("http://www.w3.org/2000/01/rdf-schema#label").getId();
	    int lexvoLabelTermId = Term.getOrCreateTermByURI("http://lexvo.org/ontology#label").getId();
	    int prefLabelTermId = Term.getOrCreateTermByURI("http://www.w3.org/2004/02/skos/core#prefLabel").getId();
 
	    String line;

	    FileInputStream fileInStream = new FileInputStream(newSources);
	    InputStreamReader fileInStreamReader = new InputStreamReader(fileInStream);
	    BufferedReader fileBufferedReader = new BufferedReader(fileInStreamReader);

	    long lineCount = 0;
	    String surfaceForm = "";

	    // the first line is skipped
	    line = fileBufferedReader.readLine();
	    while((line = fileBufferedReader.readLine()) != null)
	    {
		// Example: the line <S> <P> "Foo"@en . splits into "<S" and "P> "Foo"@en ."; the rebuild
		// below turns these into "<S", "P" and "Foo"@en ." and the steps after that leave subject
		// S, predicate P and surface form Foo.
		String[] params = line.split("> *<");
		// Pieces are rebuilt into subject, predicate and literal when the split gave exactly two,
		// or more than two with a score predicate in the second piece; in the latter case the
		// pieces after the second are dropped.
		if (params.length == 2 || (params.length > 2 &&
					   (params[1].contains("score#pmi") ||
					    params[1].contains("score#uriGivenSf") ||
					    params[1].contains("score#sfGivenUri") ||
					    params[1].contains("score#uriProbability")))) {
		    String[] newParams;
		    String[] rest = params[1].split("> *\"");
		    // If no quoted literal follows the predicate, params keeps its two pieces and is
		    // rejected by the 3-tuple check.
		    if (rest.length >= 2) {	
			newParams = new String[3];
			newParams[0] = params[0];
			params = newParams;
			params[1] = rest[0];
			params[2] = rest[1];
		    }
		}

		if(params.length < 3)
		{
		    logWriter.error("expected a 3-tuple " + line);
		    continue;
		}
		// Drops the leading "<" left over from the split.
		params[0] = params[0].trim().substring(1);

		// strip off auxiliary terms e.g. "chemical compound> <http://lexvo.org/ontology#formula> "C22H24N2O2"
		int trailingGTIndex = params[0].lastIndexOf(">");
		if (trailingGTIndex > -1) {
		    params[0] = params[0].substring(0, trailingGTIndex);
		}


		String itemURI = URLDecoder.decode(params[0].trim(), "UTF-8");

		params[1] = params[1].trim();
		String relationURI = URLDecoder.decode(params[1], "UTF-8");
		// The lookup uses the decoded URI; lines with an unknown predicate are logged and skipped
		// without being counted.
		Term relation = Term.getTermByURI(relationURI);
		if (relation == null) {
		    logWriter.error("relation isn't a known resource" + relationURI);
		    continue;
		}

		// The surface form is the text before the literal's closing quote, so a language tag or
		// datatype after it is dropped.
		surfaceForm = params[2].split("\"")[0];

		int relationId = relation.getId();
		// Lines with other known predicates are read but neither processed nor counted; only label
		// lines advance lineCount.
		if (relationId == rdfsLabelTermId ||
		    relationId == lexvoLabelTermId ||
		    relationId == prefLabelTermId) 	{
		    if (LexicalForm.processLabel(itemURI, relationURI, surfaceForm) != null)
			labelCount++;
		    else
			skippedCount++;
		    lineCount++;

		    // Every 1000 label lines the pending changes are persisted before the term and
		    // relation manager caches are cleared.
		    if (lineCount % 1000 == 0) {
			workspace.getDefaultDataSource().persist(true);
			TermManager.getInstance().clearCache();
			RelationManager.getInstance().clearCache();
			logWriter.info("processed " + lineCount);
		    }
		}
	    }
	    fileBufferedReader.close();

	    // Persists the final batch of fewer than 1000 lines.
	    workspace.getDefaultDataSource().persist(true);
	}
        catch (IOException e)
        {
	    logWriter.error("error loading lexicalizations", e);
	}
	// Also runs after an IOException, reporting the counts reached so far.
	logWriter.info("Lexicalizations loaded, count found: " + labelCount + " not found: " + skippedCount);
    }
}
