/*
 * Prints trees as indented text, using caller-supplied functions for a node's children and its
 * label, and applies this to the file system. It also finds a map key by its value and joins lists
 * into a new one.
 */
package de.norrivia.authenticator.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

public class LogicUtil
{

	/**
	 * Row 0 is used for a child that has later siblings, row 1 for the last child; column 0 goes
	 * before the child's own label, column 1 is added to the prefix its descendants inherit.
	 */
	private static final String[][] PREFIXES = {
			{" ├─ ", " │  "},
			{" └─ ", "    "}
	};

	public static <T> void dump(T node, Function<T, List<T>> breeder, Function<T, String> renderer, Consumer<String> outputter)
	{
		// The root is printed without any connector, so only descendants get prefixes.
		outputter.accept(renderer.apply(node));
		dumpRecursive(node, "", breeder, renderer, outputter);
	}

	private static <T> void dumpRecursive(T node, String parentPrefix, Function<T, List<T>> breeder, Function<T, String> renderer, Consumer<String> outputter)
	{
		final Iterator<T> iterator = breeder.apply(node).iterator();
		while (iterator.hasNext())
		{
			final T childNode = iterator.next();
			// With children a and b, a gets " ├─ " and its subtree " │  ", while b gets " └─ " and
			// its subtree plain spaces, so no vertical bar runs below the last child.
			final String[] prefixes = PREFIXES[iterator.hasNext() ? 0 : 1];
			outputter.accept(parentPrefix + prefixes[0] + renderer.apply(childNode));
			dumpRecursive(childNode, parentPrefix + prefixes[1], breeder, renderer, outputter);
		}
	}

	public static void dumpFileSystemTree(File root)
	{
		dumpFileSystemTree(root, System.out::println);
	}

	public static void dumpFileSystemTree(File root, Consumer<String> outputter)
	{
		dump(root, n -> {
					final File[] files = n.listFiles();
					// listFiles gives null for plain files, so they are treated as leaves.
					if (files == null)
					{
						return Collections.emptyList();
					}
					return Arrays.asList(files);
				},
				file -> {
					if (file.isDirectory())
					{
						return "[" + file.getName() + "]";
					}
					else
					{
						return file.getName();
					}
				},
				outputter);
	}

	/**
	 * @param map the map to walk
	 * @param value the value to search for
	 * @param <K> the key type
	 * @param <V> the value type to compare to
	 * @return the key of the given map that matches the given value or null.
	 */
	public static <K, V> K getKeyByValue(Map<K, V> map, V value)
	{
		for (Map.Entry<K, V> entry : map.entrySet())
		{
			// Entries are checked in the map's iteration order and the first match wins; null is
			// returned when none matches.
			if (entry.getValue().equals(value))
			{
				return entry.getKey();
			}
		}
		return null;
	}


	@SafeVarargs
	public static <E> List<E> unions(List<? extends E>... lists)
	{
		// The summed size presizes the result so adding all lists needs no regrowth.
		final int sum = Stream.of(lists).mapToInt(List::size).sum();
		final ArrayList<E> result = new ArrayList<>(sum);
		Stream.of(lists).forEach(result::addAll);
		return result;
	}

}
