/*
 * Holds the pmi, termId, sfGivenUri, id and form of a LexicalForm and copies them in both
 * directions. asJava() reuses the LexicalForm that LexicalFormManager has cached under the
 * prefixed id, or builds a new one, and then overwrites its fields. asDBConcepts and
 * mapDBConceptsForUpdate copy a LexicalForm's fields into this object, storing its id through
 * mapId.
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
public class DBLexicalForm extends DBDomainConcept {
	private static final Logger logWriter=Logger.getLogger(DBLexicalForm.class.getName());
	HashMap<String,Value> queryCache=null;
	double pmi;
	int termId;
	double sfGivenUri;
	int id;
	String form;

	public double getPmi() {
		return pmi;
	}
	
	public int getTermId() {
		return termId;
	}
	
	public double getSfGivenUri() {
		return sfGivenUri;
	}
	
	public int getId() {
		return id;
	}
		
	public String getForm() {
		return form;
	}
	
	public void setPmi(double a_pmi) {
		pmi=a_pmi;
	}
	
	public void setTermId(int a_termId) {
		termId=a_termId;
	}
	
	public void setSfGivenUri(double a_sfGivenUri) {
		sfGivenUri=a_sfGivenUri;
	}
		
	public void setId(int a_id) {
		id=a_id;
	}

	public void setForm(String a_form) {
		form=a_form;
	}

	@Override
	public LexicalForm asJava() {
		// asJavaId turns the stored id into the cache key, so a form that is already loaded is
		// updated in place rather than duplicated.
		LexicalForm javaInstance=LexicalFormManager.getInstance().peekInCache(asJavaId(getId()));
		if (javaInstance==null) {
			javaInstance=new LexicalForm(true);
		}
		return asJava(javaInstance);
	}

	@Override
	public LexicalForm asJava(DomainConcept javaInstance) {
		LexicalForm castInstance=(LexicalForm)javaInstance;
		super.asJava(castInstance);
		// The Java side gets the id through stripIdClassPrefix, while the cache lookup above uses
		// asJavaId.
		castInstance.setId(javaInstance.stripIdClassPrefix(id));
		castInstance.setPmi(pmi);
		castInstance.setTermId(termId);
		castInstance.setSfGivenUri(sfGivenUri);
		castInstance.setForm(form);
		return castInstance;
	}
	
	/** Return a Collection of DBDomainConcept objects. */
	@Override
	public ArrayList<DBDomainConcept> asDBConcepts(DomainConcept aDomainConcept) {
		LexicalForm aLexicalForm=(LexicalForm)aDomainConcept;
		// The superclass list is returned unchanged; this call only adds the LexicalForm's own
		// fields to this object.
		ArrayList<DBDomainConcept> result=super.asDBConcepts(aLexicalForm);
		setId(mapId(aLexicalForm));
		pmi=aLexicalForm.getPmi();
		termId=aLexicalForm.getTermId();
		sfGivenUri=aLexicalForm.getSfGivenUri();
		form=aLexicalForm.getForm();
		return result;
	}

	/** Return a Collection of DBDomainConcept objects to be changed. */
	public ArrayList<DBDomainConcept> mapDBConceptsForUpdate(DomainConcept aDomainConcept) {
		LexicalForm aLexicalForm=(LexicalForm)aDomainConcept;
		// Unlike asDBConcepts, this method does not consult the superclass, so the returned list
		// is always empty and the update data lives in this object's fields.
		ArrayList<DBDomainConcept> result=new ArrayList<DBDomainConcept>();
		setId(mapId(aLexicalForm));
		pmi=aLexicalForm.getPmi();
		termId=aLexicalForm.getTermId();
		sfGivenUri=aLexicalForm.getSfGivenUri();
		form=aLexicalForm.getForm();
		return result;
	}
}
