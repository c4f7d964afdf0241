/*
 * Checks the ontology rules against the sample database: depths and descendant counts, category
 * and type membership, ancestors and least common parents, new term ids, lexical-form lookup with
 * its scores and contexts, and text maps with their cover and scorer. loadSample runs once for the
 * whole class, and every test then calls the static Term, Relation, LexicalForm and TextMap code
 * on that shared state. The helpers turn simple names into ids and lookup results into id lists,
 * so each expectation is one assertEquals on an ArrayIntList. newTermsTakeFreeIdsAndAreFoundByName
 * adds terms to the shared state, so later tests see them too.
 */
package com.Mirodex.MirodexOntologyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm.LexicalFormCacheEntry;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Relation;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.RelationAddlMethods;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.TermAddlMethods;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.collections.primitives.ArrayIntList;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the mapping server rests on, on the sample database held in memory as the server holds it. */
public class OntologyRulesTest {

	@BeforeClass
	public static void loadSample() throws Exception {
		SampleDatabase.load();
		// The servlet is initialized only after the tables are filled, so it starts on the sample
		// data.
		new OntologyServlet().init();
	}

	/**
	 * Expectations name terms by simple name, and this gives the id that the lookups return for
	 * that name.
	 */
	static int id(String simpleName) {
		return Term.getTermBySimpleName(simpleName);
	}

	/**
	 * The ids keep the order of the names, and ArrayIntList equality compares in order, so a list
	 * built here also checks the order of a result.
	 */
	static ArrayIntList ids(String... simpleNames) {
		ArrayIntList list = new ArrayIntList();
		for (String simpleName : simpleNames) {
			list.add(id(simpleName));
		}
		return list;
	}

	/**
	 * Fills only the include-categories, prefer-types, exclude-types and prune arguments of the
	 * seven-argument constructor. The other three arguments are null.
	 */
	static LexicalForm.Context context(ArrayIntList includeCategories, ArrayIntList preferTypes, ArrayIntList excludeTypes, int prune) {
		return new LexicalForm.Context(includeCategories, null, null, null, preferTypes, excludeTypes, prune);
	}

	/**
	 * Keeps the entries' order, so callers sort first wherever the order of a lookup is not under
	 * test.
	 */
	static ArrayIntList termIds(ArrayList<LexicalFormCacheEntry> lfes) {
		ArrayIntList termIds = new ArrayIntList();
		for (LexicalFormCacheEntry lfe : lfes) {
			termIds.add(lfe.getTermId());
		}
		return termIds;
	}

	@Test
	public void depthAndDescendantCounts() {
		// Depth counts steps down from Category:Contents: Contents is 0, Technology 1, Engineering
		// 2, and Image_processing 3.
		assertEquals(0, Relation.getDepth(id("Category:Contents")));
		assertEquals(1, Relation.getDepth(id("Category:Technology")));
		assertEquals(2, Relation.getDepth(id("Category:Engineering")));
		assertEquals(3, Relation.getDepth(id("Image_processing")));
		// reached first through Music, at depth 1
		assertEquals(2, Relation.getDepth(id("Encryption_(song)")));

		// A leaf has no descendants and Engineering has four in the sample. Each category above
		// Engineering has more than the one below it.
		assertEquals(0, Relation.getDescendantCount(id("Image_processing")));
		assertEquals(4, Relation.getDescendantCount(id("Category:Engineering")));
		assertTrue(Relation.getDescendantCount(id("Category:Technology")) > 4);
		assertTrue(Relation.getDescendantCount(id("Category:Contents")) > Relation.getDescendantCount(id("Category:Technology")));
		// a count that reaches the cache size stays there
		assertEquals(Term.TERM_CACHE_SIZE, (int) RelationAddlMethods.subtreeNoisyOr(Term.TERM_CACHE_SIZE, 1));
	}

