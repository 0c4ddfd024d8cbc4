/*
 * Builds objects by reflection: newInstance creates one from a class name, and the resultSet2DTO
 * functions fill fresh instances from Android Cursor rows. Each converter first gathers the
 * cursor's columns into a ColumnNames map from lowercased name to index. It then scans the target
 * class's public methods for setters named set plus the prefix plus a column name, and hands each
 * match to invoke, which reads the column according to the setter's first parameter type. Caught
 * reflection and SQLite failures become null or a partial list.
 */
package com.melveto.mylibrary.dao

import android.database.Cursor
import android.database.sqlite.SQLiteException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Time
import java.sql.Timestamp
import java.util.Date
import java.util.HashMap
import java.util.Locale

class ObjectFactory private constructor() {

    companion object {
        /**
         * Private instance through which the companion reaches the private invoke and
         * getColumnsNames members.
         */
        private val INSTANCE = ObjectFactory()

        /**
         * 클래스 이름으로 생성자를 호출한다.
         * 실패하면 null을 리턴한다.
         */
        fun <T> newInstance(claz: String): T? {
            // Uses the public no-argument constructor; any Throwable, from a missing class or from
            // a failing constructor, becomes null.
            return try {
                val c = Class.forName(claz) as Class<T>

                c.newInstance()
            } catch (e: Throwable) {
                null
            }

        }

        /**
         * 클래스 이름으로 주어진 인자 타입의 생성자를 호출한다.
         * 실패하면 null을 리턴한다.
         */
        fun <T> newInstance(clazz: String, arguType: Array<Class<*>>, args: Array<Any>): T? {
            try {
                val c = Class.forName(clazz) as Class<T>
                // getConstructor finds only a public constructor whose parameter types equal
                // arguType exactly, and args are passed in the same order.
                return c.getConstructor(*arguType).newInstance(*args)
            } catch (e: Throwable) {
                return null
            }

        }


        /**
         * Fills one object from the cursor's current row without moving the cursor, so the caller
         * must position it first. With prefix Book, setBookTitle leaves Title, which is looked up
         * as title; if no such column exists, the setter is skipped. Setters no longer than set
         * plus the prefix are ignored, and a caught failure returns null.
         */
        fun <T : Any> resultSet2DTO(className: Class<T>, _prefix: String?, cursor: Cursor): T? {

            var dto: T? = null
            var prefix = _prefix

            try {
                val clazz = Class.forName(className.name)

                if (prefix == null) {
                    prefix = ""
                }

                dto = clazz.newInstance() as T
                val methods = clazz.methods
                var method: Method
                var name: String?
                var index: Int

                val names = INSTANCE.getColumnsNames(cursor)
                run loop@{
                    var i = 0
                    val c = methods.size
                    while (i < c) {
                        method = methods[i]
                        name = method.name
                        if (name != null && name!!.length > 3 + prefix.length) {
                            // The set-plus-prefix part must match case for case, while the column
                            // part is matched case-insensitively through ColumnNames.get.
                            if ("set" + prefix == name!!.substring(0, 3 + prefix.length)) {
                                index = name!!.substring(3 + prefix.length).let { names.get(it) }
                                if (index > -1) {
                                    // Only the first parameter type decides how the column is
                                    // read; with an unsupported type, invoke never calls the
                                    // setter.
                                    INSTANCE.invoke(method, dto, index, cursor, methods[i].parameterTypes[0])
                                }
                            }
                        }
                        i++
                    }
                }
                names.clear()
                return dto
            } catch (e: ClassNotFoundException) {
            } catch (e: IllegalAccessException) {
            } catch (e: InstantiationException) {
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
            }
            // 변환에 실패하면 null을 리턴한다.
            return null
        }

        /**
         * Converts the current row and every later row into one new instance each, advancing with
         * moveToNext until it returns false. Because of the do-while, the current row is read
         * before any move, so the cursor must already sit on the first wanted row. If a caught
         * exception occurs mid-way, the rows already converted are returned.
         */
        fun <T : Any> resultSet2DTOList(className: Class<T>, _prefix: String?, cursor: Cursor): ArrayList<T> {
            var prefix: String = ""

            val list = ArrayList<T>()
            try {
                val clazz = Class.forName(className.name)

                // A null prefix means plain setXxx names.
                prefix = _prefix ?: ""

                val methods = clazz.methods
                var method: Method
                var name: String
                var index: Int
                val names = INSTANCE.getColumnsNames(cursor)

                var o: Any?
                do {
                    // A fresh instance per row, so rows never share an object.
                    o = clazz.newInstance()
                    run loop@{
                        var i = 0
                        val c = methods.size
                        while (i < c) {
                            method = methods[i]
                            name = method.name
                            if (name != null && name.length > 3 + prefix.length) {
                                if ("set" + prefix == name.substring(0, 3 + prefix.length)) {
                                    index = name.substring(3 + prefix.length).let { names.get(it) }
                                    if (index > -1) {
                                        INSTANCE.invoke(method, o, index, cursor, methods[i].parameterTypes[0])
                                    }
                                }
                            }
                            i++
                        }
                    }
                    list.add(o as T)
                } while (cursor.moveToNext())
                names.clear()
            } catch (e: ClassNotFoundException) {
            } catch (e: IllegalAccessException) {
            } catch (e: InstantiationException) {
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
            }
            return list

        }

        /**
         * Numbers rows from 1 at the current position and converts only rows start through stop.
         * With start 3 and stop 5, rows 1 and 2 are stepped over, rows 3 to 5 become objects, and
         * the loop ends when i reaches 6; the short-circuit skips the last moveToNext, so the
         * cursor stays on row 5. Fewer objects result if the cursor runs out first.
         */
        fun <T : Any> resultSet2DTOList(className: Class<T>, _prefix: String?, rset: Cursor, start: Int, stop: Int): ArrayList<T> {
            var prefix: String = ""

            val list = ArrayList<T>()
            try {
                val clazz = Class.forName(className.name)

                prefix = _prefix ?: ""

                val methods = clazz.methods
                var method: Method
                var name: String?
                var index: Int
                var o: Any?
                val names = INSTANCE.getColumnsNames(rset)
                var i = 1
                var j: Int
                // start번째 행부터 stop번째 행까지만 변환한다.
                do {
                    if (start <= i && i <= stop) {

                        o = clazz.newInstance()
                        j = 0
                        val c = methods.size
                        while (j < c) {
                            method = methods[j]
                            name = method.name
                            if (name != null && 3 + prefix.length < name.length)
                                if ("set" + prefix == name.substring(0, 3 + prefix.length)) {
                                    index = name.substring(3 + prefix.length).let { names.get(it) }
                                    if (index > -1) {
                                        INSTANCE.invoke(method, o, index, rset, methods[j].parameterTypes[0])
                                    }
                                }
                            j++
                        }
                        list.add(o as T)
                    }
                    i++
                } while (i <= stop && rset.moveToNext())
                names.clear()
            } catch (e: ClassNotFoundException) {
            } catch (e: IllegalAccessException) {
            } catch (e: InstantiationException) {
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
            }
            return list

        }
    }

