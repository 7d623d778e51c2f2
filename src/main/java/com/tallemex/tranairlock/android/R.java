package com.tallemex.tranairlock.android;

/**
 * Auto-generated code. Do not modify!
 */
public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int boarderColor = 0x7f050003;
		public static final int headerColor = 0x7f050000;
		public static final int mainBackground = 0x7f050001;
		public static final int textColor = 0x7f050002;
		public static final int transparent = 0x7f050004;
	}

	public static final class drawable {
		public static final int airplanemode_1 = 0x7f020000;
		public static final int battery_00 = 0x7f020001;
		public static final int battery_10 = 0x7f020002;
		public static final int battery_100 = 0x7f020003;
		public static final int battery_20 = 0x7f020004;
		public static final int battery_40 = 0x7f020005;
		public static final int battery_60 = 0x7f020006;
		public static final int battery_80 = 0x7f020007;
		public static final int bluetooth_0 = 0x7f020008;
		public static final int bluetooth_1 = 0x7f020009;
		public static final int bluetooth_connected = 0x7f02000a;
		public static final int bluetooth_none = 0x7f02000b;
		public static final int cell_0 = 0x7f02000c;
		public static final int cell_1 = 0x7f02000d;
		public static final int cell_none = 0x7f02000e;
		public static final int googlemaps = 0x7f02000f;
		public static final int googlenavigation = 0x7f020010;
		public static final int gps_0 = 0x7f020011;
		public static final int gps_1 = 0x7f020012;
		public static final int gps_none = 0x7f020013;
		public static final int ic_launcher = 0x7f020014;
		public static final int ic_menu_more = 0x7f020015;
		public static final int icon = 0x7f020016;
		public static final int main_menu = 0x7f020017;
		public static final int tranair = 0x7f020018;
		public static final int tranair_down = 0x7f020019;
		public static final int tranair_up = 0x7f02001a;
	}

	public static final class id {
		public static final int advanced_options = 0x7f08000f;
		public static final int airplane_mode = 0x7f080008;
		public static final int app_icon = 0x7f080010;
		public static final int app_name = 0x7f080011;
		public static final int battery_status = 0x7f08000b;
		public static final int bluetooth_status = 0x7f080009;
		public static final int cell_status = 0x7f08000a;
		public static final int configure_auto_start = 0x7f080000;
		public static final int configure_restricted_apps = 0x7f080002;
		public static final int fifth_splitter = 0x7f080007;
		public static final int modify_restricted_apps_list = 0x7f080004;
		public static final int modify_restricted_apps_list_button = 0x7f080006;
		public static final int modify_restricted_apps_list_label = 0x7f080005;
		public static final int ptt_button = 0x7f08000c;
		public static final int second_splitter = 0x7f080001;
		public static final int startapp = 0x7f08000d;
		public static final int startmaps = 0x7f08000e;
		public static final int third_splitter = 0x7f080003;
		public static final int toggle_restriction = 0x7f080012;
	}

	public static final class layout {
		public static final int configuration = 0x7f030000;
		public static final int configuration_list = 0x7f030001;
		public static final int installed_apps_list = 0x7f030002;
		public static final int mainmenu = 0x7f030003;
		public static final int restricted_app = 0x7f030004;
		public static final int select_apps_item = 0x7f030005;
	}

	public static final class raw {
		public static final int click = 0x7f040000;
		public static final int config = 0x7f040001;
		public static final int messagealert = 0x7f040002;
	}

	public static final class string {
		public static final int Config_File_Admin_Password_Att_Name = 0x7f060023;
		public static final int Config_File_App_Display_Name_Att_Name = 0x7f06002e;
		public static final int Config_File_App_Group_Tag_Name = 0x7f060029;
		public static final int Config_File_App_Groups_Tag_Name = 0x7f060028;
		public static final int Config_File_App_Package_Name_Att_Name = 0x7f060030;
		public static final int Config_File_App_Restricted_Att_Name = 0x7f06002f;
		public static final int Config_File_App_Tag_Name = 0x7f06002a;
		public static final int Config_File_Auto_Start_Att_Name = 0x7f060026;
		public static final int Config_File_Failed_Authentication_Count = 0x7f060031;
		public static final int Config_File_Failed_Authentication_Time = 0x7f060032;
		public static final int Config_File_Group_Default_Att_Name = 0x7f06002b;
		public static final int Config_File_Group_Name_Att_Name = 0x7f06002c;
		public static final int Config_File_Group_Restricted_Att_Name = 0x7f06002d;
		public static final int Config_File_Name_Space = 0x7f060021;
		public static final int Config_File_Name_Space_Att_Name = 0x7f060020;
		public static final int Config_File_Sandbox_Att_Name = 0x7f060027;
		public static final int Config_File_Start_Tag_Name = 0x7f06001f;
		public static final int Config_File_Version_Att_Name = 0x7f060022;
		public static final int Config_File_initial_Att_Name = 0x7f060024;
		public static final int Config_File_restriction_Att_Name = 0x7f060025;
		public static final int Error_App_Cannot_Be_Launched = 0x7f06003a;
		public static final int Error_Config_File_Is_Corrupt = 0x7f060035;
		public static final int Error_Config_File_Is_Not_Accessible = 0x7f060036;
		public static final int Error_Could_Not_Load_Allowed_Apps_From_Config_File = 0x7f060039;
		public static final int Error_Could_Not_Load_Restriced_Apps_From_Config_File = 0x7f060038;
		public static final int Error_Problem_Updating_Config_File = 0x7f060037;
		public static final int Error_Unknown_Home_Package_Name = 0x7f06003b;
		public static final int admin_pass_data_name = 0x7f060002;
		public static final int admin_password = 0x7f060005;
		public static final int admin_password_label = 0x7f060006;
		public static final int app_name = 0x7f060000;
		public static final int auto_start_lable = 0x7f060012;
		public static final int automatically_launch_sandbox = 0x7f060003;
		public static final int change_administrator_password_title = 0x7f06000c;
		public static final int change_password = 0x7f060011;
		public static final int configuration_title = 0x7f060017;
		public static final int enable_safe_sandbox = 0x7f06001a;
		public static final int locked_login_count_down = 0x7f060010;
		public static final int log_in = 0x7f06000d;
		public static final int modify_restricted_apps = 0x7f060013;
		public static final int modify_restricted_apps_button_label = 0x7f060014;
		public static final int most_recently_blocked = 0x7f060004;
		public static final int new_password_sameas_current = 0x7f06000a;
		public static final int no_allowed_app = 0x7f06001d;
		public static final int package_prefix = 0x7f060001;
		public static final int password_didnot_match = 0x7f06000e;
		public static final int password_is_blank_or_all_space = 0x7f06000b;
		public static final int password_updated = 0x7f060016;
		public static final int passwords_didnot_match = 0x7f060009;
		public static final int re_enter_admin_password_label = 0x7f060007;
		public static final int restriction_lable = 0x7f060015;
		public static final int restriction_not_enabled = 0x7f06001b;
		public static final int sandbox_page_title = 0x7f060033;
		public static final int select_apps_page_title = 0x7f06001e;
		public static final int selected_app_list_is_empty = 0x7f06001c;
		public static final int submit_admin_password = 0x7f060008;
		public static final int toggle_off_title = 0x7f060019;
		public static final int toggle_on_title = 0x7f060018;
		public static final int unlock_button_label = 0x7f060034;
		public static final int unsuccessful_password_entry_warning = 0x7f06000f;
	}

	public static final class style {
		public static final int Theme_Transparent = 0x7f070000;
	}
}
