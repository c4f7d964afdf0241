/*
 * TextMap picks, for a list of phrases that each have candidate term bindings, a small set of
 * ontology nodes that together explain those bindings, and the one binding per phrase that this
 * node set explains best. The constructor builds a map from node id to covered term ids out of
 * in-context subject and broader relations. It then repeatedly pushes that map one relation step
 * upward, rebuilds a cover greedily with buildCoverSet, and keeps the result when coverSetScore
 * drops. buildCoverSet and the static scoring helpers share that map and the fields coverNodeSet
 * and coveredTermSet, which are reassigned while a cover is built. Scorer measures how well
 * another TextMap's instantiation falls under this map's ancestors.
 */
package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm.LexicalFormCacheEntry;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Relation;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Relation.TermRelationEntry;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.collections.primitives.IntIterator;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMap {

	/**
	 * Orders node ids by ascending descendant count, so a sort puts the most specific nodes, with
	 * the fewest descendants, first.
	 */
	public class DescendantComparator implements Comparator<Integer> {
		@Override
		public int compare(Integer first, Integer second) {
			int count0 = Relation.getDescendantCount(first);
			int count1 = Relation.getDescendantCount(second);
			return count0 > count1 ? 1 : count0 < count1 ? -1 : 0;
		}
	}
	
	protected static final Logger logWriter = Logger.getLogger(TextMap.class.getName());

	/**
	 * Holds the chosen cover node ids; buildCoverSet and the constructor replace the list object
	 * rather than only mutating it, so the accessor returns whichever list is current.
	 */
	ArrayIntList coverNodeSet = new ArrayIntList();
	ArrayIntList coveredTermSet = new ArrayIntList();
	ArrayList<ArrayList<LexicalFormCacheEntry>> phraseBindingsSet;
	ArrayList<LexicalFormCacheEntry> bestInstantiation;
	LexicalForm.Context context;

	public TextMap(ArrayList<ArrayList<LexicalFormCacheEntry>> bindings, LexicalForm.Context lexicalContext) {
		phraseBindingsSet = bindings;
		context = lexicalContext;
		bestInstantiation = new ArrayList<LexicalFormCacheEntry>();
		// Filled by indexTerm: each binding's term id is listed under every in-context subject or
		// broader relation of that term.
		HashMap<Integer, ArrayIntList> coveredTermsMap = new HashMap<Integer, ArrayIntList>(); // nodeId -> covered termIds
		for (ArrayList<LexicalFormCacheEntry> termSet : bindings) {
			for (LexicalFormCacheEntry lfe : termSet) {
				indexTerm(lfe.getTermId(), coveredTermsMap);
			}
		}

		double prevBestScore = Double.MAX_VALUE;
		double newScore = Double.MAX_VALUE;
		// Runs at least five passes, then keeps going while a pass scores lower than the pass
		// before it. Each pass is compared with the previous pass's score, not the best so far,
		// so the first pass is always kept.
		for (int itrs = 0; itrs < 5 || newScore < prevBestScore; itrs++) {
			prevBestScore = newScore;
			
			// Copies the keys because indexNodeParents adds parent keys to the map; iterating the
			// live key set while it grows would throw ConcurrentModificationException. After pass
			// k, a node k+1 relation steps above a term covers that term.
			ArrayList<Integer> nodes = new ArrayList<Integer>(coveredTermsMap.keySet());
			for (Integer node : nodes) {
				indexNodeParents(node, coveredTermsMap);
			}

			// Snapshots let a pass that does not lower the score be rolled back to the previous
			// cover.
			ArrayIntList prevCoverNodeSet = new ArrayIntList(coverNodeSet);
			ArrayIntList prevCoveredTermSet = new ArrayIntList(coveredTermSet);
			// buildCoverSet grows the cover from whatever these fields hold, so each pass starts
			// from an empty cover.
			coverNodeSet.clear();
			coveredTermSet.clear();
			ArrayList<LexicalFormCacheEntry> nextBestInstantiation = buildCoverSet(bindings, coveredTermsMap);
			newScore = coverSetScore(bindings, coverNodeSet, coveredTermSet, coveredTermsMap);
			if (newScore < prevBestScore) {
				bestInstantiation = nextBestInstantiation;
			} else {
				// bestInstantiation is only replaced on improvement, so rolling back the sets
				// keeps it consistent with them.
				coverNodeSet = prevCoverNodeSet;
				coveredTermSet = prevCoveredTermSet;
			}
		}
	}

	public ArrayIntList coverNodeSet() {
		return coverNodeSet;
	}
	
	public ArrayIntList coveredTermSet() {
		return coveredTermSet;
	}
	
	public ArrayList<ArrayList<LexicalFormCacheEntry>> phraseBindingsSet() {
		return phraseBindingsSet;
	}
	
	public ArrayList<LexicalFormCacheEntry> bestInstantiation() {
		return bestInstantiation;
	}

	/**
	 * Greedy search: each round tries every node not yet in the cover that adds at least one
	 * uncovered term, then commits the single addition with the lowest score. bestNodeScore
	 * carries across rounds, so each committed node strictly lowers the score, and the loop ends
	 * when no candidate does.
	 */
	ArrayList<LexicalFormCacheEntry> buildCoverSet(ArrayList<ArrayList<LexicalFormCacheEntry>> terms,
			HashMap<Integer, ArrayIntList> coveredTermsMap) {
		ArrayIntList bestNewTermSet = new ArrayIntList();
		
		ArrayIntList bestCoverNodeSet = new ArrayIntList();
		ArrayIntList bestCoveredTermSet = new ArrayIntList();
		int bestNextNode = -1;
		// Called with empty sets from the constructor, so the baseline is the score with every
		// phrase uncovered.
		double bestNodeScore = coverSetScore(terms, coverNodeSet, coveredTermSet, coveredTermsMap);

		boolean added = true;
		while (added) {
			added = false;
			for (Map.Entry<Integer, ArrayIntList> entry : coveredTermsMap.entrySet())
				if (!coverNodeSet.contains(entry.getKey().intValue()) && entry.getValue() != null && entry.getValue().size() != 0) {
					ArrayIntList newTermSet = termSetDifference(entry.getValue(), coveredTermSet);
					// A node that adds no new term leaves coveredTermSet unchanged, so it is not
					// worth scoring.
					if (newTermSet.size() == 0) {
						continue;
					}
					ArrayIntList newCoverNodeSet = new ArrayIntList(coverNodeSet);
					newCoverNodeSet.add(entry.getKey().intValue());
					double newScore = coverSetScore(terms, newCoverNodeSet, termSetUnion(coveredTermSet, newTermSet), coveredTermsMap);
					if (newScore < bestNodeScore) {
						bestNodeScore = newScore;
						bestCoverNodeSet = newCoverNodeSet;
						bestNewTermSet = newTermSet;
						bestCoveredTermSet = termSetUnion(coveredTermSet, newTermSet);
						bestNextNode = entry.getKey().intValue();
					}
				}
			// Resetting bestNextNode to -1 is what ends the loop once a round finds no improving
			// node.
			if (bestNextNode > -1) {
				coverNodeSet = bestCoverNodeSet;
				coveredTermSet = bestCoveredTermSet;
				added = true;
				bestNewTermSet.clear();
				bestNextNode = -1;
			}
		}

		return bestInstantiation(coveredTermSet, terms, coverNodeSet, coveredTermsMap);
	}

	/**
	 * With N as TERM_CACHE_SIZE, an uncovered phrase adds log(1/N). The first phrase under a node
	 * with D descendants adds log(D/N) + log(1/D) = log(1/N), the same cost, while each further
	 * phrase under that node adds only log(1/D). With D=10, a second phrase costs about 4.6 after
	 * doubling, so nodes pay off when they are specific and shared.
	 */
	static double coverSetScore(ArrayList<ArrayList<LexicalFormCacheEntry>> terms,
			ArrayIntList coverNodeSet, ArrayIntList coveredTermSet, HashMap<Integer, ArrayIntList> coveredTermsMap) {
		// score is (number of cover nodes) + (1 if any phrase is uncovered) - (2 * sum of log priors);
		// lower is better
		ArrayIntList coversUsed = new ArrayIntList();
		double score = 0.0;
		int uncoveredCount = 0;
		for (int i = 0; i < terms.size(); i++) {
			ArrayList<LexicalFormCacheEntry> phraseBindings = terms.get(i);
			// Only bindings whose term lies in coveredTermSet can be chosen; null marks the phrase
			// uncovered.
			LexicalFormCacheEntry bestLfe = bestCoveredTerm(coveredTermSet, phraseBindings, coverNodeSet, coveredTermsMap);
			if (bestLfe == null) {
				score += Math.log(1.0 / Term.TERM_CACHE_SIZE);
				uncoveredCount++;
			} else {
				int bestCoverNode = getBestCoverNode(bestLfe, coverNodeSet, coveredTermsMap);
				// Each distinct cover node pays its log(D/N) charge once, however many phrases use
				// it.
				if (!coversUsed.contains(bestCoverNode)) {
					coversUsed.add(bestCoverNode);
					score += Math.log(Relation.getDescendantCount(bestCoverNode) * 1.0 / Term.TERM_CACHE_SIZE);
				}
				score += Math.log(getTermPrior(bestLfe, bestCoverNode));
			}
		}
		// Uncovered phrases add a flat 1 in total, whatever their number, on top of their log
		// terms.
		return coversUsed.size() + (uncoveredCount > 0 ? 1 : 0) - 2.0 * score;
	}

	/**
	 * Among a phrase's bindings whose term is in termSet, returns the one with the largest pmi
	 * times the prior of its most specific cover node. A score at or below .00001/N is never
	 * chosen. Null inputs or no match give null.
	 */
	static LexicalFormCacheEntry bestCoveredTerm(ArrayIntList termSet,
			ArrayList<LexicalFormCacheEntry> phraseBindings, ArrayIntList coverNodeSet, HashMap<Integer, ArrayIntList> coveredTermsMap) {
		LexicalFormCacheEntry bestLfe = null;
		double bestScore = .00001 / Term.TERM_CACHE_SIZE;
		if (phraseBindings == null || termSet == null) {
			return bestLfe;
		}

		for (int i = 0; i < phraseBindings.size(); i++) {
			LexicalFormCacheEntry lfe = phraseBindings.get(i);
			if (termSet.contains(lfe.getTermId())) {
				double lfeScore = lfe.getPmi() * getTermPrior(lfe, getBestCoverNode(lfe, coverNodeSet, coveredTermsMap));
				if (lfeScore > bestScore) {
					bestLfe = lfe;
					bestScore = lfeScore;
				}
			}
		}
		return bestLfe;
	}
	
	/**
	 * Among cover nodes whose covered list holds the term, picks the one with the largest
	 * 1/descendantCount, that is, the fewest descendants. The negative start lets any node with a
	 * positive count win; -1 is returned and logged when none qualifies.
	 */
	static int getBestCoverNode(LexicalFormCacheEntry term, ArrayIntList coverNodeSet, HashMap<Integer, ArrayIntList> coveredTermsMap) {
		double prior = -1.0 / Term.TERM_CACHE_SIZE;
		int bestCoverNode = -1;
		for (int i = 0; i < coverNodeSet.size(); i++) {
			int coverNode = coverNodeSet.get(i);
			ArrayIntList coveredTerms = coveredTermsMap.get(coverNode);
			if (coveredTerms != null && coveredTerms.contains(term.getTermId())) {
				double coverPrior = 1.0 / Relation.getDescendantCount(coverNode);
				if (coverPrior <= 0.0) {
					logWriter.error("Bad coverNode prior");
				}
				if (coverPrior > prior) {
					prior = coverPrior;
					bestCoverNode = coverNode;
				}
			}
		}
		if (bestCoverNode < 0) {
			logWriter.error("Can't find cover node");
		}
		return bestCoverNode;
	}
	
	/**
	 * Returns 1/descendants of the cover node, and falls back to 1/N when there is no node (-1) or
	 * the count is not positive.
	 */
	static double getTermPrior(LexicalFormCacheEntry term, int coverNode) {
		if (coverNode > -1) {
			int count = Relation.getDescendantCount(coverNode);
			if (count > 0) {
				return 1.0 / count;
			}
		}
		return 1.0 / Term.TERM_CACHE_SIZE;
	}

	/**
	 * Returns the first binding with the given term id, or null if none matches or the list is
	 * null.
	 */
	static LexicalFormCacheEntry phraseBinding(int termId, ArrayList<LexicalFormCacheEntry> phraseBindings) {
		if (phraseBindings == null) {
			return null;
		}
		for (int i = 0; i < phraseBindings.size(); i++) {
			if (termId == phraseBindings.get(i).getTermId()) {
				return phraseBindings.get(i);
			}
		}
		return null;
	}

	/**
	 * Adds one entry per phrase that has a covered binding and skips the others, so the result can
	 * be shorter than phraseBindingsSet and its positions need not match phrase positions.
	 */
	static ArrayList<LexicalFormCacheEntry> bestInstantiation(ArrayIntList termSet, ArrayList<ArrayList<LexicalFormCacheEntry>> phraseBindingsSet,
			ArrayIntList coverNodeSet, HashMap<Integer, ArrayIntList> coveredTermsMap) {
		ArrayList<LexicalFormCacheEntry> bestInstantiation = new ArrayList<LexicalFormCacheEntry>();
		for (ArrayList<LexicalFormCacheEntry> phraseBindings : phraseBindingsSet) {
			LexicalFormCacheEntry bestLfe = bestCoveredTerm(termSet, phraseBindings, coverNodeSet, coveredTermsMap);
			if (bestLfe != null) {
				bestInstantiation.add(bestLfe);
			}
		}
		return bestInstantiation;
	}

	/**
	 * Copies list1 and removes every value that also occurs in list2.
	 */
	static ArrayIntList termSetDifference(ArrayIntList list1, ArrayIntList list2) {
		ArrayIntList setDifference = new ArrayIntList(list1);
		setDifference.removeAll(list2);
		return setDifference;
	}
	
	/**
	 * Keeps list1 as is, including order and any duplicates, and appends each list2 value not
	 * already present; the cost is quadratic in list length.
	 */
	static ArrayIntList termSetUnion(ArrayIntList list1, ArrayIntList list2) {
		ArrayIntList union = new ArrayIntList(list1);
		for (int i=0; i<list2.size(); i++) {
			if (!union.contains(list2.get(i))) {
				union.add(list2.get(i));
			}
		}
		return union;
	}
	
	/**
	 * Registers the term itself under each in-context related node, so a node's list starts with
	 * the terms directly below it.
	 */
	void indexTerm(int itemId, HashMap<Integer, ArrayIntList> coveredTermsMap) {
		TermRelationEntry ire = Relation.getTermRelations(itemId, Relation.subjectRelationId);
		if (ire != null && ire.getRelatedTermIds() != null) {
			for (int i = 0; i < ire.getRelatedTermIds().size(); i++) {
				if (context.inContext(ire.getRelatedTermIds().get(i))) {
					addToCoveredTermsMap(ire.getRelatedTermIds().get(i), itemId, coveredTermsMap);
				}
			}
		}
		ire = Relation.getTermRelations(itemId, Relation.broaderRelationId);
		if (ire != null && ire.getRelatedTermIds() != null) {
			for (int i = 0; i < ire.getRelatedTermIds().size(); i++) {
				if (context.inContext(ire.getRelatedTermIds().get(i))) {
					addToCoveredTermsMap(ire.getRelatedTermIds().get(i), itemId, coveredTermsMap);
				}
			}
		}
	}
	
	/**
	 * Copies the node's whole covered list into each in-context parent, which lifts coverage one
	 * level. The key comes from the map, so get(itemId) is non-null here.
	 */
	void indexNodeParents(int itemId, HashMap<Integer, ArrayIntList> coveredTermsMap) {		
		TermRelationEntry ire = Relation.getTermRelations(itemId, Relation.subjectRelationId);
		if (ire != null && ire.getRelatedTermIds() != null) {
			for (int i = 0; i < ire.getRelatedTermIds().size(); i++) {
				if (context.inContext(ire.getRelatedTermIds().get(i))) {
					addToCoveredTermsMap(ire.getRelatedTermIds().get(i), coveredTermsMap.get(itemId), coveredTermsMap);
				}
			}
		}
		ire = Relation.getTermRelations(itemId, Relation.broaderRelationId);
		if (ire != null && ire.getRelatedTermIds() != null) {
			for (int i = 0; i < ire.getRelatedTermIds().size(); i++) {
				if (context.inContext(ire.getRelatedTermIds().get(i))) {
					addToCoveredTermsMap(ire.getRelatedTermIds().get(i), coveredTermsMap.get(itemId), coveredTermsMap);
				}
			}
		}
	}
	
	/**
	 * Copying on first insert keeps a parent's list separate from the child's, because the int
	 * overload later mutates lists in place.
	 */
	static void addToCoveredTermsMap(int key, ArrayIntList terms, HashMap<Integer, ArrayIntList> coveredTermsMap) {
		ArrayIntList termSet = coveredTermsMap.get(key);
		if (termSet == null) {
			coveredTermsMap.put(key, new ArrayIntList(terms));
			return;
		}
		ArrayIntList union = termSetUnion(terms, termSet);
		coveredTermsMap.put(key, union);
	}
	
	/**
	 * Mutates the node's list in place and ignores a term id that is already present.
	 */
	static void addToCoveredTermsMap(int nodeId, int termId, HashMap<Integer, ArrayIntList> coveredTermsMap) {
		ArrayIntList termSet = coveredTermsMap.get(nodeId);
		if (termSet == null) {
			termSet = new ArrayIntList();
			coveredTermsMap.put(nodeId, termSet);
		}
		if (!termSet.contains(termId)) {
			termSet.ensureCapacity(termSet.size() + 1);
			termSet.add(termId);
		}
	}

	/**
	 * Serialises only the cover ids and the instantiation; coveredTermSet and the bindings are not
	 * written.
	 */
	public JSONObject asJSON() throws JSONException {

		JSONObject asJSON = new JSONObject();

		JSONArray cover = new JSONArray();
		for (int i = 0; i < coverNodeSet.size(); i++) {
			cover.put(coverNodeSet.get(i));
		}
		asJSON.put("cover", cover);

		JSONArray instantiation = new JSONArray();
		for (LexicalFormCacheEntry lfe : bestInstantiation) {
			instantiation.put(lfe.asJSON());
		}
		asJSON.put("instantiation", instantiation);

		return asJSON;
	}

	/**
	 * Missing arrays leave empty lists. phraseBindingsSet and context stay null and coveredTermSet
	 * stays empty, so only the accessors, asJSON, toString, ancestors and Scorer are meaningful on
	 * such an object.
	 */
	public TextMap(JSONObject json) {
		JSONArray coverJSON = json.optJSONArray("cover");
		coverNodeSet = new ArrayIntList();
		JSONArray bestJSON = json.optJSONArray("instantiation");
		bestInstantiation = new ArrayList<LexicalFormCacheEntry>();
		if (coverJSON != null) {
			for (int i = 0; i < coverJSON.length(); i++) {
				coverNodeSet.add(coverJSON.optInt(i));
			}
		}
		if (bestJSON != null) {
			bestInstantiation = LexicalForm.lfeListFromJSON(bestJSON);
		}
	}
	
	@Override
	public String toString() {
		// Writes each cover node as id{simpleName}; instantiation entries are concatenated without
		// separators.
		String result = "{cover: [";
		for (int i=0; i<coverNodeSet.size(); i++) {
			result += coverNodeSet.get(i) + "{" + Term.getSimpleName(coverNodeSet.get(i)) + "}";
			if (i < coverNodeSet.size() - 1) {
				result += ", ";
			}
		}
		result += "], instantiation: [";
		for (LexicalFormCacheEntry lfe : bestInstantiation) {
			result += lfe.toString();
		}
		result += "]}";
		return result;
	}
	
	/**
	 * Merges the ancestors of every instantiated term, in first-seen order and without duplicates.
	 */
	public ArrayIntList ancestors() {
		ArrayIntList ancestors = new ArrayIntList();
		for (LexicalFormCacheEntry lfe : this.bestInstantiation()) { 
			ArrayIntList newA = Term.ancestors(lfe.getTermId());
			IntIterator itr = newA.iterator();
			while (itr.hasNext()) {
				int nextAncestor = itr.next();
				if (!ancestors.contains(nextAncestor)) {
					ancestors.add(nextAncestor);
				}	
			}
		}
		return ancestors;
	}
	
	/**
	 * Bound to the enclosing TextMap. It snapshots that map's ancestors, sorted most specific
	 * first, and its instantiated term ids when built, so later changes to the map are not seen.
	 */
	public class Scorer {
		ArrayIntList  terms=null;
		ArrayList<Integer> ancestors = null;
		LexicalForm.Context context = null;
		/**
		 * Caches only answers from the workspace client; the direct context path is not cached.
		 */
		HashMap<Integer, Boolean> inContextCache = new HashMap<Integer, Boolean>();
		
		public Scorer(LexicalForm.Context lexicalContext) {
			context = lexicalContext;
			ArrayIntList intAncestors = TextMap.this.ancestors();
			IntIterator iaItr = intAncestors.iterator();
			ancestors = new ArrayList<Integer>(intAncestors.size());
			while (iaItr.hasNext()) {
				int nextAn = iaItr.next();
				if (inContext(nextAn)) {
				}
				ancestors.add(nextAn);
			}
			Collections.sort(ancestors, new DescendantComparator());
			
			terms = new ArrayIntList();
			for (LexicalFormCacheEntry myLfe: TextMap.this.bestInstantiation()) { 
				terms.add(myLfe.getTermId());
			}
		}
		
		/**
		 * Returns the product, over the other map's entries whose term this map lacks, of
		 * bestOverlap raised to that entry's share of total pmi. Entries with shared terms
		 * contribute 1. Example: share 0.5, other descendants+1 = 4, common ancestor descendants+1
		 * = 20 gives sqrt(0.2) ≈ 0.447.
		 */
		public double score(TextMap other) {
			if (other == null || other.bestInstantiation() == null || other.bestInstantiation().size() == 0) {
				return 1.0;
			}
			
			double coverage = 1.0;
			double otherTotalPmi = 0.0;
			for (LexicalFormCacheEntry otherLfe: other.bestInstantiation()) { 
				otherTotalPmi += otherLfe.getPmi();
			}
			
			for (LexicalFormCacheEntry otherLfe: other.bestInstantiation()) {
				if (terms.contains(otherLfe.getTermId())) {
					continue;
				}
				// The +1 gives a leaf a count of 1 instead of 0.
				int otherDescendantCount = Relation.getDescendantCount(otherLfe.getTermId()) + 1;
				int otherDepth =  Relation.getDepth(otherLfe.getTermId());
				int bestLcpId = -1;
				// With no shared ancestor, the overlap defaults to the term's own fraction of all
				// N terms.
				double bestOverlap = 1.0 * otherDescendantCount / Term.TERM_CACHE_SIZE;
				
				ArrayIntList otherAncestorsInt = Term.ancestors(otherLfe.getTermId());
				if (context != null) {
					otherAncestorsInt = context.filter(otherAncestorsInt);
				}
				ArrayList<Integer> otherAncestors = new ArrayList<Integer>(otherAncestorsInt.size());
				IntIterator iaItr = otherAncestorsInt.iterator();
				while (iaItr.hasNext()) {
					int nextAn = iaItr.next();
					otherAncestors.add(nextAn);
				}
				Collections.sort(otherAncestors, new DescendantComparator());

				// Ancestors are in ascending descendant order, so the first shared one that beats
				// the default is the most specific, and break stops there.
				for (int ancestorId : ancestors) {
					if (!otherAncestors.contains(ancestorId)) {
						continue;
					}
					int lcpDescendantCount = Relation.getDescendantCount(ancestorId) + 1;
					int lcpDepth = Relation.getDepth(ancestorId);
					// Runs only when getDescendantCount was below 0. It estimates e^max(depth gap,
					// 1), at least 2, then raises it to otherDescendantCount; for example,
					// otherDepth 5 and lcpDepth 3 give e^2 ≈ 7.39, truncated to 7.
					if (lcpDescendantCount <= 0) {
						lcpDescendantCount = (int) Math.max(
								Math.exp(Math.max((Math.max(otherDepth, lcpDepth) - lcpDepth), 1.0)), 2.0);
						lcpDescendantCount = Math.max(lcpDescendantCount, otherDescendantCount);
					}
					double overlap = 1.0 * otherDescendantCount / lcpDescendantCount;
					if (overlap > bestOverlap) {
						bestOverlap = overlap;
						bestLcpId = ancestorId;
						break;
					}
				}
				// The exponents pmi/otherTotalPmi sum to 1 over all entries, so low-pmi mismatches
				// pull the product down less.
				double lfeCoverage = Math.pow(bestOverlap, otherLfe.getPmi() / otherTotalPmi);
				coverage *= lfeCoverage;
			}
			return coverage;
		}

		/**
		 * Without a workspace client, the lexical context answers directly on every call.
		 */
		public boolean inContext(int termId) {
			Boolean cached = inContextCache.get(termId);
			if (cached != null) {
				return cached;
			}
			if (OntologyClient.workspaceClient == null) {
				return context.inContext(termId);
			}
			boolean in = OntologyClient.workspaceClient.inContext(termId, context);
			inContextCache.put(termId, in);
			return in;
		}

	}
}
