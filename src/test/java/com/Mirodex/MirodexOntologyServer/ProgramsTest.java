package com.Mirodex.MirodexOntologyServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mirodex.MirodexOntologyServer.Sparql.SparqlQuery;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Relation;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.RelationAddlMethods;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** The programs that read the loaded sample database, and the two that need none. */
public class ProgramsTest {

	@BeforeClass
	public static void loadSample() throws Exception {
		SampleDatabase.load();
	}

	/** Runs the program in a JVM of its own, as the README starts it; gives what it logged. */
	static String run(Class<?> program) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), program.getName()).redirectErrorStream(true).start();
		String log = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return log;
	}

	@Test
	public void categoryWalk() throws Exception {
		for (Class<?> program : new Class<?>[] {Relation.class, RelationAddlMethods.class}) {
			String log = run(program);
			// Science, Technology, Geography, Music and, below them, Engineering, Medicine,
			// Nanotechnology and Cryptography; the Science-Medicine cycle counts once
			assertTrue(log, log.contains(" categories touched: 8\n"));
			// the depth counts found the root
			assertFalse(log, log.contains("Can't find ontology root"));
		}
	}

	@Test
	public void relationIndexOfType() {
		StringWriter log = SampleDatabase.captureLog();
		RelationInitTest.main(new String[0]);
		// four typed items of three types
		assertTrue(log.toString(), log.toString().contains("arg1 size: 4 arg2 size: 3"));
	}

	@Test
	public void parseSparql() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			SparqlQuery.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("SELECT  ?name ?email"));
		assertTrue(printed.toString().contains("?person foaf:mbox ?email"));
	}

	@Test
	public void instantiateOntology() {
		StringWriter log = SampleDatabase.captureLog();
		InstantiateOntology.main(new String[0]);
		assertTrue(log.toString().contains("iBatis configuration loaded"));
	}
}
