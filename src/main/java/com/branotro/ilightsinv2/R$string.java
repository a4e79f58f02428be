/*
 * Maps string resource names to int IDs that Android resource lookups such as getString take in
 * place of literal text. All values share the high half 0x7f0f. Their low halves run from 0x0000
 * to 0x024a with no gaps and go up by one per field. That order matches the field names sorted by
 * raw character code, not by dictionary order. The fields are static final ints set from literals,
 * so javac copies each value into every class that reads it, and a reader only sees a changed ID
 * once it is itself recompiled. No field refers to another, and nothing must be called in any
 * order.
 */
package com.branotro.ilightsinv2;

/**
 * Final, with only constants and an empty constructor, so there is nothing to subclass or
 * override. The $ is an ordinary identifier character here and must stay exactly as written
 * wherever the class is named. The 587 fields correspond one to one with entry indexes 0 through
 * 586, so each field's rank in the sorted name list is its index. In the Android layout
 * 0xPPTTEEEE, that index is the EEEE part.
 */
public final class R$string {
  /**
   * Index 0 starts the table. Sorting uses character codes, so names starting with uppercase
   * letters (A is 65, U is 85) come first, then the one starting with underscore (95), and only
   * then the lowercase names (a is 97).
   */
  public static final int ADValue=0x7f0f0000;

  /**
   * Index 1, because B (66) follows A (65). Under a case-insensitive order this name would fall
   * among the lowercase b names instead, and every index between them would move.
   */
  public static final int Baudrate=0x7f0f0001;

  /**
   * Against RGB_Audio the first differing character is L (76) versus underscore (95), so this name
   * takes index 2 and RGB_Audio index 3.
   */
  public static final int RGBLight=0x7f0f0002;

  public static final int RGB_Audio=0x7f0f0003;

  public static final int UponstanceBrightness=0x7f0f0004;

  /**
   * Underscore (95) sits between the uppercase run and lowercase a (97), so this is the last of
   * the six names that do not start with a lowercase letter (index 5). The lowercase run begins at
   * index 6.
   */
  public static final int _DeviceDetected=0x7f0f0005;

  /**
   * The abc_ names share a prefix, so they form one contiguous block from index 6 (0x06) through
   * index 32 (0x20), ending at abc_toolbar_collapse_description.
   */
  public static final int abc_action_bar_home_description=0x7f0f0006;

  public static final int abc_action_bar_up_description=0x7f0f0007;

  public static final int abc_action_menu_overflow_description=0x7f0f0008;

  public static final int abc_action_mode_done=0x7f0f0009;

  public static final int abc_activity_chooser_view_see_all=0x7f0f000a;

  public static final int abc_activitychooserview_choose_application=0x7f0f000b;

  public static final int abc_capital_off=0x7f0f000c;

  public static final int abc_capital_on=0x7f0f000d;

  public static final int abc_menu_alt_shortcut_label=0x7f0f000e;

  public static final int abc_menu_ctrl_shortcut_label=0x7f0f000f;

  public static final int abc_menu_delete_shortcut_label=0x7f0f0010;

  public static final int abc_menu_enter_shortcut_label=0x7f0f0011;

  public static final int abc_menu_function_shortcut_label=0x7f0f0012;

  public static final int abc_menu_meta_shortcut_label=0x7f0f0013;

  public static final int abc_menu_shift_shortcut_label=0x7f0f0014;

  public static final int abc_menu_space_shortcut_label=0x7f0f0015;

  public static final int abc_menu_sym_shortcut_label=0x7f0f0016;

  public static final int abc_prepend_shortcut_label=0x7f0f0017;

  public static final int abc_search_hint=0x7f0f0018;

  public static final int abc_searchview_description_clear=0x7f0f0019;

  public static final int abc_searchview_description_query=0x7f0f001a;

  public static final int abc_searchview_description_search=0x7f0f001b;

  public static final int abc_searchview_description_submit=0x7f0f001c;

  public static final int abc_searchview_description_voice=0x7f0f001d;

  public static final int abc_shareactionprovider_share_with=0x7f0f001e;

  public static final int abc_shareactionprovider_share_with_application=0x7f0f001f;

  public static final int abc_toolbar_collapse_description=0x7f0f0020;

  /**
   * Index 0x21, which is 33. A name that is a prefix of another sorts before it, so account
   * precedes accountDelFail and the other account names.
   */
  public static final int account=0x7f0f0021;

  public static final int accountDelFail=0x7f0f0022;

  public static final int accountDeleted=0x7f0f0023;

  public static final int accountManage=0x7f0f0024;

  public static final int accountUnavailable=0x7f0f0025;

  /**
   * Comes after accountUnavailable because U (85) is lower than i (105), even though i comes
   * earlier in the alphabet. Inserting a name here by dictionary order would give the wrong index.
   */
  public static final int accountisnohave=0x7f0f0026;

  /**
   * Index 0x27, which is 39. It follows every account name because its third character t (116) is
   * above c (99). It precedes add because its second character c (99) is below d (100).
   */
  public static final int activeIn_Days=0x7f0f0027;

  public static final int add=0x7f0f0028;

  public static final int addArea=0x7f0f0029;

