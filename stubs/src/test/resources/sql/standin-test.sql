-- Stands in for JBoss AS 4 (test): init-sql of a *-ds.xml; each statement ends with ";" at the end of a line.
CREATE TABLE IF NOT EXISTS standin_test (v varchar(10));
DELETE FROM standin_test;
INSERT INTO standin_test VALUES ('a;b');
