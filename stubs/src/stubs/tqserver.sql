-- Schema and seed data of the TQServer stand-in: the tables that the library's SQL names.
-- The ADMINISTRATOR's password is "admin", stored as ManagePassword.Encode gives it.
CREATE TABLE TQAccounts (LoginID VARCHAR(64) PRIMARY KEY, Password VARCHAR(256), FullName VARCHAR(128),
  Level1 VARCHAR(64), Level2 VARCHAR(64), Level3 VARCHAR(64), StartDate VARCHAR(10), AdminFlag VARCHAR(1),
  LastProductUsed VARCHAR(16));
-- A name may repeat: each value of a level is a row named Level<n>Value.
CREATE TABLE TQServerProperties (PropertyName VARCHAR(64), PropertyValue VARCHAR(256));
CREATE TABLE TQLicences (Licence VARCHAR(64) PRIMARY KEY, DateInserted VARCHAR(10));
CREATE TABLE TQProductsAndCourses (ShortProduct VARCHAR(16), ShortCourse VARCHAR(16), Title VARCHAR(128),
  LongProduct VARCHAR(128), PRIMARY KEY (ShortProduct, ShortCourse));
CREATE TABLE KBKBDSummary (LoginID VARCHAR(64) PRIMARY KEY, Password VARCHAR(256), FullName VARCHAR(128),
  Level1 VARCHAR(64), Level2 VARCHAR(64), Level3 VARCHAR(64), StartDate VARCHAR(10), AdminFlag VARCHAR(1),
  PBUFlag VARCHAR(1) DEFAULT '0');
CREATE TABLE KBKBDCourseVisibility (LoginID VARCHAR(64) PRIMARY KEY, Flag VARCHAR(1));
CREATE TABLE JKBKBDESummary (LoginID VARCHAR(64) PRIMARY KEY, Password VARCHAR(256), FullName VARCHAR(128),
  Level1 VARCHAR(64), Level2 VARCHAR(64), Level3 VARCHAR(64), StartDate VARCHAR(10), AdminFlag VARCHAR(1),
  PBUFlag VARCHAR(1) DEFAULT '0');
CREATE TABLE JKBKBDECourseVisibility (LoginID VARCHAR(64) PRIMARY KEY, Flag VARCHAR(1));

INSERT INTO TQAccounts (LoginID, Password, FullName, StartDate, AdminFlag, LastProductUsed)
  VALUES ('ADMINISTRATOR', '61646D696E', 'Administrator', '2026-01-01', '1', 'NONE');
INSERT INTO TQServerProperties (PropertyName, PropertyValue) VALUES
  ('AllowCreate', 'true'), ('RequirePassword', 'true'), ('NumberOfLevels', '1'), ('Level1Name', 'Class'),
  ('Level1Value', 'Class A'), ('Level1Value', 'Class B'), ('NumberOfLicencedProducts', '0'), ('IsTQUSB', 'false');
INSERT INTO TQProductsAndCourses (ShortProduct, ShortCourse, Title, LongProduct) VALUES
  ('KB', 'KBD', 'Keyboarding course', 'Keyboarding'),
  ('JKB', 'KBDE', 'Keyboarding course for Japanese keyboards', 'Japanese Keyboarding');
INSERT INTO KBKBDCourseVisibility (LoginID, Flag) VALUES ('default', '1');
INSERT INTO JKBKBDECourseVisibility (LoginID, Flag) VALUES ('default', '1');
