package com.Mirodex.TDM;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;

import com.ibatis.sqlmap.client.SqlMapClient;

/**
 * Replacement of the outside persistence framework com.Mirodex.TDM, which is not in this
 * repository: writes the concepts that the managers queued through the iBatis maps' insert and
 * update statements, named by the operation and the concept's class (e.g. insertTerm).
 */
public class IBatisConceptSource {

	private static final Logger logWriter = Logger.getLogger(IBatisConceptSource.class.getName());

	SqlMapClient sqlMap;
	Workspace workspace;
	ArrayList<String> pendingOperations = new ArrayList<String>();
	ArrayList<DomainConcept> pendingConcepts = new ArrayList<DomainConcept>();
	HashSet<DomainConcept> pendingInserts = new HashSet<DomainConcept>();

	public IBatisConceptSource(SqlMapClient a_sqlMap, Workspace a_workspace) {
		sqlMap = a_sqlMap;
		workspace = a_workspace;
	}

	/**
	 * Queues an insert or update. A concept equal to one already queued for insert is not queued
	 * again, and false is returned.
	 */
	synchronized boolean queue(String operation, DomainConcept concept) {
		if (operation.equals("insert") && !pendingInserts.add(concept)) {
			return false;
		}
		pendingOperations.add(operation);
		pendingConcepts.add(concept);
		return true;
	}

	public void persist() {
		persist(false);
	}

	/** Writes every queued concept in one transaction (batch: one JDBC batch), then empties the queue. */
	public synchronized void persist(boolean batch) {
		if (pendingConcepts.isEmpty()) {
			return;
		}
		try {
			sqlMap.startTransaction();
			if (batch) {
				sqlMap.startBatch();
			}
			for (int i = 0; i < pendingConcepts.size(); i++) {
				DomainConcept concept = pendingConcepts.get(i);
				String className = concept.getClass().getSimpleName();
				DBDomainConcept row = (DBDomainConcept) workspace.getClassLoader()
						.loadClass(workspace.getPackageName() + ".DB" + className).getDeclaredConstructor().newInstance();
				for (DBDomainConcept dbConcept : row.asDBConcepts(concept)) {
					if (pendingOperations.get(i).equals("insert")) {
						sqlMap.insert("insert" + className, dbConcept);
					} else {
						sqlMap.update("update" + className, dbConcept);
					}
				}
			}
			if (batch) {
				sqlMap.executeBatch();
			}
			sqlMap.commitTransaction();
		} catch (Exception e) {
			logWriter.error("Error persisting " + pendingConcepts.size() + " concepts", e);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException e) {
				logWriter.error("Error ending transaction", e);
			}
			pendingOperations.clear();
			pendingConcepts.clear();
			pendingInserts.clear();
		}
	}
}
