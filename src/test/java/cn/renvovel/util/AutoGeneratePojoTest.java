/*
 * Tests AutoGeneratePojo.oneClickGeneration against a live MariaDB server, checking that it writes
 * one Java source per table of the connected catalog. Class setup rebuilds a scratch database with
 * two tables of varied column types. Teardown drops that database and closes the single static
 * connection that every test shares. Each test makes a temporary working folder, sometimes holding
 * a pom.xml or passing config text, then runs generation through generate. It reads the sources
 * back and checks their folder, package line and the field declarations that fields extracts.
 */
package cn.renvovel.util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Runs AutoGeneratePojo against a real MariaDB: -Ddb.url, -Ddb.user and -Ddb.password point it at another server.
public class AutoGeneratePojoTest {
    /**
     * Setup drops this database before creating it, so a copy left by an aborted run never blocks
     * creation; teardown drops it again.
     */
    private static final String DATABASE = "auto_generate_pojo_test";
    private static Connection connection;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void createTables() throws SQLException {
        // The URL only has to reach the server, since setCatalog below switches the connection to
        // the scratch database.
        connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test"),
                System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("drop database if exists " + DATABASE);
            stmt.execute("create database " + DATABASE);
            // After the catalog switch, the unqualified tables below and the tables the generator
            // sees belong to the scratch database, not to the one named in the URL.
            connection.setCatalog(DATABASE);
            // Column order here is the field order the assertions expect, with names in snake case
            // that the tests read back as camel case.
            stmt.execute("create table user_info (id bigint, user_name varchar(32), age int, balance decimal(10,2),"
                    + " created_at datetime, score double, ratio float, nick char(8), is_vip tinyint, active bit(1))");
            stmt.execute("create table order_item (order_id int, total_price decimal(10,2), paid_on date, updated_at timestamp,"
                    + " note text, photo blob, extra json, start_time time, flags bit(8), status enum('paint','print'), made_in year)");
        }
    }

    @AfterClass
    public static void dropDatabase() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("drop database " + DATABASE);
        }
        // The connection is closed only after the drop, because that statement runs on it.
        connection.close();
    }

    // The class fixes its folder, package and isPacking when it loads, so each run loads it afresh, with user.dir
    // at workDir and, unless config is null, a config.properties holding config on its classpath.
    private void generate(File workDir, String config) throws Exception {
        File configDir = temp.newFolder();
        if (config != null) {
            Files.write(new File(configDir, "config.properties").toPath(), config.getBytes(StandardCharsets.UTF_8));
        }
        // This location holds the bytecode AutoGeneratePojo was already loaded from, so the fresh
        // loader defines the same class again.
        URL classes = AutoGeneratePojo.class.getProtectionDomain().getCodeSource().getLocation();
        String userDir = System.getProperty("user.dir");
        // This must come before loadClass below. The finally block restores the old value so a
        // failing run cannot leave later tests pointed at its folder.
        System.setProperty("user.dir", workDir.getPath());
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes, configDir.toURI().toURL()},
                ClassLoader.getSystemClassLoader().getParent())) {
            Method method = loader.loadClass(AutoGeneratePojo.class.getName()).getMethod("oneClickGeneration", Connection.class);
            // The receiver is null because oneClickGeneration is static; a failure inside it
            // surfaces as an InvocationTargetException.
            method.invoke(null, connection);
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // "type name" of each field, in the order the class declares them.
    private static List<String> fields(String source) {
        List<String> fields = new ArrayList<>();
        // A field line counts only if it starts with exactly one tab and "private ". Its last
        // character is dropped, so "\tprivate long id;" gives "long id".
        for (String line : source.split(System.lineSeparator())) {
            if (line.startsWith("\tprivate ")) {
                fields.add(line.substring("\tprivate ".length(), line.length() - 1));
            }
        }
        return fields;
    }

    @Test
    public void mavenLayoutWritesPojoPackageWithMappedFieldsInColumnOrder() throws Exception {
        // With a pom.xml in the folder, the files are expected under src/main/java/pojo.
        File workDir = temp.newFolder("javademo");
        assertTrue(new File(workDir, "pom.xml").createNewFile());
        generate(workDir, null);

        File userInfoFile = new File(workDir, "src/main/java/pojo/UserInfo.java");
        File orderItemFile = new File(workDir, "src/main/java/pojo/OrderItem.java");
        String userInfo = read(userInfoFile);
        String orderItem = read(orderItemFile);
        assertTrue(userInfo.startsWith("package pojo;"));
        assertTrue(orderItem.startsWith("package pojo;"));
        List<String> userInfoFields = fields(userInfo);
        assertEquals(Arrays.asList("long id", "String userName", "int age", "java.math.BigDecimal balance",
                "java.util.Date createdAt", "double score", "float ratio", "String nick", "int isVip", "boolean active"), userInfoFields);
        assertEquals(Arrays.asList("int orderId", "java.math.BigDecimal totalPrice", "java.util.Date paidOn",
                "java.util.Date updatedAt", "String note", "byte[] photo", "String extra", "java.sql.Time startTime",
                "byte[] flags", "String status", "int madeIn"), fields(orderItem));
        // The compiler returns 0 only if both sources compile. The null streams send its
        // diagnostics to the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", temp.newFolder().getPath(),
                userInfoFile.getPath(), orderItemFile.getPath()));
        for (String field : userInfoFields) {
            String[] typeAndName = field.split(" ");
            String type = typeAndName[0];
            String name = typeAndName[1];
            // For example, "String userName" gives UserName, so the source must hold getUserName()
            // and setUserName(String userName).
            String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            assertTrue(field, userInfo.contains("public " + type + " get" + capitalized + "() {"));
            assertTrue(field, userInfo.contains("public void set" + capitalized + "(" + type + " " + name + ") {"));
        }
    }

    @Test
    public void plainLayoutWritesUnderDiyPath() throws Exception {
        File workDir = temp.newFolder("srcdemo");
        // With no pom.xml, files go under src, and the slashes of diyPath turn into dots in the
        // package: com/demo/pojo gives package com.demo.pojo.
        generate(workDir, "diyPath=com/demo/pojo");

        for (String className : Arrays.asList("UserInfo", "OrderItem")) {
            String source = read(new File(workDir, "src/com/demo/pojo/" + className + ".java"));
            assertTrue(source.startsWith("package com.demo.pojo;"));
        }
        // This shows the plain layout creates no Maven folders.
        assertFalse(new File(workDir, "src/main").exists());
    }

    @Test
    public void isPackingTrueGivesWrapperTypes() throws Exception {
        File workDir = temp.newFolder();
        // Columns that map to primitives come out as wrappers, while BigDecimal, Date and String
        // fields stay the same.
        generate(workDir, "isPacking=true");

        assertEquals(Arrays.asList("Long id", "String userName", "Integer age", "java.math.BigDecimal balance",
                "java.util.Date createdAt", "Double score", "Float ratio", "String nick", "Integer isVip", "Boolean active"),
                fields(read(new File(workDir, "src/pojo/UserInfo.java"))));
    }

    @Test
    public void emptyDiyPathAndOtherIsPackingFallBackToPojoAndPrimitives() throws Exception {
        File workDir = temp.newFolder();
        // An empty diyPath falls back to pojo. The upper-case TRUE does not turn on wrappers,
        // which the field long id confirms.
        generate(workDir, "diyPath=\nisPacking=TRUE");

        String userInfo = read(new File(workDir, "src/pojo/UserInfo.java"));
        assertTrue(userInfo.startsWith("package pojo;"));
        assertEquals("long id", fields(userInfo).get(0));
    }

    @Test
    public void secondRunReplacesEarlierFile() throws Exception {
        File workDir = temp.newFolder();
        File orderItem = new File(workDir, "src/pojo/OrderItem.java");
        generate(workDir, null);
        String first = read(orderItem);
        generate(workDir, null);

        // Equal content after the second run shows the file is replaced with the same text, not
        // appended to, and the run does not fail on the existing file.
        assertEquals(first, read(orderItem));
    }
}
