/*
 * Loads smb.conf into a list of elements: comment lines before the first section, then sections
 * that each hold their own comment and key = value lines. Every element read from the file keeps
 * its raw line, so save writes unedited lines back verbatim, and only added sections and pairs get
 * generated text. A [global] header becomes a plain Section and any other header a Share, which
 * lookups by path or name search. The constructor reads the file, and edits to the in-memory list
 * reach the disk only through save.
 */
package com.sshtools.volman.core.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SambaConfigurationFile {

	interface ConfigElement {
		/**
		 * The default write emits only children; Section prints its header line before them.
		 */
		default void write(PrintWriter writer) {
			getChildren().forEach(e -> e.write(writer));
		}

		default List<ConfigElement> getChildren() {
			return Collections.emptyList();
		}
	}

	static class Comment implements ConfigElement {
		String raw;

		Comment(String raw) {
			this.raw = raw;
		}

		@Override
		public void write(PrintWriter writer) {
			writer.println(raw);
		}

		public boolean blank() {
			return raw.trim().equals("");
		}
	}

	static class Section implements ConfigElement {
		String raw;
		String name;
		List<ConfigElement> children = new ArrayList<>();

		static Section fromName(String name) {
			return new Section(String.format("[%s]", name), name);
		}

		/**
		 * Strips surrounding whitespace, then every leading "[" and trailing "]", so "  [data]  "
		 * gets the name "data".
		 */
		Section(String raw) {
			this.raw = raw;
			name = raw.trim();
			while (name.startsWith("[")) {
				name = name.substring(1);
			}
			while (name.endsWith("]")) {
				name = name.substring(0, name.length() - 1);
			}
		}

		Section(String raw, String name) {
			this.raw = raw;
			this.name = name;
		}

		/**
		 * A pair read without "=" has a null value, so this also throws for such a key.
		 */
		public String get(String name) {
			var v = get(name, null);
			if (v == null) {
				throw new IllegalArgumentException(String.format("No such key %s.", name));
			}
			return v;
		}

		public String get(String name, String defaultValue) {
			// Returns the first pair whose name matches exactly, case included.
			for (var el : getChildren()) {
				if (el instanceof Pair) {
					var pair = (Pair) el;
					if (pair.name().equals(name))
						return pair.value();
				}
			}
			return defaultValue;
		}

		public void add(String name, String value) {
			// The new pair goes after all existing children, including any trailing comment lines.
			getChildren().add(new Pair(name, value));
		}

		@Override
		public List<ConfigElement> getChildren() {
			return children;
		}

		@Override
		public void write(PrintWriter writer) {
			writer.println(raw);
			ConfigElement.super.write(writer);
		}

		public String name() {
			return name;
		}
	}

	public static class Share extends Section {
		Share(String raw) {
			super(raw);
		}

		Share(String raw, String name) {
			super(raw, name);
		}

		public static Share newShare(String name, Path path) {
			var share = new Share(String.format("[%s]", name), name);
			share.add("path", path.toString());
			return share;
		}
	}

	static class Pair implements ConfigElement {
		String raw;
		String name;
		String value;

		/**
		 * Name and value are trimmed, so "  path = /srv/x " gives name "path" and value "/srv/x";
		 * with no "=", the whole line is the name and the value stays null.
		 */
		Pair(String raw) {
			this.raw = raw;
			var tr = raw.trim();
			var idx = tr.indexOf('=');
			if (idx == -1) {
				name = tr;
			} else {
				name = tr.substring(0, idx).trim();
				value = tr.substring(idx + 1).trim();
			}
		}

		Pair(String name, String value) {
			this.name = name;
			this.value = value;
			// Generated pairs are indented by three spaces.
			this.raw = String.format("   %s = %s", name, value);
		}

		public String name() {
			return name;
		}

		public String value() {
			return value;
		}

		@Override
		public void write(PrintWriter writer) {
			writer.println(raw);
		}
	}

	private final Path path;
	private final List<ConfigElement> elements;

	public SambaConfigurationFile(Path path) throws IOException {
		this.path = path;
		this.elements = loadFile();
	}

	public void add(Share share) {
		elements.add(share);
	}

	public Path path() {
		return path;
	}

	public Section global() {
		for (var el : elements) {
			if (el instanceof Section) {
				var section = (Section) el;
				// Matches "global" in any case; if there is none, an IllegalArgumentException is
				// thrown.
				if (section.name().equalsIgnoreCase("global"))
					return section;
			}
		}
		throw new IllegalArgumentException();
	}

	public boolean isShared(Path path) {
		try {
			get(path);
			return true;
		} catch (IllegalArgumentException iae) {
			return false;
		}
	}

	/**
	 * A share with no "path" key, such as [homes], is passed over.
	 */
	public Share get(Path path) {
		for (var el : elements) {
			if (el instanceof Share) {
				var share = (Share) el;
				// Compares Paths.get of the key's value with the argument as Path values, so a
				// trailing slash still matches. A share with no path key gets an empty path, which
				// never equals an absolute one. The first match wins.
				if (Paths.get(share.get("path", "")).equals(path))
					return share;
			}
		}
		throw new IllegalArgumentException(String.format("No Samba share with path %s.", path));
	}

	public void remove(Share share) {
		// Equality is not overridden, so this removes that exact Share object, together with all
		// of its children.
		elements.remove(share);
	}

	public Share get(String name) {
		for (var el : elements) {
			if (el instanceof Share) {
				var share = (Share) el;
				// The name must match exactly, case included.
				if (share.name().equals(name))
					return share;
			}
		}
		throw new IllegalArgumentException(String.format("No Samba share with name %s.", name));
	}

	public void save() throws IOException {
		saveFile(elements);
	}

	private void saveFile(List<ConfigElement> elements) throws IOException {
		// Truncates and rewrites the file in place; checkError flushes and reports any write
		// error, because PrintWriter does not throw on write errors.
		try (var out = new PrintWriter(Files.newBufferedWriter(path))) {
			for (var element : elements) {
				element.write(out);
			}
			if (out.checkError())
				throw new IOException(String.format("Failed to write %s.", path));
		}
	}

	private List<ConfigElement> loadFile() throws IOException {
		var l = new ArrayList<ConfigElement>();
		try (var in = Files.newBufferedReader(path)) {
			Section section = null;
			String line;
			while ((line = in.readLine()) != null) {
				var tr = line.trim();
				// "#", ";" and blank lines before the first section stay top-level; after a header
				// they belong to the current section, so blank lines between sections end up in
				// the section above.
				if (tr.startsWith("#") || tr.startsWith(";") || tr.equals("")) {
					// Comment
					var cmt = new Comment(line);
					if (section == null) {
						l.add(cmt);
					} else {
						section.getChildren().add(cmt);
					}
				} else {
					if (tr.startsWith("[")) {
						// Lowercasing the prefix makes "[GLOBAL]" a plain Section, which share
						// lookups never return.
						if (tr.toLowerCase().startsWith("[global]")) {
							section = new Section(line);
						} else {
							section = new Share(line);
						}
						l.add(section);
					} else if (section != null) {
						section.getChildren().add(new Pair(line));
					} else {
						// A key line before any section header cannot be placed, so loading fails.
						throw new IOException(String.format("Unexpected values outside of section in %s.", path));
					}
				}
			}

		}
		return l;
	}

	public void newline() {
		// Appends an empty top-level line at the end of the file.
		elements.add(new Comment(""));
	}

	public void comment(String string) {
		elements.add(new Comment("# " + string));		
	}

}
