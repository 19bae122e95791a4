-- Schema of fulldb.db3, the database that is provisioned onto the device's SD card under
-- CredenceFleetApp/Databases (the app opens it read-write and never creates it). CandidatePix is
-- also the table of each picture database under Databases/StudentPassport.
-- Column names are spelt as the code reads them: Android's cursors match them case-sensitively.
CREATE TABLE state (Id TEXT, State TEXT);
CREATE TABLE CustodianPoint (ID TEXT, Name TEXT, StateId TEXT);
CREATE TABLE Centre (Id TEXT, Center TEXT, CentreCode TEXT, CustodianPointId TEXT);
CREATE TABLE subjects (SubjectCode TEXT, Subject TEXT);
CREATE TABLE Paper (PaperCode TEXT, PaperName TEXT, PaperType TEXT, SubjectCode TEXT);
CREATE TABLE Candidates (Id TEXT, Candid TEXT, Name TEXT, ExamNum TEXT, Gender TEXT, Dob TEXT,
  Subject1 TEXT, Subject2 TEXT, Subject3 TEXT, Subject4 TEXT, Subject5 TEXT, Subject6 TEXT,
  Subject7 TEXT, Subject8 TEXT, Subject9 TEXT, Passport TEXT,
  LeftfingerPrint BLOB, RightfingerPrint BLOB);
CREATE TABLE CandidatePix (id INTEGER, Pix BLOB);
-- Attendance and Malpractice have no INTEGER PRIMARY KEY, so their queries' rowid keeps its name.
CREATE TABLE Attendance (Stateid TEXT, PaperCode TEXT, SubjectCode TEXT, ExamNumber TEXT,
  IsSubjectRegistered TEXT, Logdate TEXT, CentreCode TEXT, IsServerSynched INTEGER DEFAULT 0);
CREATE TABLE Malpractice (Examno TEXT, Offence TEXT, Invigilator TEXT, Detail TEXT,
  Centercode TEXT, EvidencePixUrl TEXT, PaperCode TEXT, Loggeddate TEXT, IsSync INTEGER DEFAULT 0);
CREATE TABLE offence (code TEXT, name TEXT);
CREATE TABLE DeviceTracker (DeviceId TEXT, IsDbAvail INTEGER, IsAppInstalled INTEGER,
  AppInstalledDate TEXT, DbAvailDate TEXT, Client TEXT, Version TEXT, SerialNumber TEXT,
  DbVersion TEXT);
-- One row only: SaveCurrentSyncDate updates it, startTimer parses it as "yyyy-MM-dd HH:mm:ss".
CREATE TABLE LastSynchDate (SyncDate TEXT);
INSERT INTO LastSynchDate (SyncDate) VALUES ('2000-01-01 00:00:00');
