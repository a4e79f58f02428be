/*
 * Builds the monthly electricity summary: it downloads, in chunks, each gateway's log database
 * whose local size differs, asks devices with no valid power rating for their power, then reads
 * the logs into per-device maps and shows this and last month's energy and cost. startSync fills
 * the gateway lists and, after network and storage permission checks, startDownload starts
 * DownloadThread, which starts one gateway at a time under lock. Main-thread handlers for size,
 * content and timeout messages append chunks, request the next offset and call removeGatewayByMac
 * to move on. When the list empties, queryDevicePower runs, and refreshStatistics follows once
 * every queried answer has arrived or none was sent.
 */
package com.branotro.ilightsinv2.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.branotro.ilightsinv2.R;
import com.branotro.ilightsinv2.base.BaseToolbarActivity;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.remote.RemoteServer;
import com.branotro.ilightsinv2.data.GatewayLogDatabase;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.device.GatewayConfig;
import com.branotro.ilightsinv2.dialog.PanelLifecycle;
import com.branotro.ilightsinv2.dialog.ProgressDialogBase;
import com.branotro.ilightsinv2.message.DeviceAddressMessage;
import com.branotro.ilightsinv2.message.LightAckMessage;
import com.branotro.ilightsinv2.message.LightStatusMessage;
import com.branotro.ilightsinv2.message.SensorConfigMessage;
import com.branotro.ilightsinv2.message.SensorStateMessage;
import com.branotro.ilightsinv2.protocol.GatewayPacket;
import com.branotro.ilightsinv2.command.CommandPacket;
import com.branotro.ilightsinv2.packets.ContentPacket;
import com.branotro.ilightsinv2.protocol.sensor.ChallengeRequest;
import com.branotro.ilightsinv2.protocol.sensor.StatusRequest;
import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.DatabaseFileManager;
import com.branotro.ilightsinv2.util.DeviceStatePacket;
import com.branotro.ilightsinv2.util.NetworkHelper;
import com.branotro.ilightsinv2.util.PreferenceStore;
import com.branotro.ilightsinv2.util.UsageTracker;
import com.branotro.ilightsinv2.view.WaveLoadingView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>汇总页面：显示本月和上月的电费与待机电费</p>
 * <p>
 * 进入这个界面，先从各网关下载日志数据库，再查询未知功率设备的功率，
 * 完成后从数据库加载用电统计数据并刷新显示
 * </p>
 */

