/*
 * Unlike VK's execute, which allows at most 25 API calls in one script, this interpreter does not
 * count API calls at all; its only limit is MAX_STEPS, which counts while-loop iterations over the
 * whole run, so a script making hundreds of calls outside loops still succeeds here.
 */
package vkstub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The part of VK's "execute" script language that the app's scripts use, run for real: var, =,
 * while, if/else, return, delete, object and array literals, .field, [i], @.field,
 * API.section.method({...}), Args.name, parseInt, .push, .length, + - * / %, comparisons, and +
 * joining arrays and strings. Values are JSONObject, JSONArray, String, Number or null.
 */
final class Script {

    interface Api {
        Object call(String method, JSONObject params) throws Exception;
    }

    /** A VK error: 12 when the code does not compile, 13 when it fails while running; VkStub's too. */
    static final class Err extends Exception {
        final int code;
        final Map<String, String> extra = new LinkedHashMap<>();

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private interface Node {
        Object get() throws Exception;
    }

    /** Runs a statement; true once a return has run. */
    private interface Stmt {
        boolean run() throws Exception;
    }

    /** An assignable place: a variable, obj.field or obj[key]. */
    private abstract static class Ref implements Node {
        abstract void set(Object v) throws Exception;

        void delete() throws Exception {
            throw new Err(13, "cannot delete");
        }
    }

