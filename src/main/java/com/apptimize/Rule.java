/*
 * Turns a JSON rule tree into Rule objects, writes them back to JSON, and evaluates them against a
 * RequestConfig with three-valued logic: true, false, or null when the answer cannot be decided.
 * fromJson picks at most one Condition to supply the left-hand value and parses an Operator. It
 * looks up the operator's ValueType in a static table, and that type decides how the right-hand
 * value is parsed, serialized and evaluated. evaluate dispatches on that type. RULES combine child
 * rules, KEY checks a key-value source, and the remaining types fetch the condition's value and
 * compare it with the stored one. A separate walk, keysFor, builds URLs from templates named by
 * key conditions.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only through fromJson, and nothing shown changes their fields after
 * construction. The runtime type of value follows valueType: List<Rule>, List, Set<String>, Map,
 * String or Number, or for an undefined type any raw JSON value.
 */
public class Rule
{

    /**
     * Private so that every Rule goes through fromJson's parsing and its check that there is at
     * most one condition.
     */
    private Rule(ValueType valueType, Condition condition, Operator operator, Object value, HostContext hostContext)
    {
        this.valueType = valueType;
        this.condition = condition;
        this.operator = operator;
        this.value = value;
        this.hostContext = hostContext;
    }

    /**
     * Reads five optional string fields, each selecting one kind of Condition; later fields
     * overwrite the variable, but the count check at the end rejects more than one. A rule with no
     * condition field is accepted and gets a null condition. Nested rules are parsed recursively
     * with the same host context.
     */
    public static Rule fromJson(JSONObject jsonobject, HostContext hostcontext)
        throws JSONException
    {
        Condition condition = null;
        // optString with a null default returns null only when the field is absent, so non-null
        // means this condition kind was given.
        String s = jsonobject.optString("", null);
        if (s != null)
        {
            condition = new DevicePropertyProvider(s);
        }
        String s1 = jsonobject.optString("", null);
        if (s1 != null)
        {
            condition = new FlagProvider(s1);
        }
        String s2 = jsonobject.optString("", null);
        if (s2 != null)
        {
            condition = new AttributeLogsProvider(s2);
        }
        String s3 = jsonobject.optString("", null);
        if (s3 != null)
        {
            condition = new UserProvider(s3, hostcontext);
        }
        String s4 = jsonobject.optString("", null);
        if (s4 != null)
        {
            condition = new KeyProvider(s4);
        }
        // An unrecognised operator becomes UNKNOWN, which has no entry in the type table, so the
        // rule gets UNDEFINED and evaluate later returns null for it.
        Operator operator = parseOperator(jsonobject.optString(""));
        ValueType valueType = typeOf(operator);
        Object obj;
        if (valueType == ValueType.RULES)
        {
            JSONArray jsonarray = jsonobject.optJSONArray("");
            if (jsonarray == null)
            {
                obj = null;
            } else
            {
                List<Rule> list = new ArrayList<>();
                for (int i = 0; i != jsonarray.length(); i++)
                {
                    try
                    {
                        // A failure anywhere in a child, including that child's own
                        // duplicate-condition check, only nulls this entry. A null child makes AND
                        // return null unless another child is false, and makes OR return null
                        // unless another child is true.
                        list.add(fromJson(jsonarray.getJSONObject(i), hostcontext));
                    }
                    catch (Exception exception)
                    {
                        // a child rule that cannot be parsed is kept as a null entry
                        list.add(null);
                    }
                }
                // The list is wrapped read-only so that evaluation and serialization see the same
                // children that were parsed.
                obj = Collections.unmodifiableList(list);
            }
        } else
        if (valueType == ValueType.LIST)
        {
            JSONArray jsonarray = jsonobject.optJSONArray("");
            if (jsonarray == null)
            {
                obj = null;
            } else
            {
                List<Object> list = new ArrayList<>();
                for (int j = 0; j != jsonarray.length(); j++)
                {
                    // isNull is true for both a JSON null and a missing index. The null entry
                    // makes evaluateList return null only if no later item matches.
                    if (jsonarray.isNull(j))
                    {
                        list.add(null);
                        continue;
                    }
                    Object item = jsonarray.get(j);
                    // Booleans, objects and arrays are not comparable list items, so they are kept
                    // as null placeholders and the list length is preserved.
                    if (item instanceof String || item instanceof Number)
                    {
                        list.add(jsonarray.get(j));
                    } else
                    {
                        list.add(null);
                    }
                }
                obj = Collections.unmodifiableList(list);
            }
        } else
        if (valueType == ValueType.SET && operator == Operator.INTERSECTS)
        {
            JSONArray jsonarray = jsonobject.optJSONArray("");
            if (jsonarray == null)
            {
                obj = null;
            } else
            {
                // Elements are normalised to strings so that evaluateSetIntersect can use plain
                // set equality. For example, 3 becomes "3" and 2.5 becomes "2.5". Duplicates
                // collapse, and any number of nulls becomes a single null.
                Set<String> set = new HashSet<>();
                for (int k = 0; k != jsonarray.length(); k++)
                {
                    if (jsonarray.isNull(k))
                    {
                        set.add(null);
                        continue;
                    }
                    Object item = jsonarray.get(k);
                    if (item instanceof String)
                    {
                        set.add((String) jsonarray.get(k));
                    } else
                    if (item instanceof Integer || item instanceof Number)
                    {
                        set.add(jsonarray.get(k).toString());
                    } else
                    {
                        set.add(null);
                    }
                }
                obj = Collections.unmodifiableSet(set);
            }
        } else
        if (valueType == ValueType.ATTRIBUTES && operator == Operator.ATTRIBUTES_MATCH)
        {
            JSONObject attributesJson = jsonobject.optJSONObject("");
            if (attributesJson == null)
            {
                obj = null;
            } else
            {
                // The attribute object is converted to a Map and filtered through the shown
                // helpers before being wrapped read-only.
                obj = Collections.unmodifiableMap(AppUtils.filterByKeyType(JsonMaps.toMap(attributesJson), String.class));
            }
        } else
        if (valueType == ValueType.VALUE || valueType == ValueType.KEY)
        {
            // VALUE and KEY rules take one scalar, and anything other than a String or Number is
            // stored as null. For KEY rules, a null or numeric value drives evaluateKeyValue into
            // its fixed true/false answers.
            if (jsonobject.isNull(""))
            {
                obj = null;
            } else
            {
                obj = jsonobject.get("");
                if (!(obj instanceof String) && !(obj instanceof Number))
                {
                    obj = null;
                }
            }
        } else
        {
            // This is reached for UNDEFINED, that is, an unknown operator. The raw value is kept
            // by opt, so it may be of any JSON type or null.
            ApptimizeLogger.debug(TAG, "");
            obj = jsonobject.opt("");
        }
        // The check runs only after the value, including all child rules, has been parsed, so an
        // invalid rule still does the full parse before being rejected.
        if (AppUtils.countNonNull(s, s1, s2, s3, s4) > 1)
        {
            throw new JSONException("");
        }
        return new Rule(valueType, condition, operator, obj, hostcontext);
    }

