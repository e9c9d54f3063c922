/*
 * Checks the export modes that write SQL files out of object definitions. Exports from JSON and
 * from CSV run through the grabit command line and go under a target folder, one file per object
 * at database/schema/name.sql. Generic and Snowflake exports write numbered name_sqlfile_N.sql
 * files next to each script. The run helper checks the exit status before any file is read, so a
 * wrong status is reported with the whole log.
 */
package com.evriro.grabit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evriro.grabit.controller.FxScreens;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LineageResultHandlerTest {

    @TempDir
    Path tmp;

    private String run(int exitCode, String... args) throws Exception {
        // The working directory is the current one; every output path is passed in absolute form.
        String output = FxScreens.grabit(Path.of("").toAbsolutePath(), args);
        assertTrue(output.endsWith("exit status " + exitCode), output);
        return output;
    }

    private String read(Path path) throws Exception {
        return Files.readString(path);
    }

    @Test
    void jsonExportWritesEachQuerySourceUnderDatabaseAndSchema() throws Exception {
        Path json = tmp.resolve("shop.json");
        Files.writeString(json, "{\"dialect\":\"mysql\",\"queries\":["
                + "{\"database\":\"shop\",\"schema\":\"sales\",\"name\":\"v_orders\",\"type\":\"view\","
                + "\"sourceCode\":\"create view v_orders as\\nselect id from orders\"},"
                + "{\"database\":\"shop\",\"schema\":\"hr\",\"name\":\"p_raise\",\"type\":\"procedure\","
                + "\"sourceCode\":\"create procedure p_raise() begin update staff set pay = pay + 1; end\"},"
                + "{\"database\":\"shop\",\"schema\":\"hr\",\"name\":\"p_empty\",\"type\":\"procedure\",\"sourceCode\":\"\"}]}");
        Path out = tmp.resolve("out");
        // This run is expected to end with status 1 while still writing the two objects that have
        // source code.
        String log = run(1, "-e", json.toString(), "--targetDir", out.toString());

        // The file path comes from database, schema and name, so v_orders lands at
        // shop/sales/v_orders.sql, and the escaped \n in the JSON becomes a real line break.
        assertEquals("create view v_orders as\nselect id from orders", read(out.resolve("shop/sales/v_orders.sql")), log);
        assertEquals("create procedure p_raise() begin update staff set pay = pay + 1; end",
                read(out.resolve("shop/hr/p_raise.sql")));
        // The entry with empty sourceCode gets no file, only a log message.
        assertFalse(Files.exists(out.resolve("shop/hr/p_empty.sql")));
        assertTrue(log.contains("p_empty has no source code"), log);
    }

    @Test
    void missingJsonFileEndsWithItsMessage() throws Exception {
        String log = run(1, "-e", tmp.resolve("none.json").toString());
        assertTrue(log.contains("the json file does not exist."), log);
    }

    @Test
    void csvExportReadsColumnsByCsvFormatAndMultiLineQuotedCode() throws Exception {
        Path csv = tmp.resolve("objects.csv");
        // csvFormat 123564: the code is in column 6, the notes in column 4; ' encloses, \ escapes.
        Files.writeString(csv, "database,schema,name,notes,type,code\n"
                + "shop,sales,v_orders,n1,view,'create view v_orders as\nselect \\'a,b\\' as x from orders'\n"
                + "shop,hr,f_pay,n2,function,create function f_pay() returns int return 1\n");
        Path out = tmp.resolve("out");
        // Quote and escape characters are given explicitly, and this run must end with status 0.
        String log = run(0, "-e", "--csv", csv.toString(), "--csvFormat", "123564", "--targetDir", out.toString(),
                "--objectCodeEncloseChar", "'", "--objectCodeEscapeChar", "\\");

        // Trace: the enclosing quotes are dropped, \' becomes ', the comma inside stays in the
        // field, and the line break inside the quotes stays in the code.
        assertEquals("create view v_orders as\nselect 'a,b' as x from orders", read(out.resolve("shop/sales/v_orders.sql")), log);
        assertEquals("create function f_pay() returns int return 1", read(out.resolve("shop/hr/f_pay.sql")));
    }

    @Test
    void genericExportTakesTheParsableSqlBetweenBackticks() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("scripts"));
        String script = "# statements of the nightly load, each between backticks\n"
                + "STATEMENTS = \"\"\"\n"
                + "`insert into sales.totals select id, amount from sales.orders`\n"
                + "`refresh the dashboard afterwards`\n"
                + "`create view sales.v_big as select id from sales.orders where amount > 100`\n"
                + "\"\"\"\n";
        Files.writeString(dir.resolve("load.py"), script);
        // Generic mode with a mysql dialect on a folder; this run is expected to end with status
        // 1.
        String log = run(1, "-e", "--generic", "-t", "mysql", dir.toString());

        // The plain-English backtick line is not written, and numbering has no gap, so the view's
        // statement is _1 and there is no _2.
        assertEquals("insert into sales.totals select id, amount from sales.orders",
                read(dir.resolve("load_sqlfile_0.sql")), log);
        assertEquals("create view sales.v_big as select id from sales.orders where amount > 100",
                read(dir.resolve("load_sqlfile_1.sql")));
        assertFalse(Files.exists(dir.resolve("load_sqlfile_2.sql")));
        // In generic mode the script itself is left unchanged.
        assertEquals(script, read(dir.resolve("load.py")));
    }

    @Test
    void snowflakeFolderSplitsAScriptIntoItsSqlStrings() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("snow"));
        // One triple-quoted string, one string with two statements, and one string that is not
        // SQL.
        Files.writeString(dir.resolve("job.py"), "import snowflake.connector\n"
                + "q1 = \"\"\"insert into sales.totals\nselect id, amount from sales.orders\"\"\"\n"
                + "q2 = \"create view sales.v_ids as select id from sales.orders; select 1\"\n"
                + "greeting = \"hello there\"\n");
        // A file without an extension is scanned as well.
        Files.writeString(dir.resolve("nightly"), "run(\"select id from sales.orders\")\n");

        assertTrue(new SnowflakeFileHandler().handler(dir.toString()));

        assertEquals("insert into sales.totals\nselect id, amount from sales.orders", read(dir.resolve("job_sqlfile_0.sql")));
        // The string holding two statements is split at the semicolon into two files, _1 and _2;
        // greeting yields none.
        assertEquals("create view sales.v_ids as select id from sales.orders", read(dir.resolve("job_sqlfile_1.sql")));
        assertEquals("select 1", read(dir.resolve("job_sqlfile_2.sql")));
        assertFalse(Files.exists(dir.resolve("job_sqlfile_3.sql")));
        // The Snowflake handler removes the script once its SQL has been written out.
        assertFalse(Files.exists(dir.resolve("job.py")));
        assertEquals("select id from sales.orders", read(dir.resolve("nightly_sqlfile_0.sql")));
    }
}
