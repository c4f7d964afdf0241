-- Schema of the database MirodexOntologyServer (MariaDB); table names as the code's SQL names them.
CREATE TABLE IF NOT EXISTS TERM (
  id INT NOT NULL PRIMARY KEY,
  simpleName VARCHAR(255),
  URI VARCHAR(1024),
  uriProbability DOUBLE,
  KEY simpleNameIndex (simpleName),
  KEY uriIndex (URI(255))
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS RELATION (
  id INT NOT NULL PRIMARY KEY,
  term1 INT,
  relation INT,
  term2 INT,
  KEY tripleIndex (term1, relation, term2)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS LexicalForm (
  id INT NOT NULL PRIMARY KEY,
  termId INT,
  form VARCHAR(255),
  pmi DOUBLE,
  sfGivenUri DOUBLE,
  KEY formIndex (form)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
