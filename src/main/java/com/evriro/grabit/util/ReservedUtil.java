/*
 * Prints normalized, comma-joined forms of two hard-coded word lists (keywords and functions) to
 * standard output. It also copies a string map into a TreeMap ordered by MapKeyComparator. main
 * runs only the functions listing.
 */
package com.evriro.grabit.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class ReservedUtil {

    public static void main(String[] args) {

        functions();
    }

    /**
     * Removes newlines, splits on commas, trims, sorts and de-duplicates the keyword list, then
     * prints it uppercased and comma-joined with no spaces. Entries such as "START," + "TABLE"
     * still separate correctly because splitting is on the comma.
     */
    public static void keywords(){
        String ks = "ALL, ALTER, AND, ARRAY, AS, AUTHORIZATION, BETWEEN, BIGINT, BINARY, BOOLEAN, BOTH, \n" +
                "BY, CASE, CASHE, CAST, CHAR, COLUMN, CONF, CONSTRAINT, COMMIT, CREATE, CROSS, CUBE, \n" +
                "CURRENT, CURRENT_DATE, CURRENT_TIMESTAMP, CURSOR, DATABASE, DATE, DAYOFWEEK, DECIMAL, \n" +
                "DELETE, DESCRIBE, DISTINCT, DOUBLE, DROP, ELSE, END, EXCHANGE, EXISTS, EXTENDED, \n" +
                "EXTERNAL, EXTRACT, FALSE, FETCH, FLOAT, FLOOR, FOLLOWING, FOR, FOREIGN, FROM, FULL, \n" +
                "FUNCTION, GRANT, GROUP, GROUPING, HAVING, IF, IMPORT, IN, INNER, INSERT, INT, INTEGER,\n" +
                "INTERSECT, INTERVAL, INTO, IS, JOIN, LATERAL, LEFT, LESS, LIKE, LOCAL, MACRO, MAP, MORE, \n" +
                "NONE, NOT, NULL, NUMERIC, OF, ON, ONLY, OR, ORDER, OUT, OUTER, OVER, PARTIALSCAN, PARTITION, \n" +
                "PERCENT, PRECEDING, PRECISION, PRESERVE, PRIMARY, PROCEDURE, RANGE, READS, REDUCE, REGEXP,\n" +
                "REFERENCES, REVOKE, RIGHT, RLIKE, ROLLBACK, ROLLUP, ROW, ROWS, SELECT, SET, SMALLINT, START," +
                "TABLE, \n" +
                "TABLESAMPLE, THEN, TIME, TIMESTAMP, TO, TRANSFORM, TRIGGER, TRUE, TRUNCATE, UNBOUNDED,UNION, \n" +
                "UNIQUEJOIN, UPDATE, USER, USING, UTC_TIMESTAMP, VALUES, VARCHAR, VIEWS, WHEN, WHERE, WINDOW, WITH";

        // Removing "\n" leaves each split piece with its leading space, which the trim in the
        // stream removes.
        String[] split = ks.replaceAll("\n", "").split(",");

        List<String> list = Arrays.asList(split);
        List<String> list1 = list.stream().map(it -> it.trim()).sorted().distinct().collect(Collectors.toList());

        StringJoiner sj = new StringJoiner(",");
        for (String s : list1) {
            sj.add(s.toUpperCase());
        }
        System.out.println(sj.toString());
    }


    /**
     * Groups the function names by the uppercased first letter of the trimmed name. Within each
     * letter group it trims, de-duplicates and sorts the names, then prints every group
     * comma-joined.
     */
    public static void functions(){
        String ks = "ALL,ANY,CAST,COALESCE,DECIMAL,NULLIF,SOME,TRY,ABS,ACOS,APPROX_DISTINCT,APPROX_PERCENTILE,APPROX_SET,ARBITRARY,ARRAY_AGG,ARRAY_DISTINCT,ARRAY_EXCEPT,ARRAY_INTERSECT,ARRAY_JOIN,ARRAY_MAX,ARRAY_MIN,ARRAY_POSITION,ARRAY_REMOVE,ARRAY_SORT,ARRAY_UNION,ARRAYS_OVERLAP,ASIN,ATAN,ATAN2,AVG,BAR,BETA_CDF,BIT_COUNT,BITWISE_AND,BITWISE_AND_AGG,BITWISE_NOT,BITWISE_OR,BITWISE_OR_AGG,BITWISE_XOR,BOOL_AND,BOOL_OR,CARDINALITY,CBRT,CEIL,CEILING,CHAR2HEXINT,CHECKSUM,CHR,COALESCE,CODEPOINT,COLOR,CONCAT,CONTAINS,CORR,COS,COSH,COSINE_SIMILARITY,COUNT,COUNT_IF,COVAR_POP,COVAR_SAMP,CRC32,CUME_DIST,CURRENT_DATE,CURRENT_TIME,CURRENT_TIMESTAMP,CURRENT_TIMEZONE,DATE,DATE_ADD,DATE_DIFF,DATE_FORMAT,DATE_PARSE,DATE_TRUNC,DAY,DAY_OF_MONTH,DAY_OF_WEEK,DAY_OF_YEAR,DEGREES,DENSE_RANK,DOW,DOY,E,ELEMENT_AT,EVERY,EXP,EXTRACT,FILTER,FIRST_VALUE,FLATTEN,FLOOR,FORMAT_DATETIME,FROM_BASE,FROM_BASE64,FROM_BASE64URL,FROM_BIG_ENDIAN_32,FROM_BIG_ENDIAN_64,FROM_HEX,FROM_IEEE754_32,FROM_IEEE754_64,FROM_ISO8601_DATE,FROM_ISO8601_TIMESTAMP,FROM_UNIXTIME,FROM_UTF8,GEOMETRIC_MEAN,GREATEST,HAMMING_DISTANCE,HISTOGRAM,HMAC_MD5,HMAC_SHA1,HMAC_SHA256,HMAC_SHA512,HOUR,IF,INDEX,INFINITY,INVERSE_BETA_CDF,INVERSE_NORMAL_CDF,IS_FINITE,IS_INFINITE,IS_JSON_SCALAR,IS_NAN,JSON_ARRAY_CONTAINS,JSON_ARRAY_GET,JSON_ARRAY_LENGTH,JSON_EXTRACT,JSON_EXTRACT_SCALAR,JSON_FORMAT,JSON_PARSE,JSON_SIZE,KURTOSIS,LAG,LAST_VALUE,LEAD,LEAST,LENGTH,LEVENSHTEIN_DISTANCE,LN,LOCALTIME,LOCALTIMESTAMP,LOG10,LOG2,LOWER,LPAD,LTRIM,MAP,MAP_AGG,MAP_CONCAT,MAP_ENTRIES,MAP_FILTER,MAP_FROM_ENTRIES,MAP_KEYS,MAP_UNION,MAP_VALUES,MAP_ZIP_WITH,MAX,MAX_BY,MD5,MERGE,MILLISECOND,MIN,MINUTE,MOD,MONTH,MULTIMAP_AGG,MULTIMAP_FROM_ENTRIES,NAN,NGRAMS,NORMAL_CDF,NORMALIZE,NOW,NTH_VALUE,NTILE,NUMERIC_HISTOGRAM,PARSE_DATETIME,PARSE_DURATION,PARSE_PRESTO_DATA_SIZE,PERCENT_RANK,PI,POSITION,POW,POWER,QDIGEST_AGG,QUARTER,RADIANS,RAND,RANDOM,RANK,REDUCE,REDUCE_AGG,REGEXP_EXTRACT,REGEXP_EXTRACT_ALL,REGEXP_LIKE,REGEXP_REPLACE,REGEXP_SPLIT,REGR_INTERCEPT,REGR_SLOPE,RENDER,REPEAT,REPLACE,REVERSE,RGB,ROUND,ROW_NUMBER,RPAD,RTRIM,SECOND,SEQUENCE,SHA1,SHA256,SHA512,SHUFFLE,SIGN,SIN,SKEWNESS,SLICE,SPLIT,SPLIT_PART,SPLIT_TO_MAP,SPLIT_TO_MULTIMAP,SPOOKY_HASH_V2_32,SPOOKY_HASH_V2_64,SQRT,STDDEV,STDDEV_POP,STDDEV_SAMP,STRPOS,SUBSTR,SUBSTRING,SUM,TAN,TANH,TIMEZONE_HOUR,TIMEZONE_MINUTE,TO_BASE,TO_BASE64,TO_BASE64URL,TO_BIG_ENDIAN_32,TO_BIG_ENDIAN_64,TO_CHAR,TO_DATE,TO_HEX,TO_IEEE754_32,TO_IEEE754_64,TO_ISO8601,TO_MILLISECONDS,TO_TIMESTAMP,TO_UNIXTIME,TO_UTF8,TRANSFORM,TRANSFORM_KEYS,TRANSFORM_VALUES,TRIM,TRUNCATE,TRY_CAST,TYPEOF,UPPER,URL_ENCODE,URL_EXTRACT_FRAGMENT,URL_EXTRACT_HOST,URL_EXTRACT_PARAMETER,URL_EXTRACT_PATH,URL_EXTRACT_PROTOCOL,URL_EXTRACT_QUERY,VAR_POP,VAR_SAMP,VARIANCE,WEEK,WEEK_OF_YEAR,WIDTH_BUCKET,WILSON_INTERVAL_LOWER,WILSON_INTERVAL_UPPER,WORD_STEM,XXHASH64,YEAR,YEAR_OF_WEEK,YOW,ZIP,ZIP_WITH";

        String[] split = ks.replaceAll("\n", "").split(",");

        List<String> list = Arrays.asList(split);
        Map<String, List<String>> map = new HashMap<>();
        list.forEach(it-> {
            // A blank entry, such as one produced by two commas in a row, would make substring(0,
            // 1) throw.
            String letter = it.trim().substring(0, 1).toUpperCase();
            List<String> list1 = map.get(letter);
            // A new list is created only for the first name of a letter; put is called each time,
            // which for an existing list just stores the same list again.
            if (null == list1){
                list1 = new ArrayList<>();
                list1.add(it);
            }else {
                list1.add(it);
            }
            map.put(letter, list1);
        });

        StringJoiner sj = new StringJoiner(",");
        // Letter groups follow HashMap iteration order, which is not alphabetical by contract;
        // only the names inside each group are sorted.
        map.forEach((k, v) -> {

             // Duplicates such as COALESCE, which is listed twice, are removed here, per letter
             // group, after grouping.
             List<String> list1 = v.stream().map(it -> it.trim()).distinct().sorted().collect(Collectors.toList());
             for (String s : list1) {
                 sj.add(s.toUpperCase());
             }

        });


        System.out.println(sj.toString());
    }


    /**
     * Returns null, not an empty map, for a null or empty input. Otherwise the entries are copied
     * into a new TreeMap whose key order comes from MapKeyComparator, and the input map itself is
     * not changed.
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }

        Map<String, String> sortMap = new TreeMap<>(new MapKeyComparator());

        sortMap.putAll(map);

        return sortMap;
    }
}