	@Test
	public void categoriesTypesAndAncestors() {
		// Membership follows category links down through every level, and a category counts as
		// lying in itself.
		assertTrue(Relation.inCategoryStar(id("Image_processing"), ids("Category:Technology")));
		assertTrue(Relation.inCategoryStar(id("Category:Engineering"), ids("Category:Engineering")));
		// through the Science-Medicine cycle, and out of it
		assertFalse(Relation.inCategoryStar(id("HIV"), ids("Category:Technology")));
		// The song has the type MusicalWork, and the concept of the same name does not.
		assertTrue(Relation.hasType(id("Encryption_(song)"), ids("MusicalWork")));
		assertFalse(Relation.hasType(id("Encryption"), ids("MusicalWork")));

		// Ancestors run from the nearest category up to the root, and both ancestors methods give
		// the same chain.
		assertEquals(ids("Category:Engineering", "Category:Technology", "Category:Contents"), Term.ancestors(id("Image_processing")));
		assertEquals(ids("Category:Engineering", "Category:Technology", "Category:Contents"), TermAddlMethods.ancestors(id("3D_printing")));
		// A term is its own least common parent, and two items in different branches meet at the
		// root. When no common parent is found, as with MusicalWork, the result is -1.
		assertEquals(id("HIV"), Term.leastCommonParent(id("HIV"), id("HIV"), null));
		assertEquals(id("Category:Contents"), Term.leastCommonParent(id("Image_processing"), id("Encryption"), null));
		assertEquals(-1, Term.leastCommonParent(id("Image_processing"), id("MusicalWork"), null));

		// The JSON keys its arrays by the relation's term id written as a string, so the subject
		// relation's id is turned into the key.
		String subject = "" + id("subject");
		assertEquals(2, Relation.relationsAsJSON(id("Encryption_(song)"), context(null, null, null, -1)).getJSONArray(subject).length());
		// With no context the song has two subjects. With Technology included, the first subject
		// given is Category:Cryptography.
		assertEquals(id("Category:Cryptography"), Relation.relationsAsJSON(id("Encryption_(song)"),
				context(ids("Category:Technology"), null, null, -1)).getJSONArray(subject).getInt(0));
	}

	@Test
	public void newTermsTakeFreeIdsAndAreFoundByName() {
		// Albany is not in the sample yet. getOrCreateId then makes a term that can be found by
		// the last part of its URI.
		assertEquals(-1, Term.idFromSimpleName("Albany"));
		int albany = Term.getOrCreateId("http://dbpedia.org/resource/Albany");
		assertEquals(albany, Term.idFromSimpleName("Albany"));
		// past the id that getOrCreateId took; the second call finds the term by its name
		int salem = Term.makeAndInsertTerm("Salem", "http://dbpedia.org/resource/Salem");
		assertTrue(salem > albany);
		// A second call with the same name gives back the existing id, not a new one.
		assertEquals(salem, Term.makeAndInsertTerm("Salem", "http://dbpedia.org/resource/Salem"));
	}

