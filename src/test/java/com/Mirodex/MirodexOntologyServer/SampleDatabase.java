package com.Mirodex.MirodexOntologyServer;

import com.Mirodex.TDM.Workspace;
import com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer.LexicalForm;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * The tests' database: emptied, then loaded with the sample files by the loaders' mains.
 */
public class SampleDatabase {

	static Connection conn = null;

	static Connection connection() throws SQLException {
		if (conn == null) {
			Workspace workspace = new Workspace();
			workspace.init("src/sqlmaps/MirodexOntologyServer.owl", "com.Mirodex.MirodexOntologyServer.generatedClasses.MirodexOntologyServer");
			conn = workspace.loadIBatisConfig().getDataSource().getConnection();
			conn.setAutoCommit(true);
		}
		return conn;
	}

	public static void empty() throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			stmt.execute("TRUNCATE TABLE TERM");
			stmt.execute("TRUNCATE TABLE RELATION");
			stmt.execute("TRUNCATE TABLE LexicalForm");
		}
	}

	/** Empties the database and loads relations, labels and lexicalizations, as the README runs them. */
	public static void load() throws SQLException {
		empty();
		LoadRelations.main(new String[] {"-file", "src/test/resources/relations.nt"});
		LoadLabels.main(new String[] {"-file", "src/test/resources/labels.nt"});
		LexicalForm.main(new String[] {"-file", "src/test/resources/lexicalizations.nt"});
	}

	/** The first column of the first row the query gives, as a string; null for no row. */
	public static String query(String sql) throws SQLException {
		try (Statement stmt = connection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Collects what is logged from now on. */
	public static StringWriter captureLog() {
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
		return log;
	}
}
