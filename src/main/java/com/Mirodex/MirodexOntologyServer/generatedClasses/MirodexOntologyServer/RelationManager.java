package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.DomainConceptManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class RelationManager extends DomainConceptManager<Relation> {


protected static final AtomicBoolean check = new AtomicBoolean(false);

protected static final RelationManager instance = new RelationManager();

	
	/**
	 * Constructor
	 */
	public RelationManager() {
		this.managedClass = Relation.class;
		
		NULLVALUE = new Relation(false);
		// The static flag allows exactly one construction, the static instance. Any later call to
		// the public constructor logs and throws after NULLVALUE is built.
		if (check.getAndSet(true)) {
			logWriter.fatal("MULTIPLE MANAGER CONSTRUCTION!");
			throw new IllegalStateException("multiple construction failure");
		};
		
		// This runs only on the instance that passes the check above.
		this.localCache = null;
		
	}


	/**
	 * Obtain the one and only manager instance.
	 * 
	 * @return the RelationManager instance
	 */
	public static RelationManager getInstance() {
		return instance;
	}

	/**
	 * Obtain the Relation with the specified id, or return null.
	 * 
	 * @param id the key value of the instance to be returned
	 * @return a Relation or NULL
	 */
	public static Relation getRelation(int id) {
		return getInstance().get(id);
	}
	
	
	/**
	 * Obtain the one and only manager instance as a DomainConceptManager.
	 */
	public static DomainConceptManager getDomainConceptManager() {
		return getInstance();
	}

}
