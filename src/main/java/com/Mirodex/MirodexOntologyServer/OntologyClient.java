package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client of the mapping server (OntologyServlet): each call is one request, JSON through org.json.
 * A process that builds a client answers Term.getSimpleName and TextMap's context through it.
 */
public class OntologyClient {

	protected static final Logger logWriter = Logger.getLogger(OntologyClient.class.getName());

	/** The mapping server on this machine. */
	public static final String LOCAL_SERVLET_URL = "http://localhost:8080/ontology";

	/** The client of this process, if it has one; set by the constructor. */
	public static OntologyClient workspaceClient = null;

	String servletURL;

	public OntologyClient(String url) {
		servletURL = url;
		workspaceClient = this;
	}

	/**
	 * Posts the request and gives the server's answer: a JSONObject, a Boolean, a Number or
	 * JSONObject.NULL.
	 */
	Object request(JSONObject request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(servletURL).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("server answered " + conn.getResponseCode() + " to " + request.optString("op"));
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
		}
	}

	Term termFromAnswer(Object answer) {
		if (!(answer instanceof JSONObject)) {
			return null;
		}
		JSONObject termJSON = (JSONObject) answer;
		Term term = new Term(false);
		term.setId(termJSON.getInt("id"));
		term.updateFromJSON(termJSON);
		return term;
	}

	public Term getTermBySimpleName(String simpleName) throws IOException {
		return termFromAnswer(request(new JSONObject().put("op", "termBySimpleName").put("simpleName", simpleName)));
	}

	public Term getTermById(int termId) {
		try {
			return termFromAnswer(request(new JSONObject().put("op", "termById").put("id", termId)));
		} catch (IOException e) {
			logWriter.error("failure to get term " + termId, e);
			return null;
		}
	}

	public boolean inContext(int termId, LexicalForm.Context context) {
		try {
			return (Boolean) request(new JSONObject().put("op", "inContext").put("id", termId).put("context", context.asJSON()));
		} catch (IOException e) {
			logWriter.error("failure to ask inContext for " + termId, e);
			return false;
		}
	}

	public TextMap mapText(String text, LexicalForm.Context context) throws IOException {
		return new TextMap((JSONObject) request(new JSONObject().put("op", "mapText").put("text", text).put("context", context.asJSON())));
	}

	/**
	 * Scores on the server how far this map covers another, as TextMap.Scorer does.
	 */
	public class Scorer {
		TextMap textMap;
		LexicalForm.Context context;

		public Scorer(TextMap a_textMap, LexicalForm.Context a_context) {
			textMap = a_textMap;
			context = a_context;
		}

		public double score(TextMap other) throws IOException {
			return ((Number) request(new JSONObject().put("op", "score").put("map", textMap.asJSON())
					.put("other", other.asJSON()).put("context", context.asJSON()))).doubleValue();
		}
	}
}
