package com.Mirodex.TDM;

import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Replacement of the outside persistence framework com.Mirodex.TDM, which is not in this
 * repository: caches the concepts of one class by id, loads them through the iBatis map's
 * get statement and queues inserts and updates for the workspace's default data source.
 */
public abstract class DomainConceptManager<T extends DomainConcept> {

	protected static final Logger logWriter = Logger.getLogger(DomainConceptManager.class.getName());

	protected Class<T> managedClass;
	/** Cached for an id that has no row. */
	protected T NULLVALUE;
	protected HashMap<Integer, T> localCache;

	HashMap<Integer, T> cache() {
		if (localCache == null) {
			localCache = new HashMap<Integer, T>();
		}
		return localCache;
	}

	/** The concept with this id, from the cache or else from the database; null when none. */
	@SuppressWarnings("unchecked")
	public synchronized T get(int id) {
		T concept = cache().get(id);
		if (concept == null) {
			try {
				DBDomainConcept row = (DBDomainConcept) Workspace.getCurrentWorkspace().getSqlMapClient()
						.queryForObject("get" + managedClass.getSimpleName(), id);
				concept = (row == null) ? NULLVALUE : (T) row.asJava();
			} catch (SQLException e) {
				logWriter.error("Error loading " + managedClass.getSimpleName() + " " + id, e);
				return null;
			}
			cache().put(id, concept);
		}
		return (concept == NULLVALUE) ? null : concept;
	}

	/** The cached concept with this id, without loading it. */
	public synchronized T peekInCache(int id) {
		T concept = cache().get(id);
		return (concept == NULLVALUE) ? null : concept;
	}

	public synchronized void insert(T concept) {
		if (Workspace.getCurrentWorkspace().getDefaultDataSource().queue("insert", concept)) {
			cache().put(concept.id, concept);
		}
	}

	public synchronized void update(T concept) {
		Workspace.getCurrentWorkspace().getDefaultDataSource().queue("update", concept);
		cache().put(concept.id, concept);
	}

	public synchronized void clearCache() {
		cache().clear();
	}
}
