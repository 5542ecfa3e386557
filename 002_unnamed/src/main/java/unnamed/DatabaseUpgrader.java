package unnamed;

import com.alsara.jchat.AppConfig;

import org.apache.log4j.Logger;

/**
 * Brings an existing schema up to date by probing for each column or table and adding it only when
 * the probe fails, so running it again on a current schema changes nothing.
 */
public class DatabaseUpgrader
{
    private static Logger logger = Logger.getLogger(DatabaseUpgrader.class);


    // Each probe query fails when its column or table is missing; the catch block then adds it
    // using the SQL dialect of the configured database.
    public static void updateDatabaseSchema(DbOperator db)
    {
        // One probe covers six columns. If any one is missing, all six ALTERs are attempted. Those
        // already present fail and are only logged, which is why each ALTER has its own try block.
        try
        {
            // The query only has to compile against the table; an empty result for id 1 still
            // counts as success.
            String sql = "SELECT browser,operating_system,resolution,ref_url,keyword,search_engine FROM visitor_access_log WHERE id = 1";
            db.prepare(sql);
            db.executeQuery();
        }
        catch (Exception error)
        {
            try
            {
                String sql = "";
                // The first branch's statements use MySQL syntax (backquotes, ENGINE=InnoDB).
                // Because it is checked first, a config matching both types gets that dialect.
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    // The first dialect adds a NOT NULL VARCHAR with no explicit default, while
                    // the second spells out DEFAULT ''. Keep both forms when adding columns to
                    // tables that already hold rows.
                    sql = "ALTER TABLE `visitor_access_log` ADD `browser` VARCHAR( 128 ) NOT NULL";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE visitor_access_log ADD browser VARCHAR(128) DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- browser:" + error2.getMessage());
            }

            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql = "ALTER TABLE `visitor_access_log` ADD `operating_system` VARCHAR( 128 ) NOT NULL";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE visitor_access_log ADD operating_system VARCHAR(128) DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- operating_system:" + error2.getMessage());
            }
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql = "ALTER TABLE `visitor_access_log` ADD `resolution` VARCHAR( 128 ) NOT NULL";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE visitor_access_log ADD resolution VARCHAR(128) DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- resolution:" + error2.getMessage());
            }
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql = "ALTER TABLE `visitor_access_log` ADD `ref_url` VARCHAR( 512 ) NOT NULL";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE visitor_access_log ADD ref_url VARCHAR(512) DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- ref_url:" + error2.getMessage());
            }

            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql = "ALTER TABLE `visitor_access_log` ADD `keyword` VARCHAR( 512 ) NOT NULL";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE visitor_access_log ADD keyword VARCHAR(512) DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- keyword:" + error2.getMessage());
            }

            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql = "ALTER TABLE `visitor_access_log` ADD `search_engine` VARCHAR( 512 ) NOT NULL";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE visitor_access_log ADD search_engine VARCHAR(512) DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- search_engine:" + error2.getMessage());
            }

        }

        // The four tables are probed in sequence. The first missing one skips the remaining
        // probes, and all four CREATEs are then attempted; tables that already exist just log an
        // error.
        try
        {
            String sql = "SELECT id FROM dept_traffic_daily";
            db.prepare(sql);
            db.executeQuery();
            String sql2 = "SELECT id FROM dept_traffic_weekly";
            db.prepare(sql2);
            db.executeQuery();
            String sql3 = "SELECT id FROM dept_traffic_monthly";
            db.prepare(sql3);
            db.executeQuery();
            String sql4 = "SELECT id FROM dept_traffic_yearly";
            db.prepare(sql4);
            db.executeQuery();

        }
        catch (Exception error)
        {
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    // The unique key named server_id covers (group_id, date_time) only, so each
                    // table holds at most one row per group and date_time whatever the dept_id.
                    sql = "CREATE TABLE `dept_traffic_daily` (`id` bigint(20) NOT NULL auto_increment,`group_id` bigint(20) NOT NULL,`dept_id` bigint(20) NOT NULL,`user_count` int(11) NOT NULL,`date_time` bigint(20) NOT NULL,PRIMARY KEY  (`id`),UNIQUE KEY `server_id` (`group_id`,`date_time`)) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin AUTO_INCREMENT=1";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    // The second dialect gives every column DEFAULT 0 and an identity id starting
                    // at 1; the first relies on auto_increment and has no column defaults.
                    sql = "CREATE TABLE dept_traffic_daily ( id BIGINT NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY(START WITH 1,INCREMENT BY 1), group_id BIGINT DEFAULT 0 NOT NULL, dept_id BIGINT DEFAULT 0 NOT NULL, user_count INT DEFAULT 0 NOT NULL, date_time BIGINT DEFAULT 0 NOT NULL, UNIQUE(group_id,date_time))";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- dept_traffic_daily:" + error2.getMessage());
            }

            try
            {
                String sql2 = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql2 = "CREATE TABLE `dept_traffic_weekly` (`id` bigint(20) NOT NULL auto_increment,`group_id` bigint(20) NOT NULL,`dept_id` bigint(20) NOT NULL,`user_count` int(11) NOT NULL,`date_time` bigint(20) NOT NULL,PRIMARY KEY  (`id`),UNIQUE KEY `server_id` (`group_id`,`date_time`)) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin AUTO_INCREMENT=1";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql2 = "CREATE TABLE dept_traffic_weekly ( id BIGINT NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY(START WITH 1,INCREMENT BY 1), group_id BIGINT DEFAULT 0 NOT NULL, dept_id BIGINT DEFAULT 0 NOT NULL, user_count INT DEFAULT 0 NOT NULL, date_time BIGINT DEFAULT 0 NOT NULL, UNIQUE(group_id,date_time))";
                }
                db.prepare(sql2);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- dept_traffic_weekly:" + error2.getMessage());
            }

            try
            {
                String sql3 = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql3 = "CREATE TABLE `dept_traffic_monthly` (`id` bigint(20) NOT NULL auto_increment,`group_id` bigint(20) NOT NULL,`dept_id` bigint(20) NOT NULL,`user_count` int(11) NOT NULL,`date_time` bigint(20) NOT NULL,PRIMARY KEY  (`id`),UNIQUE KEY `server_id` (`group_id`,`date_time`)) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin AUTO_INCREMENT=1";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql3 = "CREATE TABLE dept_traffic_monthly ( id BIGINT NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY(START WITH 1,INCREMENT BY 1), group_id BIGINT DEFAULT 0 NOT NULL, dept_id BIGINT DEFAULT 0 NOT NULL, user_count INT DEFAULT 0 NOT NULL, date_time BIGINT DEFAULT 0 NOT NULL, UNIQUE(group_id,date_time))";
                }
                db.prepare(sql3);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- dept_traffic_monthly:" + error2.getMessage());
            }

            try
            {
                String sql4 = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql4 = "CREATE TABLE `dept_traffic_yearly` (`id` bigint(20) NOT NULL auto_increment,`group_id` bigint(20) NOT NULL,`dept_id` bigint(20) NOT NULL,`user_count` int(11) NOT NULL,`date_time` bigint(20) NOT NULL,PRIMARY KEY  (`id`),UNIQUE KEY `server_id` (`group_id`,`date_time`)) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin AUTO_INCREMENT=1";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql4 = "CREATE TABLE dept_traffic_yearly ( id BIGINT NOT NULL PRIMARY KEY GENERATED BY DEFAULT AS IDENTITY(START WITH 1,INCREMENT BY 1), group_id BIGINT DEFAULT 0 NOT NULL, dept_id BIGINT DEFAULT 0 NOT NULL, user_count INT DEFAULT 0 NOT NULL, date_time BIGINT DEFAULT 0 NOT NULL, UNIQUE(group_id,date_time))";
                }
                db.prepare(sql4);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- dept_traffic_yearly:" + error2.getMessage());
            }
        }


        // Unlike the visitor_access_log and dept_traffic checks, each of the following columns has
        // its own probe, so only the columns actually missing get added.
        try
        {

            String sql = "SELECT member_only FROM department";
            db.prepare(sql);
            db.executeQuery();

        }
        catch (Exception error)
        {

            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    // The second dialect uses SMALLINT where the first uses BOOL; both default to
                    // 0 for rows that already exist.
                    sql = "ALTER TABLE `department` ADD `member_only` BOOL NOT NULL DEFAULT '0'";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE department ADD member_only SMALLINT  DEFAULT 0 NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- member_only:" + error2.getMessage());
            }

        }


        try
        {


            String sql = "SELECT forget_password_url FROM group_setting";
            db.prepare(sql);
            db.executeQuery();

        }
        catch (Exception error)
        {
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql = "ALTER TABLE `group_setting` ADD `forget_password_url` VARCHAR(512) NOT NULL DEFAULT ''";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE group_setting ADD forget_password_url VARCHAR(512)  DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- forget_password_url:" + error2.getMessage());
            }

        }

        try
        {
            String sql = "SELECT default_guest_login FROM group_setting";
            db.prepare(sql);
            db.executeQuery();


        }
        catch (Exception error)
        {
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    sql = "ALTER TABLE `group_setting` ADD `default_guest_login` BOOL NOT NULL DEFAULT '0'";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE group_setting ADD default_guest_login SMALLINT  DEFAULT 0 NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- default_guest_login:" + error2.getMessage());
            }

        }


        try
        {


            String sql = "SELECT customer_profile FROM transcript";
            db.prepare(sql);
            db.executeQuery();

        }
        catch (Exception error)
        {
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    // The first dialect adds TEXT NOT NULL without a default; the second gives
                    // existing rows ''.
                    sql = "ALTER TABLE `transcript` ADD `customer_profile` TEXT NOT NULL ";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE transcript ADD customer_profile LONG VARCHAR DEFAULT '' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- customer_profile:" + error2.getMessage());
            }

        }

        try
        {


            String sql = "SELECT default_operator_skin FROM group_setting";
            db.prepare(sql);
            db.executeQuery();

        }
        catch (Exception error)
        {
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    // Existing rows get skin 1 in both dialects.
                    sql = "ALTER TABLE `group_setting` ADD `default_operator_skin` int(11) NOT NULL DEFAULT '1'";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE group_setting ADD default_operator_skin INT  DEFAULT 1 NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                // The log tag here is default_skin, not the column name default_operator_skin.
                logger.error("error to update database for 5.0 -- default_skin:" + error2.getMessage());
            }

        }


        try
        {


            String sql = "SELECT auth_url_charset FROM group_setting";
            db.prepare(sql);
            db.executeQuery();

        }
        catch (Exception error)
        {
            try
            {
                String sql = "";
                if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader3)
                {
                    // Existing group_setting rows get 'UTF-8' as their charset.
                    sql = "ALTER TABLE `group_setting` ADD `auth_url_charset` VARCHAR(255) NOT NULL DEFAULT 'UTF-8'";
                }
                else if (AppConfig.getConnector().getConfig() instanceof DatabaseConfigLoader)
                {
                    sql = "ALTER TABLE group_setting ADD auth_url_charset VARCHAR(255)  DEFAULT 'UTF-8' NOT NULL";
                }
                db.prepare(sql);
                db.executeUpdate();
            }
            catch (Exception error2)
            {
                logger.error("error to update database for 5.0 -- auth_url_charset:" + error2.getMessage());
            }

        }

    }
}