  public static final int addDevice=0x7f0f002a;

  public static final int addGateWay=0x7f0f002b;

  public static final int addGatewayFirst=0x7f0f002c;

  public static final int addGroup=0x7f0f002d;

  public static final int addGroupFinish=0x7f0f002e;

  public static final int addScene=0x7f0f002f;

  public static final int addTimer=0x7f0f0030;

  public static final int added=0x7f0f0031;

  public static final int addingGroup=0x7f0f0032;

  /**
   * Follows addingGroup because G (71) is lower than underscore (95), and so takes index 0x33,
   * which is 51.
   */
  public static final int adding_=0x7f0f0033;

  public static final int admin=0x7f0f0034;

  public static final int adminPassword=0x7f0f0035;

  public static final int allChannel=0x7f0f0036;

  public static final int alldevice=0x7f0f0037;

  public static final int ampereUnit=0x7f0f0038;

  /**
   * Worked value: 0x7f0f0000 plus entry 0x39 (57) gives 0x7f0f0039. Exactly 57 names sort before
   * this one.
   */
  public static final int app_name=0x7f0f0039;

  public static final int appbar_scrolling_view_behavior=0x7f0f003a;

  public static final int areYouSureDelete=0x7f0f003b;

  public static final int areYouSureDeleteDevice=0x7f0f003c;

  public static final int areYouSureSwitchSceneTo=0x7f0f003d;

  public static final int areYouSureToDeleteAccount=0x7f0f003e;

  public static final int areYouSureToDeleteArea=0x7f0f003f;

  public static final int areYouSureToDeleteGateway=0x7f0f0040;

  public static final int areYouSureToDeleteGroup=0x7f0f0041;

  public static final int areYouSureToDeleteScene=0x7f0f0042;

  public static final int areYouSureToDeleteTimer=0x7f0f0043;

  public static final int areYouSureToExitApplication=0x7f0f0044;

  public static final int areYouSureToResetGateway=0x7f0f0045;

  /**
   * Placed after areYouSureToResetGateway because T (84) is lower than c (99).
   */
  public static final int areYouSureclearbindinfor=0x7f0f0046;

  /**
   * Follows every areYouSure name because at the fourth character Y (89) is lower than a (97). It
   * takes index 0x47, which is 71.
   */
  public static final int area=0x7f0f0047;

  public static final int areaControl=0x7f0f0048;

  public static final int areaDelFail=0x7f0f0049;

  public static final int areaDeleted=0x7f0f004a;

  public static final int areaName=0x7f0f004b;

  public static final int areaReachMaxLimit=0x7f0f004c;

  public static final int assignDevice=0x7f0f004d;

  public static final int auto=0x7f0f004e;

  public static final int autorunsensortime=0x7f0f004f;

  public static final int back=0x7f0f0050;

  public static final int backUpData=0x7f0f0051;

  public static final int bd=0x7f0f0052;

  public static final int beforeUseTheElectricitySystem=0x7f0f0053;

  public static final int bindDelFail=0x7f0f0054;

  public static final int bindDeleted=0x7f0f0055;

  public static final int bindSetting=0x7f0f0056;

  public static final int bluetoothVersion=0x7f0f0057;

  public static final int bottom_sheet_behavior=0x7f0f0058;

  public static final int brightness=0x7f0f0059;

  public static final int broadcastOff=0x7f0f005a;

  public static final int broadcastOn=0x7f0f005b;

  public static final int buttonCheckingFailed=0x7f0f005c;

  public static final int buttonCheckingUpdate=0x7f0f005d;

  public static final int buttonCurrentVersionIsLatest=0x7f0f005e;

  public static final int buttonDownloadCanceled=0x7f0f005f;

  public static final int buttonDownloadFailed=0x7f0f0060;

  public static final int buttonInstall=0x7f0f0061;

  public static final int buttonUpdateFileDownloadComplete=0x7f0f0062;

  public static final int buttonVersionUpdateAvailable=0x7f0f0063;

  public static final int buttonWaitingResponse=0x7f0f0064;

  public static final int canNotDeleteAdmin=0x7f0f0065;

  public static final int canNotGetThisAccountNum=0x7f0f0066;

  public static final int canNotModifyDeviceInRemoteMode=0x7f0f0067;

  public static final int canNotUseThisName=0x7f0f0068;

  public static final int cancel=0x7f0f0069;

  public static final int cancelSelectAll=0x7f0f006a;

  public static final int cannotModifyAdminAccount=0x7f0f006b;

  public static final int cc2538Version=0x7f0f006c;

  public static final int centerBrightness=0x7f0f006d;

  public static final int centerBrightnessKeepTime=0x7f0f006e;

  public static final int channel=0x7f0f006f;

  /**
   * Index 0x70, which is 112. The shorter name channel holds 0x6f just before it, and the digits 1
   * to 4 then give four consecutive indexes ending at 0x73, which is 115.
   */
  public static final int channel1=0x7f0f0070;

  public static final int channel2=0x7f0f0071;

  public static final int channel3=0x7f0f0072;

  public static final int channel4=0x7f0f0073;

  public static final int character_counter_content_description=0x7f0f0074;

