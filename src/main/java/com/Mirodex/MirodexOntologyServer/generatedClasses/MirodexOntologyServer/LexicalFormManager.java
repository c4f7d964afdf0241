package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.DomainConceptManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages LexicalForm instances as a single shared instance. Constructing it a second time throws.
 */
public class LexicalFormManager extends DomainConceptManager<LexicalForm> {


protected static final AtomicBoolean check = new AtomicBoolean(false);

protected static final LexicalFormManager instance = new LexicalFormManager();


	/**
	 * Constructor
	 */
	public LexicalFormManager() {
		this.managedClass = LexicalForm.class;
		
		NULLVALUE = new LexicalForm(false);
		// getAndSet flips the static flag on the first construction, so any later call to the
		// public constructor throws. NULLVALUE is assigned before this check, so a rejected
		// constructor call has still built one LexicalForm.
		if (check.getAndSet(true)) {
			logWriter.fatal("MULTIPLE MANAGER CONSTRUCTION!");
			throw new IllegalStateException("multiple construction failure");
		};
		
	}


	/**
	 * Obtain the one and only manager instance.
	 * 
	 * @return the LexicalFormManager instance
	 */
	public static LexicalFormManager getInstance() {
		return instance;
	}

	/**
	 * Obtain the LexicalForm with the specified id, or return null.
	 * 
	 * @param id the key value of the instance to be returned
	 * @return a LexicalForm or NULL
	 */
	public static LexicalForm getLexicalForm(int id) {
		return getInstance().get(id);
	}
	
	
	/**
	 * Obtain the one and only manager instance as a DomainConceptManager.
	 */
	public static DomainConceptManager getDomainConceptManager() {
		return getInstance();
	}

}
