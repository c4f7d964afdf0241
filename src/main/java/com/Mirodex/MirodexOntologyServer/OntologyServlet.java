/*
 * Loads the ontology's terms, lexical forms and relations from the database into static caches
 * once, in init, then answers each JSON POST by dispatching on its "op" field. doPost builds an
 * optional Context from the request, computes the answer from those caches and writes it back as a
 * single JSON value. start embeds the servlet in Jetty with init order 0, so the caches load when
 * the server starts rather than on the first request.
 */
package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Relation;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

/**
 * The mapping server: holds the terms, lexical forms and relations in memory and answers
 * OntologyClient's requests, each a JSON object whose "op" names what is asked.
 */
public class OntologyServlet extends HttpServlet {

	private static final Logger logWriter = Logger.getLogger(OntologyServlet.class.getName());

	@Override
	public void init() {
		Workspace workspace = new Workspace();
		workspace.init("src/sqlmaps/MirodexOntologyServer.owl", "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");
		SqlMapClient sqlMap = workspace.loadIBatisConfig();
		workspace.setDefaultDataSource(new IBatisConceptSource(sqlMap, workspace));
		workspace.setClassLoader(Term.class.getClassLoader());
		Workspace.setCurrentWorkspace(workspace);

		// forms before relations, so that the depth counts find the ontology root
		Term.loadCaches();
		// cacheLexicalForms turns every simple name in the table that Term.loadCaches fills into a
		// form of its term, so it must follow loadCaches; it also calls Relation.initRelationIds.
		LexicalForm.cacheLexicalForms();
		Relation.cacheRelations(true);
		logWriter.info("Mapping server ready");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject query = new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		String op = query.getString("op");
		// Without a "context" field this is null, and lookup then filters nothing and scores with
		// preference 1.
		LexicalForm.Context context = query.has("context") ? new LexicalForm.Context(query.getJSONObject("context")) : null;
		Object answer;
		if (op.equals("termBySimpleName")) {
			answer = Term.termAsJSON(Term.getTermBySimpleName(query.getString("simpleName")));
		} else if (op.equals("termById")) {
			answer = Term.termAsJSON(query.getInt("id"));
		} else if (op.equals("inContext")) {
			answer = context.inContext(query.getInt("id"));
		} else if (op.equals("mapText")) {
			answer = new TextMap(LexicalForm.phraseLookup(query.getString("text"), context), context).asJSON();
		} else if (op.equals("score")) {
			answer = new TextMap(query.getJSONObject("map")).new Scorer(context).score(new TextMap(query.getJSONObject("other")));
		} else {
			// An unknown op gets status 400, which OntologyClient.request turns into an
			// IOException.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown op " + op);
			return;
		}
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		// valueToString writes null as the literal null, which the client's JSONTokener reads back
		// as JSONObject.NULL.
		response.getWriter().write(JSONObject.valueToString(answer));
	}

	/**
	 * Starts the server on the port, with the servlet at the path; port 0 takes a free one.
	 */
	public static Server start(int port, String path) throws Exception {
		Server server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new OntologyServlet());
		// Init order 0 makes Jetty run init during server.start.
		holder.setInitOrder(0);
		handler.addServlet(holder, path);
		server.setHandler(handler);
		server.start();
		return server;
	}

	/** Serves at OntologyClient.LOCAL_SERVLET_URL. */
	public static void main(String[] args) throws Exception {
		URL url = new URL(OntologyClient.LOCAL_SERVLET_URL);
		// The port and path come from LOCAL_SERVLET_URL (8080 and /ontology); join blocks until
		// the server stops.
		start(url.getPort(), url.getPath()).join();
	}
}
