/*
 * Stores values by key in a LinkedHashMap, so keys() and values() iterate in first-insertion
 * order. Adding an existing key replaces its value but keeps its original position.
 */
package pl.eldalio.jtc.common;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Lista elementów dostępnych po kluczu, zachowująca kolejność dodawania.
 */
public class HashList<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<K, V> mItems;

	public HashList() {
		mItems = new LinkedHashMap<K, V>();
	}

	public void add(K pmKey, V pmValue) {
		mItems.put(pmKey, pmValue);
	}

	public V get(Object pmKey) {
		return mItems.get(pmKey);
	}

	public boolean containsKey(Object pmKey) {
		return mItems.containsKey(pmKey);
	}

	/**
	 * Returns the map's live key view, not a copy, so later adds show through it.
	 */
	public Iterable<K> keys() {
		return mItems.keySet();
	}

	public Iterable<V> values() {
		return mItems.values();
	}

	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	/**
	 * The cast is unchecked, so any HashList passes whatever its type arguments; a wrong element
	 * type fails only when an element is used.
	 */
	@SuppressWarnings("unchecked")
	public static HashList<String, Object> castToHashList_String_Object(Object pmObject) {
		return (HashList<String, Object>) pmObject;
	}

	@Override
	public String toString() {
		return mItems.toString();
	}
}