  public static final int character_counter_pattern=0x7f0f0075;

  public static final int checkDetail=0x7f0f0076;

  public static final int checkInformation=0x7f0f0077;

  public static final int checkUpdate=0x7f0f0078;

  public static final int checkUpdateFailedPleaseTryAgain=0x7f0f0079;

  public static final int chooseDevice=0x7f0f007a;

  public static final int clearBind=0x7f0f007b;

  public static final int closed=0x7f0f007c;

  public static final int colorTemperature=0x7f0f007d;

  public static final int colorTemperatureRange=0x7f0f007e;

  public static final int commandInterval=0x7f0f007f;

  public static final int commit=0x7f0f0080;

  public static final int commitToGatewayFail=0x7f0f0081;

  public static final int committingChangeToGateway=0x7f0f0082;

  public static final int controller=0x7f0f0083;

  public static final int copyArea=0x7f0f0084;

  public static final int copyBind=0x7f0f0085;

  public static final int copyDevice=0x7f0f0086;

  public static final int copyGroup=0x7f0f0087;

  public static final int copyScene=0x7f0f0088;

  public static final int copySchedule=0x7f0f0089;

  public static final int copySubAccount=0x7f0f008a;

  public static final int createAccount=0x7f0f008b;

  public static final int createArea=0x7f0f008c;

  public static final int createGroupFailed=0x7f0f008d;

  public static final int curlifehour=0x7f0f008e;

  public static final int curmonthele=0x7f0f008f;

  public static final int curmonthsaveele=0x7f0f0090;

  public static final int current=0x7f0f0091;

  public static final int currentAbbreviation=0x7f0f0092;

  public static final int currentGateway=0x7f0f0093;

  /**
   * Index 0x94, which is 148. Adding or removing any name that sorts before this one would move it
   * up or down by one.
   */
  public static final int day=0x7f0f0094;

  public static final int define_roundedimageview=0x7f0f0095;

  public static final int delayLightMinBrightnesss=0x7f0f0096;

  public static final int delete=0x7f0f0097;

  public static final int deleteAccountOverTime=0x7f0f0098;

  public static final int deleteAreaOverTime=0x7f0f0099;

  public static final int deleteDeviceNotResponse=0x7f0f009a;

  public static final int deleteDeviceOrGroupFail=0x7f0f009b;

  public static final int deleteDeviceOverTime=0x7f0f009c;

  public static final int deleteFailed=0x7f0f009d;

  public static final int deleteGroup=0x7f0f009e;

  public static final int deleteGroupOverTime=0x7f0f009f;

  public static final int deleteSceneOverTime=0x7f0f00a0;

  public static final int deleteSuccess=0x7f0f00a1;

  public static final int deleteTimerOverTime=0x7f0f00a2;

  public static final int deleting_=0x7f0f00a3;

  public static final int detail=0x7f0f00a4;

  public static final int detailInformation=0x7f0f00a5;

  public static final int deverrorinfor=0x7f0f00a6;

  public static final int device=0x7f0f00a7;

  public static final int deviceBeforeChangePower=0x7f0f00a8;

  public static final int deviceDeleted=0x7f0f00a9;

  public static final int deviceDetectedUpdate=0x7f0f00aa;

  public static final int deviceName=0x7f0f00ab;

  public static final int deviceNumber=0x7f0f00ac;

  public static final int deviceOffLineWarn=0x7f0f00ad;

  public static final int deviceOffline=0x7f0f00ae;

  public static final int deviceReachMaxLimit=0x7f0f00af;

  public static final int deviceResetNum=0x7f0f00b0;

  public static final int deviceSaveOffState=0x7f0f00b1;

  public static final int deviceSaveState=0x7f0f00b2;

  public static final int devices=0x7f0f00b3;

  public static final int devicestateerror=0x7f0f00b4;

  public static final int devicestatenomal=0x7f0f00b5;

  public static final int devicestateoffline=0x7f0f00b6;

  public static final int deviceupdateoverinfor=0x7f0f00b7;

  public static final int differMinError=0x7f0f00b8;

  public static final int dischargeAllTime=0x7f0f00b9;

  public static final int dischargeCurTime=0x7f0f00ba;

  public static final int dischargeError=0x7f0f00bb;

  public static final int dischargeNormal=0x7f0f00bc;

  public static final int dischargeOnOff=0x7f0f00bd;

  public static final int dischargeOver=0x7f0f00be;

  public static final int dischargeTime=0x7f0f00bf;

  public static final int done=0x7f0f00c0;

  public static final int down=0x7f0f00c1;

  public static final int downloadFailedPleaseTryAgain=0x7f0f00c2;

  public static final int dualColorGroup=0x7f0f00c3;

  /**
   * Comes straight after dualColorGroup because that name is a prefix of this one.
   */
  public static final int dualColorGroup2in1=0x7f0f00c4;

  public static final int dualColorLight=0x7f0f00c5;

  public static final int dualColorMicrowave2in1=0x7f0f00c6;

  public static final int dualColorMicrowaveBind=0x7f0f00c7;

  public static final int dualColorSingleChannelTouchPanel=0x7f0f00c8;

