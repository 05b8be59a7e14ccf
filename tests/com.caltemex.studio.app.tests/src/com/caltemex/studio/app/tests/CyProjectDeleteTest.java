package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.refresh.RefreshManager;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 16: the plug-in's delete listener pauses Eclipse's refresh manager while projects are deleted.
 */
public class CyProjectDeleteTest {
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	/** The refresh manager's job: null while it is shut down, a new one after each start. */
	private static Object refreshJob() throws Exception {
		RefreshManager manager = ((Workspace) ResourcesPlugin.getWorkspace()).getRefreshManager();
		Field job = RefreshManager.class.getDeclaredField("refreshJob");
		job.setAccessible(true);
		return job.get(manager);
	}

	private static IProject[] projects(String name, int count) throws CoreException {
		IProject[] projects = new IProject[count];
		for (int i = 0; i < count; i++) {
			projects[i] = ResourcesPlugin.getWorkspace().getRoot().getProject(name + System.nanoTime());
			projects[i].create(null);
			projects[i].open(null);
		}
		return projects;
	}

	@Test
	public void deletingSeveralProjectsPausesTheRefreshManagerUntilAllAreGone() throws Exception {
		IProject[] projects = projects("CyDeleteTest", 3);
		Object before = refreshJob();
		assertNotNull(before);
		List<Boolean> pausedAtPreDelete = new ArrayList<>();
		IResourceChangeListener probe = event -> {
			try {
				pausedAtPreDelete.add(refreshJob() == null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// registered after the plug-in's listener, so it sees the state that listener left
		workspace.addResourceChangeListener(probe, IResourceChangeEvent.PRE_DELETE);
		try {
			workspace.delete(projects, true, null);
		} finally {
			workspace.removeResourceChangeListener(probe);
		}
		assertEquals(List.of(true, true, true), pausedAtPreDelete);
		assertNotNull(refreshJob());
		assertNotSame(before, refreshJob());
	}

	@Test
	public void failedDeleteRestartsTheRefreshManagerOnlyOnceThatProjectIsGone() throws Exception {
		IProject[] projects = projects("CyFailedDeleteTest", 2);
		try {
			// a file the workspace does not know makes a delete without force fail for that project
			Files.writeString(projects[1].getLocation().toFile().toPath().resolve("unknown.txt"), "x");
			try {
				ResourcesPlugin.getWorkspace().delete(projects, false, null);
				fail("the delete should fail");
			} catch (CoreException expected) {
				// the first project went, the second stays
			}
			assertFalse(projects[0].exists());
			assertTrue(projects[1].exists());
			// the listener still waits for the project that stayed: refresh stays paused until it is deleted
			projects[1].delete(true, true, null);
			assertNotNull(refreshJob());
		} finally {
			for (IProject project : projects) {
				project.delete(IResource.FORCE | IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
			}
		}
	}
}
