package de.norrivia.authenticator.utils;

import de.norrivia.authenticator.utils.stringtable.StringColumn;
import de.norrivia.authenticator.utils.stringtable.StringTable;
import de.norrivia.authenticator.utils.stringtable.StringTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ObjectUtils {

    /**
     * Vergleicht gleichzeitig auf null, dann mit compareToIgnoreCase.
     *
     * @param s1 String 1
     * @param s2 String 2
     * @return Comparison result
     */
    public static int compare(String s1, String s2) {
        // Nulls sort before every string. For example, compare(null, "a") is -1 and compare("a",
        // "A") is 0.
        if (s1 == null && s2 == null) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        return s1.compareToIgnoreCase(s2);
    }

    /**
     * Filtert eine Liste: so wird aus [1, 2, 3, 4, 5] MIT dem Parameter x -> x % 2 == 1 [1, 3, 5].
     *
     * @param list      Eine Liste zu übergebenen Typs.
     * @param predicate Ein Prädikat; nur Elemente, die es erfüllen, bleiben erhalten.
     * @param <E>       Der Typ des ListenElements
     * @return Neue, gefilterte Liste.
     */
    public static <E> List<E> filter(List<E> list, Predicate<E> predicate) {
        return list.stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * Liefert die Elemente ab dem angegebenen Index über {@link List#subList(int, int)}.
     * Liegt der Index hinter dem Ende der Liste, wird eine leere Liste geliefert.
     *
     * @param list                     Die Liste
     * @param indexOfWhereSearchStarts Der Startindex
     * @param <E>                      Der Typ des ListenElements
     * @return Leere Liste oder gefundene Elemente.
     */
    public static <E> List<E> skipFirst(List<E> list, int indexOfWhereSearchStarts) {
        // A negative index is not caught here, and subList throws for it.
        if (indexOfWhereSearchStarts < list.size()) {
            // subList is a view backed by the given list, so changes to either show in the other.
            return list.subList(indexOfWhereSearchStarts, list.size());
        }
        return new ArrayList<>();
    }

    /**
     * Gibt eine Liste als Tabelle nach System.out aus.
     *
     * @param title Zusätzliche Bezeichnung der Tabelle.
     * @param list  Die Liste, die dargestellt werden soll.
     * @param <E>   Der Typ
     */
    public static <E> void dumpTable(String title, List<E> list, StringColumn<E, ?>... columns) {
        System.out.println(title);
        System.out.println(StringUtils.leftPad("", title.length(), "="));
        System.out.println("");

        StringTableModel<E> model = new StringTableModel<>();
        Arrays.stream(columns).forEach(model::addColumn);

        System.out.println(new StringTable(model, list));
    }

    /**
     * Gibt eine Liste von Objekten aus.
     *
     * @param title       Zusätzliche Bezeichnung der Tabelle.
     * @param collection  Die Liste, die dargestellt werden soll.
     * @param transformer Eine Transformierungsfunktion, die das Objekt in eine String-Repräsentation wandelt.
     *                    Ist sie null, wird String.valueOf verwendet.
     * @param <E>         Der Typ
     */
    public static <E> void dumpCollection(String title, Collection<E> collection, Function<E, String> transformer) {
        dumpCollection(title, collection, transformer, System.out::println);
    }

    /**
     * Gibt eine Liste von Objekten aus.
     *
     * @param title       Zusätzliche Bezeichnung der Tabelle.
     * @param collection  Die Liste, die dargestellt werden soll.
     * @param transformer Eine Transformierungsfunktion, die das Objekt in eine String-Repräsentation wandelt.
     *                    Ist sie null, wird String.valueOf verwendet.
     * @param output      Eine Ausgabe, die die Anzeige-Elemente entgegennimmt.
     * @param <E>         Der Typ
     */
    public static <E> void dumpCollection(String title, Collection<E> collection, Function<E, String> transformer, Consumer<String> output) {
        // The entry count goes into the title before the underline is built, so the underline
        // covers the longer title. For example, "Keys" with 3 entries becomes "Keys (3 Einträge)".
        title = title + " (" + collection.size() + " Einträge)";

        output.accept(title);
        output.accept(StringUtils.leftPad("", title.length(), "="));
        output.accept("");

        for (E s : collection) {
            // A null transformer falls back to String.valueOf, so null elements print as "null".
            output.accept(transformer != null ? transformer.apply(s) : String.valueOf(s));
        }
        output.accept("");
    }

    /**
     * Gibt die Map aus.
     *
     * @param title Zusätzliche Bezeichnung der Tabelle.
     * @param map   Die Map, die dargestellt werden soll.
     * @param <K>   Key
     * @param <V>   Value
     */
    public static <K, V> void dumpMap(String title, Map<K, V> map, Consumer<String> output) {
        output.accept(title);
        output.accept(StringUtils.leftPad("", title.length(), "="));
        output.accept("");

        // The output order follows the map's own key iteration order.
        for (K k : map.keySet()) {
            output.accept(k + " -> " + map.get(k));
        }
    }

    /**
     * Liefert eine Liste.
     *
     * @param e   Liste von Objekten, die alle den gleichen Typ haben.
     * @param <E> Der Typ
     * @return Eine Liste, die alle ELemente enthält, die angegeben wurden.
     */
    public static <E> List<E> asList(E... e) {
        List<E> result = new ArrayList<>();
        for (E e1 : e) {
            result.add(e1);
        }
        return result;
    }

    /**
     * Liefert eine Liste, die alle Elemente - bis auf das mit dem übergebenen Index - enthält.
     *
     * @param list  Die Liste
     * @param index Der Index des Elements, das nicht kopiert wird.
     * @param <E>   Der ListenType
     * @return Die neue Liste ohne das Element an Index Position.
     */
    public static <E> List<E> listWithout(List<E> list, int index) {
        ArrayList<E> result = new ArrayList<>();
        result.addAll(list);
        // The int overload removes by position, not by value, and throws if the index is out of
        // range.
        result.remove(index);
        return result;
    }

    /**
     * Ermittelt alle Schlüssel, die in den Maps vorkommen können.
     *
     * @param mapList Liste von Maps
     * @param <K>     Key des Maps, muss Vergleichfähig sein, um die Struktur zu erzeugen.
     * @param <V>     Value
     * @return Liste der Schlüsselwerte (ohne dublette, mit nat-Sort)
     */
    public static <K extends Comparable<K>, V> List<K> extractFullKeySet(List<Map<K, V>> mapList) {
        // The set drops keys that appear in more than one map. For example, {b, a} and {a, c} give
        // [a, b, c] after sorting.
        HashSet<K> set = new HashSet<K>();
        for (Map<K, V> map : mapList) {
            set.addAll(map.keySet());
        }
        ArrayList<K> arrayList = new ArrayList<K>();
        arrayList.addAll(set);
        // Natural ordering throws on a null key.
        arrayList.sort(Comparator.naturalOrder());
        return arrayList;
    }

    /**
     * Bereitet die Einträge einer TableLine so auf, dass alle Zeilen die selbe Länge haben.
     *
     * @param mapList Liste von Maps
     * @param zero    Wert, der im Falle von Null-Werten eingetragen wird, oder wenn Key nicht vorhanden.
     * @param <K>     Key des Maps, muss Vergleichfähig sein, um die Struktur zu erzeugen.
     * @param <V>     Value
     * @return Tabelle der Zeilen als Liste, jeweils mit Länge FullKeySet
     */
    public static <K extends Comparable<K>, V> List<List<K>> convertToTable(List<Map<K, V>> mapList, K zero) {
        List<K> keySet = extractFullKeySet(mapList);

        List<List<K>> result = new ArrayList<>();
        // Row 0 is the header of all keys, and each following row lines up with it column by
        // column.
        result.add(keySet);
        for (Map<K, V> map : mapList) {
            List<K> values = new ArrayList<>();
            for (K key : keySet) {
                // A missing key and a key mapped to null both produce zero, so every row has the
                // header's length. For example, keys [a, b] and map {a=x} give the row [x, zero].
                if (map.containsKey(key)) {
                    K value = (K) map.get(key);
                    if (value != null) {
                        values.add(value);
                    }
                    else {
                        values.add(zero);
                    }
                }
                else {
                    values.add(zero);
                }
            }
            result.add(values);
        }
        return result;
    }

    /**
     * A null source returns the fallback without calling the getter or check. Exceptions from the
     * getter still propagate here.
     */
    public static <E, V> V safeAccess(E e, Function<E, V> getter, Predicate<V> check, V forReturnInCaseOfIssue) {
        if (e == null) {
            return forReturnInCaseOfIssue;
        }

        V value = getter.apply(e);
        // The check also receives null values returned by the getter.
        if (check.test(value)) {
            return value;
        }
        return forReturnInCaseOfIssue;
    }

    public static <E, I, V> V safeAccess(E e, BiFunction<E, I, V> getter, I input, Predicate<V> check, V forReturnInCaseOfIssue) {
        if (e == null) {
            return forReturnInCaseOfIssue;
        }

        try {
            V value = getter.apply(e, input);
            if (check.test(value)) {
                return value;
            }
            return forReturnInCaseOfIssue;
        }
        catch (Exception e1) {
            return forReturnInCaseOfIssue;
        }
    }

    public static <E> Optional<E> firstPresent(Optional<E>... optionals) {
        // Returns the first present Optional in argument order, or empty when there is none. A
        // null array element throws.
        return Stream.of(optionals).filter(Optional::isPresent).findFirst().orElse(Optional.empty());
    }
}
