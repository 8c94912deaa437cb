/*
 * Generates one Java bean source file per table of the database behind a given JDBC connection,
 * using MySQL's SHOW TABLES and SHOW COLUMNS statements. A static initializer fixes the output
 * directory and package name once, from the working directory, an optional config.properties on
 * the classpath and whether a pom.xml is present. oneClickGeneration then reads each table's
 * columns and writes a package line, a class header, private fields and getter/setter pairs in
 * column order. typeConversion maps column types to Java types, with isPacking choosing wrapper or
 * primitive numeric types, and names are turned into camel case.
 */
package cn.renvovel.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class AutoGeneratePojo {
    private static final String SEPARATOR = File.separator;
    private static final String LINE_BREAK = System.lineSeparator();
    private static final String FILE_TYPE = ".java";
    /**
     * Starts as the working directory and is replaced in the static block by the output directory;
     * oneClickGeneration uses its length to reset its path builder.
     */
    private static String path;
    private static String packageName;
    /**
     * True only when config.properties sets isPacking to exactly "true"; it makes numeric, year
     * and bit(1) columns map to wrapper types.
     */
    private static boolean isPacking;



    static {
        // user.dir is the directory the JVM was started in, so output lands under the project that
        // runs this class.
        path = System.getProperty("user.dir");
        // 工作目录的长度, 包名从其后查找
        int workDirLength = path.length();
        Properties prop = new Properties();
        InputStream resourceAsStream = AutoGeneratePojo.class.getClassLoader().getResourceAsStream("config.properties");
        String diyPath = "";
        // Only a pom.xml directly in the working directory selects the Maven layout src/main/java.
        boolean isMaven = new File(path + SEPARATOR + "pom.xml").exists();
        boolean isDiyPath = false;
        isPacking = false;
        if (Objects.nonNull(resourceAsStream)) {
            // 文件存在, 进行读取
            try (InputStream in = resourceAsStream) {
                prop.load(in);
            } catch (IOException e) {
                // A failed read is only printed; if diyPath or isPacking were not loaded, the
                // fallbacks below give the pojo directory and primitive types.
                e.printStackTrace();
            }
            diyPath = prop.getProperty("diyPath");
            String packing = prop.getProperty("isPacking");

            // A missing or empty diyPath falls back to the pojo directory.
            isDiyPath = diyPath != null && diyPath.length() != 0;
            isPacking =  Objects.equals(packing, "true");


        }
        // 构建保存路径
        if (isMaven) {
            path = path + SEPARATOR + "src" + SEPARATOR + "main"+
                    SEPARATOR + "java" + SEPARATOR + (isDiyPath ? diyPath : "pojo");
            // Searching for "java" only after the working directory keeps a "java" inside the
            // working directory's own path from matching; +5 skips "java" and one separator, so
            // .../src/main/java/pojo gives package pojo, and a diyPath of com/demo/model gives
            // com.demo.model when the separator is /.
            packageName = path.substring(path.indexOf("java", workDirLength) + 5).replace(SEPARATOR, ".");
        }else {
            path = path + SEPARATOR + "src" + SEPARATOR + (isDiyPath ? diyPath: "pojo");
            // +4 skips "src" plus its separator in the same way.
            packageName = path.substring(path.indexOf("src", workDirLength) + 4).replace(SEPARATOR, ".");
        }


    }




    public static void oneClickGeneration(Connection connection) {
        System.out.println("正在生成中...请稍等");
        File file = new File(path);
        if (!file.exists()) {
            // 如果路径不存在, 就创建路径
            file.mkdirs();
        }
        // 获取所有表名
        List<String> allTables = getTables(connection);
        // 创建一个 StringBuilder 对象, 用于拼接文件
        StringBuilder pathBuilder = new StringBuilder(path);
        // If getTables returned null after an SQLException, requireNonNull throws
        // NullPointerException here and no file is written.
        for (String tableName : Objects.requireNonNull(allTables)) {

            // 表名首字母大写, 下划线变驼峰
            String className = UnderscoreToCamelCase(Capitalize(tableName));

            // 创建 JavaBean 存放路径
            pathBuilder.append(SEPARATOR).append(className).append(FILE_TYPE);

            File pojoFile = new File(pathBuilder.toString());

            // 如果文件已经存在,直接覆盖
            if (!pojoFile.exists()) {
                try {
                    // A failed creation is only printed; the FileWriter below opens the path
                    // either way, so an unwritable path surfaces there as an UncheckedIOException.
                    pojoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // FileWriter truncates an existing file, which is how an earlier bean with the same
            // name gets overwritten.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(pojoFile))) {
                // 1. 加入包名
                bw.append("package ").append(packageName).append(";").append(LINE_BREAK).
                        append(LINE_BREAK);

                // 2. 加载类头
                bw.append("public class ").append(className).append("{").append(LINE_BREAK).flush();

                // 3. 加载类属性 , 类型和字段转换
                Set<Map.Entry<String, String>> entrySet = Objects.requireNonNull(getTypeAndFields(connection, tableName)).entrySet();
                // The same entry set drives both fields and accessors, so they come out in the
                // table's column order, which the LinkedHashMap keeps.
                generateField(bw, entrySet);
                // 空出一行
                bw.append(LINE_BREAK);

                // 4. 加载 get, set 方法
                generateGetSet(bw, entrySet);

                // 5. 加载末尾
                bw.append("}").flush();

            } catch (IOException e) {
                // 写入失败时停止生成, 不再报告生成完毕
                throw new UncheckedIOException(e);
            }

            // Cuts the builder back to the bare directory so the next file name is not appended
            // after this one, e.g. .../pojo/User.java returns to .../pojo.
            pathBuilder.delete(path.length(), pathBuilder.length());

        }
        System.out.println("生成完毕!");
    }

    // 获取数据库下的所有表
    private static List<String> getTables(Connection conn) {
        // SHOW TABLES returns a single column holding each table name of the connection's current
        // database.
        String sql = "show tables";
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()
        ) {
            List<String> tables = new ArrayList<>();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            return tables;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            // Null signals failure to the caller, which turns it into a NullPointerException
            // through requireNonNull.
            return null;
        }
    }

    // 获取字段属性 (字段名 -> 类型)
    private static HashMap<String, String> getTypeAndFields(Connection conn, String tableName) {
        // Doubling backticks keeps a table name that contains ` inside the quoted identifier.
        String sql = "show columns from `" + tableName.replace("`", "``") + "`";

        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()

        ) {
            // Column 1 of SHOW COLUMNS is the field name and column 2 its full type text, such as
            // varchar(255) or bigint(20) unsigned; a duplicate name would replace the earlier
            // entry.
            HashMap<String, String> typeOfDataAndField = new LinkedHashMap<>();
            while (rs.next()) {
                typeOfDataAndField.put(rs.getString(1), rs.getString(2));
            }
            return typeOfDataAndField;

        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return null;
        }

    }

    // 类属性生成
    private static void generateField(BufferedWriter bw, Set<Map.Entry<String, String>> entrySet) throws IOException {
        for (Map.Entry<String, String> typeAndFieldsEntry : entrySet ) {

            String type = typeAndFieldsEntry.getValue();

            String field = typeAndFieldsEntry.getKey();

            // Each column becomes a tab-indented private declaration, e.g. create_time of type
            // datetime becomes private java.util.Date createTime;.
            bw.append("\t").append("private ").append(typeConversion(type)).append(" ")
                    .append(UnderscoreToCamelCase(field)).append(";").append(LINE_BREAK).flush();
        }

    }

    // get 和 set 生成
    private static void generateGetSet(BufferedWriter bw, Set<Map.Entry<String, String>> entrySet) throws IOException {
        for (Map.Entry<String, String> typeAndFieldsEntry : entrySet ) {

            String type = typeAndFieldsEntry.getValue();
            // 类型转换
            final String conversionType = typeConversion(type);

            String field = UnderscoreToCamelCase(typeAndFieldsEntry.getKey());

            // The capitalized camel-case name builds the accessor names, e.g. user_name gives
            // getUserName and setUserName.
            String capitalizeField = Capitalize(field);

            // get 方法
            bw.append("\t").append("public ").append(conversionType).append(" get").
                    append(capitalizeField).append("() ").append("{").append(LINE_BREAK).
                    append("\t\t").append("return ").append(field).append(";").append(LINE_BREAK).
                    append("\t").append("}").append(LINE_BREAK).
                    flush();

            bw.append(LINE_BREAK);

            // set 方法
            bw.append("\t").append("public void set").append(capitalizeField).append("(").
                    append(conversionType).append(" ").append(field).append(") {").append(LINE_BREAK).
                    append("\t\t").append("this.").append(field).append(" = ").append(field).append(";").
                    append(LINE_BREAK).append("\t").append("}").append(LINE_BREAK).flush();


            bw.append(LINE_BREAK);

        }


    }

    // 大写首字母
    private static String Capitalize(String s) {
        char[] chars = s.toCharArray();
        // An empty string has no chars[0], so this throws ArrayIndexOutOfBoundsException; a name
        // ending in an underscore reaches that case through UnderscoreToCamelCase.
        chars[0] = Character.toUpperCase(chars[0]);
        return String.valueOf(chars);
    }

    // 字段类型转换
    private static String typeConversion(String type){
        // enum 和 set 的取值可能含有 "int" 等字样, 直接转为 String
        if (type.startsWith("enum") || type.startsWith("set")) {
            return "String";
        }
        // 区分包装类型
        if (isPacking) {
            // "bigint" must be tested before "int" because it contains "int". tinyint and smallint
            // also become int.
            // year 也转为 int, bit(1) 转为 boolean
            type = type.contains("bigint") ? "Long" : type.contains("int") ? "Integer" : type.contains("double") ? "Double" :
                    type.contains("float") ? "Float" : type.startsWith("year") ? "Integer" : type.equals("bit(1)") ? "Boolean" : type;
        }else {
            // Trace: tinyint(1) contains int and becomes int, while bit(8) is not bit(1), passes
            // through unchanged and becomes byte[] in the final step.
            type = type.contains("bigint") ? "long" : type.contains("int") ? "int" : type.contains("double") ? "double" :
                    type.contains("float") ? "float" : type.startsWith("year") ? "int" : type.equals("bit(1)") ? "boolean" : type;

        }
        // "varchar" already contains "char" and "datetime" contains "date", so those extra checks
        // never change the result.
        // Date, BigDecimal and Time are written with their packages, as the generated class has no
        // import lines; "time" is tested after datetime and timestamp.
        return type.contains("char") || type.contains("varchar") || type.contains("text") || type.contains("json") ? "String" :
                (type.contains("datetime") || type.contains("date") || type.contains("timestamp")) ? "java.util.Date" :
                        type.contains("decimal") ? "java.math.BigDecimal" : type.contains("time") ? "java.sql.Time" :
                                type.contains("blob") || type.contains("binary") || type.contains("bit") ? "byte[]" : type;
    }

    // 下划线 变 驼峰
    private static String UnderscoreToCamelCase(String field){
        if (field.contains("_")) {
            int i = field.indexOf("_");
            // Each call handles the first underscore and recurses on the capitalized rest, e.g.
            // user_first_name becomes user + First + Name = userFirstName.
            return field.substring(0, i).concat(UnderscoreToCamelCase(Capitalize(field.substring(i + 1))));
        }
        return field;

    }
}
