/*
 * Loads every row of the RELATION table into in-memory indexes keyed by term id and relation id,
 * and answers membership, type and category-ancestry questions from them. cacheRelations fills a
 * forward index (term1 to relation to term2s), an inverse index (term2 to relation to term1s) and
 * a per-relation list. It can then label each term with its breadth-first depth below the root
 * found under the form Category:Contents, and fold child counts into a capped noisy-or descendant
 * estimate. addRelation writes new triples to the database under the next id and mirrors them into
 * the same indexes. All state is static and shared, so lookups need cacheRelations to have run
 * first, and depth counting needs the lexical-form cache loaded before it; main builds a
 * workspace, loads the caches and walks the narrower-category tree from the root.
 */
package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.collections.primitives.IntIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Interpretive methods over the Relation ontology class: relation caches,
 *  depth and descendant counts, and category membership tests.
 */
public class RelationAddlMethods extends Relation
{

    /**
     * Estimated descendant total per term id, sized TERM_CACHE_SIZE; -1 marks a term whose count
     * has not been computed yet, and it is only allocated when cacheRelations(true) runs.
     */
    static int[] descendantCount = null;

    /**
     *  Need to keep track of maximum depth in subject heirarchy traversal to
     *    detect and stop cycles produced by broader-Subject loops
     */
    static int[] depthCount = null;
    /**
     * Deepest level reached by setChildDepthCount; it is only ever raised, never reset, and bounds
     * the level loops in initDescendantCounts.
     */
    static int maxDepth = 0;

    /**
     * Prepared lazily by the first addRelation call on the shared conn below, then reused for
     * every later insert.
     */
    static PreparedStatement relationInsert = null;
    static PreparedStatement relationLookup = null;
    static Connection conn = null;
    /**
     * Highest RELATION id seen; -1 means not yet read, which makes addRelation and
     * addTerm1IndexEntry call initMaxId before using it.
     */
    static int maxId = -1;
    /**
     *  Cached map  term1 --> [relation-> set of term2]
     */
    public static ArrayList<TermRelationEntry>[] term1Relations = null;
    /**
     *  Reverse map term2 --> [relation-> set of term1]
     */
    public static ArrayList<TermRelationEntry>[] term2Relations = null;

    /**
     * Map relationId --> term1 and term2
     */
    public static ArrayList<RelationIndexEntry> relationIndex = null;

    /**
     *  Read the MaxId
     */
    public static void initMaxId()
    {

        // The rows arrive in descending id order, so the first row already holds the largest id;
        // maxId is only raised, so it never drops below a value it already holds. An empty table
        // leaves it at -1.
        try
        {
            logWriter.info("initializing Relation maxId");
            Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
            Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // A forward-only, read-only statement with a fetch size of Integer.MIN_VALUE is the
            // MySQL driver's signal to stream rows instead of buffering the whole result.
            stmt.setFetchSize(Integer.MIN_VALUE);

            ResultSet resultSet = stmt.executeQuery("SELECT id FROM RELATION order by id desc limit 2");

            while (resultSet.next())
            {
                int id = resultSet.getInt("id");
                if (id > maxId)
                {
                    maxId = id;
                }
            }
            conn.commit();
            // be sure to close the result set and statement
            // when done reading results
            stmt.close();
            conn.close();
            logWriter.info("Relation maxId initialized: " + maxId);
        }
        catch (SQLException e)
        {
            logWriter.error(" Error loading Relations ", e);
        }
    }

