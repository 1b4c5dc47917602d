/*
 * Small Optional helpers for mapping a value, taking the first element, and requiring at most one
 * element.
 */
package com.sshtools.volman.core;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class Optionals {
public static <T, R> Optional<R> 	transform(Optional<T> original, Function<T, R> t) {
	// Optional.of throws NullPointerException if the function returns null, unlike Optional.map.
	if(original.isEmpty())
		return Optional.empty();
	else
		return Optional.of(t.apply(original.get()));
}
public static <T> Optional<T> 	firstVal(Iterable<T> iter) {
	var it = iter.iterator();
	if(it.hasNext())
		return Optional.of(it.next());
	else
		return Optional.empty();
	
}
public static <O> Optional<O> singleOrEmpty(List<O> els, String multipleResultsMessage) {
	// Two or more elements throw IllegalArgumentException with the given message, and an empty
	// list gives an empty Optional.
	if(els.isEmpty())
		return Optional.empty();
	else if(els.size() > 1)
		throw new IllegalArgumentException(multipleResultsMessage);
	else
		return Optional.of(els.get(0));
}
	
}
