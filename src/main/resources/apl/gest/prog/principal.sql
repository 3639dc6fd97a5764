-- Tables of the main database (the one that the login opens): the companies, the company years that
-- have a database (<main>_<year>_<company>), who may open each one, and the groups of companies.
CREATE TABLE EMPRESAS (
  CODIGO       INTEGER NOT NULL,
  NOMBRE       CHAR(40) NOT NULL,
  DNICIF       CHAR(20),
  CODPAIS      CHAR(2),
  DOMICILIO    CHAR(40),
  DOMICILIO2   CHAR(40),
  CPOSTAL      CHAR(8),
  POBLACION    CHAR(40),
  PROVINCIA    CHAR(40),
  TELEFONOS    CHAR(40),
  FACETIPO     CHAR(1),
  TRIBCONFIG   INTEGER,
  TRIBFECHA    DATE,
  SIIAUTO      BIT,
  SIIDIAS      INTEGER,
  VRFTNUMINS   CHAR(40),
  VRFTFECHAFIN DATE,
  TBAIALTA     CHAR(200),
  TBAIBAJA     CHAR(200),
  TBAIQR       CHAR(200),
  TBAIEPILROE  CHAR(10),
  PRIMARY KEY (CODIGO));
CREATE TABLE BDDATOS (
  EMPRESA      INTEGER NOT NULL,
  ANYO         INTEGER NOT NULL,
  PRIMARY KEY (EMPRESA,ANYO));
CREATE TABLE ACCESOS (
  USUARIO      CHAR(20) NOT NULL,
  EMPRESA      INTEGER NOT NULL,
  ANYO         INTEGER NOT NULL,
  PRIMARY KEY (USUARIO,EMPRESA,ANYO),
  INDEX (EMPRESA,ANYO,USUARIO));
-- The program's settings of each user (SYS.USERS holds the login): menu profile, 2FA, company
-- search and access to the new years (USER_ADMIN writes them, CompanyCopier reads EACCESO).
CREATE TABLE USUARIOS (
  USUARIO      CHAR(40) NOT NULL,
  MENPERMISO   INTEGER,
  PERMISO2FA   BIT,
  EBUSQUEDA    BIT,
  EACCESO      BIT,
  PRIMARY KEY (USUARIO));
-- The menu profiles that the users window offers; each year keeps its programs (MENLINEAS), and
-- FRM_MENPERMISOS keeps the code and name of each here.
CREATE TABLE MENPERMISOS (
  CODIGO       INTEGER NOT NULL,
  NOMBRE       CHAR(40),
  PRIMARY KEY (CODIGO));
CREATE TABLE GEMPRESAS (
  CODIGO       INTEGER NOT NULL,
  NOMBRE       CHAR(30) NOT NULL,
  PRIMARY KEY (CODIGO));
CREATE TABLE GEMPRESASEMP (
  GRUPO        INTEGER NOT NULL,
  EMPRESA      INTEGER NOT NULL,
  PRIMARY KEY (GRUPO,EMPRESA),
  FOREIGN KEY (GRUPO) REFERENCES GEMPRESAS ON DELETE CASCADE,
  FOREIGN KEY (EMPRESA) REFERENCES EMPRESAS ON DELETE CASCADE);
-- The version of the program's databases: a company's year copied to another company takes it, as
-- its new database has the newest schema (CompanyCopier).
-- Its row goes last: the engine creates tables only while no row is pending.
CREATE TABLE VERSION (
  CODIGO       INTEGER NOT NULL,
  NOMBRE       CHAR(40) NOT NULL,
  PRIMARY KEY (CODIGO));
INSERT INTO VERSION (CODIGO,NOMBRE) VALUES (1,'8.6.9_01');
