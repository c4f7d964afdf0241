/*
 * Generates the ontology's code base from the OWL file in a fixed order: a workspace is
 * initialized from the OWL file and target package, then Java classes are generated and compiled,
 * the database schema is written, and the iBatis map files are written. The iBatis config is then
 * loaded into a concept data source, and the class loader of the generated Term class is set on
 * the workspace.
 */
package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.TDM.IBatisConceptSource;
import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.Term;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.File;
import java.util.ArrayList;

public class InstantiateOntology
{
    
    public static void main(String[] args)
    {

	Workspace workspace;
	workspace = new Workspace();

	workspace.init("src/sqlmaps/MirodexOntologyServer.owl",
		       "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");

	File destDirectory;
	// JAVA
	destDirectory = new File("src/com/Mirodex/MirodexOntologyServer/generatedClasses/MirodexOntologyServer");
	// generateJava returns the source files it wrote, and that same list is what gets compiled on
	// the next line.
	ArrayList<File> javaFiles = workspace.generateJava("com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer", destDirectory);
	workspace.compileJavaClassFiles(javaFiles);

	// SQL
	destDirectory = new File("src/sql/");
	workspace.generateDBSchema(destDirectory);

	destDirectory = new File(System.getProperty("user.dir") + "/src/sqlmaps/maps/");
	workspace.generateIBatisFiles("com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer", destDirectory);

	SqlMapClient sqlMap = workspace.loadIBatisConfig();
	workspace.setDefaultDataSource(new IBatisConceptSource(sqlMap, workspace));

	workspace.setClassLoader(Term.class.getClassLoader());
    }
}