    /**
     * JDBC counterpart of the Cursor overload, matching the parameter class against String, int,
     * double, long, boolean, java.util.Date, java.sql.Date, Time and Timestamp. For any other type
     * it returns null without calling the setter.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, SQLException::class)
    private operator fun invoke(method: Method, o: Any?, index: Int, rs: ResultSet, clazz: Class<*>): Any? {
        val o1: Any?
        val name = clazz.name
        if (String::class.java!!.getName() == name) {
            o1 = method.invoke(o, rs.getString(index))
        } else if (Int::class.java!!.getName() == name) {
            val value = try {
                // The number is parsed from the column text first; on NumberFormatException the
                // typed getter is tried, and 0 is used if that throws too.
                Integer.valueOf(rs.getString(index))
            } catch (e: NumberFormatException) {
                try {
                    rs.getInt(index)
                } catch (e1: NumberFormatException) {
                    0
                }

            }

            o1 = method.invoke(o, *arrayOf<Any>(value))
        } else if (Double::class.java!!.getName() == name) {
            val value = try {
                java.lang.Double.valueOf(rs.getString(index))
            } catch (e: NumberFormatException) {
                (try {
                    rs.getDouble(index)
                } catch (e1: NumberFormatException) {
                    0.0
                }) as Number
            }

            o1 = method.invoke(o, *arrayOf<Any>(value))
        } else if (Long::class.java!!.getName() == name) {
            val value = try {
                java.lang.Long.valueOf(rs.getString(index))
            } catch (e: NumberFormatException) {
                (try {
                    rs.getLong(index)
                } catch (e1: NumberFormatException) {
                    0L
                }) as Number
            }

            o1 = method.invoke(o, *arrayOf<Any>(value))
        } else if (Boolean::class.java!!.getName() == name) {
            val value = try {
                java.lang.Boolean.valueOf(rs.getString(index))
            } catch (e: NumberFormatException) {
                (try {
                    rs.getBoolean(index)
                } catch (e1: NumberFormatException) {
                    false
                }) as Boolean
            }

            o1 = method.invoke(o, *arrayOf<Any>(value))
        } else if (Date::class.java!!.getName() == name) {
            o1 = method.invoke(o, rs.getDate(index))
        } else if (java.sql.Date::class.java!!.getName() == name) {
            o1 = method.invoke(o, rs.getDate(index))
        } else if (Time::class.java!!.getName() == name) {
            o1 = method.invoke(o, rs.getTime(index))
        } else if (Timestamp::class.java!!.getName() == name) {
            o1 = method.invoke(o, rs.getTimestamp(index))
        } else {
            o1 = null
        }
        return o1
    }

    /**
     * Reads a Cursor column by the setter's parameter type. Kotlin's Int, Double and Long class
     * literals are the primitive int, double and long classes, so only String or primitive setters
     * match; any other type returns null and the setter is not called.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, SQLiteException::class)
    private operator fun invoke(method: Method, o: Any?, index: Int, rs: Cursor, clazz: Class<*>): Any? {
        var `object`: Any?
        val name = clazz.name
        if (String::class.java!!.getName() == name) {
            `object` = method.invoke(o, rs.getString(index))
        } else if (Int::class.java!!.getName() == name) {
            `object` = try {
                // Integer.valueOf throws NumberFormatException for null as well as for text such
                // as 12a, so both cases fall through to getInt.
                Integer.valueOf(rs.getString(index))
            } catch (e: NumberFormatException) {
                try {
                    rs.getInt(index)
                } catch (e1: NumberFormatException) {
                    0
                }

            }

            `object` = method.invoke(o, *arrayOf<Any>(`object`))
        } else if (Double::class.java!!.getName() == name) {
            `object` = try {
                // Double.valueOf throws NullPointerException on null, so the elvis turns a null
                // column into an empty string, which throws NumberFormatException and reaches the
                // getDouble fallback.
                java.lang.Double.valueOf(rs.getString(index) ?: "")
            } catch (e: NumberFormatException) {
                try {
                    rs.getDouble(index)
                } catch (e1: NumberFormatException) {
                    0.0
                }
            }

            `object` = method.invoke(o, *arrayOf<Any>(`object`))
        } else if (Long::class.java!!.getName() == name) {
            `object` = try {
                java.lang.Long.valueOf(rs.getString(index))
            } catch (e: NumberFormatException) {
                try {
                    rs.getLong(index)
                } catch (e1: NumberFormatException) {
                    0L
                }
            }

            `object` = method.invoke(o, *arrayOf<Any>(`object`))
        } else {
            `object` = null
        }
        return `object`
    }

    /**
     * Maps each column name to its index and a class name. A duplicate name overwrites the earlier
     * entry, so the later column's index wins. get returns only the index, or -1 for a null or
     * absent key.
     */
    private class ColumnNames {
        private val map = HashMap<String, MetaInfo>()

