/*
 * Provides the single TermManager, a DomainConceptManager for Term objects, plus static accessors
 * that delegate to it. The shared flag makes the constructor run successfully only once.
 */
package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.DomainConceptManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class TermManager extends DomainConceptManager<Term> {

	//
	// implement singleton behavior
	//
	protected static final AtomicBoolean check = new AtomicBoolean(false);
	protected static final TermManager instance = new TermManager ();

	
	//
	// end of singleton 
	//
	
	
	public TermManager () {
		managedClass = Term.class;
		NULLVALUE = new Term(false);		
		
		// A second construction logs a fatal message and throws, so callers must use getInstance.
		if (check.getAndSet(true)) {
			logWriter.fatal("MULTIPLE MANAGER CONSTRUCTION!");
			throw new IllegalStateException("multiple construction failure");
		}
		
		localCache = null;
	}
	
	public static TermManager getInstance () {
		return instance;
	}
	
	/**
	 * Get the Term cast to the right class
	 */
	public static Term getTerm (int a_id) {
		return instance.get(a_id);
	}


	public static DomainConceptManager getDomainConceptManager() {
		return getInstance();
	}

}
