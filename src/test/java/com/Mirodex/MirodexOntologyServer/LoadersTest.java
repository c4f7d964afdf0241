package com.Mirodex.MirodexOntologyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;

import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three loaders, in the order the README runs them, on one emptied database. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadersTest {

	static final String R = "http://dbpedia.org/resource/";

	@BeforeClass
	public static void emptyDatabase() throws Exception {
		SampleDatabase.empty();
	}

	static String formOf(String item, String form) throws Exception {
		return SampleDatabase.query("SELECT pmi FROM LexicalForm f JOIN TERM t ON f.termId = t.id WHERE t.URI = '"
				+ R + item + "' AND f.form = '" + form + "'");
	}

	@Test
	public void test1LoadRelations() throws Exception {
		StringWriter log = SampleDatabase.captureLog();
		LoadRelations.main(new String[] {"-file", "src/test/resources/relations.nt"});

		assertEquals("Category:Science", SampleDatabase.query("SELECT simpleName FROM TERM WHERE URI = '" + R + "Category:Science'"));
		// 27 distinct resources; the first line, the line that is no triple, the literal with a "%" that starts
		// no escape and the prefLabel line add no relation, and the lines after them still load
		assertEquals("27", SampleDatabase.query("SELECT count(*) FROM TERM"));
		assertEquals("26", SampleDatabase.query("SELECT count(*) FROM RELATION"));
		assertEquals("1", SampleDatabase.query("SELECT count(*) FROM RELATION r JOIN TERM s ON r.term1 = s.id JOIN TERM p ON r.relation = p.id"
				+ " JOIN TERM o ON r.term2 = o.id WHERE s.simpleName = 'Category:Engineering' AND p.simpleName = 'core#broader'"
				+ " AND o.simpleName = 'Category:Technology'"));
		assertTrue(log.toString().contains("expected a 3-tuple this line is not a triple"));
		assertTrue(log.toString().contains("relatedTerm can't be decoded100% Oregon"));
		assertTrue(log.toString().contains("Relations loaded, count found: 26"));
	}

	@Test
	public void test2LoadLabels() throws Exception {
		LoadLabels.main(new String[] {"-file", "src/test/resources/labels.nt"});

		assertEquals("15.0", formOf("Image_processing", "Image processing"));
		assertEquals("15.0", formOf("3D_printing", "3-D printer"));
		assertEquals("15.0", formOf("HIV", "Human immunodeficiency virus"));
		// a label that is the item's simple name, a category's without its prefix, is known already;
		// unknown items and relations give none
		assertNull(formOf("Encryption", "Encryption"));
		assertEquals("0", SampleDatabase.query("SELECT count(*) FROM LexicalForm WHERE form IN ('Unknown', 'Oregon')"));
		assertEquals("8", SampleDatabase.query("SELECT count(*) FROM LexicalForm"));
	}

	@Test
	public void test3LoadLexicalizations() throws Exception {
		LexicalForm.main(new String[] {"-file", "src/test/resources/lexicalizations.nt"});

		assertEquals("3.5", formOf("Nanotechnology", "nanotech"));
		assertEquals("4.5", formOf("Encryption", "security encryption"));
		// the new forms take the ids after the labels' ids
		assertEquals("8", SampleDatabase.query("SELECT id FROM LexicalForm WHERE form = 'nanotech'"));
		assertEquals("10", SampleDatabase.query("SELECT count(DISTINCT id) FROM LexicalForm"));
	}
}