	@Test
	public void lookupScoresAndContext() {
		// The concept and the song share the form Encryption, and after sorting the higher score
		// comes first.
		ArrayList<LexicalFormCacheEntry> both = LexicalForm.lookup("Encryption", null);
		Collections.sort(both);
		assertEquals(ids("Encryption", "Encryption_(song)"), termIds(both));
		// pmi 15 over 1 + the edit distance to the simple name
		assertEquals(15.0, both.get(0).getPmi(), 1e-9);
		// Turning Encryption into Encryption_(song) takes seven insertions, so the song scores 15
		// / (1 + 7).
		assertEquals(15.0 / 8, both.get(1).getPmi(), 1e-9);

		// Excluding MusicalWork, or pruning at 1, leaves only the concept.
		assertEquals(ids("Encryption"), termIds(LexicalForm.lookup("Encryption", context(null, null, ids("MusicalWork"), -1))));
		assertEquals(ids("Encryption"), termIds(LexicalForm.lookup("Encryption", context(null, null, null, 1))));
		// Preferring MusicalWork doubles the song's score: 15/8 × 2 = 15/4, which matches the
		// preference of 2.0 checked below.
		ArrayList<LexicalFormCacheEntry> preferred = LexicalForm.lookup("Encryption", context(null, ids("MusicalWork"), null, -1));
		Collections.sort(preferred);
		assertEquals(15.0 / 4, preferred.get(1).getPmi(), 1e-9);
		// Text with no known form gives an empty list rather than null.
		assertEquals(0, LexicalForm.lookup("Nothing known", null).size());

		// bestMatch gives the id of the top entry, a Music context switches it to the song, and -1
		// means nothing matched.
		assertEquals(id("Encryption"), LexicalForm.bestMatch("Encryption", null));
		assertEquals(id("Encryption_(song)"), LexicalForm.bestMatch("Encryption", context(ids("Category:Music"), null, null, -1)));
		assertEquals(-1, LexicalForm.bestMatch("Nothing known", null));

		// longest match first; a stop word alone is skipped
		ArrayList<ArrayList<LexicalFormCacheEntry>> phrases = LexicalForm.phraseLookup("the Willamette Valley and nanotech", null);
		// Willamette Valley is taken as one phrase, and the stop words give none, so two phrases
		// remain.
		assertEquals(2, phrases.size());
		assertEquals(ids("Willamette_Valley"), termIds(phrases.get(0)));
		assertEquals(ids("Nanotechnology"), termIds(phrases.get(1)));
		assertEquals(0, LexicalForm.phraseLookup("the", null).size());

		// Here filter keeps only the ids that are in context, in the order given, and HIV is
		// dropped.
		LexicalForm.Context technology = new LexicalForm.Context(ids("Category:Technology"), null, null, null, ids("MusicalWork"), null, 3);
		assertEquals(ids("Image_processing", "Encryption"), technology.filter(ids("HIV", "Image_processing", "Encryption")));
		// The song, which has MusicalWork, gets 2.0, and the concept gets 1.0.
		assertEquals(2.0, technology.preference(id("Encryption_(song)")), 0.0);
		assertEquals(1.0, technology.preference(id("Encryption")), 0.0);
		// Arguments three and four here exclude Category:Music and the types MusicalWork and
		// Place. Both Encryption terms fall out, Oregon is kept and HIV is dropped.
		LexicalForm.Context notMusic = new LexicalForm.Context(null, null, ids("Category:Music"), ids("MusicalWork", "Place"), null, null, -1);
		assertFalse(notMusic.inContext(id("Encryption_(song)")));
		assertFalse(notMusic.inContext(id("Encryption")));
		assertEquals(ids("Oregon"), notMusic.filter(ids("Oregon", "HIV")));
		// A context rebuilt from its own JSON writes the same JSON and filters the same way.
		LexicalForm.Context sent = new LexicalForm.Context(technology.asJSON());
		assertEquals(technology.asJSON().toString(), sent.asJSON().toString());
		assertEquals(ids("Image_processing", "Encryption"), sent.filter(ids("HIV", "Image_processing", "Encryption")));
	}

	@Test
	public void textMapCoverJSONAndScorer() {
		LexicalForm.Context everything = context(null, null, null, 1);
		// The phrases found in one sentence make up the map. Its cover is Category:Geography, and
		// its best instantiation lists the three terms in sentence order.
		TextMap map = new TextMap(LexicalForm.phraseLookup("Corvallis is in Oregon, in the Willamette Valley", everything), everything);
		assertEquals(ids("Category:Geography"), map.coverNodeSet());
		assertEquals(ids("Corvallis", "Oregon", "Willamette_Valley"), termIds(map.bestInstantiation()));

		// A map rebuilt from its JSON keeps the same cover and best instantiation.
		TextMap sent = new TextMap(map.asJSON());
		assertEquals(map.coverNodeSet(), sent.coverNodeSet());
		assertEquals(termIds(map.bestInstantiation()), termIds(sent.bestInstantiation()));

		TextMap other = new TextMap(LexicalForm.phraseLookup("Nanotechnology will be widespread in medicine", everything), everything);
		// The scorer is an inner instance bound to map. It gives 1.0 for map itself and for null,
		// and a value strictly between 0 and 1 for the other sentence.
		TextMap.Scorer scorer = map.new Scorer(everything);
		assertEquals(1.0, scorer.score(map), 0.0);
		assertEquals(1.0, scorer.score(null), 0.0);
		double coverage = scorer.score(other);
		assertTrue(coverage > 0.0 && coverage < 1.0);
	}
}
