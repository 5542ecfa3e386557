package unnamed;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Each method opens its own DbOperator on the shared connector and closes it in finally, so no
 * statement outlives a call. Failures are logged and turned into a return value (0, false, an
 * empty array or null) instead of being thrown.
 */
public class LiveHelpDao extends ChatEventAdapter {

    private static final Logger logger = Logger.getLogger(LiveHelpDao.class);

    private ProxoolConnector connection;

    /**
     * Returns the new department id. It returns 0 when the insert throws, affects no row, or the
     * id cannot be read back.
     */
    @Override
    public final int saveConfig(int id, String name, boolean salEnabled, boolean shlEnabled, String description, boolean visible, boolean dcqEnabled,
            int ledLevel, boolean bypass, String greeting, String announcement, boolean moderated) {
        DbOperator operator = new DbOperator(connection);
        int departmentId = 0;
        try {
            // The bind indexes below follow this column order. salEnabled goes to save_log,
            // shlEnabled to share_log, description to department_email, dcqEnabled to
            // display_chat_queue, ledLevel to log_expire_days, bypass to enable_send_email and
            // moderated to member_only.
            operator.prepare("insert into department (group_id,name,save_log,share_log,department_email,visible,display_chat_queue,log_expire_days,enable_send_email,gretting,away_message,member_only) values(?,?,?,?,?,?,?,?,?,?,?,?)");
            operator.setInt(1, id);
            operator.setString(2, name);
            operator.setBoolean(3, salEnabled);
            operator.setBoolean(4, shlEnabled);
            operator.setString(5, description);
            operator.setBoolean(6, visible);
            operator.setBoolean(7, dcqEnabled);
            operator.setInt(8, ledLevel);
            operator.setBoolean(9, bypass);
            operator.setString(10, greeting);
            operator.setString(11, announcement);
            operator.setBoolean(12, moderated);
            int count = operator.executeUpdate();
            if (count > 0) {
                // The new id is read back by group_id and name. If more than one row shares that
                // pair, the first row the query returns supplies the id.
                operator.prepare("select id from department where group_id=? and name=?");
                operator.setInt(1, id);
                operator.setString(2, name);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    departmentId = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add department error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return departmentId;
    }

    @Override
    public final Room[] listAgents(int id) {
        DbOperator operator = new DbOperator(connection);
        List<Room> rooms = new ArrayList<Room>();
        try {
            operator.prepare("select * from department where group_id=?");
            operator.setInt(1, id);
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                int roomId = rs.getInt("id");
                String name = rs.getString("name");
                boolean salEnabled = rs.getBoolean("save_log");
                boolean shlEnabled = rs.getBoolean("share_log");
                String description = rs.getString("department_email");
                // Null text columns become "", so callers always get non-null description,
                // greeting and announcement; name is passed through as read.
                if (description == null) {
                    description = "";
                }
                boolean visible = rs.getBoolean("visible");
                boolean dcqEnabled = rs.getBoolean("display_chat_queue");
                int ledLevel = rs.getInt("log_expire_days");
                boolean eseEnabled = rs.getBoolean("enable_send_email");
                String greeting = rs.getString("gretting");
                if (greeting == null) {
                    greeting = "";
                }
                String announcement = rs.getString("away_message");
                if (announcement == null) {
                    announcement = "";
                }
                boolean moderated = rs.getBoolean("member_only");

                Room room = new Room();
                room.setRoomId(roomId);
                room.setName(name);
                room.setSalEnabled(salEnabled);
                room.setShlEnabled(shlEnabled);
                room.setDescription(description);
                room.setVisible(visible);
                room.setDcqEnabled(dcqEnabled);
                room.setLedLevel(ledLevel);
                room.setEseEnabled(eseEnabled);
                room.setGreeting(greeting);
                room.setAnnouncement(announcement);
                room.setModerated(moderated);
                rooms.add(room);
            }
        } catch (Exception e) {
            logger.error("get departments error: " + e);
            // On any error the rows gathered so far are dropped and an empty array is returned.
            rooms.clear();
        } finally {
            operator.close();
        }
        return rooms.toArray(new Room[0]);
    }

    /**
     * Returns true only when a folder with this id was updated; an unknown id and a database error
     * both give false.
     */
    @Override
    public final boolean onStringEventC(int id, String name) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("update predefined_message_folder set name=? where id=?");
            operator.setString(1, name);
            operator.setInt(2, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("update predefined message folder error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Returns true only when a folder row was deleted; no match and an error both give false.
     */
    @Override
    public final boolean isEnabledE(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from predefined_message_folder where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del predefined message folder error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Returns the new folder id, or 0 on failure. The id is read back by department, name and
     * group, so the first match wins when that triple repeats.
     */
    @Override
    public final int countByGroup(int groupId, int departmentId, String name) {
        DbOperator operator = new DbOperator(connection);
        int folderId = 0;
        try {
            operator.prepare("insert into predefined_message_folder(group_id,department_id,name) values(?,?,?)");
            operator.setInt(1, groupId);
            operator.setInt(2, departmentId);
            operator.setString(3, name);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from predefined_message_folder where department_id=? and name=? and group_id=?");
                operator.setInt(1, departmentId);
                operator.setString(2, name);
                operator.setInt(3, groupId);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    folderId = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add predefined message folder error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return folderId;
    }

    /**
     * Returns true only when a message with this id was updated; an unknown id and an error both
     * give false.
     */
    @Override
    public final boolean onStringEventB(int id, String message) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("update predefined_message set message=? where id=?");
            operator.setString(1, message);
            operator.setInt(2, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("update predefined message error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Returns true only when a message row was deleted; no match and an error both give false.
     */
    @Override
    public final boolean isEnabledD(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from predefined_message where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del predefined message error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Returns the new message id, or 0 on failure. The id is read back by folder and exact message
     * text, so the first match wins when that text repeats in the folder.
     */
    @Override
    public final int countByName(int folderId, String message) {
        DbOperator operator = new DbOperator(connection);
        int messageId = 0;
        try {
            operator.prepare("insert into predefined_message(folder_id,message) values(?,?)");
            operator.setInt(1, folderId);
            operator.setString(2, message);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from predefined_message where folder_id=? and message=?");
                operator.setInt(1, folderId);
                operator.setString(2, message);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    messageId = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add predefined message error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return messageId;
    }

    /**
     * Builds the group's folders, each with its messages attached as NamedValue items (id as
     * number, text as label).
     */
    @Override
    public final ItemRegistry[] listRoutes(int groupId) {
        DbOperator operator = new DbOperator(connection);
        List<ItemRegistry> categoryItems = new ArrayList<ItemRegistry>();
        ItemRegistry categoryItem;
        ResultSet rs;
        try {

            operator.prepare("select * from predefined_message_folder where group_id=?");
            operator.setInt(1, groupId);
            rs = operator.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                // The department_id value is read but not kept; each folder item carries only id
                // and name.
                rs.getInt("department_id");
                String name = rs.getString("name");
                categoryItem = new ItemRegistry();
                categoryItem.setId(id);
                categoryItem.setName(name);
                categoryItems.add(categoryItem);
            }
            ItemRegistry[] categoryItemArray = categoryItems.toArray(new ItemRegistry[0]);
            // One statement is prepared once and rebound for each folder, so messages are fetched
            // with one query per folder.
            operator.prepare("select id,message from predefined_message where folder_id=?");
            for (int i = 0; i < categoryItemArray.length; i++) {
                operator.setInt(1, categoryItemArray[i].getId());
                rs = operator.executeQuery();
                while (rs.next()) {
                    int id = rs.getInt("id");
                    String message = rs.getString("message");
                    NamedValue item = new NamedValue();
                    item.setNumber(id);
                    item.setLabel(message);
                    categoryItemArray[i].addItem(item);
                }
            }
            return categoryItemArray;
        } catch (Exception e) {
            logger.error("get predefined message folders and messages error: " + e);
            categoryItems.clear();
        } finally {
            operator.close();
        }
        // Reached only after an error; the caller gets an empty array, never a partly filled one.
        return new ItemRegistry[0];
    }

    /**
     * Returns true when the link row was written; an error is logged and gives false.
     */
    @Override
    public final boolean onSlotEvent(int groupId, int staffId, int departmentId) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into staff_department(group_id,staff_id,department_id) values(?,?,?)");
            operator.setInt(1, groupId);
            operator.setInt(2, staffId);
            operator.setInt(3, departmentId);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add staff department relation error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Removes every department link of the staff member. A false result means either that no link
     * existed or that the delete failed.
     */
    @Override
    public final boolean isEnabledF(int staffId) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from staff_department where staff_id=?");
            operator.setInt(1, staffId);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del staff department relation by staff id error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Same rule as the staff-keyed delete, but matched on department_id, so every staff link to
     * the department goes.
     */
    private boolean deleteStaffDepartmentsByDepartmentId(int departmentId) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from staff_department where department_id=?");
            operator.setInt(1, departmentId);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del staff department relation by department id error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Returns the new entry id, read back by group and ban_id, or 0 on failure. With a repeated
     * ban_id in a group, the first row the query returns supplies the id.
     */
    @Override
    public final int onAgentEvent(int groupId, String bid, int type, String bname, long btime) {
        DbOperator operator = new DbOperator(connection);
        int id = 0;
        try {
            operator.prepare("insert into ban_id_list(group_id,ban_id,executor_type,executor_name,execute_time) values(?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, bid);
            operator.setInt(3, type);
            operator.setString(4, bname);
            operator.setLong(5, btime);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from ban_id_list where group_id=? and ban_id=?");
                operator.setInt(1, groupId);
                operator.setString(2, bid);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    id = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add ban id list error :" + e);
            return 0;
        } finally {
            operator.close();
        }
        return id;
    }

    /**
     * Returns true only when an entry with this id was deleted.
     */
    @Override
    public final boolean isEnabledA(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from ban_id_list where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del ban id list error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * ChatRecord carries each entry as follows: id in level, ban_id in nick, executor_type in
     * code, executor_name in text and execute_time in timestamp.
     */
    @Override
    public final ChatRecord[] listRecords(int groupId) {
        DbOperator operator = new DbOperator(connection);
        List<ChatRecord> records = new ArrayList<ChatRecord>();
        try {
            operator.prepare("select * from ban_id_list where group_id=?");
            operator.setInt(1, groupId);
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String bid = rs.getString("ban_id");
                int type = rs.getInt("executor_type");
                String bname = rs.getString("executor_name");
                long btime = rs.getLong("execute_time");
                ChatRecord record = new ChatRecord();
                record.setLevel(id);
                record.setNick(bid);
                record.setCode(type);
                record.setText(bname);
                record.setTimestamp(btime);
                records.add(record);
            }
        } catch (Exception e) {
            logger.error("get ban id list error: " + e);
            records.clear();
        } finally {
            operator.close();
        }
        return records.toArray(new ChatRecord[0]);
    }

    /**
     * Same flow as the ban_id insert, keyed on ban_ip instead.
     */
    @Override
    public final int onAgentStatus(int groupId, String bip, int type, String bname, long btime) {
        DbOperator operator = new DbOperator(connection);
        int id = 0;
        try {
            operator.prepare("insert into ban_ip_list(group_id,ban_ip,executor_type,executor_name,execute_time) values(?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, bip);
            operator.setInt(3, type);
            operator.setString(4, bname);
            operator.setLong(5, btime);
            int count = operator.executeUpdate();
            if (count > 0) {
                operator.prepare("select id from ban_ip_list where group_id=? and ban_ip=?");
                operator.setInt(1, groupId);
                operator.setString(2, bip);
                ResultSet rs = operator.executeQuery();
                if (rs.next()) {
                    id = rs.getInt("id");
                }
            }
        } catch (Exception e) {
            logger.error("add ban ip list error: " + e);
            return 0;
        } finally {
            operator.close();
        }
        return id;
    }

    /**
     * Returns true only when an entry with this id was deleted.
     */
    @Override
    public final boolean isEnabledB(int id) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("delete from ban_ip_list where id=?");
            operator.setInt(1, id);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("del ban ip list error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * Same field mapping as listRecords, with ban_ip in nick.
     */
    @Override
    public final ChatRecord[] listRecordsB(int groupId) {
        DbOperator operator = new DbOperator(connection);
        List<ChatRecord> records = new ArrayList<ChatRecord>();
        try {
            operator.prepare("select * from ban_ip_list where group_id=?");
            operator.setInt(1, groupId);
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String bip = rs.getString("ban_ip");
                int type = rs.getInt("executor_type");
                String bname = rs.getString("executor_name");
                long btime = rs.getLong("execute_time");
                ChatRecord record = new ChatRecord();
                record.setLevel(id);
                record.setNick(bip);
                record.setCode(type);
                record.setText(bname);
                record.setTimestamp(btime);
                records.add(record);
            }
        } catch (Exception e) {
            logger.error("get ban ip list error: " + e);
            records.clear();
        } finally {
            operator.close();
        }
        return records.toArray(new ChatRecord[0]);
    }

    /**
     * Returns true when the log row was written; an error is logged and gives false.
     */
    @Override
    public final boolean onChatSession(int groupId, String adminName, long loginTime, long logoutTime, String ip) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into admin_access_log(group_id,admin_name,login_time,logout_time,ip) values(?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, adminName);
            operator.setLong(3, loginTime);
            operator.setLong(4, logoutTime);
            operator.setString(5, ip);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add admin access log error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * The eight values bind in the column order of the insert; an error is logged and gives false.
     */
    @Override
    public final boolean onQueueEvent(int groupId, String staffName, long loginTime, long logoutTime, String ip, int pickNum, int rejectNum,
            long pickupTime) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into staff_access_log(group_id,staff_name,login_time,logout_time,ip,pick_num,reject_num,pickup_time) values(?,?,?,?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, staffName);
            operator.setLong(3, loginTime);
            operator.setLong(4, logoutTime);
            operator.setString(5, ip);
            operator.setInt(6, pickNum);
            operator.setInt(7, rejectNum);
            operator.setLong(8, pickupTime);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add staff access log error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    @Override
    public final Message getSummary(int groupId, String operators, long loginTime, long logoutTime, long responseTime) {
        DbOperator operator = new DbOperator(connection);
        Message message = new Message("Missed");
        // The query counts, per staff name, every matching row as total and the rows whose type is
        // 3 as miss. The LEFT JOIN on id leaves p.staff_name null for the other rows, so COUNT
        // skips them. Rows of type 1 are left out of both counts.
        String sql = "SELECT t.staff_name as operator, COUNT(t.staff_name) as total ,  COUNT(p.staff_name) as miss FROM visitor_access_log2 AS t LEFT JOIN (SELECT * FROM visitor_access_log2 AS temp WHERE temp.type ="
                + String.valueOf(3) + " ) AS p ON t.id = p.id " + "WHERE t.group_id =? and t.type <>" + String.valueOf(1)
                + " AND t.login_time > ? and t.login_time <? ";
        // responseTime is a long, so joining it into the text cannot change the shape of the
        // query. Only rows whose session outlasted it are counted: with login_time 1000 and
        // responseTime 30, a logout_time of 1040 counts and 1030 does not.
        sql += " AND t.login_time +" + String.valueOf(responseTime) + " <t.logout_time ";
        List<String> operatorList = new ArrayList<String>();
        // Names are separated by ";" and empty pieces are dropped, so "a;;b;" yields two names. A
        // null or empty string adds no name filter, and every staff name in the group is reported.
        if (operators != null && operators.length() != 0) {
            String[] array = operators.split(";");
            for (String str : array) {
                if (str.length() != 0) {
                    operatorList.add(str);
                }
            }
            int size = operatorList.size();
            sql += "AND ( ";
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    // Both sides are lowered, so the name filter ignores case.
                    sql += "LOWER(t.staff_name) = LOWER(?) ";
                } else {
                    sql += "OR LOWER(t.staff_name) = LOWER(?) ";
                }
            }
            sql += ") ";
        }
        sql += " GROUP BY t.staff_name";
        try {
            operator.prepare(sql);
            operator.setInt(1, groupId);
            // Both bounds are strict, so a row logged in exactly at loginTime or at logoutTime is
            // left out.
            operator.setLong(2, loginTime);
            operator.setLong(3, logoutTime);

            // The three fixed placeholders come first, so the i-th name binds to index 4 + i. This
            // must follow the order in which the clauses were appended above.
            int size = operatorList.size();
            for (int i = 0; i < size; i++) {
                operator.setString(4 + i, operatorList.get(i));
            }
            ResultSet rs = operator.executeQuery();
            while (rs.next()) {
                String name = rs.getString("operator");
                int total = rs.getInt("total");
                int miss = rs.getInt("miss");
                Message node = new Message("staff");
                node.putAttribute("nm", name);
                node.putAttribute("t", String.valueOf(total));
                node.putAttribute("m", String.valueOf(miss));
                message.addChild(node);
            }
        } catch (Exception e) {
            logger.error("miss report error: " + e);
            // Unlike the list methods, this one returns null on failure, so callers must check for
            // null rather than for an empty message.
            return null;
        } finally {
            operator.close();
        }
        return message;
    }

    /**
     * The fifteen values bind in the column order of the insert. type is the column getSummary
     * filters on, so its value decides whether a row counts as a miss or is left out of the
     * summary.
     */
    @Override
    public final boolean onFullRecord(int groupId, String tid, long loginTime, long logoutTime, String visitorName, String visitorNick, String staffName,
            String ip, String country, int type, String department, String refUrl, String keyword, String searchEngine, String os) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into visitor_access_log2(group_id, transcript_id,login_time,logout_time,visitor_name,visitor_nick, staff_name,ip,country,type,department,ref_url,keyword,search_engine,os) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setString(2, tid);
            operator.setLong(3, loginTime);
            operator.setLong(4, logoutTime);
            operator.setString(5, visitorName);
            operator.setString(6, visitorNick);
            operator.setString(7, staffName);
            operator.setString(8, ip);
            operator.setString(9, country);
            operator.setInt(10, type);
            operator.setString(11, department);
            operator.setString(12, refUrl);
            operator.setString(13, keyword);
            operator.setString(14, searchEngine);
            operator.setString(15, os);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add visitor access log2 error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

    /**
     * type is stored in executor_type and status in the type column, so the parameter names do not
     * match the columns they fill.
     */
    @Override
    public final boolean onGroupStatus(int groupId, int type, String bname, long btime, int status, String bip) {
        DbOperator operator = new DbOperator(connection);
        boolean result = false;
        try {
            operator.prepare("insert into kick_ban_ip_log(group_id,executor_type,executor_name,execute_time,type,ban_ip) values(?,?,?,?,?,?)");
            operator.setInt(1, groupId);
            operator.setInt(2, type);
            operator.setString(3, bname);
            operator.setLong(4, btime);
            operator.setInt(5, status);
            operator.setString(6, bip);
            int count = operator.executeUpdate();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("add kick ban ip log error: " + e);
        } finally {
            operator.close();
        }
        return result;
    }

}
