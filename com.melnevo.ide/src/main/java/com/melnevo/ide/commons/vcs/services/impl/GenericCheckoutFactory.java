package com.melnevo.ide.commons.vcs.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Recognizes the checkouts that need no IDE support: Git working trees. */
public class GenericCheckoutFactory implements ICheckoutFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The checkouts recognized from the file system alone. */
	private enum GenericSupportedCheckouts implements ISupportedCheckout {
		GIT {
			@Override
			public String getDisplayName() {
				return "Git";
			}

			/** Walks up from the project's root to the first folder that holds a .git folder or file. */
			@Override
			public Optional<ICheckout> openCheckout(IIDEProject project) {
				ResourceReference root = project.getRootDirectory().toReference();
				if (!root.hasPath()) {
					return Optional.empty();
				}
				for (Path folder = root.toPath().toAbsolutePath(); folder != null; folder = folder.getParent()) {
					Path gitPath = folder.resolve(".git");
					if (Files.exists(gitPath)) {
						return Optional.of(new GitCheckout(gitPath));
					}
				}
				return Optional.empty();
			}
		}
	}

	/** A Git working tree; its branch is read from HEAD on each call. */
	private static final class GitCheckout implements ICheckout {

		private static final String GITDIR_PREFIX = "gitdir:";
		private static final String BRANCH_REF_PREFIX = "ref: refs/heads/";

		/** The .git folder, or the .git file of a linked working tree or submodule. */
		private final Path gitPath;

		private GitCheckout(Path gitPath) {
			this.gitPath = gitPath;
		}

		@Override
		public Optional<String> getPrimaryBranch() {
			try {
				Path gitDir = gitPath;
				if (Files.isRegularFile(gitPath)) {
					// A .git file points to the actual Git folder: "gitdir: <path>".
					String content = readFirstLine(gitPath);
					if (!content.startsWith(GITDIR_PREFIX)) {
						return Optional.empty();
					}
					gitDir = gitPath.resolveSibling(content.substring(GITDIR_PREFIX.length()).trim());
				}
				// HEAD is "ref: refs/heads/<branch>", or a commit hash if detached (no branch).
				String head = readFirstLine(gitDir.resolve("HEAD"));
				if (head.startsWith(BRANCH_REF_PREFIX)) {
					return Optional.of(head.substring(BRANCH_REF_PREFIX.length()));
				}
			} catch (IOException e) {
				LOGGER.warn("Could not read the Git HEAD of " + gitPath, e);
			}
			return Optional.empty();
		}

		private static String readFirstLine(Path file) throws IOException {
			return Files.readAllLines(file, StandardCharsets.UTF_8).stream().findFirst().orElse("").trim();
		}
	}

	/** Returns the supported checkouts; subclasses add IDE-specific ones. */
	@Override
	public ImmutableList<ISupportedCheckout> getSupportedCheckouts() {
		return ImmutableList.copyOf(GenericSupportedCheckouts.values());
	}
}