    /**
     * Mirrors fromJson: the condition writes its own field, then the operator name, then the value
     * in the shape its ValueType needs. A null value leaves the value field out entirely.
     */
    public JSONObject toJson()
    {
        JSONObject jsonobject = new JSONObject();
        if (condition != null)
        {
            condition.writeTo(jsonobject);
        }
        jsonobject.put("", operatorName(operator));
        if (value == null)
        {
            return jsonobject;
        }
        if (valueType == ValueType.RULES)
        {
            JSONArray jsonarray = new JSONArray();
            // Null children are written as JSON null so positions are kept. Re-parsing a JSON null
            // fails in getJSONObject and is caught, so the null entry survives a round trip.
            for (Rule rule : (List<Rule>) value)
            {
                if (rule == null)
                {
                    jsonarray.put(JSONObject.NULL);
                } else
                {
                    jsonarray.put(rule.toJson());
                }
            }
            jsonobject.put("", jsonarray);
            return jsonobject;
        }
        if (valueType == ValueType.LIST)
        {
            JSONArray jsonarray = new JSONArray();
            for (Object obj : (List) value)
            {
                jsonarray.put(obj);
            }
            jsonobject.put("", jsonarray);
            return jsonobject;
        }
        if (valueType == ValueType.SET)
        {
            // The set is a HashSet, so the array order need not match the order of the parsed
            // input.
            JSONArray jsonarray = new JSONArray();
            for (Object obj : (Set) value)
            {
                jsonarray.put(obj);
            }
            jsonobject.put("", jsonarray);
            return jsonobject;
        }
        // An ATTRIBUTES value under any other operator falls through to the generic put below.
        if (valueType == ValueType.ATTRIBUTES && operator == Operator.ATTRIBUTES_MATCH)
        {
            jsonobject.put("", new JSONObject((Map) value));
            return jsonobject;
        }
        // VALUE, KEY and UNDEFINED values are scalars or raw JSON and are written unchanged.
        jsonobject.put("", value);
        return jsonobject;
    }

    /**
     * Each list element must be non-null, since toJson is called on it directly.
     */
    public static JSONArray toJsonArray(List<Rule> list)
    {
        JSONArray jsonarray = new JSONArray();
        for (Rule rule : list)
        {
            jsonarray.put(rule.toJson());
        }
        return jsonarray;
    }

