// Stand-in for the platform: a plain SQL parser.
package kd.bos.xdb.sharding.sql.parser;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * It knows select, insert, update and delete, checks that quotes and parentheses are balanced, and
 * finds the tables named after from, join, into and update (a from list may name several, with
 * aliases).
 */
public class SQLParser {
    private static final Pattern KIND = Pattern.compile("(?is)\\s*\\(*\\s*(select|insert|update|delete)\\b.*");
    private static final Pattern TABLES = Pattern.compile("(?is)\\b(?:from|join|into|update)\\s+(.*?)"
            + "(?=\\b(?:where|group|order|having|limit|union|on|set|values|inner|left|right|full|cross|join|natural)\\b|[()]|$)");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w$]*(\\.[A-Za-z_][\\w$]*)?");

    /** Parses one statement; the cache flag of the platform's parser changes nothing here. */
    public static StatementInfo parse1_stmtInfo(boolean cache, String sql, Object[] params) throws SQLSyntaxErrorException {
        Matcher kind = sql == null ? null : KIND.matcher(sql);
        if (kind == null || !kind.matches()) {
            throw new SQLSyntaxErrorException("Not a select, insert, update or delete statement: " + sql);
        }
        String plain = sql.replaceAll("'(?:[^']|'')*'", "''");
        int depth = 0;
        for (char c : plain.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0 || plain.chars().filter(c -> c == '\'').count() % 2 != 0) {
            throw new SQLSyntaxErrorException("Unbalanced quotes or parentheses: " + sql);
        }
        Set<String> names = new LinkedHashSet<>();
        Matcher m = TABLES.matcher(plain);
        while (m.find()) {
            for (String part : m.group(1).split(",")) {
                String name = part.trim().split("\\s+")[0];
                if (NAME.matcher(name).matches()) {
                    names.add(name);
                }
            }
        }
        List<TableInfo> tables = new ArrayList<>();
        names.forEach(n -> tables.add(new TableInfo(n)));
        return new StatementInfo(kind.group(1).toLowerCase(Locale.ENGLISH), tables, new SQLInfo(sql));
    }
}
