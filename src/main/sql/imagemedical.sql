CREATE DATABASE IF NOT EXISTS imagemedical;
USE imagemedical;

CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  FOLDER VARCHAR(255),
  PATNAME VARCHAR(64),
  PATID VARCHAR(64),
  PATBIRTH VARCHAR(8),
  STYDATE VARCHAR(8),
  STYTIME VARCHAR(16),
  ACCNO VARCHAR(16),
  STYDESC VARCHAR(64),
  THEDATE VARCHAR(8),
  THETIME VARCHAR(16),
  PRIORITY INT NOT NULL DEFAULT 0,
  STATUS INT NOT NULL DEFAULT 0,
  Dcstudy_D VARCHAR(3) NOT NULL DEFAULT 'no'
);
CREATE TABLE IF NOT EXISTS Dcobject (
  SOPIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  STYIUID VARCHAR(64) NOT NULL,
  FNAME VARCHAR(255),
  SERIUID VARCHAR(64),
  SOPCLUID VARCHAR(64),
  MODALITY VARCHAR(16),
  SERDESC VARCHAR(64),
  ACQDATE VARCHAR(8),
  ACQTIME VARCHAR(16),
  SCHDATE VARCHAR(8),
  SCHTIME VARCHAR(16),
  IMGDATE VARCHAR(8),
  IMGTIME VARCHAR(16),
  ICRDATE VARCHAR(8),
  ICRTIME VARCHAR(16),
  REQPROC VARCHAR(64),
  SIZE VARCHAR(16),
  RCVDATE VARCHAR(8),
  RCVTIME VARCHAR(6),
  Dcobject_D VARCHAR(3) NOT NULL DEFAULT 'no',
  INDEX (STYIUID)
);
CREATE TABLE IF NOT EXISTS Dcreport (
  SOPIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  SRCSTUDY VARCHAR(64) NOT NULL,
  INDEX (SRCSTUDY)
);

-- The field catalogue: a field's id (colid), its column DBNAME in table TBL, its TYPE ('C' text,
-- 'N' number), its name UINAME, where an import reads its value: a DICOM tag "gggg,eeee" or a
-- custom field (a path of tags through sequences), a field with neither being computed by
-- DicomFile; and for a calculated field its SQL expression SQLEXPR with the colids DEPENDS it reads.
CREATE TABLE IF NOT EXISTS Fields (
  COLID CHAR(4) NOT NULL PRIMARY KEY,
  DBNAME VARCHAR(64) NOT NULL,
  TBL VARCHAR(32) NOT NULL,
  TYPE CHAR(1) NOT NULL DEFAULT 'C',
  UINAME VARCHAR(64),
  DICOMTAG VARCHAR(9) NOT NULL DEFAULT '',
  CUSTOMFIELD VARCHAR(128),
  SQLEXPR VARCHAR(255),
  DEPENDS VARCHAR(64)
);
INSERT IGNORE INTO Fields (COLID, DBNAME, TBL, TYPE, UINAME, DICOMTAG, CUSTOMFIELD) VALUES
  ('STUI', 'STYIUID', 'Dcstudy', 'C', 'Study UID', '0020,000d', NULL),
  ('PNAM', 'PATNAME', 'Dcstudy', 'C', 'Patient name', '0010,0010', NULL),
  ('PTID', 'PATID', 'Dcstudy', 'C', 'Patient ID', '0010,0020', NULL),
  ('PBIR', 'PATBIRTH', 'Dcstudy', 'C', 'Birth date', '0010,0030', NULL),
  ('SDAT', 'STYDATE', 'Dcstudy', 'C', 'Study date', '0008,0020', NULL),
  ('STIM', 'STYTIME', 'Dcstudy', 'C', 'Study time', '0008,0030', NULL),
  ('ACCN', 'ACCNO', 'Dcstudy', 'C', 'Accession number', '0008,0050', NULL),
  ('SDSC', 'STYDESC', 'Dcstudy', 'C', 'Study description', '0008,1030', NULL),
  ('TDAT', 'THEDATE', 'Dcstudy', 'C', 'Date', '', NULL),
  ('TTIM', 'THETIME', 'Dcstudy', 'C', 'Time', '', NULL),
  ('SOUI', 'SOPIUID', 'Dcobject', 'C', 'SOP instance UID', '0008,0018', NULL),
  ('OSTU', 'STYIUID', 'Dcobject', 'C', 'Study UID of the object', '0020,000d', NULL),
  ('SYUI', 'SERIUID', 'Dcobject', 'C', 'Series UID', '0020,000e', NULL),
  ('SOCL', 'SOPCLUID', 'Dcobject', 'C', 'SOP class', '0008,0016', NULL),
  ('MODA', 'MODALITY', 'Dcobject', 'C', 'Modality', '0008,0060', NULL),
  ('SEDS', 'SERDESC', 'Dcobject', 'C', 'Series description', '0008,103e', NULL),
  ('ADAT', 'ACQDATE', 'Dcobject', 'C', 'Acquisition date', '0008,0022', NULL),
  ('ATIM', 'ACQTIME', 'Dcobject', 'C', 'Acquisition time', '0008,0032', NULL),
  ('SCDT', 'SCHDATE', 'Dcobject', 'C', 'Scheduled date', '0040,0002', NULL),
  ('SCTM', 'SCHTIME', 'Dcobject', 'C', 'Scheduled time', '0040,0003', NULL),
  ('IDAT', 'IMGDATE', 'Dcobject', 'C', 'Image date', '0008,0023', NULL),
  ('ITIM', 'IMGTIME', 'Dcobject', 'C', 'Image time', '0008,0033', NULL),
  ('CDAT', 'ICRDATE', 'Dcobject', 'C', 'Creation date', '0008,0012', NULL),
  ('CTIM', 'ICRTIME', 'Dcobject', 'C', 'Creation time', '0008,0013', NULL),
  ('RQPD', 'REQPROC', 'Dcobject', 'C', 'Requested procedure', '', '0040,0275/0032,1060'),
  ('SIZE', 'SIZE', 'Dcobject', 'N', 'Size', '', NULL),
  ('RDAT', 'RCVDATE', 'Dcobject', 'C', 'Received date', '', NULL),
  ('RTIM', 'RCVTIME', 'Dcobject', 'C', 'Received time', '', NULL),
  ('PRST', 'PRIORITY', 'Dcstudy', 'N', 'Priority', '', NULL),
  ('STAT', 'STATUS', 'Dcstudy', 'N', 'Status', '', NULL);
