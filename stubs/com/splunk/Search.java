/*
 * Runs a search pipeline over CSV events: the query is split at pipes outside quotes and
 * parentheses, and each command rewrites the row list in turn, starting from the search command.
 * For the base search, every CSV file in the data folder is read as events, newest first, with the
 * index set to the file name. A tokenizer and a recursive-descent parser (and, or, not) build one
 * predicate from the terms. While that predicate is built, the parser notes whether any term names
 * the index field, which decides whether indexes starting with _ are searched.
 */
package com.splunk;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the Splunk SDK (not an SDK class), for tests and tries: runs a search
 * over the events of the data folder, one CSV file per index (a blank cell is an absent field).
 * Commands: search (terms, field comparisons, AND/OR/NOT with Splunk's precedence, earliest/latest
 * on _time, absolute times in UTC), fields, stats (count, dc, sum, avg, min, max; by), sort, head.
 */
class Search {

	private final List<String> tok;
	private int p;
	private boolean indexTerm;

	private Search(String terms) {
		tok = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		boolean q = false;
		for (char c : (terms + " ").toCharArray()) {
			if (c == '"')
				q = !q;
			if (!q && (c == ' ' || c == '(' || c == ')')) {
				if (b.length() > 0)
					tok.add(b.toString());
				b.setLength(0);
				if (c != ' ')
					tok.add("" + c);
			} else
				b.append(c);
		}
	}

	/**
	 * Runs the search; n[0] receives the number of events the first command matched.
	 */
	static List<Map<String, String>> run(String query, int[] n) throws IOException {
		List<Map<String, String>> rows = null;
		for (String cmd : split(query, '|')) {
			cmd = cmd.trim();
			String name = cmd.split("\\s+")[0], arg = cmd.substring(name.length()).trim();
			if (rows == null && !name.equals("search"))
				throw new IllegalArgumentException("A search must start with the search command: " + query);
			if (name.equals("search")) {
				// without an index term the base search reads the indexes not starting with _
				Search s = new Search(arg);
				Predicate<Map<String, String>> m = s.and();
				boolean base = rows == null;
				List<Map<String, String>> in = base ? events() : rows;
				rows = new ArrayList<Map<String, String>>();
				for (Map<String, String> e : in)
					if (m.test(e) && (!base || s.indexTerm || !e.get("index").startsWith("_")))
						rows.add(e);
				if (base)
					n[0] = rows.size();
			} else if (name.equals("fields"))
				rows = fields(rows, arg);
			else if (name.equals("stats"))
				rows = stats(rows, arg);
			else if (name.equals("sort"))
				rows = sort(rows, arg);
			else if (name.equals("head"))
				rows = rows.subList(0, Math.min(rows.size(), arg.isEmpty() ? 10 : Integer.parseInt(arg)));
			else
				throw new IllegalArgumentException("Unknown search command: " + name);
		}
		return rows;
	}

	private static List<Map<String, String>> events() throws IOException {
		List<Map<String, String>> all = new ArrayList<Map<String, String>>();
		for (File f : Service.dir().listFiles((d, name) -> name.endsWith(".csv"))) {
			try (CSVReader r = new CSVReader(new FileReader(f))) {
				String[] head = r.readNext(), row;
				while ((row = r.readNext()) != null) {
					Map<String, String> e = new LinkedHashMap<String, String>();
					for (int i = 0; i < head.length && i < row.length; i++)
						if (!row[i].isEmpty())
							e.put(head[i], row[i]);
					e.put("index", f.getName().substring(0, f.getName().length() - 4));
					all.add(e);
				}
			}
		}
		all.sort(Comparator.comparing((Map<String, String> e) -> e.get("_time")).reversed());
		return all;
	}

