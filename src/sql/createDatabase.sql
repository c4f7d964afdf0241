-- One-time setup, as root: the database MirodexOntologyServer and its user (see SqlMapConfig.xml).
CREATE DATABASE IF NOT EXISTS MirodexOntologyServer DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'mirodex'@'localhost' IDENTIFIED BY 'mirodex';
CREATE USER IF NOT EXISTS 'mirodex'@'127.0.0.1' IDENTIFIED BY 'mirodex';
GRANT ALL PRIVILEGES ON MirodexOntologyServer.* TO 'mirodex'@'localhost';
GRANT ALL PRIVILEGES ON MirodexOntologyServer.* TO 'mirodex'@'127.0.0.1';
