/*
 * Shared settings: theme colours as packed hex RGB ints, the application's version, title, site
 * and server addresses, brand name, and the prompts for each registration step. Every field is
 * public, static and not final, so any code can read or reassign them at runtime, and all other
 * code sees the change.
 */
package unnamed;

public final class AppConstants {

// ------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------

    public static int colorPrimary = 0x1E3C7B;
    public static int colorSecondary = 0x517DBF;
    public static int colorHighlight = 0xCBD8ED;
    public static int colorMuted = 0xBBC9DC;
    public static int colorSelection = 0xFED301;
    public static int colorSurface = 0xFEDC8E;
    public static int colorPanel = 0xFEDC91;
    public static int colorWhite = 0xFFFFFF;
    public static int colorBlack = 0x000000;
    public static String appVersion = "j0.2.1rc7";
    public static String appTitle = "ChatApp 2.0";
    public static String websiteUrl = "www.chatapp.example";
    public static String serverUrl = "im.chatapp.example";
    public static String brandName = "ChatApp*";
    //registration
    public static String step1Prompt = "STEP 1: Confirm Mobile Number. Continue?";
    public static String step2Prompt = "STEP 2: Account Registration.";
    public static String step3Prompt = "STEP 3: Do you want to add other IM networks into your ChatApp* Account?";
    public static String step4Prompt = "STEP 4: (Almost Done!!) Pick a unique Alias for your account.";

    /**
     * Every member is static, so an instance is never needed to reach the values.
     */
    public AppConstants() {
    }
}