public class SystemReportActivity extends BaseToolbarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public int getLayoutResId() {
		return R.layout.activity_system_report;
	}

	private WaveLoadingView waveView = null;

	/**
	 * Polls pendingGateways; startSync stops any earlier instance before a new one is made, and
	 * stopDownload and onDestroy stop it too.
	 */
	private DownloadThread downloadThread;

	//日志文件
	private File dbFile = null;
	//本次日志下载的大小
	private int downloadSize = 0;
	/**
	 * True while one gateway's transfer is in progress; set by DownloadThread and cleared by
	 * removeGatewayByMac or when the list is empty. Content events arriving while it is false are
	 * dropped. Volatile because the thread and the main-thread handlers both read it.
	 */
	private volatile boolean downloading = false;

	/**
	 * Made anew by each showProgressDialog call; the handlers and the thread call advance on it,
	 * so it must exist before DownloadThread starts.
	 */
	private DownloadProgressDialog progressDialog;

	/**
	 * 当前下载日志文件的网关
	 */
	private GatewayConnection currentGateway;
	/**
	 * 当前下载日志文件的网关
	 */
	private GatewayConfig currentDevice;

	/**
	 * 网关日志管理器
	 */
	private DatabaseFileManager gatewayManager;
	/**
	 * 网关列表
	 */
	private ArrayList<GatewayConfig> gateways;

	/**
	 * 待下载网关列表
	 */
	private ArrayList<GatewayConfig> pendingGateways;
	/**
	 * 已经收到内容包的序号之集合
	 */
	private Set<Integer> receivedSeqs = new HashSet<>();

	/*
	 * 如果存在读写SD卡的权限要求，用以下变量
	 */
	private int permissionRequestCode = 1;

	/**
	 * Set by startSync when the storage permission is already held; the permission callback starts
	 * the download only while it is still false.
	 */
	private boolean permissionGranted = false;

	/**
	 * Lets queryDevicePower run once per sync: set on its first call and cleared only in
	 * startSync, after the network check.
	 */
	private boolean queryingPower = false;

	/**
	 * Devices whose power rating is 0 or above Device.MAX_POWER; startSync empties it and
	 * collectUnknownPower appends to it.
	 */
	private ArrayList<Device> unknownPowerDevices = null;
	private ArrayList<Device> powerDevices = null;

	/**
	 * Keys from makeKey for power queries still unanswered; the value is always 0 and only the key
	 * set matters. When it is empty, corrrectScaleOfDevicePower rebuilds the statistics.
	 */
	private Map<Long, Integer> pendingPowerRequests = null;

	/**
	 * 记录每个设备的用电量数据
	 */
	private Map<String, ArrayList<UsageTracker>> powerRecordsByMac = null;

	/**
	 * 记录每个设备的开关状态数据
	 */
	private Map<String, ArrayList<DeviceStatePacket>> usageRecordsByMac = null;

	/**
	 * Progress dialog whose maximum is the number of gateways to handle; each finished, skipped or
	 * failed gateway calls advance once, and the dialog closes when the count reaches the maximum.
	 */
	class DownloadProgressDialog extends ProgressDialogBase {
		//已处理完的网关数

		private int downCount = 0;

		@Override
		public void onCancel(boolean dialog) {
			// Cancelling also sets lastRefreshTime, so the refresh button stays blocked for 10
			// seconds afterwards.
			super.onCancel(dialog);
			downCount = 0;
			//网关下载停止
			stopDownload();
			//记录刷新的时间
			lastRefreshTime = System.currentTimeMillis();
		}

		@Override
		public void onDismiss2() {
			super.onDismiss2();
			// Every way the dialog closes or is rebuilt resets the counter, so a later sync counts
			// from zero.
			downCount = 0;
		}

		@Override
		public void dismissDialog() {
			super.dismissDialog();
			downCount = 0;
		}

		@Override
		public void onViewReady() {
			super.onViewReady();
			downCount = 0;
		}

		/**
		 * Example with three gateways: the maximum is 3, the third call sets progress to 3, and 3
		 * − 3 ≤ 0 dismisses the dialog.
		 */
		void advance() {
			downCount++;

			// Guards a zero maximum; with the maximum forced to 1 the first call still closes the
			// dialog.
			if (progressBar.getMax() <= 0)
				progressBar.setMax(1);
			setProgress(downCount);

			//所有网关都处理完则关闭
			if (progressBar.getMax() - progressBar.getProgress() <= 0)
				dialog.dismiss();
		}
	}

	// 空实现
	private void emptyHook() {

	}

	private PreferenceStore settings;

	/**
	 * 币种符号
	 */
	private String currencySymbol;

	/**
	 * 电费单价
	 */
	private float powerRate = 0.0f;

	private void initManager() {
		gatewayManager = DatabaseFileManager.getInstance();
	}

	private TextView devicePowerView, deviceStatusView;

	private void bindListeners() {
		devicePowerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SystemReportActivity.this, DevicePowerStatusListActivity.class);
				i.putExtra("device_state", 10);
				startActivity(i);
			}
		});
		deviceStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SystemReportActivity.this, DeviceStatusListActivity.class);
				i.putExtra("device_state", 12);
				startActivity(i);
			}
		});

		// Refresh is refused while power answers are pending or within 10000 ms of the last
		// refresh or cancel; a tap 8 s after the last one shows the too-often toast.
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!powerRequested) {
					if (System.currentTimeMillis() - lastRefreshTime > 10000) {
						lastRefreshTime = System.currentTimeMillis();
						// The local databases are cleared before startSync; since initialized is
						// already true, startSync skips the local-only load and goes to the
						// network path.
						gatewayManager.clearDatabases(SystemReportActivity.this);
						startSync();
					} else {
						showShortToast(getString(R.string.txt_refresh_too_often));
					}
				} else {
					showShortToast(getString(R.string.txt_refresh_too_often));
				}
			}
		});
	}

	/**
	 * 电费显示
	 */
	private TextView standbyCostView, lastMonthCostView, lastMonthStandbyCostView, refreshView;

	/**
	 * 上月用电量
	 */
	private float lastMonthEnergy;
	/**
	 * 本月用电量
	 */
	private float monthEnergy;
	/**
	 * 本月待机用电量
	 */
	private float monthStandbyEnergy;
	/**
	 * 上月待机用电量
	 */
	private float lastMonthStandbyEnergy;

	/**
	 * powerRate and currencySymbol are cached here and read again in updateTopViews; the listener
	 * registered on defaultPrefs is removed in onDestroy.
	 */
	private void initSettings() {
		settings = PreferenceStore.getInstance(this);
		powerRate = settings.getScaleFactor();
		currencySymbol = settings.getServerAddress("￥");
		settings.defaultPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	private void initTitle() {
		setTitle(R.string.title_system_report);
	}

	/**
	 * The wave animation starts at once; onStart and onRestart start it again and onStop stops it.
	 */
	private void bindViews() {
		waveView = findViewById(R.id.wave_loading_view);
		waveView.setAnimDuration(3000);
		waveView.startAnim();

		standbyCostView = findViewById(R.id.standby_cost_view);
		lastMonthCostView = findViewById(R.id.last_month_power_cost_view);
		lastMonthStandbyCostView = findViewById(R.id.last_month_standby_cost_view);

		devicePowerView = findViewById(R.id.report_device_power_view);
		deviceStatusView = findViewById(R.id.report_device_status_view);
		refreshView = findViewById(R.id.report_refresh_view);
	}

	/**
	 * 启动下载进度条
	 */
	private void showProgressDialog() {
		// The dialog maximum is the pending list size at this moment, so it must be called after
		// loadGateways, as startDownload does.
		progressDialog = new DownloadProgressDialog();
		showTitledDialog(getString(R.string.txt_downloading_data), pendingGateways.size(), progressDialog, true);
	}

	/**
	 * True from the first power query sent until corrrectScaleOfDevicePower finds no pending key;
	 * the refresh button is blocked meanwhile.
	 */
	boolean powerRequested = false;

	/**
	 * startSync runs last because it needs settings from initSettings and gatewayManager from
	 * initManager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initTitle();
		bindViews();
		initSettings();
		bindListeners();
		initManager();
		startSync();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_system_report, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (downloadThread != null)
			downloadThread.stopRunning();

		// A transfer cut off here leaves a partial file, so deleteDatabaseIfSizeMismatch is called
		// for the current gateway with 0 as the size.
		if (downloading && currentDevice != null)
			gatewayManager.deleteDatabaseIfSizeMismatch(this, currentDevice.macAddress, 0);

		if (waveView != null) {
			waveView.stopAnim();
		}

		settings.defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
		getManager2().stopRemoteServer();
	}

	/**
	 * Handles one chunk of the log file. The header is read as a big-endian byte offset; the
	 * content is appended to dbFile and the next request starts where this chunk ends, until
	 * downloadSize is reached.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGatewayDBContentBackEvent(LightAckMessage msg) {
		ContentPacket packet = msg.getPacket();

		//非下载状态，数据丢弃
		if (!downloading)
			return;

		if (null == dbFile) {
			logMessage("网关数据库文件为空！！！！！");
			return;
		}

		//判断是否有重复的数据包
		if (receivedSeqs != null) {
			// The offset doubles as a sequence number, so a resent chunk with a seen offset is
			// dropped instead of being appended twice. receivedSeqs is changed under lock because
			// DownloadThread clears it.
			int packetSeq = ByteUtils.bytesToIntBigEndian(packet.getHeader());
			boolean added;
			synchronized (lock) {
				added = receivedSeqs.add(packetSeq);
			}
			if (!added) {
				logMessage("收到了存在过的数据包，忽略");
				return;
			}
		}

		int fSize = downloadSize;
		File f = dbFile;

		FileOutputStream fos;
		// Each chunk is appended to the file's end, so the file stays in order only because one
		// request is out at a time, each for the offset after the last chunk.
		try {
			fos = new FileOutputStream(f, true);
			// 将指定byte数组以追加的方式写入该文件
			fos.write(packet.getContent());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		int downloaded = ByteUtils.bytesToIntBigEndian(packet.getHeader()) + packet.getContent().length;
		// Done once the chunk reaches or passes the announced size; removing the head lets the
		// thread start the next gateway at its next poll.
		if (downloaded >= fSize) {
			//下载完毕，转到下一个网关
			if (null != currentDevice)
				removeGatewayByMac(currentDevice.macAddress);
			progressDialog.advance();
			showShortToast(ByteUtils.bytesToString(currentDevice.gatewayName) + " " + getString(R.string.txt_gateway_downloaded));
		} else {
			//还没下载完，继续
			int remain = fSize - downloaded;
			// With more than one buffer left, the request carries getEncryptKey() as its last
			// argument, otherwise the remaining count as two bytes. Example: downloadSize 25000
			// and a 10240-byte chunk at offset 10240 give downloaded 20480 and remain 4520, sent
			// as the count when the buffer size is 10240.
			if (remain > getMyApplication().getBufferSize()) {
				currentGateway.sendOta(ChallengeRequest.create(currentGateway, currentGateway.getMacAddressBytes(), ByteUtils.intToBytesBigEndian(downloaded), getMyApplication().getEncryptKey()), false);
				//还剩多少
				logMessage("下载进度 【" + fSize + " / " + downloaded + "】 读取长度 " + remain);
			} else
				currentGateway.sendOta(ChallengeRequest.create(currentGateway, currentGateway.getMacAddressBytes(), ByteUtils.intToBytesBigEndian(downloaded), ByteUtils.shortToBytes(remain)), false);

			// Share of the file received, e.g. 20480 of 25000 is 81.92, rounded to 82%.
			progressDialog.setHint(ByteUtils.bytesToString(currentDevice.gatewayName) + " " + Math.round((downloaded * 1f / fSize) * 100) + "%");
		}
	}

	/**
	 * 获得网关日志文件大小
	 *
	 * @param msg 收到获得网关日志文件大小的广播
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGatewayDBSizeBackEvent(LightStatusMessage msg) {
		//获得日志文件的长度
		int fileSize = ByteUtils.bytesToIntBigEndian(msg.getPacket().getSizeBytes());

		// Size answer for the current gateway: createDbFile returns the local file, and only a
		// length different from the announced size starts a transfer; equal sizes or a null file
		// skip to the next gateway.
		logMessage("fileSize = = = = = > " + fileSize);

		dbFile = gatewayManager.createDbFile(ByteUtils.bytesToHex(currentDevice.macAddress), fileSize, this);
		long fSize = 0L;
		if (null != dbFile) {
			fSize = dbFile.length();
		}
		if (null != dbFile && fSize != fileSize) {
			//大小不匹配, 开始下载指定的网关数据
			downloadSize = fileSize;

			// The first chunk request uses ByteBuffers.fourBytes as its offset argument; later
			// chunks are requested by the content handler.
			currentGateway.sendOta(ChallengeRequest.create(currentGateway, currentGateway.getMacAddressBytes(), ByteBuffers.fourBytes, getMyApplication().getEncryptKey()), false);
		} else {
			//大小匹配，转到下一个网关
			if (null != currentDevice) {
				// downloadSize is zeroed and the head removed without any chunk request, so the
				// thread moves on at its next 500 ms poll.
				downloadSize = 0;
				removeGatewayByMac(currentDevice.macAddress);
				progressDialog.advance();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetDevicePowerBackEvent(DeviceAddressMessage msg) {
		// Only sequence 7 is handled; the message's getLength() value is passed as the gateway
		// index half of the key.
		int state = msg.getSequence();
		switch (state) {
			case 7:
				corrrectScaleOfDevicePower(msg.getDeviceAddress(), msg.getLength());
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menu_item_power_rate_settings:
				startActivityOf(SystemReportPowerRateSettingActivity.class);
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * 获取网关日志文件内容超时，给出错误提示
	 *
	 * @param msg 广播消息
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemoteGetGatewayDBContentOverTimeEvent(SensorStateMessage msg) {
		// Chunk timeout: the partial file goes to deleteDatabaseIfSizeMismatch with 0, and the
		// gateway is removed and counted, so the download goes on with the next one.
		GatewayPacket packet = msg.getPacket();
		gatewayManager.deleteDatabaseIfSizeMismatch(this, packet.gatewayMacAddress, 0);
		removeGatewayByMac(packet.gatewayMacAddress);
		showShortToast(ByteUtils.bytesToString(currentDevice.gatewayName) + " " + getString(R.string.txt_network_abnormal));
		progressDialog.advance();

		// When the buffer size is 10240, the application switches to its small buffer size and
		// default key, which later chunk requests then use.
		if (getMyApplication().getBufferSize() == 10240) {
			getMyApplication().setBufferSize(getMyApplication().getSmallBufferSize());
			getMyApplication().setEncryptKey(getMyApplication().getDefaultKey());
		}
	}

	/**
	 * 获取网关日志文件大小超时，给出错误提示
	 *
	 * @param msg 广播消息
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemoteGetGatewayDBSizeOverTimeEvent(SensorConfigMessage msg) {
		// Size timeout: no chunk was written, so the gateway is only removed and counted.
		removeGatewayByMac(msg.getPacket().gatewayMacAddress);
		showShortToast(ByteUtils.bytesToString(currentDevice.gatewayName) + " " + getString(R.string.txt_network_abnormal));
		progressDialog.advance();
	}

	/**
	 * 权限要求回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		/*
		 * 这里再次检查权限，如果授权则启动下载
		 */
		if (requestCode == permissionRequestCode) {
			// Only this request code with its first result granted starts the download; a denial
			// leaves the sync stopped until refresh is pressed.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				/*
				 * 权限允许
				 */
				if (!permissionGranted) {
					startDownload();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		waveView.startAnim();
	}

	/**
	 * 设置发生改变时的处理
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sh, String key) {
		// Only these two keys redraw the cost views; updateTopViews reads rate and symbol again,
		// and updateLastMonthViews then uses those refreshed fields.
		if (key.equals("8") || key.equals("6")) {
			updateTopViews();
			updateLastMonthViews();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		waveView.startAnim();
	}

	@Override
	protected void onStop() {
		super.onStop();
		waveView.stopAnim();
	}

	/**
	 * 停止下载并清空待下载列表
	 */
	public void stopDownload() {
		if (downloadThread != null)
			downloadThread.stopRunning();

		if (downloading && currentDevice != null)
			gatewayManager.deleteDatabaseIfSizeMismatch(this, currentDevice.macAddress, 0);
		getManager2().stopRemoteServer();
		// Clearing the list under lock keeps DownloadThread from starting another gateway before
		// it sees the stop.
		synchronized (lock) {
			pendingGateways.clear();
		}
	}

	/**
	 * 汇总用电统计
	 *
	 * @param timeKey 要统计的年份
	 * @param dayE    要统计的月份
	 */
	public UsageTracker.UsageRecord sumPowerTotals(int timeKey, int dayE) {
		// Records are found by the hex string of each power device's MAC, and one counts only if
		// its count equals timeKey; its getDailyUsage(dayE) result is added into one total. Empty
		// maps or device lists give an empty UsageRecord.
		UsageTracker.UsageRecord results = new UsageTracker.UsageRecord();
		if (powerRecordsByMac == null || powerRecordsByMac.size() == 0)
			return results;

		//设备列表
		if (powerDevices == null || powerDevices.size() == 0)
			return results;

		for (int j = 0; j < powerDevices.size(); j++) {
			Device device = powerDevices.get(j);
			byte[] macAddress = device.getMacAddress();
			if (macAddress == null)
				continue;
			String deviceMac = ByteUtils.bytesToHex(macAddress);
			ArrayList<UsageTracker> historyUsageRecords = powerRecordsByMac.get(deviceMac);
			if (historyUsageRecords != null && historyUsageRecords.size() > 0) {
				for (int i = 0; i < historyUsageRecords.size(); i++) {
					UsageTracker e = historyUsageRecords.get(i);
					// A record with its own scale is summed as is; one without is summed only if
					// the device rating is above 0 and below Device.MAX_POWER, otherwise it is
					// skipped.
					if (e != null && e.scale > 0) {
						if (e.count == timeKey) {
							UsageTracker.UsageRecord dS = e.getDailyUsage(dayE);
							results.totalCount += dS.totalCount;
							results.totalUsage += dS.totalUsage;
							results.surplus += dS.surplus;
						}
					} else if (e != null && device.getPowerRating() > 0 && device.getPowerRating() < Device.MAX_POWER) {
						//未设缩放因子时，按设备功率设定

						if (e.count == timeKey) {
							// setScale changes the record held in the application map, so later
							// sums take the first branch for it.
							e.setScale(device.getPowerRating());
							UsageTracker.UsageRecord dS = e.getDailyUsage(dayE);
							results.totalCount += dS.totalCount;
							results.totalUsage += dS.totalUsage;
							results.surplus += dS.surplus;
						}
					}
				}
			}
		}

		return results;
	}

	/**
	 * 更新与电费有关的显示顶部三项
	 */
	private void updateTopViews() {
		currencySymbol = settings.getServerAddress("￥");
		powerRate = settings.getScaleFactor();

		// Example: monthEnergy 123.4 and powerRate 0.5 give the symbol plus 61.7; a zero on either
		// side shows the dash placeholder.
		if (powerRate > 0f && monthEnergy > 0f) {
			waveView.setTopTitle(currencySymbol + ByteUtils.formatOneDecimal(monthEnergy * powerRate));
		} else {
			waveView.setTopTitle("— —");
		}

		// Standby cost follows the same rule as the top title, using monthStandbyEnergy.
		if (standbyCostView != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (monthStandbyEnergy > 0f && powerRate > 0f) {
						String txtCost = currencySymbol + ByteUtils.formatOneDecimal(monthStandbyEnergy * powerRate);
						standbyCostView.setText(txtCost);
					} else {
						standbyCostView.setText("— —");
					}
				}
			});
	}

	/**
	 * 更新与上月电费有关的显示
	 */
	private void updateLastMonthViews() {
		// Last month's costs show whenever the energy is above zero; powerRate is not tested here,
		// so a zero rate shows a zero cost.
		if (lastMonthCostView != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (lastMonthEnergy > 0f) {
						String txtCost = currencySymbol + ByteUtils.formatOneDecimal(lastMonthEnergy * powerRate);
						lastMonthCostView.setText(txtCost);
					} else {
						lastMonthCostView.setText("— —");
					}
				}
			});

		if (lastMonthStandbyCostView != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (lastMonthStandbyEnergy > 0f) {
						String txt = currencySymbol + ByteUtils.formatOneDecimal(lastMonthStandbyEnergy * powerRate);
						lastMonthStandbyCostView.setText(txt);
					} else {
						lastMonthStandbyCostView.setText("— —");
					}
				}
			});
	}

	/**
	 * 查询设备功率并设定到设备上
	 */
	private void queryDevicePower() {
		// Sends one power query per unknown-rating device whose gateway connection is ready,
		// recording each key in pendingPowerRequests; answers come back through
		// onGetDevicePowerBackEvent. If nothing is sent, the statistics are rebuilt at once.
		if (queryingPower)//已经在请求中，则忽略
			return;

		queryingPower = true;
		// collectUnknownPower appends to the list startSync emptied, so one call per sync keeps it
		// free of duplicates.
		collectUnknownPower();

		if (unknownPowerDevices != null && unknownPowerDevices.size() > 0) {
			GatewayConnection connection;
			boolean sent = false;
			for (int i = 0; i < unknownPowerDevices.size(); i++) {
				Device t = unknownPowerDevices.get(i);
				if (t == null)
					continue;

				// Devices whose gateway is missing or not ready get neither a query nor a pending
				// key.
				connection = getManager2().getGatewayByIndex(t.getGatewayDatabaseIndex());
				if (connection != null && connection.isReady()) {
					if (pendingPowerRequests != null)
						pendingPowerRequests.put(makeKey(ByteUtils.bytesToShort(t.getDeviceAddress()), t.getGatewayDatabaseIndex()), 0);

					//每个设备都发一次功率查询命令
					CommandPacket command = CommandPacket.createCommand(connection, t.getDeviceAddress(), t.getEndPoint(), new byte[] {0, 25}, (byte) 0, (byte) 0,
							(byte) 1,
							(byte) 0,
							(byte) 0,
							(byte) 8,
							new byte[] {2, 0, 7, 0, 8, 0, (byte) -2, 0});
					command.setType(7);
					command.setIsNoCommandOrder(t.getDeviceAddress());
					command.setRetryCount(1);
					connection.sendPacket(command, false);
					sent = true;
					// powerRequested keeps the refresh button blocked until every key is answered.
					if (!powerRequested)
						powerRequested = true;
				}
			}
			//没有发出查询命令，直接刷新
			if (!sent)
				refreshStatistics();
		} else {
			//不需要查询
			emptyHook();

			refreshStatistics();
		}
	}

	/**
	 * 收到指定设备的功率应答，所有应答都收到后刷新统计
	 *
	 * @param deviceAddress
	 * @param gatewayIndex
	 */
	private void corrrectScaleOfDevicePower(byte[] deviceAddress, int gatewayIndex) {
		// Removes the answered device's key; once none is left the power flag is cleared and the
		// statistics rebuilt. An answer for an unknown key also rebuilds them if the map is
		// already empty.
		long key = makeKey(ByteUtils.bytesToShort(deviceAddress), gatewayIndex);
		if (pendingPowerRequests != null) {
			pendingPowerRequests.remove(key);
		}
		if (pendingPowerRequests == null || pendingPowerRequests.size() <= 0) {
			//所有命令都收到了才计算数据
			powerRequested = false;
			emptyHook();
			refreshStatistics();
		}
	}

	/**
	 * Time in ms of the last refresh tap or dialog cancel; 0 lets the first tap through.
	 */
	private long lastRefreshTime = 0l;

	/**
	 * Rebuilds everything from the local log databases: the power device list, energy records and
	 * on/off state records grouped by device MAC, all stored in the application; then sums this
	 * and last month and updates the views.
	 */
	private void refreshStatistics() {
		/*
		 * 获取设备列表
		 */
		powerDevices = getMyApplication().getConnectedList();
		if (powerDevices == null)
			powerDevices = new ArrayList<>();
		// Clearing changes the list the application returned, which is filled here and stored back
		// below.
		powerDevices.clear();

		if (gateways != null && gateways.size() > 0) {
			for (int i = 0; i < gateways.size(); i++) {
				GatewayConfig gatewayConfig = gateways.get(i);
				if (gatewayConfig == null)
					continue;
				// Same device query as collectUnknownPower, so both work on the same devices.
				ArrayList<Device> devices = getManager2().getDevicesAndGroups(true, false, gatewayConfig.databaseIndex, false, 128, 34);//有用电量的类型
				for (int j = 0; j < devices.size(); j++) {
					Device t = devices.get(j);
					if (t == null)
						continue;
					powerDevices.add(t);
				}
			}
		}

		/*
		 * 获取用电量统计记录
		 */
		powerRecordsByMac = (Map<String, ArrayList<UsageTracker>>) getMyApplication().getGroupMap();
		if (powerRecordsByMac == null)
			powerRecordsByMac = new HashMap<>();
		powerRecordsByMac.clear();

		boolean scalePlugedIn = false;
		// Energy records are read only when some power device exists; otherwise the map stays
		// empty and every sum is zero.
		if (powerDevices != null && powerDevices.size() > 0) {
			for (int i = 0; i < gateways.size(); i++) {
				GatewayConfig gatewayConfig = gateways.get(i);
				// Minimum scale per gateway is gatewayType as an unsigned byte times 10, e.g. type
				// 5 gives 50; any record below it is raised and scalePlugedIn is set.
				int scale = (gatewayConfig.gatewayType & 0xFF) * 10;
				try {
					GatewayLogDatabase helper2 = gatewayManager.openDatabase(gatewayConfig.macAddress, this);
					if (helper2 != null) {
						ArrayList<UsageTracker> powerRecords = helper2.getElectricityList();
						if (powerRecords.size() > 0) {
							for (int j = 0; j < powerRecords.size(); j++) {
								UsageTracker e = powerRecords.get(j);
								String deviceMac = ByteUtils.bytesToHex(e.buffer);
								ArrayList<UsageTracker> workQueue = powerRecordsByMac.get(deviceMac);
								if (workQueue == null)
									workQueue = new ArrayList<>();

								if (e.getScale() < scale) {
									e.setScale(scale);
									scalePlugedIn = true;
								}
								workQueue.add(e);
								if (deviceMac != null)
									powerRecordsByMac.put(deviceMac, workQueue);
							}
						}
						// Each database is closed after reading; an exception while opening or
						// reading shows a toast and the loop goes on with the next gateway.
						helper2.close();
					}
				} catch (Exception e) {
					showShortToast(getString(R.string.txt_database_access_error));
				}
			}
		}

		/*
		 * 获取设备开关状态统计数据
		 */
		usageRecordsByMac = (Map<String, ArrayList<DeviceStatePacket>>) getMyApplication().getDeviceMap();
		if (usageRecordsByMac == null)
			usageRecordsByMac = new HashMap<>();
		usageRecordsByMac.clear();

		// State records are read for every gateway, whatever the device count, and grouped by the
		// hex of each record's header.
		for (int i = 0; i < gateways.size(); i++) {
			GatewayConfig gatewayConfig = gateways.get(i);
			try {
				GatewayLogDatabase helper2 = gatewayManager.openDatabase(gatewayConfig.macAddress, this);
				if (helper2 != null) {
					ArrayList<DeviceStatePacket> usageRecords = helper2.getDeviceStates();
					if (usageRecords.size() > 0) {
						for (int j = 0; j < usageRecords.size(); j++) {
							DeviceStatePacket e = usageRecords.get(j);
							String deviceMac = ByteUtils.bytesToHex(e.getHeader());
							ArrayList<DeviceStatePacket> workQueue = usageRecordsByMac.get(deviceMac);
							if (workQueue == null)
								workQueue = new ArrayList<>();

							workQueue.add(e);

							if (deviceMac != null)
								usageRecordsByMac.put(deviceMac, workQueue);
						}
					}
					helper2.close();
				}
			} catch (Exception e) {
				showShortToast(getString(R.string.txt_database_access_error));
			}
		}

		getMyApplication().setDeviceMap(usageRecordsByMac);

		getMyApplication().setConnectedList(powerDevices);
		// The flag stored next records whether any record's scale was raised in this pass.
		getMyApplication().setGroupMap(powerRecordsByMac);
		//更新是否设置过缩放因子的标记位
		getMyApplication().setInitialized(scalePlugedIn);

		/*
		 * 获取当月和上月的日期
		 */

		Calendar calendar = Calendar.getInstance();

		int month = calendar.get(Calendar.MONTH) + 1;//+1：对于Calendar，月份表示范围为0-11

		int year = calendar.get(Calendar.YEAR);//获取年份

		// All four totals are zeroed first, so a month without data shows the placeholder instead
		// of an old value.
		monthEnergy = 0f;
		monthStandbyEnergy = 0f;
		lastMonthEnergy = 0f;
		lastMonthStandbyEnergy = 0f;

		if (month > 0) {
			UsageTracker.UsageRecord monthly = sumPowerTotals(year, month);
			if (monthly != null) {
				if (monthly.totalCount > 0) {
					// Totals are in tenths: a totalCount of 1234 becomes 123.4 and is shown with
					// the degree unit; surplus becomes standby energy the same way.
					monthEnergy = monthly.totalCount / 10f;
					waveView.setCenterTitle(ByteUtils.formatOneDecimal(monthEnergy) + getString(R.string.txt_unit_degree));
				} else {
					waveView.setCenterTitle("— —");
				}

				if (monthly.surplus > 0) {

					monthStandbyEnergy = monthly.surplus / 10f;
				}
			}

			// Runs only after monthEnergy and monthStandbyEnergy are set, since it reads both.
			updateTopViews();
			/*
			 * 计算上一个月的电费
			 */
			UsageTracker.UsageRecord lastMonth;
			//如果这个月是1月，获取上一年的12月的用电量
			if (month == 1)
				lastMonth = sumPowerTotals(year - 1, 12);
			else
				lastMonth = sumPowerTotals(year, month - 1);//获得前一个月的用电量

			// Last month's totals convert the same way before updateLastMonthViews draws them.
			if (lastMonth != null) {
				if (lastMonth.totalCount > 0) {
					lastMonthEnergy = lastMonth.totalCount / 10f;
				}
				if (lastMonth.surplus > 0) {
					lastMonthStandbyEnergy = lastMonth.surplus / 10f;
				}
			}
			updateLastMonthViews();
		}
	}

	/**
	 * 是否已做过首次进入的处理
	 */
	private boolean initialized = false;

	/**
	 * 开始同步以获取汇总数据
	 */
	private void startSync() {
		// On the first entry only, if settings.getGroupCount(0) is above 0, it shows local data
		// with no download or power query; otherwise it sets the count to 1 and goes on to the
		// network path.
		if (pendingGateways == null)
			pendingGateways = new ArrayList<>();
		pendingGateways.clear();

		if (gateways == null)
			gateways = new ArrayList<>();
		gateways.clear();

		//未知功率的设备列表
		if (unknownPowerDevices == null)
			unknownPowerDevices = new ArrayList<>();
		unknownPowerDevices.clear();

		if (!initialized) {
			initialized = true;

			//首次进入时，若已有记录则只从本地加载数据
			int count = settings.getGroupCount(0);

			if (count > 0) {
				loadGateways();
				collectUnknownPower();
				refreshStatistics();
				return;
			}
			settings.setGroupCount(1);
		}

		// An earlier thread is stopped before startDownload can create a new one.
		if (downloadThread != null) {
			downloadThread.stopRunning();
			downloadThread = null;
		}

		emptyHook();

		/*
		 * 加载待同步的清单
		 */
		if (pendingPowerRequests == null)
			pendingPowerRequests = new HashMap<>();
		pendingPowerRequests.clear();

		// A network type of 0 ends the sync here with a toast, before any permission prompt.
		recordStore = NetworkHelper.getInstance(this);

		//当前网络不可用，不开始同步
		if (recordStore.getNetworkType() == 0) {
			showShortToast(getString(R.string.txt_no_available_network));
			return;
		}

		/*
		 * 权限判断
		 */
		permissionGranted = false;

		// Cleared here so this sync may send power queries again.
		queryingPower = false;

		// Without the storage permission, the request is made after the explanation dialog closes,
		// and onRequestPermissionsResult starts the download.
		if (!hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {

			showMessageDialog(getString(R.string.txt_granting_read_write_permissions), new PanelLifecycle() {
				@Override
				public void onClose() {
					super.onClose();
					/*
					 * 未被授权，则启动授权请求
					 */
					requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", permissionRequestCode);

				}
			});

			return;//等待授权后回调再启动
		} else {
			permissionGranted = true;
			startDownload();
		}
	}

	/**
	 * Appends each counted device whose rating is 0 or above Device.MAX_POWER; null gateways and
	 * devices are skipped.
	 */
	private void collectUnknownPower() {
		if (gateways != null && gateways.size() > 0)
			for (int i = 0; i < gateways.size(); i++) {
				GatewayConfig gatewayConfig = gateways.get(i);
				if (gatewayConfig == null)
					continue;

				//获取支持功率评估的设备列表
				ArrayList<Device> devices = getManager2().getDevicesAndGroups(true, false, gatewayConfig.databaseIndex, false, 128, 34);//有用电量的类型
				for (int j = 0; j < devices.size(); j++) {
					Device t = devices.get(j);
					if (t == null)
						continue;

					if (t.getPowerRating() == 0 || t.getPowerRating() > Device.MAX_POWER) {
						unknownPowerDevices.add(t);
					}
				}
			}
	}

	private NetworkHelper recordStore;

	/**
	 * Adds each non-null connection's gateway info to both gateways and pendingGateways; the local
	 * list shadows the field, hence the qualified field access.
	 */
	private void loadGateways() {
		ArrayList<GatewayConnection> gateways = getManager2().getGateways(false);
		for (int i = 0; i < gateways.size(); i++) {
			GatewayConnection gatewayConnection = gateways.get(i);

			if (gatewayConnection != null) {
				SystemReportActivity.this.gateways.add(gatewayConnection.getGatewayInfo());
				//同时加入待下载列表
				pendingGateways.add(gatewayConnection.getGatewayInfo());
			}
		}
	}

	/**
	 * 启动下载和显示下载进度
	 */
	private void startDownload() {
		// With no gateway connections nothing is downloaded and the power query runs directly.
		loadGateways();

		if (!pendingGateways.isEmpty()) {
			//启动网关日志文件下载线程
			showProgressDialog();
			// The dialog is shown before the thread starts, so advance calls posted by the thread
			// find it.
			downloadThread = new DownloadThread();
			downloadThread.start();
		} else {
			queryDevicePower();
		}
	}

	/**
	 * Feeds gateways to the main-thread handlers one at a time; pendingGateways, downloading and
	 * receivedSeqs are changed under lock by both sides.
	 */
	private class DownloadThread extends Thread {

		volatile boolean running = true;

		void stopRunning() {
			running = false;
		}

		@Override
		public void run() {
			super.run();
			Looper.prepare();
			GatewayConfig t;
			// The thread checks the list every 500 ms. It starts a gateway only when none is in
			// progress, and it leaves downloading set until the head of the list is removed.
			while (running) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				synchronized (lock) {
					if (pendingGateways != null && pendingGateways.size() > 0) {
						if (!downloading) {
							downloading = true;
							receivedSeqs.clear();
							t = pendingGateways.get(0);
							currentDevice = t;
							// showOptionPickerDialog points RemoteServer at this gateway; a null
							// entry or unresolvable address drops the gateway and counts it in the
							// dialog on the main thread.
							if (t != null && showOptionPickerDialog(currentDevice)) {
								//同时连接多个网关，这里指定要处理的网关
								currentGateway = getManager2().getGateway(currentDevice.macAddress);
								if (currentGateway != null) {
									logMessage("要下载的网关 【" + ByteUtils.bytesToString(currentDevice.gatewayName) + "】");
									// After this request the thread only waits: downloading stays
									// true until a handler calls removeGatewayByMac for this
									// gateway.
									currentGateway.sendOta(StatusRequest.create(currentGateway, currentGateway.getMacAddressBytes()), false);
								}
							} else {
								pendingGateways.remove(0);
								downloading = false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.advance();
									}
								});
							}
						}
					} else {
						// When the list is empty the thread stops itself and starts the power query.
						// Looper.loop then handles the messages already queued and returns.
						downloading = false;
						receivedSeqs.clear();
						stopRunning();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Posted to the main thread, where the event handlers also run.
								queryDevicePower();
							}
						});
					}
				}

			}
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}

	/**
	 * Guards pendingGateways and receivedSeqs between DownloadThread and the main-thread handlers.
	 */
	private final Object lock = new Object();

	/**
	 * 设置下载日志文件所用的服务器地址
	 */
	private boolean showOptionPickerDialog(GatewayConfig device) {

		// The remote server is stopped before any new address is set, even when the method then
		// returns false.
		getManager2().stopRemoteServer();

		if (device == null)
			return false;

		InetAddress address = null;
		try {

			// A missing ip1 or one whose first byte is 0 falls back to the fixed host literal;
			// otherwise ip1 is read as a text host name.
			if (device.ip1 == null || device.ip1[0] == 0) {
				address = InetAddress.getByName("203.0.113.10");
			} else {
				address = InetAddress.getByName(ByteUtils.bytesToString(device.ip1));
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}

		RemoteServer.getInstance().setServer(address, device.port);
		return true;
	}

	/**
	 * 重置下载标记
	 */
	private void removeGatewayByMac(byte[] mac) {
		// Removes the head only when mac equals the current device's MAC, since the thread always
		// works on index 0; a late answer for an earlier gateway changes nothing. Resetting
		// downloading lets the next poll start the next gateway.
		synchronized (lock) {
			if (pendingGateways != null && pendingGateways.size() > 0 && currentDevice != null) {
				if (Arrays.equals(mac, currentDevice.macAddress)) {
					//重置，开始下一台
					pendingGateways.remove(0);
					downloading = false;
					receivedSeqs.clear();
				}
			}
		}
	}

	/**
	 * Puts address in the high 32 bits and index in the low ones, e.g. address 258 and index 3
	 * give 0x0000010200000003.
	 */
	private long makeKey(int address, int index) {
		return ((long) address << 32) | index;
	}
}
