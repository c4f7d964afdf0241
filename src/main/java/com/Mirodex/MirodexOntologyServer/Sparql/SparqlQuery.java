/*
 * Parses SPARQL 1.1 text into a Jena Query, using one parser shared by all instances. The
 * constructor only stores the text and an empty Query, and parse() fills that Query and prints it.
 */
package com.Mirodex.MirodexOntologyServer.Sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.lang.Parser;

public class SparqlQuery {
	static Parser parser = Parser.createParser(Syntax.syntaxSPARQL_11);
	String queryText = ""; /* The query text */
	Query query = null;

	public SparqlQuery(String text) {
		queryText = text;
		query = new Query();
	}

	void parse() {
		// The parser fills the Query made in the constructor.
		Query result = parser.parse(query, queryText);
		System.out.println(result.toString());
	}

	public static void main(String args[]) {
		String aSparqlQuery = "PREFIX foaf: <http://xmlns.com/foaf/0.1/> "
				+ "SELECT ?name ?email " + "WHERE { ?person a foaf:Person. "
				+ "?person foaf:name ?name. " + "?person foaf:mbox ?email.}";
		SparqlQuery q = new SparqlQuery(aSparqlQuery);
		q.parse();
	} /* main */
} /* class SparqlQuery */
