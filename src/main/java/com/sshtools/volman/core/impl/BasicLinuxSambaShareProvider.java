/*
 * Adds and removes Samba shares by loading smb.conf into a SambaConfigurationFile, editing its
 * sections, saving it and then reloading smbd through systemctl. One lock serializes each load,
 * edit, save and reload cycle, including the read in isShared. init must run before share, because
 * a new share takes its options from the stored configuration.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.volman.core.ManagerContext;
import com.sshtools.volman.core.OS;
import com.sshtools.volman.core.ShareProvider;
import com.sshtools.volman.core.UndoableResult;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.JsonObject;
import javax.json.JsonString;

public class BasicLinuxSambaShareProvider implements ShareProvider {

	private Object lock = new Object();
	private JsonObject configuration;

	@Override
	public UndoableResult<Void> share(String name, Path sharePoint) throws IOException {
		synchronized (lock) {
			var shares = new SambaConfigurationFile(getConfigFile());
			// The isShared check comes first because get throws when no share has the path.
			var share = shares.isShared(sharePoint) ? shares.get(sharePoint) : null;
			if (share == null) {
				// Puts a blank line before the new section so it is set apart from the previous
				// one.
				shares.newline();
				var newShare = SambaConfigurationFile.Share.newShare(name, sharePoint);

				if (configuration.containsKey("options")) {
					var listOpts = configuration.get("options").asJsonArray();
					for (var listOpt : listOpts) {
						var str = ((JsonString) listOpt).getString();
						// A bare "browseable" becomes "browseable = yes"; "valid users=bob"
						// becomes key "valid users" with value "bob".
						var idx = str.indexOf('=');
						if (idx == -1) {
							newShare.add(str, "yes");
						} else {
							newShare.add(str.substring(0, idx), str.substring(idx + 1));
						}
					}
				}

				if (configuration.containsKey("keyedOptions")) {
					var keyedOpts = configuration.get("keyedOptions").asJsonObject();
					for (String key : keyedOpts.keySet()) {
						newShare.add(key, keyedOpts.getString(key));
					}
				}
				
				// The defaults apply only when neither key is present; if either one is set, the
				// defaults are replaced entirely rather than merged.
				if(!configuration.containsKey("keyedOptions") && !configuration.containsKey("options")) {
					// Default config
					newShare.add("read only", "no");					
					newShare.add("browseable", "yes");					
					newShare.add("guest ok", "no");					
				}

				shares.add(newShare);

			}
			// Saving and reloading happen even when the share already existed.
			shares.save();
			reloadSambaConfiguration();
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
				// get throws IllegalArgumentException when no share has this path, and that is
				// reported as false, as is a file that cannot be read.
				var cfg = new SambaConfigurationFile(getConfigFile());
				cfg.get(sharePoint);
				return true;
			} catch (IOException | IllegalArgumentException ioe) {
				return false;
			}
		}
	}

	@Override
	public void unshare(Path sharePoint) throws IOException {
		synchronized (lock) {
			var cfgFile = new SambaConfigurationFile(getConfigFile());
			// Unlike NFS, a missing share throws IllegalArgumentException here before anything is
			// written or reloaded.
			var share = cfgFile.get(sharePoint);
			cfgFile.remove(share);
			cfgFile.save();
			reloadSambaConfiguration();
		}
	}

	@Override
	public String toString() {
		return "Samba";
	}

	/**
	 * Protected so a subclass can point the provider at another smb.conf.
	 */
	protected Path getConfigFile() {
		return Paths.get("/etc/samba/smb.conf");
	}

	private void reloadSambaConfiguration() throws IOException {
		OS.runCommand("systemctl", "reload", "smbd");
	}

}
