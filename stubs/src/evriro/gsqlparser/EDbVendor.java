// Stand-in for the SQL parser library's vendor enum (evriro.gsqlparser): one constant per database
// the program names, spelled "dbv" + name.
package evriro.gsqlparser;

public enum EDbVendor {
    dbvansi,
    dbvathena,
    dbvazuresql,
    dbvbigquery,
    dbvcouchbase,
    dbvdatabricks,
    dbvdb2,
    dbvgeneric,
    dbvgreenplum,
    dbvhana,
    dbvhive,
    dbvimpala,
    dbvinformix,
    dbvmdx,
    dbvmssql,
    dbvmysql,
    dbvnetezza,
    dbvopenedge,
    dbvoracle,
    dbvpostgresql,
    dbvpresto,
    dbvredshift,
    dbvsnowflake,
    dbvsparksql,
    dbvsybase,
    dbvteradata,
    dbvvertica
}