        fun size(): Int {
            return this.map.size
        }

        private class MetaInfo(var index: Int, var className: String)

        operator fun get(key: String?): Int {
            /**
             * put and get both lowercase with Locale.ROOT, so keys stay consistent on any device
             * locale.
             */
            return if (key != null && this.map.containsKey(key.lowercase(Locale.ROOT))) {
                val value = this.map[key.lowercase(Locale.ROOT)]
                value!!.index
            } else {
                -1
            }

        }

        fun put(key: String?, index: Int, className: String) {
            if (key != null) {
                val metaInfo = MetaInfo(index, className)
                this.map[key.lowercase(Locale.ROOT)] = metaInfo
            }
        }

        fun remove(key: String?) {
            if (key != null) {
                this.map.remove(key.lowercase(Locale.ROOT))
            }
        }

        fun clear() {
            this.map.clear()
        }
    }

    /**
     * Indexes JDBC columns from 1, as ResultSet getters expect, keyed by column label.
     */
    @Throws(SQLException::class)
    private fun getColumnsNames(rset: ResultSet): ColumnNames {
        val names = ColumnNames()
        val rsMetaData = rset.metaData
        val columnCount = rsMetaData.columnCount
        var label: String?
        var sb: String
        var i = 1
        val j = columnCount
        while (i <= j) {
            label = rsMetaData.getColumnLabel(i)
            sb = rsMetaData.getColumnClassName(i)
            names.put(label, i, sb)
            i++
        }
        return names
    }

    /**
     * Indexes Cursor columns from 0 to match Cursor getters; n and j advance together, and each
     * entry gets the class name String.
     */
    private fun getColumnsNames(cursor: Cursor): ColumnNames {
        val names = ColumnNames()
        var n = 0
        val columnCount = cursor.columnNames
        val i = columnCount.size
        var j = 0
        while (j < i) {
            names.put(columnCount[n], n, "String")
            j++
            ++n
        }
        return names
    }
}
