/*
 * Adds and removes NFS exports by reading /etc/exports into a list of Export rows, editing that
 * list, writing every row back and then running "exportfs -a". Each row keeps the text it was read
 * with, so lines that are not added or removed, comments and blank lines included, are written
 * back unchanged and in the same order. share, unshare and isShared each hold one lock for their
 * whole load, edit and save cycle, so calls on one provider instance do not interleave. init must
 * run before share, since new rows take their host options from the stored configuration.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.ManagerContext;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.UndoableResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public class BasicLinuxNFSShareProvider implements ShareProvider {

	/**
	 * One line of /etc/exports: either a comment or blank line (comment is true), or an export
	 * path with options kept per host, then per option name, where a null option value means a
	 * bare flag such as "rw". raw is the exact text written back on save.
	 */
	static class Export {
		private String raw;
		private boolean comment;
		private String commentText;
		private String export;
		private Map<String, Map<String, String>> options = new HashMap<>();

		/**
		 * Builds the host-to-options map for a new export. Each "hosts" entry merges its "options"
		 * strings and its "keyedOptions" object, with keyed values overwriting list entries of the
		 * same name because they are put later. Without "hosts", the client "*" gets rw, sync and
		 * no_subtree_check. The outer map is a HashMap, so hosts may be written in a different
		 * order than configured.
		 */
		static Map<String, Map<String, String>> createDefaultOptions(JsonObject configuration) {
			var defaults = new HashMap<String, Map<String, String>>();
			var options = new LinkedHashMap<String, String>();
			if (configuration.containsKey("hosts")) {
				for (JsonValue host : configuration.get("hosts").asJsonArray()) {
					var hostObj = host.asJsonObject();
					if (hostObj.containsKey("options")) {
						var listOpts = hostObj.get("options").asJsonArray();
						for (var listOpt : listOpts) {
							var str = ((JsonString) listOpt).getString();
							// "anonuid=1000" becomes key "anonuid" with value "1000"; "ro" becomes
							// key "ro" with value null and is later written bare.
							var idx = str.indexOf('=');
							if (idx == -1) {
								options.put(str, null);
							} else {
								options.put(str.substring(0, idx), str.substring(idx + 1));
							}
						}
					}
					if (hostObj.containsKey("keyedOptions")) {
						var keyedOpts = hostObj.get("keyedOptions").asJsonObject();
						for (String key : keyedOpts.keySet()) {
							options.put(key, keyedOpts.getString(key));
						}
					}
					defaults.put(hostObj.getString("host"), options);
					// A fresh map is needed because the previous one is now stored under its host;
					// reusing it would merge every host's options into one shared map.
					options = new LinkedHashMap<String, String>();
				}
			} else {
				options.put("rw", null);
				options.put("sync", null);
				options.put("no_subtree_check", null);
				defaults.put("*", options);
			}
			return defaults;
		}

		Export() {
		}

		Export(JsonObject configuration, String export) {
			this(export, createDefaultOptions(configuration));
		}

		Export(String export, Map<String, Map<String, String>> options) {
			this.export = export;
			this.options = options;
			buildRaw();
		}

		static Export ofRow(String raw) {
			var e = new Export();
			e.raw = raw;
			var trimmed = raw.trim();
			if (trimmed.equals("")) {
				e.comment = true;
				e.commentText = trimmed;
			} else if (trimmed.startsWith("#")) {
				e.comment = true;
				e.commentText = trimmed.substring(1);
			} else {
				var tkns = new StringTokenizer(trimmed);
				e.export = tkns.nextToken().replace("\\040", " ");
				while (tkns.hasMoreTokens()) {
					var tkn = tkns.nextToken();
					var idx = tkn.indexOf('(');
					if (idx == -1) {
						e.options.put(tkn, new HashMap<String, String>());
					} else {
						var hostname = tkn.substring(0, idx);
						var eidx = tkn.lastIndexOf(')');
						// If there is no closing parenthesis, the options run to the end of the
						// token.
						var opts = tkn.substring(idx + 1, eidx == -1 ? tkn.length() : eidx);
						var map = new HashMap<String, String>();
						for (var opt : opts.split(",")) {
							var sidx = opt.indexOf('=');
							var name = sidx == -1 ? opt : opt.substring(0, sidx);
							var val = sidx == -1 ? null : opt.substring(sidx + 1);
							map.put(name, val);
						}
						e.options.put(hostname, map);
					}
				}
			}
			return e;
		}

		/**
		 * Regenerates raw from the fields. The constructor that takes options calls it, while rows
		 * made by ofRow keep the raw they were read with.
		 */
		void buildRaw() {
			if (comment) {
				if (commentText.equals("")) {
					raw = commentText;
				} else {
					raw = "# " + commentText;
				}
			} else {
				// Spaces are escaped as \040 to match the decoding in ofRow, so "/srv/my share" is
				// written as "/srv/my\040share *(rw,sync)".
				var b = new StringBuilder(export.replace(" ", "\\040"));

				// With no hosts at all, the row is written as the path, a tab and "*()".
				if (options.isEmpty()) {
					b.append('\t');
					b.append("*()");
				} else {
					for (var host : options.entrySet()) {
						b.append(' ');
						b.append(host.getKey());
						b.append('(');
						int index = 0;
						for (var option : host.getValue().entrySet()) {
							if (index > 0)
								b.append(',');
							index++;
							b.append(option.getKey());
							if (option.getValue() != null) {
								b.append('=');
								b.append(option.getValue());
							}
						}
						b.append(')');
					}
				}

				raw = b.toString();
			}
		}

	}

	/**
	 * Guards the load, edit, save and exportfs cycle in share, unshare and isShared.
	 */
	private Object lock = new Object();
	private JsonObject configuration;

	/**
	 * If the path is already exported, no row is added, but the file is still rewritten and
	 * exportfs still runs. The returned undo calls unshare, which removes the row for the path
	 * whether or not this call added it.
	 */
	@Override
	public UndoableResult<Void> share(String name, Path sharePoint) throws IOException {
		synchronized (lock) {
			var exports = loadFile();
			// The match is exact text against the decoded export path, so another spelling of the
			// same directory in the file will not match.
			var export = getExport(exports, sharePoint.toString());
			if (export == null) {
				exports.add(new Export(configuration, sharePoint.toString()));
			}
			saveFile(exports);
			exportFs();
			return new UndoableResult<Void>() {
				@Override
				public Void getValue() {
					return null;
				}

				@Override
				public void undo() throws IOException {
					unshare(sharePoint);
				}
			};
		}
	}

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		this.configuration = configuration;
	}

	@Override
	public boolean isShared(Path sharePoint) {
		synchronized (lock) {
			try {
				var exports = loadFile();
				return getExport(exports, sharePoint.toString()) != null;
			} catch (IOException ioe) {
				// An unreadable exports file is reported as not shared rather than thrown.
				return false;
			}
		}
	}

	@Override
	public void unshare(Path sharePoint) throws IOException {
		synchronized (lock) {
			var exports = loadFile();
			var export = getExport(exports, sharePoint.toString());
			// If the path is absent, the file is still rewritten and exportfs still runs.
			if (export != null) {
				exports.remove(export);
			}
			saveFile(exports);
			exportFs();
		}
	}

	@Override
	public String toString() {
		return "NFS";
	}

	Export getExport(List<Export> exports, String path) {
		for (var export : exports) {
			// Comment rows have a null export, so equals is false for them and only real exports
			// can match; the first match is returned.
			if (path.equals(export.export))
				return export;
		}
		return null;
	}

	private void exportFs() throws IOException {
		OS.runCommand("exportfs", "-a");
	}

	/**
	 * Truncates and rewrites /etc/exports in place. A failure mid-write can leave it partly
	 * written, and is thrown.
	 */
	private void saveFile(List<Export> exports) throws IOException {
		try (var out = new PrintWriter(Files.newBufferedWriter(Paths.get("/etc/exports")))) {
			for (var export : exports) {
				out.println(export.raw);
			}
			// PrintWriter does not throw on write errors; checkError flushes and reports whether
			// any occurred.
			if (out.checkError())
				throw new IOException("Failed to write /etc/exports.");
		}
	}

	/**
	 * Every line, blank ones included, becomes one Export in file order, so saveFile writes back
	 * the same number of lines.
	 */
	private List<Export> loadFile() throws IOException {
		var l = new ArrayList<Export>();
		try (var in = Files.newBufferedReader(Paths.get("/etc/exports"))) {
			String line;
			while ((line = in.readLine()) != null) {
				l.add(Export.ofRow(line));
			}
		}
		return l;
	}

}
