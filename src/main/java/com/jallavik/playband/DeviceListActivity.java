/*
 * Shows a chooser of Bluetooth devices and hands the pick back to the caller through setResult and
 * finish. When the hardware supports Bluetooth LE, a timer repeats short LE scans, Cavy-named
 * matches fill BLE_ItemAdapter, and the chooser ends on a tap, on a scan record with mark flag 1,
 * or when exactly one device is listed five seconds after a scan starts. Otherwise Cavy-named
 * bonded devices fill ItemAdapter, and a background thread reloads them when the bond count
 * changes. onDestroy stops the timer, scan, polling thread and pending handler work.
 */
package com.jallavik.playband;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public  class DeviceListActivity extends Activity 
{

	protected static final String TAG = "DeviceListActivity";
	
	//set device type
	public static final int DEVICE_TYPE_NO_BLE_DISCOVERY = -1;
	public static final int DEVICE_TYPE_DO_NOT_SUPPORT_BLE = -2;
	
	/**
	 * Values carried in EXTRA_DEVICE_LIST_TYPE; results built here use only DEVICE_TYPE_PAIRED,
	 * for address-only results, or DEVICE_TYPE_BLE_DISCOVERY, for LE results that also carry the
	 * name.
	 */
	public static final int DEVICE_TYPE_PAIRED = 2;
	public static final int DEVICE_TYPE_DISCOVERY = 3;
	public static final int DEVICE_TYPE_BLE_DISCOVERY = 4;
	
	/**
	 * Log tag for scan and selection events, which are logged unconditionally, unlike LogDebug
	 * output.
	 */
	protected static final String BLE_TAG = "PlayBand BLE Ver";
	
	/**
	 * Keys under which the result intent returns the selection to the caller.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";
	public static String EXTRA_DEVICE_LIST_TYPE = "device_list_type";
	/**
	 * onDestroy skips stopping discovery and scans while this is null.
	 */
	protected BluetoothAdapter mBtAdapter;
	/**
	 * Created only on the LE path, while the paired adapter is created only on the other, so
	 * exactly one of the two is non-null after onCreate.
	 */
	protected BLE_ItemAdapter mBLE_DeviceAdapter;
	protected ItemAdapter mPairedDevicesArrayAdapter;

	/**
	 * Created on the main thread in openBLE_DeviceListDialog, so its messages (1 starts a scan, 0
	 * stops it) and the delayed runnables posted in scanBLE_Device run there, next to the views
	 * and adapter they touch.
	 */
	protected Handler mBLE_ScanHandler;
	/**
	 * Lets scanBLE_Device(true) begin a scan only while this is false; scanBLE_Device(false)
	 * clears it.
	 */
	protected boolean mScanning = false;
	/**
	 * In milliseconds: a started scan is stopped 100 s later by a delayed runnable, though the 3 s
	 * timer cycle sends its own stop after about 2.9 s.
	 */
	private static final long BLE_SCAN_PERIOD = 100000;
	/**
	 * True only when the device reports FEATURE_BLUETOOTH_LE; it also gates seeding the list in
	 * onCreate and the LE-typed results.
	 */
	private boolean canBLE = false;
	private boolean hasDetected2nd = false;
	
	/**
	 * Drive the repeating scan cycle; cancelled in onDestroy or when a marked device ends the
	 * chooser.
	 */
	private Timer mTimer;
	private TimerTask mTimerTask;
	
	/**
	 * Maps a scanned device name to the flag byte from its scan record; getView appends " ***" to
	 * names whose flag is 1. Keyed by name, so devices sharing a name share one entry and the
	 * latest result wins. Cleared at each scan start.
	 */
	private HashMap<String,Integer> mPreferDeviceMap;
	private static final long BLE_MARKED_DEVICE = 100;
	
	private LinearLayout deviceListLayout;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        LogDebug("[onCreate()]");
        
        //initial
        mPreferDeviceMap = new HashMap<String,Integer>();
        
        //set the result to CANCELED.  This will cause the result if the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        //let touches outside the window pass through to the windows behind it
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        //receive a notification for touches outside the window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,  WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        
        // Must run before setContentView, which both list setups call just below; requesting a
        // window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Requires the launching intent to carry extras, since getExtras() otherwise returns null;
        // a missing PlayerNo reads as 0. The value is echoed as PlayerNo in LE results.
        mDeviceNo = getIntent().getExtras().getInt("PlayerNo");
        
        //for BLE
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
        	// Without LE only bonded devices are shown, polled for changes by a background thread.
        	openBTDeviceListDialog();
        }
        else
        {
        	canBLE = true;
            //Initializes list view adapter.
        	openBLE_DeviceListDialog();
        	
        	Log.d(BLE_TAG,"Support BLE!!");
        }
        
        // Each entry must hold "name", "address", "rssi" and "type", with rssi and type as integer
        // text, or parseInt throws. Entries go through the address-deduplicating add, which only
        // the BLE list has.
        List<HashMap<String,String>> firstList = CavySDKMainActivity.FirstGenerationList;
        
        // canBLE in the condition keeps the loop from running when mBLE_DeviceAdapter was never
        // created.
        for(int i = 0;canBLE && i<firstList.size();i++)
        {
        	HashMap<String,String> tempMap = firstList.get(i);
        	mBLE_DeviceAdapter.add(tempMap.get("name"), tempMap.get("address"), Integer.parseInt(tempMap.get("rssi")), Integer.parseInt(tempMap.get("type")),false);
    	}
        
    }

  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) 
  {
    // No case takes any action; every event falls to Activity's default handling, including
    // outside touches reported because of FLAG_WATCH_OUTSIDE_TOUCH.
    switch(motionEvent.getAction())
    {
      case MotionEvent.ACTION_DOWN:
          break;
      case MotionEvent.ACTION_MOVE:
          break;
      case MotionEvent.ACTION_UP:
          break;
          
    }
    return super.onTouchEvent(motionEvent);
  }
	
  @Override
  protected void onResume() 
  {
    super.onResume();
    LogDebug("[onResume()]");
    
  }
  
  @Override
  protected void onDestroy()
  {
    LogDebug("[onDestroy()]");
    
    super.onDestroy();
    //end timer task and timer
    if(mTimerTask != null){
      mTimerTask.cancel();
      mTimerTask = null;
    }
    
    if(mTimer != null){
      mTimer.cancel();
      mTimer.purge();
      mTimer = null;
    }
    
    if(mBtAdapter!=null) 
    {
      mBtAdapter.cancelDiscovery();
      // scanBLE_Device(false) always takes the stop branch, whatever mScanning holds.
      scanBLE_Device(false);
    }
    
    // Ends the paired-device polling loop after its current sleep of up to one second.
    mBeCheckPairedThreadRun = false;

    // Scan stops and the automatic selection still waiting are dropped with the activity.
    if(mBLE_ScanHandler != null)
      mBLE_ScanHandler.removeCallbacksAndMessages(null);

    
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    super.onActivityResult(requestCode, resultCode, data);
    LogDebug("[onActivityResult()]" +" requestCode:"+requestCode +"  resultCode:"+resultCode);
    
  }

  @Override
  public void onBackPressed() 
  {
    LogDebug("[onBackPressed()]");
    // The result stays as last set: RESULT_CANCELED unless a selection already set RESULT_OK.
    finish();
  }
  
  ///////////*** BLE S ***////////////
  private void openBLE_DeviceListDialog()
  {
    // Builds the LE chooser and starts the scan cycle; the handler must exist before the timer
    // task first runs, since the task posts to it.
    setContentView(Global.getResourceID("layout", "cavy_device_list_ble"));

    deviceListLayout = (LinearLayout)findViewById(Global.getResourceID("id", "device_list_layout"));
    mBLE_DeviceAdapter = new BLE_ItemAdapter(this,Global.getResourceID("layout", "cavy_device_name"));
    ListView pairedListView = (ListView) findViewById(Global.getResourceID("id", "paired_devices"));
    pairedListView.setAdapter(mBLE_DeviceAdapter);
    pairedListView.setOnItemClickListener(mBLE_DeviceClickListener);
    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    
    mBLE_ScanHandler = new Handler(){  
      
            @Override  
            public void handleMessage(Message msg) 
            {  
                super.handleMessage(msg);  
                
                // Both codes are sent by mTimerTask from the timer thread and handled here on the
                // main thread.
                switch (msg.what) 
                {
                case 0:
                  
                  scanBLE_Device(false);
                  
                  break;
                  
                case 1:
                  
                  scanBLE_Device(true);
                  
                  break;
                  
                default:
                  break;
                }
                
            }  
      };
      
      mTimer = new Timer();
      
      mTimerTask = new TimerTask() {
        
        @Override
        public void run() {
         
          // Runs on the Timer's thread, so it only posts messages and leaves adapter and view work
          // to the handler.
          try {
            
            mBLE_ScanHandler.sendEmptyMessage(1);
            
            // Gives each scan a window of about 2.9 s before the stop message.
            Thread.sleep(2900);
            
            mBLE_ScanHandler.sendEmptyMessage(0);
            
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          
          
        }
      };
      
      // First run at once, then each run starts 3000 ms after the previous one began
      // (fixed-delay); a run lasts about 2900 ms, so a new scan starts roughly 100 ms after each
      // stop.
      mTimer.schedule(mTimerTask, 0 , 3000);
  }
  
  private void scanBLE_Device(boolean enable) 
  {  
    // Starting needs enable true and no scan in progress; every other call goes to the stop
    // branch, so scanBLE_Device(true) while mScanning is true stops the scan.
    if (enable && !mScanning) 
    {  
        //clear the Map used by MarkedDevice feature
        mPreferDeviceMap.clear();
      
        //Change title content to "Select target device to connect"
        TextView title = (TextView)findViewById(Global.getResourceID("id", "title_paired_devices"));
        if(title != null){
            // A 0 id from the first lookup falls back to the select_device string.
            int iID = Global.getResourceID("string", "cavy_select_device");
            iID = (iID == 0) ? Global.getResourceID("string", "select_device") : iID;
            title.setText(iID);
        }
      
        // Stops scanning after a pre-defined scan period.  
        mBLE_ScanHandler.postDelayed(new Runnable() {  
        
            
                  @Override  
                  public void run() {  
              
					// Calls stopLeScan directly, leaving mScanning as it is.
					mBtAdapter.stopLeScan(mLeScanCallback);  
					Log.d(BLE_TAG,"Stop Scan");
                  
                  //Change title content to "Select target device to connect"
                  TextView title = (TextView)findViewById(Global.getResourceID("id", "title_paired_devices"));
                  if(title != null){
                    // Resets the title only when nothing has been listed.
                    if(mBLE_DeviceAdapter.isEmpty()){
                      int iID = Global.getResourceID("string", "cavy_select_device");
                      iID = (iID == 0) ? Global.getResourceID("string", "select_device") : iID;
                      title.setText(iID);
                    }
                  }
              
              }  
              }, BLE_SCAN_PERIOD);
      
        // If exactly one device is listed shortly after the scan starts, select it automatically.  
        mBLE_ScanHandler.postDelayed(new Runnable() {  
        
            
                  @Override  
                  public void run() {  
               
                // Checks the count when it runs, five seconds after this scan's start; with zero
                // or several devices listed it does nothing.
                if(mBLE_DeviceAdapter.getCount() == 1)
                {
                	BLE_Item i = mBLE_DeviceAdapter.getItem(0);
                	
                	Intent intent = new Intent();
                	// LE devices are reported as BLE discovery with their name; all others
                	// report only an address.
                	if(i.deviceType == BluetoothDevice.DEVICE_TYPE_LE && canBLE){
                		intent.putExtra(EXTRA_DEVICE_LIST_TYPE, DEVICE_TYPE_BLE_DISCOVERY);
                		intent.putExtra(EXTRA_DEVICE_ADDRESS, i.macAddress);
                		intent.putExtra(EXTRA_DEVICE_NAME, i.name);
                	}
                	else{
                		intent.putExtra(EXTRA_DEVICE_LIST_TYPE, DEVICE_TYPE_PAIRED);
                		intent.putExtra(EXTRA_DEVICE_ADDRESS, i.macAddress);
                	}
                	Log.d(BLE_TAG,"Send MacAddress : "+i.macAddress+", name : "+i.name);
                	// Unlike the tap and marked-device results, this one carries no PlayerNo
                	// extra.
                	setResult(Activity.RESULT_OK, intent);
                	// Stops scanning before the chooser closes.
                	scanBLE_Device(false);
                	finish();
                }
              
              }  
              }, 5000);
        
        
        
        mScanning = true;  
        mBtAdapter.startLeScan(mLeScanCallback);
        Log.d(BLE_TAG,"Start Scan");
        mBLE_DeviceAdapter.clear();
        
        
    } else {  
        // Clears the flag first so the next start message from the timer can begin a fresh scan.
        mScanning = false;  
        mBtAdapter.stopLeScan(mLeScanCallback);  
        Log.d(BLE_TAG,"Stop Scan");
    }  
	}



	private boolean mHasRegistered = false;
	
	/**
	 * One scanned device as listed in the LE chooser; RSSI orders entries only through
	 * add(BLE_Item), and deviceType, compared with BluetoothDevice.DEVICE_TYPE_LE, decides whether
	 * a result carries the name.
	 */
	public class BLE_Item
	    {
	        public BLE_Item(String sName, String sAddress,int rssi,int type,boolean isMarked)
	        {
	            name = sName;
	            macAddress = sAddress;
	            RSSI = rssi;
	            deviceType = type;
	            
	        }
	        
	        public String name;
	        public String macAddress;
	        public int RSSI;
	        public int deviceType;
	        public boolean isMarked;
	    }
	
	/**
	 * Backs the LE ListView with bleDevices; the click listener and the auto-select runnable read
	 * entries by position through getItem.
	 */
	public class BLE_ItemAdapter extends BaseAdapter 
	{
		private ArrayList<BLE_Item> bleDevices = new ArrayList<BLE_Item>();
		
		
		//private instance variables
		private	Context	m_context = null;
		private int m_layoutID = 0;
	
	    
	
	    //constructors
	    public BLE_ItemAdapter(Context context, int textViewResourceId)
	    {
	        super();
	        m_context = context;
	        m_layoutID = textViewResourceId;
	        LogDebug("[ItemActivity.ItemAdapter()] " + m_context + ",  " + m_layoutID);
	 
	    }
	    
        /**
         * Appends only when no entry has the same address, ignoring letter case, so repeated scan
         * callbacks and the list seeded in onCreate never duplicate a device.
         */
        public void add(String name, String macAddress,int rssi,int deviceType,boolean isMarked) 
        {
            if(!isContainsItem(macAddress))
            {
                BLE_Item temp = new BLE_Item(name, macAddress,rssi,deviceType,isMarked);
                bleDevices.add(temp);
                notifyDataSetChanged();
            }
            
        }
    
        /**
         * Linear scan over bleDevices that stops at the first case-insensitive address match.
         */
        public boolean isContainsItem(String macAddress)
	    {
	        boolean result = false;
	        for(int i=0;i<bleDevices.size();i++)
	        {
	            if((bleDevices.get(i)).macAddress.equalsIgnoreCase(macAddress))
	                {
	                result = true;
	                break;
	                }
	        }
	        return result;
	    }

        /**
         * Reuses convertView when the ListView recycles a row and inflates m_layoutID otherwise;
         * the name goes into txt_name, with " ***" appended when mPreferDeviceMap holds 1 for that
         * name.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            LogDebug("[ItemActivity.getView()] " + position + ",  " + convertView + ",  " + parent);
		
            final BLE_Item i;
		
            //make sure we have a view to work with (may have been given null)
            View	v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
                //Inflate a new view containing all UI elements as defined in the xml file (m_layoutID)
                //Instruct the inflater not to attach to the parent view at this point in time by providing null for the root parameter.
                v = vi.inflate(m_layoutID, null);
            }
            
            i = bleDevices.get(position);
            
            if( i != null)
            {
                TextView	tvName;
                						
                tvName = (TextView) v.findViewById(Global.getResourceID("id", "txt_name"));
                LogDebug("[ItemActivity.getView()] tvName: " + tvName);
				
                if (tvName != null)
                {
                    // Checks for null first, since unboxing a missing entry in the == 1 comparison
                    // would throw.
                    if((mPreferDeviceMap.get(i.name)!=null) &&(mPreferDeviceMap.get(i.name) == 1))
                        tvName.setText(i.name+" ***");
                    else
                        tvName.setText(i.name);
                }
                }
            return v;
        }
	
	//inserts the item before the first entry with a weaker signal, or at the end
	public void add(BLE_Item temp)
        {
	    // Starting at the end means an item no stronger than any entry is appended. Example:
	    // entries at RSSI -40 and -70 and a new item at -55: 55 is not below 40 but is below 70,
	    // so it goes in at index 1; a tie lands after the equal entry. Unlike the add taking
	    // strings, this checks no duplicate addresses.
	    int i = bleDevices.size();
	    for(int index=0;index<bleDevices.size();index++)
            {
                if(Math.abs(temp.RSSI)<Math.abs(bleDevices.get(index).RSSI))
                {
                    i = index;
                    break;
                }
            }
	    bleDevices.add(i,temp);
	    notifyDataSetChanged();
            
        }

        public void remove(int idx) 
        {
            bleDevices.remove(idx);
        }

        public void clear() 
        {
        }

      
	    public int getCount() 
	    {
	        return bleDevices.size();
	    }

	    public BLE_Item getItem(int idx) 
	    {
	        return bleDevices.get(idx);
	    }

	    /**
	     * Row ids are positions, so they shift when add(BLE_Item) inserts before existing entries.
	     */
	    public long getItemId(int position) 
	    {
	        return position;
	    }

	}
	
	/**
	 * A tap returns the chosen device and closes the chooser: an LE device on LE-capable hardware
	 * returns BLE_DISCOVERY with PlayerNo, address and name, and any other device returns PAIRED
	 * with the address only.
	 */
	protected AdapterView.OnItemClickListener mBLE_DeviceClickListener = new AdapterView.OnItemClickListener() 
	{  
        public void onItemClick(AdapterView<?> av, View v, int position, long id) 
        { 
            BLE_Item i = mBLE_DeviceAdapter.getItem(position);
        

            Intent intent = new Intent();
			 //Send name of device for connection
            if(i.deviceType == BluetoothDevice.DEVICE_TYPE_LE && canBLE){
            	intent.putExtra("PlayerNo", mDeviceNo);
            	intent.putExtra(EXTRA_DEVICE_LIST_TYPE, DEVICE_TYPE_BLE_DISCOVERY);
            	intent.putExtra(EXTRA_DEVICE_ADDRESS, i.macAddress);
            	intent.putExtra(EXTRA_DEVICE_NAME, i.name);
            }
            else{
            	intent.putExtra(EXTRA_DEVICE_LIST_TYPE, DEVICE_TYPE_PAIRED);
            	intent.putExtra(EXTRA_DEVICE_ADDRESS, i.macAddress);
            }
            setResult(Activity.RESULT_OK, intent);
            
            //stop scanning
            scanBLE_Device(false);
            finish();
            
        }  
        
    };  
	
	/**
	 * Scan results can arrive off the main thread, so each is handed to runOnUiThread before
	 * touching mPreferDeviceMap, the adapter or the result.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	        new BluetoothAdapter.LeScanCallback(){

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
						final byte[] scanRecord) {
					 runOnUiThread(new Runnable() {  
	                    
		                    @Override  
		                    public void run() 
		                    {  
		                        // Only devices whose name contains Cavy are considered; nameless
		                        // devices are skipped.
		                        if(device!=null && device.getName()!=null && device.getName().contains("Cavy"))
	                            {
		                        	// Reads the byte at index 15 of the raw scan record as the
		                        	// mark flag, using 0 when the record is null or has 15 bytes
		                        	// or fewer.
		                        	int markFlag = (scanRecord != null && scanRecord.length > 15) ? scanRecord[15] : 0;
		                        	mPreferDeviceMap.put(device.getName(), markFlag);
		                        	
		                        	boolean buttonFlag = false;
		                        	// A flag of 1 ends the chooser at once with this device,
		                        	// without waiting for a tap or the five-second auto-select.
		                        	if(markFlag == 1)
		                        	{
		                        		buttonFlag = true;
		                        		
		                        		//only send one device message(MarkedDevice)
		                        		Intent intent = new Intent();
	                					intent.putExtra("PlayerNo", mDeviceNo);
   	        	                    	intent.putExtra(EXTRA_DEVICE_LIST_TYPE, DEVICE_TYPE_BLE_DISCOVERY);
   	        	                    	intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
   	        	                    	intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
   	        	                    	setResult(Activity.RESULT_OK, intent);
   	        	                    	
   	        	                    	//stop scan device and cancel timer task
   	        	                    	scanBLE_Device(false);
   	        	                    	// Cancelling the timer here keeps it from posting new
   	        	                    	// start messages after finish.
   	        	                    	if(mTimerTask != null){
   	        	                    	  mTimerTask.cancel();
   	        	                    	  mTimerTask = null;
   	        	                        }
   	        	                    	
   	        	                    	if(mTimer != null){
   	        	                    	  mTimer.cancel();
   	        	                    	  mTimer.purge();
   	        	                    	  mTimer = null;
   	        	                    	}
   	        	                    	
   	        	                    	finish();
		                        	}
		                        	
		    						// The device is still added, with buttonFlag as its mark; an
		    						// address already listed is ignored.
		    						mBLE_DeviceAdapter.add(device.getName(), device.getAddress(), rssi, device.getType(),buttonFlag);
		    						mBLE_DeviceAdapter.notifyDataSetChanged();
	                            }
		                    }  
		                });
				}
	    	
	    };
	///////////*** BLE E ***////////////

	public class Item
	{
		/**
		 * Name and address of one bonded device as listed by ItemAdapter.
		 */
		public Item(String sName, String sAddress)
		{
			name = sName;
			macAddress = sAddress;
		}
		
		public String name;
		public String macAddress;
	}
	
	
	/*******************************************************
	* 	ArrayAdapter
	* 		for ListView
	*******************************************************/
  public	class ItemAdapter extends BaseAdapter 
	{
		/**
		 * Backs the paired ListView; refreshPaired rebuilds it and mPairedDeviceClickListener
		 * reads entries by position.
		 */
		private ArrayList<Item> m_devices = new ArrayList<Item>();
		
		//private instance variables
		private	Context	m_context = null;
		private int m_layoutID = 0;
	
	    
	
	    //constructors
	    public ItemAdapter(Context context, int textViewResourceId)
	    {
	        super();
	        m_context = context;
	        m_layoutID = textViewResourceId;
	        LogDebug("[ItemActivity.ItemAdapter()] " + m_context + ",  " + m_layoutID);
	 
	    }
	 
	    
	    /**
	     * Same row recycling as the LE adapter, but shows the plain name with no mark.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        LogDebug("[ItemActivity.getView()] " + position + ",  " + convertView + ",  " + parent);
			
	        final Item i;
	        
	        //make sure we have a view to work with (may have been given null)
	        View	v = convertView;
	        if (v == null)
	        {
	            LayoutInflater vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
	            //Inflate a new view containing all UI elements as defined in the xml file (m_layoutID)
	            //Instruct the inflater not to attach to the parent view at this point in time by providing null for the root parameter.
	            v = vi.inflate(m_layoutID, null);
	        }
	        
	        i = m_devices.get(position);
	        
	        LogDebug("[ItemActivity.getView()] i.name: " + i.name + "i.address: " + i.macAddress);
	        
	        if( i != null)
	        {

                TextView	tvName;
                						
                tvName = (TextView) v.findViewById(Global.getResourceID("id", "txt_name"));
                LogDebug("[ItemActivity.getView()] tvName: " + tvName);
				
                if (tvName != null)
		            tvName.setText(i.name);
	
	        }
	 
	        //the view must be returned to our activity
	        return v;
	 
	    }
	
	    /**
	     * Does not notify the ListView; refreshPaired adds a whole batch and then calls
	     * notifyDataSetChanged once.
	     */
	    public void  add(Item i)
	    {
	        m_devices.add(i);

	    }
	    

	    public void  remove(int idx)
	    {
		m_devices.remove(idx);
		
	    }
	    
	    
	    public void  clear()
	    {
		m_devices.clear();
		
	    }
	    
	    
	    public int getCount()
	    {
	        return m_devices.size();
	    }
	    
	    
	    public Item getItem(int idx)
	    {
	        return m_devices.get(idx);
	    }
	    
	    
	    public long getItemId(int position)
	    {
	        return position;
	    }
	}
  
/**
 * Bond count seen by the last poll; it starts at 0, so with two bonded devices the first poll
 * sends one REFRESH_LIST even though refreshPaired already ran during setup.
 */
private int mNumPaired = 0;
private Handler mCheckPairedHandler = null;
private Thread mCheckPairedThread = null;
/**
 * Loop condition of mCheckPairedThread; set true before the thread starts and false in onDestroy.
 */
private boolean mBeCheckPairedThreadRun = false;
/**
 * Message code asking mCheckPairedHandler to rebuild the paired list on the main thread.
 */
private static final int REFRESH_LIST = 100;


private void refreshPaired()
{
    // Does nothing until both the Bluetooth adapter and the list adapter exist. The list is
    // cleared and refilled with bonded devices whose name contains Cavy; the title is shown
    // whenever any device is bonded, even when none matches.
    if( (mBtAdapter != null) && (mPairedDevicesArrayAdapter != null) ){
    // Get a set of currently paired devices
    Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
    
    // Clear Previous Paired DeviceList
    mPairedDevicesArrayAdapter.clear();
    
    // If there are paird devices, add each one to the ArrayAdapter
    if (pairedDevices.size() > 0) 
    {
        findViewById(Global.getResourceID("id", "title_paired_devices")).setVisibility(View.VISIBLE);
        for (BluetoothDevice device : pairedDevices) 
        {
        	 if(device.getName() != null && device.getName().contains("Cavy")){
              Item i = new Item(device.getName(), device.getAddress());
                mPairedDevicesArrayAdapter.add(i);
        	 } 
            
        }
    }
    // One notify after the rebuild covers the clear and all adds, including a list that became
    // empty.
    mPairedDevicesArrayAdapter.notifyDataSetChanged();
    }
}

private void openBTDeviceListDialog()
{

        // Builds the non-LE chooser: fills the list once, then starts a thread that polls the bond
        // count every second.
        setContentView(Global.getResourceID("layout", "cavy_device_list"));
        
         mPairedDevicesArrayAdapter = new ItemAdapter(this,Global.getResourceID("layout", "cavy_device_name"));
         
         // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(Global.getResourceID("id", "paired_devices"));
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mPairedDeviceClickListener);

        mHasRegistered=true;
        
         // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        refreshPaired();
         
         // Created on the main thread, so refreshPaired, which touches views and the adapter, runs
         // there when the poll thread sends REFRESH_LIST.
         mCheckPairedHandler = new Handler() {
            public void handleMessage(Message msg) {
               LogDebug("[mCheckPairedHandler] msg: " + msg);
               switch(msg.what)
               {
               case REFRESH_LIST:
                  LogDebug("[mCheckPairedHandler] REFRESH_LIST");
                  refreshPaired();
                  break;
               }
            }
         };
         
         // Set before start so the loop's first check passes.
         mBeCheckPairedThreadRun = true;
         mCheckPairedThread = new Thread() {
            public void run() {
               try{
                  // Only a change in the bond count triggers a rebuild, so replacing one bond with
                  // another between two polls leaves the list as it was. Example: going from 2 to
                  // 3 bonded devices sends REFRESH_LIST and stores 3.
                  while(mBeCheckPairedThreadRun)
                  {
                     sleep(1000);
                     if(mBtAdapter != null){
                        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                        int numPaired = pairedDevices.size();
                        if(numPaired != mNumPaired){
                           mNumPaired = numPaired;
                           mCheckPairedHandler.sendEmptyMessage(REFRESH_LIST);
                        }
                     }
                  }
               } catch (InterruptedException e) {
                    e.printStackTrace();
                 }
            }
         };
         mCheckPairedThread.start();
}
	
	// The on-click listener for all devices in the ListView
    protected AdapterView.OnItemClickListener mPairedDeviceClickListener = new AdapterView.OnItemClickListener() {  
        // Returns the tapped bonded device as DEVICE_TYPE_PAIRED with its address only; no name or
        // PlayerNo is included.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

        	Item i = mPairedDevicesArrayAdapter.getItem(position);
            
            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_LIST_TYPE, DEVICE_TYPE_PAIRED);
           
            intent.putExtra(EXTRA_DEVICE_ADDRESS, i.macAddress);
            
            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }  
    };
    
    /**
     * Player number read from the launching intent, -1 until onCreate sets it, echoed back as
     * PlayerNo in LE results.
     */
    private int mDeviceNo = -1;
    
  private void LogDebug(String data)
  {
    // Debug output for this class is switched by Global.isDebugDLA.
    if(Global.isDebugDLA){
      Log.d("SDK "+TAG, data);
    }
  }
}