	/** Splits at c outside quotes and parentheses. */
	private static List<String> split(String s, char c) {
		List<String> out = new ArrayList<String>();
		int depth = 0, start = 0;
		boolean q = false;
		for (int i = 0; i < s.length(); i++) {
			char x = s.charAt(i);
			if (x == '"')
				q = !q;
			else if (!q && (x == '(' || x == ')'))
				depth += x == '(' ? 1 : -1;
			else if (!q && depth == 0 && x == c) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		out.add(s.substring(start));
		return out;
	}

	private static String unq(String s) {
		s = s.trim();
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private static Pattern wild(String v) {
		return Pattern.compile("\\Q" + v.replace("*", "\\E.*\\Q") + "\\E", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/** Compares numerically when both are numbers, else as text; null is the smallest. */
	static int cmp(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	// terms: AND (explicit or implied) binds loosest, then OR, then NOT
	private boolean more() {
		return p < tok.size() && !tok.get(p).equals(")");
	}

	private Predicate<Map<String, String>> and() {
		Predicate<Map<String, String>> r = e -> true;
		while (more()) {
			if (tok.get(p).equals("AND"))
				p++;
			r = r.and(or());
		}
		return r;
	}

	private Predicate<Map<String, String>> or() {
		Predicate<Map<String, String>> r = not();
		while (p < tok.size() && tok.get(p).equals("OR")) {
			p++;
			r = r.or(not());
		}
		return r;
	}

	private Predicate<Map<String, String>> not() {
		String t = tok.get(p++);
		if (t.equals("NOT"))
			return not().negate();
		if (t.equals("(")) {
			Predicate<Map<String, String>> r = and();
			p++;
			return r;
		}
		Matcher m = Pattern.compile("([^=<>!\"]+)(!=|<=|>=|=|<|>)(.*)").matcher(t);
		if (!m.matches()) {
			Pattern w = wild("*" + unq(t) + "*");
			// A bare term here matches any case-insensitive substring of _raw, so err also finds
			// error. Splunk matches whole terms unless a wildcard is given.
			return e -> t.equals("*") || e.get("_raw") != null && w.matcher(e.get("_raw")).matches();
		}
		String f = m.group(1), op = m.group(2), v = unq(m.group(3));
		indexTerm |= f.equals("index");
		if (f.equals("earliest") || f.equals("latest")) {
			long lim = time(v);
			return e -> e.get("_time") != null && (f.equals("earliest") == (time(e.get("_time")) >= lim));
		}
		Pattern w = wild(v);
		return e -> {
			String a = e.get(f);
			if (a == null)
				return false;
			if (op.equals("!="))
				return !w.matcher(a).matches();
			if (op.equals("="))
				return w.matcher(a).matches();
			int c = cmp(a, v);
			return op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
		};
	}

	/** Epoch seconds, now, -N(s|m|h|d|w), MM/dd/yyyy:HH:mm:ss or ISO time in milliseconds. */
	private static long time(String s) {
		// Only these five units are read, with no @ snapping. Splunk also accepts units such as
		// mon and y. Here those fall through to Double.parseDouble and throw
		// NumberFormatException.
		Matcher m = Pattern.compile("-(\\d+)([smhdw])").matcher(s);
		if (m.matches())
			return System.currentTimeMillis() - Long.parseLong(m.group(1)) * 1000
					* new long[] { 1, 60, 3600, 86400, 604800 }["smhdw".indexOf(m.group(2))];
		if (s.equals("now"))
			return System.currentTimeMillis();
		if (s.contains("T"))
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		if (s.contains("/"))
			return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("MM/dd/yyyy:HH:mm:ss")).toInstant(ZoneOffset.UTC).toEpochMilli();
		return (long) (Double.parseDouble(s) * 1000);
	}

	/** fields [+|-] f1, f2 ... with wildcards; fields starting with _ stay unless removed. */
	private static List<Map<String, String>> fields(List<Map<String, String>> rows, String arg) {
		boolean minus = arg.startsWith("-");
		List<Pattern> pats = new ArrayList<Pattern>();
		for (String f : arg.replaceFirst("^[+-]", "").trim().split("[\\s,]+"))
			pats.add(Pattern.compile("\\Q" + unq(f).replace("*", "\\E.*\\Q") + "\\E"));
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> e : rows) {
			Map<String, String> r = new LinkedHashMap<String, String>(minus ? e : Map.of());
			r.keySet().removeIf(k -> pats.stream().anyMatch(pat -> pat.matcher(k).matches()));
			for (Pattern pat : pats)
				for (String k : e.keySet())
					if (!minus && (pat.matcher(k).matches() || k.startsWith("_")))
						r.putIfAbsent(k, e.get(k));
			out.add(r);
		}
		return out;
	}

	/** stats fn[(field)] [as name], ... [by f1, f2]; the groups come out sorted. */
	private static List<Map<String, String>> stats(List<Map<String, String>> rows, String arg) {
		String[] parts = arg.split("\\s+by\\s+", 2);
		List<String> by = new ArrayList<String>();
		if (parts.length > 1)
			for (String f : parts[1].split("[\\s,]+"))
				by.add(unq(f));
		TreeMap<List<String>, List<Map<String, String>>> groups = new TreeMap<List<String>, List<Map<String, String>>>((a, b) -> {
			for (int i = 0; i < a.size(); i++)
				if (cmp(a.get(i), b.get(i)) != 0)
					return cmp(a.get(i), b.get(i));
			return 0;
		});
		if (by.isEmpty())
			groups.put(new ArrayList<String>(), rows);
		for (Map<String, String> e : rows) {
			List<String> key = new ArrayList<String>();
			for (String f : by)
				key.add(e.get(f));
			if (!by.isEmpty() && !key.contains(null))
				groups.computeIfAbsent(key, k -> new ArrayList<Map<String, String>>()).add(e);
		}
		Pattern agg = Pattern.compile("(\\w+)(?:\\((.*)\\))?(?:\\s+as\\s+(.+))?", Pattern.CASE_INSENSITIVE);
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map.Entry<List<String>, List<Map<String, String>>> g : groups.entrySet()) {
			Map<String, String> r = new LinkedHashMap<String, String>();
			for (int i = 0; i < by.size(); i++)
				r.put(by.get(i), g.getKey().get(i));
			for (String a : split(parts[0], ',')) {
				Matcher m = agg.matcher(a.trim());
				if (!m.matches())
					throw new IllegalArgumentException("Bad stats function: " + a);
				String fn = m.group(1).toLowerCase(), f = m.group(2) == null ? null : unq(m.group(2));
				List<String> vals = new ArrayList<String>();
				for (Map<String, String> e : g.getValue())
					if (f == null || e.get(f) != null)
						vals.add(f == null ? "" : e.get(f));
				r.put(m.group(3) != null ? unq(m.group(3)) : m.group(2) == null ? fn : fn + "(" + m.group(2) + ")", aggregate(fn, vals));
			}
			out.add(r);
		}
		return out;
	}

	private static String aggregate(String fn, List<String> vals) {
		if (fn.equals("count"))
			return "" + vals.size();
		if (fn.equals("dc"))
			return "" + new HashSet<String>(vals).size();
		if (vals.isEmpty())
			return null;
		if (fn.equals("min") || fn.equals("max")) {
			vals.sort(Search::cmp);
			return vals.get(fn.equals("min") ? 0 : vals.size() - 1);
		}
		double sum = 0;
		for (String v : vals)
			sum += Double.parseDouble(v);
		if (fn.equals("avg"))
			sum /= vals.size();
		else if (!fn.equals("sum"))
			throw new IllegalArgumentException("Unknown stats function: " + fn);
		return sum == Math.rint(sum) && Math.abs(sum) < 1e15 ? "" + (long) sum : "" + sum;
	}

	/** sort [N] [+|-]field, ... (N 0: all results; default 10000). */
	private static List<Map<String, String>> sort(List<Map<String, String>> rows, String arg) {
		List<String> keys = new ArrayList<String>(List.of(arg.split("[\\s,]+")));
		int limit = keys.get(0).matches("\\d+") ? Integer.parseInt(keys.remove(0)) : 10000;
		Comparator<Map<String, String>> c = (a, b) -> 0;
		for (String k : keys) {
			String f = unq(k.replaceFirst("^[+-]", ""));
			Comparator<Map<String, String>> one = (a, b) -> cmp(a.get(f), b.get(f));
			c = c.thenComparing(k.startsWith("-") ? one.reversed() : one);
		}
		List<Map<String, String>> out = new ArrayList<Map<String, String>>(rows);
		out.sort(c);
		return limit == 0 ? out : out.subList(0, Math.min(limit, out.size()));
	}
}
