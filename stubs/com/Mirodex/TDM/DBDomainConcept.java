package com.Mirodex.TDM;

import java.util.ArrayList;

/**
 * Replacement of the outside persistence framework com.Mirodex.TDM, which is not in this
 * repository: the base of the generated DB classes, the rows that the iBatis maps read and write.
 * Ids carry no class prefix here.
 */
public abstract class DBDomainConcept {

	public abstract DomainConcept asJava();

	public DomainConcept asJava(DomainConcept javaInstance) {
		return javaInstance;
	}

	/** The rows that stand for the concept: this one, which the subclass fills. */
	public ArrayList<DBDomainConcept> asDBConcepts(DomainConcept aDomainConcept) {
		ArrayList<DBDomainConcept> result = new ArrayList<DBDomainConcept>();
		result.add(this);
		return result;
	}

	public int asJavaId(int a_id) {
		return a_id;
	}

	public int mapId(DomainConcept aDomainConcept) {
		return aDomainConcept.id;
	}
}
