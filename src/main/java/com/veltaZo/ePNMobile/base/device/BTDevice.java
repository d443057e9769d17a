package com.veltaZo.ePNMobile.base.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.veltaZo.ePNMobile.base.util.SerialMessage;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BTDevice extends BaseDevice {
	protected static final int FONT_NORMAL		= 0;
	protected static final int FONT_SMALL		= 1;
	protected static final int FONT_BOLD		= 8;
	protected static final int FONT_UNDERLINE	= 128;
	
	protected int PRINT_WIDTH = 32;
	protected int DRAW_WIDTH = 384;
	protected int DEFAULT_FONT = 0;
	protected Bitmap imgBMP;
	protected byte[] pngBytes;
	
	public SerialMessage getPrintLine(String line, boolean bCenter) {
		
		// If the line is null, add an empty line
		if (line == null) {
			return new SerialMessage(false);
		} // end if
		
		// If the line is just white space, add an empty line
		if (line.matches("^\\s*$")) {
			SerialMessage sm = new SerialMessage(false);
			sm.appendByte((byte)0x20);
			
			sm.appendByte((byte)0x0A);
			return sm;
		}
		
		// Let's get an estimated number of lines from 
		// the length of the string.
		int intLineCt = line.length() / PRINT_WIDTH;
		Log.i("lineCt",String.valueOf(intLineCt));
		// Add a line if we have more than one character
		// leftover after integer division.
		if ((line.length() % PRINT_WIDTH) > 0)
			intLineCt++;
		
		// Create an array for the final formatted lines.
		ArrayList<String> alLines = new ArrayList<String>(intLineCt);
		
		// 1 - Split the line into words
		String[] arrLine = line.split("\\s");
		
		// intLine is the current line
		// intWord is the current index of arrLine
		ArrayList<String> newLines = new ArrayList<String>();
		int intLine = 0;
		for (int intWord = 0; intWord < arrLine.length; intWord++) {
			
			// 2 - add the first word into first line. Initialize the line if null
			if (alLines.size() == 0 || alLines.get(intLine) == null) {
				alLines.add(intLine, empty);
			}
			
			int intNext = arrLine[intWord].length();
			int intCurrLength = alLines.get(intLine).length();
			if (arrLine[intWord].contains("^")) {
				// Strip the markup to get the visible length of the word
				intNext = arrLine[intWord].replaceAll("\\^[dbuEeLl]", "")
					.replaceAll("\\^([^dbuEeLl])", "$1").length();
			} // end if
			if (alLines.get(intLine).contains("^")) {
				// Strip the markup to get the visible length of the line
				intCurrLength = alLines.get(intLine).replaceAll("\\^[dbuEeLl]", "")
					.replaceAll("\\^([^dbuEeLl])", "$1").length();
			} // end if
			
			if (intWord > 0 &&
				intNext + intCurrLength + 1 > PRINT_WIDTH) {
				intLine++;
				alLines.add(empty);
			} // end if
			if (intLine >= intLineCt) {
				intLineCt += 1;
				newLines = new ArrayList<String>(alLines);
				newLines.ensureCapacity(intLineCt);
				newLines.set(intLine, empty);
				alLines = newLines;
			}
			
			if (	alLines.get(intLine).length() > 0) {
				alLines.set(intLine,alLines.get(intLine) + " ");
			} // end if
			
			alLines.set(intLine,alLines.get(intLine) + arrLine[intWord]);
			
		} // end for
		
		// New SerialMessage
		SerialMessage smData = new SerialMessage(getFont(DEFAULT_FONT));
		
		SerialMessage smLine = new SerialMessage(false);
		// Loop through each line of text
		for (int intTempLineNum = 0; intTempLineNum < alLines.size(); intTempLineNum++) {
			smLine.clearMessage();
			
			// Initialize the string at this line
			if (alLines.get(intTempLineNum) == null ||
				alLines.get(intTempLineNum).length() == 0) {
				// Nothing to do here
				continue;
			}
			
			byte[] bytString = alLines.get(intTempLineNum).getBytes();
			// intCharCt is the visible count 
			int intCharCt = 0;
			for (int intByte = 0; intByte < bytString.length && intCharCt < PRINT_WIDTH; intByte++) {
				// Calculate the actual count of chars
				// Inject SerialMessage for Markup here
				if (bytString[intByte] == 0x5E && intByte + 1 < bytString.length) {
					// Found a ^ char
					
					switch(bytString[++intByte]) {
					case 0x62:// b: Bold
						smLine.appendMessage(getFont(DEFAULT_FONT | FONT_BOLD));
						break;
					case 0x75: // u: Underline
						smLine.appendMessage(getFont(DEFAULT_FONT | FONT_UNDERLINE));
						break;
					case 0x64: // d: Default
						smLine.appendMessage(getFont(DEFAULT_FONT));
						break;
					case 0x45: // E: Bold on
						smLine.appendMessage(getFontStyle(FONT_BOLD, true));
						break;
					case 0x65: // e: Bold off
						smLine.appendMessage(getFontStyle(FONT_BOLD, false));
						break;
					case 0x4C: // L: Underline on
						smLine.appendMessage(getFontStyle(FONT_UNDERLINE, true));
						break;
					case 0x6C: // l: Underline off
						smLine.appendMessage(getFontStyle(FONT_UNDERLINE, false));
						break;
					case 0x5E: // ^: Single ^
						// This is actual data, so add it
						smLine.appendByte(bytString[intByte]);
						intCharCt += 1;
						break;
					default:
						// Odd, characters follow. Missing markup?
						// This is actual data, so add it
						smLine.appendByte(bytString[intByte]);
						intCharCt += 1;
						break;
					}
					
					continue;
				} // end markup
					
				// This is actual data, so add it
				byte thisByte = bytString[intByte];
				smLine.appendByte(thisByte);
				intCharCt += 1;
				
			} // end for each char
			
			// Calculate spacing
			if (bCenter) {
				int intSpaces = (PRINT_WIDTH - intCharCt) / 2;
				for (int intCurrSpace = 0; intCurrSpace < intSpaces; intCurrSpace++) {
					smData.appendByte((byte)0x20);
				} // end for each space
			} // end if
			
			// Add the formatted line to the final message
			smData.appendMessage(smLine);
			
			// Add extra newline
			smData.appendByte((byte)0x0A);
		} // end loop through all lines
		
		return smData;
	}
	
	public SerialMessage getPrintTest() {
		SerialMessage smLine = new SerialMessage(false);
		
		smLine.appendMessage(getFont(DEFAULT_FONT));
		smLine.appendString("TEST: H");
		
		smLine.appendMessage(getFont(DEFAULT_FONT | FONT_BOLD));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(DEFAULT_FONT | FONT_UNDERLINE));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(DEFAULT_FONT | FONT_UNDERLINE | FONT_BOLD));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(DEFAULT_FONT));
		smLine.appendByte((byte)0x20);
		
		smLine.appendMessage(getFont(FONT_NORMAL));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(FONT_BOLD));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(FONT_UNDERLINE));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(FONT_BOLD | FONT_UNDERLINE));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(DEFAULT_FONT));
		smLine.appendByte((byte)0x20);
		
		smLine.appendMessage(getFont(FONT_SMALL));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(FONT_SMALL | FONT_BOLD));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(FONT_SMALL | FONT_UNDERLINE));
		smLine.appendString("H");
		
		smLine.appendMessage(getFont(FONT_SMALL | FONT_BOLD | FONT_UNDERLINE));
		smLine.appendString("H");
		smLine.appendByte((byte)0x0A);
		
		return smLine;
	}
	
	public SerialMessage getMidLine() {
		return new SerialMessage(false);
	}
	
	public SerialMessage getFormFeed() {
		SerialMessage sm = new SerialMessage(false);
		
		for (int intLine = 0; intLine < 5; intLine++)
			sm.appendByte((byte)0x0A);
		
		return sm;
	}
	
	public SerialMessage getSigLine() {
		return getSigLine(3);
	}
	
	public SerialMessage getSigLine(int intLineCt) {
		SerialMessage sm = new SerialMessage(false);
		
		// Add the desired number of lines to separate
		// the signature line if necessary
		for (int intLine=0; intLine<intLineCt; intLine++) {
			sm.appendByte((byte)0x0A);
		} // end for each line
		
		// Add the signature line, with the line being underscored
		sm.appendByte((byte)0x20);
		
		sm.appendMessage(getFont(DEFAULT_FONT | FONT_UNDERLINE));
		for (int intChar=2; intChar<PRINT_WIDTH; intChar++) {
			sm.appendByte((byte)0x20);
		} // end for each char
		sm.appendMessage(getFont(DEFAULT_FONT));
		
		// Add the final newline
		sm.appendByte((byte)0x0A);
		
		return sm;
	}

	public SerialMessage getFont(int font) {
		SerialMessage sm = new SerialMessage(false);
		
		// Underline must be turned on by another command
		if ((font & FONT_UNDERLINE) > 0) {
			// This is underlined, so turn it on
			sm.appendByte((byte)0x1B);
			sm.appendByte((byte)0x2D);
			sm.appendByte((byte)0x02);
		}
		
		// The rest of the format characters can be set with this command
		sm.appendByte((byte)0x1B);
		sm.appendByte((byte)0x21);
		sm.appendByte((byte)font);
		return sm;
	}
	
	public SerialMessage getFontStyle(int style, boolean on) {
		SerialMessage sm = new SerialMessage(false);
		
		switch (style) {
		case FONT_UNDERLINE:
			sm.appendByte((byte)0x1B);
			sm.appendByte((byte)0x2D);
			if (on) sm.appendByte((byte)2);
			else sm.appendByte((byte)0);
			break;
		case FONT_BOLD:
			sm.appendByte((byte)0x1B);
			sm.appendByte((byte)0x45);
			if (on) sm.appendByte((byte)1);
			else sm.appendByte((byte)0);
			break;
		}
		
		return sm;
	}
	private static String empty = "";
	public SerialMessage getPrintPNG(byte[] pngImage) {
		SerialMessage sm = new SerialMessage(false);
		
		// Save the image
		pngBytes = Arrays.copyOf(pngImage, pngImage.length);
		
		// Create a bitmap from the bytes
		imgBMP = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
		
		return sm;
	}
	
	protected boolean showPixel(int x, int y) {
		int ht = imgBMP.getHeight();
		int wd = imgBMP.getWidth();
		
		// Handle overflow cases
		if (x >= wd || y >= ht) return false;
		
		// Get the pixel
		int pix = imgBMP.getPixel(x, y);
		
		// Extract it into the primary colors red, blue, and green
		int red = Color.red(pix);
		int green = Color.green(pix);
		int blue = Color.blue(pix);
		
		// Color transparent is black, so special case that
		if (red == 0x000 && green == 0x000 && blue == 0x000) return true;
		
		// Weight the primary color values to get the pixel lightness
		double intLightness = (red * 0.299d) + (green * 0.587d) + (blue * 0.114d);
		
		// If pixel is below a middle way point, 
		// return true to indicate a print
		return intLightness < 220;
	}
	
	public int printWidth() {
		return PRINT_WIDTH;
	}

	public SerialMessage sendOfflineResponse() {
		return new SerialMessage();
	}
	
	public SerialMessage test_connect() {
		return null;
	}
	
	public SerialMessage swipe_prepare() {
		return null;
	}
	
	public SerialMessage swipe_cancel() {
		return null;
	}
	
	public SerialMessage sendResponse() {
		return new SerialMessage();
	}
	
	public SerialMessage pre_disconnect() {
		return null;
	}

}
