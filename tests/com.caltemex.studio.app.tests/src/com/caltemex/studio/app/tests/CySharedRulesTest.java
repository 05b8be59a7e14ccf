/*
 * Checks rules of the shared library through the plug-in's own callers: picking the tools folder
 * by numeric version, parsing key=value project info, running make for application info, and
 * re-entrant creation in the shared state. Each test builds its own input, mostly in temp folders.
 * The make test copies a template from the installed tools and therefore depends on that install.
 */
package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.CyVersion;
import com.caltemex.studio.CyStudioOptions;
import com.caltemex.studio.app.CyPrjInfoGenerator;
import com.caltemex.studio.app.CyProjectInfo;
import com.caltemex.studio.app.CyVeryEarlyState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the shared library that the jobs rest on, through the plug-in's own callers.
 */
public class CySharedRulesTest {
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void toolsRootIsTheHighestVersionNumerically() throws Exception {
		Path install = Files.createTempDirectory("install");
		// tools_3.10 must win over tools_3.9.1 and tools_3.2; a text comparison would rank 3.9.1
		// higher. tools_x has no version, and ide_3.2 lacks the tools prefix.
		for (String dir : new String[] { "tools_3.2", "tools_3.10", "tools_3.9.1", "tools_x", "ide_3.2" }) {
			Files.createDirectories(install.resolve(dir));
		}
		CyStudioOptions options = new CyStudioOptions(install, new CyVersion(3, 2, 0), "ide_3.2");
		assertEquals(install.resolve("tools_3.10"), options.getToolsRoot());
		// A missing part counts as zero, so 3.2 equals 3.2.0.
		assertTrue(CyVersion.create("3.2").getValue().compareTo(new CyVersion(3, 2, 0)) == 0);
		assertTrue(CyVersion.create("3.2.1.4").getValue().compareTo(CyVersion.create("3.2.1").getValue()) > 0);
		assertTrue(CyVersion.create("three").isNotOk());
	}

	@Test
	public void projectInfoReadsKeyValueLines() {
		// The lines mix the parsing cases: several spaces between list items, a value containing
		// '=', an empty value, a line with no '=', and spaces around key and value.
		CyProjectInfo info = new CyProjectInfo(String.join("\n",
			"MTB_TYPE=APPLICATION", "MTB_PROJECTS=proj_a   proj_b", "MTB_SEARCH=a=b c", "MTB_TARGET=", "MTB_LIB_NAME=lib1", "noise",
			" MTB_DEVICE = DEV1 "), "/base");
		assertEquals(CyProjectInfo.MtbType.APPLICATION, info.getType());
		assertEquals(Arrays.asList("proj_a", "proj_b"), info.getProjects());
		// "a=b c" gives ["a=b", "c"]: only the first '=' splits key from value, and the value
		// splits on whitespace.
		assertEquals(Arrays.asList("a=b", "c"), info.getSharedLibLocs());
		// An empty value yields "", not null.
		assertEquals("", info.getTarget());
		// " MTB_DEVICE = DEV1 " is trimmed on both sides of '=' to key MTB_DEVICE and value DEV1.
		assertEquals("DEV1", info.getTargetDevice());
		assertEquals("lib1", info.getLibName());
		// A type the parser does not know maps to UNKNOWN_TYPE_ENUM instead of failing.
		assertEquals(CyProjectInfo.MtbType.UNKNOWN_TYPE_ENUM, new CyProjectInfo("MTB_TYPE=NEWKIND", "/b").getType());
	}

	@Test
	public void appInfoRunsMakeAndReportsAFailedRun() throws Exception {
		Path app = Files.createTempDirectory("app");
		copy(CyVeryEarlyState.getInstance().Options.getToolsRoot().resolve("project-creator/templates/Hello_World"), app);
		CyRsltOrErr<CyProjectInfo> info = CyPrjInfoGenerator.getPrjInfo(app.toFile());
		// The error's message serves as the assertion message, so a failed make run explains
		// itself.
		assertTrue(info.getError().getMessage(), info.isOk());
		assertEquals(CyProjectInfo.MtbType.COMBINED, info.getValue().getType());
		// The application name is taken from the folder, here a random temp name.
		assertEquals(app.getFileName().toString(), info.getValue().getAppName());

		// The new Makefile's get_app_info target writes to stderr and exits with status 3.
		Files.writeString(app.resolve("Makefile"), "get_app_info:\n\t@echo broken >&2; exit 3\n");
		CyRsltOrErr<CyProjectInfo> broken = CyPrjInfoGenerator.getPrjInfo(app.toFile());
		// Either form of failure is accepted: an error result, or a result whose type is
		// NOT_PROVIDED.
		assertTrue(broken.isNotOk() || broken.getValue().getType() == CyProjectInfo.MtbType.NOT_PROVIDED);
		assertTrue(CyPrjInfoGenerator.getPrjInfo(new File("/no/such/folder")).isNotOk());
	}

	@Test
	public void sharedStateCreatesReentrantly() {
		CySharedState state = CySharedState.getInstance();
		// The outer supplier calls getOrCreate for another key while the outer value is still
		// being created; this must work and give "inner+outer".
		Object outer = state.getOrCreate("test.outer", () -> state.getOrCreate("test.inner", () -> "inner") + "+outer");
		assertEquals("inner+outer", outer);
		// A second call with the same key returns the stored object, and its supplier is not used.
		assertSame(outer, state.getOrCreate("test.outer", () -> "again"));
	}

	/**
	 * Files.walk lists each directory before its contents, so createDirectories runs before files
	 * are copied into it; COPY_ATTRIBUTES keeps at least the last-modified time.
	 */
	static void copy(Path from, Path to) throws Exception {
		try (var paths = Files.walk(from)) {
			// The cast makes the stream's iterator usable in a for loop, where Files.copy may
			// throw its checked IOException, which a forEach lambda could not.
			for (Path source : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Files.copy(source, target, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}
}