  public static final int dualColorTripleChannelTouchPanel=0x7f0f00c9;

  public static final int edit=0x7f0f00ca;

  public static final int editArea=0x7f0f00cb;

  public static final int editDevice=0x7f0f00cc;

  public static final int editGateway=0x7f0f00cd;

  public static final int editGroup=0x7f0f00ce;

  public static final int editGroupFinish=0x7f0f00cf;

  public static final int editScene=0x7f0f00d0;

  public static final int editSubAccount=0x7f0f00d1;

  public static final int editTimer=0x7f0f00d2;

  public static final int editingGroup=0x7f0f00d3;

  public static final int editing_=0x7f0f00d4;

  public static final int eightyPercent=0x7f0f00d5;

  public static final int eleinfor=0x7f0f00d6;

  public static final int end=0x7f0f00d7;

  public static final int endTime=0x7f0f00d8;

  public static final int enterIllegal=0x7f0f00d9;

  public static final int errorNotFoundInDatabase=0x7f0f00da;

  public static final int errorUnknownOperation=0x7f0f00db;

  public static final int existsEndScheduleTime=0x7f0f00dc;

  public static final int existsStartScheduleTime=0x7f0f00dd;

  public static final int exit=0x7f0f00de;

  public static final int exitWithoutSave=0x7f0f00df;

  public static final int exportData=0x7f0f00e0;

  public static final int exportDataFail=0x7f0f00e1;

  public static final int exportDataSuccess=0x7f0f00e2;

  public static final int fab_transformation_scrim_behavior=0x7f0f00e3;

  public static final int fab_transformation_sheet_behavior=0x7f0f00e4;

  public static final int fadeInoutTime=0x7f0f00e5;

  /**
   * fadeInoutTime is a prefix of this name and so holds the index before it.
   */
  public static final int fadeInoutTimeText=0x7f0f00e6;

  public static final int fail=0x7f0f00e7;

  public static final int failedInfoDetail=0x7f0f00e8;

  public static final int filePickerGoBack=0x7f0f00e9;

  public static final int filePickerSelectedCount=0x7f0f00ea;

  public static final int finishLastOpperation=0x7f0f00eb;

  public static final int forgetPassword=0x7f0f00ec;

  public static final int fortyPercent=0x7f0f00ed;

  public static final int fridayShort=0x7f0f00ee;

  public static final int gateway=0x7f0f00ef;

  public static final int gatewayBelong=0x7f0f00f0;

  public static final int gatewayDataCopy=0x7f0f00f1;

  public static final int gatewayDataCopyFailed=0x7f0f00f2;

  public static final int gatewayDataCopyIsDone=0x7f0f00f3;

  public static final int gatewayDataCopySuccess=0x7f0f00f4;

  public static final int gatewayDetected=0x7f0f00f5;

  public static final int gatewayEleError=0x7f0f00f6;

  public static final int gatewayEleNormal=0x7f0f00f7;

  public static final int gatewayEleState=0x7f0f00f8;

  public static final int gatewayFound=0x7f0f00f9;

  public static final int gatewayNotExist=0x7f0f00fa;

  public static final int gatewayOffline=0x7f0f00fb;

  public static final int gatewaySetting=0x7f0f00fc;

  public static final int gatewayUploadDevices=0x7f0f00fd;

  public static final int gatewayUploadDevicesHint=0x7f0f00fe;

  public static final int gatewayVersion=0x7f0f00ff;

  public static final int gatewayoffline=0x7f0f0100;

  public static final int gatewayonline=0x7f0f0101;

  public static final int gatewayremoteonline=0x7f0f0102;

  public static final int getAreaInfoTimeOutHint=0x7f0f0103;

  public static final int getDeviceInformationOverTime=0x7f0f0104;

  public static final int getSceneInfoTimeOutHint=0x7f0f0105;

  public static final int getTimerInfoTimeOutHint=0x7f0f0106;

  /**
   * Index 0x107, which is 263. It follows getTimerInfoTimeOutHint because T (84) is below
   * underscore (95). It precedes gettingAssignedDevice because underscore (95) is below t (116).
   */
  public static final int get__NumErrorGateway__hasReachUpperLimit=0x7f0f0107;

  public static final int gettingAssignedDevice=0x7f0f0108;

  public static final int group=0x7f0f0109;

  public static final int groupAddress=0x7f0f010a;

  public static final int groupDeleted=0x7f0f010b;

  public static final int groupMustContainOneDevice=0x7f0f010c;

  public static final int groupName=0x7f0f010d;

  public static final int groupReachMaxLimit=0x7f0f010e;

  public static final int groups=0x7f0f010f;

  public static final int help=0x7f0f0110;

  public static final int hideAddedDevice=0x7f0f0111;

  public static final int hide_bottom_view_on_scroll_behavior=0x7f0f0112;

  /**
   * At the fifth character, C (67) is lower than e (101), so this name sorts before
   * higherColorTemperature and highestColorTemperature.
   */
  public static final int highColorTemperature=0x7f0f0113;

  public static final int higherColorTemperature=0x7f0f0114;

