import cn.renvovel.util.AutoGeneratePojo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

// Writes one class per table of the database at args[0] (JDBC URL), as user args[1] with password args[2],
// under the working folder.
public class GeneratePojos {
    public static void main(String[] args) throws SQLException {
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args.length > 2 ? args[2] : "")) {
            AutoGeneratePojo.oneClickGeneration(connection);
        }
    }
}