    /**
     *  Cache all relations
     */
    public static void cacheRelations(
            boolean initDescendantCounts)
    {

        // Streams every RELATION row, recomputing maxId and indexing each triple; when
        // initDescendantCounts is true it then derives depths and descendant counts, which both
        // read the freshly built inverse index.
        try
        {
            logWriter.info("Loading all Ontology Relations");
            Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
            Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(Integer.MIN_VALUE);
            ResultSet resultSet = stmt.executeQuery("SELECT * FROM RELATION");
            // Reset so the scan below recomputes the highest id from scratch.
            maxId = -1;

            // The index arrays are allocated only on the first load; a second call appends into
            // the existing lists rather than replacing them.
            if (term1Relations == null)
            {
                ArrayList<TermRelationEntry> entries = new ArrayList<TermRelationEntry>();
                Class clazz = entries.getClass();
                // Array.newInstance with the ArrayList class builds the generic array that plain
                // array syntax cannot create.
                term1Relations = (ArrayList<TermRelationEntry>[]) Array.newInstance(clazz, Term.TERM_CACHE_SIZE);
                term2Relations = (ArrayList<TermRelationEntry>[]) Array.newInstance(clazz, Term.TERM_CACHE_SIZE);
                relationIndex = new ArrayList<RelationIndexEntry>();
            }

            while (resultSet.next())
            {
                // A failure reading one row is logged and skipped, so a single bad row does not
                // abort the whole load.
                try
                {

                    /**
                     *  Compute max Id as we go
                     */
                    int id = resultSet.getInt("id");
                    if (id > maxId)
                    {
                        maxId = id;
                    }

                    int term1Id = resultSet.getInt("term1");
                    int relationId = resultSet.getInt("relation");
                    int term2Id = resultSet.getInt("term2");

                    /**
                     *  Cache
                     */
                    if (term1Id > -1 && term2Id > -1 && relationId > -1 && term1Id < Term.TERM_CACHE_SIZE && term2Id < Term.TERM_CACHE_SIZE
                            && relationId < Term.TERM_CACHE_SIZE)
                    {
                        // Rows with any negative id or any id at or beyond TERM_CACHE_SIZE still
                        // count toward maxId but are left out of all three indexes, since they
                        // would fall outside the arrays.
                        addTerm1IndexEntry(term1Id, relationId, term2Id);
                        addTerm2IndexEntry(term1Id, relationId, term2Id);
                        addRelationIndexEntry(term1Id, relationId, term2Id);
                    }
                }
                catch (SQLException e)
                {
                    logWriter.error("Error loading relation! ", e);
                }
            }
            conn.commit();
            // be sure to close the result set and statement
            // when done reading results
            stmt.close();
            conn.close();
            // Collecting first makes the logged free memory reflect what the loaded indexes really
            // hold; both figures are in megabytes.
            System.gc();
            Runtime rt = Runtime.getRuntime();
            logWriter.info("memory usage total: " + rt.totalMemory() / (1024 * 1024) + " free: " + rt.freeMemory() / (1024 * 1024));

            logWriter.info("Relation maxId initialized: " + maxId);
        }
        catch (SQLException e)
        {
            logWriter.error(" Error loading Relations ", e);
            // On a load failure the descendant counts are not built, so descendantCount and
            // depthCount stay as they were.
            return;
        }
        if (initDescendantCounts)
        {
            descendantCount = new int[Term.TERM_CACHE_SIZE];
            depthCount = new int[Term.TERM_CACHE_SIZE];
            for (int i = 0; i < descendantCount.length; i++)
            {
                // -1 is the unset marker both for depth (not reached from the root) and for
                // descendant count (not yet computed).
                descendantCount[i] = -1;
                depthCount[i] = -1;
            }
            // Depths must exist first, because the count pass visits terms level by level using
            // depthCount.
            initDepthCounts();
            initDescendantCounts();
        }
    }

    /**
     *  Compute all descendant counts in descending depth order
     *   That order guarantees that no total is computed until after
     * 	all children totals have been computed so an accumulation is
     *    easy
     */
    public static void initDescendantCounts()
    {
        // Terms left at depth -1, which were not reached from the root, are never visited here, so
        // their counts stay -1.
        for (int d = maxDepth; d >= 0; d--)
        {
            for (int i = 0; i < descendantCount.length; i++)
            {
                if (depthCount[i] == d)
                {
                    getDescendantCount(i);
                }
            }
        }

        /**
         *  Then incorporate parents in order by from top down
         */
        for (int d = 0; d < maxDepth; d++)
        {
            for (int i = 0; i < descendantCount.length; i++)
            {
                if (depthCount[i] == d)
                {
                    updateDescendantCount(i);
                }
            }
        }
    }

    /**
     * Assigns breadth-first depths from the root: the root gets 0, its narrower and subject
     * children 1, and so on. It needs the lexical-form cache loaded, because the root is found by
     * its form.
     */
    public static void initDepthCounts()
    {
        ArrayList<LexicalForm.LexicalFormCacheEntry> rootLfes = LexicalForm.lookup("Category:Contents", null);
        if (rootLfes == null || rootLfes.size() == 0)
        {
            logWriter.error("Can't find ontology root");
            return;
        }
        int root = rootLfes.get(0).getTermId();
        // Marking the root before expanding it keeps it from being relabelled if a cycle leads
        // back to it.
        depthCount[root] = 0;
        HashSet<Integer> children = new HashSet<Integer>();
        addDescendants(root, children);
        setChildDepthCount(1, children);
    }

    /**
     * Returns the breadth-first depth of a term, -1 for a term not reached from the root, and 0
     * for an id beyond the array, the same value the root has. depthCount must already be
     * allocated by cacheRelations(true).
     */
    public static int getDepth(int term)
    {
        if (depthCount.length > term)
        {
            return depthCount[term];
        }
        return 0;
    }

