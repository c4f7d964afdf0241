/*
 * Computes the Levenshtein edit distance between two strings with a full prefix table, and
 * separately runs a manual check of the ontology client's text mapping and scoring. The main
 * method resolves four category terms and one type term by name and builds a filtering context
 * from them. It maps a fixed set of sentences through OntologyClient.mapText, scores them with two
 * Scorer instances, and logs the results and timings. candidatesDisplayString formats nested lists
 * of lexical form cache entries for logging.
 */
package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.primitives.ArrayIntList;

public class Levenshtein
{
    /**
     * Shared by main for all error, result and timing output.
     */
    protected final static org.apache.log4j.Logger logWriter = org.apache.log4j.Logger.getLogger(Levenshtein.class.getName());

    /**
     * 
     * @param s1
     * @param s2
     * @return the Levenshtein distance between strings s1 and s2
     */
    public static int levenshteinDist(String s1, String s2)
    {
        // check for equality
        if(s1.equals(s2))
            return 0;

        // prefixDist[r][c] holds the edit distance between the first r chars of s1 and the first c
        // chars of s2, so the table is (s1.length()+1) by (s2.length()+1) and the answer sits in
        // the bottom-right cell. A null s1 throws NullPointerException in the equals check; a null
        // s2 passes equals and throws at s2.length().
        int prefixDist[][]; // prefix distance array

        prefixDist = new int[s1.length()+1][];
        // Row 0 and column 0 are the costs of building a prefix from empty by insertions or
        // deletions; interior cells start at 0 and are all overwritten by the loop below.
        for (int r = 0; r <= s1.length(); r++) {
            prefixDist[r] = new int[s2.length()+1];

            for (int c=0 ; c <= s2.length(); c++) { 
                if (c == 0) // distance from empty string to s1.substring(0,r)
                    prefixDist[r][c] = r;
                else if (r == 0)
                    prefixDist[r][c] = c;
                else
                    prefixDist[r][c] = 0;
            }
        }

        // compute edit distances
        for (int r=0; r < s1.length(); r++) { 
            // Row-major order guarantees that cells [r][c], [r][c+1] and [r+1][c] are filled
            // before [r+1][c+1] reads them. If either string is empty this loop never runs and the
            // border value is returned, e.g. "" vs "abc" gives 3.
            for (int c=0; c < s2.length(); c++) { 
                // Matching characters cost nothing, so the distance carries over diagonally from
                // the two shorter prefixes.
                if (s1.charAt(r) == s2.charAt(c))
                    prefixDist[r+1][c+1] = prefixDist[r][c];
                else
                { 
                    // Otherwise take the cheapest of deletion from s1 (cell above), insertion
                    // (cell to the left) or substitution (diagonal), each costing 1. Example "ab"
                    // vs "b": cell [1][1] compares 'a' with 'b' and gets min(2, 2, 1) = 1; cell
                    // [2][1] matches 'b' and copies [1][0] = 1, so the result is 1.
                    prefixDist[r+1][c+1] = Math.min(prefixDist[r][c+1]+1,Math.min(prefixDist[r+1][c]+1,prefixDist[r][c]+1));
                }
            }
        }
        return prefixDist[s1.length()][s2.length()]; // levenshtein distance  
    }

