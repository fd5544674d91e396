package de.norrivia.authenticator.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A version is a list of integer groups. Missing groups count as 0, so 1.2 equals 1.2.0. An empty
 * list means INVALID. setGroup, addGroup and append change the instance in place.
 */
public class SimpleVersion implements Comparable<SimpleVersion>, Cloneable {

	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleVersion.class);

	/**
	 * Shared instance backed by an immutable empty list, so addGroup or append on it throws
	 * UnsupportedOperationException.
	 */
	public static final SimpleVersion INVALID = new SimpleVersion(Collections.emptyList());
	private final List<Integer> groups;

	protected SimpleVersion(List<Integer> groups) {
		this.groups = Objects.requireNonNull(groups, "No groups given");
	}

	public boolean isHigherThan(SimpleVersion other) {
		return compareTo(other) > 0;
	}

	public boolean isLowerThan(SimpleVersion other) {
		return compareTo(other) < 0;
	}

	public boolean isHigherEqual(SimpleVersion other) {
		return compareTo(other) >= 0;
	}

	public boolean isLowerEqual(SimpleVersion other) {
		return compareTo(other) <= 0;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;
		// Equality goes through compareTo, so 1.0 equals 1.0.0. hashCode must stay consistent with
		// this.
		return compareTo((SimpleVersion) other) == 0;
	}

	@Override
	public int hashCode() {
		// trailing zero groups do not affect equality, so they are ignored here
		int end = groups.size();
		while (end > 0 && Integer.valueOf(0).equals(groups.get(end - 1))) {
			end--;
		}
		return Objects.hash(groups.subList(0, end));
	}

	public boolean isInvalid() {
		return groups.size() <= 0;
	}

	public boolean isValid() {
		return !isInvalid();
	}

	/**
	 * Replaces the value of an existing group.
	 *
	 * @param index
	 * @param value
	 */
	public void setGroup(int index, Integer value) {
		// The index must already exist. remove throws past the last group, so this never appends.
		groups.remove(index);
		groups.add(index, value);
	}

	public Integer getGroup(int index) {
		if (index < groups.size()) {
			// Indices past the end read as 0. Comparison, matches and newVersion rely on this.
			return groups.get(index);
		}
		return 0;
	}

	/**
	 * This parses some strings to a SimpleVersion object
	 * The number groups are separated by dots.
	 * So version-conform strings can be transformed:
	 * From 1 -> Version 1.0.0
	 * From 3.0 to Version 3.0.0
	 * From 10.3.4711 to Version 10.3.4711.
	 *
	 * @param text
	 * @return INVALID if text is invalid and cannot evaluated.
	 */
	public static SimpleVersion parse(String text) {
		if (StringUtils.isBlank(text)) {
			return INVALID;
		} else {
			// The text is trimmed first. Letters, signs or suffixes such as "1.2-beta" fail the
			// match, log an error and give INVALID.
			List<Integer> groupValues = parseGroups(StringUtils.trimToEmpty(text), "\\d+(.\\d+)*", (error) -> {
				LOGGER.error("Error in parsing SimpleVersion: " + text, error);
			});
			if (groupValues.isEmpty()) {
				return INVALID;
			}
			return new SimpleVersion(groupValues);
		}
	}

	protected static List<Integer> parseGroups(String text, String regExPattern, Consumer<Exception> errorHandler) {
		// On failure the error handler is called once and an empty list is returned; the method
		// never returns null.
		if (text == null || !text.matches(regExPattern)) {
			errorHandler.accept(new ParseException("Text not matching: " + text, -1));
			return Collections.emptyList();
		}

		List<String> stringGroups = Arrays.asList(text.split("\\."));
		try {
			List<Integer> intGroups = stringGroups.stream()
				.map(Integer::valueOf)
				.collect(Collectors.toList());

			if (!intGroups.isEmpty()) {
				return intGroups;
			}
			return Collections.emptyList();
		} catch (NumberFormatException e) {
			errorHandler.accept(e);
			return Collections.emptyList();
		}
	}

	/**
	 * This parses integers to a SimpleVersion object
	 * The number groups are separated by dots.
	 * So version-conform strings can be transformed:
	 * From 1 -> Version 1.0.0
	 * From 3.0 to Version 3.0.0
	 * From 10.3.4711 to Version 10.3.4711.
	 *
	 * @param groupValues
	 * @return INVALID if no group values are given.
	 */
	public static SimpleVersion parse(Integer... groupValues) {
		if (groupValues == null || groupValues.length == 0) {
			return INVALID;
		}
		// Copied into a new ArrayList so later mutation of this version cannot write through to
		// the caller's array.
		return new SimpleVersion(new ArrayList<>(Arrays.asList(groupValues)));
	}

	@Override
	/**
	 * Compares two version instances.
	 * Invalid versions are always the lowest.
	 * If groups are lacking, the value 0 is assumed.
	 */
	public int compareTo(SimpleVersion other) {
		// Null sorts below every version, including INVALID.
		if (other == null) {
			return 1;
		}
		if (this.isInvalid() && other.isInvalid()) {
			return 0;
		}
		if (this.isInvalid()) {
			return -1;
		}
		if (other.isInvalid()) {
			return 1;
		}

		// The shorter version is padded with zeros through getGroup. Example: 1.2 vs 1.2.1
		// compares 0 with 1, so 1.2 is lower.
		int groupCount = Math.max(groups.size(), other.groups.size());

		for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
			int comparisonResult = getGroup(groupIndex).compareTo(other.getGroup(groupIndex));
			if (comparisonResult != 0) {
				return comparisonResult;
			}
		}

		return 0;
	}

	/**
	 * Returns a version format conform representation of the Object.
	 * Example: "9.8.3.2"
	 *
	 * @return
	 */
	@Override
	public String toString() {
		return toString(".");
	}

	public String toString(String separator) {
		return toString(separator, -1);
	}

	public String toString(String separator, int minLength) {
		if (isInvalid()) {
			return "INVALID";
		}

		List<Integer> g = new ArrayList<>(groups);
		// Padding is applied to the output only and never truncates. Example: 3 with minLength 3
		// gives "3.0.0". A minLength of -1 means no padding.
		while (g.size() < minLength) {
			g.add(0);
		}

		return StringUtils.join(g.toArray(), separator);
	}

	public SimpleVersion addGroup(int group) {
		groups.add(group);
		return this;
	}

	public String format(String pattern) {
		// wir machen das tatsächlich wirklich sehr schnell und dreckig
		List<Integer> values = new ArrayList<>(groups);
		// 100 extra zeros let a pattern use more positions than there are groups. Example:
		// "%d.%d.%d" on version 7 gives "7.0.0".
		values.addAll(Collections.nCopies(100, 0));
		return String.format(pattern, values.toArray());
	}

	@Override
	protected Object clone() {
		// Deep copy into a new mutable list, so changes to the clone leave this version untouched.
		SimpleVersion clone = new SimpleVersion(new ArrayList<>());
		groups.forEach(clone::addGroup);
		return clone;
	}

	public SimpleVersion getClone() {
		return (SimpleVersion) clone();
	}

	public SimpleVersion append(SimpleVersion other) {
		// Mutates this version and returns it for chaining.
		groups.addAll(other.groups);
		return this;
	}

	public SimpleVersion subVersion(int startIncl, int endExcl) {
		Validate.isTrue(startIncl < endExcl, "Ungültiger Indexraum");
		// subList is a view, so the new version shares storage with this one: setGroup on either
		// is visible in both.
		return new SimpleVersion(groups.subList(startIncl, endExcl));
	}

	/**
	 * Returns a bumped copy and leaves this version unchanged. Example: 1.4.7 with index 1 gives
	 * 1.5.0; 2 with index 2 gives 2.0.1.
	 */
	public SimpleVersion newVersion(int groupIndex) {
		SimpleVersion newVersion = getClone();
		// pad if necessary
		while (newVersion.groups.size() <= groupIndex) {
			newVersion.addGroup(0);
		}
		int newValue = newVersion.getGroup(groupIndex) + 1;
		newVersion.setGroup(groupIndex, newValue);
		// reset greater groups
		for (int index = groupIndex + 1; index < newVersion.groups.size(); index++) {
			newVersion.setGroup(index, 0);
		}

		return newVersion;
	}

	/**
	 * Compares only the first relevance groups, with missing ones as 0. Example: 1.2 matches 1.2.9
	 * with relevance 2. A relevance of 0 or less always matches.
	 */
	public boolean matches(SimpleVersion other, int relevance) {
		for (int index = 0; index < relevance; index++) {
			if (!ObjectUtils.equals(getGroup(index), other.getGroup(index))) {
				return false;
			}
		}
		return true;
	}
}