    /**
     *  Add all children of node to nextLevel
     */
    static void addDescendants(int node, HashSet<Integer> nextLevel)
    {
        // Children are the term1 side of broader and subject triples whose term2 is node, read
        // from the inverse index.
        TermRelationEntry ire = getTermInverseRelations(node, Relation.broaderRelationId);
        if (ire != null)
        {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                // Only terms without a depth yet are collected, which is what stops broader-loops
                // from being walked again.
                if (depthCount[next] < 0)
                {
                    nextLevel.add(next);
                }
            }
        }
        ire = getTermInverseRelations(node, Relation.subjectRelationId);
        if (ire != null)
        {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                if (depthCount[next] < 0)
                {
                    nextLevel.add(next);
                }
            }
            return;
        }
    }

    /**
     * Labels one level and recurses once per level. A term reachable at several depths keeps the
     * first, shallowest one, because a labelled term is skipped. Example: root 7 with children {3,
     * 4}, and 4 narrower than 3: both get depth 1 here, and 4 is not queued again at depth 2.
     */
    public static void setChildDepthCount(int depth, HashSet<Integer> children)
    {
        if (depth > maxDepth)
        {
            maxDepth = depth;
        }
        HashSet<Integer> grandchildren = new HashSet<Integer>();
        for (int child : children)
        {
            // A term can sit in the set although it got a depth earlier in this same loop, as a
            // child of a sibling, so it is checked again before labelling.
            if (depthCount[child] >= 0)
            {
                continue;
            }
            depthCount[child] = depth;
            addDescendants(child, grandchildren);
        }
        logWriter.info("depth " + depth + " count " + grandchildren.size());
        if (grandchildren.size() > 0)
        {
            setChildDepthCount(depth + 1, grandchildren);
        }
    }

    /**
     *  Compute descendantCount after cacheing Relations
     */
    public static int getDescendantCount(int term)
    {
        // Lazily computes and caches a count; an id beyond the array yields 0 instead of a count.
        if (descendantCount.length > term)
        {
            if (descendantCount[term] == -1)
            {
                computeDescendantCount(term);
            }
            return descendantCount[term];
        }
        return 0;
    }

    /**
     *  Update descendantCount for node using children and parents counts
     */
    public static void updateDescendantCount(int term)
    {
        // Refolds the current counts of all subject and broader children into a new noisy-or total
        // and keeps it only if it is larger, so a count never goes down here.
        if (descendantCount.length <= term)
        {
            return;
        }
        int update = 0;

        // A negative broaderRelationId means the relation ids have not been resolved yet.
        if (broaderRelationId < 0)
        {
            initRelationIds();
        }
        TermRelationEntry ire = getTermInverseRelations(term, subjectRelationId);
        if (ire != null)
        {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                // A child still at -1 contributes 1; any other child contributes its own count
                // plus one for itself.
                update = (int) subtreeNoisyOr(update, descendantCount[next] == -1 ? 1 : (descendantCount[next] + 1));
            }
        }
        ire = getTermInverseRelations(term, broaderRelationId);
        if (ire != null)
        {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                update = (int) subtreeNoisyOr(update, descendantCount[next] == -1 ? 1 : (descendantCount[next] + 1));
            }
        }
        if (update > descendantCount[term])
        {
            descendantCount[term] = update;
        }
    }


    /**
     *  Compute descendantCount after cacheing Relations
     */
    public static int computeDescendantCount(int term)
    {
        // Folds each child's count plus one into this term's total with subtreeNoisyOr, recursing
        // first into deeper children whose counts are not yet known.
        if (broaderRelationId < 0)
        {
            initRelationIds();
        }

        /**
         * Assuming that there are no arcs going up the depth tree we must be finished
         * 	since we are computing the descendant counts bottom-up in order of
         *    depth if so
         */
        RelationAddlMethods.descendantCount[term] = 0;

        TermRelationEntry ire = getTermInverseRelations(term, subjectRelationId);
        if (ire != null)
        {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                // Only strictly deeper children are recursed into; depth then rises along the
                // recursion, so it ends even on cyclic links. A child at the same or a shallower
                // depth is used with whatever count it already has.
                if (depthCount[next] > depthCount[term])
                {
                    getDescendantCount(next);
                }
                /**
                 * If next has no descendants the noisy-or should give it 1
                 */
                RelationAddlMethods.descendantCount[term] =
                        (int) subtreeNoisyOr(RelationAddlMethods.descendantCount[term], RelationAddlMethods.descendantCount[next] == -1 ? 1 : RelationAddlMethods.descendantCount[next] + 1);
            }
        }
        ire = getTermInverseRelations(term, broaderRelationId);
        if (ire != null)
        {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                if (depthCount[next] > depthCount[term])
                {
                    getDescendantCount(next);
                }
                RelationAddlMethods.descendantCount[term] =
                        (int) subtreeNoisyOr(RelationAddlMethods.descendantCount[term], RelationAddlMethods.descendantCount[next] == -1 ? 1 : RelationAddlMethods.descendantCount[next] + 1);
            }
        }
        return RelationAddlMethods.descendantCount[term];
    }

    /**
     *  So we can update descendant counts using noisyOr
     */
    public static double subtreeNoisyOr(int leftSubtree, int rightSubtree)
    {
        // Maps each count to a fraction of TERM_CACHE_SIZE (N), with zero or negative treated as
        // 1, and combines them as l + r - l*r, the probabilistic OR, so the total grows slower
        // than a sum and never exceeds N. Example with N = 1000: 100 and 200 give 0.1 + 0.2 - 0.02
        // = 0.28, so 280. Folding one leaf (1) into a starting 0 gives round(2 - 1/N) = 2.
        double lAsDouble = leftSubtree > 0 ? (1.0 * leftSubtree) / Term.TERM_CACHE_SIZE : 1.0 / Term.TERM_CACHE_SIZE;
        // Either side already at or beyond N saturates the result at N.
        if (lAsDouble >= 1)
        {
            return Term.TERM_CACHE_SIZE;
        }
        double rAsDouble = rightSubtree > 0 ? (1.0 * rightSubtree) / Term.TERM_CACHE_SIZE : 1.0 / Term.TERM_CACHE_SIZE;
        if (rAsDouble >= 1)
        {
            return Term.TERM_CACHE_SIZE;
        }
        return
                Math.round((lAsDouble + rAsDouble - lAsDouble * rAsDouble) * Term.TERM_CACHE_SIZE);
    }

    /**
     * Add a Relation to term1Relations cache
     */
    static void addTerm1IndexEntry(int term1Id, int relationId, int term2Id)
    {
        // Ensures the id counter is known before the caches grow, for callers reaching here
        // outside cacheRelations.
        if (maxId == -1)
        {
            initMaxId();
        }
        if (term1Relations[term1Id] == null)
        {
            // Per-term lists start at capacity 1, because a term usually takes part in only one
            // relation.
            term1Relations[term1Id] = new ArrayList<TermRelationEntry>(1);
        }
        // Each per-term list holds at most one TermRelationEntry per relation id, so all term2 ids
        // for the same relation gather in one entry.
        TermRelationEntry related = getOrMakeTermIndexEntry(relationId, term1Relations[term1Id]);
        related.addTerm(term2Id);
    }

    /**
     * Add a RelationIndex to term2Relations cache
     */
    static void addTerm2IndexEntry(int term1Id, int relationId, int term2Id)
    {
        if (term2Relations[term2Id] == null)
        {
            term2Relations[term2Id] = new ArrayList<TermRelationEntry>(1);
        }
        TermRelationEntry related = getOrMakeTermIndexEntry(relationId, term2Relations[term2Id]);
        related.addTerm(term1Id);
    }

    /**
     * Add a new term-relation-term triple to relationIndex
     */
    static void addRelationIndexEntry(int term1Id, int relationId, int term2Id)
    {
        // relationIndex keeps one entry per relation id, found by a linear scan; the first triple
        // for a relation creates it, and later triples are merged through add.
        RelationIndexEntry entry = RelationIndexEntry.get(relationId);
        if (entry == null)
        {
            relationIndex.add(new RelationIndexEntry(term1Id, relationId, term2Id));
        }
        else
        {
            entry.add(term1Id, relationId, term2Id);
        }
    }

    /**
     * Get relations linked from past termId from term1Relations cache
     */
    public static ArrayList<TermRelationEntry> getTermRelations(int termId)
    {
        // Returns null both for an id beyond the array and for a term with no outgoing relations.
        if (RelationAddlMethods.term1Relations.length <= termId)
        {
            return null;
        }
        return RelationAddlMethods.term1Relations[termId];
    }

    /**
     * Get Relation inverse links to termId from term2Relations cache
     */
    public static ArrayList<TermRelationEntry> getTermInverseRelations(int termId)
    {
        if (RelationAddlMethods.term2Relations.length <= termId)
        {
            return null;
        }
        return RelationAddlMethods.term2Relations[termId];
    }

    /**
     * Get relationEntry associating relationId with targetIds from
     * 	term1Relations cache
     */
    public static TermRelationEntry getTermRelations(int termId, int relationId)
    {
        if (RelationAddlMethods.term1Relations.length <= termId)
        {
            return null;
        }
        if (RelationAddlMethods.term1Relations[termId] == null)
        {
            return null;
        }
        return getTermRelationEntry(relationId, RelationAddlMethods.term1Relations[termId]);
    }

    /*
     * Determines if term1 is related to term2
     * by relation
     * usage:
     *  if(getTermRelation(758, 988,2376))
     */
    public static boolean getTermRelation(int term1Id, int relationId, int term2Id)
    {
        // The null check lets this answer false before any caching, which addRelation relies on
        // when called on an empty cache.
        if (RelationAddlMethods.term1Relations == null || RelationAddlMethods.term1Relations.length <= term1Id)
        {
            return false;
        }
        if (RelationAddlMethods.term1Relations[term1Id] == null)
        {
            return false;
        }
        TermRelationEntry tre = getTermRelationEntry(relationId, RelationAddlMethods.term1Relations[term1Id]);
        if (tre == null)
        {
            return false;
        }
        return tre.relatedTermIds.contains(term2Id);
    }

    /**
     * Get RElation links from term2Relations cache nodes that
     * 	  link to termId
     */
    public static TermRelationEntry getTermInverseRelations(int termId, int relationId)
    {
        if (RelationAddlMethods.term2Relations.length <= termId)
        {
            return null;
        }
        if (RelationAddlMethods.term2Relations[termId] == null)
        {
            return null;
        }
        return getTermRelationEntry(relationId, RelationAddlMethods.term2Relations[termId]);
    }

    /**
     * Find TermIndexEntry for relationId in arg=termRelationEntries
     * 	Note there should only be one
     */
    static TermRelationEntry getOrMakeTermIndexEntry(int relationId, ArrayList<TermRelationEntry> termRelationEntries)
    {
        // Linear search on the relation id; appending only when none matches keeps a single entry
        // per relation in the list.
        for (TermRelationEntry relationEntry : termRelationEntries)
        {
            if (relationId == relationEntry.relationId)
            {
                return relationEntry;
            }
        }
        TermRelationEntry re = new TermRelationEntry(relationId);
        termRelationEntries.add(re);
        return re;
    }

    /**
     * Get Relation entry for relationId in arg termRelationEntries
     */
    static TermRelationEntry getTermRelationEntry(int relationId, ArrayList<TermRelationEntry> termRelationEntries)
    {
        // A null list, meaning a term with no relations, is treated as no match.
        if (termRelationEntries == null)
        {
            return null;
        }
        for (TermRelationEntry relationEntry : termRelationEntries)
        {
            if (relationId == relationEntry.relationId)
            {
                return relationEntry;
            }
        }
        return null;
    }

    /**
     * Add a new Relation to the ontology
     */
    public static boolean addRelation(int term1, int relation, int term2)
    {
        // Returns true only when a new row was inserted. An already cached triple, a triple found
        // in the table, or any exception all return false.
        if (maxId == -1)
        {
            initMaxId();
        }
        if (getTermRelation(term1, relation, term2))
        {
            return false;
        }
        try
        {
            // The statements and their connection are created once and kept open in the static
            // fields for all later calls.
            if (relationInsert == null)
            {
                conn = workspace.getSqlMapClient().getDataSource().getConnection();
                relationInsert = conn.prepareStatement("INSERT IGNORE INTO RELATION (term1, relation, term2, id) values (?,?,?,?);");
                relationLookup = conn.prepareStatement("select id from RELATION where term1=? and relation=? and term2=?;");
            }
            relationLookup.setInt(1, term1);
            relationLookup.setInt(2, relation);
            relationLookup.setInt(3, term2);
            ResultSet rs = relationLookup.executeQuery();
            // The database check catches triples that exist in the table but were never cached,
            // for example because their ids were out of range.
            if (rs.next())
            {
                return false;
            }
            relationInsert.setInt(1, term1);
            relationInsert.setInt(2, relation);
            relationInsert.setInt(3, term2);
            // The id is taken by pre-incrementing the shared counter, so ids continue from the
            // highest one read; an empty table gives 0.
            relationInsert.setInt(4, ++maxId);
            relationInsert.execute();
            conn.commit();

            // The caches are updated only if they have been built and the ids fit the arrays,
            // matching the range rule of cacheRelations.
            if (term1Relations != null && term1 > -1 && term2 > -1 && relation > -1 && term1 < RelationAddlMethods.term1Relations.length && term2 < RelationAddlMethods.term2Relations.length)
            {
                addTerm1IndexEntry(term1, relation, term2);
                addTerm2IndexEntry(term1, relation, term2);
                addRelationIndexEntry(term1, relation, term2);
            }
        }
        catch (Exception e)
        {
            logWriter.error("Error in statement preparation", e);
            return false;
        }
        return true;
    }

    /**
     *  Find the instance relations
     *  then see if any of them match a target
     */
    public static boolean hasType(int termId, ArrayIntList targetTypeIds)
    {
        // termId indexes term1Relations directly, so the cache must be loaded and termId within
        // TERM_CACHE_SIZE; any overlap between the term's type targets and targetTypeIds returns
        // true.
        TermRelationEntry ire = RelationAddlMethods.getTermRelationEntry(typeRelationId, RelationAddlMethods.term1Relations[termId]);
        if (ire == null || ire.relatedTermIds.size() == 0)
        {
            return false;
        }
        IntIterator itr = ire.relatedTermIds.iterator();
        while (itr.hasNext())
        {
            int next = itr.next();
            if (targetTypeIds.contains(next))
            {
                return true;
            }
        }
        return false;
    }


    /**
     *  Determine if any broaderSubject ancestor of termId is in targetCategoryIds
     *
     *   optimization todo: some of the cache structures are wasteful because the usual case is a relation
     *   has only 1 relatedTerm
     *
     */
    public static boolean inCategoryStar(int termId, ArrayIntList targetCategoryIds)
    {
        return inCategoryStarAux(termId, targetCategoryIds, new HashSet<Integer>(1023));
    }

    /**
     * Breadth-first search upward from termId: first through its subject targets, then through
     * broader links. Each target found is tested against targetCategoryIds, and visited keeps any
     * term from being queued twice.
     */
    public static boolean inCategoryStarAux(int termId, ArrayIntList targetCategoryIds, HashSet<Integer> visited)
    {
        if (broaderRelationId < 0)
        {
            initRelationIds();
        }
        ArrayIntList pending = new ArrayIntList();
        pending.add(termId);

        ArrayIntList subjectLinks = new ArrayIntList();

        TermRelationEntry ire = RelationAddlMethods.getTermRelationEntry(Relation.subjectRelationId, RelationAddlMethods.term1Relations[termId]);
        // isInInstance star can short circuit
        if (ire != null && ire.relatedTermIds.size() >= 0)
        {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                if (targetCategoryIds.contains(next))
                {
                    return true;
                }
                // subjectLinks records the start term and each direct subject target, the only
                // nodes allowed to follow broader links without going up in depth.
                subjectLinks.add(termId);
                pending.add(next);
                subjectLinks.add(next);
            }
        }
        while (pending.size() > 0)
        {
            int candidateId = pending.get(0);
            pending.removeElementAt(0);
            if (targetCategoryIds.contains(candidateId))
            {
                return true;
            }

            ire = RelationAddlMethods.getTermRelationEntry(broaderRelationId, RelationAddlMethods.term1Relations[candidateId]);
            if (ire == null || ire.relatedTermIds.size() == 0)
            {
                continue;
            }
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext())
            {
                int next = itr.next();
                // Example: if candidate 10 is at depth 4 and is not in subjectLinks, a broader
                // parent at depth 3 is followed, while one at depth 5, reached only through a
                // loop, is ignored.
                if (depthCount[next] < depthCount[candidateId] || subjectLinks.contains(candidateId))
                {
                    if (targetCategoryIds.contains(next))
                    {
                        return true;
                    }
                    if (!visited.contains(next))
                    {
                        pending.add(next);
                        visited.add(next);
                    }
                }
            }
        }
        return false;
    }

    /**
     *  Increment descendant counts for all parent Subjects
     */
    public static void incrementParentDescendantCount(int termId)
    {
        incrementParentDescendantCountAux(termId, new HashSet<Integer>(1023));
    }

    /**
     * Adds one to the count of termId, of each of its subject targets and of every broader
     * ancestor reached from them, breadth-first with a visited set. A term with no subject
     * relation is left unchanged, because the method returns before the loop.
     */
    public static void incrementParentDescendantCountAux(int termId, HashSet<Integer> visited)
    {
        if (broaderRelationId < 0)
        {
            initRelationIds();
        }
        ArrayIntList pending = new ArrayIntList(27);
        pending.add(termId);

        TermRelationEntry ire = getTermRelationEntry(Relation.subjectRelationId, RelationAddlMethods.term1Relations[termId]);
        if (ire == null || ire.relatedTermIds.size() == 0)
        {
            return;
        }
        IntIterator itr = ire.relatedTermIds.iterator();
        while (itr.hasNext())
        {
            int next = itr.next();
            pending.ensureCapacity(pending.size() + 1);
            pending.add(next);
        }
        while (pending.size() > 0)
        {
            int candidateId = pending.get(0);
            pending.removeElementAt(0);

            // descendantCount must be allocated and hold the term's entry; an entry still at -1
            // becomes 0 here.
            descendantCount[candidateId]++;

            ire = getTermRelationEntry(Relation.broaderRelationId, RelationAddlMethods.term1Relations[candidateId]);
            if (ire == null || ire.relatedTermIds.size() == 0)
            {
                continue;
            }
            itr = ire.relatedTermIds.iterator();
            pending.ensureCapacity(pending.size() + ire.relatedTermIds.size());
            while (itr.hasNext())
            {
                int next = itr.next();
                if (!visited.contains(next))
                {
                    pending.add(next);
                    visited.add(next);
                }
            }
        }
    }

    /**
     *  Create a json object out of term relations
     */
    public static JSONObject relationsAsJSON(int termId, LexicalForm.Context context)
    {
        // Builds a map from each relation id, as a string key, to the array of related term ids
        // that context accepts. A relation none of whose targets are in context still appears,
        // with an empty array.
        JSONObject relationsJSON = new JSONObject();
        ArrayList<TermRelationEntry> ires = Relation.getTermRelations(termId);
        if (ires == null)
        {
            return relationsJSON;
        }

        for (TermRelationEntry ire : ires)
        {
            JSONArray arg2Array = new JSONArray();
            for (int i = 0; i < ire.getRelatedTermIds().size(); i++)
            {
                if (context.inContext(ire.getRelatedTermIds().get(i)))
                {
                    arg2Array.put(ire.getRelatedTermIds().get(i));
                }
            }
            try
            {
                relationsJSON.put(ire.getRelation() + "", arg2Array);
            }
            catch (JSONException e)
            {
                // A failed put is logged and only that relation is left out of the result.
                logWriter.error("failure creating relationsAsJSON for " + termId, e);
            }
        }
        return relationsJSON;
    }

    /**
     *  Create a json object out of term inverse relations
     */
    public static JSONObject inverseRelationsAsJSON(int termId, LexicalForm.Context context)
    {
        // Same shape as relationsAsJSON, but built from the inverse index, so the arrays hold the
        // term1 ids that point at termId.
        JSONObject relationsJSON = new JSONObject();
        ArrayList<TermRelationEntry> ires = Relation.getTermInverseRelations(termId);
        if (ires == null)
        {
            return relationsJSON;
        }

        for (TermRelationEntry ire : ires)
        {
            JSONArray arg2Array = new JSONArray();
            for (int i = 0; i < ire.getRelatedTermIds().size(); i++)
            {
                if (context.inContext(ire.getRelatedTermIds().get(i)))
                {
                    arg2Array.put(ire.getRelatedTermIds().get(i));
                }
            }
            try
            {
                relationsJSON.put(ire.getRelation() + "", arg2Array);
            }
            catch (JSONException e)
            {
                logWriter.error("failure creating relationsAsJSON for " + termId, e);
            }
        }
        return relationsJSON;
    }

    /**
     * Nested inner class repesenting one or more Relations
     *  Represents the index over Relation
     *  Scheme is (rel, term)-->{term} and inverse
     */
    public static class RelationIndexEntry
    {

        /**
         * One entry per relation id, gathering its term1 ids in arg1Terms and its term2 ids in
         * arg2Terms.
         */
        int relationId;
        ArrayIntList arg1Terms = new ArrayIntList(1);
        ArrayIntList arg2Terms = new ArrayIntList(1);

        /**
         * Leaves relationId at 0 with the two empty capacity-1 lists from the field initializers.
         */
        RelationIndexEntry()
        {
        }

        RelationIndexEntry(int arg1, int relation, int arg2)
        {
            relationId = relation;
            arg1Terms = new ArrayIntList(2);
            arg1Terms.add(arg1);
            arg2Terms = new ArrayIntList(2);
            arg2Terms.add(arg2);
        }

        public int getRelationId()
        {
            return relationId;
        }

        /**
         * Called after the forward and inverse indexes already hold the triple. arg1 is appended
         * only when its entry for this relation has exactly one target, namely arg2, so a term1 id
         * is added on its first triple under the relation; arg2 is treated the same way through
         * the inverse index.
         */
        void add(int arg1, int relation, int arg2)
        {
            if (relationId != relation)
            {
                return;
            }

            //  add unique   pairs to Relation
            TermRelationEntry ire = getTermRelationEntry(relation, RelationAddlMethods.term1Relations[arg1]);
            if (ire == null || (ire.relatedTermIds.size() == 1 && ire.relatedTermIds.get(0) == arg2))
            {
                arg1Terms.add(arg1);
            }
            ire = getTermRelationEntry(relation, RelationAddlMethods.term2Relations[arg2]);
            if (ire == null || (ire.relatedTermIds.size() == 1 && ire.relatedTermIds.get(0) == arg1))
            {
                arg2Terms.add(arg2);
            }
        }

        /**
         * Linear scan over relationIndex, returning null when no entry carries the relation id;
         * relationIndex must have been allocated by cacheRelations.
         */
        public static RelationIndexEntry get(int relationId)
        {
            for (RelationIndexEntry ie : relationIndex)
            {
                if (ie.relationId == relationId)
                {
                    return ie;
                }
            }
            return null;
        }

        public ArrayIntList getArg1Terms()
        {
            return arg1Terms;
        }

        public ArrayIntList getArg2Terms()
        {
            return arg2Terms;
        }
    }

    static SqlMapClient sqlMap = null;
    /**
     * Term ids already reached by the downward walk in main, presized for a large category tree.
     */
    static HashSet<Integer> touched = new HashSet<Integer>(1000000);

    /**
     * Loads all caches, checks that the root, the broader relation and the Science, Technology,
     * Engineering and Medicine terms resolve, and exits with -1 when any lookup or the argument
     * parse fails. It then walks the narrower categories from the root.
     */
    public static void main(String[] args)
    {
        Options options = new Options();
        options.addOption("file", true, "file to load");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        try
        {
            cmd = parser.parse(options, args);
        }
        catch (Exception e)
        {
            logWriter.error("Error processing command line args", e);
            HelpFormatter help = new HelpFormatter();
            help.printHelp("LoadLexicalizations", options);
            System.exit(-1);
        }

        // A workspace is built from the sqlmap configuration only when none exists yet; either way
        // it becomes the current workspace.
        if (workspace == null)
        {
            workspace = new Workspace();
            workspace.init("src/sqlmaps/MirodexOntologyServer.owl", "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");
            sqlMap = workspace.loadIBatisConfig();
            workspace.setDefaultDataSource(new IBatisConceptSource(sqlMap,workspace));
            workspace.setClassLoader(Term.class.getClassLoader());
        }
        Workspace.setCurrentWorkspace(workspace);
        sqlMap = workspace.getSqlMapClient();

        // Term caches come before the lexical forms and relations, which are indexed by term id.
        Term.loadCaches(false, true, false);

        // the forms first: the depth counts look the root up by its form
        LexicalForm.cacheLexicalForms();
        cacheRelations(true);
        ArrayList<LexicalForm.LexicalFormCacheEntry> roots = LexicalForm.lookup("Category:Contents", null);
        if (roots == null || roots.size() == 0)
        {
            logWriter.error("Can't find root");
            System.exit(-1);
        }
        int rootId = roots.get(0).termId;


        ArrayList<LexicalForm.LexicalFormCacheEntry> broaderRelations = LexicalForm.lookup("core#broader", null);
        if (broaderRelations == null || broaderRelations.size() == 0)
        {
            logWriter.error("Can't find broaderRelation");
            System.exit(-1);
        }

        // Held in a local that shadows the static broaderRelationId, so the walk below uses the id
        // resolved by this form lookup.
        int broaderRelationId = broaderRelations.get(0).termId;

        int scienceId = LexicalForm.bestMatch("Science", null);
        if (scienceId == -1)
        {
            logWriter.error("Can't find science");
            System.exit(-1);
        }

        int technologyId = LexicalForm.bestMatch("Technology", null);
        if (technologyId == -1)
        {
            logWriter.error("Can't find Technology");
            System.exit(-1);
        }

        int engineeringId = LexicalForm.bestMatch("Engineering", null);
        if (engineeringId == -1)
        {
            logWriter.error("Can't find Engineering");
            System.exit(-1);
        }

        int medicineId = LexicalForm.bestMatch("Medicine", null);
        if (medicineId == -1)
        {
            logWriter.error("Can't find Medicine");
            System.exit(-1);
        }



        ArrayIntList terms = new ArrayIntList(10000);
        int relationCount = 0;
        terms.add(rootId);
        // Breadth-first walk down inverse broader links from the root. Each edge seen is counted,
        // but a child is queued only the first time it is touched, so cycles end.
        while (terms.size() > 0)
        {
            TermRelationEntry narrower = getTermInverseRelations(terms.get(0), broaderRelationId);
            terms.removeElementAt(0);
            if (narrower != null && narrower.relatedTermIds != null)
            {
                IntIterator itr = narrower.relatedTermIds.iterator();
                while (itr.hasNext())
                {
                    relationCount++;
                    int childId = itr.next();
                    if (!touched.contains(childId))
                    {
                        touched.add(childId);
                        terms.add(childId);
                    }
                }
                // Checked once per parent after its children are counted, so progress is logged
                // only when the running total sits exactly on a multiple of 100000 at that point.
                if (relationCount % 100000 == 0)
                {
                    logWriter.info(" relations processed: " + relationCount + " categories touched: " + touched.size());
                }
            }
        }
        logWriter.info(" categories touched: " + touched.size());
    }
}
