/*
 * Collects equality, LIKE and IN conditions, sorting and paging through chained setters, then
 * getSql2QueryStatement appends them to a base statement as JCR-SQL2 text. Every condition starts
 * with " AND nodeSet.", so the base statement must already have a WHERE clause and a selector
 * aliased nodeSet. Values are escaped by doubling single quotes, while field names are inserted as
 * given. Limit and offset are only stored and never written into the statement. Conditions appear
 * in hash iteration order, not in the order they were added.
 */
package com.dalverix.services.submission;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Instances of this class use java builder pattern,
 * and represent queries that can be directly executed
 */
public class QueryTemplate {

	private final String baseStatement;
	/**
	 * One value per field: adding the same field again replaces the earlier value.
	 */
	private final Map<String, String> equalConditions = Maps.newHashMap();
	private final Map<String, String> likeConditions = Maps.newHashMap();
	/**
	 * Several values for one field are OR'ed together; a repeated field/value pair is kept only
	 * once, as this is a set multimap.
	 */
	private final Multimap<String, String> inConditions = HashMultimap.create();
	private String sortByField;
	private boolean isSortAsc = true;
	/**
	 * Zero by default; the statement builder never reads limit or offset.
	 */
	private long limit = 0;
	private long offset = 0;

	public QueryTemplate(String baseStatement) {
		this.baseStatement = baseStatement;
	}

	public QueryTemplate addEqualCondition(String field, String value) {
		Preconditions.checkNotNull(field, "Field can not be null");
		Preconditions.checkNotNull(value, "Filed value can not be null");

		equalConditions.put(field, value);
		return this;
	}

	public Map<String, String> getEqualConditions() {
		// A read-only view that still reflects conditions added later.
		return Collections.unmodifiableMap(equalConditions);
	}

	public QueryTemplate addInCondition(String field, String value) {
		Preconditions.checkNotNull(field, "Field can not be null");
		Preconditions.checkNotNull(value, "Filed value can not be null");

		inConditions.put(field, value);
		return this;
	}

	public Multimap<String, String> getInConditions() {
		return Multimaps.unmodifiableMultimap(inConditions);
	}

	public QueryTemplate addLikeCondition(String field, String value) {
		Preconditions.checkNotNull(field, "Field can not be null");
		// Unlike equal and IN conditions, an empty value is rejected as well as null.
		Preconditions.checkArgument(StringUtils.isNotEmpty(value), "Filed value can not be empty");

		likeConditions.put(field, value);
		return this;
	}

	public Map<String, String> getLikeConditions() {
		return Collections.unmodifiableMap(likeConditions);
	}

	public QueryTemplate setSortField(String sortByField) {
		this.sortByField = sortByField;
		return this;
	}

	public String getSortField() {
		return sortByField;
	}

	public QueryTemplate setSortType(String sortType) {
		// Only "ASC" in any case gives ascending order; "desc", any other text and null all give
		// descending.
		this.isSortAsc = "ASC".equalsIgnoreCase(sortType);
		return this;
	}

	public boolean isSortAsc() {
		return isSortAsc;
	}

	public String getSql2QueryStatement() {
		StringBuilder builder = new StringBuilder(baseStatement);

		for (Map.Entry<String, String> condition : equalConditions.entrySet()) {
			builder.append(" AND nodeSet.").append(condition.getKey()).append(" = '").append(escapeValue(condition.getValue())).append("'");
		}

		for (Map.Entry<String, String> condition : likeConditions.entrySet()) {
			// Both sides are lowercased, which makes the match a case-insensitive substring test;
			// addLikeCondition("title", "O'Neil") adds " AND LOWER(nodeSet.title) LIKE
			// '%o''neil%'".
			builder.append(" AND LOWER(nodeSet.").append(condition.getKey()).append(") LIKE '%").append(escapeValue(condition.getValue().toLowerCase())).append("%'");
		}

		for (String key : inConditions.keySet()) {
			Collection<String> values = inConditions.get(key);
			// Values "a" and "b" for field state give " AND (nodeSet.state = 'a' OR nodeSet.state
			// = 'b')".
			builder.append(" AND (nodeSet.").append(key).append(" = '").append(Joiner.on("' OR nodeSet." + key + " = '").join(escapeValues(values))).append("')");
		}

		// Without a sort field, setSortType has no effect on the statement.
		if (StringUtils.isNotEmpty(sortByField)) {
			builder.append(" ORDER BY nodeSet.").append(sortByField).append(" ").append(isSortAsc ? "ASC" : "DESC");
		}

		return builder.toString();
	}

	// doubles single quotes so a value stays inside its SQL2 string literal
	private static String escapeValue(String value) {
		return value.replace("'", "''");
	}

	private static List<String> escapeValues(Collection<String> values) {
		List<String> escaped = new ArrayList<>(values.size());
		for (String value : values) {
			escaped.add(escapeValue(value));
		}
		return escaped;
	}

	public long getLimit() {
		return limit;
	}

	public QueryTemplate setLimit(long limit) {
		this.limit = limit;
		return this;
	}

	public long getOffset() {
		return offset;
	}

	public QueryTemplate setOffset(long offset) {
		this.offset = offset;
		return this;
	}
}