  /**
   * Follows higherColorTemperature because r (114) is below s (115) at the sixth character.
   */
  public static final int highestColorTemperature=0x7f0f0115;

  public static final int hour=0x7f0f0116;

  public static final int hundredPercent=0x7f0f0117;

  public static final int iKnow=0x7f0f0118;

  public static final int ichiPercent=0x7f0f0119;

  public static final int importData=0x7f0f011a;

  public static final int importDataFail=0x7f0f011b;

  public static final int importDataSuccess=0x7f0f011c;

  public static final int inputFadeInOutTimeError=0x7f0f011d;

  public static final int inputLimitPassword=0x7f0f011e;

  public static final int inputbridge=0x7f0f011f;

  public static final int inputselect=0x7f0f0120;

  public static final int insertScene=0x7f0f0121;

  public static final int installFailed=0x7f0f0122;

  public static final int installing=0x7f0f0123;

  public static final int ipAddress=0x7f0f0124;

  public static final int isCanRemoteControl=0x7f0f0125;

  public static final int isNoDeviceInScene=0x7f0f0126;

  public static final int keepSearchDevice=0x7f0f0127;

  public static final int keepSearchGateway=0x7f0f0128;

  public static final int keepTime=0x7f0f0129;

  /**
   * Index 0x12a, which is 298. It comes right after keepTime, which is a prefix of it.
   */
  public static final int keepTime_10s=0x7f0f012a;

  public static final int kwh=0x7f0f012b;

  public static final int library_roundedimageview_author=0x7f0f012c;

  public static final int library_roundedimageview_authorWebsite=0x7f0f012d;

  public static final int library_roundedimageview_isOpenSource=0x7f0f012e;

  public static final int library_roundedimageview_libraryDescription=0x7f0f012f;

  public static final int library_roundedimageview_libraryName=0x7f0f0130;

  public static final int library_roundedimageview_libraryVersion=0x7f0f0131;

  public static final int library_roundedimageview_libraryWebsite=0x7f0f0132;

  public static final int library_roundedimageview_licenseId=0x7f0f0133;

  public static final int library_roundedimageview_repositoryLink=0x7f0f0134;

  public static final int lifehour=0x7f0f0135;

  public static final int light=0x7f0f0136;

  public static final int lightColdValue=0x7f0f0137;

  /**
   * Sorts after lightColdValue because G (71) is above C (67). The digit inside the name has no
   * effect, since the names already differ earlier.
   */
  public static final int lightGroup2in1=0x7f0f0138;

  public static final int lightOffValue=0x7f0f0139;

  public static final int lightOnOffValue=0x7f0f013a;

  public static final int lightOnValue=0x7f0f013b;

  public static final int lightSensor=0x7f0f013c;

  /**
   * Sorts before lightWarmValue because C (67) is below V (86).
   */
  public static final int lightWarmColdValue=0x7f0f013d;

  public static final int lightWarmValue=0x7f0f013e;

  public static final int loading=0x7f0f013f;

  public static final int login=0x7f0f0140;

  public static final int loginFailed=0x7f0f0141;

  public static final int loginFailedNetwork=0x7f0f0142;

  public static final int loginFailedPassword=0x7f0f0143;

  public static final int loginGetAllNetworkGateway=0x7f0f0144;

  public static final int loginNoGatewayHint=0x7f0f0145;

  public static final int loginSuccess=0x7f0f0146;

  public static final int loginSyncSystemTime=0x7f0f0147;

  public static final int loginToControlDevice=0x7f0f0148;

  public static final int logout=0x7f0f0149;

  public static final int longKeepAutoNum=0x7f0f014a;

  public static final int longKeepAutoTime=0x7f0f014b;

  public static final int lowColorTemperature=0x7f0f014c;

  public static final int lowerColorTemperature=0x7f0f014d;

  public static final int lowestColorTemperature=0x7f0f014e;

  public static final int lux=0x7f0f014f;

  public static final int macAddress=0x7f0f0150;

  public static final int manageSubAccount=0x7f0f0151;

  public static final int maxBrightness=0x7f0f0152;

  public static final int maxBrightnessKeepTime=0x7f0f0153;

  public static final int maxTempValue=0x7f0f0154;

  public static final int microwave=0x7f0f0155;

  public static final int microwaveBindGroup=0x7f0f0156;

  public static final int microwaveLight_bind_light_group=0x7f0f0157;

  public static final int microwaveLight_bind_microwave_group=0x7f0f0158;

  public static final int milliampereUnit=0x7f0f0159;

  public static final int minBrightness=0x7f0f015a;

  public static final int minTempValue=0x7f0f015b;

  public static final int minute=0x7f0f015c;

  public static final int modifyAccountPasswordOverTime=0x7f0f015d;

  public static final int modifyFail=0x7f0f015e;

  /**
   * Index 0x15f, which is 351. Nothing groups the short weekday names together; each one lands
   * wherever its full spelling sorts.
   */
  public static final int mondayShort=0x7f0f015f;

  /**
   * Each money name is followed straight away by its Unit variant, because the shorter name is a
   * prefix of the longer one.
   */
  public static final int moneyChina=0x7f0f0160;

  public static final int moneyChinaUnit=0x7f0f0161;

