-- Sample data of the core database, loaded once when it is created: its own memberships,
-- which the registry reads instead of its own CNTRLBTH when "core" is configured.
INSERT INTO CNTRLBTH VALUES ('bob', 'admins'), ('bob', 'tellers'), ('CN=carol, O=Eltetia', 'tellers');