    /**
     * The pattern has no &, | or lone !, so a script that uses &&, || or ! for logic, which VK's
     * execute language allows, stops here with error 12 instead of running.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|\"(?:[^\"\\\\]|\\\\.)*\"|[A-Za-z_$][\\w$]*|==|!=|<=|>=|@\\.|[-+*/%<>=(){}\\[\\];,.:])");
    private static final int MAX_STEPS = 100000;

    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Object> vars = new HashMap<>();
    private final Map<String, String> args;
    private final Api api;
    private int pos, steps;
    private Object result;

    private Script(Map<String, String> args, Api api) {
        this.args = args;
        this.api = api;
    }

    static Object run(String code, Map<String, String> args, Api api) throws Exception {
        Script s = new Script(args, api);
        code = code == null ? "" : code.trim();
        Matcher m = TOKEN.matcher(code);
        for (int at = 0; at < code.length(); at = m.end()) {
            if (!m.find(at) || m.start() != at)
                throw new Err(12, "Unable to compile code: unexpected symbol at " + at);
            s.tokens.add(m.group(1));
        }
        List<Stmt> program = new ArrayList<>();
        try {
            while (s.pos < s.tokens.size())
                program.add(s.stmt());
        } catch (IndexOutOfBoundsException | ClassCastException e) {
            throw new Err(12, "Unable to compile code: unexpected end");
        }
        try {
            s.block(program);
        } catch (Err e) {
            throw e;
        } catch (Exception e) {
            throw new Err(13, "Runtime error occurred during code invocation: " + e);
        }
        return s.result;
    }

    private boolean block(List<Stmt> body) throws Exception {
        for (Stmt st : body)
            if (st.run())
                return true;
        return false;
    }

    // ---- parser: each rule returns a closure that runs it ----

    private Stmt stmt() throws Err {
        if (eat(";"))
            return () -> false;
        if (eat("{")) {
            List<Stmt> body = new ArrayList<>();
            while (!eat("}"))
                body.add(stmt());
            return () -> block(body);
        }
        if (eat("var")) {
            List<Stmt> decls = new ArrayList<>();
            do {
                String name = ident();
                Node v = eat("=") ? expr() : null;
                decls.add(() -> {
                    if (v == null)
                        vars.putIfAbsent(name, null);
                    else
                        vars.put(name, v.get());
                    return false;
                });
            } while (eat(","));
            eat(";");
            return () -> block(decls);
        }
        if (eat("while")) {
            Node c = cond();
            Stmt body = stmt();
            return () -> {
                while (truth(c.get())) {
                    if (++steps > MAX_STEPS)
                        throw new Err(13, "Too many operations");
                    if (body.run())
                        return true;
                }
                return false;
            };
        }
        if (eat("if")) {
            Node c = cond();
            Stmt then = stmt();
            Stmt other = eat("else") ? stmt() : null;
            return () -> truth(c.get()) ? then.run() : other != null && other.run();
        }
        if (eat("return")) {
            Node v = expr();
            eat(";");
            return () -> {
                result = v.get();
                return true;
            };
        }
        if (eat("delete")) {
            Ref r = (Ref) postfix();
            eat(";");
            return () -> {
                r.delete();
                return false;
            };
        }
        Node e = expr();
        eat(";");
        return () -> {
            e.get();
            return false;
        };
    }

    private Node cond() throws Err {
        expect("(");
        Node c = expr();
        expect(")");
        return c;
    }

    private Node expr() throws Err {
        Node left = binary(0);
        if (!eat("="))
            return left;
        if (!(left instanceof Ref))
            throw new Err(12, "Unable to compile code: bad assignment");
        Ref r = (Ref) left;
        Node right = expr();
        return () -> {
            Object v = right.get();
            r.set(v);
            return v;
        };
    }

    private static final String[][] LEVELS = {{"==", "!=", "<", ">", "<=", ">="}, {"+", "-"}, {"*", "/", "%"}};

    private Node binary(int level) throws Err {
        if (level == LEVELS.length)
            return unary();
        Node left = binary(level + 1);
        for (String o = peekAny(LEVELS[level]); o != null; o = peekAny(LEVELS[level])) {
            pos++;
            String op = o;
            Node a = left, b = binary(level + 1);
            left = () -> op(op, a.get(), b.get());
        }
        return left;
    }

    private Node unary() throws Err {
        if (eat("-")) {
            Node n = unary();
            return () -> op("-", 0L, n.get());
        }
        return postfix();
    }

    private Node postfix() throws Err {
        Node n = primary();
        while (true) {
            Node target = n;
            if (eat(".")) {
                String name = ident();
                if (name.equals("push") && eat("(")) {
                    Node v = expr();
                    expect(")");
                    n = () -> ((JSONArray) target.get()).put(v.get()).length();
                } else
                    n = member(target, () -> name);
            } else if (eat("[")) {
                Node key = expr();
                expect("]");
                n = member(target, key);
            } else if (eat("@.")) {
                String name = ident();
                n = () -> {
                    JSONArray in = (JSONArray) target.get(), out = new JSONArray();
                    for (int i = 0; i < in.length(); i++)
                        out.put(get(in.get(i), name));
                    return out;
                };
            } else
                return n;
        }
    }

    private Node primary() throws Err {
        String t = tokens.get(pos++);
        char c = t.charAt(0);
        if (Character.isDigit(c)) {
            Number v = t.contains(".") ? (Number) Double.valueOf(t) : (Number) Long.valueOf(t);
            return () -> v;
        }
        if (c == '"') {
            String v;
            try {
                v = (String) new JSONTokener(t).nextValue();
            } catch (Exception e) {
                throw new Err(12, "Unable to compile code: bad string");
            }
            return () -> v;
        }
        if (t.equals("(")) {
            Node n = expr();
            expect(")");
            return n;
        }
        if (t.equals("{")) {
            List<String> keys = new ArrayList<>();
            List<Node> values = new ArrayList<>();
            while (!eat("}")) {
                String k = tokens.get(pos++);
                keys.add(k.startsWith("\"") ? k.substring(1, k.length() - 1) : k);
                expect(":");
                values.add(expr());
                eat(",");
            }
            return () -> {
                JSONObject o = new JSONObject();
                for (int i = 0; i < keys.size(); i++)
                    o.put(keys.get(i), values.get(i).get());
                return o;
            };
        }
        if (t.equals("[")) {
            List<Node> items = new ArrayList<>();
            while (!eat("]")) {
                items.add(expr());
                eat(",");
            }
            return () -> {
                JSONArray a = new JSONArray();
                for (Node item : items)
                    a.put(item.get());
                return a;
            };
        }
        pos--;
        String name = ident();
        if (name.equals("API")) {
            expect(".");
            String method = ident();
            expect(".");
            method += "." + ident();
            expect("(");
            Node p = peek(")") ? () -> new JSONObject() : expr();
            expect(")");
            String m = method;
            return () -> api.call(m, (JSONObject) p.get());
        }
        if (name.equals("Args")) {
            expect(".");
            String key = ident();
            return () -> args.get(key);
        }
        if (name.equals("parseInt") && eat("(")) {
            Node v = expr();
            expect(")");
            return () -> parseInt(v.get());
        }
        return new Ref() {
            public Object get() throws Err {
                if (!vars.containsKey(name))
                    throw new Err(13, "Runtime error: " + name + " is not defined");
                return vars.get(name);
            }

            void set(Object v) {
                vars.put(name, v);
            }
        };
    }

    private Ref member(Node target, Node key) {
        return new Ref() {
            public Object get() throws Exception {
                return Script.get(target.get(), key.get());
            }

            void set(Object v) throws Exception {
                Object o = target.get(), k = key.get();
                if (o instanceof JSONArray)
                    ((JSONArray) o).put(((Number) k).intValue(), v);
                else
                    ((JSONObject) o).put(String.valueOf(k), v);
            }

            void delete() throws Exception {
                Object o = target.get();
                if (o instanceof JSONObject)
                    ((JSONObject) o).remove(String.valueOf(key.get()));
            }
        };
    }

    // ---- tokens ----

    private boolean peek(String s) {
        return pos < tokens.size() && tokens.get(pos).equals(s);
    }

    private String peekAny(String[] ops) {
        for (String op : ops)
            if (peek(op))
                return op;
        return null;
    }

    private boolean eat(String s) {
        if (!peek(s))
            return false;
        pos++;
        return true;
    }

    private void expect(String s) throws Err {
        if (!eat(s))
            throw new Err(12, "Unable to compile code: '" + s + "' expected at token " + pos);
    }

    private String ident() throws Err {
        String t = pos < tokens.size() ? tokens.get(pos++) : "";
        if (t.isEmpty() || !(Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$'))
            throw new Err(12, "Unable to compile code: name expected at token " + pos);
        return t;
    }

    // ---- values ----

    /** obj.field, obj[key], and .length of arrays and strings; null when absent. */
    static Object get(Object o, Object key) {
        Object v = null;
        if (o instanceof JSONArray)
            v = "length".equals(key) ? ((JSONArray) o).length() : ((JSONArray) o).opt(((Number) key).intValue());
        else if (o instanceof String && "length".equals(key))
            v = ((String) o).length();
        else if (o instanceof JSONObject)
            v = ((JSONObject) o).opt(String.valueOf(key));
        return v == JSONObject.NULL ? null : v;
    }

    /** 0 for a missing value, NaN for one that is not a number (so a present array is not 0). */
    static Object parseInt(Object v) {
        if (v == null)
            return 0L;
        if (v instanceof Number)
            return ((Number) v).longValue();
        Matcher m = Pattern.compile("^\\s*([-+]?\\d+)").matcher(v instanceof String ? (String) v : "");
        return m.find() ? (Object) Long.valueOf(m.group(1)) : (Object) Double.NaN;
    }

    static boolean truth(Object v) {
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        if (v instanceof String)
            return !((String) v).isEmpty();
        return v != null;
    }

    /** A value as VK prints it: whole numbers without a fraction, arrays joined with commas. */
    static String str(Object v) {
        if (v instanceof JSONArray) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++)
                parts.add(str(((JSONArray) v).opt(i)));
            return String.join(",", parts);
        }
        if (v instanceof Double && ((Double) v) % 1 == 0 && !((Double) v).isInfinite())
            return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    private static Object op(String op, Object a, Object b) {
        if (op.equals("+") && a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray r = new JSONArray();
            for (JSONArray x : new JSONArray[]{(JSONArray) a, (JSONArray) b})
                for (int i = 0; i < x.length(); i++)
                    r.put(x.opt(i));
            return r;
        }
        if (op.equals("+") && (a instanceof String || b instanceof String))
            return str(a) + str(b);
        if (op.equals("=="))
            return eq(a, b);
        if (op.equals("!="))
            return !eq(a, b);
        Number x = (Number) a, y = (Number) b;
        double p = x.doubleValue(), q = y.doubleValue();
        switch (op) {
            case "<": return p < q;
            case ">": return p > q;
            case "<=": return p <= q;
            case ">=": return p >= q;
        }
        if (whole(x) && whole(y) && !op.equals("/")) {
            long i = x.longValue(), j = y.longValue();
            return op.equals("+") ? i + j : op.equals("-") ? i - j : op.equals("*") ? i * j : i % j;
        }
        return op.equals("+") ? p + q : op.equals("-") ? p - q : op.equals("*") ? p * q : op.equals("/") ? p / q : p % q;
    }

    private static boolean whole(Number n) {
        return !(n instanceof Double || n instanceof Float);
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }
}
