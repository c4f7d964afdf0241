/*
 * Holds the simpleName, URI, uriProbability and id of a Term and copies them in both directions.
 * asJava() reuses the Term that TermManager has cached under asJavaId(id), or builds one with new
 * Term(true), and then copies every field into it. asDBConcepts and mapDBConceptsForUpdate read a
 * Term's getters into this object.
 */
package com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer;

import com.Mirodex.TDM.DBDomainConcept;
import com.Mirodex.TDM.DomainConcept;
import com.Mirodex.TDM.Value;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** Generated Db Concept class
    Contains those attributes that are in the associated database table.
*/
public class DBTerm extends DBDomainConcept {
	private static final Logger logWriter=Logger.getLogger(DBTerm.class.getName());
	HashMap<String,Value> queryCache=null;
	String simpleName;
	String URI;
	int id;
	double uriProbability;

	public String getSimpleName() {
		return simpleName;
	}
	
	public String getURI() {
		return URI;
	}
	
	public int getId() {
		return id;
	}
	
	public double getUriProbability() {
		return uriProbability;
	}
		
	public void setSimpleName(String a_simpleName) {
		simpleName=a_simpleName;
	}
	
	public void setURI(String a_URI) {
		
		URI=a_URI;
	}
	
	public void setId(int a_id) {
		id=a_id;
	}

	public void setUriProbability(double a_uriProbability) {
		uriProbability=a_uriProbability;
	}

	@Override
	public Term asJava() {
		Term javaInstance=TermManager.getInstance().peekInCache(asJavaId(getId()));
		if (javaInstance==null) {
			// No cached Term exists, so a fresh one is built; the asJava overload below fills its
			// fields.
			javaInstance=new Term(true);
		}
		return asJava(javaInstance);
	}

	@Override
	public Term asJava(DomainConcept javaInstance) {
		Term castInstance=(Term)javaInstance;
		super.asJava(castInstance);
		// The id passes through stripIdClassPrefix before it reaches the Term; the string and
		// double fields are copied unchanged.
		castInstance.setId(javaInstance.stripIdClassPrefix(id));
		castInstance.setSimpleName(simpleName);
		castInstance.setURI(URI);
		castInstance.setUriProbability(uriProbability);
		return castInstance;
	}
	
	/** Return a Collection of DBDomainConcept objects. */
	@Override
	public ArrayList<DBDomainConcept> asDBConcepts(DomainConcept aDomainConcept) {
		Term aTerm=(Term)aDomainConcept;
		ArrayList<DBDomainConcept> result=super.asDBConcepts(aTerm);
		setId(mapId(aTerm));
		simpleName=aTerm.getSimpleName();
		URI=aTerm.getURI();
		uriProbability=aTerm.getUriProbability();
		return result;
	}

	/** Return a Collection of DBDomainConcept objects to be changed. */
	public ArrayList<DBDomainConcept> mapDBConceptsForUpdate(DomainConcept aDomainConcept) {
		Term aTerm=(Term)aDomainConcept;
		// A new empty list is returned here, not the superclass result, so the changed values are
		// carried only by this object's fields.
		ArrayList<DBDomainConcept> result=new ArrayList<DBDomainConcept>();
		setId(mapId(aTerm));
		simpleName=aTerm.getSimpleName();
		URI=aTerm.getURI();
		uriProbability=aTerm.getUriProbability();
		return result;
	}
}
