-- Tables of the user registry. Column names are quoted as the registry quotes them.

CREATE TABLE REALMS (
	"realm" VARCHAR(64) NOT NULL PRIMARY KEY,
	"description" VARCHAR(255),
	"shadowExpireAge" INTEGER,
	"shadowInactive" INTEGER,
	"pwdMaxAge" BIGINT,
	"pwdMinAge" BIGINT,
	"pwdExpireWarning" INTEGER,
	"pwdFailureCountInterval" INTEGER,
	"pwdInHistory" INTEGER,
	"pwdMaxFailure" INTEGER,
	"pwdMinLength" INTEGER,
	"pwdCheckQuality" INTEGER,
	"pwdCheckMinLetters" INTEGER,
	"pwdCheckMaxLetters" INTEGER,
	"pwdCheckMinNumbers" INTEGER,
	"pwdCheckMaxNumbers" INTEGER,
	"pwdCheckMinSpecialChars" INTEGER,
	"pwdCheckMaxSpecialChars" INTEGER,
	"pwdCheckRepeatedChars" INTEGER,
	"whenCreated" TIMESTAMP,
	"whenUpdated" TIMESTAMP
);

CREATE TABLE DIRUSERS (
	"uid" VARCHAR(255) NOT NULL PRIMARY KEY,
	"name" VARCHAR(255),
	"displayName" VARCHAR(255),
	"userPassword" VARCHAR(255),
	"realm" VARCHAR(64),
	"pwdAllowUserChange" INTEGER,
	"pwdLockout" INTEGER,
	"pwdLockoutDuration" INTEGER,
	"pwdMustChange" INTEGER,
	"pwdReset" INTEGER,
	"pwdAccountLockedTime" TIMESTAMP DEFAULT TIMESTAMP '1970-01-01 00:00:00',
	"pwdFailureTime" TIMESTAMP,
	"pwdChangedTime" TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	"ipHostName" VARCHAR(255),
	"ipHostNumber" VARCHAR(64),
	"roles" VARCHAR(255),
	"whenUpdated" TIMESTAMP
);

CREATE TABLE DIRGROUPS (
	"gid" VARCHAR(255) NOT NULL PRIMARY KEY,
	"displayName" VARCHAR(255)
);

CREATE TABLE CNTRLBTH (
	"BTHUSR" VARCHAR(255) NOT NULL,
	"BTHGRP" VARCHAR(255) NOT NULL
);

-- pwdHistory is 1 on a failed access
CREATE TABLE HISTACCESS (
	"uid" VARCHAR(255) NOT NULL,
	"ipHostName" VARCHAR(255),
	"ipHostNumber" VARCHAR(64),
	"whenAccessed" TIMESTAMP,
	"pwdHistory" INTEGER,
	"userSessionId" VARCHAR(255)
);

CREATE TABLE HISTPASSWD (
	"uid" VARCHAR(255) NOT NULL,
	"userPassword" VARCHAR(255),
	"whenChanged" TIMESTAMP
);
