/*
 * Drives ProjectsAct through its child dialogs: naming new projects, autosave on leaving,
 * reopening the recent project, save-as and open. It also covers the common valve, the input
 * pressure and branch values, with measured values taken through MeasureAct against a simulated
 * meter. Every child screen is found as the activity that ProjectsAct started, filled in, and has
 * its result handed back; the static helpers here wrap that cycle, and clearAndOk is also used by
 * the measure and proportional tests. Saved projects are looked up in the Projects folder on
 * external storage, and a trailing * on the file name marks unsaved changes.
 */
package cz.peltetix.android.PFM5000;

import static cz.peltetix.android.PFM5000.MeasureActTest.selectValve;
import static cz.peltetix.android.PFM5000.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActTest {

	/**
	 * The folder ProjectsAct saves into; tests check a save by whether the file exists there.
	 */
	static File projectFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "PFM5000/Projects/" + name);
	}

	/** Answers the RenameAct that the screen opened. */
	static String rename(Activity screen, String name) {
		// The proposed name is read before typing, so tests can check what the dialog suggested,
		// such as the default project name or the current branch name.
		Child<RenameAct> dialog = opened(screen, RenameAct.class);
		String proposed = text(dialog.activity, R.id.editName);
		type(dialog.activity, R.id.editName, name);
		dialog.activity.findViewById(R.id.buttonOk).performClick();
		dialog.returnResult();
		return proposed;
	}

	static <T extends Activity> Child<T> enter(Activity screen, int button, Class<T> dialog, int field, String value) {
		screen.findViewById(button).performClick();
		Child<T> child = opened(screen, dialog);
		type(child.activity, field, value);
		child.activity.findViewById(R.id.buttonOk).performClick();
		// Only a dialog that finished gets its result returned; a dialog kept open by a refused
		// value is handed back for clearAndOk.
		if (child.activity.isFinishing()) child.returnResult();
		return child;
	}

	/** Clears the field of a dialog that stayed open and presses OK, which returns its value. */
	static void clearAndOk(Child<?> dialog, int field) {
		// An empty field on OK makes the dialog return the value it was opened with, as the tests
		// after a refused value show.
		type(dialog.activity, field, "");
		dialog.activity.findViewById(R.id.buttonOk).performClick();
		dialog.returnResult();
	}

	/** Measures through MeasureAct with the meter at the given pressure and saves the value. */
	static void measure(Activity screen, int button, PressureMeter meter, double pressurePa) {
		// Sensor 0 is set before MeasureAct opens, so its readings already carry the wanted
		// pressure.
		meter.pressurePa[0] = pressurePa;
		screen.findViewById(button).performClick();
		Child<MeasureAct> measure = opened(screen, MeasureAct.class);
		connect(measure.activity);
		// OK in MeasureAct stays disabled until a reading has arrived, so waiting on it means a
		// value is returned.
		waitFor(() -> measure.activity.findViewById(R.id.buttonOk).isEnabled());
		measure.activity.findViewById(R.id.buttonOk).performClick();
		measure.returnResult();
	}

	/**
	 * The first visit to the project screen opens RenameAct for the new project, and answering it
	 * names the project.
	 */
	static Child<ProjectsAct> firstStart(String name) {
		Child<ProjectsAct> projects = fromMain(R.id.buttonProjects, ProjectsAct.class);
		rename(projects.activity, name);
		return projects;
	}

	static void addBranch(ProjectsAct projects, String name) {
		shadowOf(projects).clickMenuItem(R.id.itemAddBranch);
		rename(projects, name);
	}

	static int branches(ProjectsAct projects) {
		// Counts the branch names through the spinner, the same list the user sees.
		return ((Spinner) projects.findViewById(R.id.spinnerBranches)).getCount();
	}

	static void pickBranch(ProjectsAct projects, int position) {
		((Spinner) projects.findViewById(R.id.spinnerBranches)).setSelection(position);
		// settle lets the spinner's selection listener switch the project's branch before the test
		// reads it.
		settle();
	}

	@Test
	public void firstStartMakesANewProjectWithTheDefaultNames() {
		Child<ProjectsAct> projects = fromMain(R.id.buttonProjects, ProjectsAct.class);
		// The dialog proposes the default name; the file name gets the .proj suffix and a *
		// because nothing is saved yet.
		assertEquals("Project1", rename(projects.activity, "Boiler room"));
		assertEquals("Boiler room", text(projects.activity, R.id.buttonProjectName));
		assertEquals("Boiler room.proj*", text(projects.activity, R.id.textFileName));
		assertEquals("Branch1", ((Spinner) projects.activity.findViewById(R.id.spinnerBranches)).getSelectedItem());
	}

	@Test
	public void projectsAreSavedAutosavedReopenedOpenedAndSavedAs() {
		Child<ProjectsAct> first = firstStart("Boiler");
		addBranch(first.activity, "Kitchen");
		// Destroying the screen with unsaved changes writes the file, as the next assertion
		// checks.
		first.controller.pause().stop().destroy();	// leaving with changes saves
		assertTrue(projectFile("Boiler.proj").exists());

		Child<ProjectsAct> second = fromMain(R.id.buttonProjects, ProjectsAct.class);
		ProjectsAct projects = second.activity;
		// No child screen starts on the second visit: the recently used project loads directly
		// instead of asking for a new name.
		assertNull(shadowOf(projects).getNextStartedActivity());	// the recent project reopens
		assertEquals("Boiler", text(projects, R.id.buttonProjectName));
		assertEquals(2, branches(projects));

		shadowOf(projects).clickMenuItem(R.id.itemSaveAsProject);
		// Save-as proposes the current file name and writes a new file beside the old one.
		assertEquals("Boiler.proj", rename(projects, "Boiler copy"));
		assertTrue(projectFile("Boiler copy.proj").exists());

		shadowOf(projects).clickMenuItem(R.id.itemNewProject);
		rename(projects, "Pump");
		assertEquals(1, branches(projects));
		assertEquals("Pump.proj*", text(projects, R.id.textFileName));

		shadowOf(projects).clickMenuItem(R.id.itemOpenProject);
		// With unsaved changes, opening asks first; the negative answer drops the changes and goes
		// on to the file chooser.
		press(DialogInterface.BUTTON_NEGATIVE);	// not saved
		Child<FileDialogAct> open = opened(projects, FileDialogAct.class);
		ListView files = (ListView) open.activity.findViewById(R.id.list);
		// Both saved files are listed, and the first project's file is at position 1.
		assertEquals(2, files.getCount());
		assertEquals("Boiler.proj", files.getItemAtPosition(1));
		shadowOf(files).performItemClick(1);
		open.returnResult();
		assertEquals("Boiler", text(projects, R.id.buttonProjectName));
		assertEquals(2, branches(projects));
		pickBranch(projects, 1);
		assertEquals("Kitchen", ((Spinner) projects.findViewById(R.id.spinnerBranches)).getSelectedItem());
	}

	@Test
	public void savingANeverSavedProjectGoesOnToTheNewProjectOrTheOpenDialog() {
		ProjectsAct projects = fromMain(R.id.buttonProjects, ProjectsAct.class).activity;
		String[] names = {"Boiler", "Pump"};
		int[] items = {R.id.itemNewProject, R.id.itemOpenProject};
		for (int i = 0; i < 2; i++) {
			// On each pass the project screen has just opened RenameAct for an unnamed new
			// project: on entry for the first pass, and after the first pass's new-project command
			// for the second. Finishing it without an answer leaves the project unnamed.
			Child<RenameAct> unnamed = opened(projects, RenameAct.class);	// the new project is left unnamed
			unnamed.activity.finish();
			unnamed.returnResult();
			addBranch(projects, "Kitchen");
			shadowOf(projects).clickMenuItem(items[i]);
			// Choosing to save first asks for a name because the project was never saved, writes
			// the file, and then goes on with the chosen menu item.
			press(DialogInterface.BUTTON_POSITIVE);	// save first
			rename(projects, names[i]);
			assertTrue(projectFile(names[i] + ".proj").exists());
		}
		// After the second pass, the open command has gone on to the file chooser.
		opened(projects, FileDialogAct.class);
	}

	@Test
	public void changesWithoutAChildScreenAreAutosaved() {
		Child<ProjectsAct> first = firstStart("Boiler");
		addBranch(first.activity, "Kitchen");
		shadowOf(first.activity).clickMenuItem(R.id.itemDeleteBranch);
		press(DialogInterface.BUTTON_POSITIVE);
		first.controller.pause().stop().destroy();
		// A separate Project4000 reads the saved file, so the check sees what was written and not
		// the screen's own state.
		Project4000 saved = new Project4000(first.activity);
		assertTrue(saved.loadProject("Boiler.proj"));
		assertEquals("[Branch1]", saved.listBranchNames.toString());

		Child<ProjectsAct> second = fromMain(R.id.buttonProjects, ProjectsAct.class);
		// A checkbox click also counts as a change and is saved when the screen is left.
		second.activity.findViewById(R.id.checkBoxCommonValve).performClick();
		second.controller.pause().stop().destroy();
		saved.loadProject("Boiler.proj");
		assertTrue(saved.useMainValve);
	}

	@Test
	public void inputPressureIsTypedOrMeasured() throws Exception {
		PressureMeter meter = AndroidHost.start();
		ProjectsAct projects = firstStart("Boiler").activity;
		enter(projects, R.id.buttonProjectChangeInputPressure, ChangeInputPressureAct.class, R.id.editTextPressure, "2300");
		// Over the maximum, the dialog shows a toast and stays open, so enter does not return its
		// result.
		assertEquals("Value is greater than maximum", ShadowToast.getTextOfLatestToast());
		enter(projects, R.id.buttonProjectChangeInputPressure, ChangeInputPressureAct.class, R.id.editTextPressure, "high");
		assertEquals("Wrong number format", ShadowToast.getTextOfLatestToast());
		enter(projects, R.id.buttonProjectChangeInputPressure, ChangeInputPressureAct.class, R.id.editTextPressure, "45");
		// The value is typed in kPa and shown with one decimal.
		assertEquals("45.0", text(projects, R.id.textInputPressure));
		clearAndOk(enter(projects, R.id.buttonProjectChangeInputPressure, ChangeInputPressureAct.class, R.id.editTextPressure, "-300"), R.id.editTextPressure);
		// The refused -300 leaves the earlier 45 kPa in place, because the cleared field returns
		// the value the dialog was opened with.
		assertEquals("45.0", text(projects, R.id.textInputPressure));	// not the rejected value
		assertEquals("Entered manually", text(projects, R.id.textViewProjectStatus));

		// Measuring takes the input pressure from the meter's 52000 Pa and changes the status from
		// typed to measured.
		measure(projects, R.id.buttonProjectMeasureInputPressure, meter, 52000);
		assertEquals("52.0", text(projects, R.id.textInputPressure));
		assertEquals("Measured", text(projects, R.id.textViewProjectStatus));
	}

	@Test
	public void commonValveShowsTheProjectValveAndItsPresettings() {
		ProjectsAct projects = firstStart("Boiler").activity;
		// The project valve text stays hidden until the common-valve checkbox is ticked.
		assertEquals(View.GONE, projects.findViewById(R.id.textProjectValve).getVisibility());
		projects.findViewById(R.id.checkBoxCommonValve).performClick();
		assertEquals(View.VISIBLE, projects.findViewById(R.id.textProjectValve).getVisibility());
		projects.findViewById(R.id.buttonProjectChangeValve).performClick();
		selectValveIn(projects, "AB QM  DN 10");
		assertEquals("Danfoss AB-QM DN 10", text(projects, R.id.textProjectValve));
		enter(projects, R.id.buttonProjectChangeInitialPresetting, ChangePresettingAct.class, R.id.editTextPresetting, "40");
		enter(projects, R.id.buttonProjectChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "70");
		// This valve's presettings are shown as percentages with a leading space, unlike the
		// two-decimal presettings of the valve used for the branch below.
		assertEquals(" 40%", text(projects, R.id.textProjectInitialPresetting));
		assertEquals(" 70%", text(projects, R.id.textProjectPresetting));
	}

	static void selectValveIn(Activity screen, String valve) {
		// Only the valve spinner is set, so the valve must be in the list shown for the
		// manufacturer the chooser starts with.
		Child<SelectValveAct> select = opened(screen, SelectValveAct.class);
		((Spinner) select.activity.findViewById(R.id.spinnerValves)).setSelection(select.activity.listNames.indexOf(valve));
		settle();
		select.activity.findViewById(R.id.buttonOk).performClick();
		select.returnResult();
	}

	@Test
	public void branchesAreAddedRenamedMovedDeletedAndMeasured() throws Exception {
		PressureMeter meter = AndroidHost.start();
		ProjectsAct projects = firstStart("Boiler").activity;
		addBranch(projects, "Kitchen");
		addBranch(projects, "Bath");
		shadowOf(projects).clickMenuItem(R.id.itemRenameBranch);
		// Renaming proposes the selected branch's current name.
		assertEquals("Bath", rename(projects, "Bathroom"));
		// The renamed branch stays selected, so moving up swaps it with Kitchen and moving down
		// swaps them back.
		shadowOf(projects).clickMenuItem(R.id.itemMoveBranchUp);
		assertEquals("[Branch1, Bathroom, Kitchen]", projects.project4000.listBranchNames.toString());
		shadowOf(projects).clickMenuItem(R.id.itemMoveBranchDown);
		assertEquals("[Branch1, Kitchen, Bathroom]", projects.project4000.listBranchNames.toString());

		pickBranch(projects, 0);
		// Deleting asks for confirmation, and the negative answer keeps all three branches.
		shadowOf(projects).clickMenuItem(R.id.itemDeleteBranch);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, branches(projects));
		shadowOf(projects).clickMenuItem(R.id.itemDeleteBranch);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Kitchen, Bathroom]", projects.project4000.listBranchNames.toString());

		pickBranch(projects, 1);
		projects.findViewById(R.id.buttonChangeValve).performClick();
		selectValveIn(projects, "MSV-F  DN 15");
		enter(projects, R.id.buttonChangeRequestedFlow, ChangeRequestFlowAct.class, R.id.editTextFlow, "250");
		enter(projects, R.id.buttonChangeInitialPresetting, ChangePresettingAct.class, R.id.editTextPresetting, "8");
		enter(projects, R.id.buttonChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "4");
		// a rejected value, then an empty field: the branch keeps its values
		clearAndOk(enter(projects, R.id.buttonChangeRequestedFlow, ChangeRequestFlowAct.class, R.id.editTextFlow, "-3"), R.id.editTextFlow);
		clearAndOk(enter(projects, R.id.buttonChangePresetting, ChangePresettingAct.class, R.id.editTextPresetting, "9"), R.id.editTextPresetting);
		assertEquals("250", text(projects, R.id.textRequestedFlow));
		assertEquals("8.00", text(projects, R.id.textInitialPresetting));
		assertEquals("4.00", text(projects, R.id.textPresetting));

		// Measuring 25 kPa as the disposal pressure marks the branch as measured.
		measure(projects, R.id.buttonMeasureDisposalPressure, meter, 25000);
		assertEquals("25.0", text(projects, R.id.textDisposalPressure));
		assertEquals("Measured", text(projects, R.id.textBranchStatus));
		measure(projects, R.id.buttonMeasureInitialFlow, meter, 5000);
		// The initial flow uses the initial presetting 8: 2.69 * sqrt(10 * 5000) = 2.69 * 223.6 ≈
		// 601.5, shown as 602.
		assertEquals("602", text(projects, R.id.textInitialFlow));	// Kv 2.69 at presetting 8
		measure(projects, R.id.buttonMeasureRealFlow, meter, 10000);
		// The real flow uses presetting 4: 1.21 * sqrt(100000) = 1.21 * 316.2 ≈ 382.6, shown as
		// 383; with it the branch becomes checked and gets a date.
		assertEquals("383", text(projects, R.id.textRealFlow));	// Kv 1.21 at presetting 4
		assertEquals("Checked", text(projects, R.id.textBranchStatus));
		assertFalse(text(projects, R.id.textBranchDate).isEmpty());
	}
}
