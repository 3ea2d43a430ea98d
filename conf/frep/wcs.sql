-- FREP database (frep_role=server, frep_database_address=jdbc:clickhouse://host:port?compress=0): the tables the
-- database writers fill, in the column order of their inserts. Load with clickhouse-client --multiquery < wcs.sql
CREATE DATABASE IF NOT EXISTS wcs;
CREATE TABLE IF NOT EXISTS wcs.conndr (nodeId String, date DateTime, sessionId String, status Nullable(String),
    info Nullable(String), duration Nullable(Int32)) ENGINE = Log;
CREATE TABLE IF NOT EXISTS wcs.sdr (nodeId String, date DateTime, sessionId String, mediaProvider String, name String,
    mediaSessionId String, duration Nullable(Int32), status Nullable(String), info Nullable(String), type Nullable(String),
    subscribers Nullable(Int32), audioLost Nullable(Int16), audioRate Nullable(Int32), audioCodec Nullable(String),
    videoWidth Nullable(Int16), videoHeight Nullable(Int16), videoPLI Nullable(Int16), videoNack Nullable(Int16),
    videoRate Nullable(Int32), videoFPS Nullable(Int16), videoBframes Nullable(Int16), videoCodec Nullable(String),
    localSdp Nullable(String), remoteSdp Nullable(String)) ENGINE = Log;
CREATE TABLE IF NOT EXISTS wcs.cdn (nodeId String, date DateTime, ts Int64, srcNodeId String, dstNodeId String,
    messageName String, payload String) ENGINE = Log;
-- Remote event logger (rels_enabled=true, rels_database_address=jdbc:clickhouse://host:port?compress=0): its tables in the
-- address's database; eventType holds the event enum's ordinal (SchemaMigrationScript prints the Enum8 form).
CREATE TABLE IF NOT EXISTS StreamEvent (timestamp Int64, ip String, sessionId String, mediaSessionId String,
    streamName String, eventType Int8, eventPayload String) ENGINE = Log;
CREATE TABLE IF NOT EXISTS ConnectionEvent (timestamp Int64, ip String, sessionId String, eventType Int8,
    eventPayload String) ENGINE = Log;
CREATE TABLE IF NOT EXISTS CDNEvent (timestamp Int64, ip String, sessionId String, eventType Int8,
    eventPayload String) ENGINE = Log;
