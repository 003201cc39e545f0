/*
 * Balances the heating branches of a loaded Project4000. Valve resistances rv (1/Kv),
 * supply-segment resistances RS and branch-pipe resistances RL are kept in arrays indexed 0..max,
 * where index 0 is the common valve. A run (KompletniVypocet) first estimates RS and RL from the
 * initial flows and the closed-valve pressures. It then sweeps from the last branch back to the
 * first, picking each valve resistance so the branch gets its requested flow at a trial minimum
 * pressure, and raises that pressure until the sweep fits the input pressure. Finally each rv is
 * turned into a presetting and the project is saved; pressure drop follows dp = 0.1·(R·Q)², so Q =
 * sqrt(10·dp)/R.
 */
package cz.peltetix.android.PFM5000;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BalancingAct extends Activity {

	private static final int IDCANCEL = 0;
	private static final int IDYES    = 1;
	protected static final int IDNO    = 2;

	/**
	 * Arrays are sized MAX_VETVI + 1 so that branches 1..MAX_VETVI fit beside the common valve at
	 * index 0.
	 */
	public static final int MAX_VETVI = 60;

	public static final String PROJECT_FILENAME = "project_filename";
	public static final String PROJECT_BALANCED_FILENAME = "balanced.template";
	
	public static final int VSTAV_DEFAULT = 0;
	public static final int VSTAV_MINN = 1;
	public static final int VSTAV_MAXN = 2;
	public static final int VSTAV_MAXN_DECF = 6;

	private static final int STATE_NEW = 0;
	private static final int STATE_MEASURED = 1;
	private static final int STATE_BALANCED = 2;
	private static final int STATE_NOT_BALANCED = 3;
	private static final int STATE_CHECKED = 4;
	private static final int STATE_NOT_BALANCED_BIG = 5;
	private static final int STATE_NOT_BALANCED_LOW = 6;
	private static final int STATE_LOW_MINIMAL_P = 7;
	private static final int STATE_PROPORTIONAL_MEASURED = 8;

	/**
	 * These are the results of VypocetRV: RV_LOWFLOW makes KompletniVypocet raise tlak_min,
	 * RV_MAXPRESSURE triggers PlneOtevreniVetve, and the sweep treats RV_STAV3 (valve pinned at
	 * RVMax) like RV_OK.
	 */
	public static final int RV_OK = 0;
	public static final int RV_LOWFLOW = 1;	
	public static final int RV_MAXPRESSURE = 2;
	public static final int RV_STAV3 = 3;
	
	private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;

	/**
	 * MINTLAK is the starting trial pressure at the last branch, ZMENSENIRL shrinks each branch's
	 * total resistance by 3% before the sweep, and ZVYSENI is the share of a closed branch's flow
	 * assumed to move to the other branches.
	 */
	public static final double MINTLAK = 3000.0;
	public static final double ZMENSENIRL = 0.97;
	public static final double ZVYSENI    = 0.75;
	
	TextView textViewProjectName;
	TextView textViewStatus;

	Button buttonBasicBalancing;
	Button buttonMiddlePowerBalancing;
	
	String fileName1;
	String fileName2;
	
	Project4000 project;
	
	void ChangeBar(int procenta) {
	}
	
	void Message(String message) {
		textViewStatus.setText(message);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balancing);
		textViewProjectName = (TextView)findViewById(R.id.textViewProjectName);
		buttonBasicBalancing = (Button)findViewById(R.id.buttonBasicBalancing);
		buttonMiddlePowerBalancing = (Button)findViewById(R.id.buttonMiddlePowerBalancing);
		textViewStatus = (TextView)findViewById(R.id.textViewStatus);
		
		BalanceV = new Valve(this);
		TempV = new Valve(this);
		project = new Project4000(this);
		// Without a project file name the activity finishes at once, so the rest of the code can
		// rely on project being loaded.
		if(getIntent().hasExtra(PROJECT_FILENAME)) {
			fileName1 = getIntent().getStringExtra(PROJECT_FILENAME);
			project.loadProject(fileName1);
			textViewProjectName.setText(project.name);
			max = project.branchCount;
		}
		else finish();
	}
	
	/**
	 * asqrt returns 0 for negative arguments, so a pressure that falls below zero yields zero flow
	 * instead of NaN.
	 */
	double asqrt(double x) {
		return (x < 0) ? 0 : Math.sqrt(x);
	}

	double na2(double x) {
		return x * x;
	}

	/**
	 * Resistances combine as conductances in parallel (1/R adds) and as squares in series (R²
	 * adds), which matches dp = 0.1·(R·Q)²; for example SER(0.6, 0.8) = 1.0.
	 */
	double PAR(double x, double y) {
		return 1.0 / ((1.0 / x) + (1.0 / y));
	}

	double SER(double x, double y) {
		return asqrt(x * x + y * y);
	}

	/**
	 * SERMINUS removes a series part from a total; the value -1.0 flags y > x, and callers turn it
	 * into 0.
	 */
	double SERMINUS(double x, double y) {
		return (x < y) ? -1.0 : asqrt(x * x - y * y);
	}

	// Globalni promenne
	double KV;
	int max;
	double[] PStop = new double[MAX_VETVI + 1];  // tlak na ventilu pri uzavrene vetvi
	double[] QInit = new double[MAX_VETVI + 1];  // pocatecni hodnoty prutoku
	double[] QZad  = new double[MAX_VETVI + 1];  // pozadovane prutoky
	double[] RS = new double[MAX_VETVI + 1];
	double[] RL = new double[MAX_VETVI + 1];
	double[] RZA = new double[MAX_VETVI + 1];
	double[] Prutok_Vyp = new double[MAX_VETVI + 1];
	double[] Tlak_Vyp = new double[MAX_VETVI + 1];
	double[] RVMin = new double[MAX_VETVI + 1];
	double[] RVMax = new double[MAX_VETVI + 1];
	byte[] Vetev_Stav = new byte[MAX_VETVI + 1]; // stav vetve behem vypoctu
	Valve BalanceV = null; 
	Valve TempV = null; 

	int ret;
	double tlak_min;
	double QSum;
	double tlak_pro_spojeni;
	double Fnko;
	int stav;

	/**
	 * Recomputes node pressures and branch flows for the current resistances. The first loop works
	 * from the far end and builds RZA[i-1], the equivalent resistance of everything downstream of
	 * node i-1; RZA[max] = 1e30 acts as a closed end. RS values below 1% of the downstream
	 * resistance are then raised to that floor. The second loop starts from inputPressure through
	 * the common valve and walks down the line, taking each segment's flow from the pressure above
	 * it.
	 */
	void VypocetQ() {
		double qpom = 0.0, rmax = 0.0;
		RZA[max] = 1.0E30;
		// Pocitaci smycka
		for (int i = max;  i > 0; i--) {
			qpom = SER(project.branches[i].rv, RL[i]);
			if (i == max) rmax = SER(RS[max], qpom);
			qpom = PAR(qpom, RZA[i]);
			RZA[i-1] = SER(RS[i], qpom);
		}
		qpom = 0.01 * rmax;  // abychom se nedelili nulou
		if (RS[max] < qpom) RS[max] = qpom;
		for (int i = max - 1;  i > 0; i--) {
			qpom = 0.01 * RZA[i];  // aby se nedelilo nulou
			if (RS[i] < qpom) RS[i] = qpom;
		}
		qpom = asqrt(10 * project.inputPressure) / SER(RZA[0], project.branches[0].rv);
		Tlak_Vyp[0] = project.inputPressure - 0.1 * na2(project.branches[0].rv * qpom);
		// Rozpocitaci smycka
		for (int i = 1; i <= max; i++) {
			qpom = asqrt(10 * Tlak_Vyp[i-1]) / RZA[i-1];
			Tlak_Vyp[i] = Tlak_Vyp[i-1] - 0.1 * na2(RS[i] * qpom);
			Prutok_Vyp[i] = asqrt(10 * Tlak_Vyp[i]) / SER(project.branches[i].rv, RL[i]);
		}
	}

	void OpravaRp() {
		double opr;
		for (int i = max; i > 0; i--) {
			opr = Prutok_Vyp[i] / QInit[i];
			opr = 0.6 + 0.4 * opr;
			RL[i] = SERMINUS(SER(RL[i], project.branches[i].rv) * (opr), project.branches[i].rv);
			if (RL[i] == -1.0) RL[i] = 0.0;
		}
	}

	void OpravaRs() {
		double qzsum = 0.0;
		double qvsum = 0.0;
		double pomq = 0.0;
		for (int i = max; i > 0; i--) {
			qvsum += Prutok_Vyp[i];
			qzsum += QInit[i];
			pomq = qvsum / qzsum;
			if (pomq < 1.05 && pomq > 1.0) pomq = 1.05;
			if (pomq > 0.95 && pomq < 1.0) pomq = 0.95;
			RS[i] *= pomq;
		}
	}

	/**
	 * The common valve takes the remaining drop between inputPressure and node 0 at total flow.
	 * Clamping it to its range sets STATE_NOT_BALANCED.
	 */
	void VypocetRV0() {
		project.branches[0].rv = asqrt(10 * (project.inputPressure - Tlak_Vyp[0])) / QSum;
		if (project.branches[0].rv > RVMax[0]) {
			project.branches[0].rv = RVMax[0];
			project.state = STATE_NOT_BALANCED;
		}
		if (project.branches[0].rv < RVMin[0]) {
			project.branches[0].rv = RVMin[0];
			project.state = STATE_NOT_BALANCED;
		}
	}

	/**
	 * Sets the valve of branch vetev for its requested flow at Tlak_Vyp[vetev], adds the branch
	 * flow to QSum and computes the pressure one node upstream. It must be called for vetev = max,
	 * max-1, … in that order, with QSum reset at the start of each sweep.
	 */
	int VypocetRV(int vetev) {
		while (true) {
			// At the last branch the pressure is reset on each call to tlak_min plus the drop in
			// its pipe, so raising tlak_min lifts the whole sweep.
			if (vetev == max) { // aby nam to tam hrklo tlakem, kdyby se to zaseklo v 3000
				Tlak_Vyp[max] = tlak_min + 0.1 * na2(RL[max] * QZad[max]);
				if (Tlak_Vyp[max] > (1.01 * project.inputPressure)) return RV_MAXPRESSURE;
			}
			double rp1;
			switch (Vetev_Stav[vetev]) {
				case STATE_NEW:
				case STATE_NOT_BALANCED_LOW:
					// Example: Tlak_Vyp = 4000 and QZad = 200 give a total of sqrt(40000)/200 =
					// 1.0; with RL = 0.6 the valve gets SERMINUS(1.0, 0.6) = 0.8.
					rp1 = asqrt(10 * Tlak_Vyp[vetev]) / QZad[vetev];
					rp1 = SERMINUS(rp1, RL[vetev]);
					if (rp1 < RVMin[vetev]) return RV_LOWFLOW;
					else if (rp1 > RVMax[vetev]) {
						project.branches[vetev].rv = RVMax[vetev];       // zvetsuje se tlak!!
						Vetev_Stav[vetev] = STATE_MEASURED;
						// nechame to znovu projet, jinak by se nastavovaly prilis male tlaky
						continue;
					} else {
						project.branches[vetev].rv = rp1;
						Prutok_Vyp[vetev] = QZad[vetev];
					}
					break;
				case STATE_MEASURED:
				case STATE_BALANCED:
					// States with a fixed rv take whatever flow the pressure drives through it.
					rp1 = SER(project.branches[vetev].rv, RL[vetev]);
					Prutok_Vyp[vetev] = asqrt(10 * Tlak_Vyp[vetev]) / rp1;
					break;
			}
			QSum += Prutok_Vyp[vetev];
			// Segment RS[vetev] carries the summed flow of this branch and all downstream
			// branches.
			Tlak_Vyp[vetev-1] = Tlak_Vyp[vetev] + 0.1 * na2(RS[vetev] * QSum);
			// The last LOWFLOW test is the same as the valve drop 0.1·(rv·QZad)² being below 3000.
			return (Tlak_Vyp[vetev-1] > (1.01 * project.inputPressure)) ? RV_MAXPRESSURE :
				(Vetev_Stav[vetev] == STATE_MEASURED) ? RV_STAV3 :
				(Vetev_Stav[vetev] == STATE_NEW && project.branches[vetev].rv * QZad[vetev] < asqrt(30000)) ? RV_LOWFLOW : RV_OK;
		}
	}

	/**
	 * Finds by bisection the presetting n whose Kv matches Kv_Vyp, assuming Kv grows with n. It
	 * returns false without searching when Kv_Vyp lies outside [Kv(nMin), Kv(nMax)] by more than
	 * PRESAH. The 21 steps halve delta from 64 down to 128/2^21 ≈ 6.1e-5, and a step that would
	 * pass nMax or gives Kv ≥ target is taken back. VypocetPredn reads the presetting from
	 * BalanceV.n afterward.
	 */
	boolean VypocetNzKv(double Kv_Vyp)
	{
		double Nastav = 0, delta = 128.0;
		final double PRESAH = 0.00001;
		BalanceV.n = BalanceV.nMax; BalanceV.calculateKv();
		if (BalanceV.kvs + PRESAH < Kv_Vyp) return false;
		BalanceV.n = BalanceV.nMin; BalanceV.calculateKv();
		if (BalanceV.kvs - PRESAH > Kv_Vyp) return false;
		for(int it = 0; it < 21; it++)
		{
			delta = delta / 2;
			Nastav += delta;
			if (Nastav > BalanceV.nMax) Nastav -= delta;
			else if (Nastav < BalanceV.nMin) continue;
			else
			{
				BalanceV.n = Nastav; BalanceV.calculateKv();
				if (BalanceV.kvs >= Kv_Vyp) Nastav -= delta;
			}
		}
		return true;
	}

	boolean bezSpolVent;
	
	/**
	 * Converts each rv into a presetting for its valve, marks the branch BALANCED or NOT_BALANCED
	 * and returns how many failed; without a common valve, branch 0 is skipped.
	 */
	int VypocetPredn() {
		int pocet_nev = 0;
		int prvni;
		if (bezSpolVent) prvni = 1;
		else prvni = 0;       // vetev 0 == spolecny ventil
		for (int i = prvni; i <= max; i++) {
			BalanceV.manufacturerStr = project.branches[i].manufacturer;
			BalanceV.valveFileStr = project.branches[i].valveFile;
			BalanceV.loadValve();

			// rv is floored at 1e-5 so that 1/rv stays finite.
			if (project.branches[i].rv <= 0.0) project.branches[i].rv = 0.00001;
			if (VypocetNzKv(1.0 / project.branches[i].rv))
				project.branches[i].state =STATE_BALANCED;
			else {
				project.branches[i].state = STATE_NOT_BALANCED;
				pocet_nev++;
			}
			project.branches[i].presetting = BalanceV.n;
		}
		return pocet_nev;
	}

	/**
	 * Runs when the sweep overshoots the input pressure and picks the branch with the largest
	 * requested flow, where the highest index wins ties. A NEW branch is opened fully (rv = RVMin)
	 * and fixed. A fixed branch whose flow already exceeds its request is marked NOT_BALANCED_LOW
	 * so it is recomputed for that request; otherwise its request is cut by 5%.
	 */
	void PlneOtevreniVetve() {
		double pom = 0.0;
		int j = 255;
		for (int i = max; i > 0; i--) {
			if (QZad[i] > pom) {
				pom = QZad[i];
				j = i;
			}
		}
		if (Vetev_Stav[j] != STATE_NOT_BALANCED_LOW) {
			if (Vetev_Stav[j] == STATE_NEW) {
				project.branches[j].rv = RVMin[j];
				Vetev_Stav[j] = STATE_BALANCED;
			} else if (Vetev_Stav[j] == STATE_BALANCED) {
				if (QZad[j] < Prutok_Vyp[j]) {
					Vetev_Stav[j] = STATE_NOT_BALANCED_LOW;
				} else {
					QZad[j] *= (1 - 0.05);
				}
			}
		}
	}
	
	/**
	 * Runs one full balancing of the loaded project and writes rv, presetting and state into it;
	 * nazev is used only in the status message. The steps run in a fixed order because each one
	 * reads arrays filled by the one before: valve rv from the initial presettings, RVMin/RVMax,
	 * RS/RL estimation, VypocetQ, RL reduction, then the iterative sweep and the presetting
	 * search. The sweep gives up after MAX_ITERACI outer passes and reports that it did.
	 */
	int KompletniVypocet(String nazev) {
		final int MAX_ITERACI = 10000;
		int poc_iteraci = 0;
		int pocet_nevyv;
		bezSpolVent = !project.useMainValve;
		max = project.branchCount;	// of the project loaded last
		ChangeBar(10);

		project.branches[0].presetting = project.branches[0].initialPresetting;
		BalanceV.manufacturerStr = project.branches[0].manufacturer;
		BalanceV.valveFileStr = project.branches[0].valveFile;
		BalanceV.loadValve();
		project.branches[0].vypocetRVN(BalanceV, bezSpolVent, project.useMainValve);
		for (int i = 1; i <= max; i++) {
			QInit[i] = project.branches[i].initialFlow;
			PStop[i] = project.branches[i].closedPressure;
			QZad[i] = project.branches[i].requestFlow;
			project.branches[i].presetting = project.branches[i].initialPresetting;
			BalanceV.manufacturerStr = project.branches[i].manufacturer;
			BalanceV.valveFileStr = project.branches[i].valveFile;
			BalanceV.loadValve();
			project.branches[i].vypocetRVN(BalanceV, false, project.useMainValve);
		}
		ChangeBar(20);

		VypocetRVMaxaRVmin();
		ChangeBar(30);
		VypocetRsaRl();
		ChangeBar(40);
		VypocetQ();
		ChangeBar(50);

		// Example: rv = 0.8 and RL = 0.6 give a total of 1.0; scaled by 0.97² this becomes 0.9409,
		// and minus 0.64 it leaves RL ≈ 0.549. If rv alone exceeds the reduced total, RL falls
		// back to 1% of the original total.
		for (int i = max; i > 0; i--) {
			double pom,rp;
			pom = na2(project.branches[i].rv) + na2(RL[i]);
			rp  = pom;
			pom = pom * ZMENSENIRL * ZMENSENIRL;
			pom -= na2(project.branches[i].rv);
			RL[i] = asqrt(pom);
			if (RL[i] == 0.0) RL[i] = 0.01 * asqrt(rp); // minimum 1% celkoveho Rp z Pst
		}
		ChangeBar(60);
		// Vetev_Stav is reset only here, so states set during earlier passes of the sweep persist
		// while tlak_min changes.
		for (int i = 0; i <= max; i++) {
			Vetev_Stav[i] = STATE_NEW;
			Tlak_Vyp[i] = 0.0;
			Prutok_Vyp[i] = 0.0;
		}
		ChangeBar(70);
		tlak_min = MINTLAK;
		boolean vypocetVyv = true;
		while (vypocetVyv) {
			poc_iteraci++;
			QSum = 0.0;
			// One pass walks from the last branch to branch 1, and reaching branch 1 ends the
			// sweep. A low flow anywhere instead raises tlak_min by 2% and starts a new pass.
			int i = max;
			while (i > 0) {
				if (poc_iteraci >= MAX_ITERACI) {
					vypocetVyv = false;
					break;
				}
				int retRv = VypocetRV(i);
				if (retRv == RV_LOWFLOW) {  // zase to zdvihnem
					tlak_min = tlak_min * 1.02;
					break;
				} else if (i == 1) {
					vypocetVyv = false;
					break;
				}
				if (retRv == RV_MAXPRESSURE && Vetev_Stav[i] != STATE_NOT_BALANCED_LOW) {
					PlneOtevreniVetve();
					// If PlneOtevreniVetve has just marked branch i NOT_BALANCED_LOW, its flow is
					// removed from QSum and the same index is recomputed. Otherwise tlak_min
					// returns to MINTLAK and the pass restarts.
					if (Vetev_Stav[i] == STATE_NOT_BALANCED_LOW) {
						// vetev se prepocita znovu
						QSum -= Prutok_Vyp[i];
						continue;
					} else {
						tlak_min = MINTLAK;
						break;
					}
				}
				i--;
			}
			if (!vypocetVyv) {
				ChangeBar(80);
				// projist vypocet RV a nastavit tlak ve spoj s tlakem z drive mereneho
				if (tlak_pro_spojeni > Tlak_Vyp[0]) {
					tlak_min = tlak_min * 1.02;
					if (poc_iteraci < MAX_ITERACI) {
						vypocetVyv = true;
						continue;
					}
				}
				// Without a common valve, node 0 must reach inputPressure on its own; with one,
				// VypocetRV0 lets the common valve take up the difference.
				if (bezSpolVent) {
					if (Tlak_Vyp[0] < project.inputPressure) {
						tlak_min = tlak_min * 1.02;
						if (poc_iteraci < MAX_ITERACI) {
							vypocetVyv = true;
							continue;
						}
					}
				} else {
					VypocetRV0();
				}
			}
		}
		ChangeBar(90);
		pocet_nevyv = VypocetPredn();
		if (pocet_nevyv == 0) project.state = STATE_BALANCED;
		else project.state = STATE_NOT_BALANCED;
		ChangeBar(100);
		// Hitting the iteration limit overrides whatever state the presetting search set with
		// NOT_BALANCED.
		if (poc_iteraci >= MAX_ITERACI) {
			project.state = STATE_NOT_BALANCED;
			Message(getString(R.string.balancing_project) + ":\n - " +
				nazev + "\n" + getString(R.string.error_max_iteration));
		}
		else
			Message(getString(R.string.balancing_project) + ":\n - " +
				nazev + "\n" + getString(R.string.done) + ".\n" +
				getString(R.string.count_of_balanced_branches) + ":\n" +
				Integer.toString(project.branchCount - pocet_nevyv) + " / " + Integer.toString(project.branchCount));
		return 0;
	}
	
	public void cmBasicBalancing(View view) {
		EnableBtn(false);
		// tlak_pro_spojeni is zeroed so that no coupling pressure carries over from an earlier
		// two-project run.
		tlak_pro_spojeni = 0.0;
		KompletniVypocet(project.name);
		project.saveProject(PROJECT_BALANCED_FILENAME);
		EnableBtn(true);
	}
	
	void EnableBtn(boolean enable) {
		buttonBasicBalancing.setEnabled(enable);
		buttonMiddlePowerBalancing.setEnabled(enable);
	}
	
	/**
	 * The file chooser returns the second project's path as "file_name"; a cancelled or empty
	 * result does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
	    case MESSAGE_GO_SELECT_FILE_OPEN:
	        if(resultCode == RESULT_OK && data != null) {
	            fileName2 = data.getStringExtra("file_name");
	            cmMiddlePowerBalancing2();
	        }
	        break;
	    }
	}
	
	public void cmMiddlePowerBalancing(View view) {
		Intent openDlg1 = new Intent(getBaseContext(), FileDialogAct.class);
		openDlg1.putExtra("default_path", project.defaultPath());
		openDlg1.putExtra("caption", getString(R.string.open_second_project));
		openDlg1.putExtra("filter", "*.proj");
		startActivityForResult(openDlg1, MESSAGE_GO_SELECT_FILE_OPEN);
	}

	/**
	 * Balances two projects fed from a shared point. Each is first balanced alone and saved, and
	 * then the one with the lower node-0 pressure is reloaded and balanced again with
	 * tlak_pro_spojeni set to the other's pressure. For example, tlak1 = 9000 and tlak2 = 12000
	 * rerun project 1 with 12000. Each save must come before the next load, because project holds
	 * only one project at a time.
	 */
	public void cmMiddlePowerBalancing2() {
		if (fileName1.equals(fileName2))
			Message(getString(R.string.select_two_different_projects));
		else {
			EnableBtn(false);
			tlak_pro_spojeni = 0.0;
			String name1 = project.name;
			KompletniVypocet(name1);
			double tlak1 = Tlak_Vyp[0];
			project.saveProject(fileName1);
			project.loadProject(fileName2);
			tlak_pro_spojeni = 0.0;
			String name2 = project.name;
			KompletniVypocet(name2);
			double tlak2 = Tlak_Vyp[0];
			project.saveProject(fileName2);
			if (tlak1 < tlak2) {
				project.loadProject(fileName1);
				tlak_pro_spojeni = tlak2;
				KompletniVypocet(name1);
				project.saveProject(fileName1);
			} else {
				project.loadProject(fileName2);
				tlak_pro_spojeni = tlak1;
				KompletniVypocet(name2);
				project.saveProject(fileName2);
			}
			String s = getString(R.string.binding_projects) + ":\n";
			s += " - " + name1 + "\n";
			s += " - " + name2 + "\n";
			s += getString(R.string.done) + ".";
			Message(s);
			EnableBtn(true);
		}
	}

	/**
	 * For each valve, RVMin comes from the setting with the larger Kv, which is nMax for ordinary
	 * valves; for type 7 the two settings swap roles.
	 */
	void VypocetRVMaxaRVmin() {
		for (int i = 0; i <= max; i++) {
			TempV.manufacturerStr = project.branches[i].manufacturer;
			TempV.valveFileStr = project.branches[i].valveFile;
			TempV.loadValve();

			// ventil typu 7 ma opacnou zavislost Kv na nastaveni
			TempV.n = TempV.nMax;
			TempV.calculateKv();
			if (TempV.type == 7) {
				RVMax[i] = 1.0/TempV.kv;
			} else {
				RVMin[i] = 1.0/TempV.kv;
			}
			TempV.n = TempV.nMin;
			TempV.calculateKv();
			if (TempV.type == 7) {
				RVMin[i] = 1.0/TempV.kv;
			} else {
				RVMax[i] = 1.0/TempV.kv;
			}
		}
	}

	/**
	 * Estimates resistances from two measurements per branch. For branch i, 75% of its initial
	 * flow is assumed to spread over the other branches in proportion to their flows while it is
	 * closed. For example, QInit[i] = 100 with 400 elsewhere raises each other flow by 75/400 =
	 * 18.75% and gives qsum1 = 475. The drop from inputPressure to PStop[i] then fixes RS[i]. The
	 * second loop walks the line at initial flows, caps each node pressure at PStop[i] and gives
	 * RL[i] the branch resistance the valve does not take.
	 */
	void VypocetRsaRl() {
		double qsum = 0.0;
		double pom;
		for (int i = 1; i <= max; i++) qsum += QInit[i];
		double tlakzars, qminusi, dqinit, qsum1;
		double procvetve;
		for (int i = 1; i <= max; i++) {
			qminusi = qsum - QInit[i]; 
			dqinit = QInit[i] * ZVYSENI;
			qsum1 = qminusi + dqinit;
			procvetve = dqinit / qminusi;
			if (i == max) Prutok_Vyp[max] = 0.0;
			else Prutok_Vyp[max] = QInit[max] * (1.0 + procvetve);
			// Here Prutok_Vyp[j] holds the flow through segment j, summed from the far end, with
			// branch i shut.
			for (int j = max - 1; j > 0; j--) {
				if (j == i) Prutok_Vyp[j] = 0.0;
				else Prutok_Vyp[j] = QInit[j] * (1.0 + procvetve);
				Prutok_Vyp[j] += Prutok_Vyp[j+1];
			}
			pom = 0.1 * na2(project.branches[0].rv * Prutok_Vyp[1]);
			tlakzars = project.inputPressure - pom;
			if (i != 1) {
				for (int j = 1; j < i; j++) {
					pom = 0.1 * na2(RS[j] * Prutok_Vyp[j]);
					tlakzars -= pom;
				}
			}
			// If the estimated pressure is already at or below PStop[i], RS[i] gets a small fixed
			// 1e-3 instead.
			if (tlakzars <= PStop[i]) {
				RS[i] = 1.0E-3;
			} else {
				RS[i] = asqrt(10 * (tlakzars - PStop[i])) / qsum1;
			}
		}
		tlakzars = project.inputPressure - 0.1 * na2(project.branches[0].rv * qsum);
		for (int i = 1; i <= max; i++) {
			tlakzars -= 0.1 * na2(RS[i] * qsum);
			if (tlakzars > PStop[i]) tlakzars = PStop[i];
			pom = asqrt(10 * tlakzars) / QInit[i];
			RL[i] = SERMINUS(pom, project.branches[i].rv);
			if (RL[i] == -1.0) RL[i] = 0.0;
			// qsum now becomes the flow through the next segment.
			qsum = qsum - QInit[i]; 
		}
	}

}
