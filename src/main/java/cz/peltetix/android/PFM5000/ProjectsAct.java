/*
 * Android screen for viewing and editing a project held in a Project4000 object, on two tabs: one
 * for project-wide data and one for its branches. Each edit or measurement starts a child activity
 * with startActivityForResult and a request code. onActivityResult then writes the returned value
 * into project4000, sets isChanged and redraws through showProject or showBranch. The state field
 * records whether a new-project or open-project flow is waiting behind a save-as dialog, and
 * onStop saves automatically only in STATE_DONE. Shared preferences supply the units, the default
 * names and the recent file name; saveConfig writes back only that file name.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ProjectsAct extends Activity {

	/**
	 * STATE_DONE means nothing is pending. STATE_NEW_PRJ and STATE_OPEN_PRJ mean a new or open
	 * flow must resume once the save-as result arrives. STATE_ACTIVITY means a child activity was
	 * started. onStop autosaves only in STATE_DONE, so a save never runs while a child screen is
	 * in front.
	 */
	static private final int STATE_DONE = 200, STATE_NEW_PRJ = 201,
			STATE_OPEN_PRJ = 202, STATE_ACTIVITY = 203;

	/**
	 * Index of the first tab added in initTabs; onPrepareOptionsMenu compares the current tab with
	 * it to choose between project and branch menu items.
	 */
	static private final int TAB_PROJECT = 0;

	/**
	 * Request codes for startActivityForResult. onActivityResult picks its handler by matching
	 * these values, so each must stay distinct.
	 */
	static private final int MESSAGE_GO_SELECT_FILE_OPEN = 100,
			MESSAGE_GO_SELECT_VALVE = 108, MESSAGE_GO_CHANGE_REQUEST_FLOW = 102,
			MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE = 103,
			MESSAGE_GO_MEASURE_INITIAL_FLOW = 104,
			MESSAGE_GO_MEASURE_REAL_FLOW = 105,
			MESSAGE_GO_CHANGE_INITIAL_PRESETTING = 106,
			MESSAGE_GO_CHANGE_PRESETTING = 107,
			MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING = 109,
			MESSAGE_GO_PROJECT_CHANGE_PRESETTING = 110,
			MESSAGE_GO_PROJECT_SELECT_VALVE = 111,
			MESSAGE_GO_PROJECT_BALANCING = 112,
			MESSAGE_GO_PROJECT_RENAME = 113,
			MESSAGE_GO_RENAME_BRANCH = 114,
			MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE = 115,
			MESSAGE_GO_PROJECT_SAVE_AS = 116,
			MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE = 117,
			MESSAGE_GO_ADD_BRANCH = 118;

	/**
	 * Set from the app name in onCreate and used by createDirs as the folder name under external
	 * storage.
	 */
	public String DEVICE;


	private Button buttonProjectName;
	private TextView textFileName, textInputPressureCaption, textInputPressure,
			textProjectDate, textProjectValveCaption, textProjectValve,
			textProjectInitialPresettingCaption, textProjectInitialPresetting,
			textProjectPresettingCaption, textProjectPresetting;
	/**
	 * Linked both ways with project4000.useMainValve: showProject copies the flag into the box,
	 * and cmChangeCommonValve copies the box back into the flag.
	 */
	CheckBox checkBoxCommonValve;
	private TextView textViewProjectStatus;

	private TextView textValve, textBranchDate, textBranchStatus;

	private TextView textRequestedFlowCaption, textRequestedFlow,
			textDisposalPressureCaption, textDisposalPressure,
			textInitialFlowCaption, textInitialFlow,
			textRealFlowCaption, textRealFlow,
			textInitialPresetting, textPresetting;

	private Button buttonChangeDate, buttonChangeValve, buttonChangeRequestedFlow,
			buttonMeasureDisposalPressure, buttonMeasureInitialFlow,
			buttonMeasureRealFlow, buttonChangeInitialPresetting,
			buttonChangePresetting, buttonProjectChangeValve,
			buttonProjectChangeInitialPresetting, buttonProjectChangePresetting;

    TabHost tabHost;

	private Spinner spinnerBranches;

	/**
	 * The single project model that every handler reads and writes; it is created in onCreate
	 * before loadConfig so the units can be applied to it.
	 */
	Project4000 project4000;

	/**
	 * Reset to STATE_DONE at the end of every onActivityResult call.
	 */
	private int state = STATE_DONE;

	/**
	 * Current project file. It starts as the recent_project_filename preference (empty on first
	 * run) and is replaced by open, rename and save-as results.
	 */
	public String fileName;
	/**
	 * These three defaults come from preferences in loadConfig and are used whenever a fresh
	 * project is created.
	 */
	private String defaultProjectName;
	private String defaultBranchName;
	private String defaultProjectFilename;

	int ret;

	/**
	 * Built in showProject over project4000.listBranchNames. showBranch calls notifyDataSetChanged
	 * on it, so showProject must have run at least once before showBranch.
	 */
	ArrayAdapter<String> dataAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters. Views must exist before initUI looks them up, project4000 must
		// exist before loadConfig sets its units, and the captions are built only after the units
		// are set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projects2);

		DEVICE = getString(R.string.app_name);

		initTabs();

		project4000 = new Project4000(this);

		loadConfig();

		initUI();

		// The project folder is created before the recent file is loaded or a new project is made.
		createDirs();
		// A failed load, including the empty file name of a first run, falls back to a fresh
		// project under the default names. The rename dialog then opens so the user can name it.
		if (!project4000.loadProject(fileName)) {
			project4000.newProject(defaultProjectName, defaultBranchName);
			fileName = defaultProjectFilename;
			cmRenameNewProject(getCurrentFocus());
		}

		// Each caption is built by project4000 from the plain label, after loadConfig has chosen
		// the units.
		textInputPressureCaption.setText(project4000.pressureCaptionStr(getString(R.string.input_pressure)));
		textRequestedFlowCaption.setText(project4000.flowCaptionStr(getString(R.string.requested_flow)));
		textDisposalPressureCaption.setText(project4000.pressureCaptionStr(getString(R.string.disposal_pressure)));
		textInitialFlowCaption.setText(project4000.flowCaptionStr(getString(R.string.initial_flow)));
		textRealFlowCaption.setText(project4000.flowCaptionStr(getString(R.string.real_flow)));

		// showProject sets the check box from useMainValve, so the cmChangeCommonValve call below
		// reads back the same value. It only adjusts visibility and does not mark the project
		// changed.
		showProject();
		refreshButtons();
		cmChangeCommonValve(getCurrentFocus()); // reset button visibility
	}

	void initTabs() {
        tabHost = (TabHost)findViewById(R.id.tabhost);
        // setup() is required before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();

        TabHost.TabSpec tabSpec;

        // Tabs are added in order: the project tab gets index 0, matching TAB_PROJECT, and the
        // branch tab gets index 1.
        tabSpec = tabHost.newTabSpec("tag1");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(getString(R.string.project));
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("tag2");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(getString(R.string.branches));
        tabHost.addTab(tabSpec);
	}

	/**
	 * Only looks up views, so it must run after setContentView. Every later method assumes these
	 * fields are non-null.
	 */
	void initUI() {
		// Project
		buttonProjectName = (Button) findViewById(R.id.buttonProjectName);
		textFileName = (TextView) findViewById(R.id.textFileName);
		textInputPressureCaption = (TextView) findViewById(R.id.textInputPressureCaption); // caption Pin
		textInputPressure = (TextView) findViewById(R.id.textInputPressure); // Pin
		textProjectDate = (TextView) findViewById(R.id.textProjectDate); // date of measurement
		textProjectValveCaption = (TextView) findViewById(R.id.textProjectValveCaption); // caption Project Valve
		textProjectValve = (TextView) findViewById(R.id.textProjectValve); // Project Type of Valve
		textProjectInitialPresettingCaption = (TextView) findViewById(R.id.textProjectInitialPresettingCaption); // Project caption Minimum Presetting
		textProjectInitialPresetting = (TextView) findViewById(R.id.textProjectInitialPresetting); // Project Initial (Minimum!!!) Presetting
		textProjectPresettingCaption = (TextView) findViewById(R.id.textProjectPresettingCaption); // Project caption Requested Presetting
		textProjectPresetting = (TextView) findViewById(R.id.textProjectPresetting); // Project Requested Presetting
		checkBoxCommonValve = (CheckBox) findViewById(R.id.checkBoxCommonValve);
		textViewProjectStatus = (TextView) findViewById(R.id.textViewProjectStatus);

		// Branches
		spinnerBranches = (Spinner) findViewById(R.id.spinnerBranches);
		textValve = (TextView) findViewById(R.id.textValve); // Valve
		textBranchDate = (TextView) findViewById(R.id.textBranchDate); // date of measurement - last measure of data in this branch
        textBranchStatus = (TextView) findViewById(R.id.textBranchStatus); // status
		textRequestedFlowCaption = (TextView) findViewById(R.id.textRequestedFlowCaption); // Caption of Requested Flow
		textRequestedFlow = (TextView) findViewById(R.id.textRequestedFlow); // Requested Flow
		textDisposalPressureCaption = (TextView) findViewById(R.id.textDisposalPressureCaption); // Caption of Disposal Pressure
		textDisposalPressure = (TextView) findViewById(R.id.textDisposalPressure); // Disposal Pressure
		textInitialFlowCaption = (TextView) findViewById(R.id.textInitialFlowCaption); // Caption of Initial Flow
		textInitialFlow = (TextView) findViewById(R.id.textInitialFlow); // Initial Flow
		textRealFlowCaption = (TextView) findViewById(R.id.textRealFlowCaption); // Caption of Real Flow
		textRealFlow = (TextView) findViewById(R.id.textRealFlow); // Real Flow
		textInitialPresetting = (TextView) findViewById(R.id.textInitialPresetting); // Initial Presetting
		textPresetting = (TextView) findViewById(R.id.textPresetting); // Current Presetting

		// Buttons
		buttonChangeDate = (Button) findViewById(R.id.buttonChangeDate);
		buttonChangeValve = (Button) findViewById(R.id.buttonChangeValve);
		buttonChangeRequestedFlow = (Button) findViewById(R.id.buttonChangeRequestedFlow);
		buttonMeasureDisposalPressure = (Button) findViewById(R.id.buttonMeasureDisposalPressure);
		buttonMeasureInitialFlow = (Button) findViewById(R.id.buttonMeasureInitialFlow);
		buttonMeasureRealFlow = (Button) findViewById(R.id.buttonMeasureRealFlow);
		buttonChangeInitialPresetting = (Button) findViewById(R.id.buttonChangeInitialPresetting);
		buttonChangePresetting = (Button) findViewById(R.id.buttonChangePresetting);

		buttonProjectChangeValve = (Button) findViewById(R.id.buttonProjectChangeValve);
		buttonProjectChangeInitialPresetting = (Button) findViewById(R.id.buttonProjectChangeInitialPresetting);
		buttonProjectChangePresetting = (Button) findViewById(R.id.buttonProjectChangePresetting);
	}



	@Override
	public void onStop() {
		super.onStop();
		// While a dialog flow or child activity is pending, the autosave is skipped, because this
		// activity also stops when a child activity covers it. The toast appears only if
		// saveProject reports success.
		if ((state == STATE_DONE) && project4000.isChanged) {
			if (project4000.saveProject(fileName))
				Toast.makeText(getApplicationContext(), R.string.project_was_saved,
						Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_projects, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Project commands are shown on the project tab and branch commands on any other tab, so
		// exactly one group is visible.
		boolean prj = tabHost.getCurrentTab() == TAB_PROJECT;
		menu.findItem(R.id.itemNewProject).setVisible(prj);
		menu.findItem(R.id.itemOpenProject).setVisible(prj);
		menu.findItem(R.id.itemSaveProject).setVisible(prj);
		menu.findItem(R.id.itemSaveAsProject).setVisible(prj);
		menu.findItem(R.id.itemRenameProject).setVisible(prj);
		menu.findItem(R.id.itemBalancingProject).setVisible(prj);

		menu.findItem(R.id.itemRenameBranch).setVisible(!prj);
		menu.findItem(R.id.itemAddBranch).setVisible(!prj);
		menu.findItem(R.id.itemDeleteBranch).setVisible(!prj);
		menu.findItem(R.id.itemMoveBranchUp).setVisible(!prj);
		menu.findItem(R.id.itemMoveBranchDown).setVisible(!prj);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not handled here return false, which lets the platform process the item.
		boolean ret = true;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.itemNewProject:
			cmNewProject(getCurrentFocus());
			break;
		case R.id.itemOpenProject:
			cmOpenProject(getCurrentFocus());
			break;
		case R.id.itemSaveProject:
			cmProjectSave(getCurrentFocus());
			break;
		case R.id.itemSaveAsProject:
			cmProjectSaveAs(getCurrentFocus());
			break;
		case R.id.itemRenameProject:
			cmRenameProject(getCurrentFocus());
			break;
		case R.id.itemBalancingProject:
			cmBalancingProject(getCurrentFocus());
			break;
		case R.id.itemAddBranch:
			cmAddBranch(getCurrentFocus());
			break;
		case R.id.itemRenameBranch:
			cmRenameBranch(getCurrentFocus());
			break;
		case R.id.itemMoveBranchUp:
			cmMoveBranchUp(getCurrentFocus());
			break;
		case R.id.itemDeleteBranch:
			cmDeleteBranch(getCurrentFocus());
			break;
		case R.id.itemMoveBranchDown:
			cmMoveBranchDown(getCurrentFocus());
			break;
		default:
			ret = false;
		}
		return ret;
	}

	private void cmMoveBranchUp(View currentFocus) {
		project4000.moveBranchUp();
		// After the move, the spinner selects position branchSelected - 1, using the value
		// project4000 holds after the move. showBranch then redraws the branch fields and
		// refreshes the adapter names.
		spinnerBranches.setSelection(project4000.branchSelected - 1);
		showBranch();
		Toast.makeText(getApplicationContext(), R.string.move_branch_up,
				Toast.LENGTH_SHORT).show();
	}

	private void cmMoveBranchDown(View currentFocus) {
		project4000.moveBranchDown();
		spinnerBranches.setSelection(project4000.branchSelected - 1);
		showBranch();
		Toast.makeText(getApplicationContext(), R.string.move_branch_down,
				Toast.LENGTH_SHORT).show();
	}

	public void cmNewProject(View view) {
		// The state is set before the dialog opens so that onStop will not autosave while the
		// choice is pending. Unsaved changes prompt Yes or No; with no changes the fresh project
		// is created at once.
		state = STATE_NEW_PRJ;
		if (project4000.isChanged) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage(getString(R.string.would_you_like_to_save));
			dlgAlert.setTitle(getString(R.string.project_was_changed));
			dlgAlert.setCancelable(true);
			dlgAlert.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cmNewProjectYes();
						}
					});
			dlgAlert.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cmNewProjectNo();
						}
					});
			AlertDialog alert = dlgAlert.create();
			alert.show();
		} else {
			cmNewProjectNo();
		}
	}

	/**
	 * A project never saved has no real file name, so Yes opens save-as instead. The state is set
	 * again to STATE_NEW_PRJ, because cmProjectSaveAs had set it to STATE_ACTIVITY, so the save-as
	 * result handler goes on to cmNewProjectNo. A saved project is written in place and the new
	 * project is created at once.
	 */
	void cmNewProjectYes() {
		if (project4000.isNew) {
			cmProjectSaveAs(getCurrentFocus());
			state = STATE_NEW_PRJ;
		} else {
			cmProjectSave(getCurrentFocus());
			cmNewProjectNo();
		}

	}

	/**
	 * Replaces the model with an empty project under the default names. It then unchecks the
	 * common valve and applies that change to the model and to visibility, redraws both tabs, and
	 * opens the naming dialog, which sets the state to STATE_ACTIVITY.
	 */
	void cmNewProjectNo() {
		project4000.newProject(defaultProjectName, defaultBranchName);
		fileName = defaultProjectFilename;
		refreshButtons();
		checkBoxCommonValve.setChecked(false); 	// reset button visibility
		cmChangeCommonValve(getCurrentFocus());	// reset button visibility
		showProject();
		showBranch();
		cmRenameNewProject(getCurrentFocus());
	}

	public void cmOpenProject(View view) {
		// The project folder is made before the file dialog browses it. The state works as in
		// cmNewProject, keeping onStop from autosaving while the choice is open.
		createDirs();
		state = STATE_OPEN_PRJ;
		if (project4000.isChanged) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage(getString(R.string.would_you_like_to_save));
			dlgAlert.setTitle(getString(R.string.project_was_changed));
			dlgAlert.setCancelable(true);
			dlgAlert.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cmOpenProjectYes();
						}
					});
			dlgAlert.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cmOpenProjectNo();
						}
					});
			AlertDialog alert = dlgAlert.create();
			alert.show();
		} else {
			cmOpenProjectNo();
		}
	}

	void cmOpenProjectYes() {
		// Same scheme as cmNewProjectYes: an unsaved new project goes through save-as and keeps
		// STATE_OPEN_PRJ so the result handler opens the file dialog. Otherwise the project is
		// saved in place and the dialog opens at once.
		if (project4000.isNew) {
			cmProjectSaveAs(getCurrentFocus());
			state = STATE_OPEN_PRJ;
		} else {
			cmProjectSave(getCurrentFocus());
			cmOpenProjectNo();
		}

	}

	void cmOpenProjectNo() {
		// FileDialogAct is started at project4000's default path and lists only *.proj files. The
		// chosen path comes back as the file_name extra under MESSAGE_GO_SELECT_FILE_OPEN.
		Intent intent = new Intent(getBaseContext(), FileDialogAct.class);
		intent.putExtra("default_path", project4000.defaultPath());
		intent.putExtra("caption", getString(R.string.open_project));
		intent.putExtra("filter", "*.proj");
		startActivityForResult(intent,
				MESSAGE_GO_SELECT_FILE_OPEN);
	}

	private void createDirs() {
		// Builds <external storage>/<DEVICE>/Projects; mkdirs also creates missing parents, and an
		// existing folder is left as it is.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(path + "/" + DEVICE + "/Projects");
		file.mkdirs();
	}

	public void cmProjectSaveAs(View view) {
		// RenameAct is pre-filled with the current file name. The answer is handled under
		// MESSAGE_GO_PROJECT_SAVE_AS, where .proj is added if the name has no dot.
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, RenameAct.class);
		bundle.putString("caption", getString(R.string.save_project_as));
		bundle.putString("name", fileName);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_PROJECT_SAVE_AS);
	}

	public void cmProjectSave(View view) {
		// A project never named, or one with no file name, goes through the save-as dialog, whose
		// result arrives later. In that case saveConfig below stores the name held before the
		// dialog returns.
		if (project4000.isNew || (fileName == null)) {
			cmProjectSaveAs(view);
		} else {
			project4000.saveProject(fileName);
		}

		saveConfig();
	}

	public void cmBalancingProject(View view) {
		// The project is saved first so the balancing screen can read it from project_filename.
		// When it returns, onActivityResult reloads the project from balanced.template whatever
		// the result code.
		cmProjectSave(view);
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, BalancingAct.class);
		bundle.putString("project_filename", fileName);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_PROJECT_BALANCING);
	}

	public void cmProjectChangeInputPressure(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangeInputPressureAct.class);
		// Passes the current input pressure and the unit index. A value returned here marks the
		// project STATE_ENTERED_MANUALY, unlike a measured pressure.
		bundle.putDouble("pressure", project4000.mainValveInputPressureValue());
		bundle.putInt("pressure_index", project4000.PressureUnit());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE);
	}

	public void cmAddBranch(View view) {
		// Reuses RenameAct with an empty name to ask for the new branch's name. The result adds
		// the branch and selects it.
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, RenameAct.class);
		bundle.putString("caption", getString(R.string.add_branch));
		bundle.putString("caption2", getString(R.string.name_of_the_new_branch));
		bundle.putString("name", "");
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_ADD_BRANCH);
	}

	public void cmDeleteBranch(View view) {
		// The dialog cannot be cancelled, and only Yes changes anything: it deletes the selected
		// branch and redraws. The state is not changed, so autosave stays as it was.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(getString(R.string.do_you_agree));
		dlgAlert.setTitle(getString(R.string.delete) + " " + project4000.selectedBranchName());
		dlgAlert.setCancelable(false);
		dlgAlert.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						project4000.deleteBranch();
						showBranch();
					}
				});
		dlgAlert.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		AlertDialog alert = dlgAlert.create();
		alert.show();
	}

	public void showProject() {
		// Fills the project tab from the model. The file name gets a trailing * while there are
		// unsaved changes, for example Plant.proj* after an edit.
		project4000.selectProject();
		textFileName.setText(fileName);
		if (project4000.isChanged) {
			textFileName.append("*");
		}
		textViewProjectStatus.setText(project4000.stateStr());
		buttonProjectName.setText(project4000.name);
		textInputPressure.setText(project4000.inputPressureStr());
		textProjectDate.setText(project4000.mainValveDateofMeasurement());
		textProjectValve.setText(project4000.mainValveStr());
		textProjectInitialPresetting.setText(project4000.mainValveInitialPresetting());
		textProjectPresetting.setText(project4000.mainValvePresetting());
		checkBoxCommonValve.setChecked(project4000.useMainValve);

		// A new adapter over listBranchNames is built on every call, so an opened or reset project
		// shows its own branch list.
		dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, project4000.listBranchNames);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinnerBranches.setAdapter(dataAdapter);

		// When the spinner reports a selected position, that position becomes the model's selected
		// branch and the branch tab is redrawn. This keeps the model's selection in step with the
		// list.
		spinnerBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				project4000.selectBranch(position);
				showBranch();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void refreshProjectButtons() {
		// Both project presetting buttons are shown only when project4000.valve reports a
		// presetting and are removed from layout otherwise. cmChangeCommonValve sets the same
		// buttons from the check box alone.
		buttonProjectChangeInitialPresetting
				.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE
						: View.GONE);
		buttonProjectChangePresetting
				.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE
						: View.GONE);
	}


	public void showBranch() {
		// selectBranch() with no argument prepares the selected branch before the getters below
		// read from it. The file name and * marker are repeated here, because branch edits also
		// change isChanged.
		project4000.selectBranch();
		textFileName.setText(fileName);
		if (project4000.isChanged) {
			textFileName.append("*");
		}
		textValve.setText(project4000.selectedBranchValveDescriptionStr());
		textBranchDate.setText(project4000.selectedBranch().lastChange);
		textBranchStatus.setText(project4000.selectedBranchStatus());
		textRequestedFlow.setText(project4000.selectedBranchRequestedFlow());
		textDisposalPressure.setText(project4000.selectedBranchDisposalPressure());
		textInitialFlow.setText(project4000.selectedBranchInitialFlow());
		textRealFlow.setText(project4000.selectedBranchRealFlow());
		textInitialPresetting.setText(project4000.selectedBranchInitialPresetting());
		textPresetting.setText(project4000.selectedBranchPresetting());
		// Refreshes the spinner after renames, additions or deletions in listBranchNames. This
		// needs the adapter that showProject created.
		dataAdapter.notifyDataSetChanged();
	}

	public void refreshBranchButtons() {
		// Same rule as refreshProjectButtons, applied to the branch presetting buttons.
		buttonChangeInitialPresetting
				.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE
						: View.GONE);
		buttonChangePresetting
				.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE
						: View.GONE);
	}

	public void loadConfig() {
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (pref != null) {
		    try {
			    // Units are stored as strings and parsed as integers, with defaults "2" for
			    // pressure, "5" for flow and "0" for temperature. Each unit has its own try block,
			    // so a bad stored value leaves only that unit as project4000 had it.
			    String pressUnitStr = pref.getString("pressure_unit", "2");
			    int pressUnit = Integer.valueOf(pressUnitStr);
			    project4000.setPressureUnit(pressUnit);
		    } catch (Exception e) {
		    	// do nothing
		    }
		    try {
			    String flowUnitStr = pref.getString("flow_unit", "5");
			    int flowUnit = Integer.valueOf(flowUnitStr);
			    project4000.setFlowUnit(flowUnit);
			} catch (Exception e) {
		    	// do nothing
			}
		    try {
				String temperatureUnitStr = pref.getString("temperature_unit", "0");
				int temperatureUnit = Integer.valueOf(temperatureUnitStr);
			    project4000.setTemperatureUnit(temperatureUnit);
		    } catch (Exception e) {
		    	// do nothing
		    }
		    // Default names are the localized label plus "1"; for example, a project label of
		    // "Project" gives "Project1", and the file default ends in "1.proj". The recent file
		    // name defaults to an empty string, which makes onCreate start a new project.
		    defaultProjectName = pref.getString("project_name", getString(R.string.project) + "1");
			defaultBranchName = pref.getString("branch_name", getString(R.string.branch) + "1");
			defaultProjectFilename = pref.getString("project_filename", getString(R.string.file) + "1.proj");
			fileName = pref.getString("recent_project_filename", "");
		}
	}

	public void saveConfig() {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    // Only the recent file name is stored. commit writes synchronously, so the value is on
	    // disk before the next screen reads it.
	    SharedPreferences.Editor e = pref.edit();
	    if (e != null) {
			e.putString("recent_project_filename", fileName);
		    e.commit(); // Apply changes
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each case runs only on RESULT_OK with a non-null Intent, except balancing. Values are
		// read with the current value as the default, so a missing extra leaves the field as it
		// was. A successful edit sets isChanged and redraws the affected tab.
		switch (requestCode) {
		case MESSAGE_GO_CHANGE_INITIAL_PRESETTING:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("presetting",
							project4000.selectedBranchInitialPresettingValue());
					project4000.setSelectedBranchInitialPresettingValue(x);
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		case MESSAGE_GO_CHANGE_PRESETTING:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("presetting",
							project4000.selectedBranchPresettingValue());
					project4000.setSelectedBranchPresettingValue(x);
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		// An empty manufacturer or valve file leaves the branch unchanged. After a change, the
		// presetting buttons are refreshed because the new valve may or may not offer a
		// presetting.
		case MESSAGE_GO_SELECT_VALVE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String manufacturer = data.getStringExtra("manufacturer");
					String valveFileStr = data.getStringExtra("valve_file_str");
					if (!"".equals(manufacturer) && !"".equals(valveFileStr)) {
						project4000.setSelectedManufacturerAndValve(
								manufacturer, valveFileStr);
						project4000.isChanged = true;
						showBranch();
						refreshBranchButtons();
					}
				}
			}
			break;
		// Loads the chosen file and redraws everything, including button state and common-valve
		// visibility. It then records the file as recent in preferences. The boolean from
		// loadProject is not checked here.
		case MESSAGE_GO_SELECT_FILE_OPEN:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					fileName = data.getStringExtra("file_name");
					project4000.loadProject(fileName);
					showProject();
					refreshButtons();
					cmChangeCommonValve(getCurrentFocus());	// reset button visibility
					saveConfig();
				}
			}
			break;
		case MESSAGE_GO_CHANGE_REQUEST_FLOW:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The requested flow is written straight into the selected branch's field, not
					// through a setter as the other values are.
					project4000.selectedBranch().requestFlow = data.getDoubleExtra("flow", project4000.selectedBranchRequestedFlowValue());
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("pressure", project4000.selectedBranchDisposalPressureValue());
					project4000.setSelectedBranchDisposalPressureValue(x);
					// A measured disposal pressure or initial flow marks the branch
					// STATE_MEASURED. A real flow, below, marks it STATE_CHECKED instead.
					project4000.setSelectedBranchState(project4000.STATE_MEASURED);
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		case MESSAGE_GO_MEASURE_INITIAL_FLOW:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("flow", project4000.selectedBranchInitialFlowValue());
					project4000.setSelectedBranchInitialFlowValue(x);
					project4000.setSelectedBranchState(project4000.STATE_MEASURED);
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		case MESSAGE_GO_MEASURE_REAL_FLOW:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("flow", project4000.selectedBranchRealFlowValue());
					project4000.setSelectedBranchRealFlowValue(x);
					project4000.setSelectedBranchState(project4000.STATE_CHECKED);
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		case MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("presetting",
							project4000.mainValveInitialPresettingValue());
					project4000.setMainValveInitialPresettingValue(x);
					project4000.isChanged = true;
					showProject();
				}
			}
			break;
		case MESSAGE_GO_PROJECT_CHANGE_PRESETTING:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("presetting",
							project4000.mainValvePresettingValue());
					project4000.setMainValvePresettingValue(x);
					project4000.isChanged = true;
					showProject();
				}
			}
			break;
		case MESSAGE_GO_PROJECT_SELECT_VALVE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String manufacturer = data.getStringExtra("manufacturer");
					String valveFileStr = data.getStringExtra("valve_file_str");
					if (!"".equals(manufacturer) && !"".equals(valveFileStr)) {
						project4000.setMainValveManufacturerAndValve(
								manufacturer, valveFileStr);
						project4000.isChanged = true;
						showProject();
						refreshProjectButtons();
					}
				}
			}
			break;
		case MESSAGE_GO_PROJECT_BALANCING:
			// Runs for any result code and reloads the project from balanced.template. fileName is
			// not changed, so the screen and preferences keep the file name used before balancing.
			project4000.loadProject("balanced.template");
			showProject();
			showBranch();
			saveConfig();
			break;
		case MESSAGE_GO_PROJECT_RENAME:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String name = data.getStringExtra("name");
					// The new name sets both the display name and the target file, for example
					// "Plant" becomes Plant.proj. Clearing isNew lets a later plain save write
					// that file directly instead of opening save-as.
					project4000.name = name;
					fileName = name + ".proj";
					project4000.isChanged = true;
					project4000.isNew = false;
					showProject();
					saveConfig();
				}
			}
			break;
		case MESSAGE_GO_RENAME_BRANCH:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String name = data.getStringExtra("name");
					project4000.setSelectedBranchName(name);
					spinnerBranches = (Spinner) findViewById(R.id.spinnerBranches);
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		case MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("pressure", project4000.mainValveInputPressureValue());
					project4000.setMainValveInputPressureValue(x);
					// A measured input pressure marks the project STATE_MEASURED. The manual entry
					// under MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE uses STATE_ENTERED_MANUALY
					// instead.
					project4000.setState(project4000.STATE_MEASURED);
					project4000.isChanged = true;
					showProject();
				}
			}
			break;
		case MESSAGE_GO_PROJECT_SAVE_AS:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The entered name gets .proj only if it has no dot: "Plant" becomes
					// Plant.proj, while "Plant.v2" is kept as typed. The file is then saved before
					// any pending new or open flow goes on.
					fileName = data.getStringExtra("name");
					fileName = addExtension(fileName, ".proj");
					project4000.saveProject(fileName);
					// These are two plain ifs, not else-if. cmNewProjectNo leaves state at
					// STATE_ACTIVITY, through cmRenameNewProject, so the
					// open check below cannot also fire after it.
					if (state == STATE_NEW_PRJ) {
						cmNewProjectNo();
					}
					if (state == STATE_OPEN_PRJ) {
						cmOpenProjectNo();
					}
					showProject();
					saveConfig();
				}
			} else {
				// When the dialog is cancelled, a pending new or open flow goes on without saving,
				// so the unsaved changes are discarded.
				if (state == STATE_NEW_PRJ) {
					cmNewProjectNo();
				}
				if (state == STATE_OPEN_PRJ) {
					cmOpenProjectNo();
				}
			}
			break;
		case MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					double x = data.getDoubleExtra("pressure", project4000.mainValveInputPressureValue());
					project4000.setMainValveInputPressureValue(x);
					project4000.setState(project4000.STATE_ENTERED_MANUALY);
					project4000.isChanged = true;
					showProject();
				}
			}
			break;
		case MESSAGE_GO_ADD_BRANCH:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String branchName = data.getStringExtra("name");
					project4000.addBranch(branchName);
					// The new branch is selected at spinner position branchCount - 1; for example,
					// adding a third branch selects position 2.
					spinnerBranches.setSelection(project4000.branchCount - 1);
					project4000.isChanged = true;
					showBranch();
				}
			}
			break;
		}
		// Runs after every case, including cases that have just started another child activity
		// through cmNewProjectNo or cmOpenProjectNo.
		state = STATE_DONE;
	}

	/**
	 * Looks for a dot anywhere in the name, not only in a final suffix. For example, "a" with
	 * ".proj" gives "a.proj", while "a.b" is returned unchanged.
	 */
	String addExtension(String str, String extension) {
		String ret = str;
		if (str.lastIndexOf(".") == -1) {
			ret = ret + extension;
		}
		return ret;
	}

	/**
	 * Shares MESSAGE_GO_PROJECT_RENAME with cmRenameNewProject, so both results go through the
	 * handler that also replaces fileName.
	 */
	public void cmRenameProject(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, RenameAct.class);
		bundle.putString("caption", getString(R.string.rename_project));
		bundle.putString("caption2", getString(R.string.project_name));
		bundle.putString("name", project4000.name);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_PROJECT_RENAME);
	}

	/**
	 * Differs from cmRenameProject only in its caption. It is called right after a fresh project
	 * is created.
	 */
	public void cmRenameNewProject(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, RenameAct.class);
		bundle.putString("caption", getString(R.string.new_project));
		bundle.putString("caption2", getString(R.string.project_name));
		bundle.putString("name", project4000.name);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_PROJECT_RENAME);
	}
	
	/**
	 * RenameAct is pre-filled with the selected branch's name; the result renames that branch and
	 * refreshes the spinner through showBranch.
	 */
	public void cmRenameBranch(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, RenameAct.class);
		bundle.putString("caption", getString(R.string.rename_branch));
		bundle.putString("name", project4000.selectedBranchName());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_RENAME_BRANCH);
	}


	/**
	 * Passes the selected branch's current manufacturer, valve name and valve file so the picker
	 * can start from them. The result is handled under MESSAGE_GO_SELECT_VALVE.
	 */
	public void cmSelectValve(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SelectValveAct.class);
		bundle.putString("manufacturer", project4000.selectedBranch().manufacturer);
		bundle.putString("valve_name", project4000.selectedBranch().valveName());
		bundle.putString("valve_file_str", project4000.selectedBranch().valveFile);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_SELECT_VALVE);
	}

	/**
	 * Same as cmSelectValve but for the project's main valve, with its result under
	 * MESSAGE_GO_PROJECT_SELECT_VALVE.
	 */
	public void cmProjectSelectValve(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, SelectValveAct.class);
		bundle.putString("manufacturer", project4000.mainValve().manufacturer);
		bundle.putString("valve_name", project4000.mainValve().valveName());
		bundle.putString("valve_file_str", project4000.mainValve().valveFile);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_PROJECT_SELECT_VALVE);
	}

	/**
	 * Sends the current requested flow with the flow unit index; the result comes back in the flow
	 * extra.
	 */
	public void cmChangeRequestFlow(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangeRequestFlowAct.class);
		bundle.putDouble("flow", project4000.selectedBranchRequestedFlowValue());
    	bundle.putInt("flow_index", project4000.FlowUnit());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_CHANGE_REQUEST_FLOW);
	}

	/**
	 * MeasureAct serves all measurements. The measure extra picks pressure or flow, and caption2
	 * names the branch. Unlike the flow measurements, no presetting is passed here.
	 */
	public void cmMeasureDisposalPressure(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, MeasureAct.class);
		bundle.putString("caption", getString(R.string.disposal_pressure));
		bundle.putString("caption2", project4000.selectedBranchName());
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
		bundle.putString("valve_file", project4000.selectedBranchValveFileStr());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent,
				MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);
	}

	/**
	 * Measures the project's input pressure at the main valve. It passes the main valve's initial
	 * presetting along with its manufacturer and valve file.
	 */
	public void cmProjectMeasureInputPressure(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, MeasureAct.class);
		bundle.putString("caption", getString(R.string.input_pressure));
		bundle.putString("caption2", project4000.name);
		bundle.putString("measure", "pressure");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", project4000.mainValveManufacturerStr());
		bundle.putString("valve_file", project4000.mainValveValveFileStr());
		bundle.putDouble("presetting", project4000.mainValve().initialPresetting);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE);
	}

	/**
	 * Measures the initial flow with the branch's initial presetting. cmMeasureRealFlow differs
	 * only in passing the current presetting and in its request code.
	 */
	public void cmMeasureInitialFlow(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, MeasureAct.class);
		bundle.putString("caption", getString(R.string.initial_flow));
		bundle.putString("caption2", project4000.selectedBranchName());
		bundle.putString("measure", "flow");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
		bundle.putString("valve_file", project4000.selectedBranchValveFileStr());
		bundle.putDouble("presetting", project4000.selectedBranch().initialPresetting);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_MEASURE_INITIAL_FLOW);
	}

	public void cmMeasureRealFlow(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, MeasureAct.class);
		bundle.putString("caption", getString(R.string.real_flow));
		bundle.putString("caption2", project4000.selectedBranchName());
		bundle.putString("measure", "flow");
		bundle.putString("button_text", getString(R.string.save));
		bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
		bundle.putString("valve_file", project4000.selectedBranchValveFileStr());
		bundle.putDouble("presetting", project4000.selectedBranch().presetting);
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent, MESSAGE_GO_MEASURE_REAL_FLOW);
	}

	/**
	 * The picker gets the current initial presetting and the selected valve's minimum and maximum
	 * as bounds.
	 */
	public void cmChangeInitialPresetting(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangePresettingAct.class);
		bundle.putDouble("presetting", project4000.selectedBranchInitialPresettingValue());
		bundle.putDouble("min_presetting", project4000.selectedMinPresettingValue());
		bundle.putDouble("max_presetting", project4000.selectedMaxPresettingValue());
		bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
		bundle.putString("valve", project4000.selectedBranchValveName());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent,
				MESSAGE_GO_CHANGE_INITIAL_PRESETTING);
	}

	/**
	 * Same as cmChangeInitialPresetting, but the value and bounds come from the main valve and the
	 * result updates the project tab.
	 */
	public void cmProjectChangeInitialPresetting(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangePresettingAct.class);
		bundle.putDouble("presetting", project4000.mainValveInitialPresettingValue());
		bundle.putDouble("min_presetting", project4000.mainValveMinPresettingValue());
		bundle.putDouble("max_presetting", project4000.mainValveMaxPresettingValue());
		bundle.putString("manufacturer", project4000.mainValveManufacturerStr());
		bundle.putString("valve", project4000.mainValveValveName());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent,
				MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING);
	}

	/**
	 * Same bounds as the initial presetting, but for the branch's current presetting.
	 */
	public void cmChangePresetting(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangePresettingAct.class);
		bundle.putDouble("presetting", project4000.selectedBranchPresettingValue());
		bundle.putDouble("min_presetting", project4000.selectedMinPresettingValue());
		bundle.putDouble("max_presetting", project4000.selectedMaxPresettingValue());
		bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
		bundle.putString("valve", project4000.selectedBranchValveName());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent,
				MESSAGE_GO_CHANGE_PRESETTING);
	}

	/**
	 * Main-valve form of cmChangePresetting, handled under MESSAGE_GO_PROJECT_CHANGE_PRESETTING.
	 */
	public void cmProjectChangePresetting(View view) {
		state = STATE_ACTIVITY;
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(this, ChangePresettingAct.class);
		bundle.putDouble("presetting", project4000.mainValvePresettingValue());
		bundle.putDouble("min_presetting", project4000.mainValveMinPresettingValue());
		bundle.putDouble("max_presetting", project4000.mainValveMaxPresettingValue());
		bundle.putString("manufacturer", project4000.mainValveManufacturerStr());
		bundle.putString("valve", project4000.mainValveValveName());
		mIntent.putExtras(bundle);
		startActivityForResult(mIntent,
				MESSAGE_GO_PROJECT_CHANGE_PRESETTING);
	}

	public void cmChangeCommonValve(View view) {
		// Called as the check box handler and directly after loads and resets. The project is
		// marked changed only when the flag really differs, so a redraw that re-applies the same
		// value does not create an unsaved change.
		boolean checked = checkBoxCommonValve.isChecked();
		if (project4000.useMainValve != checked) project4000.isChanged = true;
		project4000.useMainValve = checked;
		// All main-valve buttons, captions and values follow the check box alone here and are
		// removed from layout when it is unchecked. Presetting availability is applied separately
		// by refreshProjectButtons.
		int showButtons = checked ? View.VISIBLE : View.GONE;
		buttonProjectChangeValve.setVisibility(showButtons);
		buttonProjectChangeInitialPresetting.setVisibility(showButtons);
		buttonProjectChangePresetting.setVisibility(showButtons);
		showButtons = checked ? View.VISIBLE : View.GONE;
		textProjectValveCaption.setVisibility(showButtons);
		textProjectInitialPresettingCaption.setVisibility(showButtons);
		textProjectPresettingCaption.setVisibility(showButtons);
		textProjectValve.setVisibility(showButtons);
		textProjectInitialPresetting.setVisibility(showButtons);
		textProjectPresetting.setVisibility(showButtons);
	}

	public void refreshButtons() {
		// The branch editing buttons are enabled only with at least one branch and a non-negative
		// selection. For example, branchCount 0 disables all eight.
		boolean enabled = (project4000.branchCount > 0) && (project4000.branchSelected >= 0);
		buttonChangeDate.setEnabled(enabled);
		buttonChangeValve.setEnabled(enabled);
		buttonChangeRequestedFlow.setEnabled(enabled);
		buttonMeasureDisposalPressure.setEnabled(enabled);
		buttonMeasureInitialFlow.setEnabled(enabled);
		buttonMeasureRealFlow.setEnabled(enabled);
		buttonChangeInitialPresetting.setEnabled(enabled);
		buttonChangePresetting.setEnabled(enabled);
	}

}
