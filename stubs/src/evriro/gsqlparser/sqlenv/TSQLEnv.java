// Stand-in for the SQL parser library's SQL environment (evriro.gsqlparser): per-vendor collation
// switches, one slot per EDbVendor constant.
package evriro.gsqlparser.sqlenv;

import evriro.gsqlparser.EDbVendor;

public class TSQLEnv {
    public static boolean[] defaultCollationCaseSensitive = new boolean[EDbVendor.values().length];
    public static boolean[] tableCollationCaseSensitive = new boolean[EDbVendor.values().length];
}