  public static final int moneyEngland=0x7f0f0162;

  public static final int moneyEnglandUnit=0x7f0f0163;

  public static final int moneyEur=0x7f0f0164;

  public static final int moneyEurUnit=0x7f0f0165;

  public static final int moneyTaiwan=0x7f0f0166;

  public static final int moneyTaiwanUnit=0x7f0f0167;

  public static final int moneyUS=0x7f0f0168;

  public static final int moneyUSUnit=0x7f0f0169;

  public static final int month=0x7f0f016a;

  public static final int moveDown=0x7f0f016b;

  public static final int moveUp=0x7f0f016c;

  public static final int msensor=0x7f0f016d;

  public static final int mtrl_chip_close_icon_content_description=0x7f0f016e;

  public static final int nameOver24Byte=0x7f0f016f;

  public static final int networkAddress=0x7f0f0170;

  public static final int networkDisconnected=0x7f0f0171;

  public static final int networkErrorTryAgain=0x7f0f0172;

  public static final int noDataForThisDay=0x7f0f0173;

  public static final int noElectricityData=0x7f0f0174;

  public static final int noPermission=0x7f0f0175;

  public static final int noSdCard=0x7f0f0176;

  public static final int noauto=0x7f0f0177;

  public static final int notYetSelectGateway=0x7f0f0178;

  public static final int off=0x7f0f0179;

  public static final int open=0x7f0f017a;

  public static final int openAlbum=0x7f0f017b;

  public static final int openPhonePermission=0x7f0f017c;

  public static final int operationComplete=0x7f0f017d;

  public static final int panID=0x7f0f017e;

  public static final int passwordError=0x7f0f017f;

  public static final int passwordModifyComplete=0x7f0f0180;

  public static final int passwordModifySuccess=0x7f0f0181;

  public static final int password_toggle_content_description=0x7f0f0182;

  public static final int path_password_eye=0x7f0f0183;

  public static final int path_password_eye_mask_strike_through=0x7f0f0184;

  public static final int path_password_eye_mask_visible=0x7f0f0185;

  public static final int path_password_strike_through=0x7f0f0186;

  public static final int percent=0x7f0f0187;

  public static final int pleaseChooseDate=0x7f0f0188;

  public static final int pleaseConnectToNetwork=0x7f0f0189;

  public static final int pleaseEnterAccountName=0x7f0f018a;

  public static final int pleaseEnterAreaName=0x7f0f018b;

  public static final int pleaseEnterCurrentPassword=0x7f0f018c;

  public static final int pleaseEnterDeviceName=0x7f0f018d;

  public static final int pleaseEnterGatewayName=0x7f0f018e;

  public static final int pleaseEnterGroupName=0x7f0f018f;

  public static final int pleaseEnterNewPassword=0x7f0f0190;

  public static final int pleaseEnterNewPasswordAgain=0x7f0f0191;

  public static final int pleaseEnterPassword=0x7f0f0192;

  public static final int pleaseEnterPasswordAgain=0x7f0f0193;

  public static final int pleaseEnterPowerRate=0x7f0f0194;

  public static final int pleaseEnterSceneName=0x7f0f0195;

  public static final int pleaseEnterTimerName=0x7f0f0196;

  public static final int pleaseOpenCamera=0x7f0f0197;

  public static final int pleaseSelectAGateway=0x7f0f0198;

  public static final int pleaseSelectAtLeastOneDevice=0x7f0f0199;

  public static final int pleaseSelectMoneyType=0x7f0f019a;

  public static final int port=0x7f0f019b;

  public static final int power=0x7f0f019c;

  public static final int powerAbbreviation=0x7f0f019d;

  public static final int powerRateSetting=0x7f0f019e;

  public static final int powerRateSettingHaveSaved=0x7f0f019f;

  public static final int powerUnit=0x7f0f01a0;

  public static final int powererror=0x7f0f01a1;

  public static final int premonthele=0x7f0f01a2;

  public static final int premonthsaveele=0x7f0f01a3;

  public static final int promptFive=0x7f0f01a4;

  public static final int promptFour=0x7f0f01a5;

  public static final int promptOne=0x7f0f01a6;

  public static final int promptSix=0x7f0f01a7;

  public static final int promptThree=0x7f0f01a8;

  public static final int promptTwo=0x7f0f01a9;

  public static final int rangeMustBetween=0x7f0f01aa;

  public static final int readCurrentBrightness=0x7f0f01ab;

  public static final int readCurrentColorTemperature=0x7f0f01ac;

  public static final int refresh=0x7f0f01ad;

  public static final int rememberPassword=0x7f0f01ae;

  public static final int remoteGatewayOffline=0x7f0f01af;

  public static final int remotecontrol=0x7f0f01b0;

  public static final int remotecontrolbindinfor=0x7f0f01b1;

  public static final int reorder=0x7f0f01b2;

  public static final int repeat=0x7f0f01b3;

  public static final int repeatNone=0x7f0f01b4;

  public static final int repeatOnce=0x7f0f01b5;

  public static final int repeatOnceDaysCount=0x7f0f01b6;

  public static final int repeatOnceDaysCountMax=0x7f0f01b7;

