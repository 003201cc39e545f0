/*
 * Holds one balancing project in memory and reads and writes it as a UTF-16 XML file under the
 * app's Projects folder on external storage. The main valve sits in slot 0 of a fixed array of
 * Branch4000 objects and the branches follow in slots 1 to branchCount, alongside project-level
 * name, state, input pressure and flags. The single index branchSelected decides which slot every
 * selectedBranch getter and setter touches, and listBranchNames mirrors the names of slots 1 to
 * branchCount in order. Shared Pressure, Flow and Valve objects turn stored numbers into display
 * strings, so a valve must be loaded (selectBranch, selectProject, loadSelectedBranchValve) before
 * its presetting strings or limits are read. Adding, moving and deleting branches set isChanged,
 * the pressure and flow setters stamp a date, and a successful save or load clears isChanged and
 * isNew.
 */
package cz.peltetix.android.PFM5000;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Project4000 {
	/**
	 * Used to build the unit helpers and to read the status names and the app name from resources.
	 */
	Context context;
	public String name;
	/**
	 * Application name from resources; it is both the storage folder name and the Device text
	 * written by saveProject.
	 */
	public String DEVICE;
	/**
	 * Device text read back from a loaded file; only loadProject sets it and no path is built from
	 * it.
	 */
	public String device;
	/**
	 * Version text read back by loadProject; saving writes VERSION instead.
	 */
	public String version;
	/**
	 * One of the STATE_ codes; stateStr turns codes 0 to 9 into a resource name.
	 */
	public int state;
	public String lastChange;
	/**
	 * Number of real branches in slots 1 to branchCount; slot 0, the main valve, is not counted.
	 */
	public int branchCount;
	public double inputPressure;
	public boolean useMainValve;
	public boolean isChanged;
	/**
	 * True from newProject until the project is saved or loaded.
	 */
	public boolean isNew;
	/**
	 * Index into branches, not into listBranchNames: 0 is the main-valve slot and the value before
	 * any selection, 1 to branchCount is a branch, and -1 follows loading a project with no
	 * branches, where selectedBranch() is out of bounds.
	 */
	public int branchSelected;
	public Branch4000 [] branches;
	/**
	 * Names of branches[1] to branches[branchCount] in order, so list index i matches slot i+1.
	 */
	public List<String> listBranchNames;
	//-------------------------------
	public final int STATE_NEW = 0;
	/**
	 * These codes double as indexes into the project_status_list array, so their order must match
	 * it.
	 */
	public final int STATE_MEASURED = 1;
	public final int STATE_BALANCED = 2;
	public final int STATE_NOT_BALANCED = 3;
	public final int STATE_CHECKED = 4;
	public final int STATE_NOT_BALANCED_BIG = 5;
	public final int STATE_NOT_BALANCED_LOW = 6;
	public final int STATE_LOW_MINIMAL_P = 7;
	public final int STATE_PROPORTIONAL_MEASURED = 8;
	public final int STATE_ENTERED_MANUALY = 9;
	//-------------------------------
	public final int MAXBRANCHES = 100;
	/**
	 * Written as the Version element on every save.
	 */
	public final String VERSION ="1.0";
	/**
	 * Shared converters: getters put a stored number into value and read back the formatted
	 * string, so each call overwrites what the previous one left.
	 */
	Pressure pressure = null;
	Flow flow = null;
	Temperature temperature = null;
	/**
	 * One Valve for the whole project, reloaded whenever a branch or the main valve is selected;
	 * its n, nMin and nMax describe whichever valve was loaded last.
	 */
	Valve valve = null;
	private String [] stateArray;

	Project4000(Context context)
	{
		super();
		listBranchNames = new ArrayList<String>();
		this.context = context;
		pressure = new Pressure(context);
		flow = new Flow(context);
		temperature = new Temperature (context);
		valve = new Valve(context);
		lastChange = "";
		// MAXBRANCHES+1 slots let index 0 hold the main valve and 1 to 100 the branches; every
		// slot starts with an object.
		branches = new Branch4000[MAXBRANCHES+1];
		this.branchCount = 0;
		for(int i=0;i<(MAXBRANCHES+1);i++)
		{
			branches[i] = new Branch4000();

		}
		branches[0].lastChange= lastChange;
		// CZ: Naètení názvù stavù projektu EN: Load names of project status
		stateArray = context.getResources().getStringArray(R.array.project_status_list);
		DEVICE = this.context.getString(R.string.app_name);
	}

	//---------------------------------------------------------------------------------------------
	void selectBranch(int index)
	{
		// index is a 0-based position in listBranchNames, so index 0 selects slot 1; anything
		// outside 0 to branchCount-1 leaves the selection and the valve untouched.
		if((index>=0)&&(index<this.branchCount))
		{
			this.branchSelected = index + 1;
			//--------------- CZ: pøeèteni kohoutu pro vìtev
			this.valve.manufacturerStr = this.branches[this.branchSelected].manufacturer;
			this.valve.valveFileStr = this.branches[this.branchSelected].valveFile;
			this.valve.loadValve();
			this.valve.n = this.selectedBranch().presetting;
			valve.checkN();
			this.selectedBranch().presetting = valve.n;
			this.valve.n = this.selectedBranch().initialPresetting;
			valve.checkN();
			this.selectedBranch().initialPresetting = valve.n;
		}
	}
	//---------------------------------------------------------------------------------------------
	void selectBranch()
	{
		//--------------- CZ: pøeèteni kohoutu pro vìtev
		this.valve.manufacturerStr = this.branches[this.branchSelected].manufacturer;
		this.valve.valveFileStr = this.branches[this.branchSelected].valveFile;
		this.valve.loadValve();
		this.valve.n = this.selectedBranch().presetting;
		valve.checkN();
		this.selectedBranch().presetting = valve.n;
		this.valve.n = this.selectedBranch().initialPresetting;
		valve.checkN();
		this.selectedBranch().initialPresetting = valve.n;
	}
	//---------------------------------------------------------------------------------------------
	void selectProject()
	{
		//--------------- CZ: pøeèteni kohoutu pro projekt
		this.valve.manufacturerStr = this.mainValve().manufacturer;
		this.valve.valveFileStr = this.mainValve().valveFile;
		this.valve.loadValve();
		this.valve.n = this.mainValve().presetting;
		valve.checkN();
		this.mainValve().presetting = valve.n;
		this.valve.n = this.mainValve().initialPresetting;
		valve.checkN();
		this.mainValve().initialPresetting = valve.n;
	}	
	//---------------------------------------------------------------------------------------------
	Branch4000 selectedBranch()
	{
		// Throws ArrayIndexOutOfBoundsException while branchSelected is -1.
		return branches[this.branchSelected];
	}
	//---------------------------------------------------------------------------------------------
	boolean saveProject(String fileName )
	{
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Same folder loadProject and defaultPath use; the folder is not created here, so if it is
		// missing FileOutputStream throws and false is returned.
		String xmlStr= folder+"/"+this.DEVICE+"/Projects/"+fileName;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlSerializer xs = factory.newSerializer();

			// Indentation puts whitespace text after every start tag that has child elements;
			// loadProject relies on that text to notice Branches and Branch.
			xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			File file = new File(xmlStr);
			FileOutputStream fs = new FileOutputStream(file);
			// UTF-16 must match the encoding loadProject passes to setInput.
			xs.setOutput(fs, "UTF-16");
			xs.startDocument("UTF-16", true);
			xs.startTag("",  "Project"); // ROOT
			xs.startTag("",  "Device");
			xs.text(this.DEVICE);
			xs.endTag("",  "Device");
			xs.startTag("",  "Version");
			xs.text(this.VERSION);
			xs.endTag("",  "Version");
			xs.startTag("",  "Name");
			xs.text(this.name);
			xs.endTag("",  "Name");
			xs.startTag("",  "State");
			xs.text(Integer.toString(this.state));
			xs.endTag("",  "State");
			xs.startTag("",  "Branch_Count");
			xs.text(Integer.toString(this.branchCount));
			xs.endTag("",  "Branch_Count");
			xs.startTag("",  "Input_Pressure");
			// Double.toString always writes a dot; the loader also accepts a comma.
			xs.text(Double.toString(this.inputPressure));
			xs.endTag("",  "Input_Pressure");
			xs.startTag("",  "Use_Main_Valve");
			// Stored as 1 or 0; loadProject treats any value above 0 as true.
			xs.text(Integer.toString(((this.useMainValve)?1:0)));
			xs.endTag("",  "Use_Main_Valve");
			// CZ: ukládáme hlavièky vìtví  EN: saving branches heads
			xs.startTag("",  "Branches");
			// Runs to branchCount inclusive, so slot 0 is written as the first Branch element; 3
			// branches give four Branch elements.
			for(int i=0;i<this.branchCount+1;i++)
			{
				xs.startTag("",  "Branch");
				xs.startTag("",  "Name");
				xs.text(this.branches[i].name);
				xs.endTag("",  "Name");
				xs.startTag("",  "Date");
				xs.text(this.branches[i].lastChange);
				xs.endTag("",  "Date");
				xs.startTag("",  "Manufacturer");
				xs.text(this.branches[i].manufacturer);
				xs.endTag("",  "Manufacturer");
				xs.startTag("",  "Valve");
				xs.text(this.branches[i].valveFile);
				xs.endTag("",  "Valve");
				xs.startTag("",  "Request_Flow");
				xs.text(Double.toString(this.branches[i].requestFlow));
				xs.endTag("",  "Request_Flow");
				xs.startTag("",  "Close_Pressure");
				xs.text(Double.toString(this.branches[i].closedPressure));
				xs.endTag("",  "Close_Pressure");
				xs.startTag("",  "Init_Presetting");
				xs.text(Double.toString(this.branches[i].initialPresetting));
				xs.endTag("",  "Init_Presetting");
				xs.startTag("",  "Init_Flow");
				xs.text(Double.toString(this.branches[i].initialFlow));
				xs.endTag("",  "Init_Flow");
				xs.startTag("",  "Presetting");
				xs.text(Double.toString(this.branches[i].presetting));
				xs.endTag("",  "Presetting");
				xs.startTag("",  "Flow");
				xs.text(Double.toString(this.branches[i].flow));
				xs.endTag("",  "Flow");
				xs.startTag("",  "State");
				xs.text(Integer.toString(this.branches[i].state));
				xs.endTag("",  "State");
				xs.endTag("",  "Branch");
			}
			xs.endTag("",  "Branches");
			xs.endTag("",  "Project");
			xs.endDocument();
			fs.close();
			// Flags are cleared only after the whole file is written; on any exception they keep
			// their values and false is returned.
			this.isChanged = false;
			this.isNew = false;
		}
		catch (Exception e) 
		{
			return false;
		} 
		return true;
	}
	//---------------------------------------------------------------------------------------------
	String defaultPath()
	{
	  String folder = Environment.getExternalStorageDirectory().getAbsolutePath();
	  // Same folder saveProject and loadProject use, with a trailing slash so a file name can be
	  // appended.
	  String xmlStr= folder+"/"+this.DEVICE+"/Projects/";
	  return xmlStr;
	}
	//---------------------------------------------------------------------------------------------
	boolean loadProject(String fileName)
	{
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath();
		String xmlStr= folder+"/"+this.DEVICE+"/Projects/"+ fileName;
		
		// Turns true at the Branches element and stays true, so later Name and State tags are read
		// as branch fields rather than project fields.
		boolean branches = false;
		String item = "";
		// Holds the name of the last start tag; end tags do not reset it, so whitespace after a
		// closing tag arrives under that tag and is dropped by the length check below.
		String tag = "";
		XmlPullParser xpp;
		// Starts at -1 so the first Branch element, the main valve, lands in slot 0.
		int branch = -1; // CZ: pripravime pocitadlo vetvi  EN: initialisation of counter branches
		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			xpp = factory.newPullParser();
			File file = new File(xmlStr);
			file.exists();
			FileInputStream fis = new FileInputStream(file);
			xpp.setInput(fis, "UTF-16");
			int eventType = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
			  // next() reports the whitespace between elements as TEXT, which the Branches and
			  // Branch checks below depend on.
			  eventType = xpp.next();
			  if (eventType == XmlPullParser.START_TAG) 
			  {
					tag = xpp.getName().trim();
					Log.d(this.toString(),"Tag: "+tag);
			  }
			  if (eventType == XmlPullParser.TEXT) 
			  {
			    item = xpp.getText().trim();
			    // Branches and Branch hold only child elements, so the text seen under them is the
			    // indentation before their first child; it switches to branch mode, or advances
			    // the slot counter once per Branch element.
			    if(tag.equals("Branches"))
				  {
					  branches=true;
					  continue;
				  }
				  if(tag.equals("Branch"))
				  {
					  // Allows at most 101 Branch elements: once slot 100 is filled, another
					  // Branch closes the stream and fails the whole load.
					  if(branch>=MAXBRANCHES)
					  {
						  fis.close();
						  return false;
					  }
					  branch++;
					  continue;
				  }
				  // Empty or whitespace-only text is skipped, so an element with no value leaves
				  // the field with whatever it held before loading.
				  if(item.length()>0)
					{
					  Log.d(this.toString(),"Parse Text "+item);
						if(branches==false)
						{
							if(tag.equals("Device"))
					    {
								this.device =  item;
					    }
							else if(tag.equals("Version"))
							{
								this.version= item;
							}
							else if(tag.equals("Name"))
							{
								this.name = item;
							}
							else if(tag.equals("State"))
							{
								// Integer.valueOf and Double.valueOf throw NumberFormatException
								// on non-numeric text; only IOException and XmlPullParserException
								// are caught below, so it propagates out of the method.
								this.state =  Integer.valueOf(item);
							}
							else if(tag.equals("Branch_Count"))
							{
								this.branchCount =  Integer.valueOf(item);
							}
							else if(tag.equals("Input_Pressure"))
							{
								// The comma is swapped for a dot so values written with a comma as
								// decimal separator still parse.
								this.inputPressure = Double.valueOf(item.replace(',', '.'));
							}
							else if(tag.equals("Use_Main_Valve"))
							{
								this.useMainValve = (Integer.valueOf(item)>0);
							}
						}
						else if(branch>=0) // branches == true
						{
							if(tag.equals("Name"))
							{
								this.branches[branch].name = item;
							}
							else if(tag.equals("Date"))
							{
								this.branches[branch].lastChange = item;
							}
							else if(tag.equals("Manufacturer"))
							{
								this.branches[branch].manufacturer = item;
							}
							else if(tag.equals("Valve"))
							{
								this.branches[branch].valveFile = item;
							}
							else if(tag.equals("Request_Flow"))
							{
								item = item.replace(',', '.');
								this.branches[branch].requestFlow = Double.valueOf(item);
							}
							else if(tag.equals("Close_Pressure"))
							{
								item = item.replace(',', '.');
								this.branches[branch].closedPressure = Double.valueOf(item);
							}
							else if(tag.equals("Init_Presetting"))
							{
								item = item.replace(',', '.');
								this.branches[branch].initialPresetting = Double.valueOf(item);
							}
							else if(tag.equals("Init_Flow"))
							{
								item = item.replace(',', '.');
								this.branches[branch].initialFlow = Double.valueOf(item);
							}
							else if(tag.equals("Presetting"))
							{
								item = item.replace(',', '.');
								this.branches[branch].presetting = Double.valueOf(item);
							}
							else if(tag.equals("Flow"))
							{
								item = item.replace(',', '.');
								this.branches[branch].flow = Double.valueOf(item);
							}
							else if(tag.equals("State"))
							{
								item = item.replace(',', '.');
								this.branches[branch].state = Integer.valueOf(item);
							}
						} // branches == true
					}
			  } 
			}
			fis.close();
			System.out.println("End document");
		} 
		catch (IOException | XmlPullParserException e) 
		{
			// Fields assigned before the failure keep their new values; branchCount, the selection
			// and the name list are rebuilt only on success.
			return false;
		}
		this.listBranchNames.clear();
		// The Branch_Count read from the file is replaced by the counted slots: 4 Branch elements
		// leave branch at 3, giving branches in slots 1 to 3.
		this.branchCount = branch;
		// -1 marks no selection when the file held only the main valve; otherwise slot 1 is
		// selected. The shared valve is not reloaded here.
		this.branchSelected = -1;
		if(this.branchCount>0)
		{
			this.branchSelected = 1;
		}
		for(int i=0;i<this.branchCount;i++) 
		{
			this.listBranchNames.add(this.branches[i+1].name);			 
		}
		this.isChanged = false;
		this.isNew = false;
		// The project date is taken from the main-valve slot's Date element.
		this.lastChange = this.branches[0].lastChange; 
		return true; 
	}
	//------------------------------------------------------------ 
	boolean newProject(String project_name, String branch_name)
	{
		// branchCount must be 1 before selectBranch(0), whose range check would otherwise reject
		// index 0.
		this.branchCount = 1;
		// Only slots 0 and 1 are replaced; higher slots keep their old objects but lie beyond
		// branchCount.
		this.branches[0] = new Branch4000();
		this.branches[1] = new Branch4000();
		this.listBranchNames.clear();
		// Adds an entry so setSelectedBranchName can overwrite index 0 below; without it List.set
		// throws IndexOutOfBoundsException.
		this.listBranchNames.add(this.branches[1].name);			 
		this.inputPressure = 0;
		this.isNew = true;
		this.isChanged = false;
		this.state = this.STATE_NEW;
		this.lastChange = "";
		this.useMainValve = false;
		// Selects slot 1 and loads its valve, so branchSelected is 1 by the time the name is set.
		this.selectBranch(0);
		this.name = project_name;
		this.setSelectedBranchName(branch_name);
		return true;
	}
	//------------------------------------------------------------
	public static final String PROJECT_FILENAME = "project_filename";
	public static final String RECENT_PROJECT_FILENAME = "recent_project_filename";
	public static final String PROJECT_NAME = "project_name";
	//------------------------------------------------------------ 
	boolean openLastProject()
	{
		return this.loadProject(MyPath("bin\\Files\\last.proj"));
	}
	//------------------------------------------------------------ 
	private String MyPath(String s) 
	{
		return "";
	}
	//------------------------------------------------------------ 
	boolean saveLastProject()
	{
		return this.saveProject(MyPath("bin\\Files\\last.proj"));		
	}
	//------------------------------------------------------------ 
	String inputPressureStr()
	{
		// Writes into the shared Pressure object, replacing the value an earlier caller left
		// there.
		this.pressure.value = this.inputPressure;
		return this.pressure.valueStr();
	}
	//------------------------------------------------------------ 
	String selectedBranchRequestedFlow()
	{
		// Writes into the shared Flow object; the same holds for the other flow strings below.
		this.flow.value = this.selectedBranch().requestFlow;
		return flow.valueStr();
	}
	//------------------------------------------------------------ 
	Double selectedBranchRequestedFlowValue()
	{
		return this.selectedBranch().requestFlow;
	}
	//------------------------------------------------------------ 
	String selectedBranchInitialFlow()
	{
		this.flow.value = this.selectedBranch().initialFlow;
		return flow.valueStr();
	}
	//------------------------------------------------------------ 
	String selectedBranchRealFlow()
	{
		this.flow.value = this.selectedBranch().flow;
		return flow.valueStr();
	}
	//------------------------------------------------------------ 
	String selectedBranchDisposalPressure()
	{
		// The stored closedPressure, formatted through the shared Pressure object and its current
		// unit.
		this.pressure.value = this.selectedBranch().closedPressure;
		return this.pressure.valueStr();
	}
	//------------------------------------------------------------ 
	String selectedBranchPresetting()
	{
		// After project load !!!
		// CZ: Naèteme teï pøednastavení k této vìtvi a pøepoèítáme jeho hodnotu 
		// na zobrazení 
		this.valve.n = this.selectedBranch().presetting;
		// Formats against whichever valve is loaded, so selectBranch or loadSelectedBranchValve
		// must have run for this branch; n keeps this presetting afterwards.
		return this.valve.presettingStr(false); 
	}
	//------------------------------------------------------------ 
	String selectedBranchInitialPresetting()
	{
		// After project load !!!
		// CZ: Naèteme teï pøednastavení k této vìtvi a pøepoèítáme jeho hodnotu 
		// na zobrazení 
		this.valve.n = this.selectedBranch().initialPresetting;
		// Like selectedBranchPresetting, this needs the branch's valve loaded and leaves n set to
		// the initial presetting.
		return this.valve.presettingStr(false); 
	}
	double selectedBranchInitialPresettingValue()
	{
		return this.selectedBranch().initialPresetting;
	}
	//------------------------------------------------------------ 
	String selectedInitBranchPresetting()
	{
		// After project load !!!
		// CZ: Naèteme teï pøednastavení k této vìtvi a pøepoèítáme jeho hodnotu 
		// na zobrazení 
		this.valve.n = this.selectedBranch().initialPresetting;

		// Same result as selectedBranchInitialPresetting.
		return this.valve.presettingStr(false); 
	}
	//------------------------------------------------------------ 
	void loadSelectedBranchValve()
	{
		// Before this function can be used you MUST  
		// call selectBranch(index) !!!!!!
		// CZ: Pokud chcete pracovat normalne,  
		// nejprve zavolejte selectBranch(index) pro vybranou vetev
		// a pak je mozne pracovat s vlastnostmi kohoutuv teto vetvi
		this.valve.manufacturerStr = this.selectedBranch().manufacturer ;
		this.valve.valveFileStr = this.selectedBranch().valveFile ;
		// Unlike selectBranch, the stored presettings are not passed through checkN here.
		this.valve.loadValve();
	}
	//------------------------------------------------------------ 
	String selectedBranchValveDescriptionStr()
	{
		// Before this function can be used you MUST  
		// call selectBranch(index) and if branch exist then loadSelectedBranchValve() !!!!!!
		// CZ: Pokud chcete pracovat normalne,  
		// nejprve zavolejte selectBranch(index) pro vybranou vetev
		// a pak je mozne pracovat s vlastnostmi kohoutuv teto vetvi
		return this.valve.descriptionStr();
	}
	//------------------------------------------------------------ 
  public String pressureCaptionStr(String defaultStr)
	{
		return pressure.captionStr(defaultStr);
	}
  //------------------------------------------------------------ 
  public String pressureCaptionStr()
  {
    return pressure.captionStr();
  }
	//------------------------------------------------------------ 
	public void setPressureUnit (int x)
	{ 
		// Changes only how values are formatted; stored project numbers are not converted.
		this.pressure.unitIndex = x;
	}
	//------------------------------------------------------------ 
	public  void setFlowUnit (int x)
	{ 
		this.flow.unitIndex = x;
	}
	//------------------------------------------------------------ 
	public void setTemperatureUnit (int x)
	{ 
		this.temperature.unitIndex = x;
	}
	//------------------------------------------------------------ 
	public String flowCaptionStr(String defaultStr)
	{
		return flow.captionStr(defaultStr);
	}	
	//------------------------------------------------------------
	public int FlowUnit()
	{
		return this.flow.unitIndex;
	}
	//------------------------------------------------------------ 
	public int PressureUnit()
	{
		return this.pressure.unitIndex;
	}
	//------------------------------------------------------------ 
	public void setSelectedManufacturerAndValve(String manufacturer, String valveFile)
	{
		// The chained assignment stores the choice in both the branch and the shared valve before
		// loading it.
		this.valve.manufacturerStr = this.selectedBranch().manufacturer = manufacturer  ;
		this.valve.valveFileStr = this.selectedBranch().valveFile =valveFile  ;
		this.valve.loadValve(); 

		// Both presettings are passed through checkN with the new valve loaded, and the values it
		// leaves are kept.
		this.valve.n = this.selectedBranch().presetting;
		this.valve.checkN();
		this.selectedBranch().presetting = this.valve.n;
		this.valve.n = this.selectedBranch().initialPresetting;
		this.valve.checkN();
		this.selectedBranch().initialPresetting = this.valve.n;
	}
	//------------------------------------------------------------ 
	public double selectedMinPresettingValue()
	{
		// Limits of the currently loaded valve, which match the selected branch only if its valve
		// was loaded last.
		return this.valve.nMin;
	}
	//------------------------------------------------------------ 
	public double selectedMaxPresettingValue()
	{
		return this.valve.nMax;
	}	
	//------------------------------------------------------------ 
  public String selectedBranchManufacturerStr() 
  {
    return this.selectedBranch().manufacturer;   
	}
  //------------------------------------------------------------ 
  public String selectedBranchValveName() 
  {
    return this.selectedBranch().valveName();
 }
  //------------------------------------------------------------ 
  public double selectedBranchPresettingValue() 
  {    
    return this.selectedBranch().presetting;
	}
   //------------------------------------------------------------ 
  public void setSelectedBranchPresettingValue(double x) 
  {    
    // Stored as given: no checkN and no date stamp, unlike the pressure and flow setters.
    this.selectedBranch().presetting = x;
	}
  //------------------------------------------------------------ 
  public void setSelectedBranchInitialPresettingValue(double x) 
  {    
    this.selectedBranch().initialPresetting = x;
  }

  
  //------------------------------------------------------------ 
  public String selectedBranchName() 
  {    
    return this.selectedBranch().name;
	}
  //------------------------------------------------------------ 
  public String selectedBranchValveFileStr() 
  {
    return this.selectedBranch().valveFile; 
  }
  //------------------------------------------------------------ 
  public double selectedBranchDisposalPressureValue() 
  {    
    return this.selectedBranch().closedPressure;
	}
  //------------------------------------------------------------ 
  public void setSelectedBranchDisposalPressureValue(double x) 
  {    
    this.selectedBranch().closedPressure = x;
    // Pressure and flow setters stamp the branch with today's date.
    this.selectedBranch().lastChange = dateNow();
	}
  //------------------------------------------------------------ 
  private String dateNow() 
  {
    Calendar c = Calendar.getInstance();
    // Two-digit day and month and four-digit year, separated by dots; formatting uses the default
    // locale.
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    String formattedDate = df.format(c.getTime());
    return formattedDate;
  }
  //------------------------------------------------------------ 
	public double selectedBranchInitialFlowValue() 
	{
		return this.selectedBranch().initialFlow;
	}
  //------------------------------------------------------------ 
	public double selectedBranchRealFlowValue() 
	{
		return this.selectedBranch().flow;
	}
  //------------------------------------------------------------ 
  public void setSelectedBranchInitialFlowValue(double x) 
  {    
    this.selectedBranch().initialFlow = x;
    this.selectedBranch().lastChange = dateNow();
	}
  //------------------------------------------------------------ 
  public void setSelectedBranchRealFlowValue(double x) 
  {    
    this.selectedBranch().flow = x;
    this.selectedBranch().lastChange = dateNow();
	}
  //------------------------------------------------------------ 
  Branch4000 mainValve()
  {
  	// Slot 0 holds the main valve; it uses the Branch4000 type and is saved as the first Branch
  	// element.
  	return this.branches[0];
  }
  //------------------------------------------------------------ 
  public String mainValveStr() 
  {
  	// Loads the main valve into the shared valve, so later presetting strings and limits refer to
  	// it until a branch is selected again.
  	this.valve.manufacturerStr = this.mainValve().manufacturer ;
  	this.valve.valveFileStr = this.mainValve().valveFile ;
	  this.valve.loadValve();
  
	  return this.valve.descriptionStr();
  }
  //------------------------------------------------------------  
  public String mainValveInitialPresetting() 
  {
	  // CZ: Naèteme teï pøednastavení hlavního kohoutu a pøepoèítáme jeho hodnotu 
	  // na zobrazení 
	  this.valve.n = this.mainValve().initialPresetting;
	  // Needs the main valve loaded, for example by selectProject or mainValveStr, to format
	  // against it.
	  return this.valve.presettingStr(false); 
  }
  //------------------------------------------------------------  
  public String mainValvePresetting() 
  {
  	// CZ: Naèteme teï pøednastavení hlavního kohoutu a pøepoèítáme jeho hodnotu 
  	// na zobrazení 
  	this.valve.n = this.mainValve().presetting;
  	return this.valve.presettingStr(false); 
  }
	//------------------------------------------------------------
  public double mainValveInitialPresettingValue()
  {
  	return this.mainValve().initialPresetting; 	
  }
	//------------------------------------------------------------
  public double mainValveMinPresettingValue()
  {
  	// Same source as selectedMinPresettingValue: the limit of whichever valve was loaded last.
  	return this.valve.nMin;
  }
  //------------------------------------------------------------
  public double mainValveMaxPresettingValue()
  {
  	return this.valve.nMax;
  }
  //------------------------------------------------------------
  public String mainValveManufacturerStr()
  {
  	// Reads the shared valve, not slot 0, so it gives the main valve's manufacturer only while the
  	// main valve is the one loaded.
  	return this.valve.manufacturerStr;
  }
  //------------------------------------------------------------
  public String mainValveValveFileStr()
  {
  	return this.mainValve().valveFile; 
  }
  //------------------------------------------------------------
  public String mainValveValveName()
  {
  	return this.mainValve().valveName(); 
  }
  //------------------------------------------------------------
  public double mainValvePresettingValue()
  {
  	return this.mainValve().presetting;  	
  }
  //------------------------------------------------------------
  public void setMainValveManufacturerAndValve(String manufacturer, String valveFileStr)
  {
  	this.valve.manufacturerStr = this.mainValve().manufacturer  = manufacturer ;
  	this.valve.valveFileStr =  this.mainValve().valveFile = valveFileStr;
  	// selectProject reloads the valve and runs both main-valve presettings through checkN.
  	this.selectProject();  	  	
  }
  //-------------------------------------------
  public void setMainValvePresettingValue(double x)
  {
  	this.mainValve().presetting = x;
  }
  //-------------------------------------------
  public void setMainValveInitialPresettingValue(double x)
  {
  	this.mainValve().initialPresetting = x;
  }
  
  //------------------------------------------------------------
	public void setSelectedBranchName(String branch_name) 
	{
		this.selectedBranch().name = branch_name;
		// Slot 0 has no list entry, so with branchSelected at 0 only the Branch4000 name changes.
		if(this.branchSelected>0)
		{
			this.listBranchNames.set(this.branchSelected-1,branch_name);
		}
	}
	//------------------------------------------------------------
	public double mainValveInputPressureValue()
	{
		return this.inputPressure;
	}
	//------------------------------------------------------------
	public void setMainValveInputPressureValue(double x) 
	{
		this.inputPressure = x;
		// Input pressure belongs to the project, but its date is kept on slot 0, which loadProject
		// later copies into lastChange.
		this.branches[0].lastChange = this.dateNow();
	}	
	//---------------------------------------------------------------------------------------------
	public void addBranch(String branch_name)
	{
		// The new branch inherits valve and presettings from the currently selected slot, so
		// branchSelected must be valid; at -1 selectedBranch throws.
		String manufacturer = this.selectedBranchManufacturerStr(); 
		String valveFile = this.selectedBranchValveFileStr();
		Double presetting =  this.selectedBranchPresettingValue();
		Double initialPresetting = this.selectedBranchInitialPresettingValue();
		// Appends at the end and selects it: with 3 branches the new one goes into slot 4 and
		// branchSelected becomes 4. branchCount must be below MAXBRANCHES, as slot 101 does not
		// exist.
		this.branchSelected = ++this.branchCount; 
		this.branches[this.branchSelected] = new Branch4000();
		this.selectedBranch().name =  branch_name;
		this.selectedBranch().manufacturer = manufacturer;
		this.selectedBranch().valveFile = valveFile;
		this.selectedBranch().presetting = presetting;
		this.selectedBranch().initialPresetting = initialPresetting;
		// Loads the inherited valve and passes the copied presettings through checkN.
		this.setSelectedManufacturerAndValve(manufacturer, valveFile);
		if(this.branchSelected>0)
		{
			this.listBranchNames.add(branch_name); 
		}
		this.isChanged = true;
	}

	//---------------------------------------------------------------------------------------------
	public boolean moveBranchUp()
	{
	  boolean result = false;
		// Needs at least two branches and a selection below slot 1; slot 1 is never swapped with
		// slot 0, so the main valve stays in place.
		if((this.branchCount>1)&&(this.branchSelected>1))
		{
			Branch4000 editBranch = new Branch4000();
			// nastavím záloní prostor (editbranch) pro vybranou vìtev 
			editBranch = this.branches[this.branchSelected];
			// pøesunu vyšší vìtev na místo vybrané
			this.branches[this.branchSelected] =  this.branches[this.branchSelected-1];
			// editbranch hodím výše (na vybrané místo)
			this.branches[this.branchSelected-1] = editBranch;
			this.isChanged = true;
			// The selection follows the moved branch: swapping slot 3 with slot 2 leaves
			// branchSelected at 2.
			this.branchSelected--;
			// na výmaz range seznamu nepøistupuji
			this.listBranchNames.clear();
			for(int i=0;i<this.branchCount;i++) 
			{
				this.listBranchNames.add(this.branches[i+1].name);			 
			}
			result = true;
		}
		return result;
	}
	//---------------------------------------------------------------------------------------------
	public boolean moveBranchDown() 
	{
	  boolean result = false;
		// branchSelected must be below branchCount so that the slot after it is a real branch.
		if((this.branchCount>1)&&(this.branchSelected<this.branchCount))
		{
			Branch4000 editBranch = new Branch4000();
			// nastavím záloní prostor (editbranch) pro vybranou vìtev 
			editBranch = this.branches[this.branchSelected];
			// pøesunu nižší vìtev na místo vybrané
			this.branches[this.branchSelected] =  this.branches[this.branchSelected+1];
			// editbranch hodím níže
			this.branches[this.branchSelected+1] = editBranch;
			this.isChanged = true;
			this.branchSelected++;
			// na výmaz range seznamu nepøistupuji
			this.listBranchNames.clear();
			for(int i=0;i<this.branchCount;i++) 
			{
				this.listBranchNames.add(this.branches[i+1].name);			 
			}
			result = true;
		}
		return result;
	}
	//---------------------------------------------------------------------------------------------
	public void deleteBranch()
	{
		// The last remaining branch is never deleted; the call then does nothing. branchSelected
		// must be 1 to branchCount, because list index branchSelected-1 is removed.
		if(this.branchCount>1)
		{
			// Shifts the later slots down: with 4 branches and slot 2 selected, slots 3 and 4 move
			// to 2 and 3, and the selection stays 2, now on the former slot 3.
			for(int i=this.branchSelected;i<this.branchCount;i++)
			{
				 this.branches[i]=this.branches[i+1];
			}
			// A fresh object fills the vacated last slot so it does not share the branch that now
			// sits one slot lower.
			this.branches[this.branchCount] = new Branch4000();	
			
			this.branchCount--;
			this.listBranchNames.remove(branchSelected-1);
			// Deleting the last branch moves the selection to the new last one. The shared valve
			// is not reloaded.
			if(this.branchSelected>this.branchCount) this.branchSelected = this.branchCount;
			this.isChanged = true;
		}
	}
	
	//------------------------------------------------------------
	public  String mainValveDateofMeasurement()
	{
		// This is the date setMainValveInputPressureValue stamps and loadProject copies into
		// lastChange.
		return this.branches[0].lastChange; 
	}
	
	//------------------------------------------------------------
	public void setState(int i)
	{
		this.state = i;
	
	}
	//------------------------------------------------------------
	public  String stateStr()
	{
		String resultStr = "";
		// Codes outside 0 to 9 give an empty string instead of indexing stateArray.
		if((this.state>=0)&&(this.state<=this.STATE_ENTERED_MANUALY))
		{
			 resultStr = this.stateArray[this.state];
		}
		return resultStr ;
	} 
	//------------------------------------------------------------
	public  String selectedBranchStatus()
	{
		String resultStr = "";
		// Same mapping as stateStr, applied to the selected branch's own state.
		int state = this.selectedBranch().state;
		
		if((state>=0)&&(state<=this.STATE_ENTERED_MANUALY))
		{
			 resultStr = this.stateArray[state];
		}
		return resultStr ;
	} 
	//------------------------------------------------------------
	public void setSelectedBranchState(int x)
	{
		// Stored without a range check; selectedBranchStatus shows an empty string for codes
		// outside 0 to 9.
		this.selectedBranch().state = x;
	
	}
}
