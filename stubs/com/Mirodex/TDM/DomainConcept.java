package com.Mirodex.TDM;

import com.ibatis.sqlmap.client.SqlMapClient;

/**
 * Replacement of the outside persistence framework com.Mirodex.TDM, which is not in this
 * repository: the base of every generated concept (Term, Relation, LexicalForm).
 */
public abstract class DomainConcept {

	/** The workspace the static code of the concepts reads; set by Workspace.setCurrentWorkspace. */
	public static Workspace workspace = null;
	public static SqlMapClient sqlMap = null;

	protected int id;

	/**
	 * @param a_workspace may be null: a manager builds its NULLVALUE before any workspace exists
	 * @param fromDB whether the concept is read from the database
	 */
	public DomainConcept(Workspace a_workspace, boolean fromDB) {
	}

	/** Ids carry no class prefix here: the concept's own id is given back. */
	public int stripIdClassPrefix(int a_id) {
		return a_id;
	}
}