  public static final int repeatType=0x7f0f01b8;

  public static final int repeatWeekly=0x7f0f01b9;

  public static final int requestScanFail=0x7f0f01ba;

  public static final int requestStoragePermissionFailed=0x7f0f01bb;

  public static final int requireStrogePermission=0x7f0f01bc;

  public static final int resetToDefault=0x7f0f01bd;

  public static final int rgbGroup=0x7f0f01be;

  public static final int saturdayShort=0x7f0f01bf;

  public static final int save=0x7f0f01c0;

  public static final int saveFailed=0x7f0f01c1;

  public static final int saveSuccess=0x7f0f01c2;

  public static final int scanDevice=0x7f0f01c3;

  public static final int scanGateway=0x7f0f01c4;

  public static final int scene=0x7f0f01c5;

  /**
   * Index 0x1c6, which is 454. The digits 1 to 6 (codes 49 to 54) fill indexes 454 to 459, and
   * sceneDefault follows at 0x1cc, which is 460, because D (68) comes after any digit.
   */
  public static final int scene1=0x7f0f01c6;

  public static final int scene2=0x7f0f01c7;

  public static final int scene3=0x7f0f01c8;

  public static final int scene4=0x7f0f01c9;

  public static final int scene5=0x7f0f01ca;

  public static final int scene6=0x7f0f01cb;

  public static final int sceneDefault=0x7f0f01cc;

  public static final int sceneDelFail=0x7f0f01cd;

  public static final int sceneDeleted=0x7f0f01ce;

  public static final int sceneDetail=0x7f0f01cf;

  public static final int sceneName=0x7f0f01d0;

  public static final int sceneReachMaxLimit=0x7f0f01d1;

  public static final int scheduleFadeTimeWarn=0x7f0f01d2;

  public static final int searchGateway=0x7f0f01d3;

  public static final int search_menu_title=0x7f0f01d4;

  public static final int sec=0x7f0f01d5;

  public static final int select=0x7f0f01d6;

  public static final int selectAll=0x7f0f01d7;

  public static final int selectChannel=0x7f0f01d8;

  public static final int selectDate=0x7f0f01d9;

  public static final int selectGateway=0x7f0f01da;

  public static final int selectGroup=0x7f0f01db;

  public static final int selectLightNotice=0x7f0f01dc;

  public static final int selectMoneyType=0x7f0f01dd;

  public static final int selectMonth=0x7f0f01de;

  public static final int selectSensorNotice=0x7f0f01df;

  public static final int selectYear=0x7f0f01e0;

  public static final int selectedDevice=0x7f0f01e1;

  /**
   * Follows selectedDevice because t (116) is above c (99) at the fifth character.
   */
  public static final int seleteArea=0x7f0f01e2;

  public static final int sensingDistance=0x7f0f01e3;

  public static final int sensor=0x7f0f01e4;

  public static final int sensorDeviceError=0x7f0f01e5;

  public static final int sensorGroup2in1=0x7f0f01e6;

  public static final int sensorPosition=0x7f0f01e7;

  /**
   * Placed after sensorPosition because at the third character r (114) is above n (110).
   */
  public static final int sersorNotBindDevice=0x7f0f01e8;

  public static final int setBind=0x7f0f01e9;

  public static final int setNormalMode=0x7f0f01ea;

  public static final int setPanidChannel=0x7f0f01eb;

  public static final int setParams=0x7f0f01ec;

  public static final int setPassword=0x7f0f01ed;

  public static final int setThresholdMode=0x7f0f01ee;

  public static final int setThresholdValue=0x7f0f01ef;

  public static final int setUponstanceBrightness=0x7f0f01f0;

  public static final int setting=0x7f0f01f1;

  /**
   * Worked value: 0x7f0f0000 plus 0x1f2 gives this ID, and 0x1f2 is 498. A reader compiled against
   * 498 would get a different string if a new name were inserted before this one and the reader
   * were not recompiled.
   */
  public static final int settingDone=0x7f0f01f2;

  public static final int settingInProgress=0x7f0f01f3;

  public static final int showAll=0x7f0f01f4;

  public static final int showEle=0x7f0f01f5;

  public static final int singleColorGroup=0x7f0f01f6;

  public static final int singleColorLight=0x7f0f01f7;

  /**
   * Index 0x1f8, which is 504. It comes before singleColorMicrowaveBind at 505 because the digit 2
   * (50) is below B (66).
   */
  public static final int singleColorMicrowave2in1=0x7f0f01f8;

  public static final int singleColorMicrowaveBind=0x7f0f01f9;

  public static final int singleColorQuadChannelTouchPanel=0x7f0f01fa;

  /**
   * Follows singleColorQuadChannelTouchPanel because Q (81) is below S (83).
   */
  public static final int singleColorSingleChannelTouchPanel=0x7f0f01fb;

  /**
   * Comes after every singleColor name because at the third character n (110) is below x (120).
   */
  public static final int sixscene=0x7f0f01fc;

  public static final int sixtyPercent=0x7f0f01fd;

  public static final int sortByAddTime=0x7f0f01fe;

  public static final int sortByName=0x7f0f01ff;