    /**
     * Only VALUE and LIST rules are reported; other types return null and are dropped by
     * toJsonArrayFor. The serialized rule gains an extra field holding the value the condition
     * currently yields.
     */
    public JSONObject toJsonIfActive(RequestConfig evaluationcontext)
    {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST)
        {
            return null;
        }
        JSONObject jsonobject = toJson();
        // resolveValue is skipped when there is no condition because it dereferences the
        // condition. Calling it may also trigger the condition's onMissingValue hook.
        jsonobject.put("", condition == null ? null : resolveValue(evaluationcontext));
        return jsonobject;
    }

    /**
     * Keeps only rules whose result is TRUE, so both false and undecided (null) rules are left
     * out. Rule does not override equals, so the set holds distinct instances.
     */
    public static Set<Rule> filterMatching(List<Rule> list, RequestConfig evaluationcontext)
    {
        Set<Rule> hashset = new HashSet<>();
        for (Rule rule : list)
        {
            Boolean result = rule.evaluate(evaluationcontext);
            if (result != null && result)
            {
                hashset.add(rule);
            }
        }
        return hashset;
    }

    /**
     * The complement of filterMatching, holding both false and undecided rules. For example,
     * results [true, false, null] give {r2, r3}. Each rule is evaluated once, inside
     * filterMatching.
     */
    public static Set<Rule> filterNonMatching(List<Rule> list, RequestConfig evaluationcontext)
    {
        Set<Rule> hashset = new HashSet<>(list);
        hashset.removeAll(filterMatching(list, evaluationcontext));
        return hashset;
    }

    public static JSONArray toJsonArrayFor(Collection<Rule> collection, RequestConfig evaluationcontext)
    {
        JSONArray jsonarray = new JSONArray();
        for (Rule rule : collection)
        {
            JSONObject jsonobject = rule.toJsonIfActive(evaluationcontext);
            if (jsonobject != null)
            {
                jsonarray.put(jsonobject);
            }
        }
        return jsonarray;
    }

    /**
     * A null result means undecided: an undefined type, a missing condition, a missing left-hand
     * value, mismatched types, or an unsupported operator.
     */
    public Boolean evaluate(RequestConfig evaluationcontext)
    {
        if (valueType == ValueType.UNDEFINED)
        {
            ApptimizeLogger.debug(TAG, "");
            return null;
        }
        // RULES and KEY rules need no condition, so they are dispatched before the condition
        // check.
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST && valueType != ValueType.ATTRIBUTES && valueType != ValueType.SET)
        {
            if (valueType == ValueType.RULES)
            {
                return evaluateRules(evaluationcontext);
            }
            if (valueType == ValueType.KEY)
            {
                // KEY rules read from the context's key-value source and use the stored value as
                // the key, not the condition.
                return evaluateKeyValue(evaluationcontext.getContext());
            }
            ApptimizeLogger.error(TAG, "" + valueType);
            return null;
        }
        if (condition == null)
        {
            ApptimizeLogger.error(TAG, "");
            return null;
        }
        // Decided before the value is fetched. The flag only matters for string comparison, where
        // it switches to version ordering.
        boolean asVersion = condition.comparesAsVersion(evaluationcontext);
        Object obj = resolveValue(evaluationcontext);
        // A missing left-hand value yields null rather than false, so NOT_IN_LIST and similar
        // operators do not become true for absent data.
        if (obj == null)
        {
            return null;
        }
        if (valueType == ValueType.VALUE)
        {
            return evaluateValue(obj, asVersion);
        }
        if (valueType == ValueType.LIST)
        {
            return evaluateList(obj, asVersion);
        }
        if (valueType == ValueType.SET)
        {
            return evaluateSetIntersect(obj);
        }
        // Only ATTRIBUTES remains at this point.
        return evaluateAttributes(obj);
    }

    private Boolean evaluateValue(Object obj, boolean asVersion)
    {
        // Guards the invariant that this is only reached for VALUE rules. The other evaluators use
        // the same guard.
        if (valueType != ValueType.VALUE)
        {
            throw new IllegalStateException();
        }
        if (obj == null)
        {
            ApptimizeLogger.debug(TAG, "");
            return null;
        }
        return compareValues(obj, operator, value, asVersion);
    }

    /**
     * The left side comes from the condition and the right from the rule. When one side is a
     * Number, a numeric string on the other side is parsed as a Double. For example, 5 against
     * "5.0" becomes 5.0 against 5.0 and EQUALS gives true, while 5 against "abc" stays mismatched
     * and returns null.
     */
    private static Boolean compareValues(Object obj, Operator operator, Object obj1, boolean asVersion)
    {
        if (obj == null)
        {
            return null;
        }
        // a numeric string is compared as a number when the other side is numeric
        if (obj instanceof Number && obj1 instanceof String)
        {
            try
            {
                obj1 = Double.valueOf((String) obj1);
            }
            catch (NumberFormatException numberformatexception) { }
        }
        if (obj instanceof String && obj1 instanceof Number)
        {
            try
            {
                obj = Double.valueOf((String) obj);
            }
            catch (NumberFormatException numberformatexception1) { }
        }
        if (obj instanceof String)
        {
            if (obj1 == null)
            {
                ApptimizeLogger.warning(TAG, "");
                return null;
            }
            if (!(obj1 instanceof String))
            {
                ApptimizeLogger.warning(TAG, "" + obj1 + "" + obj1.getClass() + "");
                return null;
            }
            return compareStrings((String) obj, operator, (String) obj1, asVersion);
        }
        if (obj instanceof Number)
        {
            if (obj1 == null)
            {
                ApptimizeLogger.warning(TAG, "");
                return null;
            }
            if (!(obj1 instanceof Number))
            {
                ApptimizeLogger.warning(TAG, "" + obj1 + "" + obj1.getClass() + "");
                return null;
            }
            return compareDoubles(((Number) obj).doubleValue(), operator, ((Number) obj1).doubleValue());
        }
        // A Boolean left side with no right value under IS_TRUE simply returns the left value. Any
        // other operator with a null right value reaches the String check below and returns null.
        if (obj instanceof Boolean && obj1 == null && operator == Operator.IS_TRUE)
        {
            return (Boolean) obj;
        }
        if (!(obj instanceof Boolean))
        {
            return null;
        }
        if (!(obj1 instanceof String))
        {
            return null;
        }
        // The right-hand string must equal one of two fixed literals, mapped to true and false.
        // Any other string returns null.
        if (obj1.equals(""))
        {
            obj1 = true;
        } else
        if (obj1.equals(""))
        {
            obj1 = false;
        } else
        {
            ApptimizeLogger.warning(TAG, "" + obj1);
            return null;
        }
        return compareBooleans(((Boolean) obj).booleanValue(), operator, ((Boolean) obj1).booleanValue());
    }

    private static Boolean compareBooleans(boolean flag, Operator operator, boolean flag1)
    {
        // Booleans support only EQUALS; ordering operators return null.
        ApptimizeLogger.verbose(TAG, "" + operatorName(operator) + "" + flag + "" + flag1);
        if (operator != Operator.EQUALS)
        {
            ApptimizeLogger.warning(TAG, "" + operator);
            return null;
        } else
        {
            return flag == flag1;
        }
    }

    /**
     * Differences are compared against an absolute tolerance. With d = 1.000000001 and d1 = 1, d2
     * is 1e-9, so EQUALS and GREATER_THAN_OR_EQUAL are true and GREATER_THAN is false. If either
     * side is NaN, every branch returns false.
     */
    private static Boolean compareDoubles(double d, Operator operator, double d1)
    {
        ApptimizeLogger.verbose(TAG, "" + operatorName(operator) + "" + d + "" + d1);
        double d2 = d - d1;
        double d3 = DOUBLE_EQUALITY_THRESHOLD;
        if (operator == Operator.EQUALS)
        {
            return Math.abs(d2) < d3;
        }
        if (operator == Operator.NOT_EQUALS)
        {
            return Math.abs(d2) > d3;
        }
        if (operator == Operator.GREATER_THAN)
        {
            return d2 > d3;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUAL)
        {
            return d2 > -d3;
        }
        if (operator == Operator.LESS_THAN)
        {
            return d2 < -d3;
        }
        if (operator == Operator.LESS_THAN_OR_EQUAL)
        {
            return d2 < d3;
        } else
        {
            return null;
        }
    }

    /**
     * The regex operators apply whether or not asVersion is set. Without asVersion, only
     * case-insensitive EQUALS and NOT_EQUALS are answered and ordering returns null. toLowerCase
     * uses the default locale.
     */
    private static Boolean compareStrings(String s, Operator operator, String s1, boolean asVersion)
    {
        ApptimizeLogger.verbose(TAG, "" + operatorName(operator) + "" + s + "" + s1);
        if (operator == Operator.MATCHES_REGEX)
        {
            return matchesRegex(s, s1);
        }
        if (operator == Operator.NOT_MATCHES_REGEX)
        {
            // An invalid pattern gives null, and it stays null here instead of being negated into
            // true.
            Boolean matches = matchesRegex(s, s1);
            if (matches == null)
            {
                return null;
            }
            return !matches;
        }
        // without version semantics only case-insensitive (in)equality is supported
        if (!asVersion)
        {
            if (operator == Operator.EQUALS)
            {
                return s.toLowerCase().equals(s1.toLowerCase());
            }
            if (operator != Operator.NOT_EQUALS)
            {
                return null;
            }
            return !s.toLowerCase().equals(s1.toLowerCase());
        }
        // In version mode, every comparison goes through compareVersions. A numeric run too long
        // for an int makes parseInt throw, which is caught below and turns the result into null.
        try
        {
            if (operator == Operator.EQUALS)
            {
                return compareVersions(s, s1) == 0;
            }
            if (operator == Operator.NOT_EQUALS)
            {
                return compareVersions(s, s1) != 0;
            }
            if (operator == Operator.GREATER_THAN)
            {
                return compareVersions(s, s1) > 0;
            }
            if (operator == Operator.GREATER_THAN_OR_EQUAL)
            {
                return compareVersions(s, s1) >= 0;
            }
            if (operator == Operator.LESS_THAN)
            {
                return compareVersions(s, s1) < 0;
            }
            if (operator != Operator.LESS_THAN_OR_EQUAL)
            {
                return null;
            }
            return compareVersions(s, s1) <= 0;
        }
        catch (NumberFormatException numberformatexception)
        {
            ApptimizeLogger.errorThrowable(TAG, "", numberformatexception);
            return null;
        }
    }

    /**
     * The rule's value is the pattern and the condition's value is the input. matches() requires
     * the whole string to match, and the pattern is compiled anew on each call.
     */
    private static Boolean matchesRegex(String s, String s1)
    {
        try
        {
            return Pattern.compile(s1, Pattern.CASE_INSENSITIVE).matcher(s).matches();
        }
        catch (PatternSyntaxException patternsyntaxexception)
        {
            ApptimizeLogger.info(TAG, "" + s1);
            return null;
        }
    }

    /**
     * Walks RULES children depth-first, skipping null entries, and adds one resolved URL per leaf.
     * Leaves that are not key conditions resolve to null and add nothing. Any exception stops the
     * whole walk.
     */
    private void collectKeys(Set<String> set, RequestConfig evaluationcontext)
        throws ApptimizeException, MalformedURLException, UnsupportedEncodingException
    {
        if (value != null && valueType == ValueType.RULES)
        {
            for (Rule rule : (List<Rule>) value)
            {
                if (rule != null)
                {
                    rule.collectKeys(set, evaluationcontext);
                }
            }
            return;
        }
        String s = resolveKey(evaluationcontext);
        // Leaves that produce no URL, or an empty one, are skipped.
        if (s == null || "".compareTo(s) == 0)
        {
            return;
        }
        set.add(s);
    }

    /**
     * Only KeyProvider conditions yield a URL. The key selects a template from the owner's URL
     * templates, and a null key or a missing template throws. The template is then filled from the
     * request attributes, and the retry count is appended.
     */
    private String resolveKey(RequestConfig evaluationcontext)
        throws ApptimizeException, MalformedURLException, UnsupportedEncodingException
    {
        String s = null;
        if (!(condition instanceof KeyProvider))
        {
            return null;
        }
        String key = ((KeyProvider) condition).key;
        if (key != null)
        {
            s = evaluationcontext.getOwner().getUrlTemplates().get(key);
        }
        if (s == null)
        {
            throw new ApptimizeException("");
        }
        return buildUrl(s, evaluationcontext.getAttributes(), evaluationcontext.getRetryCount());
    }

    /**
     * Returns null when substitution finds a placeholder with no attribute. Otherwise one extra
     * query parameter carries the retry count in decimal, so a count of 2 adds "2". new URL throws
     * MalformedURLException for text it cannot parse.
     */
    public static String buildUrl(String s, Map<String, Object> map, int i)
        throws MalformedURLException, UnsupportedEncodingException
    {
        String s1 = substitute(s, map);
        if (s1 == null)
        {
            return null;
        } else
        {
            return appendParams(new URL(s1), "", Integer.toString(i)).toString();
        }
    }

    /**
     * Each placeholder's first capture group names an attribute. The attribute's toString form is
     * URL-encoded and put in place of the whole placeholder. The first placeholder with no
     * attribute stops the work and returns null.
     */
    static String substitute(String s, Map<String, Object> map)
        throws UnsupportedEncodingException
    {
        String s1 = s;
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(s1);
        while (matcher.find())
        {
            Object obj = map.get(matcher.group(1));
            if (obj == null)
            {
                return null;
            }
            String s2 = URLEncoder.encode(obj.toString(), "");
            s1 = matcher.replaceFirst(s2);
            // continue searching after the inserted replacement
            int i = matcher.start(0) + s2.length();
            // A fresh matcher is built because the old one still reads the text from before the
            // replacement.
            matcher = pattern.matcher(s1);
            matcher.region(i, s1.length());
        }
        return s1;
    }

    static URL appendParams(URL url, String s, String s1)
        throws MalformedURLException, UnsupportedEncodingException
    {
        String query = url.getQuery();
        // One of two separator literals is chosen, depending on whether the URL already has a
        // non-empty query.
        String s2 = query != null && query.length() != 0 ? "" : "";
        // Both the parameter name and its value are URL-encoded, then appended to the full URL
        // text, which is parsed again.
        String s3 = s2 + URLEncoder.encode(s.toString(), "") + "" + URLEncoder.encode(s1.toString(), "");
        return new URL(url.toString() + s3);
    }

    /**
     * Public entry point for the key walk. A fresh set is used, so duplicate URLs across leaves
     * collapse.
     */
    public Set<String> keysFor(RequestConfig evaluationcontext)
        throws ApptimizeException, MalformedURLException, UnsupportedEncodingException
    {
        HashSet<String> hashset = new HashSet<>();
        collectKeys(hashset, evaluationcontext);
        return hashset;
    }

    /**
     * Each match of numberPattern is parsed as an int and compared pairwise. The loop runs until
     * both strings are out of matches, and a side with no more matches counts as 0. For example,
     * parts [1, 10] against [1, 9] return 1, and [1, 0] against [1] return 0.
     */
    static int compareVersions(String s, String s1)
    {
        Matcher matcher = numberPattern.matcher(s);
        Matcher matcher1 = numberPattern.matcher(s1);
        boolean flag = true;
        boolean flag1 = true;
        // compares the numeric parts one by one; a missing part counts as 0
        while (flag || flag1)
        {
            int i = 0;
            flag = matcher.find();
            if (flag)
            {
                i = Integer.parseInt(matcher.group());
            }
            int j = 0;
            flag1 = matcher1.find();
            if (flag1)
            {
                j = Integer.parseInt(matcher1.group());
            }
            if (i < j)
            {
                return -1;
            }
            if (i > j)
            {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Membership first uses equals, then EQUALS through compareValues, so numeric strings,
     * case-insensitive strings and version equality also match. For example, left 3 against ["x",
     * 3.0]: "x" cannot be compared and sets null, then 3.0 compares equal as doubles and sets
     * TRUE, so IN_LIST gives true.
     */
    private Boolean evaluateList(Object obj, boolean asVersion)
    {
        if (valueType != ValueType.LIST)
        {
            throw new IllegalStateException();
        }
        if (value == null)
        {
            return null;
        }
        List list = (List) value;
        if (obj == null)
        {
            ApptimizeLogger.debug(TAG, "");
            return null;
        }
        ApptimizeLogger.verbose(TAG, "" + operatorName(operator) + "" + obj + "" + list);
        // Starting from FALSE means an empty list gives false for IN_LIST and true for
        // NOT_IN_LIST.
        Boolean result = Boolean.FALSE;
        for (Object item : list)
        {
            if (item == null)
            {
                // An undecidable item leaves the result null, but a later match can still override
                // it because only a match breaks the loop.
                result = null;
                ApptimizeLogger.verbose(TAG, "" + obj + "");
                continue;
            }
            if (obj.equals(item))
            {
                result = Boolean.TRUE;
                ApptimizeLogger.verbose(TAG, "" + obj + "" + item);
                break;
            }
            Boolean itemResult = compareValues(obj, Operator.EQUALS, item, asVersion);
            if (itemResult == null)
            {
                result = null;
                continue;
            }
            if (itemResult)
            {
                result = Boolean.TRUE;
                break;
            }
        }
        if (result == null)
        {
            return null;
        }
        if (operator == Operator.NOT_IN_LIST)
        {
            return !result;
        }
        if (operator == Operator.IN_LIST)
        {
            return result;
        }
        return null;
    }

    /**
     * The left-hand value must be a Set. The result is true when the rule's string set and that
     * set share any element, compared with equals, so numeric left-hand elements do not equal
     * their string forms.
     */
    private Boolean evaluateSetIntersect(Object obj)
    {
        if (valueType != ValueType.SET)
        {
            throw new IllegalStateException();
        }
        if (value == null)
        {
            return null;
        }
        Set set = (Set) value;
        if (obj == null)
        {
            ApptimizeLogger.debug(TAG, "");
            return null;
        }
        ApptimizeLogger.verbose(TAG, "" + operatorName(operator) + "" + obj + "" + set);
        Set other = (Set) obj;
        Set intersection = new HashSet<>(set);
        intersection.retainAll(other);
        return new Boolean(!intersection.isEmpty());
    }

    /**
     * The left-hand value must be a List of Maps. The result is true as soon as countMatching
     * returns a non-negative number for one entry, and an empty list gives false.
     */
    private Boolean evaluateAttributes(Object obj)
    {
        if (valueType != ValueType.ATTRIBUTES)
        {
            throw new IllegalStateException();
        }
        if (operator != Operator.ATTRIBUTES_MATCH)
        {
            ApptimizeLogger.error(TAG, "" + operator);
            return null;
        }
        if (value == null)
        {
            return null;
        }
        Map map = (Map) value;
        List list = (List) obj;
        if (obj == null)
        {
            ApptimizeLogger.debug(TAG, "");
            return null;
        }
        ApptimizeLogger.verbose(TAG, "" + operatorName(operator) + "" + obj + "" + map);
        Attributes attributes = new Attributes(map);
        for (Map item : (List<Map>) list)
        {
            if (attributes.countMatching(new Attributes(item), new NullResolver()) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty child list returns null. AND and OR short-circuit on a decisive child and otherwise
     * become null if any child was null or undecided. For example, AND over [true, null, false] is
     * false, while AND over [true, null] is null.
     */
    private Boolean evaluateRules(RequestConfig evaluationcontext)
    {
        if (valueType != ValueType.RULES)
        {
            throw new IllegalStateException();
        }
        if (value == null)
        {
            return null;
        }
        List<Rule> list = (List<Rule>) value;
        if (list.size() < 1)
        {
            ApptimizeLogger.info(TAG, "");
            return null;
        }
        if (operator == Operator.AND)
        {
            Boolean result = Boolean.TRUE;
            for (Rule rule : list)
            {
                if (rule == null)
                {
                    result = null;
                    continue;
                }
                Boolean ruleResult = rule.evaluate(evaluationcontext);
                if (ruleResult == null)
                {
                    result = null;
                    continue;
                }
                if (!ruleResult)
                {
                    return Boolean.FALSE;
                }
            }
            return result;
        }
        if (operator == Operator.OR)
        {
            Boolean result = Boolean.FALSE;
            for (Rule rule : list)
            {
                if (rule == null)
                {
                    result = null;
                    continue;
                }
                Boolean ruleResult = rule.evaluate(evaluationcontext);
                if (ruleResult == null)
                {
                    result = null;
                    continue;
                }
                if (ruleResult)
                {
                    return Boolean.TRUE;
                }
            }
            return result;
        }
        if (operator == Operator.NOT)
        {
            // NOT needs exactly one child and simply inverts it, passing null through.
            if (list.size() != 1)
            {
                ApptimizeLogger.error(TAG, "");
                return null;
            }
            Rule rule = list.get(0);
            if (rule == null)
            {
                return null;
            }
            Boolean ruleResult = rule.evaluate(evaluationcontext);
            if (ruleResult == null)
            {
                return null;
            }
            return !ruleResult;
        }
        if (operator != Operator.IS_UNDEFINED && operator != Operator.IS_DEFINED)
        {
            return null;
        }
        // IS_DEFINED and IS_UNDEFINED also need exactly one child. With one child they never
        // return null, because a null child or null result counts as undefined.
        if (list.size() != 1)
        {
            ApptimizeLogger.error(TAG, "" + operatorName(operator) + "");
            return null;
        }
        // these only check whether the child rule yields a result, not its value
        Rule rule = list.get(0);
        if (rule == null)
        {
            return operator == Operator.IS_UNDEFINED;
        }
        Boolean ruleResult = rule.evaluate(evaluationcontext);
        if (ruleResult == null)
        {
            return operator == Operator.IS_UNDEFINED;
        }
        return operator != Operator.IS_UNDEFINED;
    }

    /**
     * The stored value is used as the key in the source. IS_KNOWN_OPERATOR and IS_UNKNOWN_OPERATOR
     * instead parse the value itself as an operator name. A null or numeric value gives fixed
     * answers: true for the negative checks and false for the positive ones, so a value of 42
     * makes HAS_KEY false.
     */
    private Boolean evaluateKeyValue(KeyValueSource source)
    {
        if (value != null && value instanceof String)
        {
            if (operator == Operator.IS_NULL)
            {
                // True both for an absent key and for a key whose value is null or whose read
                // throws, because lookupValue returns null in all three cases.
                return lookupValue((String) value, source) == null;
            }
            if (operator == Operator.IS_NOT_NULL)
            {
                return lookupValue((String) value, source) != null;
            }
            if (operator == Operator.HAS_KEY)
            {
                return hasKey((String) value, source);
            }
            if (operator == Operator.NOT_HAS_KEY)
            {
                return !hasKey((String) value, source);
            }
            if (operator == Operator.IS_KNOWN_OPERATOR)
            {
                return parseOperator((String) value) != Operator.UNKNOWN;
            }
            if (operator == Operator.IS_UNKNOWN_OPERATOR)
            {
                return parseOperator((String) value) == Operator.UNKNOWN;
            }
            ApptimizeLogger.warning(TAG, "" + operatorName(operator));
            return null;
        }
        if (operator == Operator.IS_NULL || operator == Operator.NOT_HAS_KEY || operator == Operator.IS_UNKNOWN_OPERATOR)
        {
            return Boolean.TRUE;
        }
        if (operator == Operator.IS_NOT_NULL || operator == Operator.HAS_KEY || operator == Operator.IS_KNOWN_OPERATOR)
        {
            return Boolean.FALSE;
        }
        ApptimizeLogger.warning(TAG, "" + operatorName(operator));
        return null;
    }

    /**
     * Shared by evaluate and toJsonIfActive, so the condition's onMissingValue hook runs on every
     * null read from either path. The caller must ensure condition is non-null.
     */
    private Object resolveValue(RequestConfig evaluationcontext)
    {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST && valueType != ValueType.ATTRIBUTES && valueType != ValueType.SET)
        {
            throw new IllegalStateException("");
        }
        Object obj = condition.getValue(evaluationcontext);
        if (obj == null)
        {
            condition.onMissingValue();
        }
        return obj;
    }

    /**
     * hasKey is checked first, so get is never called for an absent key. A RuntimeException from
     * get is logged and treated as a null value.
     */
    private static Object lookupValue(String s, KeyValueSource source)
    {
        if (!hasKey(s, source))
        {
            return null;
        }
        try
        {
            Object obj = source.get(s);
            if (obj == null)
            {
                ApptimizeLogger.info(TAG, "" + s);
            }
            return obj;
        }
        catch (RuntimeException runtimeexception)
        {
            ApptimizeLogger.errorThrowable(TAG, "" + s, runtimeexception);
            ApptimizeLogger.info(TAG, "" + s);
            return null;
        }
    }

    private static boolean hasKey(String s, KeyValueSource source)
    {
        boolean flag = source.contains(s);
        if (!flag)
        {
            ApptimizeLogger.info(TAG, "" + s + "");
        }
        return flag;
    }

    /**
     * UNKNOWN is logged but still returned, so callers map it through typeOf to UNDEFINED.
     */
    static Operator parseOperator(String s)
    {
        Operator operator = Operator.fromString(s);
        if (operator == Operator.UNKNOWN)
        {
            ApptimizeLogger.error(TAG, "" + s + "");
        }
        return operator;
    }

    /**
     * The operator must be non-null because toString is called on it. UNKNOWN is only warned about
     * and is still named.
     */
    static String operatorName(Operator operator)
    {
        if (operator == Operator.UNKNOWN)
        {
            ApptimizeLogger.warning(TAG, "" + operator + "");
        }
        return operator.toString();
    }

    /**
     * Any operator without a table entry, including UNKNOWN, is given UNDEFINED.
     */
    static ValueType typeOf(Operator operator)
    {
        if (valueTypes.containsKey(operator))
        {
            return valueTypes.get(operator);
        }
        ApptimizeLogger.warning(TAG, "" + operator + "");
        return ValueType.UNDEFINED;
    }

    /**
     * The tolerance is absolute, not relative. Values 1e12 and 1e12 + 1 differ by 1 and are
     * unequal, while any two values less than 1e-8 apart compare equal.
     */
    private static final double DOUBLE_EQUALITY_THRESHOLD = 1e-08;
    static final String TAG = Rule.class.getSimpleName();
    private static final Map<Operator, ValueType> valueTypes;
    private static final Pattern numberPattern;
    private HostContext hostContext;
    private ValueType valueType;
    private Condition condition;
    private Operator operator;
    /**
     * Its shape is fixed by valueType, as set up in fromJson.
     */
    private Object value;

    /**
     * Every operator in this table fixes how its rule's value is parsed and evaluated. Operators
     * missing from it fall back to UNDEFINED in typeOf.
     */
    static 
    {
        valueTypes = new HashMap<>();
        valueTypes.put(Operator.EQUALS, ValueType.VALUE);
        valueTypes.put(Operator.NOT_EQUALS, ValueType.VALUE);
        valueTypes.put(Operator.MATCHES_REGEX, ValueType.VALUE);
        valueTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.VALUE);
        valueTypes.put(Operator.GREATER_THAN, ValueType.VALUE);
        valueTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.VALUE);
        valueTypes.put(Operator.LESS_THAN, ValueType.VALUE);
        valueTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.VALUE);
        valueTypes.put(Operator.IS_TRUE, ValueType.VALUE);
        valueTypes.put(Operator.ATTRIBUTES_MATCH, ValueType.ATTRIBUTES);
        valueTypes.put(Operator.IN_LIST, ValueType.LIST);
        valueTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        valueTypes.put(Operator.INTERSECTS, ValueType.SET);
        valueTypes.put(Operator.AND, ValueType.RULES);
        valueTypes.put(Operator.OR, ValueType.RULES);
        valueTypes.put(Operator.NOT, ValueType.RULES);
        valueTypes.put(Operator.IS_UNDEFINED, ValueType.RULES);
        valueTypes.put(Operator.IS_DEFINED, ValueType.RULES);
        valueTypes.put(Operator.IS_NULL, ValueType.KEY);
        valueTypes.put(Operator.IS_NOT_NULL, ValueType.KEY);
        valueTypes.put(Operator.HAS_KEY, ValueType.KEY);
        valueTypes.put(Operator.NOT_HAS_KEY, ValueType.KEY);
        valueTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.KEY);
        valueTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.KEY);
        // Splits version strings into the parts that compareVersions parses with Integer.parseInt.
        numberPattern = Pattern.compile("");
    }
}
