/*
 * Part of the platform stand-in: the one in-memory store per JVM behind every data helper. It keeps
 * records per table (entity numbers that are forms over one table share it, as the schema resource
 * entity-schema.properties says), hands out copies, filters them with QFilter, sorts them by an
 * order-by text and keeps an undo log for open transactions.
 */
package kd.bos.orm.datastore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Properties SCHEMA = new Properties();
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /** The open transaction scopes, innermost first. */
    private static final Deque<Scope> UNDO = new ArrayDeque<>();

    static {
        try (InputStream in = EntityStore.class.getResourceAsStream("/entity-schema.properties")) {
            if (in != null) {
                SCHEMA.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** A line of the schema resource, or null. */
    public static String schema(String key) {
        return SCHEMA.getProperty(key);
    }

    /** The table an entity number is stored in. */
    public static String table(String entityNumber) {
        return SCHEMA.getProperty("table." + entityNumber, entityNumber);
    }

    /** The entity a reference property of an entity holds, as the schema names it. */
    public static String referencedEntity(String ownerEntity, String property) {
        String entity = SCHEMA.getProperty("ref." + ownerEntity + "." + property);
        return entity != null ? entity : SCHEMA.getProperty("ref." + property);
    }

    private static synchronized Map<Long, DynamicObject> rows(String entityNumber) {
        return TABLES.computeIfAbsent(table(entityNumber), k -> new LinkedHashMap<>());
    }

    /** The stored version of a referenced record, as a copy, or null when it is not stored. */
    public static synchronized DynamicObject current(DynamicObject reference) {
        if (reference.getEntityNumber() == null) {
            return null;
        }
        Map<Long, DynamicObject> table = TABLES.get(table(reference.getEntityNumber()));
        Object id = reference.getPkValue();
        DynamicObject stored = table == null || !(id instanceof Number) ? null : table.get(((Number) id).longValue());
        return stored == null ? null : copy(stored, reference.getEntityNumber());
    }

    /** The record a raw id in a reference property stands for, or null. */
    public static synchronized DynamicObject reference(String ownerEntity, String property, Object rawId) {
        String entity = ownerEntity == null ? null : referencedEntity(ownerEntity, property);
        if (entity == null) {
            entity = referencedEntity("", property);
        }
        if (entity == null || !(rawId instanceof Number || rawId instanceof String)) {
            return null;
        }
        long id;
        try {
            id = Long.parseLong(rawId.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject stored = rows(entity).get(id);
        return stored == null ? null : copy(stored, entity);
    }

    public static synchronized List<DynamicObject> query(String entityNumber, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entityNumber).values()) {
            if (accept(row, filters)) {
                found.add(copy(row, entityNumber));
            }
        }
        Comparator<DynamicObject> order = comparator(orderBy);
        if (order != null) {
            found.sort(order);
        }
        return found;
    }

    private static boolean accept(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> result = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String path = words[0];
            Comparator<DynamicObject> one = (a, b) -> compareValues(a.get(path), b.get(path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Inserts or replaces records; a record without an id, and each row without one, gets a new id. */
    public static synchronized void save(String entityNumber, DynamicObject[] records) {
        Map<Long, DynamicObject> table = rows(entityNumber);
        for (DynamicObject record : records) {
            assignIds(record);
            long id = record.getLong("id");
            DynamicObject before = table.put(id, copy(record, entityNumber));
            log(() -> {
                if (before == null) {
                    table.remove(id);
                } else {
                    table.put(id, before);
                }
            });
        }
    }

    public static synchronized void delete(String entityNumber, List<Long> ids) {
        Map<Long, DynamicObject> table = rows(entityNumber);
        for (Long id : ids) {
            DynamicObject before = table.remove(id);
            if (before != null) {
                log(() -> table.put(id, before));
            }
        }
    }

    private static void assignIds(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", nextId());
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (!row.getValues().containsKey("fbasedataid")) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    /** A deep copy of a record, its rows and the records it refers to. */
    public static DynamicObject copy(DynamicObject source, String entityNumber) {
        DynamicObject target = new DynamicObject(entityNumber);
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            target.set(entry.getKey(), copyValue(entry.getValue()));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, ((DynamicObject) value).getEntityNumber());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) value;
            DynamicObjectCollection rows = new DynamicObjectCollection(source.isEmpty() ? null : source.get(0).getEntityNumber());
            for (DynamicObject row : source) {
                rows.add(copy(row, row.getEntityNumber()));
            }
            return rows;
        }
        if (value instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) value).getTime());
        }
        return value;
    }

    /** Opens a transaction scope; one that joins shares the outer scope, one that suspends starts its own. */
    public static synchronized Scope begin(boolean suspend) {
        Scope scope = suspend || UNDO.isEmpty() ? new Scope() : UNDO.peek();
        UNDO.push(scope);
        return scope;
    }

    /** Closes the innermost scope; the last to close a scope marked for rollback undoes its writes. */
    public static synchronized void end(Scope scope) {
        UNDO.remove(scope);
        if (scope.rollback && !UNDO.contains(scope)) {
            for (int i = scope.undo.size() - 1; i >= 0; i--) {
                scope.undo.get(i).run();
            }
            scope.undo.clear();
        }
    }

    /** The writes of one transaction and whether they are to be undone. */
    public static final class Scope {
        private final List<Runnable> undo = new ArrayList<>();
        private boolean rollback;

        public void markRollback() {
            rollback = true;
        }
    }

    private static void log(Runnable undo) {
        if (!UNDO.isEmpty()) {
            UNDO.peek().undo.add(undo);
        }
    }
}