INSERT IGNORE INTO Fields (COLID, DBNAME, TBL, TYPE, UINAME, SQLEXPR, DEPENDS) VALUES
  ('NOBJ', 'NUMOBJ', 'Dcstudy', 'N', 'Number of objects',
   '(select count(*) from Dcobject o where o.STYIUID=Dcstudy.STYIUID and o.Dcobject_D != ''yes'')', 'STUI');

-- An addendum to a report: its SOP instance UID and its status (CREATED, APPROVED).
CREATE TABLE IF NOT EXISTS addendum (
  sopiuid VARCHAR(64) NOT NULL PRIMARY KEY,
  statid VARCHAR(16) NOT NULL DEFAULT 'CREATED'
);
INSERT IGNORE INTO Fields (COLID, DBNAME, TBL, TYPE, UINAME) VALUES
  ('ASOP', 'sopiuid', 'addendum', 'C', 'Addendum UID'),
  ('ASTA', 'statid', 'addendum', 'C', 'Addendum status');

-- The services of the devices (QR_P: query/retrieve, ARtv: auto-retrieve).
CREATE TABLE IF NOT EXISTS Devserv (
  DEVICE VARCHAR(64) NOT NULL,
  SERVICE VARCHAR(16) NOT NULL,
  PRIMARY KEY (DEVICE, SERVICE)
);
-- The addresses of the devices and servers, and the most rows a query of each gives.
CREATE TABLE IF NOT EXISTS Device (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  AETITLE VARCHAR(16),
  HOST VARCHAR(255),
  PORT INT,
  QRLIMIT INT NOT NULL DEFAULT 1000
);
-- The other servers whose archive lists are merged (TYPE C or P), with their address.
CREATE TABLE IF NOT EXISTS Target (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  TYPE CHAR(1) NOT NULL,
  URL VARCHAR(255)
);
INSERT IGNORE INTO Fields (COLID, DBNAME, TBL, TYPE, UINAME) VALUES
  ('RSRC', 'RSRC', 'archive', 'C', 'Source');
