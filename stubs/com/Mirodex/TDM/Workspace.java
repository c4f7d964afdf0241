package com.Mirodex.TDM;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

/**
 * Replacement of the outside persistence framework com.Mirodex.TDM, which is not in this
 * repository: holds the package of the generated classes, the iBatis configuration found beside
 * the ontology file (SqlMapConfig.xml, with its maps in maps/), the default data source and the
 * class loader of the generated classes. The code generators are stand-ins: the generated classes
 * are kept in src/main/java, the schema in src/sql and the maps in src/sqlmaps/maps.
 */
public class Workspace {

	private static final Logger logWriter = Logger.getLogger(Workspace.class.getName());

	static Workspace currentWorkspace = null;

	String packageName;
	File configDirectory;
	SqlMapClient sqlMapClient;
	IBatisConceptSource defaultDataSource;
	ClassLoader classLoader;

	public void init(String ontologyFile, String a_packageName) {
		packageName = a_packageName;
		configDirectory = new File(ontologyFile).getAbsoluteFile().getParentFile();
	}

	/** Stand-in: the generated classes are kept in src/main/java; no file is written. */
	public ArrayList<File> generateJava(String a_packageName, File destDirectory) {
		logWriter.info("generateJava is a stand-in: the generated classes are kept in src/main/java");
		return new ArrayList<File>();
	}

	/** Stand-in: the build compiles the generated classes. */
	public void compileJavaClassFiles(ArrayList<File> javaFiles) {
		logWriter.info("compileJavaClassFiles is a stand-in: the build compiles the generated classes");
	}

	/** Stand-in: the schema is kept in src/sql. */
	public void generateDBSchema(File destDirectory) {
		logWriter.info("generateDBSchema is a stand-in: the schema is kept in src/sql");
	}

	/** Stand-in: the maps are kept in src/sqlmaps/maps. */
	public void generateIBatisFiles(String a_packageName, File destDirectory) {
		logWriter.info("generateIBatisFiles is a stand-in: the maps are kept in src/sqlmaps/maps");
	}

	/** Reads SqlMapConfig.xml beside the ontology file; its maps are named relative to that folder. */
	public SqlMapClient loadIBatisConfig() {
		Properties properties = new Properties();
		properties.setProperty("sqlmaps", configDirectory.toURI().toString());
		try (Reader reader = new FileReader(new File(configDirectory, "SqlMapConfig.xml"))) {
			sqlMapClient = SqlMapClientBuilder.buildSqlMapClient(reader, properties);
			logWriter.info("iBatis configuration loaded from " + configDirectory);
		} catch (IOException e) {
			logWriter.error("Error reading the iBatis configuration in " + configDirectory, e);
		}
		return sqlMapClient;
	}

	public SqlMapClient getSqlMapClient() {
		return sqlMapClient;
	}

	public void setDefaultDataSource(IBatisConceptSource dataSource) {
		defaultDataSource = dataSource;
	}

	public IBatisConceptSource getDefaultDataSource() {
		return defaultDataSource;
	}

	public void setClassLoader(ClassLoader loader) {
		classLoader = loader;
	}

	ClassLoader getClassLoader() {
		return classLoader;
	}

	String getPackageName() {
		return packageName;
	}

	/** Makes the workspace the one that the concepts' static code uses. */
	public static void setCurrentWorkspace(Workspace workspace) {
		currentWorkspace = workspace;
		DomainConcept.workspace = workspace;
	}

	public static Workspace getCurrentWorkspace() {
		return currentWorkspace;
	}
}
