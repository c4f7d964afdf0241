/*
 * Holds one ontology relation row (term1, relation, term2 and an id) and, in static fields, an
 * in-memory index of every usable row of the RELATION table that the rest of the server queries.
 * cacheRelations streams the table into three indexes. term1Relations lists outgoing links by
 * term1 id, term2Relations lists incoming links by term2 id, and relationIndex lists the terms
 * used on each side of every relation id. With its flag set, cacheRelations then gives each
 * category a depth below the root by walking narrower links, and estimates subtree sizes with a
 * noisy-or merge. The relation ids used by those walks are resolved by initRelationIds through
 * LexicalForm, and addRelation writes new rows through one shared connection while keeping the
 * indexes in step.
 */
package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.DomainConcept;
import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.collections.primitives.IntIterator;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is the three int fields plus the id inherited from DomainConcept; every static
 * member below is shared by the whole process.
 */
public class Relation extends DomainConcept {

    protected static final Logger logWriter = Logger.getLogger(Relation.class.getName() );

    /**
     * Fixed at true, so both isPersistant and isPersistantClass report every Relation as
     * persistent.
     */
    private static final boolean persistant = true;

    public boolean isPersistant()
    {
        return persistant;
    }
    public static boolean isPersistantClass()
    {
        return persistant;
    }

    /**
     * Binds to the workspace that is current at construction time and passes fromDB as true.
     */
    public Relation ()
    {
        this(true);
    }

    public Relation (boolean fromDB)
    {
        super(Workspace.getCurrentWorkspace(), fromDB);
    }

    public Relation (Workspace workspace, boolean fromDB)
    {
        super(workspace, fromDB);
    }


    int term1;

    public int getTerm1() { return term1; }

    int term2;

    public int getTerm2() { return term2; }

    public int getId() { return id; }

    int relation;

    public int getRelation() { return relation; }

    public void setTerm1(int a_term1) {
        term1 = a_term1;
    }

    public void setTerm2(int a_term2) {
        term2 = a_term2;
    }

    /**
     * Negative ids are ignored and the previous id is kept.
     */
    public void setId(int a_id) {
        if (a_id > -1) {
            id = a_id;
        }
    }

    public void setRelation(int a_relation) {
        relation = a_relation;
    }


    /**
     * Two relations are equal when they share an id, whatever their terms; hashCode returns that
     * same id, so the pair stays consistent for hash-based collections.
     */
    public boolean equals(Object o)
    {
        if (! (o instanceof Relation)) {
            return false;
        }
        Relation other = (Relation) o;
        if (this == other) {
            return true;
        }
        if (other.id == this.id) {
            // can this happen if they aren't literally equal?
            return true;
        }
        return false;
    }

    public int hashCode() {
        return id;
    }

