/*
 * Runs the mapping servlet in an embedded Jetty server and checks it through OntologyClient.
 * startServer fills the sample database first, then starts the servlet on the port and path of
 * LOCAL_SERVLET_URL and points the client at that same URL. stopServer shuts Jetty down once all
 * tests are done. The tests cover term lookup by name and id, context membership, text mapping
 * with its scorer, and a run of Levenshtein's main checked through its log.
 */
package com.Mirodex.MirodexOntologyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;

import java.io.StringWriter;
import java.net.URL;

import org.apache.commons.collections.primitives.ArrayIntList;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mapping server in Jetty at LOCAL_SERVLET_URL, asked by OntologyClient and by Levenshtein's main. */
public class OntologyServerTest {

	/**
	 * Shared by every test: both are made once in startServer, and the server is stopped once in
	 * stopServer.
	 */
	static Server server;
	static OntologyClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		SampleDatabase.load();
		URL url = new URL(OntologyClient.LOCAL_SERVLET_URL);
		// The URL's port and path become the servlet's, so the server and the client meet at the
		// same address.
		server = OntologyServlet.start(url.getPort(), url.getPath());
		client = new OntologyClient(OntologyClient.LOCAL_SERVLET_URL);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void termsByNameAndId() throws Exception {
		Term science = client.getTermBySimpleName("Category:Science");
		assertEquals("http://dbpedia.org/resource/Category:Science", science.getURI());
		assertEquals("Category:Science", client.getTermById(science.getId()).getSimpleName());
		// An unknown name or id comes back as null.
		assertNull(client.getTermBySimpleName("Category:Nothing"));
		assertNull(client.getTermById(1000));
	}

	@Test
	public void mapTextAndScore() throws Exception {
		ArrayIntList technology = new ArrayIntList();
		technology.add(client.getTermBySimpleName("Category:Technology").getId());
		// With Technology included and prune 2, Image_processing is in context and HIV is not.
		LexicalForm.Context context = new LexicalForm.Context(technology, null, null, null, null, null, 2);
		assertTrue(client.inContext(client.getTermBySimpleName("Image_processing").getId(), context));
		assertFalse(client.inContext(client.getTermBySimpleName("HIV").getId(), context));

		LexicalForm.Context everything = new LexicalForm.Context(null, null, null, null, null, null, 1);
		TextMap map = client.mapText("Corvallis is in Oregon, in the Willamette Valley", everything);
		assertEquals(client.getTermBySimpleName("Category:Geography").getId(), map.coverNodeSet().get(0));
		assertEquals(3, map.bestInstantiation().size());
		// Scorer is here an inner class of the client, built on map. A map scores 1.0 against
		// itself and less than 1.0 for the nanotechnology sentence.
		assertEquals(1.0, client.new Scorer(map, everything).score(map), 0.0);
		TextMap other = client.mapText("Nanotechnology will be widespread in medicine", everything);
		assertTrue(client.new Scorer(map, everything).score(other) < 1.0);
	}

	@Test
	public void questionsMappedByTheClient() throws Exception {
		// Capture starts before the run, so the self-cover score, the Technology cover and the
		// timing line all land in the log.
		StringWriter log = SampleDatabase.captureLog();
		Levenshtein.main(new String[] {"-file", "src/test/resources/lexicalizations.nt"});
		// The whole log is the failure message, so a failed match shows what was actually logged.
		assertTrue(log.toString(), log.toString().contains("Covers self, should be 1.0: 1.0"));
		assertTrue(log.toString().contains("{cover: [" + client.getTermBySimpleName("Category:Technology").getId() + "{Category:Technology}]"));
		assertTrue(log.toString().contains("Time for 10 iterations: "));
	}
}
