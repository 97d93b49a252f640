/*
 * A plain stand-in for the unserved CSV editor's search-result style helper, doing only what the
 * project's code calls.
 */
package com.talnoro.org.fhsolution.eclipse.plugins.csvedit.style;

import java.util.stream.IntStream;

public class SearchResultStyle {

	/**
	 * The start and length of each occurrence of the term in the text, case-sensitive and not
	 * overlapping, in pairs: {start, length, start, length, ...}. A null text or an empty term
	 * gives none.
	 */
	public static int[] getSearchTermOccurrences(String term, String text) {
		if (text == null || term.isEmpty()) {
			return new int[0];
		}
		int length = term.length();
		return IntStream.iterate(text.indexOf(term), i -> i >= 0, i -> text.indexOf(term, i + length))
				.flatMap(i -> IntStream.of(i, length)).toArray();
	}
}
