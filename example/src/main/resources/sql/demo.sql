-- Tabele aplikacji przykładowej demo (PostgreSQL). Każde polecenie kończy się średnikiem na końcu wiersza.

-- Sekwencja identyfikatorów (jtc/demo.sqx: sekwencja demo_id, funkcja demo_nastepny_id)
CREATE SEQUENCE IF NOT EXISTS demo_seq START WITH 1000;

CREATE OR REPLACE FUNCTION demo_nastepny_id() RETURNS integer AS 'SELECT CAST(nextval(''demo_seq'') AS integer)' LANGUAGE sql;

-- Użytkownicy, role i komputery (DemoSecurityBean); hasła jako PBKDF2WithHmacSHA256 "iteracje:sól:skrót" (szesnastkowo)
CREATE TABLE IF NOT EXISTS demo_uzytkownik (
	id integer PRIMARY KEY,
	login varchar(50) NOT NULL UNIQUE,
	haslo varchar(128) NOT NULL,
	imie varchar(50),
	nazwisko varchar(50)
);

-- bazy z dawnym zapisem (SHA-256, varchar(64)): kolumna poszerzana, hasła startowe w dawnym zapisie zastępowane
ALTER TABLE demo_uzytkownik ALTER COLUMN haslo TYPE varchar(128);

INSERT INTO demo_uzytkownik VALUES (1, 'admin', '600000:03e75cb7590f49c5bfef34f322e5f2fd:dd0360d1edbdea929241f04a1dbb3d342df1bc5c325b9ebec50be4310dd6c53d', 'Anna', 'Administratorska')
	ON CONFLICT (login) DO UPDATE SET haslo = EXCLUDED.haslo WHERE demo_uzytkownik.haslo = encode(sha256(CAST('admin1' AS bytea)), 'hex');
INSERT INTO demo_uzytkownik VALUES (2, 'jan', '600000:19be5791260a41dc29ad88a6d7558a9d:a9defb0a0e4247706a47240034de74445f225bfc32763fa58f4e1fe25c7b91f8', 'Jan', 'Kowalski')
	ON CONFLICT (login) DO UPDATE SET haslo = EXCLUDED.haslo WHERE demo_uzytkownik.haslo = encode(sha256(CAST('jan123' AS bytea)), 'hex');

CREATE TABLE IF NOT EXISTS demo_rola_uzytkownika (
	login varchar(50) NOT NULL REFERENCES demo_uzytkownik (login),
	rola varchar(50) NOT NULL,
	PRIMARY KEY (login, rola)
);

INSERT INTO demo_rola_uzytkownika VALUES ('admin', 'ADMINISTRATOR') ON CONFLICT DO NOTHING;
INSERT INTO demo_rola_uzytkownika VALUES ('admin', 'UZYTKOWNIK') ON CONFLICT DO NOTHING;
INSERT INTO demo_rola_uzytkownika VALUES ('jan', 'UZYTKOWNIK') ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS demo_komputer (
	id integer PRIMARY KEY,
	nazwa varchar(100) NOT NULL UNIQUE,
	opis varchar(200)
);

INSERT INTO demo_komputer VALUES (1, 'localhost', 'Komputer demonstracyjny') ON CONFLICT DO NOTHING;

-- Ślad operacji użytkowników (DemoTraceBean)
CREATE TABLE IF NOT EXISTS demo_slad (
	id serial PRIMARY KEY,
	czas timestamp NOT NULL DEFAULT now(),
	login varchar(50),
	operacja varchar(20) NOT NULL,
	opis text
);

-- Słownik kategorii (DemoDictionaryBean) i produkty (zbiór danych jtc/produkty.dsx, raport jtc/cennik.rpx)
CREATE TABLE IF NOT EXISTS demo_kategoria (
	id integer PRIMARY KEY,
	nazwa varchar(100) NOT NULL
);

INSERT INTO demo_kategoria VALUES (1, 'Pieczywo') ON CONFLICT DO NOTHING;
INSERT INTO demo_kategoria VALUES (2, 'Nabiał') ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS demo_produkt (
	id integer PRIMARY KEY,
	nazwa varchar(100) NOT NULL,
	cena numeric(10,2) NOT NULL,
	id_kategorii integer REFERENCES demo_kategoria
);

INSERT INTO demo_produkt VALUES (1, 'Chleb', 4.50, 1) ON CONFLICT DO NOTHING;
INSERT INTO demo_produkt VALUES (2, 'Bułka', 0.80, 1) ON CONFLICT DO NOTHING;
INSERT INTO demo_produkt VALUES (3, 'Mleko', 3.20, 2) ON CONFLICT DO NOTHING;
INSERT INTO demo_produkt VALUES (4, 'Ser żółty', 24.90, 2) ON CONFLICT DO NOTHING;

-- Drzewo kategorii (zbiór danych jtc/kategorie.dsx, UPLOADTREE): id_nadrzednej wskazuje kategorię nadrzędną
ALTER TABLE demo_kategoria ADD COLUMN IF NOT EXISTS id_nadrzednej integer REFERENCES demo_kategoria;
INSERT INTO demo_kategoria (id, nazwa, id_nadrzednej) VALUES (3, 'Sery', 2) ON CONFLICT DO NOTHING;

-- Kod produktu z autonumeru demo_kod_produktu (P/rok/numer, numeracja od 1 w każdym roku), pobieranego przez klienta przed zapisem
ALTER TABLE demo_produkt ADD COLUMN IF NOT EXISTS kod varchar(20);
INSERT INTO ad_def_autonumeru (id_ad_def_autonumeru, nazwa, format, argumenty_formatu, tryb_inicjacji, wartosc_maksymalna)
	SELECT COALESCE(MAX(id_ad_def_autonumeru), 0) + 1, 'demo_kod_produktu', 'P/%2$tY/%1$04d', '<AUTO>,<DATE>', '<ROK>', 9999 FROM ad_def_autonumeru ON CONFLICT DO NOTHING;
INSERT INTO ad_def_elementu (id_ad_def_autonumeru, nazwa, znacznik, typ_elementu)
	SELECT id_ad_def_autonumeru, 'data', '<DATE>', 'data' FROM ad_def_autonumeru WHERE nazwa = 'demo_kod_produktu' ON CONFLICT DO NOTHING;

-- Stan procesów (DemoProcessStateBean)
CREATE TABLE IF NOT EXISTS demo_proces (
	id integer PRIMARY KEY,
	nazwa varchar(100) NOT NULL,
	login varchar(50),
	id_uzytkownika integer,
	status varchar(40) NOT NULL,
	postep integer NOT NULL DEFAULT 0,
	plik_logu varchar(500)
);
