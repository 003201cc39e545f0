/*
 * Checks Project4000 without any screens: saving a project file and loading it back with every
 * branch field, and adding, moving and deleting branches. Branch slots start at 1 because slot 0
 * belongs to the main valve, so the second branch added, South, lands in branches[2].
 * listBranchNames keeps the names in display order, and branchSelected follows additions, moves
 * and deletions.
 */
package cz.peltetix.android.PFM5000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Project4000Test {

	/**
	 * Builds a project with three branches, North, South and East, with the last one added
	 * selected.
	 */
	Project4000 project() {
		Project4000 p = new Project4000(RuntimeEnvironment.getApplication());
		p.newProject("Boiler", "North");
		p.addBranch("South");
		p.addBranch("East");
		return p;
	}

	@Test
	public void savedProjectLoadsWithAllItsBranchesAndValues() {
		Project4000 p = project();
		// Saving returns false while the projects folder is missing; defaultPath gives the folder
		// to create.
		assertFalse(p.saveProject("Boiler.proj"));	// no Projects folder yet
		new File(p.defaultPath()).mkdirs();
		p.inputPressure = 45000;
		p.useMainValve = true;
		p.state = 2;
		p.branches[0].valveFile = "AB QM  DN 10.xml";
		p.branches[2].requestFlow = 250;
		p.branches[2].closedPressure = 25000;
		p.branches[2].initialPresetting = 8;
		p.branches[2].initialFlow = 601.5;
		p.branches[2].presetting = 3.25;
		p.branches[2].flow = 249;
		p.branches[2].state = 4;
		p.branches[2].lastChange = "15.12.2026";
		assertTrue(p.saveProject("Boiler.proj"));
		// A successful save clears the change flag.
		assertFalse(p.isChanged);

		Project4000 q = new Project4000(RuntimeEnvironment.getApplication());
		assertTrue(q.loadProject("Boiler.proj"));
		assertEquals("Boiler", q.name);
		assertEquals(3, q.branchCount);
		assertEquals("[North, South, East]", q.listBranchNames.toString());
		assertEquals(45000, q.inputPressure, 0);
		assertTrue(q.useMainValve);
		assertEquals(2, q.state);
		assertEquals("AB QM  DN 10.xml", q.branches[0].valveFile);
		Branch4000 south = q.branches[2];
		assertEquals("South", south.name);
		assertEquals(250, south.requestFlow, 0);
		assertEquals(25000, south.closedPressure, 0);
		assertEquals(8, south.initialPresetting, 0);
		assertEquals(601.5, south.initialFlow, 0);
		assertEquals(3.25, south.presetting, 0);
		assertEquals(249, south.flow, 0);
		assertEquals(4, south.state);
		assertEquals("15.12.2026", south.lastChange);
		// A missing file makes loadProject return false, checked here after a successful load.
		assertFalse(q.loadProject("missing.proj"));

		q.newProject("Pump", "North");
		// newProject resets the reused slot, so requestFlow is 0 and lastChange is empty rather
		// than the loaded South's values.
		q.addBranch("South");	// into the slot that the loaded South had
		assertEquals(0, q.branches[2].requestFlow, 0);
		assertEquals("", q.branches[2].lastChange);
	}

	@Test
	public void branchesAreAddedDeletedAndMovedWithTheirNames() {
		Project4000 p = project();
		assertEquals(3, p.branchCount);
		assertEquals(3, p.branchSelected);	// the new branch is selected

		// Moving up swaps East and South, and the selection follows the moved branch from 3 to 2.
		assertFalse(p.moveBranchDown());	// already last
		assertTrue(p.moveBranchUp());
		assertEquals("[North, East, South]", p.listBranchNames.toString());
		assertEquals(2, p.branchSelected);
		p.selectBranch(0);
		assertFalse(p.moveBranchUp());	// the main valve's slot is not a branch

		// This delete removes North, and the remaining branches shift down so that branches[1] is
		// East.
		p.deleteBranch();
		assertEquals(2, p.branchCount);
		assertEquals("[East, South]", p.listBranchNames.toString());
		assertEquals("East", p.branches[1].name);
		p.deleteBranch();
		// The third delete is refused, so a project never has fewer than one branch.
		p.deleteBranch();	// the last branch stays
		assertEquals(1, p.branchCount);

		p.addBranch("West");
		// West was added as branch 2 and selected; deleting it moves the selection back to 1, the
		// new last branch.
		p.deleteBranch();	// the selected branch was the last one
		assertEquals(1, p.branchSelected);
	}
}
