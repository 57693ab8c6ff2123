package info.galranix.games.android.sudoku;

public final class R {
    public static final class attr {
        public static final int testing = 0x7f010000;
        public static final int backgroundColor = 0x7f010001;
        public static final int textColor = 0x7f010002;
        public static final int keywords = 0x7f010003;
        public static final int refreshInterval = 0x7f010004;
        public static final int isGoneWithoutAd = 0x7f010005;
    }
    public static final class color {
        public static final int menu_dim = 0x7f050001;
        public static final int menu_border = 0x7f050002;
        public static final int menu_disabled = 0x7f050003;
        public static final int menu_foreground = 0x7f050004;
        public static final int menu_background = 0x7f050005;
        public static final int menu_footer_foreground = 0x7f050006;
        public static final int menu_footer_background = 0x7f050007;
        public static final int grid_foreground_dark = 0x7f050008;
        public static final int grid_background_dark = 0x7f050009;
        public static final int grid_selection_dark = 0x7f05000a;
        public static final int grid_highlight_dark = 0x7f05000c;
        public static final int grid_border_dark = 0x7f05000b;
        public static final int grid_foreground_bright = 0x7f05000d;
        public static final int grid_background_bright = 0x7f05000e;
        public static final int grid_selection_bright = 0x7f05000f;
        public static final int grid_highlight_bright = 0x7f050011;
        public static final int grid_border_bright = 0x7f050010;
        public static final int grid_foreground_fancy = 0x7f050012;
        public static final int grid_background_fancy = 0x7f050013;
        public static final int grid_selection_fancy = 0x7f050014;
        public static final int grid_highlight_fancy = 0x7f050016;
        public static final int grid_border_fancy = 0x7f050015;
        public static final int transparent = 0x7f050000;
    }
    public static final class drawable {
        public static final int check = 0x7f020000;
        public static final int generate = 0x7f020001;
        public static final int help = 0x7f020002;
        public static final int icon = 0x7f020003;
        public static final int message_dialog_background = 0x7f020004;
        public static final int panel_background = 0x7f020005;
        public static final int redo = 0x7f020006;
        public static final int reset = 0x7f020007;
        public static final int solution = 0x7f020008;
        public static final int undo = 0x7f020009;
    }
    public static final class dimen {
        public static final int grid_padding_left = 0x7f060000;
        public static final int grid_padding_top = 0x7f060001;
        public static final int line_padding = 0x7f060002;
        public static final int cell_size = 0x7f060003;
        public static final int text_size = 0x7f060004;
        public static final int selected_text_size = 0x7f060005;
    }
    public static final class id {
        public static final int positive = 0x7f090016;
        public static final int negative = 0x7f090017;
        public static final int rootView = 0x7f090019;
        public static final int difficulty_init_menu = 0x7f090018;
        public static final int gridOverlay = 0x7f09001a;
        public static final int gridView = 0x7f09001b;
        public static final int cellOverlay = 0x7f09001c;
        public static final int cellView = 0x7f09001d;
        public static final int ad = 0x7f09001e;
        public static final int generateIco = 0x7f09001f;
        public static final int generateBtn = 0x7f090020;
        public static final int undoIco = 0x7f090021;
        public static final int undoBtn = 0x7f090022;
        public static final int redoIco = 0x7f090023;
        public static final int redoBtn = 0x7f090024;
        public static final int resetIco = 0x7f090027;
        public static final int resetBtn = 0x7f090028;
        public static final int solutionIco = 0x7f090029;
        public static final int solutionBtn = 0x7f09002a;
        public static final int message = 0x7f09002b;
        public static final int difficulty_new_menu = 0x7f09002c;
        public static final int helpIco = 0x7f090025;
        public static final int helpBtn = 0x7f090026;
        public static final int version = 0x7f090000;
        public static final int url = 0x7f090001;
        public static final int email = 0x7f090003;
        public static final int changelog = 0x7f090004;
        public static final int contact = 0x7f090002;
        public static final int neutral = 0x7f090005;
        public static final int new_group = 0x7f090006;
        public static final int difficulty1 = 0x7f090007;
        public static final int difficulty2 = 0x7f090008;
        public static final int difficulty3 = 0x7f090009;
        public static final int difficulty4 = 0x7f09000a;
        public static final int difficulty5 = 0x7f09000b;
        public static final int difficulty6 = 0x7f09000c;
        public static final int color_schemes = 0x7f09000d;
        public static final int helpView = 0x7f09000e;
        public static final int prevHelpBtn = 0x7f09000f;
        public static final int nextHelpBtn = 0x7f090010;
        public static final int closeHelpBtn = 0x7f090011;
        public static final int help_group = 0x7f090012;
        public static final int help_about = 0x7f090013;
        public static final int help_doc = 0x7f090014;
        public static final int help_status = 0x7f090015;
        public static final int reset_group = 0x7f09002d;
        public static final int reset_selected = 0x7f09002e;
        public static final int reset_all = 0x7f09002f;
        public static final int reset_to_highlight = 0x7f090030;
        public static final int reset_to_error = 0x7f090031;
        public static final int solution_group = 0x7f090032;
        public static final int solve_next = 0x7f090033;
        public static final int solve_selected = 0x7f090034;
        public static final int solve_all = 0x7f090035;
        public static final int status_difficulty = 0x7f090036;
        public static final int status_difficulty_index = 0x7f090037;
        public static final int status_errors = 0x7f090038;
        public static final int send = 0x7f090039;
    }
    public static final class layout {
        public static final int spinner_item = 0x7f03000c;
        public static final int main = 0x7f030006;
        public static final int init_menu = 0x7f030005;
        public static final int new_menu = 0x7f030009;
        public static final int message = 0x7f030008;
        public static final int difficulty_menu = 0x7f030002;
        public static final int main_menu = 0x7f030007;
        public static final int about = 0x7f030000;
        public static final int changelog = 0x7f030001;
        public static final int status = 0x7f03000d;
        public static final int help_menu = 0x7f030004;
        public static final int help = 0x7f030003;
        public static final int reset_menu = 0x7f03000a;
        public static final int solution_menu = 0x7f03000b;
    }
    public static final class raw {
        public static final int help1 = 0x7f040000;
        public static final int help2 = 0x7f040001;
        public static final int help3 = 0x7f040002;
        public static final int help4 = 0x7f040003;
        public static final int help5 = 0x7f040004;
    }
    public static final class string {
        public static final int sudoku_for_android = 0x7f070000;
        public static final int changelog_title = 0x7f070001;
        public static final int changelog = 0x7f070002;
        public static final int author = 0x7f070003;
        public static final int version = 0x7f070004;
        public static final int contact = 0x7f070005;
        public static final int sudoku = 0x7f070006;
        public static final int color_scheme = 0x7f070007;
        public static final int bright = 0x7f070008;
        public static final int dark = 0x7f070009;
        public static final int fancy = 0x7f07000a;
        public static final int ok = 0x7f07000b;
        public static final int cancel = 0x7f07000c;
        public static final int close = 0x7f07000d;
        public static final int prev = 0x7f07000e;
        public static final int next = 0x7f07000f;
        public static final int undo = 0x7f070010;
        public static final int redo = 0x7f070011;
        public static final int generate = 0x7f070012;
        public static final int solve = 0x7f070013;
        public static final int solution = 0x7f070014;
        public static final int suggest = 0x7f070015;
        public static final int reset = 0x7f070016;
        public static final int help = 0x7f070017;
        public static final int help_about = 0x7f070018;
        public static final int help_doc = 0x7f070019;
        public static final int help_status = 0x7f07001a;
        public static final int status = 0x7f07001b;
        public static final int difficulty_index = 0x7f07001c;
        public static final int difficulty = 0x7f07001d;
        public static final int errors = 0x7f07001e;
        public static final int quit = 0x7f07001f;
        public static final int progress = 0x7f070020;
        public static final int no_easy_next = 0x7f070021;
        public static final int no_mistake = 0x7f070022;
        public static final int reset_selected = 0x7f070023;
        public static final int reset_all = 0x7f070024;
        public static final int reset_to_highlight = 0x7f070025;
        public static final int reset_to_error = 0x7f070026;
        public static final int solve_next = 0x7f070027;
        public static final int solve_selected = 0x7f070028;
        public static final int solve_all = 0x7f070029;
        public static final int error = 0x7f07002a;
        public static final int error2 = 0x7f07002b;
        public static final int report = 0x7f07002c;
        public static final int send = 0x7f07002d;
        public static final int difficulty1 = 0x7f07002e;
        public static final int difficulty1_description = 0x7f07002f;
        public static final int difficulty2 = 0x7f070030;
        public static final int difficulty2_description = 0x7f070031;
        public static final int difficulty3 = 0x7f070032;
        public static final int difficulty3_description = 0x7f070033;
        public static final int difficulty4 = 0x7f070034;
        public static final int difficulty4_description = 0x7f070035;
        public static final int difficulty5 = 0x7f070036;
        public static final int difficulty5_description = 0x7f070037;
        public static final int difficulty6 = 0x7f070038;
        public static final int difficulty6_description = 0x7f070039;
        public static final int menu_long_press = 0x7f07003a;
    }
    public static final class style {
        public static final int Menu = 0x7f080000;
        public static final int HelpDialog = 0x7f080001;
        public static final int MessageDialog = 0x7f080002;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005
        };
        public static final int com_admob_android_ads_AdView_testing = 0;
        public static final int com_admob_android_ads_AdView_backgroundColor = 1;
        public static final int com_admob_android_ads_AdView_textColor = 2;
        public static final int com_admob_android_ads_AdView_keywords = 3;
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd = 5;
    }
}