    /**
     * Builds a flat JSON object with the class name and the four int fields; a JSONException is
     * logged and the partly filled object is returned.
     */
    public JSONObject asJSON () {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("class", "Relation");
            jsonObj.put("id", id);

            jsonObj.put("term1", getTerm1());
            jsonObj.put("term2", getTerm2());
            jsonObj.put("id", getId());
            jsonObj.put("relation", getRelation());
        }
        catch (Exception e1) {
            logWriter.error("Error in marshalling to JSON ",e1);
        }
        return jsonObj;
    }

    public JSONObject asJSONTree () {
        ConcurrentHashMap<DomainConcept, DomainConcept> written = new ConcurrentHashMap<DomainConcept, DomainConcept>();
        return asJSONTreeAux(written);

    }

    /**
     * The written map holds the relations on the current marshalling path, and a relation already
     * in it yields only class and id. Each relation is removed again after its fields are written,
     * so the same relation can appear in full at several places in one tree.
     */
    public JSONObject asJSONTreeAux (ConcurrentHashMap<DomainConcept, DomainConcept> written) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("class", "Relation");
            jsonObj.put("id", id);

            // ConcurrentHashMap.contains(Object) tests values, not keys; the check works because
            // this relation is stored as both key and value.
            if (written.contains(this)) {
                return jsonObj;
            }
            else {
                written.put(this, this);
            }
            jsonObj.put("term1", getTerm1());
            jsonObj.put("term2", getTerm2());
            jsonObj.put("id", getId());
            jsonObj.put("relation", getRelation());
            written.remove(this);
        }
        catch (Exception e1) {
            logWriter.error("Error in marshalling to JSON ",e1);
        }
        return jsonObj;
    }



    /**
     * Copies only fields that are present and not JSON null; id is never read from the object.
     * optInt falls back to 0 when a value is not a number, so a field holding "abc" sets that term
     * to 0. Returns false only if an exception escapes the updates.
     */
    public boolean updateFromJSON(JSONObject jsonObj)
    {
        try {
            if (!jsonObj.isNull("term1")) {
                setTerm1 (jsonObj.optInt("term1"));
            }
            if (!jsonObj.isNull("term2")) {
                setTerm2 (jsonObj.optInt("term2"));
            }
            if (!jsonObj.isNull("relation")) {
                setRelation (jsonObj.optInt("relation"));
            }

            return true;
        }
        catch (Exception e) {
            logWriter.error("Failure updating from JSON", e);
            return false;
        }
    }
    /**
     * Indexed by term id and sized Term.TERM_CACHE_SIZE when built. A value of -1 marks a count
     * not yet computed, or a depth never reached from the root.
     */
    static int [] descendantCount = null;
    static int [] depthCount = null;
    /**
     * Largest depth assigned by setChildDepthCount; the descendant-count passes loop over levels
     * up to this value.
     */
    static int maxDepth = 0;

    /**
     * relationInsert, relationLookup and conn are created together on the first addRelation call
     * and reused for every later insert.
     */
    static PreparedStatement relationInsert = null;

    static PreparedStatement relationLookup = null;
    static Connection conn = null;
    /**
     * Highest RELATION id seen, with -1 meaning not yet loaded; addRelation hands out ++maxId as
     * the next id.
     */
    static int maxId = -1;

    /**
     * term1Relations[t] holds one TermRelationEntry per relation id for which t is term1, listing
     * the term2 ids. term2Relations[t] is the mirror for t as term2, listing the term1 ids. Both
     * stay null until cacheRelations runs.
     */
    public static ArrayList<TermRelationEntry> [] term1Relations = null;
    public static ArrayList<TermRelationEntry> [] term2Relations = null;
    public static ArrayList<RelationIndexEntry> relationIndex = null;


    /**
     * Term ids of the relation terms used by the walks below; each stays -1 until initRelationIds
     * resolves it.
     */
    public static int subjectRelationId = -1;
    public static int broaderRelationId = -1;
    public static int typeRelationId = -1;
    public static int relatedRelationId = -1;

    /**
     * All four ids are resolved together behind a single guard on subjectRelationId. If the
     * subject lookup yields -1, all four lookups run again on the next call.
     */
    public static void initRelationIds () {
        if (subjectRelationId == -1) {
            subjectRelationId = LexicalForm.bestMatch("subject",null);
           broaderRelationId=LexicalForm.bestMatch("core#broader",null);
           typeRelationId=LexicalForm.bestMatch("22-rdf-syntax-ns#type",null);
           relatedRelationId=LexicalForm.bestMatch("core#related",null);
        }
    }

    /**
     * Reads the two highest ids in descending order and raises maxId to the larger; it never
     * lowers maxId. A fetch size of Integer.MIN_VALUE asks the MySQL driver to stream rows instead
     * of buffering the whole result.
     */
    static public void initMaxId() {
        try {
            logWriter.info("initializing Relation maxId");
            Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
            Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(Integer.MIN_VALUE);

            ResultSet resultSet = stmt.executeQuery("SELECT id FROM RELATION order by id desc limit 2");
            while (resultSet.next()) {
                int id = resultSet.getInt("id");
                if (id > maxId) {
                    maxId = id;
                }
            }
            conn.commit();
            stmt.close();
            conn.close();
            logWriter.info("Relation maxId initialized: "+maxId);
        }
        catch (SQLException e) {
            logWriter.error(" Error loading Relations ",e);
        }
    }

    /**
     * Streams every RELATION row into the three indexes. The arrays are created only while
     * term1Relations is null, so a later call adds rows to the lists already present instead of
     * replacing them. A failing row is logged and skipped. A failure of the query itself returns
     * before any depth or descendant counts are built.
     */
    public static void cacheRelations(boolean initDescendantCounts) {
        try {
            logWriter.info("Loading all Ontology Relations");
            Connection conn = workspace.getSqlMapClient().getDataSource().getConnection();
            Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(Integer.MIN_VALUE);

            ResultSet resultSet = stmt.executeQuery("SELECT * FROM RELATION");
            // Reset here so that maxId ends as the largest id found in the table.
            maxId = -1;

            if (term1Relations == null) {
              term1Relations = new ArrayList[Term.TERM_CACHE_SIZE];
              term2Relations = new ArrayList[Term.TERM_CACHE_SIZE];
              relationIndex = new ArrayList<RelationIndexEntry>();
            }

            while (resultSet.next()) {
                try {
                   int id = resultSet.getInt("id");
                   // maxId is raised before the range check, so a skipped row still reserves its
                   // id and addRelation never hands that id out again.
                   if (id > maxId) {
                       maxId = id;
                   }

                   int term1Id = resultSet.getInt("term1");

                   int relationId = resultSet.getInt("relation");

                   int term2Id = resultSet.getInt("term2");
                   // Term ids index arrays of Term.TERM_CACHE_SIZE slots, so an id outside 0 to
                   // TERM_CACHE_SIZE - 1 would overflow them; the relation id is held to the same
                   // range. Such rows stay in the table but never reach the index.
                   if (term1Id < 0 || term2Id < 0 || relationId  < 0 ||
                    term1Id >= Term.TERM_CACHE_SIZE || term2Id >= Term.TERM_CACHE_SIZE ||
                    relationId >= Term.TERM_CACHE_SIZE) {
                       continue;
                   }
                   // Order matters: RelationIndexEntry.add inspects the entries that these two
                   // calls have just appended.
                   addTerm1IndexEntry(term1Id, relationId, term2Id);
                   addTerm2IndexEntry(term1Id, relationId, term2Id);
                   addRelationIndexEntry(term1Id, relationId, term2Id);

                }
                catch (SQLException e) {
                    logWriter.error("Error loading relation! ", e);
                }
            }

            conn.commit();
            stmt.close();
            conn.close();
            // Runs a collection so that the free-memory figure logged next reflects the loaded
            // index rather than garbage left by the scan.
            System.gc();
            Runtime rt = Runtime.getRuntime();
            logWriter.info("memory usage total: " + rt.totalMemory()/(1024 *1024) + " free: " + rt.freeMemory()/(1024 *1024) );
            logWriter.info("Relation maxId initialized: "+maxId);
        }
        catch (SQLException e) {
            logWriter.error(" Error loading Relations ",e);
            return;
        }
        // Both arrays are reset to -1 and depths are built first, because computing descendants
        // uses depths to choose which children to recurse into.
        if (initDescendantCounts) {
            descendantCount = new int [Term.TERM_CACHE_SIZE];
            depthCount = new int[Term.TERM_CACHE_SIZE];
            for (int i= 0; i < descendantCount.length; i++) {
                descendantCount[i] = -1;
                depthCount[i] = -1;
            }
            initDepthCounts();
            initDescendantCounts();
        }
    }

    // call this to build descendant counts
    public static void initDescendantCounts () {
        // Deepest level first, so a term's deeper children already have counts when the term is
        // computed. Terms at depth -1 are never visited here, and a parent treats such a child as
        // contributing one.
        for (int d = maxDepth; d >= 0; d--) {
            for (int i= 0; i < descendantCount.length; i++) {
                if (depthCount[i] == d) {
                    getDescendantCount(i);
                }
            }
        }
        /* Recompute bottoms up to take into account cycles */
        for (int d = 0; d < maxDepth; d++) {
            // This second pass runs from the root downward, merging each term's current child
            // counts again through updateDescendantCount, which can only raise a count. Terms at
            // maxDepth are not revisited.
            for (int i= 0; i < descendantCount.length; i++) {
                if (depthCount[i] == d) {
                    updateDescendantCount(i);
                }
            }
        }
    }

    // assigns each term reachable from the ontology root its depth below it
    public static void initDepthCounts () {
        ArrayList<LexicalForm.LexicalFormCacheEntry> rootLfes = LexicalForm.lookup("Category:Contents",null);
        if (rootLfes == null || rootLfes.size() == 0) {
            logWriter.error("Can't find ontology root");
            return;
        }
        // Only the first lookup result is taken as the root.
        int root = rootLfes.get(0).getTermId();
        // The root gets depth 0 before its children are gathered, so addDescendants, which keeps
        // only depth -1 terms, never queues the root again.
        depthCount[root] = 0;
        HashSet<Integer> children = new HashSet<Integer>();
        addDescendants(root, children);
        setChildDepthCount(1, children);
        return;
    }

    /**
     * Returns -1 for a term never reached from the root, and 0 for an id beyond the array;
     * depthCount must already be built.
     */
    public static int getDepth (int term) {
        if (depthCount.length > term) {
              return depthCount[term];
        }
        return 0;
    }

    /**
     * Children are the term1 ids that link to node by the broader or subject relation, read from
     * the inverse index. Terms that already have a depth are left out, so a link back to an
     * ancestor does not give it a second, deeper depth. While the relation ids are still -1 no
     * index entry matches and nothing is added.
     */
    static void addDescendants(int node, HashSet<Integer> nextLevel) {
        TermRelationEntry ire = getTermInverseRelations(node, broaderRelationId);
        if (ire != null) {
            IntIterator itr = ire.relatedTermIds.iterator();

            while (itr.hasNext()) {
                int next = itr.next();
                if (depthCount[next] < 0) {
                    nextLevel.add(next); // exclude cycles
                }
            }
        }
        ire = getTermInverseRelations(node, subjectRelationId);
        if (ire != null) {
            IntIterator itr = ire.relatedTermIds.iterator();

            while (itr.hasNext()) {
                int next = itr.next();
                if (depthCount[next] < 0) {
                    nextLevel.add(next); // exclude cycles
                }
            }

        }
    }

    /**
     * Works breadth-first, one level per call. Each term in children gets the given depth, and
     * their unassigned children form the next level. Example: root R at 0, child A, and A's child
     * B. The call with depth 1 sets A and gathers B; the call with depth 2 sets B and finds
     * nothing more, so maxDepth ends at 2.
     */
    public static void setChildDepthCount(int depth,  HashSet<Integer> children) {

        if (depth > maxDepth) {
            maxDepth = depth;
        }

        HashSet<Integer> grandchildren = new HashSet<Integer>();

        for (int child : children) {
            // don't do anything with cyclic links.

            if (depthCount[child] >= 0) {
                continue;
            }
            // A term can be gathered into a level twice: if A and B share a level and B is also
            // A's child, A may list B before B is assigned. The check above keeps B's first,
            // smallest depth.
            depthCount[child] = depth;

            addDescendants(child, grandchildren);

        }
        logWriter.info("depth "+depth+" count "+grandchildren.size());

        if (grandchildren.size() > 0) {
            setChildDepthCount(depth+1, grandchildren);
        }
    }


    /**
     * Computed on first request and then cached, with -1 in the slot meaning not yet computed. Ids
     * past the array yield 0.
     */
    public static int getDescendantCount (int term) {
        if (descendantCount.length > term) {
            if (descendantCount[term] == -1) {
               computeDescendantCount (term);               
            }
            return descendantCount[term];
        }
        return 0;
    }

    /**
     * Recombines the term's child counts as they stand now, starting from 0 and without recursing,
     * and keeps the result only if it exceeds the stored count. A child still at -1 contributes
     * one; any other child contributes its count plus one for itself.
     */
    public static void updateDescendantCount (int term) {
        if (descendantCount.length <= term) {
            return;
        }
        int update = 0;
        if (broaderRelationId < 0) {
            initRelationIds();
        }
        TermRelationEntry ire = getTermInverseRelations(term, subjectRelationId);
        if (ire != null) {
            IntIterator itr = ire.relatedTermIds.iterator();

            while (itr.hasNext()) {
                int next = itr.next();
                update =  (int) subtreeNoisyOr(update, (descendantCount[next] == -1) ? 1 :( descendantCount[next] + 1));

            }
        }

        ire = getTermInverseRelations(term, broaderRelationId);
        if (ire != null) {
            IntIterator itr = ire.relatedTermIds.iterator();

            while (itr.hasNext()) {
                int next = itr.next();
                update =  (int) subtreeNoisyOr(update, (descendantCount[next] == -1) ? 1 : (descendantCount[next] + 1));

            }
        }
        if (update > descendantCount[term]) {
            descendantCount[term] = update;
        }    }


    /**
     * Sets the slot to 0 first, so getDescendantCount no longer treats the term as uncomputed.
     * Only children strictly deeper than the term are recursed into; others contribute whatever
     * they hold. Example: a term whose only child is a leaf. The leaf computes to 0 and
     * contributes 1, and subtreeNoisyOr(0, 1) counts the starting 0 as one term, giving round(2 -
     * 1/TERM_CACHE_SIZE) = 2. A second leaf child then gives subtreeNoisyOr(2, 1) = 3.
     */
    public static int computeDescendantCount (int  term) {
        if (broaderRelationId < 0) {
            initRelationIds();
        }
        descendantCount[term] = 0;
        TermRelationEntry ire = getTermInverseRelations(term,subjectRelationId);
        if (ire != null) {
            IntIterator itr = ire.relatedTermIds.iterator();

            while (itr.hasNext()) {
                int next = itr.next();
                if (depthCount[next] > depthCount[term]) {
                    getDescendantCount(next);
                }
                descendantCount[term] = (int) subtreeNoisyOr (descendantCount[term], (descendantCount[next] == -1) ? 1 : (descendantCount[next] + 1));
            }
        }
        ire = getTermInverseRelations(term,broaderRelationId);
        if (ire != null) {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext()) {
                int next = itr.next();
                if (depthCount[next] > depthCount[term]) {
                    getDescendantCount(next);
                }
                descendantCount[term] =  (int) subtreeNoisyOr(descendantCount [term],(descendantCount[next] == -1) ? 1 : (descendantCount[next] + 1));
            }
        }
        return descendantCount[term];
    }

    /**
     * Merges two descendant counts as a noisy-or over fractions of Term.TERM_CACHE_SIZE, so
     * overlapping subtrees are not simply summed. Counts of 10% and 20% of the cache size give 0.1
     * + 0.2 - 0.02 = 0.28, stored as 28% of the cache size rather than 30%. A count of zero or
     * below is taken as one term. If either side already reaches the cache size, the result is
     * the cache size.
     */
    public static double subtreeNoisyOr (int leftSubtree, int rightSubtree) {
        double lAsDouble =(leftSubtree > 0) ? (1.0 * leftSubtree) / Term.TERM_CACHE_SIZE : 1.0/Term.TERM_CACHE_SIZE;
        if (lAsDouble >= 1.0) {
            return Term.TERM_CACHE_SIZE;
        }
        double rAsDouble =(rightSubtree > 0) ? (1.0 * rightSubtree) / Term.TERM_CACHE_SIZE : 1.0/Term.TERM_CACHE_SIZE;
        if (rAsDouble >= 1.0) {
            return Term.TERM_CACHE_SIZE;
        }

        // With small counts the overlap barely shows. Left 2 and right 1 over a cache size N give
        // round(3 - 2/N), which is 3 for any N above 4.
        return Math.round((lAsDouble + rAsDouble - (lAsDouble * rAsDouble)) * Term.TERM_CACHE_SIZE);


    }

    /**
     * Holds one relation id for one term, with the ids on the other side: term2 ids inside
     * term1Relations, term1 ids inside term2Relations. addTerm appends without checking, so a
     * triple indexed twice lists its term twice.
     */
    public static class TermRelationEntry {
        int relationId;
        TermRelationEntry () {
            relatedTermIds = new ArrayIntList(1);
        }
        TermRelationEntry(int a_relationId) {
            this();
            relationId = a_relationId;
        }

        public int getRelation () { return relationId; }

        ArrayIntList relatedTermIds;
        public ArrayIntList getRelatedTermIds () { return relatedTermIds; }

        void addTerm (int id) {
            relatedTermIds.add(id);
        }
    }

    /**
     * Callers pass ids already range-checked against the arrays. The term's outgoing list is
     * created on first use, and term2Id is appended under relationId.
     */
    static void addTerm1IndexEntry(int term1Id, int relationId, int term2Id) {
        if (maxId == -1) {
            initMaxId();
        }

        if (term1Relations[term1Id] == null) {
            term1Relations[term1Id] = new ArrayList<TermRelationEntry>(1);
       }

       TermRelationEntry related = getOrMakeTermIndexEntry(relationId, term1Relations[term1Id]);
       related.addTerm(term2Id);
    }

    static void addTerm2IndexEntry(int term1Id, int relationId, int term2Id) {

        if (term2Relations[term2Id] == null) {
            term2Relations[term2Id] = new ArrayList<TermRelationEntry>(1);
       }

       TermRelationEntry related = getOrMakeTermIndexEntry(relationId, term2Relations[term2Id]);
       related.addTerm(term1Id);
    }

    /**
     * A relation id not yet in the index starts a new RelationIndexEntry seeded with this triple.
     * Otherwise add decides whether either term is new on its side.
     */
    static void addRelationIndexEntry(int term1Id, int relationId, int term2Id) {
        RelationIndexEntry entry = RelationIndexEntry.get(relationId);
        if (entry == null) {
            relationIndex.add (new RelationIndexEntry(term1Id, relationId, term2Id));
            return;
        }
        entry.add(term1Id, relationId, term2Id);
        return;
    }

    /**
     * Returns every outgoing entry for the term, or null for an id beyond the array or a term with
     * no links; the array must already exist.
     */
    public static ArrayList<TermRelationEntry> getTermRelations (int termId) {
        if (term1Relations.length <= termId    ) {
           return null;
        }
        return term1Relations[termId];
    }

    /**
     * Inverse of getTermRelations: the entries in which the term is term2, or null under the same
     * conditions.
     */
    public static ArrayList<TermRelationEntry> getTermInverseRelations (int termId) {
        if (term2Relations.length <= termId    ) {
           return null;
        }
        return term2Relations[termId];
    }

    public static TermRelationEntry getTermRelations (int termId, int relationId) {
        if (term1Relations.length <= termId    ) {
            return null;
        }
        if (term1Relations[termId] == null) {
            return null;
        }

        return getTermRelationEntry(relationId, term1Relations[termId]);
    }

    /**
     * Unlike the other lookups, this one answers false when the index was never built, which lets
     * addRelation run before cacheRelations. The final contains is a linear scan of the term2
     * list.
     */
    public static boolean getTermRelation (int term1Id,  int relationId, int term2Id) {
        if (term1Relations == null || term1Relations.length <= term1Id) {
            return false;
        }
        if (term1Relations[term1Id] == null) {
            return false;
        }

        TermRelationEntry tre = getTermRelationEntry(relationId, term1Relations[term1Id]);
        if (tre == null) {
            return false;
        }

        return tre.relatedTermIds.contains(term2Id);

    }

    public static TermRelationEntry getTermInverseRelations (int termId, int relationId) {
        if (term2Relations.length <= termId) {
            return null;
        }
        if (term2Relations[termId] == null) {
            return null;
        }

        return getTermRelationEntry(relationId, term2Relations[termId]);
    }

    /**
     * Linear scan of the term's entries. An unseen relation id gets a new, empty entry appended,
     * so the caller can add to it at once.
     */
    static TermRelationEntry getOrMakeTermIndexEntry (int relationId, ArrayList<TermRelationEntry> termRelationEntries) {
        for (TermRelationEntry relationEntry : termRelationEntries) {
            if (relationId  == relationEntry.relationId) {
                return relationEntry;
            }
        }

        TermRelationEntry re = new TermRelationEntry(relationId);
        termRelationEntries.add(re);

        return re;
    }

    static TermRelationEntry getTermRelationEntry (int relationId, ArrayList<TermRelationEntry> termRelationEntries) {
        if (termRelationEntries == null) {
            return null;
        }

        for (TermRelationEntry relationEntry : termRelationEntries) {
            if (relationId  == relationEntry.relationId) {
                return relationEntry;
            }
        }
        return null;
    }

    /**
     * Returns true only after a new row was inserted. A triple already in the index or in the
     * table returns false with nothing written, and any exception is logged and also returns
     * false. The in-memory indexes are updated only when they exist and the ids fit the arrays;
     * otherwise the row lives only in the table until the next cacheRelations.
     */
    public static boolean addRelation(int term1, int relation, int term2) {
        if (maxId == -1) initMaxId();

        if (getTermRelation(term1, relation, term2)) {
            return false;
        }
        try {
             // Statements are prepared on the first call; every later call reuses the same
             // connection and statements.
             if (relationInsert == null) {
                 conn    = workspace.getSqlMapClient().getDataSource().getConnection();;
                 relationInsert =  conn.prepareStatement("INSERT IGNORE INTO RELATION (term1, relation, term2, id) values (?,?,?,?);");
                 relationLookup = conn.prepareStatement ("select id from RELATION where term1=? and relation=? and term2=?;");

              }
            relationLookup.setInt(1,term1);
            relationLookup.setInt(2,relation);
            relationLookup.setInt(3,term2);
            // The table is checked as well, because a row can exist there without being in the
            // index, for instance when its ids fell outside the cached range.
            ResultSet rs = relationLookup.executeQuery();
            if (rs.next()) {
                return false;
            }

             relationInsert.setInt(1, term1);
             relationInsert.setInt(2, relation);
             relationInsert.setInt(3, term2);
             // The id comes from the in-memory maxId, incremented before use: with maxId at 41,
             // the row gets 42.
             relationInsert.setInt(4, ++maxId);
             relationInsert.execute();
             conn.commit();
            if (term1Relations != null) {
                if (term1 > -1 && term2 > -1 && relation  > -1 &&
                term1 < term1Relations.length && term2 < term2Relations.length    ) {
                   addTerm1IndexEntry (term1, relation, term2);
                   addTerm2IndexEntry (term1, relation, term2);
                   addRelationIndexEntry (term1, relation, term2);
                }
            }
          }

        catch (Exception e) {
            logWriter.error("Error in statement preparation",e);
            return false;
        }
        return true;
    }

    /**
     * Looks only at the term's direct type links, with no walk up broader links, and returns true
     * as soon as one target is in targetTypeIds. termId must be within term1Relations, which must
     * be built.
     */
    public static boolean hasType (int termId, ArrayIntList targetTypeIds)
    {
        TermRelationEntry ire  = Relation.getTermRelationEntry(typeRelationId,term1Relations[termId]);
        if (ire == null || ire.relatedTermIds.size() == 0) {
            return false;
        }
            IntIterator itr = ire.relatedTermIds.iterator();

            while (itr.hasNext()) {
                int next = itr.next();
                {
                    if (targetTypeIds.contains(next)) {
                        return true;
                    }
                }
            }

        return false;
    }


    public static boolean inCategoryStar (int termId, ArrayIntList targetCategoryIds) {
        return inCategoryStarAux(termId, targetCategoryIds, new HashSet<Integer>(1023));
    }

    /**
     * termId itself is queued first and its direct subject targets are checked at once. The walk
     * then climbs broader links breadth-first. visited only stops terms reached through broader
     * links from being queued twice.
     */
    public static boolean inCategoryStarAux (int termId, ArrayIntList targetCategoryIds, HashSet<Integer> visited) {
        if (broaderRelationId < 0)
            initRelationIds();
        ArrayIntList pending = new ArrayIntList();
        pending.add(termId);
        ArrayIntList subjectLinks = new ArrayIntList();
        TermRelationEntry ire;

        ire  = getTermRelationEntry(subjectRelationId, term1Relations[termId]);
        if (ire != null && ire.relatedTermIds.size() >= 0) {
            IntIterator itr = ire.relatedTermIds.iterator();
            while (itr.hasNext()) {
                int next = itr.next();
                if (targetCategoryIds.contains(next)) {
                    return true;
                }
                else {
                    // subjectLinks records the start term and each subject target, which lets the
                    // walk leave those terms through broader links whatever their depth.
                    subjectLinks.add(termId);
                    pending.add(next);
                    subjectLinks.add(next);
                }
            }
        }

        while (pending.size() > 0) {
            int candidateId = pending.get(0);
            pending.removeElementAt(0);
            if (targetCategoryIds.contains(candidateId)) {
                return true;
            } else {
            ire  = getTermRelationEntry(broaderRelationId, term1Relations[candidateId]);
                if (ire == null || ire.relatedTermIds.size() == 0) {
                    continue;
                }
                IntIterator itr = ire.relatedTermIds.iterator();

                while (itr.hasNext()) {
                    int next = itr.next();
                    // only follow broader links to shallower categories, unless reached via a subject link
                    if (depthCount[next] < depthCount[candidateId] ||
                    subjectLinks.contains(candidateId)) {
                        // Example: a candidate at depth 3 follows a parent at depth 2 but not one
                        // at depth 4. A parent never reached from the root has depth -1, so it
                        // passes the test from any reached candidate.
                        if (targetCategoryIds.contains(next)) {
                            return true;
                        }
                        if (!visited.contains(next)) {
                            pending.add(next);
                            visited.add(next);
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void incrementParentDescendantCount(int termId) {
        incrementParentDescendantCountAux(termId, new HashSet<Integer>(1023) );
    }
    /**
     * Adds one to the count of the term, of each of its subject targets, and of the broader
     * ancestors of these, as a plain increment rather than a noisy-or merge. A term with no
     * subject links is left unchanged, including its own count. visited covers only terms queued
     * from broader links.
     */
    public static void incrementParentDescendantCountAux(int termId, HashSet<Integer> visited) {
        if (broaderRelationId < 0)
            initRelationIds();

        ArrayIntList pending = new ArrayIntList(27);
        pending.add(termId);
        TermRelationEntry ire;
        ire  = getTermRelationEntry(subjectRelationId, term1Relations[termId]);
        if (ire == null || ire.relatedTermIds.size() == 0) {
            return;
        }

        IntIterator itr = ire.relatedTermIds.iterator();
        while (itr.hasNext()) {
            int next = itr.next();
            pending.ensureCapacity(pending.size() +1);
            pending.add(next);
        }

        while (pending.size() > 0) {
            int candidateId = pending.get(0);
            pending.removeElementAt(0);
            descendantCount[candidateId] ++;
            ire  = getTermRelationEntry(broaderRelationId, term1Relations[candidateId]);
            if (ire == null || ire.relatedTermIds.size() == 0) {
                continue;
            }
            itr = ire.relatedTermIds.iterator();
            pending.ensureCapacity(pending.size() + ire.relatedTermIds.size());
            while (itr.hasNext()) {
                int next = itr.next();
                if (!visited.contains(next)) {
                    pending.add(next);
                    visited.add(next);
                }
            }

        }

    }


    /**
     * Maps each outgoing relation id, as a decimal string key, to the term2 ids that
     * context.inContext accepts. A relation whose targets are all filtered out still appears, with
     * an empty array. A term with no links gives an empty object.
     */
    public static JSONObject relationsAsJSON (int termId, LexicalForm.Context context)
    {
        JSONObject relationsJSON = new JSONObject();


            ArrayList<TermRelationEntry> ires = getTermRelations(termId);
            if (ires == null) return  relationsJSON;
            for (TermRelationEntry ire : ires) {
                JSONArray arg2Array = new JSONArray();
                for (int i = 0; i < ire.getRelatedTermIds().size(); i++ ) {
                    if (context.inContext(ire.getRelatedTermIds().get(i))) {
                        arg2Array.put(ire.getRelatedTermIds().get(i));
                    }
                }
                try {
                    relationsJSON.put(""+ire.getRelation(), arg2Array);
                }
                catch (JSONException e) {
                    logWriter.error("failure creating relationsAsJSON for "+termId, e);
                }
            }

        return  relationsJSON;

    }

    /**
     * Same shape as relationsAsJSON, but built from the inverse index: values are the term1 ids
     * that link to termId.
     */
    public static JSONObject inverseRelationsAsJSON (int termId, LexicalForm.Context context)
    {
         JSONObject relationsJSON = new JSONObject();


            ArrayList<TermRelationEntry> ires = getTermInverseRelations(termId);
            if (ires == null) return  relationsJSON;
            for (TermRelationEntry ire : ires) {
                JSONArray arg2Array = new JSONArray();
                for (int i = 0; i < ire.getRelatedTermIds().size(); i++ ) {
                    if (context.inContext(ire.getRelatedTermIds().get(i))) {
                        arg2Array.put(ire.getRelatedTermIds().get(i));
                    }
                }
                try {
                    relationsJSON.put(""+ire.getRelation(), arg2Array);
                }
                catch (JSONException e) {
                    logWriter.error("failure creating relationsAsJSON for "+termId, e);
                }
            }

        return  relationsJSON;
    }

    /**
     * For one relation id, the terms seen on each side: arg1Terms as term1 and arg2Terms as term2.
     * The three-argument constructor records the first triple, and add handles the rest.
     */
    public static class RelationIndexEntry {
        int relationId;
        ArrayIntList arg1Terms;
        ArrayIntList arg2Terms;
        RelationIndexEntry() {
           arg1Terms = new ArrayIntList(1);
           arg2Terms = new ArrayIntList(1);
        }
        RelationIndexEntry(int arg1, int relation, int arg2) {
            relationId = relation;

            arg1Terms = new ArrayIntList(2);
            arg1Terms.add(arg1);
            arg2Terms = new ArrayIntList(2);
            arg2Terms.add(arg2);
        }
        public int getRelationId() {
            return relationId;
        }

        void add(int arg1, int a_relation, int arg2) {
            // Called only after addTerm1IndexEntry and addTerm2IndexEntry for the same triple. A
            // size of one that equals arg2 means this is arg1's first link for the relation, which
            // keeps each arg1 listed once; alike for arg2. A different relation id is ignored.
            if (relationId == a_relation) {
                TermRelationEntry ire = Relation.getTermRelationEntry(a_relation,Relation.term1Relations[arg1]);
                if (ire == null || (ire.relatedTermIds.size() == 1 && ire.relatedTermIds.get(0) == arg2))
                    arg1Terms.add(arg1);
                ire = Relation.getTermRelationEntry(a_relation,Relation.term2Relations[arg2]);
                if (ire == null || (ire.relatedTermIds.size() == 1 && ire.relatedTermIds.get(0) == arg1))
                    arg2Terms.add(arg2);
            }
        }

        /**
         * Linear scan of relationIndex, so its cost grows with the number of distinct relation
         * ids; returns null when the id has no entry.
         */
        public static RelationIndexEntry get (int a_relationId) {
            for (RelationIndexEntry ie : Relation.relationIndex) {
                if (ie.relationId == a_relationId) {
                    return ie;
                }
            }
            return null;
        }

        public ArrayIntList getArg1Terms () {
            return arg1Terms;
        }
        public ArrayIntList getArg2Terms () {
            return arg2Terms;
        }

    }



        static SqlMapClient sqlMap = null;

    /**
     * Holds the category ids reached by main's walk, sized up front for about a million entries.
     */
    static HashSet<Integer> touched = new HashSet<Integer>(1000*1000);

    // pseudo Main
    public static void main (String[] args) {

        /* Workspace settings */
        final String pckg = "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer";
        final String tdmFilename  = "src/sqlmaps/MirodexOntologyServer.owl";

        CommandLine cmd = null;

        // Declares a single -file option; on a parse error the usage is printed and the process
        // exits with -1.
        Options options = new Options();
        options.addOption("file", true, "file to load");
        CommandLineParser parser = new PosixParser();
        try {
            cmd = parser.parse(options, args);
        }
        catch (Exception e) {
            logWriter.error("Error processing command line args", e);
            HelpFormatter help = new HelpFormatter();
            help.printHelp("LoadLexicalizations", options);
            System.exit(- 1);
        }

        // A workspace is built from the OWL file and the iBatis configuration only when none
        // exists yet. Either way, it becomes the current workspace before any cache loads.
        if (workspace == null) {
            workspace = new Workspace();

            workspace.init(tdmFilename, pckg);
            sqlMap = workspace.loadIBatisConfig();
            workspace.setDefaultDataSource(new IBatisConceptSource(sqlMap,workspace));
            workspace.setClassLoader(Term.class.getClassLoader());
        }
        Workspace.setCurrentWorkspace(workspace);
        sqlMap = workspace.getSqlMapClient();

        Term.loadCaches(false,true,false);
        // the forms first: the depth counts look the root up by its form
        LexicalForm.cacheLexicalForms();
        // Passing true also builds depth and descendant counts over the whole cache.
        Relation.cacheRelations(true);

        ArrayList<LexicalForm.LexicalFormCacheEntry> roots = LexicalForm.lookup("Category:Contents", null);
        if (roots == null || roots.size() == 0) {
            logWriter.error("Can't find root");
            System.exit(-1);
        }
        // Only the first form match is used, both for the root and for the broader relation. The
        // broaderRelationId below is a local that shadows the static field.
        int rootId = roots.get(0).termId;

        ArrayList<LexicalForm.LexicalFormCacheEntry> broaderRelations = LexicalForm.lookup("core#broader", null);
        if (broaderRelations == null || broaderRelations.size() == 0) {
            logWriter.error("Can't find broaderRelation");
            System.exit(-1);
        }
        int broaderRelationId = broaderRelations.get(0).termId;

        // Each of these four categories must resolve, or the process exits with -1.
        int scienceId = LexicalForm.bestMatch("Science", null);
        if (scienceId == -1) {
            logWriter.error("Can't find science");
            System.exit(-1);
        }
        int technologyId = LexicalForm.bestMatch("Technology", null);
        if (technologyId == -1) {
            logWriter.error("Can't find Technology");
            System.exit(-1);
        }

        int engineeringId = LexicalForm.bestMatch("Engineering", null);
        if (engineeringId == -1) {
            logWriter.error("Can't find Engineering");
            System.exit(-1);
        }
        int medicineId = LexicalForm.bestMatch("Medicine", null);
        if (medicineId == -1) {
            logWriter.error("Can't find Medicine");
            System.exit(-1);
        }

        ArrayIntList terms = new ArrayIntList(10000);
        int relationCount = 0;
        // term2 is broader/holonym while term1 in narrower/meronym
        terms.add(rootId);
        // Breadth-first walk down narrower links: each term's children come from the inverse
        // broader index, and touched keeps each child from being queued twice. relationCount
        // counts every link seen, including links to children already touched, while
        // touched.size() counts distinct categories. The root enters touched only if some link
        // reaches it.
        while (terms.size() > 0) {
            // traverses down the inverse broader relation
            TermRelationEntry narrower = getTermInverseRelations(terms.get(0),broaderRelationId);
            // chomp
            terms.removeElementAt(0);
            if (narrower != null && narrower.relatedTermIds != null) {
               IntIterator itr = narrower.relatedTermIds.iterator();
               while (itr.hasNext()) {
                   relationCount ++;

                   int childId = itr.next();
                   if (!touched.contains(childId)) {
                       touched.add(childId);
                       terms.add(childId);
                   }
               }
               // Logged only when the running link count lands exactly on a multiple of 100000
               // after a term's children are read, so some milestones pass without a log line.
               if (relationCount % 100000 == 0) {

                   logWriter.info (" relations processed: "+relationCount+" categories touched: " + touched.size());
               }
            }

        }

        logWriter.info (" categories touched: " + touched.size());

        return;
   }

}
