/*
 * Command-line tool that builds a manager context from an optional JSON configuration and runs one
 * subcommand against its space manager. run reads "-c FILE" only when it comes first and is
 * followed by a path, and then moves the subcommand index a from 0 to 2. main prints the message
 * of any IOException or RuntimeException and exits with status 1, so a missing argument, a bad
 * size and a usage error all end the same way. grow and delete resolve a partial UUID through
 * match, which fails when no space matches.
 */
import com.sshtools.volman.core.DefaultManagerContext;
import com.sshtools.volman.core.Formatters;
import com.sshtools.volman.core.Optionals;
import com.sshtools.volman.core.Sizes;
import com.sshtools.volman.core.SpaceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

import javax.json.Json;

/**
 * The README's example. Arguments: [-c CONFIG.json] list | create SIZE [LABEL] | grow UUID SIZE |
 * delete UUID, where UUID may be any part that matchUuids accepts.
 */
public class SpaceTool {

	public static void main(String[] args) {
		try {
			run(args);
		} catch (IOException | RuntimeException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	static void run(String[] args) throws IOException {
		// With no -c, every provider is given an empty configuration object.
		var configuration = Json.createObjectBuilder().build();
		var a = 0;
		// A lone "-c" fails the length check, so it is read as the subcommand and ends in the
		// usage error.
		if (args.length > 1 && args[0].equals("-c")) {
			try (var in = Json.createReader(Files.newBufferedReader(Paths.get(args[1])))) {
				configuration = in.readObject();
			}
			a = 2;
		}
		var context = new DefaultManagerContext(configuration);
		var manager = context.getSpaceManager();
		// No subcommand becomes "", which reaches the default case and the usage error.
		switch (args.length > a ? args[a] : "") {
		case "list":
			for (var group : context.getStorageProvider().getVolumeGroups())
				System.out.printf("%s\tsize %s\tfree %s%n", group.getName(), Formatters.formatSize(group.getSize()),
						Formatters.formatSize(group.getFree()));
			for (var space : manager.getSpaces())
				System.out.printf("%s\t'%s'\tsize %s\tfree %s\tmounted %s\tshared %s\towner %s%n", space.getUUID(),
						space.getLabel(), Formatters.formatSize(space.getSize()), Formatters.formatSize(space.getFree()),
						space.isMounted(), space.isShared(), space.getOwner().getName());
			break;
		case "create":
			// For example, "-c conf.json create 3KiB Docs" gives a = 2, so SIZE is args[3] and the
			// label is args[4].
			var label = args.length > a + 2 ? Optional.of(args[a + 2]) : Optional.<String>empty();
			// A missing SIZE throws ArrayIndexOutOfBoundsException, which main reports like any
			// other RuntimeException.
			System.out.println(manager.createSpace(Sizes.parseSize(args[a + 1]), Optional.empty(), label, Optional.empty()).getUUID());
			break;
		case "grow":
			manager.increaseSpaceTo(match(manager, args[a + 1]), Sizes.parseSize(args[a + 2]));
			break;
		case "delete":
			manager.deleteSpace(match(manager, args[a + 1]));
			break;
		default:
			throw new IllegalArgumentException("Usage: [-c CONFIG.json] list | create SIZE [LABEL] | grow UUID SIZE | delete UUID");
		}
	}

	/**
	 * The candidates and a too-many message go to Optionals.singleOrEmpty, and an empty result
	 * becomes FileNotFoundException.
	 */
	static UUID match(SpaceManager manager, String pattern) throws IOException {
		return Optionals.singleOrEmpty(manager.matchUuids(pattern), String.format("More than one space matches %s.", pattern))
				.orElseThrow(() -> new FileNotFoundException(String.format("No space matches %s.", pattern)));
	}
}
