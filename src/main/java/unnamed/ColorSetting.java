/*
 * Holds one configurable setting: a label, a value, an optional choice list, a hint and a
 * hexadecimal colour string that getColor turns into an RGB int.
 */
package unnamed;

public final class ColorSetting {

	public String label;
	public String value;
	public String[] options;
	public String hint;
	public String colorHex;
	
	public ColorSetting() {
		this.label = "";
		this.value = "";
		this.options = null;
		this.hint = "";
		this.colorHex = "0xFF0000";
	}
	
	public ColorSetting(String label, String value, String[] options, String hint, String colorHex) {
		this.label = label;
		this.value = value;
		this.options = options;
		this.hint = hint;
		this.colorHex = colorHex;
	}
	
	public final int getColor() {
		int color = 0xff0000;
		
		if (this.colorHex.equals("")) {
			return color;
		}
		
		// Keeps only what follows the first 'x' and stores it back, so "0xFF0000" becomes "FF0000"
		// and parses to 16711680; a later call finds no 'x' and keeps the digits, and unparseable
		// text leaves the red default.
		this.colorHex = this.colorHex.substring(this.colorHex.indexOf("x")+1, this.colorHex.length());
		
		try {
			color = Integer.parseInt(this.colorHex,16);
		} catch (Exception e) {
			
		}
		
		return color;
	}
}
