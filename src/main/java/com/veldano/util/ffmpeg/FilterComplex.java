/*
 * Builds ffmpeg filter-graph argument text from input paths, filter entries, map labels and an
 * output path, with literal pieces from DecodingProvider.decode. Callers add entries and labels,
 * then toString fills the static template with the inputs, the entries joined by semicolons,
 * maps[0] and the absolute output path. setTemplate must run before toString, since String.format
 * throws on a null template.
 */
package com.veldano.util.ffmpeg;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;

@SuppressWarnings("FieldCanBeLocal")
public class FilterComplex {
	/**
	 * Static, so setTemplate changes the output of every instance.
	 */
	private static String template;
	private String[] maps = {DecodingProvider.decode("")};
	private LinkedList<FilterEntry> entries;
	private LinkedList<Path> inputs;
	private Path output;

	public class FilterEntry {
		String filter;
		String[] inputs;
		String[] outputs;
		String[] options;

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();

			for (String input : inputs) builder.append('[').append(input).append(']');

			final StringBuilder oBuilder = new StringBuilder();

			for (String output : outputs) oBuilder.append('[').append(output).append(']');

			final StringBuilder pBuilder = new StringBuilder();

			// Options join as =a:b; the loop leaves a trailing colon, removed below, so options
			// {"w=1","h=2"} give "=w=1:h=2".
			if (options.length > 0) {
				pBuilder.append('=');
				for (String p : options) {
					pBuilder.append(p).append(':');
				}
			}
			if (pBuilder.length() > 1) pBuilder.deleteCharAt(pBuilder.length() - 1);

			// Slots in order are input labels, filter name, options and output labels.
			return String.format(DecodingProvider.decode(""), builder.toString(), filter, pBuilder.toString(), oBuilder.toString());
		}
	}

	public FilterComplex(Path input, Path output) {
		entries = new LinkedList<>();

		inputs = new LinkedList<>();
		inputs.add(input);

		this.output = output;
	}

	public FilterComplex(LinkedList<Path> inputs, Path output) {
		entries = new LinkedList<>();

		// The caller's list is kept, not copied, so later changes to it show in toString.
		this.inputs = inputs;
		this.output = output;
	}

	public void addFilterEntry(String filter, String[] inputs, String[] outputs, String... options) {
		FilterEntry entry = new FilterEntry();

		entry.filter = filter;
		// Null arrays become a one-label or empty array, so FilterEntry.toString never loops over
		// null.
		entry.inputs = inputs == null ? new String[]{DecodingProvider.decode("")} : inputs;
		entry.outputs = outputs == null ? new String[]{DecodingProvider.decode("")} : outputs;
		entry.options = options == null ? new String[0] : options;

		entries.add(entry);
	}

	public void addMap(String... maps) {
		String[] temp = Arrays.copyOf(this.maps, this.maps.length + maps.length);
		System.arraycopy(maps, 0, temp, this.maps.length, maps.length);
		this.maps = temp;
	}

	public void setMap(String... maps) {
		// With no arguments maps becomes empty, and toString then throws on maps[0].
		this.maps = new String[maps.length];
		System.arraycopy(maps, 0, this.maps, 0, this.maps.length);
	}

	public static void setTemplate(String template) {
		FilterComplex.template = template;
	}

	@Override
	public String toString() {
		final StringBuilder inputBuilder = new StringBuilder();

		for (Path input : inputs) {
			// Each input becomes a decoded prefix, its absolute path and a space.
			inputBuilder.append(DecodingProvider.decode("")).append(input.toAbsolutePath()).append(' ');
		}

		final StringBuilder entryBuilder = new StringBuilder();

		for (FilterEntry entry : entries) entryBuilder.append(entry.toString()).append(';');

		// Drops the trailing semicolon of the last entry.
		if (entryBuilder.length() > 1) entryBuilder.deleteCharAt(entryBuilder.length() - 1);

		return String.format(template, inputBuilder.toString(), entryBuilder.toString(), maps[0], output.toAbsolutePath());
	}
}
