// Stands in for xUtils' DbUtils (com.lidroid.xutils): a small replacement written from the project's callers.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores entity objects in an SQLite database: one table per entity class, one column per instance
 * field of a storable type (String, int, long, double and their boxes), named by @Column or else by
 * the field, inherited fields included. The key is the @Id field, else a field named id or _id; an
 * int/long key is auto-incremented and left out of inserts. Values are always bound as parameters.
 */
public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    /**
     * Only these field types become columns here; xUtils also maps others, such as boolean, float,
     * Date and byte[].
     */
    private static final List<Class<?>> STORABLE = Arrays.<Class<?>>asList(String.class, int.class,
            Integer.class, long.class, Long.class, double.class, Double.class);

    /** One instance per database file, shared by every caller. */
    private static final HashMap<String, DbUtils> daoMap = new HashMap<String, DbUtils>();
    private static final HashMap<Class<?>, TableInfo> tableMap = new HashMap<Class<?>, TableInfo>();

    private final SQLiteDatabase database;
    private boolean allowTransaction = false;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener dbUpgradeListener) {
        return create(context, null, dbName, dbVersion, dbUpgradeListener);
    }

    /**
     * Opens dbDir/dbName (the app's database directory when dbDir is empty). When the stored version
     * differs from dbVersion, an existing database is handed to the listener or, without one, all its
     * tables are dropped; then the version is set.
     */
    public static synchronized DbUtils create(Context context, String dbDir, String dbName, int dbVersion,
            DbUpgradeListener dbUpgradeListener) {
        File file = TextUtils.isEmpty(dbDir) ? context.getDatabasePath(dbName) : new File(dbDir, dbName);
        DbUtils dao = daoMap.get(file.getAbsolutePath());
        if (dao == null) {
            file.getParentFile().mkdirs();
            dao = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
            daoMap.put(file.getAbsolutePath(), dao);
        }
        int oldVersion = dao.database.getVersion();
        if (oldVersion != dbVersion) {
            if (oldVersion != 0) {
                if (dbUpgradeListener != null) {
                    dbUpgradeListener.onUpgrade(dao, oldVersion, dbVersion);
                } else {
                    dao.dropDb();
                }
            }
            dao.database.setVersion(dbVersion);
        }
        return dao;
    }

    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name)
                .append("\" (\"").append(table.idColumn).append('"')
                .append(table.autoIncrement ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + sqlType(table.id) + " PRIMARY KEY");
        for (Map.Entry<String, Field> column : table.columns.entrySet()) {
            sql.append(", \"").append(column.getKey()).append("\" ").append(sqlType(column.getValue()));
        }
        execNonQuery(sql.append(')').toString());
    }

    public void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert("INSERT", entity);
    }

    public void saveAll(List<?> entities) throws DbException {
        insertAll("INSERT", entities);
    }

    /**
     * INSERT OR REPLACE: a row clashing with an existing key or unique column is overwritten.
     */
    public void replace(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert("INSERT OR REPLACE", entity);
    }

    public void replaceAll(List<?> entities) throws DbException {
        insertAll("INSERT OR REPLACE", entities);
    }

    /**
     * Updates the entity's row (found by its key) with its non-null values, only those of
     * updateColumnNames when any are given.
     */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        LinkedHashMap<String, Object> values = table.values(entity, updateColumnNames);
        StringBuilder sql = new StringBuilder("UPDATE \"").append(table.name).append("\" SET");
        String separator = " \"";
        for (String column : values.keySet()) {
            sql.append(separator).append(column).append("\"=?");
            separator = ", \"";
        }
        List<Object> args = new ArrayList<Object>(values.values());
        args.add(table.idValue(entity));
        execNonQuery(sql.append(" WHERE \"").append(table.idColumn).append("\"=?").toString(), args.toArray());
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        try {
            beginTransaction();
            for (Object entity : entities) {
                update(entity, updateColumnNames);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Deletes the entity's row, found by its key.
     */
    public void delete(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        execNonQuery("DELETE FROM \"" + table.name + "\" WHERE \"" + table.idColumn + "\"=?",
                new Object[]{table.idValue(entity)});
    }

    public void deleteAll(List<?> entities) throws DbException {
        try {
            beginTransaction();
            for (Object entity : entities) {
                delete(entity);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Deletes every row of entityType's table; the table stays.
     */
    public void deleteAll(Class<?> entityType) throws DbException {
        execNonQuery("DELETE FROM \"" + TableInfo.get(entityType).name + "\"");
    }

    /**
     * A table not yet created throws DbException here, where xUtils returns null.
     */
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        List<T> list = query(table, "SELECT * FROM \"" + table.name + "\" WHERE \"" + table.idColumn
                + "\"=? LIMIT 1", new String[]{String.valueOf(idValue)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The first row of the selection (its limit is set to 1), or null.
     */
    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A table not yet created throws DbException here, where xUtils returns null.
     */
    public <T> List<T> findAll(Selector selector) throws DbException {
        TableInfo table = TableInfo.get(selector.getEntityType());
        return query(table, selector.toSql(table.name), selector.args());
    }

    public void execNonQuery(String sql) throws DbException {
        execNonQuery(sql, new Object[0]);
    }

    /**
     * The caller closes the returned Cursor.
     */
    public Cursor execQuery(String sql) throws DbException {
        return execQuery(sql, null);
    }

    private void execNonQuery(String sql, Object[] args) throws DbException {
        try {
            database.execSQL(sql, args);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private Cursor execQuery(String sql, String[] args) throws DbException {
        try {
            return database.rawQuery(sql, args);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void insert(String verb, Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        LinkedHashMap<String, Object> values = table.values(entity, null);
        if (values.isEmpty()) {
            values.put(table.idColumn, null);
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : values.keySet()) {
            columns.append(columns.length() == 0 ? "\"" : ", \"").append(column).append('"');
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        execNonQuery(verb + " INTO \"" + table.name + "\" (" + columns + ") VALUES (" + marks + ")",
                values.values().toArray());
    }

    private void insertAll(String verb, List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        try {
            beginTransaction();
            createTableIfNotExist(entities.get(0).getClass());
            for (Object entity : entities) {
                insert(verb, entity);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(TableInfo table, String sql, String[] args) throws DbException {
        List<T> result = new ArrayList<T>();
        Cursor cursor = execQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                result.add((T) table.read(cursor));
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private void dropDb() {
        List<String> tables = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name NOT IN ('sqlite_sequence', 'android_metadata')", null);
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            database.execSQL("DROP TABLE \"" + table + "\"");
            LogUtils.d("drop table " + table);
        }
    }

    private void beginTransaction() {
        if (allowTransaction) {
            database.beginTransaction();
        }
    }

    private void setTransactionSuccessful() {
        if (allowTransaction) {
            database.setTransactionSuccessful();
        }
    }

    private void endTransaction() {
        if (allowTransaction) {
            database.endTransaction();
        }
    }

    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        return type == String.class ? "TEXT" : type == double.class || type == Double.class ? "REAL" : "INTEGER";
    }

    /**
     * The mapping of one entity class, parsed once.
     */
    private static final class TableInfo {

        final Class<?> type;
        final String name;
        Field id;
        final String idColumn;
        final boolean autoIncrement;
        /** Column name to field, key excluded; the nearest class's field wins a shared name. */
        final LinkedHashMap<String, Field> columns = new LinkedHashMap<String, Field>();

        static synchronized TableInfo get(Class<?> type) throws DbException {
            TableInfo table = tableMap.get(type);
            if (table == null) {
                table = new TableInfo(type);
                tableMap.put(type, table);
            }
            return table;
        }

        private TableInfo(Class<?> type) throws DbException {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
            for (Class<?> c = type; id == null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (id == null && field.getAnnotation(Id.class) != null) {
                        id = field;
                    }
                }
                for (Field field : c.getDeclaredFields()) {
                    if (id == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                        id = field;
                    }
                }
            }
            if (id == null || !STORABLE.contains(id.getType())) {
                throw new DbException("no id field in " + type.getName());
            }
            id.setAccessible(true);
            Id idAnnotation = id.getAnnotation(Id.class);
            idColumn = idAnnotation != null && idAnnotation.column().length() > 0 ? idAnnotation.column() : id.getName();
            autoIncrement = id.getType() != String.class && id.getType() != double.class && id.getType() != Double.class;
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (field.equals(id) || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !STORABLE.contains(field.getType())) {
                        continue;
                    }
                    Column column = field.getAnnotation(Column.class);
                    String columnName = column != null && column.column().length() > 0 ? column.column() : field.getName();
                    if (!columnName.equals(idColumn) && !columns.containsKey(columnName)) {
                        field.setAccessible(true);
                        columns.put(columnName, field);
                    }
                }
            }
        }

        Object idValue(Object entity) throws DbException {
            Object value = get(id, entity);
            if (value == null) {
                throw new DbException("this entity[" + type.getName() + "]'s id value is null");
            }
            return value;
        }

        /**
         * Column values to write: the key unless auto-incremented, then every non-null column (only
         * those named in only, when given).
         */
        LinkedHashMap<String, Object> values(Object entity, String[] only) throws DbException {
            LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
            if (!autoIncrement) {
                values.put(idColumn, get(id, entity));
            }
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Object value = get(column.getValue(), entity);
                if (value != null && (only == null || only.length == 0 || Arrays.asList(only).contains(column.getKey()))) {
                    values.put(column.getKey(), value);
                }
            }
            return values;
        }

        Object read(Cursor cursor) throws DbException {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object entity = constructor.newInstance();
                set(entity, id, cursor, cursor.getColumnIndex(idColumn));
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    set(entity, column.getValue(), cursor, cursor.getColumnIndex(column.getKey()));
                }
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new DbException(e);
            }
        }

        private static Object get(Field field, Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        /**
         * A NULL leaves a primitive field at its default.
         */
        private static void set(Object entity, Field field, Cursor cursor, int index) throws IllegalAccessException {
            if (index < 0) {
                return;
            }
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(entity, null);
                }
            } else if (type == String.class) {
                field.set(entity, cursor.getString(index));
            } else if (type == int.class || type == Integer.class) {
                field.set(entity, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(entity, cursor.getLong(index));
            } else {
                field.set(entity, cursor.getDouble(index));
            }
        }
    }
}