  public static final int start=0x7f0f0200;

  public static final int startScan=0x7f0f0201;

  public static final int startTime=0x7f0f0202;

  public static final int stateInfoDetail=0x7f0f0203;

  public static final int stateinfor=0x7f0f0204;

  public static final int status_bar_notification_info_overflow=0x7f0f0205;

  public static final int stop=0x7f0f0206;

  public static final int stopScan=0x7f0f0207;

  public static final int subAccounCountAlreadyReachMax=0x7f0f0208;

  public static final int sundayShort=0x7f0f0209;

  public static final int switchDevice=0x7f0f020a;

  public static final int switchGroup=0x7f0f020b;

  public static final int systemreport=0x7f0f020c;

  public static final int takePhoto=0x7f0f020d;

  public static final int temperatureSensor=0x7f0f020e;

  public static final int tenSec=0x7f0f020f;

  public static final int test=0x7f0f0210;

  public static final int theLightUseEleBeforeChangePower=0x7f0f0211;

  public static final int theMonthYouSave=0x7f0f0212;

  public static final int theMonthYouUse=0x7f0f0213;

  public static final int theTwoPasswordIsDifferent=0x7f0f0214;

  public static final int theYearYouSave=0x7f0f0215;

  public static final int theYearYouUse=0x7f0f0216;

  public static final int thursdayShort=0x7f0f0217;

  public static final int timer=0x7f0f0218;

  public static final int timerDelFail=0x7f0f0219;

  public static final int timerDeleted=0x7f0f021a;

  public static final int timerDetail=0x7f0f021b;

  public static final int timerDeviceSelectedOver20Device=0x7f0f021c;

  /**
   * The name before it is a prefix of this one, so this one gets the next index.
   */
  public static final int timerDeviceSelectedOver20Devicenew=0x7f0f021d;

  public static final int timerName=0x7f0f021e;

  public static final int timerReachMaxLimit=0x7f0f021f;

  public static final int times=0x7f0f0220;

  public static final int tipsForArea=0x7f0f0221;

  public static final int tipsForDevicePowerSet=0x7f0f0222;

  public static final int tipsForMultipleOfTen=0x7f0f0223;

  public static final int tipsForScene=0x7f0f0224;

  public static final int tipsForTimer=0x7f0f0225;

  public static final int tooManyFilesTips=0x7f0f0226;

  public static final int totalYouHaveSaved=0x7f0f0227;

  public static final int touchPad=0x7f0f0228;

  public static final int tuesdayShort=0x7f0f0229;

  public static final int twentyPercent=0x7f0f022a;

  public static final int unNameDevice=0x7f0f022b;

  public static final int unNameGateway=0x7f0f022c;

  public static final int unNameGroup=0x7f0f022d;

  public static final int unNameGroupOrDevice=0x7f0f022e;

  /**
   * Index 0x22f, which is 559. Every unName name with an uppercase fifth letter sorts before
   * unNamed because D (68) and S (83) are both below d (100).
   */
  public static final int unNameSubAccount=0x7f0f022f;

  /**
   * Index 0x230, which is 560. It opens the unNamed names that follow.
   */
  public static final int unNamed=0x7f0f0230;

  public static final int unNamedArea=0x7f0f0231;

  public static final int unNamedLight=0x7f0f0232;

  public static final int unNamedSensor=0x7f0f0233;

  /**
   * Index 0x234, which is 564. It follows every unName and unNamed name because N (78) is below a
   * (97).
   */
  public static final int unableToLoadImage=0x7f0f0234;

  public static final int unknown=0x7f0f0235;

  public static final int unknownDevice=0x7f0f0236;

  public static final int unknownGateway=0x7f0f0237;

  public static final int unknownGroup=0x7f0f0238;

  public static final int unknownVersion=0x7f0f0239;

  public static final int up=0x7f0f023a;

  public static final int update=0x7f0f023b;

  public static final int useTheElectricitySystem=0x7f0f023c;

  public static final int versionInfo=0x7f0f023d;

  public static final int versionInformation=0x7f0f023e;

  public static final int voltUnit=0x7f0f023f;

  public static final int voltage=0x7f0f0240;

  public static final int voltageAbbreviation=0x7f0f0241;

  public static final int waitMoment=0x7f0f0242;

  public static final int warning=0x7f0f0243;

  public static final int wednesdayShort=0x7f0f0244;

  public static final int window_covering=0x7f0f0245;

  public static final int window_covering_group=0x7f0f0246;

  public static final int wirelessVersion=0x7f0f0247;

  public static final int year=0x7f0f0248;

  /**
   * A prefix of zeroPercent, so it holds the index just before it.
   */
  public static final int zero=0x7f0f0249;

  /**
   * The highest value, entry 0x24a, which is 586. A new name sorting after it would take 0x024b,
   * and one sorting anywhere earlier would push this value up by one.
   */
  public static final int zeroPercent=0x7f0f024a;

  /**
   * All fields are static, so an instance carries no state and is not needed to read an ID.
   * Readers use the class name. Resource lookups with a stale or unknown ID fail with
   * Resources.NotFoundException.
   */
  public R$string() {}
}
