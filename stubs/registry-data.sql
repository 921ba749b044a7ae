-- Sample data of the registry database, loaded once when it is created.
-- Realm IBS; users alice, bob and "CN=carol, O=Eltetia" (the subject of src/test/resources/carol.pem),
-- whose passwords are alice-pwd, bob-pwd and carol-pwd; groups admins and tellers.
INSERT INTO REALMS ("realm", "description", "pwdMaxFailure", "pwdInHistory", "whenCreated")
	VALUES ('IBS', 'SAMPLE REALM', 3, 2, CURRENT_TIMESTAMP);

INSERT INTO DIRUSERS ("uid", "name", "displayName", "userPassword", "realm", "pwdLockout") VALUES
	('alice', 'alice', 'Alice Smith', '{SHA}CEs+GI5Q/8LVy5weByEFM3Ha9iM=', 'IBS', 0),
	('bob', 'bob', NULL, '{SHA}BwQxvDfeT8osdFcoSHiR23gmiWM=', 'IBS', 0),
	('CN=carol, O=Eltetia', 'CN=carol, O=Eltetia', 'Carol', '{SHA}B9S+zn/pgddb/ICfL1i36lIFQBI=', 'IBS', 0);

INSERT INTO DIRGROUPS VALUES ('admins', 'Administrators'), ('tellers', 'Tellers');

INSERT INTO CNTRLBTH VALUES ('alice', 'admins'), ('alice', 'tellers'), ('bob', 'tellers');
