/*
 * Tests BalancingAct in two ways. Through the screens, a project is filled and saved via
 * ProjectsAct with the PressureMeter from AndroidHost.start(), and the balancing results are read
 * back on Projects or from the saved files. Directly, an activity is built over a saved project,
 * and the tests set its arrays and call its computation methods. The screen helpers come from
 * ProjectsActTest and Screens; fill, balancing and basicBalancing build on them and are shared by
 * the tests here.
 */
package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.ProjectsActTest.*;
import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BalancingActTest {

	/**
	 * Fills the open project through the screen: the typed input pressure, and per branch the
	 * requested flow, initial presetting 8, closed pressure and initial flow measured with the
	 * meter ({requested l/h, closed Pa, Pa over the valve at the initial flow}). Then saves it.
	 */
	static void fill(ProjectsAct projects, PressureMeter meter, String inputKPa, double[]... branches) {
		enter(projects, R.id.buttonProjectChangeInputPressure, ChangeInputPressureAct.class, R.id.editTextPressure, inputKPa);
		for (int i = 0; i < branches.length; i++) {
			// Branch 1 exists from the start, so only the later ones are added, named Branch2,
			// Branch3 and so on.
			if (i > 0) addBranch(projects, "Branch" + (i + 1));
			// The flow is typed as a whole number, so 425.0 becomes "425".
			enter(projects, R.id.buttonChangeRequestedFlow, ChangeRequestFlowAct.class, R.id.editTextFlow, Integer.toString((int) branches[i][0]));
			enter(projects, R.id.buttonChangeInitialPresetting, ChangePresettingAct.class, R.id.editTextPresetting, "8");
			measure(projects, R.id.buttonMeasureDisposalPressure, meter, branches[i][1]);
			measure(projects, R.id.buttonMeasureInitialFlow, meter, branches[i][2]);
		}
		// Saved because BalancingAct opens the project from its file, as computations below shows.
		shadowOf(projects).clickMenuItem(R.id.itemSaveProject);
	}

	static Child<BalancingAct> balancing(ProjectsAct projects) {
		shadowOf(projects).clickMenuItem(R.id.itemBalancingProject);
		return opened(projects, BalancingAct.class);
	}

	/** Runs the basic balancing, goes back to Projects and returns what the balancing showed. */
	static String basicBalancing(ProjectsAct projects) {
		Child<BalancingAct> balancing = balancing(projects);
		balancing.activity.findViewById(R.id.buttonBasicBalancing).performClick();
		// Read before finishing, while the activity still shows it.
		String status = text(balancing.activity, R.id.textViewStatus);
		balancing.activity.finish();	// back
		// Hands the result back to Projects; the tests then read the outcome from its screen.
		balancing.returnResult();
		return status;
	}

	@Test
	public void basicBalancingSetsThePresettingsShownBackOnProjects() throws Exception {
		PressureMeter meter = AndroidHost.start();
		ProjectsAct projects = firstStart("Boiler").activity;
		// no common valve: presettings for the branches alone give flows 1.4 % under the requested
		// ones (3.19 and 3.51, with slot 0's valve counted, give 19 % under)
		fill(projects, meter, "20", new double[] {425, 16000, 3900}, new double[] {471, 14000, 4800});
		assertEquals("Balancing of project:\n - Boiler\nDone.\nCount of balanced branches:\n2 / 2", basicBalancing(projects));

		// Read on Projects, not in BalancingAct, so the result must have reached the project
		// Projects shows.
		assertEquals("Balanced", text(projects, R.id.textViewProjectStatus));
		pickBranch(projects, 0);
		assertEquals("Balanced", text(projects, R.id.textBranchStatus));
		assertEquals("4.35", text(projects, R.id.textPresetting));
		pickBranch(projects, 1);
		assertEquals("Balanced", text(projects, R.id.textBranchStatus));
		assertEquals("4.65", text(projects, R.id.textPresetting));
	}

	@Test
	public void dataThatCannotBeBalancedShowTheBalancingError() throws Exception {
		PressureMeter meter = AndroidHost.start();
		ProjectsAct projects = firstStart("Boiler").activity;
		// the input pressure is below the 3 kPa that a valve needs
		fill(projects, meter, "2.9", new double[] {425, 2500, 1000}, new double[] {471, 2000, 1200});
		// The error replaces the branch count, and the project is not left marked Balanced.
		assertEquals("Balancing of project:\n - Boiler\nError: maximum of iterations reached", basicBalancing(projects));
		assertEquals("Not balanced", text(projects, R.id.textViewProjectStatus));
	}

	@Test
	public void joiningTwoProjectsBalancesBothAndSavesThem() throws Exception {
		PressureMeter meter = AndroidHost.start();
		ProjectsAct projects = firstStart("Large").activity;
		fill(projects, meter, "20", new double[] {425, 16000, 3900}, new double[] {471, 14000, 4800}, new double[] {400, 12000, 4000});
		// A second project, renamed Small, becomes the open one, and BalancingAct is started for
		// it.
		shadowOf(projects).clickMenuItem(R.id.itemNewProject);
		rename(projects, "Small");
		fill(projects, meter, "20", new double[] {300, 15000, 2000});
		Child<BalancingAct> balancing = balancing(projects);

		balancing.activity.findViewById(R.id.buttonMiddlePowerBalancing).performClick();
		Child<FileDialogAct> open = opened(balancing.activity, FileDialogAct.class);
		// Sorted names put Large.proj first, so row 1 is the open project itself.
		assertEquals("Small.proj", ((ListView) open.activity.findViewById(R.id.list)).getItemAtPosition(1));
		shadowOf((ListView) open.activity.findViewById(R.id.list)).performItemClick(1);
		open.returnResult();
		// Joining a project with itself is refused, and the button can be used again.
		assertEquals("Select two different projects", text(balancing.activity, R.id.textViewStatus));

		balancing.activity.findViewById(R.id.buttonMiddlePowerBalancing).performClick();
		open = opened(balancing.activity, FileDialogAct.class);
		shadowOf((ListView) open.activity.findViewById(R.id.list)).performItemClick(0);	// Large.proj
		open.returnResult();
		// Small is listed first as the open project, Large as the one picked.
		assertEquals("Binding of projects:\n - Small\n - Large\nDone.", text(balancing.activity, R.id.textViewStatus));

		// every branch of the second project is balanced, not only as many as the first one has
		Project4000 large = new Project4000(RuntimeEnvironment.getApplication());
		large.loadProject("Large.proj");
		assertEquals(3, large.branchCount);
		// Branches are numbered from 1 here; each gets state 2, as a branch whose presetting was
		// found does in the bisection test.
		for (int i = 1; i <= 3; i++) assertEquals("branch " + i, 2, large.branches[i].state);
		Project4000 small = new Project4000(RuntimeEnvironment.getApplication());
		small.loadProject("Small.proj");
		assertEquals(2, small.branches[1].state);

		// a basic balancing afterwards no longer aims at the other project's pressure
		balancing.activity.findViewById(R.id.buttonBasicBalancing).performClick();
		// A fresh activity over the same file gives the reference pressure of a basic balancing
		// never joined to anything.
		BalancingAct fresh = Robolectric.buildActivity(BalancingAct.class, new Intent().putExtra("project_filename", balancing.activity.fileName1)).setup().get();
		fresh.findViewById(R.id.buttonBasicBalancing).performClick();
		assertEquals(fresh.Tlak_Vyp[0], balancing.activity.Tlak_Vyp[0], 1e-6);
	}

	/** BalancingAct on a saved one-or-two-branch project, for its computations alone. */
	static BalancingAct computations(int branches) {
		Project4000 project = new Project4000(RuntimeEnvironment.getApplication());
		project.newProject("P", "B1");
		for (int i = 2; i <= branches; i++) project.addBranch("B" + i);
		// The project folder may not exist in the test file system, and saving needs it.
		new java.io.File(project.defaultPath()).mkdirs();
		project.saveProject("rules.proj");
		// setup() runs the lifecycle, so the activity loads rules.proj before the test touches it.
		return Robolectric.buildActivity(BalancingAct.class, new Intent().putExtra("project_filename", "rules.proj")).setup().get();
	}

	@Test
	public void flowsAtTheNodesAddUpAndPressureFallsAlongTheLine() {
		BalancingAct b = computations(2);
		b.project.inputPressure = 10000;
		b.project.branches[0].rv = 1;
		b.project.branches[1].rv = 2;
		b.project.branches[2].rv = 3;
		b.RS[1] = 1;
		b.RS[2] = 1;
		b.VypocetQ();
		// The main flow follows from the drop between the input pressure and Tlak_Vyp[0] with
		// branches[0].rv of 1, that is sqrt(10 (10000 - Tlak_Vyp[0])) / 1, and it must split
		// exactly into the two branch flows.
		double mainFlow = Math.sqrt(10 * (10000 - b.Tlak_Vyp[0])) / 1;
		assertEquals(mainFlow, b.Prutok_Vyp[1] + b.Prutok_Vyp[2], 1e-6);
		assertTrue(b.Tlak_Vyp[2] < b.Tlak_Vyp[1] && b.Tlak_Vyp[1] < b.Tlak_Vyp[0]);
		// The last branch obeys the same rule with its own node pressure and rv 3.
		assertEquals(Math.sqrt(10 * b.Tlak_Vyp[2]) / 3, b.Prutok_Vyp[2], 1e-9);
	}

	@Test
	public void presettingsByBisectionAndTheBranchesThatCannotBeBalanced() {
		BalancingAct b = computations(2);
		b.BalanceV.manufacturerStr = "Danfoss";
		b.BalanceV.valveFileStr = "MSV-F  DN 15.xml";
		b.BalanceV.loadValve();
		assertTrue(b.VypocetNzKv(0.05 + 0.25 * 5 + 0.25));	// Kv at presetting 5
		assertEquals(5, b.BalanceV.n, 1e-4);
		assertFalse(b.VypocetNzKv(3));	// more than presetting 8 gives
		b.BalanceV.nMin = 1.5;	// a minimum between the halving steps
		b.BalanceV.n = 1.6;
		b.BalanceV.calculateKv();
		assertTrue(b.VypocetNzKv(b.BalanceV.kvs));
		assertEquals(1.6, b.BalanceV.n, 1e-4);

		b.bezSpolVent = true;
		b.project.branches[1].rv = 1 / 1.5;	// presetting about 4.9
		b.project.branches[2].rv = 0;	// no resistance at all: out of range
		assertEquals(1, b.VypocetPredn());
		assertEquals(2, b.project.branches[1].state);
		assertEquals(3, b.project.branches[2].state);

		// a branch whose line alone takes more than the pressure gives: too little flow
		b.max = 2;
		b.Vetev_Stav[1] = 0;
		b.Tlak_Vyp[1] = 1000;
		b.QZad[1] = 100;
		b.RL[1] = 10;
		b.RVMin[1] = 0.3;
		assertEquals(BalancingAct.RV_LOWFLOW, b.VypocetRV(1));
	}

	@Test
	public void aBranchMarkedLowAndRecomputedCountsOnceInTheTotalFlow() {
		BalancingAct b = computations(2);
		b.project.inputPressure = 36000;
		// Columns: requested flow, closed pressure, initial flow, initial presetting.
		double[][] branches = {{80, 37000, 410, 2}, {390, 8000, 130, 5}};
		for (int i = 1; i <= 2; i++) {
			b.project.branches[i].requestFlow = branches[i - 1][0];
			b.project.branches[i].closedPressure = branches[i - 1][1];
			b.project.branches[i].initialFlow = branches[i - 1][2];
			b.project.branches[i].initialPresetting = branches[i - 1][3];
		}
		// After the full computation, QSum must equal the two computed flows with each counted
		// once.
		b.KompletniVypocet("P");
		assertEquals(b.Prutok_Vyp[1] + b.Prutok_Vyp[2], b.QSum, 1e-6);
	}
}