    public static void main(String[] args) 
    {

	// Only one option, file, is declared, and it takes a value.
	org.apache.commons.cli.Options options = new org.apache.commons.cli.Options();
        options.addOption("file",         true, "file to load");

        // create the parser
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        // A parse failure prints usage and exits, so cmd is non-null past this block.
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

	long startTime = System.currentTimeMillis();

        try
        {
	    // The file option is required; without it the program exits before the client is created.
	    File newSources = null;

	    if (cmd.hasOption("file")) {
		newSources = new File(cmd.getOptionValue("file"));
	    }
	    else {
		logWriter.error("Missing file arg");
		System.exit(-1);
	    }

	    // All term lookups, mapping and scoring below go through this one client.
	    OntologyClient client = new OntologyClient(OntologyClient.LOCAL_SERVLET_URL);


	    startTime = System.currentTimeMillis();
	    // Collects the ids of four category terms looked up by simple name; any missing term ends
	    // the run with exit code -1 rather than mapping with a partial list.
	    ArrayIntList includeCategories = new ArrayIntList(5);

	    Term science = client.getTermBySimpleName("Category:Science");
	    if (science == null) {
		logWriter.error("Can't find science");
		System.exit(-1);
	    }
	    includeCategories.add(science.getId());

	    Term technology = client.getTermBySimpleName("Category:Technology");
	    if (technology == null) {
		logWriter.error("Can't find Technology");
		System.exit(-1);
	    }
	    includeCategories.add(technology.getId());

	    Term engineering = client.getTermBySimpleName("Category:Engineering");
	    if (engineering == null) {
		logWriter.error("Can't find Engineering");
		System.exit(-1);
	    }
	    includeCategories.add(engineering.getId());

	    Term medicine = client.getTermBySimpleName("Category:Medicine");
	    if (medicine == null) {
		logWriter.error("Can't find Medicine");
		System.exit(-1);
	    }
	    includeCategories.add(medicine.getId());

	    // Types to exclude: the MusicalWork term's id followed by fixed ids.
	    ArrayIntList excludeTypes = new ArrayIntList(5);

	    Term musicalWork = client.getTermBySimpleName("MusicalWork");
	    if (musicalWork == null) {
		logWriter.error("Can't find type musicalWork");
		System.exit(-1);
	    }
	    excludeTypes.add(musicalWork.getId());
	    excludeTypes.add(4534568);
	    excludeTypes.add(4534569);
	    excludeTypes.add(4534924);  // * song types
	    excludeTypes.add(4534609);  // * song types
	    excludeTypes.add(4534610);  // * song types

	    // context passes the category and excluded type lists with 2 as the final argument;
	    // emptyContext passes null for every list and 1, and is used only for the first two
	    // sentences.
	    LexicalForm.Context context = new LexicalForm.Context(includeCategories, null, null, null, null, excludeTypes, 2);
	    LexicalForm.Context emptyContext = new LexicalForm.Context(null, null, null, null, null, null, 1);

	    // A null map is logged as an empty string instead of failing on toString; the same guard
	    // is repeated for every mapped sentence.
	    TextMap textMap = client.mapText("Willamette Valley", emptyContext);
	    logWriter.info("Willamette Valley: " + (textMap == null ? "" : textMap.toString()));

	    textMap = client.mapText("Corvallis is in Oregon, in the Willamette Valley", emptyContext);
	    logWriter.info("Corvallis is in Oregon, in the Willamette Valley\n    : " + (textMap == null ? "" : textMap.toString()));

	    textMap = client.mapText("3-D printer", context);
	    logWriter.info("3-D printer\n   " + (textMap == null ? "" : textMap.toString()));

	    textMap = client.mapText("encryption", context);
	    logWriter.info("encryption\n   " + (textMap == null ? "" : textMap.toString()));

	    textMap = client.mapText("Nanotechnology will be widespread in medicine by 2016", context);
	    logWriter.info("Nanotechnology will be widespread in medicine by 2016\n   " + (textMap == null ? "" : textMap.toString()));

	    // Restarts the clock so the "Time:" log covers only the mapping and scoring from here
	    // through the last single sentence.
	    startTime = System.currentTimeMillis();
	    textMap = client.mapText("Will the new image processing technology borrowed from butterfly color patterns be widely used for security encryption?", context);
	    logWriter.info("Will the new image processing technology borrowed from butterfly color patterns be widely used for security encryption?\n  " + (textMap == null ? "" : textMap.toString()));
	
	    TextMap textMap2 = client.mapText("Will more than one country authorize the use of self-driving cars", context);
	    logWriter.info("Will more than one country authorize the use of self-driving cars\n   " + (textMap2 == null ? "" : textMap2.toString()));

	    // scorer is built from the image processing sentence's map and scorer2 from the
	    // self-driving one, and each later sentence is scored against both. Scoring a map with the
	    // scorer built from it is logged as the expected 1.0 check. Reassigning textMap later does
	    // not change which map object scorer was constructed with.
	    OntologyClient.Scorer scorer = client.new Scorer(textMap, context);
	    logWriter.info("Covers self, should be 1.0: " + scorer.score(textMap));
	    logWriter.info("imageProcessing Covers self-driving: " + scorer.score(textMap2));

	    OntologyClient.Scorer scorer2 = client.new Scorer(textMap2, context);
	    logWriter.info("self-driving covers imageProcessing: " + scorer2.score(textMap));


	    textMap = client.mapText("How many intersection tag readers will be installed in OECD countries?", context);
	    logWriter.info("How many intersection tag readers will be installed in OECD countries?:\n     " + (textMap == null ? "" : textMap.toString()));
	    logWriter.info("imageProcessing Covers intersection tag reader: " + scorer.score(textMap));
	    logWriter.info("self-driving covers intersection tag reader: " + scorer2.score(textMap));


	    textMap = client.mapText("How many daily users will all social media have per day in 2013", context);
	    logWriter.info("How many daily users will all social media have per day in 2013: \n    " + (textMap == null ? "" : textMap.toString()));
	    logWriter.info("imageProcessing Covers social media: " + scorer.score(textMap));
	    logWriter.info("self-driving covers Covers social media: " + scorer2.score(textMap));


	    textMap = client.mapText("Will the product of a 3-D printer be deliberately used for lethal purposes by 2014?", context);
	    logWriter.info("Will the product of a 3-D printer be deliberately used for lethal purposes by 2014?\n   " + (textMap == null ? "" : textMap.toString()));
	    logWriter.info("imageProcessing Covers 3-D printer: " + scorer.score(textMap));
	    logWriter.info("self-driving covers 3-D printer: " + scorer2.score(textMap));


	    textMap = client.mapText("How many countries will decide not to enforce software patents by ____", context);
	    logWriter.info("How many countries will decide not to enforce software patents by ____\n   " + (textMap == null ? "" : textMap.toString()));
	    logWriter.info("imageProcessing Covers software-patents: " + scorer.score(textMap));
	    logWriter.info("self-driving covers software-patents: " + scorer2.score(textMap));


	    textMap = client.mapText("In what science/technology category will the top 10 innovations in 2013 be as measured by Science?", context);
	    logWriter.info("In what science/technology category will the top 10 innovations in 2013 be as measured by Science?\n  " + (textMap == null ? "" : textMap.toString()));
	    logWriter.info("imageProcessing Covers science/technology: " + scorer.score(textMap));
	    logWriter.info("self-driving covers science/technology: " + scorer2.score(textMap));


	    textMap = client.mapText("Will \"big data\" be credited for at least one of the next 10 most recognized innovations of 2013", context);
	    logWriter.info("Will \"big data\" be credited for at least one of the next 10 most recognized innovations of 2013\n   " + (textMap == null ? "" : textMap.toString()));
	    logWriter.info("imageProcessing Covers big-data: " + scorer.score(textMap));
	    logWriter.info("self-driving covers big-data: " + scorer2.score(textMap));


	    textMap = client.mapText("Will there be a new HIV drug released for wide use in 2013?", context);
	    logWriter.info("Will there be a new HIV drug released for wide use in 2013?\n  " + (textMap == null ? "" : textMap.toString()));
	    logWriter.info("imageProcessing Covers HIV: " + scorer.score(textMap));
	    logWriter.info("self-driving covers HIV: " + scorer2.score(textMap));


	    textMap = client.mapText("Will there be a non-state, small scale,  bioactor that uses an engineered bioagent to inflict significant harm?", context);
	    logWriter.info("Will there be a non-state, small scale,  bioactor that uses an engineered bioagent to inflict significant harm?\n  " + (textMap == null ? "" : textMap.toString()));

	    logWriter.info("Time: " + (System.currentTimeMillis() - startTime));
	    // Second timing phase: repeats the ten context-filtered sentences and discards the maps,
	    // so the logged time covers iterations × 10 mapText calls, 100 with iterations = 10.
	    startTime = System.currentTimeMillis();

	    final int iterations = 10;
	    for (int i = 0; i < iterations; i++) {
		textMap = client.mapText("Will the new image processing technology borrowed from butterfly color patterns be widely used for security encryption?", context);
		textMap = client.mapText("Will more than one country authorize the use of self-driving cars", context);
		textMap = client.mapText("How many intersection tag readers will be installed in OECD countries?", context);
		textMap = client.mapText("How many daily users will all social media have per day in 2013", context);
		textMap = client.mapText("Will the product of a 3-D printer be deliberately used for lethal purposes by 2014?", context);
		textMap = client.mapText("How many countries will decide not to enforce software patents by ____", context);
		textMap = client.mapText("In what science/technology category will the top 10 innovations in 2013 be as measured by Science?", context);
		textMap = client.mapText("Will \"big data\" be credited for at least one of the next 10 most recognized innovations of 2013", context);
		textMap = client.mapText("Will there be a new HIV drug released for wide use in 2013?", context);
		textMap = client.mapText("Will there be a non-state, small scale,  bioactor that uses an engineered bioagent to inflict significant harm?", context);
	    }
	    logWriter.info("Time for " + iterations + " iterations: " + (System.currentTimeMillis() - startTime));

	    return;
	}
        catch (Exception e)
        {
	    // Any exception from lookup, mapping or scoring ends the run here with only a log entry.
	    logWriter.error("error loading lexicalizations", e);
	}
    }


    /**
     * Renders each inner list as "{ ", then every entry's toString followed by "; ", then "} ".
     * Example: lists [[x, y], []] give "{ x; y; } { } "; an empty outer list gives "".
     */
    static String candidatesDisplayString(ArrayList<ArrayList<LexicalForm.LexicalFormCacheEntry> > candidates) {
	String displayString = "";
	for (ArrayList<LexicalForm.LexicalFormCacheEntry> termSet : candidates) {
	    displayString += "{ ";
	    for (LexicalForm.LexicalFormCacheEntry lfe : termSet) {
		displayString += lfe.toString() + "; ";
	    }
	    displayString += "} ";
	}
	return displayString;
    }
}
