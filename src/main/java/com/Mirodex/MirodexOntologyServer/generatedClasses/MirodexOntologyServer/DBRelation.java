/*
 * Holds the term1, term2, relation and id of a Relation and copies them in both directions.
 * asJava() reuses the Relation that RelationManager has cached under asJavaId(id), or creates one,
 * and then sets its fields. asDBConcepts and mapDBConceptsForUpdate copy a Relation's fields back
 * into this object, storing its id through mapId.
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
public class DBRelation extends DBDomainConcept {
	private static final Logger logWriter=Logger.getLogger(DBRelation.class.getName());
	HashMap<String,Value> queryCache=null;
	int term1;
	int term2;
	int id;
	int relation;

	public int getTerm1() {
		return term1;
	}
	
	public int getTerm2() {
		return term2;
	}
	
	public int getId() {
		return id;
	}
	
	public int getRelation() {
		return relation;
	}
		
	public void setTerm1(int a_term1) {
		term1=a_term1;
	}
	
	public void setTerm2(int a_term2) {
		term2=a_term2;
	}
	
	public void setId(int a_id) {
		id=a_id;
	}

	public void setRelation(int a_relation) {
		relation=a_relation;
	}

	@Override
	public Relation asJava() {
		// On a cache hit, asJava(javaInstance) overwrites the fields of the Relation already held,
		// so every caller sharing that instance sees the database values.
		Relation javaInstance=RelationManager.getInstance().peekInCache(asJavaId(getId()));
		if (javaInstance==null) {
			javaInstance=new Relation(true);
		}
		return asJava(javaInstance);
	}

	@Override
	public Relation asJava(DomainConcept javaInstance) {
		Relation castInstance=(Relation)javaInstance;
		super.asJava(castInstance);
		// The database id is handed over through stripIdClassPrefix rather than copied as is.
		castInstance.setId(javaInstance.stripIdClassPrefix(id));
		castInstance.setTerm1(term1);
		castInstance.setTerm2(term2);
		castInstance.setRelation(relation);
		return castInstance;
	}
	
	/** Return a Collection of DBDomainConcept objects. */
	@Override
	public ArrayList<DBDomainConcept> asDBConcepts(DomainConcept aDomainConcept) {
		Relation aRelation=(Relation)aDomainConcept;
		// The list built by the superclass is returned as is; only the three int fields and the id
		// are filled here.
		ArrayList<DBDomainConcept> result=super.asDBConcepts(aRelation);
		setId(mapId(aRelation));
		term1=aRelation.getTerm1();
		term2=aRelation.getTerm2();
		relation=aRelation.getRelation();
		return result;
	}

	/** Return a Collection of DBDomainConcept objects to be changed. */
	public ArrayList<DBDomainConcept> mapDBConceptsForUpdate(DomainConcept aDomainConcept) {
		Relation aRelation=(Relation)aDomainConcept;
		ArrayList<DBDomainConcept> result=new ArrayList<DBDomainConcept>();
		setId(mapId(aRelation));
		term1=aRelation.getTerm1();
		term2=aRelation.getTerm2();
		relation=aRelation.getRelation();
		return result;
	}
}
